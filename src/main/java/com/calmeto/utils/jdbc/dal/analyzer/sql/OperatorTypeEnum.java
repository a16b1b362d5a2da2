/*
 * Comparison operators a condition can apply, held by SimpleExpression as its operator type.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql;

/**
 * @ClassName: OperatorTypeEnum
 * @Description: 操作符
 */
public enum OperatorTypeEnum {
    EQUALS,
    NOT_EQUALS,
    GREATER_THAN,
    GREATER_THAN_EQUALS,
    MINOR_THAN,
    MINOR_THAN_EQUALS,
    LIKE,
    IN,
    BETWEEN
}
