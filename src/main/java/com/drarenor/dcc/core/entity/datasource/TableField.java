/*
 * Metadata for one column: name, remarks, type, size, accuracy, an integer dmType and a
 * primary-key flag. Lombok generates the getters and the setters are written by hand.
 */
package com.drarenor.dcc.core.entity.datasource;

import lombok.Getter;

@Getter
public class TableField {
	private String fieldName,remarks,fieldType;
	private int fieldSize,accuracy,dmType;
	/**
	 * Lombok names this getter isPk() because the field is a primitive boolean.
	 */
	private boolean pk;
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	public void setFieldSize(int fieldSize) {
		this.fieldSize = fieldSize;
	}
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}
	public void setDmType(int dmType) {
		this.dmType = dmType;
	}
	public void setPk(boolean pk){
		this.pk= pk;
	}
}
