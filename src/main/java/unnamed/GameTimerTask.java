package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

/**
 * The task of {@link Game#timer}, every second: times out the streams that wait too long and saves the
 * settings that changed.
 */
public class GameTimerTask extends TimerTask {

	private final Game game;

	static {
		CalraRel.classLoaded("bk");
	}

	public GameTimerTask(Game game) {
		this.game = game;
	}

	public void run() {
		// On shutdown the task cancels its own timer and marks it stopped, without checking
		// timeouts or saving.
		if (Browser.destroying) {
			ResourceReader.timerStopped = true;
			game.timer.cancel();
			return;
		}
		ResourceReader.checkTimeouts();
		// Runs every second, after the timeouts are checked.
		ResourceReader.save(false);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bk");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
