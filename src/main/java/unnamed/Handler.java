package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

import calrarel.CalraRel;

/**
 * The Browser's navigator: reads a page through the reader attached to the Browser and shows it,
 * or builds an overlay page from the storage.
 */
public class Handler {

	private final Game game;

	static {
		CalraRel.classLoaded("bh");
	}

	public Handler(Game game) {
		this.game = game;
	}

	/** Opens a page (put first in the history) in the page screen. */
	public final void setUrl(String url) {
		game.addHistory(url);
		// The page just put first is the one to reopen at start.
		ResourceReader.reopenIndex = 0;
		ResourceReader.changed();
		request(url, game.frame, null);
	}

	/**
	 * Shows a page in a screen: "overlay:TITLE" is the page of the files in the storage (query
	 * "s=1&u=NAME": NAME was just saved), else the page is read over HTTP.
	 */
	public final void request(String url, Holder frame, String query) {
		// Overlay pages are built here from the storage and use neither the reader nor the cancel
		// flag.
		if (url.startsWith("overlay:")) {
			// 8 is the length of "overlay:"; the rest is the screen's title.
			frame.begin(url.substring(8));
			if ("1".equals(parameter(query, "s"))) {
				// Example: query "s=1&u=a.txt" puts a line naming a.txt above the file list.
				frame.page.append(ResourceReader.label(61) + parameter(query, "u") + "\n");
			}
			Vector files = Downloader.files(game.storage);
			for (int i = 0; i < files.size(); i++) {
				frame.page.append((String) files.elementAt(i) + "\n");
			}
			if (files.size() == 0) {
				frame.page.append(ResourceReader.label(13));
			}
			frame.end(null);
			return;
		}
		// Cleared first, because image() skips every image while the flag is set.
		ResourceReader.setCancelled(false);
		frame.begin(url);
		// The reader is kept so that its result can be dropped if another reader is attached
		// meanwhile. Then neither the failure nor the page is shown.
		ResourceReader reader = Browser.instance.reader;
		String page;
		try {
			ByteArrayBuffer data = reader.load(url);
			// Always decoded as UTF-8, whatever charset the page declares.
			page = new String(data.getBuffer(), 0, data.size(), "UTF-8");
		} catch (IOException e) {
			page = null;
			if (reader == Browser.instance.reader) {
				frame.fail(e.getMessage());
			}
		}
		if (page != null && reader == Browser.instance.reader) {
			frame.end(show(page, url, frame, reader));
		}
	}

	/**
	 * Shows a page of HTML in a screen: its text, line breaks (br, p, div, li, h1-h6), links (a href)
	 * and images (img src), until another reader is attached.
	 * @return the page's title, null when it has none.
	 */
	private String show(String page, String base, Holder frame, ResourceReader reader) {
		String title = null;
		String href = null;
		StringBuffer text = new StringBuffer();
		int length = page.length();
		int i = 0;
		// Stops as soon as another reader is attached, so a replaced page stops filling the
		// screen.
		while (i < length && reader == Browser.instance.reader) {
			char c = page.charAt(i++);
			if (c == '<') {
				int end = page.indexOf('>', i);
				// A tag with no closing '>' ends the parse; the text gathered so far is still
				// added below.
				if (end < 0) {
					break;
				}
				// The lowercased copy is only for matching names. Attribute values are read from
				// the original so addresses keep their case.
				String tag = page.substring(i, end).trim().toLowerCase();
				String original = page.substring(i, end);
				i = end + 1;
				int space = tag.indexOf(' ');
				String name = space < 0 ? tag : tag.substring(0, space);
				// Turns "br/" into "br".
				if (name.endsWith("/")) {
					name = name.substring(0, name.length() - 1);
				}
				if (name.equals("title") || name.equals("script") || name.equals("style")) {
					// The contents of title, script and style are skipped up to their closing tag.
					// If that tag is missing, the parse ends.
					int close = page.toLowerCase().indexOf("</" + name, i);
					if (close < 0) {
						break;
					}
					if (name.equals("title")) {
						title = decode(page.substring(i, close).trim());
					}
					i = page.indexOf('>', close) + 1;
					// indexOf gave -1, so no '>' follows the closing tag.
					if (i == 0) {
						break;
					}
				} else if (name.equals("a")) {
					// Text before the link is added first, so the link's text is only the anchor's
					// own.
					append(frame, text);
					href = attribute(original, "href");
				} else if (name.equals("/a") && href != null) {
					frame.link(decode(text.toString().trim()), resolve(base, href));
					text.setLength(0);
					href = null;
				} else if (name.equals("img")) {
					append(frame, text);
					image(frame, resolve(base, attribute(original, "src")));
				} else if (name.equals("br") || name.equals("p") || name.equals("/p") || name.equals("div") || name.equals("/div") || name.equals("li") || (name.length() == 2 && name.charAt(0) == 'h') || (name.length() == 3 && name.startsWith("/h"))) {
					text.append('\n');
				}
			} else if (c <= ' ') {
				// Runs of whitespace and control characters become one space; whitespace at the
				// start of the text is dropped.
				if (text.length() > 0 && text.charAt(text.length() - 1) > ' ') {
					text.append(' ');
				}
			} else {
				text.append(c);
			}
		}
		// Nothing is added once the page has been replaced.
		if (reader == Browser.instance.reader) {
			append(frame, text);
		}
		return title;
	}

