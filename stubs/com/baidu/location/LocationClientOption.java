// Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption), which no
// registry serves: it keeps what GeoPlugin sets.
package com.baidu.location;

public class LocationClientOption {
	public boolean openGps;
	public String addrType, coorType;
	public int priority;

	public void setOpenGps(boolean openGps) { this.openGps = openGps; }
	public void setAddrType(String addrType) { this.addrType = addrType; }
	public void setCoorType(String coorType) { this.coorType = coorType; }
	public void setPriority(int priority) { this.priority = priority; }
}
