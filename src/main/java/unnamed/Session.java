/*
 * Holds map-view session state: the canvas, default position and zoom, error and history vectors,
 * and a 30-slot cache array used for the status label. The constructor hands itself to Utils under
 * 1250, where BackgroundTask modes 10 and 11 find it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class Session {
    public MapCanvas canvas;
    public Image icon;
    public boolean busy = false;
    public long defaultX = 4178628L;
    public long defaultY = 7482960L;
    private int requestedZoom = 11;
    public int width;
    public int height;
    public int offset;
    public boolean dirty = false;
    public long startTime;
    public long endTime;
    public Vector pending = new Vector();
    public Vector errors = new Vector();
    public Vector history;
    public boolean loading;
    public boolean redraw;
    public Object[] cache;
    public int[] pointsBuf;
    public long lastTick;

    public Session() {
        Utils.setup(this.errors, 225);
        this.history = new Vector();
        Utils.setup(this.history, 226);
        this.cache = Utils.newArray(30, null);
        Utils.setConfig(1250, this);
    }

    public final void setExtrasShown(boolean shown) {
        MapCanvas canvas = this.canvas;
        canvas.showExtras = shown;
        synchronized (canvas.redrawLock) {
            canvas.needsRedraw = true;
        }
        Utils.saveSetting(41, shown);
    }

    public final void setTracking(boolean tracking) {
        this.canvas.setTracking(tracking);
    }

    public final void zoomIn() {
        // Remembers the requested zoom as the canvas zoom plus one; the canvas receives that value
        // and does its own range checks, if any.
        this.canvas.setZoom(this.requestedZoom = this.canvas.zoom + 1);
    }

    public final void zoomOut() {
        this.canvas.setZoom(this.requestedZoom = this.canvas.zoom - 1);
    }

    public final void finish() {
        this.loading = true;
        this.redraw = true;
        Utils.hideLabel(this.cache);
    }

    /**
     * The label text is placed in cache[1] after the download thread has already started, and mode
     * 11 hides the label once it finishes.
     */
    public final void requestPage(String url) {
        new BackgroundTask(11, url);
        this.cache[1] = Utils.getString(827);
        Utils.showLabel(this.cache);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("m");
    }

    public static void staticSuperCleaningRoutine() {}

    static {
        CalraRel.classLoaded("m");
    }
}