	/** Adds the text gathered to a screen and empties it. */
	private static void append(Holder frame, StringBuffer text) {
		// Text that is only whitespace is not added, but the buffer is emptied either way.
		if (text.toString().trim().length() > 0) {
			frame.page.append(decode(text.toString()));
		}
		text.setLength(0);
	}

	/** Reads an image (JPEG by the JpegDecoder, else the phone's formats) into a screen. */
	private static void image(Holder frame, String url) {
		// After Stop, the remaining images of the page are skipped.
		if (ResourceReader.cancelled) {
			return;
		}
		Image image = null;
		try {
			// Uses a reader of its own, so the attached reader that show compares stays the
			// page's.
			ByteArrayBuffer data = new ResourceReader().load(url);
			byte[] bytes = data.getBuffer();
			// JPEG data starts with the bytes FF D8. They are masked with 255 because Java bytes
			// are signed.
			if (data.size() > 1 && (bytes[0] & 255) == 0xFF && (bytes[1] & 255) == 0xD8) {
				image = decodeJpeg(bytes, data.size(), frame.page.getWidth());
			} else {
				image = Image.createImage(bytes, 0, data.size());
			}
		} catch (Exception e) {
		}
		if (image != null) {
			frame.page.append(new ImageItem(null, image, Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, url));
		} else {
			frame.page.append(ResourceReader.label(15) + "\n");
		}
	}

	/**
	 * Decodes a JPEG, reduced by halves until it is no wider than width.
	 * @return the image, null when the data cannot be decoded.
	 */
	public static Image decodeJpeg(byte[] data, int length, int width) {
		// This first pass only measures; the upper 16 bits of its result are compared with the
		// width below.
		int size = new JpegDecoder().decodeData(data, 0, length, 0, true);
		int shift = 0;
		// Halves at most three times, to 1/8. Example: 1000 wide on a 240 screen gives 500, 250,
		// then 125. A width of 0 or less means no reduction.
		while (width > 0 && (size >>> 16) >> shift > width && shift < 3) {
			shift++;
		}
		JpegDecoder decoder = new JpegDecoder();
		// A result of 0 or less from the measuring pass means the data cannot be read.
		if (size <= 0 || decoder.decodeData(data, 0, length, shift, false) < 0 || decoder.pixels == null) {
			return null;
		}
		// false: the pixels are taken without alpha.
		return Image.createRGBImage(decoder.pixels, decoder.scaledWidth, decoder.scaledHeight, false);
	}

	/** The value of an attribute of a tag, "" when it has none. */
	private static String attribute(String tag, String name) {
		// Matched on the lowercased tag, whose positions are those of the original for ASCII text.
		int at = tag.toLowerCase().indexOf(name + "=");
		if (at < 0) {
			return "";
		}
		at += name.length() + 1;
		char quote = at < tag.length() ? tag.charAt(at) : ' ';
		if (quote == '"' || quote == '\'') {
			// With no closing quote the value runs to the end of the tag.
			int end = tag.indexOf(quote, at + 1);
			return tag.substring(at + 1, end < 0 ? tag.length() : end);
		}
		int end = at;
		// An unquoted value ends at whitespace or '>'.
		while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '>') {
			end++;
		}
		return tag.substring(at, end);
	}

	/** The address of a link of a page. */
	private static String resolve(String base, String href) {
		// An address with a scheme is kept as it is.
		if (href.indexOf("://") >= 0) {
			return href;
		}
		int path = base.indexOf('/', base.indexOf("://") + 3);
		String root = path < 0 ? base : base.substring(0, path);
		if (href.startsWith("/")) {
			return root + href;
		}
		return path < 0 ? root + "/" + href : base.substring(0, base.lastIndexOf('/') + 1) + href;
	}

	/** Replaces the entities of HTML text (&amp; &lt; &gt; &quot; &nbsp; &#N;). */
	private static String decode(String text) {
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i++);
			// Only '&' followed by ';' within 8 characters is an entity; any other '&' is kept
			// literally.
			int end = c == '&' ? text.indexOf(';', i) : -1;
			if (end < 0 || end - i > 8) {
				out.append(c);
				continue;
			}
			String name = text.substring(i, end);
			i = end + 1;
			if (name.equals("amp")) {
				out.append('&');
			} else if (name.equals("lt")) {
				out.append('<');
			} else if (name.equals("gt")) {
				out.append('>');
			} else if (name.equals("quot")) {
				out.append('"');
			} else if (name.equals("nbsp")) {
				out.append(' ');
			} else if (name.startsWith("#")) {
				try {
					// Only decimal numbers are read. A form that does not parse, such as "&#x41;",
					// is dropped entirely.
					out.append((char) Integer.parseInt(name.substring(1)));
				} catch (NumberFormatException e) {
				}
			} else {
				// Unknown entities are kept as written.
				out.append('&').append(name).append(';');
			}
		}
		return out.toString();
	}

	/** The value of a parameter of a query "a=1&b=2", null when it has none. */
	private static String parameter(String query, String name) {
		if (query == null) {
			return null;
		}
		// The '&' on both ends let the first and the last parameter be found alike. They also keep
		// "s=" from matching inside "ss=".
		String search = "&" + query + "&";
		int at = search.indexOf("&" + name + "=");
		if (at < 0) {
			return null;
		}
		at += name.length() + 2;
		// Example: "&s=1&u=a.txt&" gives "a.txt" for u.
		return search.substring(at, search.indexOf('&', at));
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bh");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
