/*
 * Checks, against a MySQL test database, the Druid and HikariCP pools that MyBatis builds for the
 * connection names druid and hikari. It also checks logging in through the factories with an
 * encrypted password, and that closing a thread's sessions returns their connections. Setup
 * creates a user ipu_test with read rights, so currentUser can tell its logins apart from the
 * pools' root login. The tests share SqlSessionManager's per-thread sessions, which
 * closeSqlSessionsHandsConnectionsBack closes.
 */
package com.ai.ipu.database.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.alibaba.druid.pool.DruidDataSource;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataSourceFactoryTest {
    /** "ipu_pass"经DES加密(密钥ipu-des-key), 见README */
    private static final String ENCRYPTED_PASSWD = "XUVBCCD4UYnHWy4Y4YxjWp==";

    @BeforeAll
    static void createUser() throws Exception {
        // Uses the thread's druid session, which stays open; only the statement is closed here.
        try (Statement st = SqlSessionManager.takeSqlSession("druid").getConnection().createStatement()) {
            // CREATE OR REPLACE lets the setup run again against an existing ipu_test user and
            // resets its password each run.
            st.execute("CREATE OR REPLACE USER ipu_test@'%' IDENTIFIED BY 'ipu_pass'");
            st.execute("GRANT SELECT ON test.* TO ipu_test@'%'");
        }
    }

    /** MyBatis建的Druid连接池, Hikari参数名已转换, registerMbeans/allowPoolSuspension已移除 */
    @Test
    void druidPoolFromIpuSettings() throws Exception {
        // The cast fails if the druid environment builds another pool type.
        DruidDataSource ds = (DruidDataSource) dataSource("druid");
        assertEquals("select 1", ds.getValidationQuery());
        assertEquals(1, ds.getMinIdle());
        assertEquals(5, ds.getMaxActive());
        // The MyBatis-built pools log in as root, unlike ipu_test in encryptedPasswordLogsIn, so
        // the user name shows which credentials were used.
        assertEquals("root", currentUser(ds));
    }

    /** MyBatis建的HikariCP连接池, Druid参数名已转换或移除, MySQL默认值与autoCommit=false已填 */
    @Test
    void hikariPoolFromIpuSettings() throws Exception {
        HikariDataSource ds = (HikariDataSource) dataSource("hikari");
        assertEquals("select 1", ds.getConnectionTestQuery());
        assertEquals(3, ds.getMaximumPoolSize());
        assertEquals(1, ds.getMinimumIdle());
        assertFalse(ds.isAutoCommit());
        // cachePrepStmts and prepStmtCacheSize are driver properties that Hikari keeps for the
        // data source, not pool settings.
        assertEquals("true", ds.getDataSourceProperties().getProperty("cachePrepStmts"));
        assertEquals("250", ds.getDataSourceProperties().getProperty("prepStmtCacheSize"));
        assertEquals("root", currentUser(ds));
    }

    /** 加密密码经解密后用于登录, 密钥错误则失败 */
    @Test
    void encryptedPasswordLogsIn() throws Exception {
        // These factories are configured directly with Properties, bypassing the MyBatis config.
        // Druid reads the URL from url and Hikari reads it from jdbcUrl, hence encrypted's urlName
        // argument.
        DruidDataSourceFactory druid = new DruidDataSourceFactory();
        druid.setProperties(encrypted("url", "ipu-des-key"));
        HikariDataSourceFactory hikari = new HikariDataSourceFactory();
        hikari.setProperties(encrypted("jdbcUrl", "ipu-des-key"));
        // Both pools are closed at the end so their connections don't outlive the test.
        try (DruidDataSource d = (DruidDataSource) druid.getDataSource();
                HikariDataSource h = (HikariDataSource) hikari.getDataSource()) {
            assertEquals("ipu_test", currentUser(d));
            assertEquals("ipu_test", currentUser(h));
        }
        // The wrong key must fail inside setProperties itself, before any connection is tried; any
        // RuntimeException subclass passes.
        assertThrows(RuntimeException.class, () -> new DruidDataSourceFactory().setProperties(encrypted("url", "wrong-key")));
    }

    /** closeSqlSessions关闭本线程的SqlSession, 其连接归还连接池, 之后取得新的SqlSession */
    @Test
    void closeSqlSessionsHandsConnectionsBack() throws Exception {
        DruidDataSource ds = (DruidDataSource) dataSource("druid");
        // Same thread and name as the dataSource call above, so this is the same session.
        SqlSession session = SqlSessionManager.takeSqlSession("druid");
        // Makes the session take a pooled connection, so the active count read next includes it.
        session.getConnection();
        int active = ds.getActiveCount();
        SqlSessionManager.closeSqlSessions();
        // Closing the thread's sessions gives back exactly this one druid connection; closed
        // hikari sessions don't change Druid's count.
        assertEquals(active - 1, ds.getActiveCount());
        // The per-thread map was removed, so the same name now opens a new session.
        assertNotSame(session, SqlSessionManager.takeSqlSession("druid"));
    }

    private static Properties encrypted(String urlName, String key) {
        Properties properties = new Properties();
        properties.setProperty(urlName, "jdbc:mysql://127.0.0.1:3306/test");
        properties.setProperty("username", "ipu_test");
        properties.setProperty("encryptedPasswd", ENCRYPTED_PASSWD);
        properties.setProperty("decryptedKey", key);
        return properties;
    }

    private static DataSource dataSource(String connName) throws Exception {
        // Goes through takeSqlSession, so it also opens or reuses this thread's session and
        // updates MybatisUtil's recorded name.
        return SqlSessionManager.takeSqlSession(connName).getConfiguration().getEnvironment().getDataSource();
    }

    private static String currentUser(DataSource ds) throws Exception {
        // Closing the connection hands it back to the pool. CURRENT_USER gives user@host, and
        // SUBSTRING_INDEX keeps the part before the first @, so ipu_test@% becomes ipu_test.
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT SUBSTRING_INDEX(CURRENT_USER(), '@', 1)")) {
            rs.next();
            return rs.getString(1);
        }
    }
}
