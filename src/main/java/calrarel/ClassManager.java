/*
 * Maps a registered class name to two static hooks on that class: reinitClass calls its
 * staticClinitSuperClone and cleanClass calls its staticSuperCleaningRoutine. Both methods hold
 * the same 51 keys in the same order and bind each key to the same class, so a name that
 * reinitialises a class also cleans that class. Matching is a linear chain of exact,
 * case-sensitive String.equals tests. The first hit runs one hook and returns, and a name with no
 * match does nothing. Most keys are short letter codes, while main.Midlet, Browser and Code are
 * written out in full.
 */
package calrarel;

import main.Midlet;

import unnamed.Browser;
import unnamed.Code;
import unnamed.TileKey;
import unnamed.AppStarter;
import unnamed.LruCache;
import unnamed.MapSelection;
import unnamed.TileStore;
import unnamed.TextBoxListener;
import unnamed.Painter;
import unnamed.Route;
import unnamed.Resources;
import unnamed.ProfileStore;
import unnamed.Item;
import unnamed.EntryMap;
import unnamed.Rect;
import unnamed.ByteArrayBuffer;
import unnamed.LoadTask;
import unnamed.NetInputStream;
import unnamed.Downloader;
import unnamed.Support;
import unnamed.ResourceReader;
import unnamed.JpegDecoder;
import unnamed.Handler;
import unnamed.Game;
import unnamed.Holder;
import unnamed.GameTimerTask;
import unnamed.Utils;
import unnamed.MapOverlays;
import unnamed.ByteBuffer;
import unnamed.Element;
import unnamed.SplashCanvas;
import unnamed.Section;
import unnamed.Folder;
import unnamed.ScrollMenu;
import unnamed.State;
import unnamed.Message;
import unnamed.Session;
import unnamed.BackgroundTask;
import unnamed.FieldEntry;
import unnamed.AliasSlot;
import unnamed.Scope;
import unnamed.CommandHandler;
import unnamed.Session2;
import unnamed.MapCanvas;
import unnamed.MapObject;
import unnamed.Banner;
import unnamed.Participant;
import unnamed.AppException;
import unnamed.ErrorScreen;
import unnamed.TextItem;

/**
 * Dispatches static re-initialisation and cleanup to classes by their registered names.
 */
public abstract class ClassManager {

