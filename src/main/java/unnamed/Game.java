package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;

/**
 * The main content of the Browser: its first screen (the address entry and the history), the page
 * screen, the page loader and the timer.
 */
public class Game extends List implements CommandListener {

	/** The most pages kept in the history. */
	private static final int HISTORY = 20;

	/** The addresses opened, the last one first (record "h1"). */
	public static Vector history;

	/** Watches the streams for timeouts and saves the settings that changed. */
	public Timer timer;
	/** Loads the pages and the overlay pages. */
	public Handler loader;
	/** The screen pages are shown in. */
	public Holder frame;
	/** The record store downloaded files are saved in. */
	public String storage = "files";
	/** Tells that a download runs. */
	public boolean busy;

	private TextBox box;
	private Command go;
	private Command back;
	private Command downloads;
	private Command reopen;
	private Command exit;

	static {
		CalraRel.classLoaded("bi");
	}

	public Game() {
		super(ResourceReader.label(0), List.IMPLICIT);
		Browser.game = this;
		// Settings are read before the history and before setReopen reads clearOnExit.
		ResourceReader.loadSettings();
		history = ResourceReader.getList("h1");
		frame = new Holder(this);
		loader = new Handler(this);
		// From here on the Browser navigates through this handler.
		Browser.instance.navigator = loader;
		downloads = new Command(ResourceReader.label(60), Command.SCREEN, 1);
		exit = new Command(ResourceReader.label(3), Command.EXIT, 3);
		go = new Command(ResourceReader.label(5), Command.OK, 1);
		back = new Command(ResourceReader.label(6), Command.BACK, 2);
		addCommand(downloads);
		addCommand(exit);
		setReopen();
		setCommandListener(this);
		refresh();
		timer = new Timer();
		// Cleared before scheduling; the task sets it again when it cancels the timer on shutdown.
		ResourceReader.timerStopped = false;
		// First run after one second, then once a second.
		timer.schedule(new GameTimerTask(this), 1000, 1000);
		Browser.display.setCurrent(this);
		// An index outside the history opens nothing. Back on the page screen stores -1 for this.
		if (ResourceReader.reopenIndex >= 0 && ResourceReader.reopenIndex < history.size()) {
			open((String) history.elementAt(ResourceReader.reopenIndex));
		}
	}

	/** Fills the list: the address entry, then the history. */
	public final void refresh() {
		deleteAll();
		append(ResourceReader.label(1), null);
		for (int i = 0; i < history.size(); i++) {
			append((String) history.elementAt(i), null);
		}
	}

	/** Puts a page first in the history. */
	public final void addHistory(String url) {
		// Removing the address first keeps it in the list at most once, so reopening moves it to
		// the top.
		history.removeElement(url);
		history.insertElementAt(url, 0);
		// After the insert the list holds at most HISTORY + 1 entries, so dropping index HISTORY
		// removes the oldest.
		if (history.size() > HISTORY) {
			history.removeElementAt(HISTORY);
		}
		refresh();
	}

	/** Opens a page with a reader of its own. */
	public final void open(String url) {
		new LoadTask(new ResourceReader(), url).start();
	}

	/** Shows an error over the current screen. */
	public static void alert(String text) {
		Browser.display.setCurrent(new Alert(ResourceReader.label(10), text, null, AlertType.ERROR));
	}

	/** Offers the command that turns the reopening of the last page at start on or off. */
	private void setReopen() {
		if (reopen != null) {
			removeCommand(reopen);
		}
		// The label shows the current setting and is rebuilt after each toggle.
		reopen = new Command(ResourceReader.label(ResourceReader.clearOnExit ? 11 : 12), Command.SCREEN, 2);
		addCommand(reopen);
	}

	public void commandAction(Command c, Displayable d) {
		if (CalraRel.previewCommandAction(this, c, d)) {
			return;
		}
		if (c == List.SELECT_COMMAND) {
			int index = getSelectedIndex();
			// Row 0 is the address entry, so history rows start at 1 and their text is the address
			// itself.
			if (index > 0) {
				open(getString(index));
			} else if (index == 0) {
				// The box is prefilled with the scheme and holds at most 256 characters.
				box = new TextBox(ResourceReader.label(4), "http://", 256, TextField.URL);
				box.addCommand(go);
				box.addCommand(back);
				box.setCommandListener(this);
				Browser.display.setCurrent(box);
				new LoadTask(box).start();
			}
		} else if (c == go) {
			open(box.getString());
		} else if (c == back) {
			Browser.display.setCurrent(this);
		} else if (c == downloads) {
			new LoadTask(this).start();
		} else if (c == reopen) {
			ResourceReader.clearOnExit = !ResourceReader.clearOnExit;
			ResourceReader.changed();
			setReopen();
		} else if (c == exit) {
			Browser.exit();
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bi");
	}

	public static void staticSuperCleaningRoutine() {
		// Releases the history; refresh and addHistory need it set again by a new Game.
		history = null;
	}
}
