// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatasetVector extends Dataset {
	private final FieldInfos fieldInfos = new FieldInfos();
	private final List<Record> records = new ArrayList<Record>();
	private int lastID = 0;

	/** One record: its SmID, its point and its field values. */
	static class Record {
		int id;
		final GeoPoint point;
		final Map<String, Object> values = new HashMap<String, Object>();

		Record(GeoPoint point) {
			this.point = point;
		}
	}

	DatasetVector(DatasetType type) {
		super(type);
	}

	public FieldInfos getFieldInfos() {
		return fieldInfos;
	}

	/** A cursor over no record when isEmpty, else over all records. */
	public Recordset getRecordset(boolean isEmpty, CursorType cursorType) {
		return new Recordset(this, isEmpty ? new ArrayList<Record>() : new ArrayList<Record>(records));
	}

	/** A cursor over the records whose point lies inside the bounds, edges included. */
	public Recordset query(Rectangle2D bounds, CursorType cursorType) {
		List<Record> selected = new ArrayList<Record>();
		for (Record record : records) {
			if (bounds.contains(record.point)) {
				selected.add(record);
			}
		}
		return new Recordset(this, selected);
	}

	/** A cursor over the records with these SmIDs. */
	public Recordset query(int[] ids, CursorType cursorType) {
		List<Record> selected = new ArrayList<Record>();
		for (Record record : records) {
			for (int id : ids) {
				if (record.id == id) {
					selected.add(record);
				}
			}
		}
		return new Recordset(this, selected);
	}

	void add(Record record) {
		record.id = ++lastID;
		records.add(record);
	}

	boolean remove(Record record) {
		return records.remove(record);
	}
}
