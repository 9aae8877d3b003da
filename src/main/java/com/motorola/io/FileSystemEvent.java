package com.motorola.io;

/**
 * A root of the file system that was added or removed, as the phone tells it to a {@link Listener}.
 */
public class FileSystemEvent {
    public final int status;
    public final String root;

    public FileSystemEvent(int status, String root) {
        this.status = status;
        this.root = root;
    }
}
