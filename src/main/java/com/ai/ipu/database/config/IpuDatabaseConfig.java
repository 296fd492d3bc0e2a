/*
 * Reads the uppercase switch from a JVM system property on each call, so a value set or cleared at
 * runtime is seen by the next call.
 */
package com.ai.ipu.database.config;

/**
 * 数据库配置
 */
public class IpuDatabaseConfig {
    public static final String UPPERCASE_SUPPORT = "ipu.database.uppercaseSupport";

    /**
     * 是否将列名和主键名转为大写, 取JVM系统属性ipu.database.uppercaseSupport, 默认"false"
     */
    public static String getUppercaseSupport() {
        return System.getProperty(UPPERCASE_SUPPORT, "false");
    }
}
