/*
 * Integration tests of TableManager and MysqlDialectImpl against MySQL, through the druid and
 * hikari connections. Setup recreates ipu_user with a two-column key, comments and a DECIMAL
 * column, ipu_upper for the uppercase switch, and ipu_wild next to ipu1wild. It then runs
 * sql/ipu_sequence.sql and seeds two sequences for ipu_user. Cached table entities and this
 * thread's sessions last across tests, so a result can depend on which test touched a table first.
 */
package com.ai.ipu.database.uitl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.database.config.IpuDatabaseConfig;
import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.database.dialect.IDatabaseDialect;
import com.ai.ipu.database.dialect.MysqlDialectImpl;
import com.ai.ipu.database.entity.ColumnEntity;
import com.ai.ipu.database.entity.TableEntity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableManagerTest {

    @BeforeAll
    static void createTables() throws Exception {
        // Taken from the thread's druid session and left open, so setup and later takes on this
        // thread share it.
        Connection conn = SqlSessionManager.takeSqlSession("druid").getConnection();
        try (Statement st = conn.createStatement()) {
            // Dropping all four tables in one statement lets setup run again on a used database.
            st.execute("DROP TABLE IF EXISTS ipu_user, ipu_upper, ipu_wild, ipu1wild");
            // PRIMARY KEY (id, tenant) sets the key order the tests expect; amount has no comment
            // and allows null.
            st.execute("CREATE TABLE ipu_user (id INT NOT NULL AUTO_INCREMENT COMMENT '编号',"
                    + " tenant VARCHAR(20) NOT NULL COMMENT '租户', name VARCHAR(32) COMMENT '姓名',"
                    + " amount DECIMAL(10,2), PRIMARY KEY (id, tenant))");
            st.execute("CREATE TABLE ipu_upper (id INT PRIMARY KEY COMMENT '编号', name VARCHAR(32))");
            st.execute("CREATE TABLE ipu_wild (id INT PRIMARY KEY)");
            // ipu1wild matches the pattern ipu_wild because _ matches any single character; its
            // extra column must not leak into ipu_wild's entity.
            st.execute("CREATE TABLE ipu1wild (extra INT)");
        }
        ScriptRunner runner = new ScriptRunner(conn);
        // The script's statements are split on $$ rather than on semicolons.
        runner.setDelimiter("$$");
        // Stops at the first failing statement, so a broken script fails setup instead of leaving
        // it half run.
        runner.setStopOnError(true);
        // A null log writer stops ScriptRunner from echoing each statement to standard output.
        runner.setLogWriter(null);
        runner.runScript(new InputStreamReader(Resources.getResourceAsStream("sql/ipu_sequence.sql"), StandardCharsets.UTF_8));
        try (Statement st = conn.createStatement()) {
            // Deleting first resets ipu_user's sequences to the seeded values on each run.
            st.execute("DELETE FROM ipu_sequence WHERE table_name = 'ipu_user'");
            // Each row holds table name, sequence name, current value and step: seq_id starts at
            // 100 with step 1, and seq_no starts at 0 with step 5.
            st.execute("INSERT INTO ipu_sequence VALUES ('ipu_user', 'seq_id', 100, 1), ('ipu_user', 'seq_no', 0, 5)");
        }
        // Commits the seeded rows so the hikari connection used by takeSequenceValue sees them.
        conn.commit();
    }

    /** 表的列与主键, 按连接缓存 */
    @Test
    void takeTableEntity() throws Exception {
        TableEntity table = TableManager.takeTableEntity("druid", "ipu_user");
        // Key order follows the PRIMARY KEY (id, tenant) clause.
        assertArrayEquals(new String[] {"id", "tenant"}, table.getPrimaryKeys());
        assertEquals(4, table.getColumns().size());
        ColumnEntity id = table.getColumns().get("id");
        assertEquals(Types.INTEGER, id.getType());
        assertTrue(id.isKey());
        assertTrue(id.isAutoIncrement());
        assertFalse(id.isNullable());
        assertEquals("编号", id.getComment());
        ColumnEntity amount = table.getColumns().get("amount");
        assertEquals("DECIMAL", amount.getTypeName());
        // The catalog expected is the database name, test.
        assertEquals("java.math.BigDecimal", amount.getClassName());
        assertEquals(10, amount.getPrecision());
        assertEquals(2, amount.getScale());
        assertEquals("test", amount.getCatalog());
        assertTrue(amount.isNullable());
        assertFalse(amount.isKey());
        assertEquals(32, table.getColumns().get("name").getSize());
        // A second call on the same connection must return the cached object, while another
        // connection gets its own entity.
        assertSame(table, TableManager.takeTableEntity("druid", "ipu_user"));
        assertNotSame(table, TableManager.takeTableEntity("hikari", "ipu_user"));
    }

    /** 元数据查询中表名的_为通配符, 匹配到的其他表的列不在结果中 */
    @Test
    void takeTableEntitySkipsColumnsOfOtherTables() throws Exception {
        TableEntity table = TableManager.takeTableEntity("druid", "ipu_wild");
        // Only id, from ipu_wild; ipu1wild's extra would appear if the matched columns weren't
        // filtered by table name.
        assertEquals(new HashSet<>(Arrays.asList("id")), table.getColumns().keySet());
    }

    /** 按表中顺序的列, 带注释与主键标志 */
    @Test
    void takeOriginalColumnsByTable() throws Exception {
        // Returns a list in CREATE TABLE order, read through hikari, so indexes 1 and 2 are tenant
        // and name.
        List<ColumnEntity> columns = TableManager.takeOriginalColumnsByTable("hikari", "ipu_user");
        assertEquals(Arrays.asList("id", "tenant", "name", "amount"), names(columns));
        assertTrue(columns.get(1).isKey());
        assertFalse(columns.get(2).isKey());
        assertEquals("姓名", columns.get(2).getComment());
    }

    /** 两次取值按num*步长递增, 存储过程自行提交; 无序列的表得空结果 */
    @Test
    void takeSequenceValue() throws Exception {
        // With the seeds 100/1 and 0/5 and num 3, each sequence returns its next value and stores
        // its current value plus num times its step. So seq_id gives 101 and stores 103, and
        // seq_no gives 5 and stores 15.
        Map<String, Long> first = TableManager.takeSequenceValue("hikari", "ipu_user", 3);
        assertEquals(2, first.size());
        assertEquals(101L, first.get("seq_id"));
        assertEquals(5L, first.get("seq_no"));
        // Reads through a separate druid pool connection, so seeing 15 shows the value was
        // committed, not just written inside the hikari session.
        try (Connection other = SqlSessionManager.takeSqlSession("druid").getConfiguration().getEnvironment()
                .getDataSource().getConnection(); Statement st = other.createStatement();
                ResultSet rs = st.executeQuery("SELECT current_value FROM ipu_sequence WHERE sequence_name = 'seq_no'")) {
            rs.next();
            assertEquals(15L, rs.getLong(1));
        }
        // From the stored 103 and 15, the next values are 104 and 20.
        Map<String, Long> second = TableManager.takeSequenceValue("hikari", "ipu_user", 3);
        assertEquals(104L, second.get("seq_id"));
        assertEquals(20L, second.get("seq_no"));
        // ipu_upper has no rows in ipu_sequence, so the result is an empty map, not an error.
        assertTrue(TableManager.takeSequenceValue("hikari", "ipu_upper", 3).isEmpty());
    }

    /** MySQL方言的主键与列注释 */
    @Test
    void mysqlDialect() throws Exception {
        IDatabaseDialect dialect = new MysqlDialectImpl();
        assertArrayEquals(new String[] {"id", "tenant"}, dialect.takePrimaryKeys("druid", "ipu_user"));
        Map<String, String> comments = dialect.takeColumnComments("druid", "ipu_user");
        // Every column appears, including amount, which has no comment.
        assertEquals(new HashSet<>(Arrays.asList("id", "tenant", "name", "amount")), comments.keySet());
        assertEquals("租户", comments.get("tenant"));
    }

    /** uppercaseSupport为true时列名与主键名为大写 */
    @Test
    void uppercaseSupport() throws Exception {
        // The property is JVM-wide; the finally block clears it so later tests see the default
        // false even if an assertion fails.
        System.setProperty(IpuDatabaseConfig.UPPERCASE_SUPPORT, "true");
        try {
            // Entities are cached per connection, so this relies on no earlier test having loaded
            // ipu_upper through druid with lowercase names.
            TableEntity table = TableManager.takeTableEntity("druid", "ipu_upper");
            assertArrayEquals(new String[] {"ID"}, table.getPrimaryKeys());
            assertTrue(table.getColumns().get("ID").isKey());
            // The comment still attaches to the column after its name is uppercased.
            assertEquals("编号", table.getColumns().get("ID").getComment());
            assertEquals(Arrays.asList("ID", "NAME"), names(TableManager.takeOriginalColumnsByTable("druid", "ipu_upper")));
            IDatabaseDialect dialect = new MysqlDialectImpl();
            assertArrayEquals(new String[] {"ID"}, dialect.takePrimaryKeys("druid", "ipu_upper"));
            assertEquals(new HashSet<>(Arrays.asList("ID", "NAME")), dialect.takeColumnComments("druid", "ipu_upper").keySet());
        } finally {
            System.clearProperty(IpuDatabaseConfig.UPPERCASE_SUPPORT);
        }
    }

    /** 表或连接名不存在时报错 */
    @Test
    void unknownTableOrConnectionFails() {
        // A missing table surfaces as the driver's SQLSyntaxErrorException, and an unknown
        // connection name as MyBatis's PersistenceException.
        assertThrows(SQLSyntaxErrorException.class, () -> TableManager.takeTableEntity("druid", "no_such_table"));
        assertThrows(PersistenceException.class, () -> TableManager.takeTableEntity("no_such_conn", "ipu_user"));
    }

    /**
     * Collects column names in list order, for order-sensitive comparisons.
     */
    private static List<String> names(List<ColumnEntity> columns) {
        List<String> names = new ArrayList<>();
        for (ColumnEntity column : columns) {
            names.add(column.getName());
        }
        return names;
    }
}
