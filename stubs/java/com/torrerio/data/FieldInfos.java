// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

public class FieldInfos {
	private final List<FieldInfo> fields = new ArrayList<FieldInfo>();

	/** The field of that name, or null. */
	public FieldInfo get(String name) {
		for (FieldInfo field : fields) {
			if (field.getName().equalsIgnoreCase(name)) {
				return field;
			}
		}
		return null;
	}

	/** Adds the field and returns its index. */
	public int add(FieldInfo field) {
		fields.add(field);
		return fields.size() - 1;
	}
}
