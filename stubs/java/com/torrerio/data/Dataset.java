// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

public class Dataset {
	private final DatasetType type;
	private PrjCoordSys prjCoordSys = new PrjCoordSys();
	private String description = "";

	Dataset(DatasetType type) {
		this.type = type;
	}

	public DatasetType getType() {
		return type;
	}

	public PrjCoordSys getPrjCoordSys() {
		return prjCoordSys;
	}

	public void setPrjCoordSys(PrjCoordSys prjCoordSys) {
		this.prjCoordSys = prjCoordSys;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
