/*
 * Checks the update path end to end against a Python update site process that offers version 9.5
 * with a chosen archive. The test writes seeded random bytes as the archive and confirms that the
 * version check sees 9.5 as newer. It then opens the splash screen, waits for its yes button and
 * labels, clicks the button and compares the downloaded file with the archive byte for byte. The
 * site is destroyed in finally whatever the outcome.
 */
package au.ralsarex.apex.GUI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.VersionChecker;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class UpdateTest {

    /* Starts the update site stand-in offering version 9.5 with the given archive; it answers 404 while the file is missing.
       Each start makes a new certificate, so each test class starts it once. */
    static Process startSite(String zip) throws Exception {
        // The script path and its last argument are relative to the tests' working folder.
        Process site = new ProcessBuilder("python3", "../../stubs/updates/updates.py", "9.5", zip, "../updates").start();
        // Blocks until the site prints its first output line, so callers only use the site after
        // that line has appeared.
        new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
        return site;
    }

    @Test
    void aNewerVersionIsOfferedAndDownloadedWhole() throws Exception {
        WorkFolder.prepare("1");
        // Seed 3 gives the same 2,500,000 bytes each run, which the splash is expected to report
        // as 2MB.
        byte[] archive = new byte[2_500_000];
        new Random(3).nextBytes(archive);
        Path zip = Files.createTempFile("update", ".zip");
        Files.write(zip, archive);
        // Removes a file left by an earlier run, so the existence check below can only pass on
        // this run's download.
        Files.deleteIfExists(Path.of("Ralsarex-9.5.zip"));
        Process site = startSite(zip.toString());
        try {
            assertEquals("9.5", VersionChecker.fetchLatestVersion());
            assertFalse(VersionChecker.isUpToDate());

            SplashScreen.main(new String[0]);
            JButton yes = null;
            // Polls every 200 ms, at most 150 times (about 30 s), until a yes button exists and is
            // showing.
            for (int i = 0; i < 150 && (yes == null || !yes.isShowing()); i++) {
                Thread.sleep(200);
                yes = WorkFolder.find(SplashScreen.frame.getContentPane(), JButton.class, b -> "yes".equals(b.getText())).get(0);
            }
            assertTrue(yes.isShowing(), "update offered");
            assertFalse(WorkFolder.find(SplashScreen.frame.getContentPane(), JLabel.class, l -> "Latest Available version: 9.5".equals(l.getText())).isEmpty());
            assertFalse(WorkFolder.find(SplashScreen.frame.getContentPane(), JLabel.class, l -> "Download and update? (Size: 2MB)".equals(l.getText())).isEmpty());

            SwingUtilities.invokeAndWait(yes::doClick);
            Path downloaded = Path.of("Ralsarex-9.5.zip");
            // Waits up to 100 x 100 ms for the progress bar to reach 100, then another 500 ms so
            // the file is complete before it is read.
            for (int i = 0; i < 100 && SplashScreen.progressBar.getValue() < 100; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            // Turns a missing file into a failure carrying the message "downloaded".
            assertNotNull(Files.exists(downloaded) ? downloaded : null, "downloaded");
            assertArrayEquals(archive, Files.readAllBytes(downloaded));
        } finally {
            site.destroy();
            site.waitFor();
        }
    }
}
