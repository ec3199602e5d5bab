package com.tordevio.core.log;

/**
 * Where the file logs live: rootDir (absolute, no trailing slash) is set by LogManager.init;
 * logDir is appended to it and starts with "/", since callers append "/name".
 */
public class LogConfig {

    public static String rootDir = "";

    public static String logDir = "/log";
}
