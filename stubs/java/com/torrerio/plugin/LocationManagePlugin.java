// Stand-in for the maker's GPS plugin (not available here): only the members MDataCollector calls, on Android's LocationManager.
package com.torrerio.plugin;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;
import java.util.Vector;

public class LocationManagePlugin {
	/** One GPS fix: degrees, and the fix time in milliseconds. */
	public static class GPSData {
		public double dLongitude;
		public double dLatitude;
		public long lTime;
	}

	private final List<LocationChangedListener> listeners = new Vector<LocationChangedListener>();
	private LocationManager locationManager;

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			GPSData gpsData = new GPSData();
			gpsData.dLongitude = location.getLongitude();
			gpsData.dLatitude = location.getLatitude();
			gpsData.lTime = location.getTime();

			for (LocationChangedListener listener : listeners) {
				listener.locationChanged(gpsData, gpsData);
			}
		}
	};

	public void addLocationChangedListener(LocationChangedListener listener) {
		listeners.add(listener);
	}

	/** Asks the GPS provider for updates; false when it is off. */
	public boolean openGpsDevice(LocationManager locationManager) {
		if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		}

		this.locationManager = locationManager;
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
		return true;
	}

	public void closeGpsDevice() {
		if (locationManager != null) {
			locationManager.removeUpdates(gpsListener);
			locationManager = null;
		}
	}
}
