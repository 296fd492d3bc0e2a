/*
 * Turns pool configuration, possibly written with Druid key names, into a HikariCP data source.
 * setProperties strips the encrypted password and its key, renames Druid keys to Hikari ones,
 * drops keys Hikari has no setting for, and fills driver-level dataSource.* and autoCommit
 * defaults. It then builds the pool itself instead of calling the inherited setter, so this class
 * sets no dataSource until setProperties has run.
 */
package com.ai.ipu.database.datasource;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.database.uitl.DatabaseConstant;
import com.ai.ipu.database.uitl.DatabaseConstant.Hikari;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSourceFactory;

/**
 * HIKARICP 数据源
 */
public class HikariDataSourceFactory extends UnpooledDataSourceFactory {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(HikariDataSourceFactory.class);

    @Override
    public void setProperties(Properties properties) {
        // Removal is deferred to the second loop so the keySet is not modified while it is being
        // iterated.
        List<String> removeProperties = new ArrayList<>();
        String encryptedPasswd = null;
        String decryptedKey = null;
        String userName = null;
        for (Object key : properties.keySet()) {
            String propertyName = (String) key;
            if (propertyName.equals(DatabaseConstant.Hikari.USERNAME)) {
                userName = properties.getProperty(propertyName);
            } else if (propertyName.equals(DatabaseConstant.Hikari.ENCRYPTED_PASSWD)) {
                encryptedPasswd = properties.getProperty(propertyName);
                removeProperties.add(propertyName);
            } else if (propertyName.equals(DatabaseConstant.Hikari.DECRYPTED_KEY)) {
                decryptedKey = properties.getProperty(propertyName);
                removeProperties.add(propertyName);
            }
        }
        for (int i = 0; i < removeProperties.size(); i++) {
            properties.remove(removeProperties.get(i));
        }

        //移除hikari配置里的maxWait
        properties.remove(DatabaseConstant.Druid.MAX_WAIT);

        // 此处连接参数与HKP连接池的连接池配置名称进行转换
        String validationQueryValue = (String) properties.remove(DatabaseConstant.Druid.VALIDATION_QUERY);
        if (!StringUtil.isEmpty(validationQueryValue)) {
            properties.put(DatabaseConstant.Hikari.CONNECTION_TEST_QUERY, validationQueryValue);
        }

        // 移除initialSize参数
        properties.remove(DatabaseConstant.Druid.INITIAL_SIZE);

        // 此处连接参数与HKP连接池的连接池配置名称进行转换
        String maxActiveValue = (String) properties.remove(DatabaseConstant.Druid.MAX_ACTIVE);
        // An absent or empty maxActive gives maximumPoolSize 10.
        if (StringUtil.isEmpty(maxActiveValue)) {
            maxActiveValue = DatabaseConstant.Hikari.IPU_DEFAULT.POOL_SIZE;
        }
        properties.put(DatabaseConstant.Hikari.MAXIMUM_POOL_SIZE, maxActiveValue);

        // 此处连接参数与HKP连接池的连接池配置名称进行转换
        String minIdleValue = (String) properties.remove(DatabaseConstant.Druid.MIN_IDLE);
        // Unlike the Druid factory, minimumIdle defaults to the pool maximum rather than to
        // POOL_SIZE. For example, maxActive 20 with no minIdle gives maximumPoolSize 20 and
        // minimumIdle 20, and with neither set both are 10.
        if (StringUtil.isEmpty(minIdleValue)) {
            minIdleValue = maxActiveValue;
        }
        properties.put(DatabaseConstant.Hikari.MINIMUM_IDLE, minIdleValue);

        // Each driver default is applied only when the key is absent, so a value the caller set,
        // even an empty one, is kept. HikariConfig passes keys with the dataSource. prefix on to
        // the JDBC driver's data source properties.
        if (properties.get(DatabaseConstant.Hikari.DS_CACHE_PREP_STMT) == null) {
            properties.put(DatabaseConstant.Hikari.DS_CACHE_PREP_STMT,
                    String.valueOf(Hikari.IPU_DEFAULT.DS_CACHE_PREP_STMT));
        }
        if (properties.get(DatabaseConstant.Hikari.DS_CACHE_RESULT_SET_METADATA) == null) {
            properties.put(DatabaseConstant.Hikari.DS_CACHE_RESULT_SET_METADATA,
                    Hikari.IPU_DEFAULT.DS_CACHE_RESULT_SET_METADATA);
        }
        if (properties.get(DatabaseConstant.Hikari.DS_CACHE_SERVER_CONFIGURATION) == null) {
            properties.put(DatabaseConstant.Hikari.DS_CACHE_SERVER_CONFIGURATION,
                    String.valueOf(Hikari.IPU_DEFAULT.DS_CACHE_SERVER_CONFIGURATION));
        }
        if (properties.get(DatabaseConstant.Hikari.DS_ELIDE_SET_AUTO_COMMITS) == null) {
            properties.put(DatabaseConstant.Hikari.DS_ELIDE_SET_AUTO_COMMITS,
                    String.valueOf(Hikari.IPU_DEFAULT.DS_ELIDE_SET_AUTO_COMMITS));
        }
        if (properties.get(DatabaseConstant.Hikari.DS_MAINTAIN_TIME_STATS) == null) {
            properties.put(DatabaseConstant.Hikari.DS_MAINTAIN_TIME_STATS,
                    String.valueOf(Hikari.IPU_DEFAULT.DS_MAINTAIN_TIME_STATS));
        }
        if (properties.get(DatabaseConstant.Hikari.DS_PRE_STMT_CACHE_SIZE) == null) {
            properties.put(DatabaseConstant.Hikari.DS_PRE_STMT_CACHE_SIZE,
                    String.valueOf(Hikari.IPU_DEFAULT.DS_PRE_STMT_CACHE_SIZE));
        }
        if (properties.get(DatabaseConstant.Hikari.DS_PRE_STMT_CACHE_SQL_LIMIT) == null) {
            properties.put(DatabaseConstant.Hikari.DS_PRE_STMT_CACHE_SQL_LIMIT,
                    String.valueOf(Hikari.IPU_DEFAULT.DS_PRE_STMT_CACHE_SQL_LIMIT));
        }
        if (properties.get(DatabaseConstant.Hikari.DS_REWRITE_BATCHED_STATEMENTS) == null) {
            properties.put(DatabaseConstant.Hikari.DS_REWRITE_BATCHED_STATEMENTS,
                    String.valueOf(Hikari.IPU_DEFAULT.DS_REWRITE_BATCHED_STATEMENTS));
        }
        if (properties.get(DatabaseConstant.Hikari.DS_USE_LOCAL_SESSION_STATE) == null) {
            properties.put(DatabaseConstant.Hikari.DS_USE_LOCAL_SESSION_STATE,
                    Hikari.IPU_DEFAULT.DS_USE_LOCAL_SESSION_STATE);
        }

        // 移除Hikari不支持的连接池参数
        properties.remove(DatabaseConstant.Druid.TEST_ON_BORROW);
        properties.remove(DatabaseConstant.Druid.TEST_ON_RETURN);
        properties.remove(DatabaseConstant.Druid.TEST_WHILE_IDLE);
        properties.remove(DatabaseConstant.Druid.MIN_EVICTABLE_IDLE_TIME_MILLIS);
        properties.remove(DatabaseConstant.Druid.TIME_BETWEEN_EVICTION_RUNS_MILLIS);

        // The decrypted password is written only when it is non-empty. Otherwise any plain
        // password entry is what Hikari sees.
        String passwd = DES.decryptString(encryptedPasswd, decryptedKey);
        if (!StringUtil.isEmpty(passwd)) {
            properties.put(DatabaseConstant.Hikari.PASSWORD, passwd);
        }
        // Unlike the dataSource.* defaults, an empty autoCommit is also replaced, here with false
        // from IPU_DEFAULT.
        if (StringUtil.isEmpty(properties.getProperty(DatabaseConstant.Hikari.AUTO_COMMIT))) {
            properties.put(DatabaseConstant.Hikari.AUTO_COMMIT, String.valueOf(Hikari.IPU_DEFAULT.AUTO_COMMIT));
        }
        // Constructing HikariDataSource from a config opens its pool immediately, so connection or
        // configuration failures can surface as an exception from setProperties rather than on
        // first use.
        HikariConfig config = new HikariConfig(properties);
        this.dataSource = new HikariDataSource(config);
    }

}
