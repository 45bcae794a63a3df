// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

public class PrjCoordSys {
	// A new dataset's coordinate system is planar until set otherwise.
	private PrjCoordSysType type = PrjCoordSysType.PCS_NON_EARTH;

	public PrjCoordSysType getType() {
		return type;
	}

	public void setType(PrjCoordSysType type) {
		this.type = type;
	}
}
