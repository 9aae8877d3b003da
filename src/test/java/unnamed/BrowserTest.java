package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimerTask;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.w3c.dom.Node;

/** The Browser MIDlet, with the stub server's pages (stubs/www) where it reads over HTTP. */
public class BrowserTest {
    @Test
    public void startPauseResumeExitAndTheHistoryIsBack() throws Exception {
        // The store is wiped only here, so the history added below must survive the exit.
        Phone.wipe();
        Browser first = (Browser) Phone.start("unnamed.Browser");
        Game game = (Game) Phone.waitFor(first, Game.class);
        game.addHistory("http://127.0.0.1:8089/a.html");
        // Pausing and resuming keep the same Game.
        first.pauseApp();
        first.startApp();
        assertSame(game, Browser.game);

        // The exit cancels the game's java.util.Timer; scheduling on a cancelled Timer throws
        // IllegalStateException.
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
        // The second start reads the history back from the store, as entry 1.
        assertEquals("http://127.0.0.1:8089/a.html", again.getString(1));
    }

    private static final String HOME = "http://127.0.0.1:8089/index.html";

    /** Waits until the current screen is a Form that has finished loading, and gives it. */
    private static Form page(Browser browser) throws Exception {
        // At most 1000 waits of 10 ms, so about 10 s; after that the current screen is returned as
        // it is and the cast fails if it isn't a Form.
        for (int i = 0; i < 1000 && (!(Phone.current(browser) instanceof Form) || Browser.game.frame.loading); i++) {
            Thread.sleep(10);
        }
        return (Form) Phone.current(browser);
    }

