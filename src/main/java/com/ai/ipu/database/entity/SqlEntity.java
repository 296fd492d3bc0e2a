/*
 * Wraps the TableEntity it was built for; the table is fixed in the constructor, and no setter can
 * replace it.
 */
package com.ai.ipu.database.entity;

/**
 * 表对应的SQL信息
 */
public class SqlEntity {
    private TableEntity table;

    public SqlEntity(TableEntity table) {
        this.table = table;
    }

    public TableEntity getTable() {
        return table;
    }
}
