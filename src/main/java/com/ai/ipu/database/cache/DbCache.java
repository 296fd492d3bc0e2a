/*
 * Caches table metadata in a two-level map, first by connection name and then by table name, so
 * one table read through two connections gives two separate entries. Both levels are concurrent
 * maps, so threads may read and add without locking.
 */
package com.ai.ipu.database.cache;

import com.ai.ipu.database.entity.TableEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表缓存, 按连接名和表名保存
 */
public class DbCache {
    private static final Map<String, Map<String, TableEntity>> tables = new ConcurrentHashMap<String, Map<String, TableEntity>>();

    public static TableEntity getTable(String connName, String tableName) {
        Map<String, TableEntity> connTables = tables.get(connName);
        // An unknown connection or an unknown table gives null rather than throwing.
        return connTables == null ? null : connTables.get(tableName);
    }

    public static void put(String connName, TableEntity table) {
        // computeIfAbsent creates a connection's inner map atomically, so threads adding the first
        // tables of one connection can't replace each other's map. An entry with the same table
        // name overwrites the earlier one.
        tables.computeIfAbsent(connName, k -> new ConcurrentHashMap<String, TableEntity>()).put(table.getName(), table);
    }
}
