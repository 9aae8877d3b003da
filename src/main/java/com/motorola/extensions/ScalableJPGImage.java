/*
 * Placeholder image type: createImage ignores all its arguments and returns null, and getImage
 * also returns null, so callers get no image.
 */
package com.motorola.extensions;

import javax.microedition.lcdui.Image;

public class ScalableJPGImage {
    public static ScalableJPGImage createImage(byte[] data, int offset, int length,
            int width, int height) {
        return null;
    }

    public Image getImage() {
        return null;
    }
}
