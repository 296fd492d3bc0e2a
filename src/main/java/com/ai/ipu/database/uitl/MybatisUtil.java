/*
 * Keeps, for each thread, the connection name last passed to SqlSessionManager.takeSqlSession, and
 * reads a connection's database product name from JDBC metadata.
 */
package com.ai.ipu.database.uitl;

import com.ai.ipu.database.conn.SqlSessionManager;

import java.io.IOException;
import java.sql.SQLException;

public class MybatisUtil {
    /**
     * Empty until the thread first takes a session, so getDataSourceName gives null there;
     * closeSqlSessions does not clear it.
     */
    private static final ThreadLocal<String> dataSourceName = new ThreadLocal<String>();

    /**
     * 当前线程最近获取的连接名
     */
    public static String getDataSourceName() {
        return dataSourceName.get();
    }

    public static void setDataSourceName(String connName) {
        dataSourceName.set(connName);
    }

    /**
     * 连接对应的数据库产品名(JDBC元数据)
     */
    public static String getDatabaseType(String connName) throws IOException, SQLException {
        // Goes through takeSqlSession, so it opens or reuses this thread's session for connName,
        // leaves that session open, and makes connName the thread's recorded data source name.
        return SqlSessionManager.takeSqlSession(connName).getConnection().getMetaData().getDatabaseProductName();
    }
}
