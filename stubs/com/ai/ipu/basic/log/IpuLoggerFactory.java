/* Stand-in for the maker's library com.ai.ipu.basic (not published here): only the members this project calls. */
package com.ai.ipu.basic.log;

import java.util.logging.Logger;

/**
 * 日志交给JDK的java.util.logging
 */
public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return logger::severe;
    }
}
