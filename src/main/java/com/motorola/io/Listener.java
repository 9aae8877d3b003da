/*
 * Package-private FileSystemListener whose root-added and root-removed callbacks do nothing.
 */
package com.motorola.io;

class Listener implements FileSystemListener {
    public void rootAdded(FileSystemEvent event) {
    }

    public void rootRemoved(FileSystemEvent event) {
    }
}
