/*
 * Holds a table's name, fixed at construction, with primary keys, columns and a SqlEntity filled
 * in later through setters. DbCache.put files the entity under this name. The getters hand out the
 * stored array and map themselves, so callers that change them change the cached entity.
 */
package com.ai.ipu.database.entity;

import java.util.Map;

/**
 * 表信息
 */
public class TableEntity {
    private String name;
    /**
     * Primary key column names in key order, e.g. {id, tenant} for ipu_user.
     */
    private String[] primaryKeys;
    /**
     * Keyed by column name, so with the uppercase switch on the keys are uppercase too (ID rather
     * than id).
     */
    private Map<String, ColumnEntity> columns;
    private SqlEntity sqlEntity;

    public TableEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String[] getPrimaryKeys() {
        return primaryKeys;
    }

    public void setPrimaryKeys(String[] primaryKeys) {
        this.primaryKeys = primaryKeys;
    }

    public Map<String, ColumnEntity> getColumns() {
        return columns;
    }

    public void setColumns(Map<String, ColumnEntity> columns) {
        this.columns = columns;
    }

    public SqlEntity getSqlEntity() {
        return sqlEntity;
    }

    public void setSqlEntity(SqlEntity sqlEntity) {
        this.sqlEntity = sqlEntity;
    }
}
