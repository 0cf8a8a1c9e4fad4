package au.ralsarex.apex;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;

/* Lays out Settings/ and Saves/ in the tests' own working folder and waits for the program's windows. */
public final class WorkFolder {

    public static final String HEADER = "duration,date,map,stream,points,kills,placement,zones,landpoint,beacons,ringConsoles,evos,killClips,gameType";

    public static void prepare(String eula, String... saveRows) throws IOException {
        Files.createDirectories(Path.of("Settings"));
        Files.createDirectories(Path.of("Saves"));
        Files.writeString(Path.of("Settings/preferences.properties"), "EULA=" + eula + "\nuser-data-dir=\nprofile-directory=\n");
        Files.writeString(Path.of("Saves/saves.csv"), HEADER + "\n" + String.join("\n", saveRows) + (saveRows.length > 0 ? "\n" : ""));
    }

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
}
