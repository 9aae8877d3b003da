/*
 * Callback that receives a root name with status ROOT_ADDED (0) or ROOT_REMOVED (1).
 */
package com.motorola.io.file;

public interface FileSystemListener {
    public static final int ROOT_ADDED = 0;
    public static final int ROOT_REMOVED = 1;

    void rootChanged(int status, String rootName);
}
