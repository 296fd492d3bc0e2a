/* Stand-in for the maker's library com.ai.ipu.basic (not published here): only the members this project calls. */
package com.ai.ipu.basic.log;

public interface ILogger {

    void error(String message);
}
