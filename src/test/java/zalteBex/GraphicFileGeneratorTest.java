/*
 * Tests drive GraphicFileGenerator end to end: main runs on a daemon thread, its file chooser and
 * message dialogs are answered, synthetic mouse drags are sent to the drawing area, the area is
 * painted into an image to check pixels, and the saved points file is read back. Every Swing
 * access goes through onEdt, which queues a FutureTask on the event thread and blocks for its
 * result. await repeats such probes every 50 ms until a window or dialog shows up. The Exit test
 * runs this class's main in a separate JVM and checks only its exit status.
 */
package zalteBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Drives the program as a user does: through main, its dialogs, its window and the saved file.
 * Needs a display (Xvfb on a machine without one).
 */
class GraphicFileGeneratorTest
{
    private static final String TITLE = "CS2852 Graphic File Generator";
    /**
     * Packed ARGB ints, compared directly with getRGB of painted pixels; BLUE is the fill of every
     * generated picture.
     */
    private static final int YELLOW = Color.YELLOW.getRGB();
    private static final int BLUE = new Color(0, 0, 200).getRGB();

    /**
     * JUnit supplies a fresh directory per test, holding the picture and any saved points file.
     */
    @TempDir
    Path dir;

    @AfterEach
    void closeWindows() throws Exception
    {
        // Disposing every window, modal dialogs included, keeps find and start from picking up
        // leftovers in the next test.
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
    }

    @Test
    void startShowsChosenPictureAndTakesItsSize() throws Exception
    {
        JFrame frame = start(picture(800, 600));
        // The window adds 127x119 around the drawing area for the side and status panels.
        assertEquals(new Dimension(800 + 127, 600 + 119), frame.getSize());
        // The corners (0,0) and (799,599) show the picture is drawn from the area's origin across
        // its full size.
        BufferedImage shot = paint(area(frame));
        assertEquals(BLUE, shot.getRGB(0, 0));
        assertEquals(BLUE, shot.getRGB(799, 599));
    }

    @Test
    void startCancelledLeavesBlank500Area() throws Exception
    {
        JFrame frame = start(null);
        assertEquals(new Dimension(500 + 127, 500 + 119), frame.getSize());
        // With no picture the area is 500 by 500 and stays black, checked at its last pixel.
        assertEquals(Color.BLACK.getRGB(), paint(area(frame)).getRGB(499, 499));
    }

    @Test
    void dragPaintsConnectedYellowLineAndShowsCursor() throws Exception
    {
        JFrame frame = start(null);
        // The path has two segments: (100,100) to (200,100), then (200,100) to (200,180).
        drag(area(frame), 100, 100, 200, 100, 200, 180);
        BufferedImage shot = paint(area(frame));
        // (150,100) lies on the first segment and (200,140) on the second; (150,140) lies on
        // neither, so lines are drawn rather than a filled shape.
        assertEquals(YELLOW, shot.getRGB(150, 100));
        assertEquals(YELLOW, shot.getRGB(200, 140));
        assertNotEquals(YELLOW, shot.getRGB(150, 140));
        List<String> labels = onEdt(() -> all(JLabel.class, frame).stream()
                .map(JLabel::getText).toList());
        // The status labels show the last drag location.
        assertTrue(labels.contains("x: 200"), labels.toString());
        assertTrue(labels.contains("y: 180"), labels.toString());
    }

    /**
     * In both rows the expected values equal x divided by the area width and one minus y divided
     * by that same width: 250/500 = 0.5 and 1 - 100/500 = 0.8; 400/800 = 0.5 and 1 - 300/800 =
     * 0.625.
     */
    @ParameterizedTest
    @CsvSource({ "0, 0, 250, 100, 0.5, 0.8", "800, 600, 400, 300, 0.5, 0.625" })
    void savePointsWritesOneScaledLinePerDrag(int width, int height, int x, int y, String sx,
            String sy) throws Exception
    {
        // A width of 0 cancels the picture, which gives the default 500-wide area.
        JFrame frame = start(width == 0 ? null : picture(width, height));
        drag(area(frame), x, y, 0, 0);
        File out = dir.resolve("points.txt").toFile();
        clickMenu(frame, "Save points");
        answer(out);
        onEdt(() -> null); // the save finishes on the event thread before this runs
        // The file holds the start point and then the end point (0,0), each as two doubles.
        assertEquals(List.of(sx + "," + sy, "0.0,1.0"), Files.readAllLines(out.toPath()));
    }

    @Test
    void saveCancelOrUnwritableFileShowsMessage() throws Exception
    {
        JFrame frame = start(null);
        drag(area(frame), 10, 10);
        clickMenu(frame, "Save points");
        answer(null);
        assertEquals("Cancel pressed. Save aborted.", closeMessage());

        // The parent folder does not exist, so the file cannot be created and the save fails.
        File missing = dir.resolve("no-such-folder").resolve("points.txt").toFile();
        clickMenu(frame, "Save points");
        answer(missing);
        assertTrue(closeMessage().startsWith("Error saving file."));
        assertFalse(missing.exists());
    }

    @Test
    void exitEndsProgramWithStatusZero() throws Exception
    {
        // The child uses the same java binary and class path, so it can load this class and run
        // its main.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                GraphicFileGeneratorTest.class.getName())
                .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        // The child's main sleeps 30 s and then exits with 3, so status 0 shows the program ended
        // the JVM itself.
        if (!child.waitFor(60, TimeUnit.SECONDS))
        {
            child.destroyForcibly();
            fail("the program did not end after File > Exit");
        }
        assertEquals(0, child.exitValue());
    }