    /**
     * Runs the re-initialisation hook of the class registered under className. className must be
     * non-null, since the first test calls equals on it and null throws NullPointerException
     * before any hook runs. For example, reinitClass("main.Midlet") fails 24 tests, matches the
     * 25th and calls Midlet.staticClinitSuperClone, which passes "main.Midlet" to
     * CalraRel.classLoaded again, just as Midlet's static initializer does on first load.
     */
    public static void reinitClass(final String className) {
        // Keys are tested in source order. Since no two are equal, the order decides only cost and
        // not outcome; the last key, "bk", needs 51 comparisons.
        if (className.equals("a")) {
            // Each branch makes one static call and nothing else, so this method neither reports
            // success nor throws for an unmatched name, and any exception from a hook reaches the
            // caller uncaught.
            TileKey.staticClinitSuperClone();
        } else if (className.equals("aa")) {
            AppStarter.staticClinitSuperClone();
        } else if (className.equals("ab")) {
            LruCache.staticClinitSuperClone();
        } else if (className.equals("ac")) {
            MapSelection.staticClinitSuperClone();
        } else if (className.equals("ad")) {
            TileStore.staticClinitSuperClone();
        } else if (className.equals("ae")) {
            TextBoxListener.staticClinitSuperClone();
        } else if (className.equals("af")) {
            Painter.staticClinitSuperClone();
        } else if (className.equals("ag")) {
            Route.staticClinitSuperClone();
        } else if (className.equals("ah")) {
            Resources.staticClinitSuperClone();
        } else if (className.equals("ai")) {
            ProfileStore.staticClinitSuperClone();
        } else if (className.equals("aj")) {
            Item.staticClinitSuperClone();
        } else if (className.equals("ak")) {
            EntryMap.staticClinitSuperClone();
        } else if (className.equals("b")) {
            Rect.staticClinitSuperClone();
        } else if (className.equals("c")) {
            Utils.staticClinitSuperClone();
        } else if (className.equals("d")) {
            MapOverlays.staticClinitSuperClone();
        } else if (className.equals("e")) {
            ByteBuffer.staticClinitSuperClone();
        } else if (className.equals("f")) {
            Element.staticClinitSuperClone();
        } else if (className.equals("g")) {
            SplashCanvas.staticClinitSuperClone();
        } else if (className.equals("h")) {
            Section.staticClinitSuperClone();
        } else if (className.equals("i")) {
            Folder.staticClinitSuperClone();
        } else if (className.equals("j")) {
            ScrollMenu.staticClinitSuperClone();
        } else if (className.equals("k")) {
            State.staticClinitSuperClone();
        } else if (className.equals("l")) {
            Message.staticClinitSuperClone();
        } else if (className.equals("m")) {
            Session.staticClinitSuperClone();
        } else if (className.equals("main.Midlet")) {
            Midlet.staticClinitSuperClone();
        } else if (className.equals("n")) {
            BackgroundTask.staticClinitSuperClone();
        } else if (className.equals("o")) {
            FieldEntry.staticClinitSuperClone();
        } else if (className.equals("p")) {
            AliasSlot.staticClinitSuperClone();
        } else if (className.equals("q")) {
            Scope.staticClinitSuperClone();
        } else if (className.equals("r")) {
            CommandHandler.staticClinitSuperClone();
        } else if (className.equals("s")) {
            Session2.staticClinitSuperClone();
        } else if (className.equals("t")) {
            MapCanvas.staticClinitSuperClone();
        } else if (className.equals("u")) {
            MapObject.staticClinitSuperClone();
        } else if (className.equals("v")) {
            Banner.staticClinitSuperClone();
        } else if (className.equals("w")) {
            Participant.staticClinitSuperClone();
        } else if (className.equals("x")) {
            AppException.staticClinitSuperClone();
        } else if (className.equals("y")) {
            ErrorScreen.staticClinitSuperClone();
        } else if (className.equals("z")) {
            TextItem.staticClinitSuperClone();
        } else if (className.equals("ba")) {
            ByteArrayBuffer.staticClinitSuperClone();
        } else if (className.equals("Browser")) {
            Browser.staticClinitSuperClone();
        } else if (className.equals("bb")) {
            LoadTask.staticClinitSuperClone();
        } else if (className.equals("Code")) {
            Code.staticClinitSuperClone();
        } else if (className.equals("bc")) {
            NetInputStream.staticClinitSuperClone();
        } else if (className.equals("bd")) {
            Downloader.staticClinitSuperClone();
        } else if (className.equals("be")) {
            Support.staticClinitSuperClone();
        } else if (className.equals("bf")) {
            ResourceReader.staticClinitSuperClone();
        } else if (className.equals("bg")) {
            JpegDecoder.staticClinitSuperClone();
        } else if (className.equals("bh")) {
            Handler.staticClinitSuperClone();
        } else if (className.equals("bi")) {
            Game.staticClinitSuperClone();
        } else if (className.equals("bj")) {
            Holder.staticClinitSuperClone();
        } else if (className.equals("bk")) {
            // Last of the 51 keys; any other string, such as a misspelt name or one differing only
            // in case, leaves every branch untaken and returns without running a hook.
            GameTimerTask.staticClinitSuperClone();
        }
    }

