// Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation), which no registry
// serves: a plain holder of the values GeoPlugin reads.
package com.baidu.location;

public class BDLocation {
	public double latitude, longitude, altitude;
	public float speed;
	public boolean hasAltitude, hasSpeed;
	public String province, city, district, street, streetNumber;

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public boolean hasAltitude() { return hasAltitude; }
	public double getAltitude() { return altitude; }
	public boolean hasSpeed() { return hasSpeed; }
	public float getSpeed() { return speed; }
	public String getProvince() { return province; }
	public String getCity() { return city; }
	public String getDistrict() { return district; }
	public String getStreet() { return street; }
	public String getStreetNumber() { return streetNumber; }
}
