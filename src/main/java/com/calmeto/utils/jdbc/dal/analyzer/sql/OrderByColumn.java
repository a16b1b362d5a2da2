package com.calmeto.utils.jdbc.dal.analyzer.sql;

/**
 * A column of an ORDER BY, with its direction.
 */
public class OrderByColumn extends SelectColumn {

    private static final long serialVersionUID = 5520374216148436337L;
    private boolean asc;

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }
}
