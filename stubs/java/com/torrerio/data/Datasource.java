// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

public class Datasource {
	private final Datasets datasets = new Datasets();

	public Datasource() {
	}

	public Datasets getDatasets() {
		return datasets;
	}
}
