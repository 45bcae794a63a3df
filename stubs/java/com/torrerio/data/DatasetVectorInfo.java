// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

public class DatasetVectorInfo {
	String name;
	DatasetType type;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(DatasetType type) {
		this.type = type;
	}
}
