/*
 * Runs the splash screen against a local update site that offers version 9.5 with an archive named
 * missing.zip, which the site answers with 404, and expects the main window to show within 30 s
 * and the splash to close; the site process is destroyed and awaited in finally, even when an
 * assertion fails.
 */
package au.ralsarex.apex.GUI;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import au.ralsarex.apex.WorkFolder;
import org.junit.jupiter.api.Test;

class UpdateMissingTest {

    @Test
    void aNewerVersionWhoseArchiveIsMissingOpensTheMainWindow() throws Exception {
        WorkFolder.prepare("1");
        Process site = UpdateTest.startSite("missing.zip");
        try {
            SplashScreen.main(new String[0]);
            assertNotNull(WorkFolder.waitForWindow(w -> w == MainGUI2.mainFrame, 30_000), "main window");
            assertFalse(SplashScreen.frame.isShowing(), "splash closed");
        } finally {
            site.destroy();
            site.waitFor();
        }
    }
}
