/*
 * listRoots builds a new one-element array on each call, and adding or removing a listener has no
 * effect.
 */
package com.motorola.io;

public final class FileSystemRegistry {
    public static String[] listRoots() {
        return new String[] { "" };
    }

    public static void addFileSystemListener(Listener listener) {
    }

    public static void removeFileSystemListener(Listener listener) {
    }
}
