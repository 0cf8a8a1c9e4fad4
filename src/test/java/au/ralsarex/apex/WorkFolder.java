/*
 * Test helpers shared by the GUI, web and save-file tests. They reset the working folder's
 * Settings and Saves files, link the OCR data, point WebDriverManager at the installed
 * chromedriver, and look up windows, components and private static fields. Lookups read the live
 * window tree at call time, so they only see what is showing or attached at that moment.
 */
package au.ralsarex.apex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.apache.commons.io.FileUtils;

/* Lays out Settings/ and Saves/ in the tests' own working folder and waits for the program's windows. */
public final class WorkFolder {

    /**
     * Column names of saves.csv; each prepared saves file starts with this line.
     */
    public static final String HEADER = "duration,date,map,stream,points,kills,placement,zones,landpoint,beacons,ringConsoles,evos,killClips,gameType";

    /**
     * Each given row ends with a newline, and with no rows only the header line is written; for
     * example prepare("1", "a", "b") writes header, a and b on three lines. The preferences file
     * gets the given EULA value and empty user-data-dir and profile-directory entries.
     */
    public static void prepare(String eula, String... saveRows) throws IOException {
        FileUtils.deleteDirectory(new File("Export"));
        Files.createDirectories(Path.of("Settings"));
        Files.createDirectories(Path.of("Saves"));
        Files.writeString(Path.of("Settings/preferences.properties"), "EULA=" + eula + "\nuser-data-dir=\nprofile-directory=\n");
        Files.writeString(Path.of("Saves/saves.csv"), HEADER + "\n" + String.join("\n", saveRows) + (saveRows.length > 0 ? "\n" : ""));
    }

    /* The OCR data of the checkout's tessdata folder, seen from the working folder. */
    public static void linkTessdata() throws IOException {
        if (!Files.exists(Path.of("tessdata"))) {
            // The link targets the checkout's tessdata, two folders up from the working folder, as
            // an absolute normalised path.
            Files.createSymbolicLink(Path.of("tessdata"), Path.of("../../tessdata").toAbsolutePath().normalize());
        }
    }

    /* WebDriverManager takes Debian's chromedriver from the cache folder that the build names, without a download. */
    public static void useDebianChromedriver() throws IOException, InterruptedException {
        Process version = new ProcessBuilder("chromedriver", "--version").start();
        // Takes the second space-separated word of the output as the version number.
        String number = new String(version.getInputStream().readAllBytes()).split(" ")[1];
        version.waitFor();
        String arch = System.getProperty("os.arch").contains("aarch64") ? "linux-arm64" : "linux64";
        // Requires the wdm.cachePath property; the driver goes to
        // cache/chromedriver/arch/version/chromedriver, and the file is copied only when it is not
        // there yet.
        Path driver = Path.of(System.getProperty("wdm.cachePath"), "chromedriver", arch, number, "chromedriver");
        if (!Files.exists(driver)) {
            Files.createDirectories(driver.getParent());
            Files.copy(Path.of("/usr/bin/chromedriver"), driver);
        }
        // Pins the version so that WebDriverManager resolves to the copied file.
        System.setProperty("wdm.chromeDriverVersion", number);
    }

    /**
     * Only showing windows are tested; the first match is returned, polling every 200 ms, and null
     * comes back once the time is up.
     */
    public static Window waitForWindow(Predicate<Window> test, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Optional<Window> found = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && test.test(w)).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            Thread.sleep(200);
        }
        return null;
    }

    /* Every component of the given type under root, in the order the container holds them. */
    public static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            // Recurses into every container, including matches, so the order is depth first with
            // each parent before its children.
            if (c instanceof Container) {
                found.addAll(find((Container) c, type, test));
            }
        }
        return found;
    }

    public static JButton button(Container root, String text) {
        // Returns the first button whose text equals text exactly, and throws
        // IndexOutOfBoundsException when there is none.
        return find(root, JButton.class, b -> text.equals(b.getText())).get(0);
    }

    public static boolean showsLabel(Container root, String text) {
        return !find(root, JLabel.class, l -> text.equals(l.getText())).isEmpty();
    }

    public static Object staticField(Class<?> type, String name) throws Exception {
        // Looks only at fields declared on this exact class; get(null) works because the field is
        // static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /* The pixels that the component paints now. */
    public static int[] paint(JComponent component) throws Exception {
        // Uses the component's current size and paints on the event thread, waiting for it to
        // finish; the result is row-major, width times height ints.
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> component.paint(image.getGraphics()));
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
