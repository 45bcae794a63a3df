// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

public class FieldInfo {
	private String name;
	private String caption;
	private FieldType type;

	String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}
}
