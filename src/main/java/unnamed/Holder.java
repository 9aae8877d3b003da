package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

import calrarel.CalraRel;

/**
 * Holds the screen of the page shown: its text, links and images, a new screen for each page. A link
 * selected offers to open or to download it.
 */
public class Holder implements CommandListener, ItemStateListener {

	/** Tells that a page is being loaded into the screen. */
	public boolean loading;
	/** The screen of the page. */
	public Form page;

	private final Game game;
	/** The addresses of the link items. */
	private final Hashtable links = new Hashtable();
	private String title;
	/** The actions of the link selected: open, download. */
	private final List menu;
	/** The address of the link selected. */
	private String link;
	private final Command back;
	private final Command stop;
	private final Command downloads;
	private final Command exit;

	static {
		CalraRel.classLoaded("bj");
	}

	public Holder(Game game) {
		this.game = game;
		back = new Command(ResourceReader.label(6), Command.BACK, 1);
		stop = new Command(ResourceReader.label(7), Command.STOP, 2);
		downloads = new Command(ResourceReader.label(60), Command.SCREEN, 3);
		exit = new Command(ResourceReader.label(3), Command.EXIT, 4);
		// The order matters: commandAction treats index 0 as open and any other index as download.
		menu = new List("", List.IMPLICIT, new String[] { ResourceReader.label(2), ResourceReader.label(8) }, null);
		menu.addCommand(back);
		menu.setCommandListener(this);
	}

	/** Empties the screen for a page of a title and shows it while the page loads. */
	public final void begin(String title) {
		this.title = title;
		loading = true;
		links.clear();
		// A new Form for each page drops the previous page's items; the link table is cleared with
		// it.
		page = new Form(ResourceReader.label(9));
		page.addCommand(back);
		page.addCommand(stop);
		page.addCommand(downloads);
		page.addCommand(exit);
		page.setCommandListener(this);
		page.setItemStateListener(this);
		Browser.display.setCurrent(page);
	}

	/** Ends the loading: the screen gets the page's title. */
	public final void end(String title) {
		loading = false;
		// Without a page title, the screen keeps the one given to begin: the address or the
		// overlay title.
		page.setTitle(title != null ? title : this.title);
	}

	/** Ends the loading with an error. */
	public final void fail(String text) {
		page.append(ResourceReader.label(10) + ": " + title + "\n" + text);
		end(ResourceReader.label(10));
	}

	/** Adds a link: its text as a check box, the item that every phone lets the user select (each selection changes it). */
	public final void link(String text, String url) {
		// One-entry MULTIPLE group: each toggle fires itemStateChanged. The item is also the key
		// of its address.
		ChoiceGroup item = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { text }, null);
		links.put(item, url);
		page.append(item);
	}

	public void commandAction(Command c, Displayable d) {
		if (CalraRel.previewCommandAction(this, c, d)) {
			return;
		}
		if (d == menu) {
			// The page comes back first, so an open or a download then replaces it.
			Browser.display.setCurrent(page);
			if (c == List.SELECT_COMMAND && menu.getSelectedIndex() == 0) {
				game.open(link);
			} else if (c == List.SELECT_COMMAND && !game.busy) {
				game.busy = true;
				new LoadTask(game, link).start();
			}
			return;
		}
		ResourceReader reader = Browser.instance.reader;
		// Stop and Back abort a load still running; errors from the abort are ignored.
		if ((c == stop || c == back) && loading && reader != null && reader.stream != null) {
			try {
				reader.stream.abort();
			} catch (IOException e) {
			}
		}
		if (c == back) {
			// Leaving a page means nothing is reopened at the next start.
			ResourceReader.reopenIndex = -1;
			ResourceReader.changed();
			Browser.display.setCurrent(game);
		} else if (c == downloads) {
			new LoadTask(game).start();
		} else if (c == exit) {
			Browser.exit();
		}
	}

	/** A link selected: offers its actions. */
	public void itemStateChanged(Item item) {
		link = (String) links.get(item);
		menu.setTitle(((ChoiceGroup) item).getString(0));
		// The menu always opens with "open" selected, whatever was chosen last time.
		menu.setSelectedIndex(0, true);
		Browser.display.setCurrent(menu);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bj");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
