/*
 * Holds one static string set through init and read within the package.
 */
package com.zenmeto.cardio;

public class CardIONativeLibsConfig {
    private static String configValue;
    static String getConfigValue() {
        return configValue;
    }

    public static void init(String value) {
        CardIONativeLibsConfig.configValue = value;
    }
}
