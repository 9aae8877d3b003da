package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import main.Midlet;

/** main.Midlet's start, its failure at start, its exit and the next start. */
public class StartTest {
    @Before
    public void forget() {
        // Each test starts with no stores, so no test reads what an earlier one saved.
        Phone.wipe();
    }

    @Test
    public void startShowsTheMainScreenWithTheContactsTab() throws Exception {
        MIDlet midlet = Phone.start("main.Midlet");
        Phone.waitFor(midlet, Utils.class);
        Vector tabs = Utils.getVector(1105);
        assertEquals(Utils.getString(877), ((Banner) tabs.elementAt(0)).text);
        ((Midlet) midlet).destroyApp(true);
    }

    @Test
    public void exitStopsAndSavesAndTheNextStartRestores() throws Exception {
        Midlet first = (Midlet) Phone.start("main.Midlet");
        Phone.waitFor(first, Utils.class);
        Utils.setConfig(39, 12);
        Utils.setConfig(35, 55755000L);
        // The exit itself must save: the second start below reads 12 and 55755000 back.
        first.destroyApp(true);
        assertTrue(Utils.stopping);
        assertNull(Utils.getVector(1209));

        MIDlet second = Phone.start("main.Midlet");
        Phone.waitFor(second, Utils.class);
        assertFalse(Utils.stopping);
        assertEquals(12, Utils.getInt(39));
        assertEquals(55755000L, Utils.configLong(35));
        ((Midlet) second).destroyApp(true);
    }

    @Test
    public void aFailureAtStartShowsTheErrorWhoseOkEnds() throws Exception {
        Midlet first = (Midlet) Phone.start("main.Midlet");
        Phone.waitFor(first, Utils.class);
        first.destroyApp(true);
        // The store must exist after the first run, since createIfNecessary is false. Overwriting
        // record 1 with three bytes makes the next start fail while reading.
        RecordStore store = RecordStore.openRecordStore("agent", false);
        store.setRecord(1, new byte[] {1, 2, 3}, 0, 3);
        store.closeRecordStore();

        MIDlet second = Phone.start("main.Midlet");
        Displayable error = Phone.waitFor(second, Form.class);
        assertEquals("Ошибка", error.getTitle());
        // OK on the error form must end the MIDlet, so stopping turns true.
        Phone.command(error, "OK");
        assertTrue(Utils.stopping);
    }
}
