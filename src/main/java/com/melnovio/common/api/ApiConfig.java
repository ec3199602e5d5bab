package com.melnovio.common.api;

/**
 * Product and language sent with every API request and report.
 */
public class ApiConfig {
    public static String product = "";
    public static String lang = "";

    public static void init(String product, String lang) {
        ApiConfig.product = product;
        ApiConfig.lang = lang;
    }
}
