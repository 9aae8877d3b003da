/*
 * Declares a file or directory connection that is also an input, output and stream connection from
 * javax.microedition.io. One object can therefore open streams and also create, delete, rename,
 * list and size entries, and read or change their readable, writable and hidden flags. Only
 * rename, both list forms, the flag methods, fileSize and directorySize declare IOException. The
 * other methods declare no checked exception; create names only the unchecked SecurityException.
 */
package com.motorola.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public interface FileConnection extends Connection, InputConnection, OutputConnection, StreamConnection {
    boolean create() throws SecurityException;

    boolean delete();

    void rename(String newFileName) throws IOException;

    String getPath();

    String getURL();

    String getName();

    boolean isOpen();

    boolean mkdir();

    void truncate(long byteOffset);

    long usedSize();

    long availableSize();

    long totalSize();

    Enumeration list() throws IOException;

    Enumeration list(String filter, boolean includeHidden) throws IOException;

    void setHidden(boolean hidden) throws IOException;

    boolean canRead() throws IOException;

    boolean canWrite() throws IOException;

    boolean isHidden() throws IOException;

    void setReadable(boolean readable) throws IOException;

    void setWriteable(boolean writable) throws IOException;

    long lastModified();

    long fileSize() throws IOException;

    long directorySize(boolean includeSubDirs) throws IOException;

    boolean exists();

    boolean isDirectory();

    void setFileConnection(String fileName);

    OutputStream openOutputStream(long byteOffset);
}
