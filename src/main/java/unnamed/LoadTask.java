/*
 * Runs one background job chosen by kind, which is set by the constructor used. Kind 2 writes a
 * TextBox's own text back to it. Kind 1 asks the game's loader for the overlay page with s=0. The
 * reader constructor leaves kind at 0, which attaches the reader to the shared Browser and opens
 * the url. Kind -1 downloads the url into the game's storage.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

import calrarel.CalraRel;

final public class LoadTask extends Thread {

	public int kind;
	public TextBox box;
	public ResourceReader reader;
	public String url;
	public Game target;

	static {
		CalraRel.classLoaded("bb");
	}

	public LoadTask(ResourceReader reader, String url) {
		this.reader = reader;
		this.url = url;
	}

	public LoadTask(Game target, String url) {
		kind = -1;
		this.target = target;
		this.url = url;
	}

	public LoadTask(Game game) {
		kind = 1;
		target = game;
	}

	public LoadTask(TextBox box) {
		kind = 2;
		this.box = box;
	}

	/**
	 * For kind -1 the overlay is requested with s=1 and the file name after the last slash only
	 * when the download succeeds, so .../files/map.jar gives u=map.jar. busy is cleared either
	 * way.
	 */
	public final void run() {
		if (kind == 2) {
			box.setString(box.getString());
			return;
		} else if (kind == 1) {
			target.loader.request("overlay:" + ResourceReader.label(60), target.frame, "s=0");
			return;
		} else if (kind != -1) {
			Browser.instance.attach(reader);
			Browser.instance.navigator.setUrl(url);
			return;
		}

		if (Downloader.download(url, target.storage)) {
			String name = url.substring(url.lastIndexOf('/') + 1);
			target.loader.request("overlay:" + ResourceReader.label(60), target.frame, "s=1&u=" + name);
		}

		target.busy = false;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bb");
	}

	public static void staticSuperCleaningRoutine() { }

}
