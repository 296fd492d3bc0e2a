/* Stand-in for the maker's library com.ai.ipu.basic (not published here): only the members this project calls. */
package com.ai.ipu.basic.string;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
