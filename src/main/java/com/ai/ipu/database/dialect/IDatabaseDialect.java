package com.ai.ipu.database.dialect;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

/**
 * 数据库方言
 */
public interface IDatabaseDialect {

    /**
     * 获取主键
     */
    String[] takePrimaryKeys(String connName, String tableName) throws SQLException, IOException;

    /**
     * 获取表列注释
     */
    Map<String, String> takeColumnComments(String connName, String tableName) throws SQLException, IOException;
}
