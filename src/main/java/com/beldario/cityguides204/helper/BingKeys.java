package com.beldario.cityguides204.helper;

public class BingKeys {

    // the Bing Maps key is not kept in the source: it comes from the system property "bing.key"
    public static String getKey() {
        return System.getProperty("bing.key", "");
    }
}
