/*
 * A serializable holder for one analyzed column item. It only stores what its setters are given
 * and applies no checks, so strings stay null and flags false until set.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql;

import java.io.Serializable;

/**
 * One item of a select list, group by or order by: a column, a function, a constant or another
 * expression.
 */
public class SelectColumn implements Serializable {

    /**
     * A fixed id keeps serialized forms readable after compatible changes; OrderByColumn, which
     * extends this class, declares its own.
     */
    private static final long serialVersionUID = -3409771286533580561L;
    private String columnName;
    private String columnPrefix;
    /**
     * Says which of the kinds named in the class comment this item is; null until set.
     */
    private ExpressContentTypeEnum contentType;
    private String function;
    private boolean distinct;
    private String alias;
    private boolean allColumns;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnPrefix() {
        return columnPrefix;
    }

    public void setColumnPrefix(String columnPrefix) {
        this.columnPrefix = columnPrefix;
    }

    public ExpressContentTypeEnum getContentType() {
        return contentType;
    }

    public void setContentType(ExpressContentTypeEnum contentType) {
        this.contentType = contentType;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isAllColumns() {
        return allColumns;
    }

    public void setAllColumns(boolean allColumns) {
        this.allColumns = allColumns;
    }
}
