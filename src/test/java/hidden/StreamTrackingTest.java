package hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import au.ralsarex.apex.GUI.MainGUI2;
import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.WebDriverUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class StreamTrackingTest {

    @Test
    void streamUrlsNameAChannelOrAVideoWithItsTime() {
        WebDriverUtil.StreamTarget channel = WebDriverUtil.parseStreamUrl("https://www.twitch.tv/somechannel");
        assertEquals("somechannel", channel.getChannel());
        assertNull(channel.getVideoId());

        WebDriverUtil.StreamTarget timed = WebDriverUtil.parseStreamUrl("https://www.twitch.tv/videos/2233445566?t=1h02m33s");
        assertNull(timed.getChannel());
        assertEquals("2233445566", timed.getVideoId());
        assertEquals("1h02m33s", timed.getTime());
        assertEquals("22334455661h02m33s", timed.getStreamPath());

        WebDriverUtil.StreamTarget untimed = WebDriverUtil.parseStreamUrl("https://www.twitch.tv/videos/2233445566");
        assertEquals("2233445566", untimed.getVideoId());
        assertNull(untimed.getTime());
        assertEquals("2233445566", untimed.getStreamPath());
    }

    @Test
    void aChannelIsTrackedFromItsPlayerInChrome() throws Exception {
        WorkFolder.prepare("1");
        WorkFolder.linkTessdata();
        File frames = Files.createTempDirectory("frames").toFile();
        ImageIO.write(GameScreen.lobby(), "png", new File(frames, "lobby.png"));
        Process player = new ProcessBuilder("python3", Path.of("../../stubs/twitch/player.py").toString(), frames.getPath(), "--interval", "1")
                .inheritIO().start();
        OcrThread thread = new OcrThread();
        try {
            WorkFolder.useDebianChromedriver();
            MainGUI2.urlField.setText("https://www.twitch.tv/somechannel");
            thread.start();
            GameScreen.waitFor(thread, "Using VOD/Stream: https://www.twitch.tv/somechannel", 60);
            GameScreen.waitFor(thread, "Detected map being played in Lobby or champ select: World's Edge", 120);
        } finally {
            thread.release();
            player.destroy();
        }
    }
}
