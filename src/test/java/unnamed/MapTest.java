package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.UP;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The map tab of main.Midlet against the stub server's tiles, areas and routes. */
public class MapTest {
    private MapCanvas map;
    private Image view;

    /** Starts the MIDlet, goes to the map tab (it opens on the covered-area view of Moscow) and waits for the areas. */
    @Before
    public void openTheMap() throws Exception {
        Stub.ensureRunning();
        Phone.wipe();
        Phone.restart();
        // An off-screen 176×190 image stands for the screen in paint().
        view = Image.createImage(176, 190);
        Phone.keys(RIGHT, RIGHT);
        // Waits up to 400 × 10 ms for the map session (object 1250) and at least six candidate
        // areas.
        for (int i = 0; i < 400 && (map == null || map.tileStore.candidates.size() < 6); i++) {
            Thread.sleep(10);
            map = Utils.getObject(1250) == null ? null : ((Session) Utils.getObject(1250)).canvas;
        }
        paint();
    }

    @After
    public void exit() {
        Phone.stop();
    }

    private void paint() {
        Utils.paintMap(view.getGraphics(), 0, 176, 190);
    }

    /** Paints until the tile of that layer under the centre is cached, and gives it. */
    private Image centreTile(int layer) throws InterruptedException {
        // Tiles are 128 pixels square, so pixel 1000 lies in tile 7.
        TileKey key = new TileKey(layer, map.zoom, (int) (map.pixelX >> 7), (int) (map.pixelY >> 7));
        for (int i = 0; i < 400 && !Utils.hasTile(key); i++) {
            paint();
            Thread.sleep(10);
        }
        assertTrue("tile " + key.toQuery(), Utils.hasTile(key));
        return Utils.cachedImage(key);
    }

    /** Paints until no tile is on its way. */
    private void settle() throws InterruptedException {
        paint();
        // Vector 1247 holds the tiles still being fetched.
        for (int i = 0; i < 400 && Utils.getVector(1247).size() > 0; i++) {
            Thread.sleep(10);
            paint();
        }
    }

    @Test
    public void tilesZoomAndPan() throws Exception {
        Phone.keys(Canvas.KEY_NUM4);
        assertFalse(map.tracking);
        assertEquals(9, map.zoom);
        Phone.keys(Canvas.KEY_POUND, Canvas.KEY_POUND);
        assertEquals(11, map.zoom);
        // The zoom is saved to setting 39, and the centre to setting 35.
        assertEquals(11, Utils.getInt(39));
        long x = map.centerX;
        long y = map.centerY;
        Phone.keys(RIGHT);
        // One press pans a quarter of the view: at zoom 11, a view 176 wide moves
        // 176*40075016/524288/4 = 3363 units.
        assertEquals(x + map.viewWidth * 40075016L / (256L << 11) / 4, map.centerX);
        assertEquals(y, map.centerY);
        assertEquals(map.centerX, Utils.configLong(35));
        assertNotSame(Utils.blankImage(), centreTile(1));
        Phone.keys(Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_STAR);
        assertEquals(7, map.zoom);
    }

