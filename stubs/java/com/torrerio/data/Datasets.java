// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class Datasets {
	private final Map<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();

	public boolean contains(String name) {
		return datasets.containsKey(name);
	}

	public Dataset get(String name) {
		return datasets.get(name);
	}

	/** The name itself when it is free, else the name with the first free "_n" appended. */
	public String getAvailableDatasetName(String name) {
		String available = name;
		for (int i = 1; contains(available); i++) {
			available = name + "_" + i;
		}
		return available;
	}

	/** Creates an empty vector dataset; null when the name is taken. */
	public DatasetVector create(DatasetVectorInfo info) {
		if (contains(info.name)) {
			return null;
		}
		DatasetVector dataset = new DatasetVector(info.type);
		datasets.put(info.name, dataset);
		return dataset;
	}
}
