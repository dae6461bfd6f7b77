/*
 * isEmpty treats null and the zero-length string alike; whitespace counts as content.
 */
package com.dorrara.kbbaselib.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
