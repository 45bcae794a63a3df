// Stand-in for the maker's GPS plugin (not available here): only the members MDataCollector calls, on Android's LocationManager.
package com.torrerio.plugin;

public interface LocationChangedListener {
	void locationChanged(LocationManagePlugin.GPSData newGpsData, LocationManagePlugin.GPSData doubleData, boolean bCompassChanged);

	void locationChanged(LocationManagePlugin.GPSData newGpsData, LocationManagePlugin.GPSData doubleData);
}
