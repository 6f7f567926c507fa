// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient), which no
// registry serves. It has no location source of its own: start and requestLocation deliver no fix,
// and the registered listeners are kept for whoever drives them.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;

public class LocationClient {
	public final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	public LocationClientOption option;
	public boolean started;

	public LocationClient(Context context) { }

	public void registerLocationListener(BDLocationListener listener) { listeners.add(listener); }
	public void unRegisterLocationListener(BDLocationListener listener) { listeners.remove(listener); }
	public void setLocOption(LocationClientOption option) { this.option = option; }
	public void start() { started = true; }
	public void stop() { started = false; }
	public int requestLocation() { return started ? 0 : 1; }
}
