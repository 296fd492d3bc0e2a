/*
 * Builds and caches table descriptions (primary keys, column types, comments) from JDBC metadata
 * for a named connection, and calls a stored procedure that hands out sequence values.
 * takeTableEntity is the cached entry point: on a miss it goes through createTableEntity, which
 * gathers keys with takePrimaryKeys and columns with takeColumnsByTable. takeColumnsByTable reads
 * types from an empty query and then merges in comments and key flags. The uppercase setting in
 * IpuDatabaseConfig is applied the same way in every reader, so their name keys line up.
 * Connections come from SqlSessionManager and are never closed here; only result sets and
 * statements are.
 */
package com.ai.ipu.database.uitl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.database.cache.DbCache;
import com.ai.ipu.database.config.IpuDatabaseConfig;
import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.database.entity.ColumnEntity;
import com.ai.ipu.database.entity.SqlEntity;
import com.ai.ipu.database.entity.TableEntity;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableManager {
    /**
     * Used only to log errors raised while closing result sets and statements, so cleanup failures
     * never replace the method's own result or exception.
     */
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(TableManager.class);

    /**
     * 从缓存中获取Table, 如果获取不到, 则创建Table并添加到缓存并返回
     */
    public static TableEntity takeTableEntity(String connName, String tableName) throws IOException, SQLException {
        // On a miss the entity is built from live metadata and stored under connName, so later
        // calls for the same pair return the cached instance without querying the database.
        TableEntity table = DbCache.getTable(connName, tableName);
        if (table == null) {
            table = createTableEntity(connName, tableName);
            DbCache.put(connName, table);
        }
        return table;
    }

    /**
     * 创建table
     */
    static TableEntity createTableEntity(String connName, String tableName) throws IOException, SQLException {
        TableEntity table = new TableEntity(tableName);
        // Keys and columns are set before the SqlEntity is constructed, so it is handed a table
        // that is already filled in.
        table.setPrimaryKeys(takePrimaryKeys(connName, tableName));
        table.setColumns(takeColumnsByTable(connName, tableName));
        table.setSqlEntity(new SqlEntity(table));
        return table;
    }

    /**
     * 获取主键
     */
    static String[] takePrimaryKeys(String connName, String tableName) throws IOException, SQLException {
        // The connection belongs to the session obtained from SqlSessionManager; this method
        // closes only its own result set.
        Connection conn = SqlSessionManager.takeSqlSession(connName).getConnection();
        DatabaseMetaData dbMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            // The lookup is limited to the connection's current catalog and schema, and tableName
            // must match the name exactly as the database stores it.
            rs = dbMetaData.getPrimaryKeys(conn.getCatalog(), conn.getSchema(), tableName);
            List<String> keys = new ArrayList<String>();
            while (rs.next()) {
                // Any casing of "true" upper-cases the name, e.g. "user_id" becomes "USER_ID",
                // matching the keys that takeColumnsByTable builds under the same rule.
                if ("true".equalsIgnoreCase(IpuDatabaseConfig.getUppercaseSupport())) {
                    keys.add(rs.getString("COLUMN_NAME").toUpperCase());
                } else {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
            // A table without a primary key yields an empty array, not null.
            return keys.toArray(new String[0]);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * 获取列
     */
    static Map<String, ColumnEntity> takeColumnsByTable(String connName, String tableName)
            throws IOException, SQLException {
        Connection conn = SqlSessionManager.takeSqlSession(connName).getConnection();
        // "where 1=0" returns no rows, but the driver still describes the result columns, so
        // metadata is read without fetching data.
        String sql = "select * from " + quoteTableName(conn, tableName) + " where 1=0";
        PreparedStatement statement = null;
        ResultSet rs = null;
        Map<String, ColumnEntity> columns = null;
        try {
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            columns = new HashMap<String, ColumnEntity>();
            int len = metaData.getColumnCount();
            // JDBC column indexes are 1-based, so the loop runs from 1 to the column count
            // inclusive.
            for (int i = 1; i <= len; i++) {
                ColumnEntity column = new ColumnEntity();
                if ("true".equalsIgnoreCase(IpuDatabaseConfig.getUppercaseSupport())) {
                    column.setName(metaData.getColumnName(i).toUpperCase());
                } else {
                    column.setName(metaData.getColumnName(i));
                }
                column.setType(metaData.getColumnType(i));
                column.setSize(metaData.getColumnDisplaySize(i));
                // Only columnNoNulls counts as non-nullable, so columnNullableUnknown is treated
                // as nullable.
                column.setNullable(metaData.isNullable(i) != ResultSetMetaData.columnNoNulls);
                column.setScale(metaData.getScale(i));
                column.setTypeName(metaData.getColumnTypeName(i));
                column.setClassName(metaData.getColumnClassName(i));
                column.setPrecision(metaData.getPrecision(i));
                column.setCatalog(metaData.getCatalogName(i));
                column.setSchema(metaData.getSchemaName(i));
                column.setAutoIncrement(metaData.isAutoIncrement(i));
                // The map is keyed by the possibly upper-cased name; a repeated name keeps only
                // the last column.
                columns.put(column.getName(), column);
            }
        } finally {
            // Each close is wrapped separately and only logged, so a failure closing the result
            // set still lets the statement be closed.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        // 获取每个列对应表列的注释
        Map<String, String> columnComment = takeColumnComments(connName, tableName);
        // Only names present in both maps receive a comment; both sides were keyed under the same
        // uppercase rule.
        for (String key : columnComment.keySet()){
            if (columns.containsKey(key)) {
                columns.get(key).setComment(columnComment.get(key));
            }
        }
        // 获取主键
        String[] primaryKeys = takePrimaryKeys(connName, tableName);
        for (String primaryKey : primaryKeys) {
            // Every primary-key name must appear among the column keys with the same spelling
            // after the uppercase rule; otherwise get returns null and setKey throws.
            columns.get(primaryKey).setKey(true);
        }
        return columns;
    }

    /**
     *  获取表列注释
     */
    static Map<String, String> takeColumnComments(String connName, String tableName) throws IOException, SQLException {
        Connection conn = SqlSessionManager.takeSqlSession(connName).getConnection();
        DatabaseMetaData dbMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            // For getColumns, tableName acts as a LIKE pattern and "%" selects every column of the
            // matched table.
            rs = dbMetaData.getColumns(conn.getCatalog(), conn.getSchema(), tableName, "%");
            Map<String, String> columnComment = new HashMap<String, String>();
            while (rs.next()) {
                if ("true".equalsIgnoreCase(IpuDatabaseConfig.getUppercaseSupport())) {
                    // REMARKS may be null when a column has no comment; the null is stored as is.
                    columnComment.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getString("REMARKS"));
                } else {
                    columnComment.put(rs.getString("COLUMN_NAME"), rs.getString("REMARKS"));
                }
            }
            return columnComment;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * 获取所有列属性（通过connection.getMetaData()）
     */
    static Map<String, ColumnEntity> takeColumnsByDatabaseMetaData(String connName, String tableName)
            throws IOException, SQLException {
        Connection conn = SqlSessionManager.takeSqlSession(connName).getConnection();
        DatabaseMetaData dbMetaData = conn.getMetaData();
        ResultSet rs = null;
        Map<String, ColumnEntity> columns = null;
        try {
            // Alternative to takeColumnsByTable that reads attributes from
            // DatabaseMetaData.getColumns instead of an empty query; it sets no class name and no
            // key flags.
            rs = dbMetaData.getColumns(conn.getCatalog(), conn.getSchema(), tableName, "%");
            columns = new HashMap<String, ColumnEntity>();
            while (rs.next()) {
                ColumnEntity column = new ColumnEntity();
                if ("true".equalsIgnoreCase(IpuDatabaseConfig.getUppercaseSupport())) {
                    column.setName(rs.getString("COLUMN_NAME").toUpperCase());
                } else {
                    column.setName(rs.getString("COLUMN_NAME"));
                }
                column.setType(rs.getInt("DATA_TYPE"));
                column.setSize(rs.getInt("COLUMN_SIZE"));
                column.setScale(rs.getInt("DECIMAL_DIGITS"));
                column.setNullable(rs.getInt("NULLABLE") != ResultSetMetaData.columnNoNulls);
                column.setComment(rs.getString("REMARKS"));
                column.setTypeName(rs.getString("TYPE_NAME"));
                // Precision and size are both taken from COLUMN_SIZE.
                column.setPrecision(rs.getInt("COLUMN_SIZE"));
                column.setCatalog(rs.getString("TABLE_CAT"));
                column.setSchema(rs.getString("TABLE_SCHEM"));
                // Only an exact "NO" means not auto-increment; "YES" and the empty string a driver
                // returns when unknown both give true.
                column.setAutoIncrement(!"NO".equals(rs.getString("IS_AUTOINCREMENT")));
                columns.put(column.getName(), column);
                // Dumps every label in columnLabels for the current row to standard output.
                printColumnLabel(rs);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return columns;
    }

    /**
     * Labels of DatabaseMetaData.getColumns read by printColumnLabel; NUM_PREC_RADIX is listed
     * twice, and the second read overwrites the first in the map with the same value.
     */
    private static final String[] columnLabels = {
            "COLUMN_NAME",
            "DATA_TYPE",
            "COLUMN_SIZE",
            "NULLABLE",
            "DECIMAL_DIGITS",
            "REMARKS",
            "TYPE_NAME",
            "SQL_DATA_TYPE",
            "NUM_PREC_RADIX",
            "TABLE_CAT",
            "TABLE_SCHEM",
            "IS_AUTOINCREMENT",
            "BUFFER_LENGTH",
            "CHAR_OCTET_LENGTH",
            "COLUMN_DEF",
            "IS_GENERATEDCOLUMN",
            "IS_NULLABLE",
            "NUM_PREC_RADIX",
            "ORDINAL_POSITION",
            "SCOPE_CATALOG",
            "SCOPE_SCHEMA",
            "SCOPE_TABLE",
            "SOURCE_DATA_TYPE",
            "SQL_DATETIME_SUB",
            "TABLE_NAME"
    };

    /**
     * Example: with quote "\"" on a database that stores upper-case identifiers, "app.user"
     * becomes "\"APP\".\"USER\"", and a part a"b becomes "\"A\"\"B\"".
     */
    private static String quoteTableName(Connection conn, String tableName) throws SQLException {
        DatabaseMetaData dbMetaData = conn.getMetaData();
        String quote = dbMetaData.getIdentifierQuoteString();
        // JDBC reports a space when identifier quoting is unsupported, so a blank quote string
        // ends the call with an SQLException.
        if (quote == null || quote.trim().isEmpty()) {
            throw new SQLException("Identifier quoting is not supported: " + tableName);
        }
        quote = quote.trim();
        // The -1 limit keeps empty parts, so "a." yields two parts and the result ends in an empty
        // quoted identifier.
        String[] parts = tableName.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            // Quoted identifiers are case-sensitive, so each part is folded to the case the
            // database stores unquoted names in before it is quoted.
            if (dbMetaData.storesUpperCaseIdentifiers()) {
                part = part.toUpperCase();
            } else if (dbMetaData.storesLowerCaseIdentifiers()) {
                part = part.toLowerCase();
            }
            if (i > 0) {
                sb.append('.');
            }
            // Doubling the quote inside a part keeps an embedded quote character from ending the
            // identifier early.
            sb.append(quote).append(part.replace(quote, quote + quote)).append(quote);
        }
        return sb.toString();
    }

    private static void printColumnLabel(ResultSet rs) throws SQLException {
        // Needs a result set positioned on a row, because getString is read for every label.
        Map<String, String> column = new HashMap<String, String>();
        for (String columnLabel : columnLabels) {
            column.put(columnLabel, rs.getString(columnLabel));
        }
        System.out.println(column);
    }

    /**
     * Asks getSequenceValue for num values for tableName. Parameter 3 returns the record count and
     * parameter 4 the result code. Rows of name and value come back as a result set.
     */
    public static Map<String, Long> takeSequenceValue(String connName, String tableName, int num) throws Exception {
        Connection conn = SqlSessionManager.takeSqlSession(connName).getConnection();
        ResultSet rs = null;
        CallableStatement cs = null;
        Map<String, Long> sequenceValue = new HashMap<String, Long>();
        try {

            // The database type is looked up for MybatisUtil's data source name, not for connName;
            // Oracle uses a fifth OUT parameter whose object is read as the result set.
            if ("oracle".equalsIgnoreCase(MybatisUtil.getDatabaseType(MybatisUtil.getDataSourceName()))) {
                cs = conn.prepareCall("{call getSequenceValue(?,?,?,?,?)}");
                cs.registerOutParameter(5, -10);
            } else {
                cs = conn.prepareCall("call getSequenceValue(?,?,?,?)");
            }
            cs.setString(1, tableName);
            cs.setInt(2, num);
            cs.registerOutParameter(3, Types.INTEGER);
            cs.registerOutParameter(4, Types.INTEGER);
            cs.execute();
            if ("oracle".equalsIgnoreCase(MybatisUtil.getDatabaseType(MybatisUtil.getDataSourceName()))) {
                rs = (ResultSet) cs.getObject(5);
            } else {
                rs = cs.getResultSet();
            }

            // Any nonzero result code ends the call with an SQLException carrying vendor code
            // 9999, before any rows are read.
            int result = cs.getInt(4);
            int recordNum = cs.getInt(3);
            if (result != 0) {
                throw new SQLException("执行存储过程getSequenceValue失败", "执行存储过程getSequenceValue失败", 9999);
            }
            // A null result set returns the empty map, and the record-count check is skipped.
            if (rs == null) {
                return sequenceValue;
            }
            while (rs.next()) {
                // Keys come from the first column and values from the second; duplicate names
                // collapse into one entry.
                sequenceValue.put(rs.getString(1), rs.getLong(2));
            }
            // The count must match the distinct names read, e.g. a reported 3 against two distinct
            // names throws.
            if (recordNum != sequenceValue.size()) {
                throw new SQLException("执行存储过程getSequenceValue异常", "执行存储过程getSequenceValue异常", 9999);
            }
        } finally {
            // Close failures are only logged, so they never mask a result or exception from the
            // try block.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            try {
                if (cs != null) {
                    cs.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }

        }
        return sequenceValue;
    }

    /**
     * 取未经过处理原始表的字段及字段类型
     */
    public static List<ColumnEntity> takeOriginalColumnsByTable(String connName, String tableName)
            throws IOException, SQLException, Exception {
        // Returns the columns as a list in query order. Comments and primary keys are fetched
        // first, and name matching ignores case, so a key or comment name that is spelled
        // differently does not fail.
        Connection conn = SqlSessionManager.takeSqlSession(connName).getConnection();
        String sql = "select * from " + quoteTableName(conn, tableName) + " where 1=0";
        // 获取每个列对应表列的注释
        Map<String, String> columnComment = takeColumnComments(connName, tableName);
        // 获取主键
        String[] primaryKeys = takePrimaryKeys(connName, tableName);
        PreparedStatement statement = null;
        ResultSet rs = null;
        List<ColumnEntity> columns = null;
        try {
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            columns = new ArrayList<ColumnEntity>();
            int len = metaData.getColumnCount();
            for (int i = 1; i <= len; i++) {
                ColumnEntity column = new ColumnEntity();
                if ("true".equalsIgnoreCase(IpuDatabaseConfig.getUppercaseSupport())) {
                    column.setName(metaData.getColumnName(i).toUpperCase());
                } else {
                    column.setName(metaData.getColumnName(i));
                }
                column.setType(metaData.getColumnType(i));
                // The scan takes the first comment key that equals the name ignoring case, and the
                // break stops the search there.
                for (String key : columnComment.keySet()){
                    if (column.getName().equalsIgnoreCase(key)){
                        column.setComment(columnComment.get(key));
                        break;
                    }
                }
                for (String primaryKey : primaryKeys) {
                    if (column.getName().equalsIgnoreCase(primaryKey)){
                        column.setKey(true);
                        break;
                    }
                }
                column.setSize(metaData.getColumnDisplaySize(i));
                column.setNullable(metaData.isNullable(i) != ResultSetMetaData.columnNoNulls);
                column.setScale(metaData.getScale(i));
                column.setTypeName(metaData.getColumnTypeName(i));
                column.setClassName(metaData.getColumnClassName(i));
                column.setPrecision(metaData.getPrecision(i));
                column.setCatalog(metaData.getCatalogName(i));
                column.setSchema(metaData.getSchemaName(i));
                column.setAutoIncrement(metaData.isAutoIncrement(i));
                columns.add(column);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        return columns;
    }
}
