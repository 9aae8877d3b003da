/*
 * Empty marker interface; Listener in this package is its implementation.
 */
package com.motorola.io;

public interface FileSystemListener {
}
