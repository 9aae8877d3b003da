/*
 * Holds a labelled box in long world coordinates, treating top as the smaller y and bottom as the
 * larger. It also carries a jams level and trend, which stay -1 and 0 until setJams is called.
 * Besides centre and containment tests, it picks a level from 3 to 17 by asking Utils how large
 * the box, or a screen-sized view, is at each level.
 */
package unnamed;

import calrarel.CalraRel;

final public class Rect {

	public String label;
	public long left;
	public long right;
	public long top;
	public long bottom;
	public int jams;
	public int jamsTrend;

	static {
		CalraRel.classLoaded("b");
	}

	public Rect() {
		jams = -1;
	}

	/**
	 * Arguments come in left, bottom, right, top order, unlike the field order.
	 */
	public Rect(String text, long left, long bottom, long right, long top) {
		this.label = text;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		jams = -1;
	}

	public final void setJams(int jams, int trend) {
		this.jams = jams;
		jamsTrend = trend;
	}

	public final long getCenterX() {
		// Halving the width before adding avoids overflowing left + right; for example, left 10
		// and right 21 give 15.
		return left + (right - left) / 2L;
	}

	public final long getCenterY() {
		return top + (bottom - top) / 2L;
	}

	public final boolean containsPoint(long x, long y) {
		// Edges are excluded, so a point on the border counts as outside.
		if (x < right && x > left && y < bottom && y > top) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when a view of width by height pixels, centred on (x, y) and converted to
	 * world size through the scale's numerator and denominator, lies strictly inside this box.
	 */
	public final boolean intersectsScaled(long x, long y, int width, int height, int scale) {
		long viewLeft = x - width * Utils.numerator(scale) / Utils.denominator(scale) / 2L;
		long viewRight = x + width * Utils.numerator(scale) / Utils.denominator(scale) / 2L;
		long viewBottom = y + height * Utils.numerator(scale) / Utils.denominator(scale) / 2L;
		long viewTop = y - height * Utils.numerator(scale) / Utils.denominator(scale) / 2L;

		if (viewLeft > left && viewRight < right && viewBottom < bottom && viewTop > top) {
			return true;
		}

		return false;
	}

	public final boolean isSmallerThan(Rect bbox) {
		if (right - left < bbox.right - bbox.left && bottom - top < bbox.bottom - bbox.top) {
			return true;
		}

		return false;
	}

	/**
	 * Scans from level 17 down and returns the first level where the scaled width fits in w or the
	 * scaled height fits in h, falling back to 3. A result of 8 is returned as 9.
	 */
	public final int pickLargestScale(int w, int h) {
		int scale = 3;
		long bw = right - left;
		long bh = bottom - top;

		for (int level = 17; level >= 3; level -= 1) {
			if (Utils.scaleCoord(bw, level) <= w || Utils.scaleCoord(bh, level) <= h) {
				scale = level;
				break;
			}
		}

		if (scale == 8) {
			scale = 9;
		}

		return scale;
	}

	/**
	 * Scans from level 3 up for the first level whose view around the point fits inside this box,
	 * falling back to 3. A result of 8 becomes 7.
	 */
	public final int findCellSize(long worldX, long worldY, int widthPx, int heightPx) {
		int size = 3;
		for (int i = 3; i <= 17; i += 1) {
			if (intersectsScaled(worldX, worldY, widthPx, heightPx, i)) {
				size = i;
				break;
			}
		}

		if (size == 8) {
			size = 7;
		}

		return size;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("b");
	}

	public static void staticSuperCleaningRoutine() { }
}