    /** Child JVM of the Exit test: starts the program, cancels the picture and picks File > Exit. */
    public static void main(String[] args) throws Exception
    {
        clickMenu(start(null), "Exit");
        // If Exit does not end the JVM within this time, the status 3 below fails the parent test.
        Thread.sleep(30000);
        System.exit(3);
    }

    private File picture(int width, int height) throws Exception
    {
        // TYPE_INT_RGB keeps the fill opaque, so the pixels compare equal to BLUE.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(new Color(BLUE));
        g.fillRect(0, 0, width, height);
        g.dispose();
        File file = dir.resolve("picture.png").toFile();
        ImageIO.write(img, "png", file);
        return file;
    }

    /** Runs main, answers its open dialog with the file (null: Cancel) and returns the window. */
    private static JFrame start(File picture) throws Exception
    {
        // main shows a modal chooser and blocks, so it runs on its own thread. Making it a daemon
        // means it cannot keep the JVM alive.
        Thread app = new Thread(() -> GraphicFileGenerator.main(new String[0]));
        app.setDaemon(true);
        app.start();
        // answer waits until the chooser is showing.
        answer(picture);
        // The frame counts only once it is showing and has the program's title.
        return await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JFrame && TITLE.equals(((JFrame) w).getTitle()))
                    return (JFrame) w;
            return null;
        });
    }

    /** Approves the showing file chooser with the file, or cancels it when the file is null. */
    private static void answer(File file) throws Exception
    {
        JFileChooser chooser = await(() -> find(JFileChooser.class));
        onEdt(() -> {
            if (file == null)
                chooser.cancelSelection();
            else
            {
                // The file must be selected before approving, or the program reads no file.
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
            return null;
        });
    }

    /** Closes the showing message dialog and returns its message. */
    private static String closeMessage() throws Exception
    {
        JOptionPane pane = await(() -> find(JOptionPane.class));
        return onEdt(() -> {
            // Setting a value closes the dialog shown by JOptionPane. String.valueOf also handles
            // messages that are not strings.
            pane.setValue(JOptionPane.OK_OPTION);
            return String.valueOf(pane.getMessage());
        });
    }

    /**
     * Returns the first matching component in any showing dialog, or null, which makes await poll
     * again.
     */
    private static <T extends Component> T find(Class<T> type)
    {
        for (Window w : Window.getWindows())
        {
            // Only dialogs are searched, so components in the main frame never match.
            List<T> found = w.isShowing() && w instanceof JDialog ? all(type, w) : List.of();
            if (!found.isEmpty())
                return found.get(0);
        }
        return null;
    }

    /** The components of the type inside the container, depth first. */
    private static <T extends Component> List<T> all(Class<T> type, Container c)
    {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                found.add(type.cast(child));
            // It recurses into every container, matched ones included, so nested matches are
            // collected too.
            if (child instanceof Container)
                found.addAll(all(type, (Container) child));
        }
        return found;
    }

    private static Component area(JFrame frame) throws Exception
    {
        // The drawing area is the CENTER component of the content pane's BorderLayout. The cast
        // throws if the layout is anything else.
        return onEdt(() -> ((BorderLayout) frame.getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.CENTER));
    }

    /** Presses at the first location, then drags through all of them, as the mouse would. */
    private static void drag(Component area, int... xy) throws Exception
    {
        onEdt(() -> {
            // All events share one timestamp; xy must hold one or more x,y pairs, or indexing
            // throws.
            long when = System.currentTimeMillis();
            area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, when,
                    InputEvent.BUTTON1_DOWN_MASK, xy[0], xy[1], 1, false, MouseEvent.BUTTON1));
            // The loop starts at the first pair, so listeners also get a drag event at the press
            // location.
            for (int i = 0; i < xy.length; i += 2)
                area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_DRAGGED, when,
                        InputEvent.BUTTON1_DOWN_MASK, xy[i], xy[i + 1], 0, false));
            return null;
        });
    }

    private static BufferedImage paint(Component area) throws Exception
    {
        return onEdt(() -> {
            // The image matches the area's current size, and TYPE_INT_RGB makes getRGB return
            // opaque values comparable to Color.getRGB.
            BufferedImage img = new BufferedImage(area.getWidth(), area.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            var g = img.createGraphics();
            area.paint(g);
            g.dispose();
            return img;
        });
    }

    /** The menu item's action may open a modal dialog, so it runs later on the event thread. */
    private static void clickMenu(JFrame frame, String text) throws Exception
    {
        // Searches only the first menu's popup for an item with exactly this text; get() throws if
        // none exists.
        JMenuItem item = onEdt(() -> all(JMenuItem.class, frame.getJMenuBar().getMenu(0)
                .getPopupMenu()).stream().filter(i -> text.equals(i.getText())).findFirst().get());
        SwingUtilities.invokeLater(item::doClick);
    }

    private static <T> T await(Callable<T> probe) throws Exception
    {
        // Deadline of 20 s, after which the test fails with the AssertionError below.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            // Each probe runs on the event thread, so it sees a consistent Swing state.
            T value = onEdt(probe);
            if (value != null)
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("waited 20 s in vain");
    }

    private static <T> T onEdt(Callable<T> task) throws Exception
    {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeLater(future);
        // Blocks until the task has run, and any exception it threw comes out wrapped in
        // ExecutionException. Calling this from the event thread itself would wait forever, since
        // the task is queued behind the current event.
        return future.get();
    }
}
