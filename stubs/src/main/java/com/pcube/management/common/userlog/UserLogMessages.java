/*
 * Stands in for the outside management framework: the user-log category of this process.
 */
package com.pcube.management.common.userlog;

public class UserLogMessages {
    private static String category;

    public static void initCategory(String name) {
        category = name;
    }

    public static String getCategory() {
        return category;
    }
}