    /**
     * Runs the cleanup hook of the class registered under className, using the same keys, order
     * and class bindings as reinitClass. A new class needs a branch with the identical key in both
     * methods; a key present in only one method makes the call to the other return silently for
     * that class. As in reinitClass, a null name throws NullPointerException at the first equals.
     */
    public static void cleanClass(final String className) {
        // Order matches reinitClass, so a key costs the same number of comparisons in both chains:
        // one for a, up to 51 for bk.
        if (className.equals("a")) {
            // Each cleanup branch is a single static call, and nothing here catches an exception
            // thrown by a hook, so it propagates to the caller of cleanClass.
            TileKey.staticSuperCleaningRoutine();
        } else if (className.equals("aa")) {
            AppStarter.staticSuperCleaningRoutine();
        } else if (className.equals("ab")) {
            LruCache.staticSuperCleaningRoutine();
        } else if (className.equals("ac")) {
            MapSelection.staticSuperCleaningRoutine();
        } else if (className.equals("ad")) {
            TileStore.staticSuperCleaningRoutine();
        } else if (className.equals("ae")) {
            TextBoxListener.staticSuperCleaningRoutine();
        } else if (className.equals("af")) {
            Painter.staticSuperCleaningRoutine();
        } else if (className.equals("ag")) {
            Route.staticSuperCleaningRoutine();
        } else if (className.equals("ah")) {
            Resources.staticSuperCleaningRoutine();
        } else if (className.equals("ai")) {
            ProfileStore.staticSuperCleaningRoutine();
        } else if (className.equals("aj")) {
            Item.staticSuperCleaningRoutine();
        } else if (className.equals("ak")) {
            EntryMap.staticSuperCleaningRoutine();
        } else if (className.equals("b")) {
            Rect.staticSuperCleaningRoutine();
        } else if (className.equals("c")) {
            Utils.staticSuperCleaningRoutine();
        } else if (className.equals("d")) {
            MapOverlays.staticSuperCleaningRoutine();
        } else if (className.equals("e")) {
            ByteBuffer.staticSuperCleaningRoutine();
        } else if (className.equals("f")) {
            Element.staticSuperCleaningRoutine();
        } else if (className.equals("g")) {
            SplashCanvas.staticSuperCleaningRoutine();
        } else if (className.equals("h")) {
            Section.staticSuperCleaningRoutine();
        } else if (className.equals("i")) {
            Folder.staticSuperCleaningRoutine();
        } else if (className.equals("j")) {
            ScrollMenu.staticSuperCleaningRoutine();
        } else if (className.equals("k")) {
            State.staticSuperCleaningRoutine();
        } else if (className.equals("l")) {
            Message.staticSuperCleaningRoutine();
        } else if (className.equals("m")) {
            Session.staticSuperCleaningRoutine();
        } else if (className.equals("main.Midlet")) {
            // Midlet's staticSuperCleaningRoutine has an empty body, so cleanClass("main.Midlet")
            // matches on the 25th test yet changes no state.
            Midlet.staticSuperCleaningRoutine();
        } else if (className.equals("n")) {
            BackgroundTask.staticSuperCleaningRoutine();
        } else if (className.equals("o")) {
            FieldEntry.staticSuperCleaningRoutine();
        } else if (className.equals("p")) {
            AliasSlot.staticSuperCleaningRoutine();
        } else if (className.equals("q")) {
            Scope.staticSuperCleaningRoutine();
        } else if (className.equals("r")) {
            CommandHandler.staticSuperCleaningRoutine();
        } else if (className.equals("s")) {
            Session2.staticSuperCleaningRoutine();
        } else if (className.equals("t")) {
            MapCanvas.staticSuperCleaningRoutine();
        } else if (className.equals("u")) {
            MapObject.staticSuperCleaningRoutine();
        } else if (className.equals("v")) {
            Banner.staticSuperCleaningRoutine();
        } else if (className.equals("w")) {
            Participant.staticSuperCleaningRoutine();
        } else if (className.equals("x")) {
            AppException.staticSuperCleaningRoutine();
        } else if (className.equals("y")) {
            ErrorScreen.staticSuperCleaningRoutine();
        } else if (className.equals("z")) {
            TextItem.staticSuperCleaningRoutine();
        } else if (className.equals("ba")) {
            ByteArrayBuffer.staticSuperCleaningRoutine();
        } else if (className.equals("Browser")) {
            Browser.staticSuperCleaningRoutine();
        } else if (className.equals("bb")) {
            LoadTask.staticSuperCleaningRoutine();
        } else if (className.equals("Code")) {
            Code.staticSuperCleaningRoutine();
        } else if (className.equals("bc")) {
            NetInputStream.staticSuperCleaningRoutine();
        } else if (className.equals("bd")) {
            Downloader.staticSuperCleaningRoutine();
        } else if (className.equals("be")) {
            Support.staticSuperCleaningRoutine();
        } else if (className.equals("bf")) {
            ResourceReader.staticSuperCleaningRoutine();
        } else if (className.equals("bg")) {
            JpegDecoder.staticSuperCleaningRoutine();
        } else if (className.equals("bh")) {
            Handler.staticSuperCleaningRoutine();
        } else if (className.equals("bi")) {
            Game.staticSuperCleaningRoutine();
        } else if (className.equals("bj")) {
            Holder.staticSuperCleaningRoutine();
        } else if (className.equals("bk")) {
            // Mirrors the last reinitClass branch; a name found nowhere above passes all 51 tests
            // and the method returns normally.
            GameTimerTask.staticSuperCleaningRoutine();
        }
    }
}
