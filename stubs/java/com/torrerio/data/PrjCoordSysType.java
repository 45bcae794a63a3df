// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

public enum PrjCoordSysType {
	PCS_EARTH_LONGITUDE_LATITUDE, PCS_NON_EARTH
}
