package com.calmeto.utils.jdbc.dal.analyzer.sql;

/**
 * 
 * 类名: ParameterTypeEnum <br/>
 * 详述: 参数类型，常量/jdbc参数/函数调用<br/>
 */

public enum ParameterTypeEnum {
    /**
     * JDBC_PARAM values are array indexes, and FUNCTION values are argument lists.
     */
    CONSTANT,JDBC_PARAM,FUNCTION
}
