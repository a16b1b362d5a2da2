/*
 * Data kinds a sharding column can have, each with a Chinese description.
 */
package com.calmeto.utils.jdbc.dal.routing.config;

public enum ColumnType {
	
	NUMBER("数字"),
	DATE("日期"),
	STRING("字符串");
	
	private String desc;
	
	ColumnType(String desc){
		this.desc = desc;
	}
	
	public String getDesc() {
		return desc;
	}

}
