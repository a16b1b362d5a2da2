package com.calmeto.utils.jdbc.dal.analyzer.sql;

import java.io.Serializable;

/**
 * A table named by a statement, with its alias and schema as the parser gives them.
 */
public class Table implements Serializable {

    private static final long serialVersionUID = 2871306385722398765L;
    private String name;
    private String alias;
    private String schemaName;

    public Table(String name, String alias, String schemaName) {
        this.name = name;
        this.alias = alias;
        this.schemaName = schemaName;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
