/*
 * Draws a map view into the off-screen image mapImage from 128-pixel square tiles looked up by
 * layer, zoom, column and row. update draws whenever needsRedraw is set, in one of two modes: with
 * tracking on it draws at the scale of a rectangle chosen from tileStore, otherwise it draws
 * around pixelX and pixelY at the current zoom and builds missing tiles from parent or child tiles
 * through loadTile. setCenter and setZoom change the view under trackLock, and they and the other
 * setters request a redraw under redrawLock. The constructor reads the starting position and zoom
 * from config and turns tracking on.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapCanvas {
	public int tileScale;
	public int zoom;
	public Image mapImage;

	public int viewWidth;
	public int viewHeight;
	/**
	 * Map coordinates of the view centre; pixelX and pixelY hold the same point scaled to the
	 * current zoom and are recomputed whenever the centre or zoom changes.
	 */
	public long centerX;
	public long centerY;
	public long pixelX;
	public long pixelY;
	private Image blankTile;

	private Object trackLock;
	public boolean tracking;
	private long lastUpdateTime;
	/**
	 * 1 after zooming in and -1 after zooming out; loadTile uses it to choose between cutting a
	 * tile from its parent and assembling it from its children, and update to pick cache layer 4
	 * or 5.
	 */
	private int zoomDirection = 1;

	public MapSelection selectedObject;
	public Vector sessions;
	public Route route;
	private Vector tileList;

	public boolean showExtras;
	/**
	 * Recursion depth of loadTile while it builds missing parents, capped at 3.
	 */
	private int loadDepth;
	private boolean tileMissing;
	private boolean showGrid;

	public TileStore tileStore;
	public static int currentLayer;
	/**
	 * Guarded by redrawLock; the setters set it and update clears it once a frame has been drawn.
	 */
	public boolean needsRedraw;
	public Object redrawLock;

	/**
	 * setTracking uses this as its gate: tracking only turns on while some rectangle in tileStore
	 * covers the view at the current zoom.
	 */
	public final boolean isCached() {
		return this.tileStore.findBestCovering(this.centerX, this.centerY, this.viewWidth, this.viewHeight, this.zoom) != null;
	}

	// Builds the checkered tile shown while real tiles are not available.
	static Image createPlaceholder(int width, int height) {
		Image image = Image.createImage(128, 128);
		Graphics graphics = image.getGraphics();
		int start = 0;
		// Each column is 2 pixels wide and its grey squares start at row 0 or row 2 alternately,
		// four rows apart, giving a checkerboard of 2×2 squares.
		for (int x = 0; x < 128; x += 2) {
			for (int y = start; y < 128; y += 4) {
				graphics.setColor(200, 200, 200);
				graphics.fillRect(x, y, 2, 2);
			}
			start = start == 0 ? 2 : 0;
		}
		return image;
	}

	/**
	 * The selected object's change flag and config flag 1367 are both cleared here and folded into
	 * needsRedraw, so a change reported either way leads to a redraw in this call.
	 */
	public final synchronized void update() {
		boolean dirty = false;

		if (this.selectedObject != null && this.selectedObject.changed) {
			this.selectedObject.changed = false;
			dirty = true;
		}

		if (Utils.getFlag(1367)) {
			Utils.setConfig(1367, 0);
			dirty = true;
		}

		synchronized (this.redrawLock) {
			if (dirty) {
				this.needsRedraw = true;
			}
		}

		boolean redraw;
		synchronized (this.redrawLock) {
			redraw = this.needsRedraw;
		}

		if (redraw) {
			if (this.tracking) {
				Rect tile = this.tileStore.findBest(this.centerX, this.centerY, this.viewWidth, this.viewHeight, this.zoom);
				if (tile == null) {
					tile = this.tileStore.findBestCovering(this.centerX, this.centerY, this.viewWidth, this.viewHeight, this.zoom);
				}

				long tileCenterX = tile.getCenterX();
				long tileCenterY = tile.getCenterY();
				long left = tile.left;
				long bottom = tile.bottom;
				long right = tile.right;
				long top = tile.top;
				this.tileScale = tile.pickLargestScale(this.viewWidth, this.viewHeight);

				// The view's size measured at tileScale; with a 240-pixel view, zoom 12 and
				// tileScale 10 this is 240/4 = 60, the size of the frame drawn later by
				// drawCenteredRect.
				int pixelWidth = this.viewWidth / Utils.power(2, this.zoom - this.tileScale);
				int pixelHeight = this.viewHeight / Utils.power(2, this.zoom - this.tileScale);

				long tileWidthMapPx = Utils.scaleCoord(right, this.tileScale) - Utils.scaleCoord(left, this.tileScale);
				long tileHeightMapPx = Utils.scaleCoord(top, this.tileScale) - Utils.scaleCoord(bottom, this.tileScale);

				long centerXMapPx = Utils.scaleCoord(tileCenterX, this.tileScale);
				long centerYMapPx = Utils.scaleCoord(tileCenterY, this.tileScale);
				long centerXPx = Utils.scaleCoord(this.centerX, this.tileScale);
				long centerYPx = Utils.scaleCoord(this.centerY, this.tileScale);

				long centerXDelta = centerXMapPx - centerXPx;
				long centerYDelta = centerYMapPx - centerYPx;
				// Shifts the drawing origin from the rectangle's centre toward the requested
				// centre; for a delta of 100, pixelWidth 60 and a rectangle 600 wide, adjX is 100
				// + 10 + 1 = 111.
				long adjX = centerXDelta + centerXDelta * (long) pixelWidth / tileWidthMapPx + centerXDelta * (long) pixelWidth / tileWidthMapPx / 6L;
				long adjY = centerYDelta + centerYDelta * (long) pixelHeight / tileHeightMapPx + centerYDelta * (long) pixelHeight / tileHeightMapPx / 6L;
				// The clamp comes after adjX and adjY, so only the origin step below divides by
				// the enlarged size.
				if (tileWidthMapPx < (long) this.viewWidth) {
					tileWidthMapPx = (long) this.viewWidth;
				}

				if (tileHeightMapPx < (long) this.viewHeight) {
					tileHeightMapPx = (long) this.viewHeight;
				}

				// Continuing the example with a 240-pixel view: 240*111/600 = 44, so originX is
				// the rectangle's centre x minus 111 - 44 = 67.
				long originX = centerXMapPx - (adjX - (long) this.viewWidth * adjX / tileWidthMapPx);
				long originY = centerYMapPx - (adjY - (long) this.viewHeight * adjY / tileHeightMapPx);
				int minPixelX = (int) (originX - (long) (this.viewWidth / 2));
				int minPixelY = (int) (originY - (long) (this.viewHeight / 2));
				int maxPixelX = (int) (originX + (long) (this.viewWidth / 2));
				int maxPixelY = (int) (originY + (long) (this.viewHeight / 2));

				int minTileX = minPixelX / 128;
				int minTileY = minPixelY / 128;
				int maxTileX = maxPixelX / 128;
				int maxTileY = maxPixelY / 128;

				// Screen position of the centre of the first tile column and row, since tiles are
				// drawn with the HCENTER|VCENTER anchor 3; tile rows grow upward while screen y
				// grows downward, hence the subtraction from viewHeight and the minus sign when
				// stepping rows.
				int offsetX = (int) ((minPixelX / 128 << 7) + 64 - originX + (long) (this.viewWidth / 2));
				int offsetY = (int) ((long) this.viewHeight
						- ((minPixelY / 128 << 7) + 64 - originY + (long) (this.viewHeight / 2)));

				this.tileList.removeAllElements();
				Graphics graphics = this.mapImage.getGraphics();

				for (int x = minTileX; x <= maxTileX; x++) {
					for (int y = minTileY; y <= maxTileY; y++) {
						TileKey baseKey = new TileKey(currentLayer, this.tileScale, x, y);
						this.tileList.addElement(baseKey);
						Image baseImage = Utils.cachedImage(baseKey);
						if (baseImage == null) {
							baseImage = this.blankTile;
						}

						// In this mode a missing tile is drawn as the placeholder, with no
						// synthesis from other zoom levels.
						graphics.drawImage(baseImage, offsetX + (x - minTileX) * 128, offsetY - (y - minTileY) * 128, 3);
					}
				}

				Utils.recycle(this.tileList);
				// The frame marks where the requested view lies inside the drawn area, flipped in
				// y like the tiles.
				MapOverlays.drawCenteredRect(graphics, (int) (this.viewWidth / 2 - (originX - Utils.scaleCoord(this.centerX, this.tileScale))), (int) ((long) this.viewHeight - ((long) (this.viewHeight / 2) - (originY - Utils.scaleCoord(this.centerY, this.tileScale)))), pixelWidth, pixelHeight);
				MapOverlays.drawStatusBar(graphics, this.tileStore.findAt(this.centerX, this.centerY));
				MapOverlays.drawScaleBar(graphics, this.tileScale, this.centerY);
				MapOverlays.drawTopLabel(graphics);
				this.markObjectsDirty();
				synchronized (this.redrawLock) {
					this.needsRedraw = false;
				}
			} else {
				int minPixelX = (int) (this.pixelX - (long) (this.viewWidth / 2));
				int minPixelY = (int) (this.pixelY - (long) (this.viewHeight / 2));
				int maxPixelX = (int) (this.pixelX + (long) (this.viewWidth / 2));
				int maxPixelY = (int) (this.pixelY + (long) (this.viewHeight / 2));

				// Integer division rounds toward zero, so negative pixels take one extra step
				// down: -10 gives tile -1 rather than 0, and an exact multiple such as -128 gives
				// -2, which only adds a tile outside the view.
				int minTileX = minPixelX < 0 ? minPixelX / 128 - 1 : minPixelX / 128;
				int minTileY = minPixelY < 0 ? minPixelY / 128 - 1 : minPixelY / 128;
				int maxTileX = maxPixelX < 0 ? maxPixelX / 128 - 1 : maxPixelX / 128;
				int maxTileY = maxPixelY < 0 ? maxPixelY / 128 - 1 : maxPixelY / 128;

				int offsetX = (int) ((minTileX << 7) + 64 - this.pixelX + (long) (this.viewWidth / 2));
				int offsetY = (int) ((long) this.viewHeight
						- ((minTileY << 7) + 64 - this.pixelY + (long) (this.viewHeight / 2)));

				this.tileList.removeAllElements();
				Graphics graphics = this.mapImage.getGraphics();

				for (int x = minTileX; x <= maxTileX; x++) {
					for (int y = minTileY; y <= maxTileY; y++) {
						TileKey baseKey = new TileKey(currentLayer, this.zoom, x, y);
						TileKey secondaryKey = new TileKey(3, this.zoom, x, y);
						this.tileList.addElement(baseKey);

						// The extra layer is only drawn over entries whose name does not contain "Россия".
						boolean inServiceArea = false;
						// The test depends only on the view centre, not on the tile, and sets
						// inServiceArea when a candidate rectangle containing the centre passes
						// the label check.
						Enumeration entries = this.tileStore.candidates.elements();
						while (entries.hasMoreElements()) {
							Rect entry = (Rect) entries.nextElement();
							if (entry.containsPoint(this.centerX, this.centerY)
									&& entry.label.indexOf("\u0420\u043e\u0441\u0441\u0438\u044f") < 0) {
								inServiceArea = true;
								break;
							}
						}

						// The overlay layer 3 is drawn only above zoom 8, with showExtras on and
						// the centre inside such a rectangle.
						boolean drawExtras = inServiceArea && this.showExtras && this.zoom > 8;
						if (drawExtras) {
							this.tileList.addElement(secondaryKey);
						}

						Image baseImage = Utils.cachedImage(baseKey);
						Image secondaryImage = null;
						if (drawExtras) {
							secondaryImage = Utils.cachedImage(secondaryKey);
						}

						if (baseImage == null) {
							// A missing tile is looked up in cache layer 4 after zooming in or
							// layer 5 after zooming out; if absent it is synthesized and cached
							// there unless the result is the placeholder.
							TileKey cacheKey = new TileKey(this.zoomDirection == 1 ? 4 : 5, this.zoom, x, y);
							if (Utils.hasTile(cacheKey)) {
								baseImage = Utils.cachedImage(cacheKey);
							}

							if (baseImage == null) {
								baseImage = this.loadTile(currentLayer, this.zoom, x, y);
								if (baseImage != this.blankTile) {
									Utils.putImage(cacheKey, baseImage);
								}
							}
						}

						// The image's monitor is held while each tile is drawn, so code
						// synchronizing on mapImage cannot run in between.
						synchronized (this.mapImage) {
							graphics.drawImage(baseImage, offsetX + (x - minTileX) * 128, offsetY - (y - minTileY) * 128, 3);
							// The overlay goes only over real tiles; when its image is not cached
							// and its key is not in the vector under config key 1247, a shadow is
							// drawn over the tile instead.
							if (drawExtras && secondaryImage != null && baseImage != this.blankTile) {
								graphics.drawImage(secondaryImage, offsetX + (x - minTileX) * 128, offsetY - (y - minTileY) * 128, 3);
							} else if (drawExtras && secondaryImage == null && baseImage != this.blankTile && !Utils.getVector(1247).contains(secondaryKey)) {
								MapOverlays.drawShadow(graphics, offsetX + (x - minTileX) * 128, offsetY - (y - minTileY) * 128, 128);
							}
						}
					}
				}

				Utils.recycle(this.tileList);
				MapOverlays.drawTrack(graphics, this.route, this.pixelX, this.pixelY, this.zoom, this.viewWidth, this.viewHeight);
				MapOverlays.drawBalloon(graphics, this.selectedObject, this.pixelX, this.pixelY, this.zoom, this.viewWidth, this.viewHeight);
				MapOverlays.drawCross(graphics, this.viewWidth / 2, this.viewHeight / 2, this.showGrid);
				MapOverlays.drawStatusBar(graphics, this.tileStore.findAt(this.centerX, this.centerY));
				MapOverlays.drawScaleBar(graphics, this.zoom, this.centerY);
				MapOverlays.drawTopLabel(graphics);
				this.markObjectsDirty();
				synchronized (this.redrawLock) {
					this.needsRedraw = false;
				}
			}
		}

		long now;
		// At most once every two seconds config key 1362 is reset to 0, whether or not anything
		// was drawn.
		if ((now = System.currentTimeMillis()) - this.lastUpdateTime > 2000L) {
			this.lastUpdateTime = now;
			Utils.setConfig(1362, 0);
		}
	}

	public final void markDirty() {
		synchronized (this.redrawLock) {
			this.needsRedraw = true;
		}
	}

	private Image loadTile(int layer, int zoom, int x, int y) {
		// Zooming in: the tile is cut from a quarter of its parent one zoom out. x=5, y=6 gives
		// parent (2,3) with offsets (1,0), and the copy starts at (64,64), the lower right
		// quarter, because tile rows grow upward while image rows grow downward.
		if (this.zoomDirection == 1) {
			if (zoom <= 3) {
				return this.blankTile;
			} else {
				int parentX = x / 2;
				int parentY = y / 2;
				int offsetX = x - (parentX << 1);
				int offsetY = y - (parentY << 1);
				TileKey parentKey = new TileKey(layer, zoom - 1, parentX, parentY);
				Image parentImage;
				if (Utils.hasTile(parentKey)) {
					parentImage = Utils.cachedImage(parentKey);
				} else if (this.loadDepth < 3) {
					this.loadDepth++;
					parentImage = this.loadTile(layer, zoom - 1, parentX, parentY);
					if (parentImage != this.blankTile) {
						Utils.putImage(new TileKey(4, zoom - 1, parentX, parentY), parentImage);
					}

					this.loadDepth--;
				} else {
					parentImage = this.blankTile;
				}

				if (parentImage != this.blankTile && parentImage != Utils.blankImage()) {
					return Utils.copyRegion(parentImage, (offsetX << 7) / 2, (1 - offsetY << 7) / 2, 64, 64, 128, 128);
				} else {
					return this.blankTile;
				}
			}
		} else if (this.zoomDirection == -1) {
			if (zoom > 17) {
				return this.blankTile;
			} else {
				// Starts true and is cleared by the first cached child that is not the blank
				// image, so the composite is returned only if at least one child contributed.
				this.tileMissing = true;
				Image composite = Utils.newCanvasImage();

				for (int dx = 0; dx <= 1; dx++) {
					for (int dy = 0; dy <= 1; dy++) {
						Graphics graphics = composite.getGraphics();
						graphics.setClip(dx << 6, 1 - dy << 6, 64, 64);
						TileKey childKey = new TileKey(layer, zoom + 1, (x << 1) + dx, (y << 1) + dy);
						Image childImage;
						if (Utils.hasTile(childKey)) {
							Image source = Utils.cachedImage(childKey);
							if (source != Utils.blankImage()) {
								childImage = Utils.copyRegion(source, 0, 0, 128, 128, 64, 64);
								this.tileMissing = false;
							} else {
								childImage = this.blankTile;
							}
						} else {
							childImage = this.blankTile;
						}

						graphics.drawImage(childImage, dx << 6, 1 - dy << 6, 20);
					}
				}

				if (!this.tileMissing) {
					return composite;
				} else {
					// With no child found the composite is still cached under layer 5, but the
					// placeholder is returned.
					Utils.putImage(new TileKey(5, zoom, x, y), composite);
					return this.blankTile;
				}
			}
		} else {
			return this.blankTile;
		}
	}

	private void markObjectsDirty() {
		// After each redraw every session is marked busy while the vector's monitor is held.
		synchronized (this.sessions) {
			Enumeration sessions = this.sessions.elements();

			while (sessions.hasMoreElements()) {
				((Session) sessions.nextElement()).busy = true;
			}

		}
	}

	public final void setCenter(long lon, long lat) {
		// In tracking mode a move is refused when no stored rectangle covers the new centre or the
		// covering one does not intersect the view at this zoom. lon becomes centerX and lat
		// centerY; both go to config and the pixel position is recomputed under trackLock.
		if (lat != this.centerY || lon != this.centerX) {
			if (this.tracking) {
				Rect tile = this.tileStore.findBestCovering(lon, lat, this.viewWidth, this.viewHeight, this.zoom);
				if (tile == null || !tile.intersectsScaled(lon, lat, this.viewWidth, this.viewHeight, this.zoom)) {
					return;
				}
			}

			synchronized (this.trackLock) {
				this.centerY = lat;
				Utils.setConfig(37, this.centerY);
				this.centerX = lon;
				Utils.setConfig(35, this.centerX);
				this.pixelX = Utils.scaleCoord(this.centerX, this.zoom);
				this.pixelY = Utils.scaleCoord(this.centerY, this.zoom);
			}

			synchronized (this.redrawLock) {
				this.needsRedraw = true;
			}
		}
	}

	public final void setZoom(int zoom) {
		// Zoom stays within 3 to 17 and skips 8: a request for 8 becomes 9 when zooming in and 7
		// when zooming out, so going from 9 to 8 lands on 7.
		if (zoom != this.zoom && zoom >= 3 && zoom <= 17) {
			// In tracking mode a zoom out is refused when nothing covers the view at the requested
			// level or that level is not above the rectangle's cell size; a request for 8 is
			// checked as 7, the level it would become.
			if (this.tracking && zoom < this.zoom) {
				int requested = zoom == 8 ? 7 : zoom;
				Rect tile = this.tileStore.findBestCovering(this.centerX, this.centerY, this.viewWidth, this.viewHeight, requested);
				if (tile == null || requested <= tile.findCellSize(this.centerX, this.centerY, this.viewWidth, this.viewHeight)) {
					return;
				}
			}

			synchronized (this.trackLock) {
				this.zoomDirection = this.zoom > zoom ? -1 : 1;
				this.zoom = zoom;
				if (this.zoom == 8) {
					this.zoom = this.zoomDirection == 1 ? 9 : 7;
				}

				Utils.setConfig(39, this.zoom);
				this.pixelX = Utils.scaleCoord(this.centerX, this.zoom);
				this.pixelY = Utils.scaleCoord(this.centerY, this.zoom);
			}

			synchronized (this.redrawLock) {
				this.needsRedraw = true;
			}
		}
	}

	public final void setTracking(boolean active) {
		if (active) {
			// Tracking turns on only if the view is covered both before and after the zoom change;
			// otherwise the method returns and tracking keeps its old value.
			if (!this.isCached()) {
				return;
			}

			Rect tile = this.tileStore.findBest(this.centerX, this.centerY, this.viewWidth, this.viewHeight, 17);
			if (tile == null) {
				tile = this.tileStore.findBestCovering(this.centerX, this.centerY, this.viewWidth, this.viewHeight, this.zoom);
			}
			// one level inside the smallest zoom that fits; 8 is skipped inwards (setZoom would skip it outwards)
			int cell = tile.findCellSize(this.centerX, this.centerY, this.viewWidth, this.viewHeight) + 1;
			this.setZoom(cell == 8 ? 9 : cell);
			if (!this.isCached()) {
				return;
			}
		}

		this.tracking = active;
		Utils.setConfig(1364, active);
		if (!active) {
			// Leaving tracking resets zoomDirection, so the next missing tiles are cut from
			// parents.
			this.zoomDirection = 1;
		}

		synchronized (this.redrawLock) {
			this.needsRedraw = true;
		}
	}

	public final void setGridVisible(boolean show) {
		if (this.showGrid != show) {
			this.showGrid = show;
			synchronized (this.redrawLock) {
				this.needsRedraw = true;
			}
		}
	}

	public final boolean hasRoute() {
		// Zero is the unset marker written by clearRoute, so a route exists only when all four
		// coordinates are nonzero and start and end differ.
		return this.route.start[0] != 0L && this.route.start[1] != 0L && this.route.end[0] != 0L && this.route.end[1] != 0L && (this.route.start[0] != this.route.end[0] || this.route.start[1] != this.route.end[1]);
	}

	public final void clearRoute() {
		this.route.start[0] = 0L;
		this.route.start[1] = 0L;
		this.route.end[0] = 0L;
		this.route.end[1] = 0L;
		this.route.points.removeAllElements();
		this.route.segments.removeAllElements();
		this.route.hasTrack = false;
	}

	public final String describeRoute() {
		Route route = this.route;
		StringBuffer output;
		(output = new StringBuffer()).append(Utils.getString(829));
		output.append(Utils.getString(830));
		output.append(Utils.formatLongitude(route.start[0]));
		output.append(Utils.getString(831));
		output.append(Utils.formatLatitude(route.start[1]));
		output.append(Utils.getString(832));
		output.append(Utils.formatLongitude(route.end[0]));
		output.append(Utils.getString(833));
		output.append(Utils.formatLatitude(route.end[1]));
		output.append(Utils.getString(834));
		output.append(Utils.getString(835));
		return output.toString();
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("t");
	}

	public static void staticSuperCleaningRoutine() {
		// The constructor sets this back to 1 after switching tracking on.
		currentLayer = 0;
	}

	static {
		CalraRel.classLoaded("t");
	}

	public MapCanvas() {
		this.zoom = Utils.getInt(40);
		this.viewWidth = Utils.getInt(1271);
		this.viewHeight = Utils.getInt(1272);
		this.centerY = Utils.configLong(1268);
		this.centerX = Utils.configLong(1266);
		this.pixelX = Utils.scaleCoord(this.centerX, this.zoom);
		this.pixelY = Utils.scaleCoord(this.centerY, this.zoom);
		this.mapImage = Image.createImage(this.viewWidth, this.viewHeight);
		this.blankTile = createPlaceholder(128, 128);
		Utils.setConfig(1237, this);
		Utils.resetState();
		this.sessions = new Vector();
		this.tileList = new Vector();
		Utils.resetCaches();
		this.needsRedraw = false;
		this.redrawLock = new Object();
		this.trackLock = new Object();
		this.showExtras = Utils.getFlag(41);
		this.tileStore = new TileStore();
		// setTracking needs tileStore, trackLock and redrawLock, all created above; it zooms to
		// fit a stored rectangle and sets needsRedraw, which was cleared just before.
		this.setTracking(true);
		currentLayer = 1;
		this.route = new Route();
		Utils.configLong(Utils.parseInt(Utils.getString(231)));
	}
}
