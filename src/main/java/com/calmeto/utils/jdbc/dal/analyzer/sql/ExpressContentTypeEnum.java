package com.calmeto.utils.jdbc.dal.analyzer.sql;

/**
 * @ClassName: ExpressContentTypeEnum
 * @Description: simpleexpress的内容（左侧值）的类型 函数调用/常量/表达式/键（对应某个column对象）
 */
public enum ExpressContentTypeEnum {
    /**
     * Stored on each SimpleExpression through setContentType and read back with getContentType.
     */
    FUNCTION,CONSTANT,COLUMN,EXPRESSION
}
