/*
 * Hands out MyBatis sessions by connection name. One SqlSessionFactory per name is built lazily
 * from the classpath config and shared by all threads, while each thread keeps its own map of open
 * sessions. takeSqlSession reuses the thread's session for a name or opens a new one, and records
 * the name in MybatisUtil. Sessions stay open and are handed out again until closeSqlSessions ends
 * them.
 */
package com.ai.ipu.database.conn;

import com.ai.ipu.database.uitl.MybatisUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * SqlSession管理: 连接名即classpath中ipu-mybatis-config.xml的environment id
 */
public class SqlSessionManager {
    public static final String CONFIG_FILE = "ipu-mybatis-config.xml";
    /**
     * A plain HashMap, so it is only touched inside the synchronized takeSqlSessionFactory.
     */
    private static final Map<String, SqlSessionFactory> factories = new HashMap<String, SqlSessionFactory>();
    /**
     * initialValue means sessions.get() never returns null, and after remove() the next get()
     * starts a new empty map.
     */
    private static final ThreadLocal<Map<String, SqlSession>> sessions = new ThreadLocal<Map<String, SqlSession>>() {
        @Override
        protected Map<String, SqlSession> initialValue() {
            return new HashMap<String, SqlSession>();
        }
    };

    /**
     * 获取连接名对应的SqlSession, 同一线程内同一连接名返回同一个SqlSession, 直到closeSqlSessions
     */
    public static SqlSession takeSqlSession(String connName) throws IOException {
        SqlSession session = sessions.get().get(connName);
        if (session == null) {
            session = takeSqlSessionFactory(connName).openSession();
            sessions.get().put(connName, session);
        }
        // Set on every call, also when a cached session is reused, so MybatisUtil names the
        // connection taken last on this thread.
        MybatisUtil.setDataSourceName(connName);
        return session;
    }

    /**
     * 关闭当前线程获取的所有SqlSession, 其连接归还连接池; 线程的工作结束时调用
     */
    public static void closeSqlSessions() {
        for (SqlSession session : sessions.get().values()) {
            session.close();
        }
        // Removing the map, not only closing the sessions, makes the next takeSqlSession open a
        // new session instead of returning a closed one.
        sessions.remove();
    }

    /**
     * Synchronized so that two threads asking for a new name at once build one factory and never
     * update the HashMap concurrently.
     */
    private static synchronized SqlSessionFactory takeSqlSessionFactory(String connName) throws IOException {
        SqlSessionFactory factory = factories.get(connName);
        if (factory == null) {
            try (InputStream in = Resources.getResourceAsStream(CONFIG_FILE)) {
                // The config file is read again for each new name, and the environment whose id
                // equals connName is the one built.
                factory = new SqlSessionFactoryBuilder().build(in, connName);
            }
            // The factory is stored only after a successful build, so a name whose build throws is
            // tried again on the next call.
            factories.put(connName, factory);
        }
        return factory;
    }
}
