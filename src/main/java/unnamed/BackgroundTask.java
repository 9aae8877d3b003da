/*
 * Runs one background job on its own thread, picked by the integer mode given to the constructor;
 * creating an instance starts the job at once. The payload carries each mode's input, and for
 * modes 1, 2 and 4 it is an Object[] that the job also writes its result into, so the caller reads
 * results from the same array. The HTTP modes open a connection, read the body into a ByteBuffer
 * only on a 200 response, report byte counts through Utils and close the connection in a finally
 * block. Mode 3 is a long-running loop that updates shared workers and closes one connection per
 * pass from a queue that mode 7 fills after a delay. Any Throwable escaping a mode is caught in
 * run, so callers learn the outcome only through the payload or shared state.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import calrarel.CalraRel;

public final class BackgroundTask
implements Runnable {
    /**
     * Selects the branch taken in run; a value with no case, such as 13, falls to the default
     * branch and the thread ends doing nothing.
     */
    private int mode;
    /**
     * Its type depends on mode: an Object[] for modes 1, 2, 4 and 5, a URL String for 6, 11 and
     * 12, a connection for 7, and any object for 9; modes 0, 3, 8 and 10 ignore it.
     */
    private Object payload;
    /**
     * Public so callers can wait on or inspect the job's thread; it is started by the constructor,
     * never by the caller.
     */
    public final Thread thread;

    static {
        CalraRel.classLoaded("n");
    }

    /**
     * For modes that read no payload; the payload is left null.
     */
    public BackgroundTask(int mode) {
        this(mode, null);
    }

    /**
     * Both fields are assigned before start, and Thread.start guarantees the new thread sees those
     * writes, so run never observes an unset mode or payload.
     */
    public BackgroundTask(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        try {
            switch (this.mode) {
                case 0: {
                    Utils.shutdown();
                    return;
                }
                case 2: {
                    // Slot 0 receives either the ByteBuffer or the error text from
                    // Utils.errorText(559); the caller tells success from failure by the type it
                    // finds there. Both a non-200 status and an exception give the same text.
                    Object[] request = (Object[])this.payload;
                    HttpConnection httpConnection = null;
                    try {
                        httpConnection = (HttpConnection)Connector.open(Utils.getString(602));
                        Utils.beginRequest();
                        // On a MIDP HttpConnection, asking for the response code sends the request
                        // and waits for the reply, so every network failure surfaces here or at
                        // open.
                        if (httpConnection.getResponseCode() == 200) {
                            ByteBuffer byteBuffer = new ByteBuffer(httpConnection.openDataInputStream());
                            request[0] = byteBuffer;
                            Utils.countBytesIn(byteBuffer.length);
                        } else {
                            request[0] = Utils.errorText(559);
                        }
                    }
                    catch (Throwable throwable) {
                        request[0] = Utils.errorText(559);
                    }
                    finally {
                        Utils.closeQuietly(httpConnection);
                    }
                    return;
                }
                case 1: {
                    // Slot 0 holds the URL and slot 2 receives the decoded Image or an error text:
                    // code 329 for a non-200 status and 330 for any exception, so the two failures
                    // stay distinguishable.
                    Object[] request = (Object[])this.payload;
                    HttpConnection httpConnection = null;
                    try {
                        httpConnection = (HttpConnection)Connector.open((String)request[0]);
                        Utils.beginRequest();
                        if (httpConnection.getResponseCode() == 200) {
                            ByteBuffer byteBuffer = new ByteBuffer(httpConnection.openDataInputStream());
                            Utils.countBytesIn(byteBuffer.length);
                            request[2] = byteBuffer.toImage();
                        } else {
                            request[2] = Utils.errorText(329);
                        }
                    }
                    catch (Throwable throwable) {
                        request[2] = Utils.errorText(330);
                    }
                    finally {
                        Utils.closeQuietly(httpConnection);
                    }
                    return;
                }
                case 3: {
                    Vector workers;
                    // The vector is fetched again on each pass, so once Utils.getVector(1209)
                    // returns null the loop ends and the thread finishes.
                    while ((workers = Utils.getVector(1209)) != null) {
                        int index = 0;
                        while (true) {
                            Utils worker;
                            // The lock is held only to check the bound and read one element, so
                            // update runs unlocked and the list may change size between steps; the
                            // bound is checked again before each read.
                            synchronized (workers) {
                                if (index >= workers.size()) {
                                    break;
                                }
                                worker = (Utils)workers.elementAt(index);
                            }
                            worker.update();
                            ++index;
                        }
                        // close at most one queued connection per pass
                        Vector closing = Utils.getVector(1210);
                        if (closing != null) {
                            synchronized (closing) {
                                if (closing.size() > 0) {
                                    Object first = closing.elementAt(0);
                                    // Elements are queued by mode 7, which waits one second before
                                    // adding them, so a connection is closed at least that long
                                    // after it was handed over.
                                    Utils.closeQuietly((Connection)first);
                                    closing.removeElement(first);
                                    closing.trimToSize();
                                }
                            }
                        }
                        try {
                            // With one close per pass and a 100 ms pause, the queue drains at up
                            // to about ten connections per second.
                            Thread.sleep(100);
                        }
                        catch (Throwable throwable) {
                        }
                    }
                    return;
                }
                case 4: {
                    int read;
                    // Slot 1 holds the source DataInputStream and slot 3 the ByteBuffer being
                    // filled. Each append is made while holding the array's lock, so a reader that
                    // locks the same array sees only whole chunks.
                    Object[] stream = (Object[])this.payload;
                    byte[] chunk = new byte[1024];
                    try {
                        do {
                            if ((read = ((DataInputStream)stream[1]).read(chunk)) > 0) {
                                synchronized (stream) {
                                    ((ByteBuffer)stream[3]).writeBytes(chunk, 0, read);
                                }
                                // A short read pauses 10 ms before the next one, while full
                                // 1024-byte reads continue at once; a read of 0 neither writes nor
                                // ends the loop, which stops only on -1 or an exception.
                                if (read < chunk.length) {
                                    try {
                                        Thread.sleep(10);
                                    }
                                    catch (Throwable throwable) {
                                    }
                                }
                            }
                        } while (read >= 0);
                    }
                    catch (Throwable throwable) {
                    }
                    // Reached after end of stream and after a read error alike, so the chunk is
                    // handed back in both cases.
                    Utils.recycle(chunk);
                    return;
                }
                case 6: {
                    // The response body is never read; beginRequest runs only when the status is
                    // 200.
                    HttpConnection httpConnection = null;
                    try {
                        httpConnection = (HttpConnection)Connector.open((String)this.payload);
                        if (httpConnection.getResponseCode() == 200) {
                            Utils.beginRequest();
                        }
                    }
                    catch (Throwable throwable) {
                    }
                    finally {
                        Utils.closeQuietly(httpConnection);
                    }
                    return;
                }
                case 7: {
                    // After the one-second wait the payload is queued for the mode 3 loop to
                    // close; if that queue is null, nothing is queued.
                    Object connection = this.payload;
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Throwable throwable) {
                    }
                    Vector closing = Utils.getVector(1210);
                    if (closing != null) {
                        synchronized (closing) {
                            closing.addElement(connection);
                        }
                    }
                    return;
                }
                // Modes 8, 9 and 5 only move one Utils call off the caller's thread.
                case 8: {
                    Utils.flush();
                    return;
                }
                case 9: {
                    Utils.store(this.payload);
                    return;
                }
                case 5: {
                    Utils.cleanup((Object[])this.payload);
                    return;
                }
                case 10: {
                    HttpConnection httpConnection = null;
                    try {
                        Utils.beginMapRequest();
                        httpConnection = (HttpConnection)Connector.open(Utils.getString(825));
                        Utils.countBytesOut(255);
                        if (httpConnection.getResponseCode() == 200) {
                            ByteBuffer byteBuffer = new ByteBuffer(httpConnection.openDataInputStream());
                            Utils.countBytesIn(byteBuffer.length);
                            // Session's constructor passes itself to Utils.setConfig under 1250,
                            // the key read back here, so a Session must exist before this mode
                            // runs.
                            Session session = (Session)Utils.getObject(1250);
                            String list = byteBuffer.readModifiedUtfFromStart();
                            if (list != null) {
                                TileStore tileStore = session.canvas.tileStore;
                                int start = 0;
                                // Candidates are cleared before parsing, so a malformed line
                                // part-way keeps the entries parsed before it, and markDirty still
                                // runs afterwards.
                                tileStore.candidates.removeAllElements();
                                try {
                                    // one entry per line, fields separated by '|'
                                    int end;
                                    // Each line is taken with its trailing newline, and a last
                                    // line without a newline is not parsed. Example: for
                                    // "x|A|1|2|3|4|a|b|c|5|6\n" the first field is skipped, giving
                                    // name A, bottom 1, left 2, top 3, right 4, jams 5 and trend
                                    // 6.
                                    for (; (end = list.indexOf(10, start + 1)) != -1; start = end + 1) {
                                        String line = list.substring(start, end + 1);
                                        int fieldStart = line.indexOf(124, 0) + 1;
                                        int fieldEnd = line.indexOf(124, fieldStart);
                                        String name = line.substring(fieldStart, fieldEnd);
                                        fieldStart = fieldEnd + 1;
                                        fieldEnd = line.indexOf(124, fieldStart);
                                        String bottomText = line.substring(fieldStart, fieldEnd);
                                        fieldStart = fieldEnd + 1;
                                        fieldEnd = line.indexOf(124, fieldStart);
                                        String leftText = line.substring(fieldStart, fieldEnd);
                                        fieldStart = fieldEnd + 1;
                                        fieldEnd = line.indexOf(124, fieldStart);
                                        String topText = line.substring(fieldStart, fieldEnd);
                                        fieldStart = fieldEnd + 1;
                                        fieldEnd = line.indexOf(124, fieldStart);
                                        String rightText = line.substring(fieldStart, fieldEnd);
                                        // three fields are skipped before the jams level
                                        fieldStart = line.indexOf(124, line.indexOf(124, line.indexOf(124, fieldEnd + 1) + 1) + 1) + 1;
                                        fieldEnd = line.indexOf(124, fieldStart);
                                        String jamsText = line.substring(fieldStart, fieldEnd);
                                        fieldStart = fieldEnd + 1;
                                        // The trend field ends at the newline that the substring
                                        // kept, not at a '|'.
                                        String trendText = line.substring(fieldStart, line.indexOf(10, fieldStart));
                                        // The Rect arguments run left, bottom, right, top, an
                                        // order that differs from the order of the text fields
                                        // (bottom, left, top, right).
                                        Rect rect = new Rect(name, Long.parseLong(leftText), Long.parseLong(bottomText), Long.parseLong(rightText), Long.parseLong(topText));
                                        rect.setJams(Integer.parseInt(jamsText), Integer.parseInt(trendText));
                                        tileStore.addCandidate(rect);
                                    }
                                }
                                catch (Exception exception) {
                                }
                                session.canvas.markDirty();
                            }
                        }
                    }
                    catch (Throwable throwable) {
                    }
                    finally {
                        Utils.closeQuietly(httpConnection);
                        // Runs in the finally block, after success and failure alike; modes 11 and
                        // 12 reset the same status in the same way.
                        Utils.setStatus(1366, 0);
                    }
                    return;
                }
                case 11: {
                    // Started by Session.requestPage, which shows a label that the hideLabel call
                    // below hides again.
                    String url = (String)this.payload;
                    HttpConnection httpConnection = null;
                    try {
                        Utils.beginMapRequest();
                        httpConnection = (HttpConnection)Connector.open(url);
                        Utils.countBytesOut(255);
                        if (httpConnection.getResponseCode() == 200) {
                            ByteBuffer byteBuffer = new ByteBuffer(httpConnection.openDataInputStream());
                            Utils.countBytesIn(byteBuffer.length);
                            Session session = (Session)Utils.getObject(1250);
                            MapCanvas mapCanvas = session.canvas;
                            Route route = mapCanvas.route;
                            try {
                                Hashtable part = (Hashtable)((Vector)((Hashtable)Utils.readJson(byteBuffer)).get("parts")).elementAt(0);
                                // Both totals are parsed and discarded; a missing or non-numeric
                                // value throws, and no points are read.
                                Long.parseLong((String)part.get("totalLength"));
                                Long.parseLong((String)part.get("totalTime"));
                                Vector points = (Vector)part.get("points");
                                // Starts at index 1, so the first point in the list is never
                                // added.
                                for (int i = 1; i < points.size(); ++i) {
                                    long[] point = new long[2];
                                    point[0] = Utils.parseX((String)((Hashtable)points.elementAt(i)).get("x"));
                                    point[1] = Utils.parseY((String)((Hashtable)points.elementAt(i)).get("y"));
                                    // Points are appended without clearing the route first, so
                                    // points from an earlier response stay in place.
                                    route.points.addElement(point);
                                }
                            }
                            catch (Throwable throwable) {
                            }
                            // Set after any 200 response, even when the JSON failed to parse and
                            // no points were added.
                            mapCanvas.route.hasTrack = true;
                            Utils.hideLabel(session.cache);
                        }
                    }
                    catch (Throwable throwable) {
                    }
                    finally {
                        Utils.closeQuietly(httpConnection);
                        Utils.setStatus(1366, 0);
                    }
                    return;
                }
                case 12: {
                    String url = (String)this.payload;
                    HttpConnection httpConnection = null;
                    try {
                        Utils.beginMapRequest();
                        httpConnection = (HttpConnection)Connector.open(url);
                        if (httpConnection.getResponseCode() == 200) {
                            ByteBuffer byteBuffer = new ByteBuffer(httpConnection.openDataInputStream());
                            Utils.countBytesIn(byteBuffer.length);
                            // The body is stored as Base64 text, not as the raw bytes.
                            Utils.setConfig(231, byteBuffer.toBase64());
                        }
                    }
                    catch (Throwable throwable) {
                    }
                    finally {
                        Utils.closeQuietly(httpConnection);
                        Utils.setStatus(1366, 0);
                    }
                    return;
                }
                default:
                    break;
            }
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine() {}
}
