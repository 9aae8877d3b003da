package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.TimerTask;

import org.junit.Test;

/** B1: Browser starts its Game, pauses and resumes; exit saves the history and cancels the timer. */
public class BrowserTest {
    @Test
    public void startPauseResumeExitAndTheHistoryIsBack() throws Exception {
        Phone.wipe();
        Browser first = (Browser) Phone.start("unnamed.Browser");
        Game game = (Game) Phone.waitFor(first, Game.class);
        game.addHistory("http://127.0.0.1:8089/a.html");
        first.pauseApp();
        first.startApp();
        assertSame(game, Browser.game);

        Browser.exit();
        try {
            game.timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 1);
            fail("the timer still runs");
        } catch (IllegalStateException cancelled) {
        }

        Browser second = (Browser) Phone.start("unnamed.Browser");
        Game again = (Game) Phone.waitFor(second, Game.class);
        assertEquals("http://127.0.0.1:8089/a.html", again.getString(1));
    }
}
