/*
 * Builds a Druid connection pool and feeds it MyBatis-style data source properties. The
 * constructor creates the pool with a stat logger and JDBC connect properties, and stores it in
 * the inherited dataSource field. setProperties then rewrites the configuration into Druid key
 * names and hands it to the inherited setter, which applies each key to that pool. Credentials
 * arrive as an encrypted password plus its key and leave as a plain password entry.
 */
package com.ai.ipu.database.datasource;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.database.uitl.DatabaseConstant;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceStatLoggerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSourceFactory;

/**
 * druid数据源
 *
 */
public class DruidDataSourceFactory extends UnpooledDataSourceFactory {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(DruidDataSourceFactory.class);

    public DruidDataSourceFactory() {
        DruidDataSource druidDataSource = new DruidDataSource();
        druidDataSource.setStatLogger(new DruidDataSourceStatLoggerImpl());
        // 设置jdbc获取remarks字段
        try {
            Properties properties = new Properties();
            properties.setProperty("remarks", "true");
            druidDataSource.setConnectProperties(properties);
        } catch (Exception e) {
            IpuUtility.error(e);
        }
        this.dataSource = druidDataSource;
    }

    @Override
    public void setProperties(Properties properties) {
        // Keys are gathered first and removed after the loop, because removing entries while
        // iterating the keySet would throw ConcurrentModificationException.
        List<String> removeProperties = new ArrayList<>();
        String encryptedPasswd = null;
        String decryptedKey = null;
        String userName = null;
        for (Object key : properties.keySet()) {
            String propertyName = (String) key;
            if (propertyName.equals(DatabaseConstant.Druid.USERNAME)) {
                userName = properties.getProperty(propertyName);
            } else if (propertyName.equals(DatabaseConstant.Druid.ENCRYPTED_PASSWD)) {
                encryptedPasswd = properties.getProperty(propertyName);
                removeProperties.add(propertyName);
            } else if (propertyName.equals(DatabaseConstant.Druid.DECRYPTED_KEY)) {
                decryptedKey = properties.getProperty(propertyName);
                removeProperties.add(propertyName);
            }
        }
        for (int i = 0; i < removeProperties.size(); i++) {
            properties.remove(removeProperties.get(i));
        }

        // Druid的验证属性为validationQuery，ipu中的属性为connectionTestQuery
        // 此处连接参数与Druid的校验语句进行转换
        String validationQueryValue = (String) properties.remove(DatabaseConstant.Hikari.CONNECTION_TEST_QUERY);
        // A missing or empty connectionTestQuery leaves validationQuery untouched, so a value
        // already given under the Druid name survives.
        if (!StringUtil.isEmpty(validationQueryValue)) {
            properties.put(DatabaseConstant.Druid.VALIDATION_QUERY, validationQueryValue);
        }

        // 此处连接参数与HKP连接池的连接池配置名称进行转换
        String minIdleValue = (String) properties.remove(DatabaseConstant.Hikari.MINIMUM_IDLE);
        // Both pool bounds always end up set: an absent or empty Hikari size falls back to
        // POOL_SIZE, so with neither minimumIdle nor maximumPoolSize given, minIdle and maxActive
        // are both 10. A Druid-named minIdle or maxActive already present is overwritten by these
        // puts.
        if (StringUtil.isEmpty(minIdleValue)) {
            minIdleValue = DatabaseConstant.Hikari.IPU_DEFAULT.POOL_SIZE;
        }
        properties.put(DatabaseConstant.Druid.MIN_IDLE, minIdleValue);

        // 此处连接参数与HKP连接池的连接池配置名称进行转换
        String maxActiveValue = (String) properties.remove(DatabaseConstant.Hikari.MAXIMUM_POOL_SIZE);
        if (StringUtil.isEmpty(maxActiveValue)) {
            maxActiveValue = DatabaseConstant.Hikari.IPU_DEFAULT.POOL_SIZE;
        }
        properties.put(DatabaseConstant.Druid.MAX_ACTIVE, maxActiveValue);

        // 移除Druid不支持的参数
        properties.remove(DatabaseConstant.Hikari.REGISTER_MBEANS);
        properties.remove(DatabaseConstant.Hikari.ALLOW_POOL_SUSPENSION);

        // Only a non-empty decrypted result is written, so when it is empty any plain password
        // entry in the properties is what Druid receives.
        String passwd = DES.decryptString(encryptedPasswd, decryptedKey);
        if (!StringUtil.isEmpty(passwd)) {
            properties.put(DatabaseConstant.Druid.PASSWORD, passwd);
        }
        // The inherited setter applies each remaining key to the DruidDataSource through its
        // setters and rejects names with no matching property. That is why the Hikari-only keys
        // and the credential helper keys are removed first.
        super.setProperties(properties);
    }
}
