/*
 * Last part of a path, split on either slash style.
 */
package com.aspose.gridweb.internal.helpers;

public class PathUtil {
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // With no separator, i is -1 and the whole path comes back; a trailing separator gives "".
        return path.substring(i + 1);
    }
}
