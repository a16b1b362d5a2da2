/*
 * Statement kinds a result can report; OTHERS covers statements without a dedicated analyzer.
 */
package com.calmeto.utils.jdbc.dal.analyzer;

public enum SqlTypeEnum {
	SELECT,UPDATE,INSERT,DELETE,OTHERS
}
