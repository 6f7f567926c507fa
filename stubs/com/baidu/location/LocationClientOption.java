// Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption), which no
// registry serves: the client stand-in has no source to apply them to.
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) { }
	public void setAddrType(String addrType) { }
	public void setCoorType(String coorType) { }
	public void setPriority(int priority) { }
}
