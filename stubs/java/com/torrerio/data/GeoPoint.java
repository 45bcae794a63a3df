// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

public class GeoPoint {
	final double x;
	final double y;

	public GeoPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
