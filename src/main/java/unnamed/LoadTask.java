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

	public LoadTask(Game instance) {
		kind = 1;
		target = instance;
	}

	public LoadTask(TextBox box) {
		kind = 2;
		this.box = box;
	}

	public final void run() {
		int rt = kind;
		if (rt == 2) {
			String tail = box.getString();
			box.setString(tail);
			return;
		} else if (rt == 1) {
			target.loader.request(new StringBuffer().append("overlay:").append(ResourceReader.label(60)).toString(), target.frame, "s=0");
			return;
		} else if (rt != -1) {
			Browser
				.instance
				.attach(reader);
			Browser
				.instance.
				navigator.setUrl(url);
			return;
		}

		Game owner = target;

		if (Downloader.download(url, owner.storage)) {
			String name = url.substring(url.lastIndexOf('/') + 1);
			target.loader.request(new StringBuffer().append("overlay:").append(ResourceReader.label(60)).toString(), target.frame, new StringBuffer().append("s=1&u=").append(name).toString());
		}

		target.busy = false;
		return;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bb");
	}

	public static void staticSuperCleaningRoutine() { }

}
