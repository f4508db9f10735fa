/*
 * Reports whether anything, file or directory, exists at the path.
 */
package com.dorvobex.crane.speedtest.core.base;

import java.io.File;

public class Utils {

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }
}
