// Stand-in for the maker's spatial data engine (not available here): in memory, only the members MDataCollector calls.
package com.torrerio.data;

import java.util.List;

/** A cursor over some records of a dataset; it starts on the first one. */
public class Recordset {
	private final DatasetVector dataset;
	private final List<DatasetVector.Record> records;
	private int position = 0;
	private DatasetVector.Record newRecord;

	Recordset(DatasetVector dataset, List<DatasetVector.Record> records) {
		this.dataset = dataset;
		this.records = records;
	}

	public int getRecordCount() {
		return records.size();
	}

	public boolean moveFirst() {
		position = 0;
		return !isEOF();
	}

	public boolean moveNext() {
		position++;
		return !isEOF();
	}

	public boolean isEOF() {
		return position >= records.size();
	}

	private DatasetVector.Record current() {
		if (isEOF()) {
			throw new IllegalStateException("The cursor is past the last record");
		}
		return records.get(position);
	}

	/** The value of the field on the current record; "SmID" is its ID. */
	public Object getFieldValue(String name) {
		DatasetVector.Record record = current();
		return name.equalsIgnoreCase("SmID") ? Integer.valueOf(record.id) : record.values.get(name);
	}

	public String getString(String name) {
		Object value = getFieldValue(name);
		return value == null ? null : value.toString();
	}

	/** Starts a new record at the point; setFieldValue fills it and update commits it. */
	public boolean addNew(GeoPoint point) {
		newRecord = new DatasetVector.Record(point);
		return true;
	}

	/** Sets the field of the record being added, else of the current record. */
	public boolean setFieldValue(String name, Object value) {
		(newRecord != null ? newRecord : current()).values.put(name, value);
		return true;
	}

	/** Commits the record being added; it gets the next ID and becomes the current record. */
	public boolean update() {
		if (newRecord != null) {
			dataset.add(newRecord);
			records.add(newRecord);
			position = records.size() - 1;
			newRecord = null;
		}
		return true;
	}

	/** Deletes the current record from the dataset. */
	public boolean delete() {
		boolean deleted = dataset.remove(current());
		records.remove(position);
		return deleted;
	}

	/** Deletes all records of this cursor from the dataset. */
	public boolean deleteAll() {
		for (DatasetVector.Record record : records) {
			dataset.remove(record);
		}
		records.clear();
		return true;
	}

	public void dispose() {
		records.clear();
		newRecord = null;
	}
}
