/* Stand-in for the maker's library com.ai.ipu.basic (not published here): only the members this project calls. */
package com.ai.ipu.basic.util;

public class IpuUtility {

    /**
     * 抛出异常(非受检)
     */
    public static void error(Exception e) {
        throw new RuntimeException(e.getMessage(), e);
    }
}
