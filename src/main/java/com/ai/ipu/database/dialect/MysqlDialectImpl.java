/*
 * Reads a table's primary key columns and column remarks from JDBC metadata. It uses the
 * connection behind the SqlSession registered under the given name and limits the lookup to that
 * connection's current catalog and schema. When the uppercase support setting is "true" in any
 * letter case, returned column names are upper-cased. Each method closes its result set but leaves
 * the connection open.
 */
package com.ai.ipu.database.dialect;

import static com.ai.ipu.database.uitl.DatabaseConstant.ColumnLabel.COLUMN_NAME;
import static com.ai.ipu.database.uitl.DatabaseConstant.ColumnLabel.REMARKS;

import com.ai.ipu.database.config.IpuDatabaseConfig;
import com.ai.ipu.database.conn.SqlSessionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MysqlDialectImpl implements IDatabaseDialect {

    @Override
    public String[] takePrimaryKeys(String connName, String tableName) throws SQLException, IOException {
        Connection conn = SqlSessionManager.takeSqlSession(connName).getConnection();
        DatabaseMetaData dbMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            rs = dbMetaData.getPrimaryKeys(conn.getCatalog(), conn.getSchema(), tableName);
            List<String> keys = new ArrayList<String>();
            while (rs.next()) {
                if ("true".equalsIgnoreCase(IpuDatabaseConfig.getUppercaseSupport())) {
                    keys.add(rs.getString(COLUMN_NAME).toUpperCase());
                } else {
                    keys.add(rs.getString(COLUMN_NAME));
                }
            }
            // A table without a primary key, or one not found, yields an empty array rather than
            // null.
            return keys.toArray(new String[0]);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }

    }

    @Override
    public Map<String, String> takeColumnComments(String connName, String tableName) throws SQLException, IOException {
        Connection conn = SqlSessionManager.takeSqlSession(connName).getConnection();
        DatabaseMetaData dbMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            // getColumns treats tableName as a pattern, so "_" or "%" in a name can match other
            // tables, and "%" selects every column. Rows are keyed by column name, so a later
            // duplicate, such as one from a second matched table, overwrites an earlier one.
            // REMARKS may be null.
            rs = dbMetaData.getColumns(conn.getCatalog(), conn.getSchema(), tableName, "%");
            Map<String, String> columnComment = new HashMap<String, String>();
            while (rs.next()) {
                if ("true".equalsIgnoreCase(IpuDatabaseConfig.getUppercaseSupport())) {
                    columnComment.put(rs.getString(COLUMN_NAME).toUpperCase(), rs.getString(REMARKS));
                } else {
                    columnComment.put(rs.getString(COLUMN_NAME), rs.getString(REMARKS));
                }
            }
            return columnComment;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }


}
