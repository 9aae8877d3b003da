/*
 * Shows a full-screen splash image with a version line on a colored background, then constructs
 * AppStarter with the screen size. When a midlet is given, the constructor starts a thread that
 * runs run. Without one, it skips the splash and builds AppStarter with zero size at once. Pointer
 * presses and __keyPressed set skipRequested, which ends the wait early.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class SplashCanvas extends Canvas implements Runnable, PublicKeys {
    static {
        CalraRel.classLoaded("g");
    }
	private FakeMIDlet fakeMIDlet;
	private boolean skipRequested;
	private Image splashImage;

	public SplashCanvas(FakeMIDlet midlet) {
		fakeMIDlet = midlet;
		if (null != midlet) {
			try {
				// A failed load is ignored and leaves splashImage null.
				splashImage = CalraRel.createImage("/splash.png", "g");
			} catch (Throwable e) {
			}
			new Thread(this).start();
			return;
		}
		new AppStarter(null, 0, 0);
	}

	public void keyPressed(int keyCode) {
		CalraRel.globalKeyPressed(this, keyCode);
	}

	public final void pointerPressed(int x, int y) {
		skipRequested = true;
	}

	public final void run() {
		try {
			setFullScreenMode(true);
			FakeDisplay.getDisplay(fakeMIDlet).setCurrent(this);
			long startTime = System.currentTimeMillis();
			// At least three frames, then until 200 ms pass or a key or pointer press.
			for (int i = 0; i < 3 || System.currentTimeMillis() - startTime < 200L && !skipRequested; i++) {
				repaint();
				serviceRepaints();
				// Garbage collection runs once, on the third frame. Each frame waits 50 ms, so the
				// splash shows for at least about 150 ms.
				if (i == 2) {
					System.gc();
				}
				Thread.sleep(50L);
			}
		} catch (Throwable e) {
		}
		// AppStarter is built even if showing the splash failed.
		new AppStarter(fakeMIDlet, getWidth(), getHeight());
	}

	public final void paint(Graphics g) {
		try {
			g.setColor(0x468c);
			int h, w;
			g.fillRect(0, 0, w = getWidth(), h = getHeight());
			g.drawImage(splashImage, w >> 1, h >> 1,
					Graphics.VCENTER | Graphics.HCENTER);
			// The version text is drawn in black one pixel down and right, then in white on top,
			// which gives a shadow.
			g.setColor(0x0000);
			String version = "\u0412\u0435\u0440\u0441\u0438\u044f: 3.5";
			g.drawString(version, (w >> 1), h - 2,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			g.drawString(version, (w >> 1) - 1, h - 3,
					Graphics.BOTTOM | Graphics.HCENTER);
		} catch (Throwable e) {
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("g");
	}

	public void __keyPressed(int keyCode) {
		skipRequested = true;
	}

	public void keyRepeated(int keyCode) {
		CalraRel.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode) {}

	public void keyReleased(int keyCode) {
		CalraRel.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode) {}

	public static void staticSuperCleaningRoutine() {}

}
