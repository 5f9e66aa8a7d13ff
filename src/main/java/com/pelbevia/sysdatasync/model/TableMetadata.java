package com.pelbevia.sysdatasync.model;

/**
 * Same column metadata as the datasync one, under the package the sysdatasync tools import.
 */
public class TableMetadata extends com.pelbevia.datasync.model.TableMetadata {

	public TableMetadata() {

	}

	public TableMetadata(String name, int type, Boolean key, int size) {
		super(name, type, key, size);
	}

}
