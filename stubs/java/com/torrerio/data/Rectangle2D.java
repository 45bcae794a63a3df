// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

public class Rectangle2D {
	private final double left, bottom, right, top;

	public Rectangle2D(double left, double bottom, double right, double top) {
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
	}

	boolean contains(GeoPoint point) {
		return point.x >= left && point.x <= right && point.y >= bottom && point.y <= top;
	}
}