    private static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // StringItems give their text, every other item a "|".
            text.append(form.get(i) instanceof StringItem ? ((StringItem) form.get(i)).getText() : "|");
        }
        return text.toString();
    }

    @Test
    public void anAddressTypedOpensItsPageWithLinksAndPicture() throws Exception {
        Stub.ensureRunning();
        Phone.wipe();
        Browser browser = (Browser) Phone.start("unnamed.Browser");
        Game game = (Game) Phone.waitFor(browser, Game.class);
        // Entry 0 of the start list opens the address box.
        game.setSelectedIndex(0, true);
        game.commandAction(List.SELECT_COMMAND, game);
        TextBox box = (TextBox) Phone.waitFor(browser, TextBox.class);
        box.setString(HOME);
        Phone.command(box, "Перейти");
        Form form = page(browser);
        assertEquals("Стенд: главная", form.getTitle());
        assertTrue(text(form).indexOf("Главная страница") >= 0);
        assertTrue(form.get(1) instanceof ImageItem);
        ChoiceGroup link = (ChoiceGroup) form.get(2);
        assertEquals("Вторая страница", link.getString(0));
        // a phone tells the page that a link is selected when the selection changes the item
        boolean selected = link.isSelected(0);
        link.setSelectedIndex(0, !selected);
        assertEquals(!selected, link.isSelected(0));
        // Toggling the link leaves history entry 1 as the page that was typed.
        assertEquals(HOME, game.getString(1));
        // a page cut short after its title's closing tag
        Browser.game.open("http://127.0.0.1:8089/cut.html");
        // The title still shows although the page ends early.
        Phone.until(() -> "Обрыв".equals(Phone.current(browser).getTitle()));
        Browser.exit();
    }

    @Test
    public void aLinkDownloadedIsSavedAndListed() throws Exception {
        Stub.ensureRunning();
        Phone.wipe();
        Browser browser = (Browser) Phone.start("unnamed.Browser");
        Phone.waitFor(browser, Game.class);
        Browser.game.open(HOME);
        Form form = page(browser);
        // Item 3 is a link; its change opens the list of actions, whose entry 1 saves the file.
        Browser.game.frame.itemStateChanged(form.get(3));
        List actions = (List) Phone.waitFor(browser, List.class);
        actions.setSelectedIndex(1, true);
        Browser.game.frame.commandAction(List.SELECT_COMMAND, actions);
        // Up to 10 s for the download to finish.
        for (int i = 0; i < 1000 && Browser.game.busy; i++) {
            Thread.sleep(10);
        }
        // the list of downloads is a new screen, which the phone shows after the old page
        Phone.until(() -> "Загрузки".equals(page(browser).getTitle()));
        form = page(browser);
        // The expected size comes from the file on disk, so the check follows changes to the stub
        // file.
        long size = new File("stubs/www/files/notes.txt").length();
        assertEquals("Сохранён файл: notes.txt\nnotes.txt (" + size + ")\n", text(form));
        Browser.exit();
    }

    @Test
    public void aStreamReadsThePageThroughItsReader() throws Exception {
        Stub.ensureRunning();
        NetInputStream in = new ResourceReader().open("http://127.0.0.1:8089/files/notes.txt");
        byte[] expected = Files.readAllBytes(new File("stubs/www/files/notes.txt").toPath());
        byte[] got = new byte[expected.length];
        int n = 0;
        // A read may return fewer bytes than asked, so it repeats until the buffer is full or the
        // stream ends.
        for (int read = 0; read >= 0 && n < got.length; n += read) {
            read = in.read(got, n, got.length - n);
        }
        assertEquals(new String(expected, "UTF-8"), new String(got, 0, n, "UTF-8"));
        // Once the body is read, both kinds of read give -1.
        assertEquals(-1, in.read(got, 0, 1));
        assertEquals(-1, in.read());
        // The low two status bits are both set after the whole body is read.
        assertEquals(3, in.getStatus() & 3);
        in.close();
    }

    @Test
    public void aUrlThatDoesNotAnswerReportsItsError() throws Exception {
        try {
            // Nothing listens on port 1, so the connection is refused at once.
            new ResourceReader().load("http://127.0.0.1:1/");
            fail("read a closed port");
        } catch (IOException e) {
            assertEquals("Connection refused", e.getMessage());
        }
        // This socket never accepts or answers, so the read below would wait until the timeout.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final ResourceReader reader = new ResourceReader();
        final String[] error = new String[1];
        Thread loading = new Thread(() -> {
            try {
                reader.load("http://127.0.0.1:" + silent.getLocalPort() + "/");
            } catch (IOException e) {
                error[0] = e.getMessage();
            }
        });
        loading.start();
        // Up to 5 s for the reader to have a stream with a buffer, which the timeout check needs.
        for (int i = 0; i < 500 && (reader.stream == null || reader.stream.buffer == null); i++) {
            Thread.sleep(10);
        }
        // Setting the last activity back 15001 ms lets checkTimeouts see the reader as idle at
        // once instead of after real waiting; the loading thread then fails with "Timeout".
        reader.lastActivity -= 15001;
        ResourceReader.checkTimeouts();
        loading.join(5000);
        silent.close();
        assertEquals("Timeout", error[0]);
    }

    @Test
    public void jpegDecodedToItsPixels() throws Exception {
        File file = new File("stubs/www/photo.jpg");
        byte[] jpeg = Files.readAllBytes(file.toPath());
        BufferedImage expected = ImageIO.read(file);
        Phone.start("unnamed.Browser");
        Image image = Handler.decodeJpeg(jpeg, jpeg.length, 0);
        int width = expected.getWidth();
        int height = expected.getHeight();
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        long difference = 0;
        int far = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i is at x = i % width, y = i / width; the shifts 0, 8 and 16 take blue, green
            // and red.
            int want = expected.getRGB(i % width, i / width);
            for (int shift = 0; shift < 24; shift += 8) {
                int d = Math.abs((pixels[i] >> shift & 255) - (want >> shift & 255));
                difference += d;
                far += d > 24 ? 1 : 0;
            }
        }
        // as ImageIO decodes it, but for the colour edges (the 2x2 colour samples are spread otherwise)
        assertTrue("mean colour difference to ImageIO's", difference < pixels.length * 3L * 3L);
        // Fewer than 6% of the channels may be off by more than 24.
        assertTrue("colours far from ImageIO's", far < pixels.length * 3 / 50);
    }

    /** A grey JPEG, at full size and reduced; and one with a restart interval given in two parts cut inside its DRI segment. */
    @Test
    public void greyJpegAndARestartIntervalReadInTwoParts() throws Exception {
        Phone.start("unnamed.Browser");
        // 41 by 23 with a grey of x * 6, from 0 to 240; the odd width makes the halved width 20.
        BufferedImage grey = new BufferedImage(41, 23, BufferedImage.TYPE_BYTE_GRAY);
        for (int i = 0; i < 41 * 23; i++) {
            grey.getRaster().setSample(i % 41, i / 41, 0, i % 41 * 6);
        }
        byte[] jpeg = jpeg(grey, null);
        // Compared with ImageIO's reading of the same bytes, since the encoding changes the
        // values.
        grey = ImageIO.read(new ByteArrayInputStream(jpeg));
        for (int shift = 0; shift < 2; shift++) {
            JpegDecoder decoder = new JpegDecoder();
            // Shift 1 halves each side, so pixel i maps to (x << 1, y << 1) of the full image.
            assertEquals(0, decoder.decodeData(jpeg, 0, jpeg.length, shift, false));
            assertEquals(41 >> shift, decoder.scaledWidth);
            for (int i = 0; i < decoder.pixels.length; i++) {
                int want = grey.getRaster().getSample(i % decoder.scaledWidth << shift, i / decoder.scaledWidth << shift, 0);
                // A grey pixel has the same value in red, green and blue, so shifting by 8 equals
                // its low 16 bits.
                assertTrue("grey at " + i, Math.abs((decoder.pixels[i] & 255) - want) <= 2 && decoder.pixels[i] >> 8 == (decoder.pixels[i] & 0xFFFF));
            }
        }

        BufferedImage photo = ImageIO.read(new File("stubs/www/photo.jpg"));
        IIOMetadataNode dri = new IIOMetadataNode("dri");
        dri.setAttribute("interval", "2");
        jpeg = jpeg(photo, dri);
        int at = 0;
        // Finds the DRI marker, bytes FF DD.
        while ((jpeg[at] & 255) != 0xFF || (jpeg[at + 1] & 255) != 0xDD) {
            at++;
        }
        JpegDecoder whole = new JpegDecoder();
        whole.decodeData(jpeg, 0, jpeg.length, 0, false);
        JpegDecoder parts = new JpegDecoder();
        // The first part stops after the marker and its two length bytes, before the interval; the
        // decoder returns how many bytes it left unread.
        int left = parts.decodeData(jpeg, 0, at + 4, 0, false);
        // Decoding resumes at the first unread byte: with 4 left it restarts at the marker.
        at += 4 - left;
        assertEquals(0, parts.decodeData(jpeg, at, jpeg.length - at, 0, false));
        assertEquals(2, parts.restartInterval);
        assertTrue(Arrays.equals(whole.pixels, parts.pixels));
    }

    /** The image as ImageIO writes it, with a marker segment (a DRI) added to its metadata. */
    private static byte[] jpeg(BufferedImage image, IIOMetadataNode marker) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        if (marker != null) {
            Node tree = metadata.getAsTree("javax_imageio_jpeg_image_1.0");
            Node markers = ((IIOMetadataNode) tree).getElementsByTagName("markerSequence").item(0);
            // The marker goes first in markerSequence, the JPEG native metadata format's list of
            // segments.
            markers.insertBefore(marker, markers.getFirstChild());
            metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(new IIOImage(image, null, metadata));
        // Closing the stream flushes it into out before the bytes are taken.
        stream.close();
        return out.toByteArray();
    }
}
