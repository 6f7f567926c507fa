// Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation), which no registry
// serves: only the getters GeoPlugin reads, with empty values.
package com.baidu.location;

public class BDLocation {
	public double getLatitude() { return 0; }
	public double getLongitude() { return 0; }
	public boolean hasAltitude() { return false; }
	public double getAltitude() { return 0; }
	public boolean hasSpeed() { return false; }
	public float getSpeed() { return 0; }
	public String getProvince() { return null; }
	public String getCity() { return null; }
	public String getDistrict() { return null; }
	public String getStreet() { return null; }
	public String getStreetNumber() { return null; }
}
