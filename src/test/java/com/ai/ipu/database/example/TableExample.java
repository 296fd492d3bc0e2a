/*
 * Runs from the command line on one thread. For each table it prints TableManager's keys and
 * columns, then the MySQL dialect's keys and comments, and prints sequence values when a count is
 * given.
 */
package com.ai.ipu.database.example;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.database.dialect.IDatabaseDialect;
import com.ai.ipu.database.dialect.MysqlDialectImpl;
import com.ai.ipu.database.entity.ColumnEntity;
import com.ai.ipu.database.entity.TableEntity;
import com.ai.ipu.database.uitl.TableManager;

import java.util.Arrays;

/**
 * 示例: 参数为 连接名 表名... [个数], 打印每个表的列与主键及MySQL方言的主键与注释; 给出个数时再取序列值, 最后关闭本线程的SqlSession
 */
public class TableExample {

    public static void main(String[] args) throws Exception {
        // With no arguments this throws ArrayIndexOutOfBoundsException.
        String connName = args[0];
        int end = args.length;
        Integer num = null;
        // A trailing all-digit argument counts as the count only when there are more than two
        // arguments. So "conn 5" treats 5 as a table name, while "conn t1 5" reads table t1 with
        // count 5.
        if (end > 2 && args[end - 1].matches("\\d+")) {
            // Decrementing end drops the count from the table range; a number beyond int range
            // throws NumberFormatException.
            num = Integer.valueOf(args[--end]);
        }
        IDatabaseDialect dialect = new MysqlDialectImpl();
        // With only a connection name the range is empty and nothing is printed.
        for (String tableName : Arrays.copyOfRange(args, 1, end)) {
            TableEntity table = TableManager.takeTableEntity(connName, tableName);
            System.out.println(tableName + ": primary keys " + Arrays.toString(table.getPrimaryKeys()));
            for (ColumnEntity column : table.getColumns().values()) {
                System.out.printf("  %s %s(%d) key=%s comment=%s%n", column.getName(), column.getTypeName(),
                        column.getSize(), column.isKey(), column.getComment());
            }
            System.out.println("  dialect: primary keys " + Arrays.toString(dialect.takePrimaryKeys(connName, tableName))
                    + ", comments " + dialect.takeColumnComments(connName, tableName));
            if (num != null) {
                // Each call advances that table's sequences by count times their step.
                System.out.println("  sequence values " + TableManager.takeSequenceValue(connName, tableName, num));
            }
        }
        // Not in a finally block, so an exception above leaves this thread's sessions open. All
        // work ran on this thread, so this closes every session opened here.
        SqlSessionManager.closeSqlSessions();
    }
}
