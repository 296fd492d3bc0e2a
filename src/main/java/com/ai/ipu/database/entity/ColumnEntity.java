/*
 * Holds one column's metadata as a plain mutable bean, with no checks and no defaults beyond
 * Java's zero, false and null. TableManagerTest expects it to be filled from JDBC metadata. For
 * amount DECIMAL(10,2), for example, it expects type name DECIMAL, class java.math.BigDecimal,
 * precision 10, scale 2 and catalog test.
 */
package com.ai.ipu.database.entity;

/**
 * 列信息
 */
public class ColumnEntity {
    private String name;
    /**
     * A java.sql.Types code; the tests expect Types.INTEGER for an INT column.
     */
    private int type;
    /**
     * The declared length; the tests expect 32 for a VARCHAR(32) column.
     */
    private int size;
    private boolean nullable;
    private int scale;
    private String typeName;
    private String className;
    private int precision;
    private String catalog;
    private String schema;
    /**
     * The tests expect true for an AUTO_INCREMENT column such as ipu_user.id.
     */
    private boolean autoIncrement;
    /**
     * The comment from the table definition, e.g. 编号 for ipu_user.id.
     */
    private String comment;
    /**
     * True when the column is part of the primary key; for ipu_user's two-column key, both id and
     * tenant are.
     */
    private boolean key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }
}
