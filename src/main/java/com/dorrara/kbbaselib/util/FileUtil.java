/*
 * Returns the text after the last slash; a path without a slash comes back whole.
 */
package com.dorrara.kbbaselib.util;

public class FileUtil {

    /**
     * 路径中最后一个'/'之后的文件名
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