    @Test
    public void layersAndJams() throws Exception {
        Phone.keys(Canvas.KEY_NUM4, Canvas.KEY_NUM2);
        assertEquals(2, MapCanvas.currentLayer);
        assertNotSame(Utils.blankImage(), centreTile(2));
        Phone.keys(Canvas.KEY_NUM3);
        assertTrue(map.showExtras);
        assertTrue(Utils.getFlag(41));
        Image jams = centreTile(3);
        int[] pixels = new int[128 * 128];
        jams.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        int clear = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Counts pixels with alpha 0; the jams layer must be partly, not wholly, see-through.
            clear += pixels[i] >>> 24 == 0 ? 1 : 0;
        }
        assertTrue("see-through jams", clear > 0 && clear < pixels.length);
        Phone.keys(Canvas.KEY_NUM3);
        assertFalse(map.showExtras);
    }

    @Test
    public void jamsOnlyAboveZoom8AndOutsideAreasOfRussia() throws Exception {
        Phone.keys(Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_STAR);
        assertEquals(7, map.zoom);
        settle();
        TileKey jams = new TileKey(3, 7, (int) (map.pixelX >> 7), (int) (map.pixelY >> 7));
        // At zoom 7, no jams tile is cached or queued.
        assertFalse(Utils.hasTile(jams) || Utils.getVector(1247).contains(jams));

        Phone.keys(Canvas.KEY_POUND, Canvas.KEY_POUND);
        map.setCenter(4187572L, 7600000L); // north of Moscow, in "Московская область, Россия"
        settle();
        jams = new TileKey(3, 10, (int) (map.pixelX >> 7), (int) (map.pixelY >> 7));
        assertFalse(Utils.hasTile(jams) || Utils.getVector(1247).contains(jams));
    }

    @Test
    public void aTileThatFailsIsThePlaceholder() throws Exception {
        // Nothing listens on port 1, so every tile fetch fails.
        Utils.setConfig(826, "http://127.0.0.1:1/tile?v=1");
        Phone.keys(Canvas.KEY_NUM4, Canvas.KEY_NUM2);
        assertSame(Utils.blankImage(), centreTile(2));
    }

    @Test
    public void coveredAreasTrackingAndStatus() throws Exception {
        Rect moscow = map.tileStore.findAt(map.centerX, map.centerY);
        assertEquals("Москва", moscow.label);
        assertEquals(62, moscow.jams);
        assertEquals(1, moscow.jamsTrend);
        // The plural form follows the number: 62 ends in 2, giving "процента".
        assertEquals("Пробки: 62 процента", Utils.getString(1238));
        Rect region = (Rect) map.tileStore.candidates.elementAt(3);
        assertEquals("Московская область, Россия", region.label);
        assertTrue(map.tracking);
        // While tracking, sixty presses up carry the centre out of Moscow into the region.
        for (int i = 0; i < 60; i++) {
            Phone.keys(UP);
        }
        assertTrue(region.containsPoint(map.centerX, map.centerY));
        assertFalse(moscow.containsPoint(map.centerX, map.centerY));
        // With tracking off, the centre leaves the region, and the status bar has no level to
        // show.
        Phone.keys(Canvas.KEY_NUM4);
        for (int i = 0; i < 60; i++) {
            Phone.keys(UP);
        }
        assertFalse(region.containsPoint(map.centerX, map.centerY));
        paint();
        assertEquals("Пробки: нет данных", Utils.getString(1238));
        // on a view 190 pixels high, an area just taller than the view at zoom 17 fits it at 17 (findBest leaves it out):
        // tracking falls back to the area that covers the view
        map.viewHeight = 190;
        // Half the view height in map units at zoom 17; the area below is one unit taller than
        // that on each side.
        long half = map.viewHeight * Utils.numerator(17) / Utils.denominator(17) / 2L;
        map.tileStore.addCandidate(new Rect("Двор", map.centerX - 1000L, map.centerY + half + 1L, map.centerX + 1000L, map.centerY - half - 1L));
        map.setZoom(17);
        Phone.keys(Canvas.KEY_NUM4);
        assertTrue(map.tracking);
    }

    @Test
    public void theStatusBarSaysTheLevelInItsPluralForm() {
        int[] levels = {21, 11, 3};
        // 21 takes "процент", 11 (like 12–14) takes "процентов", and 3 takes "процента".
        String[] texts = {"Пробки: 21 процент", "Пробки: 11 процентов", "Пробки: 3 процента"};
        for (int i = 0; i < levels.length; i++) {
            // The top is given before the bottom and is the larger of the two, as for "Двор"
            // above.
            Rect area = new Rect("Киев", 0L, 1L, 1L, 0L);
            area.setJams(levels[i], 0);
            MapOverlays.drawStatusBar(view.getGraphics(), area);
            assertEquals(texts[i], Utils.getString(1238));
        }
    }

    @Test
    public void routeFetchedDescribedCleared() throws Exception {
        Phone.keys(Canvas.KEY_NUM4, Canvas.KEY_NUM5);
        String start = Utils.formatLongitude(map.centerX);
        Phone.keys(LEFT, DOWN, DOWN, Canvas.KEY_NUM6);
        long[] end = {map.centerX, map.centerY};
        // Waits up to 3 s for the track.
        for (int i = 0; i < 300 && !map.route.hasTrack; i++) {
            Thread.sleep(10);
        }
        assertTrue(map.route.points.size() > 1);
        long[] last = (long[]) map.route.points.lastElement();
        // The track may end within 2 units of the picked point.
        assertEquals(end[0], last[0], 2.0);
        assertEquals(end[1], last[1], 2.0);
        // every leg of the route (south and west of the start) is drawn: a pixel near its middle is coloured
        Image track = Image.createImage(map.viewWidth, map.viewHeight);
        MapOverlays.drawTrack(track.getGraphics(), map.route, map.pixelX, map.pixelY, map.zoom, map.viewWidth, map.viewHeight);
        int[] around = new int[9];
        for (int i = 1; i < map.route.points.size(); i++) {
            int[] a = onScreen((long[]) map.route.points.elementAt(i - 1));
            int[] b = onScreen((long[]) map.route.points.elementAt(i));
            // Legs shorter than 5 pixels are skipped. For the others, the 3×3 block around the
            // middle must hold a pixel other than -1, the white a new mutable image is filled
            // with.
            if (Math.max(Math.abs(a[0] - b[0]), Math.abs(a[1] - b[1])) > 4) {
                track.getRGB(around, 0, 3, (a[0] + b[0]) / 2 - 1, (a[1] + b[1]) / 2 - 1, 3, 3);
                boolean drawn = false;
                for (int j = 0; j < around.length; j++) {
                    drawn |= around[j] != -1;
                }
                assertTrue("leg " + i + " drawn", drawn);
            }
        }
        Phone.keys(Canvas.KEY_NUM7);
        assertTrue(Utils.getString(836) + " / " + start, Utils.getString(836).startsWith("Маршрут\nНачало: " + start));
        Phone.keys(-6, Canvas.KEY_NUM8);
        assertFalse(map.hasRoute());
        assertEquals(0, map.route.points.size());
    }

    /** Where the map draws a point of the route. */
    private int[] onScreen(long[] point) {
        // Screen x is counted from the view's left edge, while y is flipped because map y grows
        // northward.
        return new int[] {(int) (Utils.scaleCoord(point[0], map.zoom) - (map.pixelX - map.viewWidth / 2)),
            (int) (map.pixelY + map.viewHeight / 2 - Utils.scaleCoord(point[1], map.zoom))};
    }

    @Test
    public void objectBalloon() throws Exception {
        Phone.keys(Canvas.KEY_NUM9);
        assertEquals("Кремль, Красная площадь", map.selectedObject.keyPrefix());
        // Choosing the object centres the map on its longitude.
        assertEquals(Utils.parseX("37.617635"), map.centerX);
        assertEquals(map.selectedObject.describe(), Utils.getString(232));
        Phone.keys(-5);
        assertEquals("Большой театр, Театральная площадь, 1", map.selectedObject.keyPrefix());
    }
}
