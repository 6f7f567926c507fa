// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient), which no
// registry serves. It has no location source of its own: nothing is ever delivered to a listener.
package com.baidu.location;

import android.content.Context;

public class LocationClient {
	public LocationClient(Context context) { }

	public void registerLocationListener(BDLocationListener listener) { }
	public void unRegisterLocationListener(BDLocationListener listener) { }
	public void setLocOption(LocationClientOption option) { }
	public void start() { }
	public void stop() { }
	public int requestLocation() { return 1; }
}
