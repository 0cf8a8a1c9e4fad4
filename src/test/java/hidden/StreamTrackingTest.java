package hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import au.ralsarex.apex.GUI.MainGUI2;
import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.WebDriverUtil;
import org.junit.jupiter.api.Test;

class StreamTrackingTest {

    @Test
    void streamUrlsNameAChannelOrAVideoWithItsTime() {
        WebDriverUtil.StreamTarget channel = WebDriverUtil.parseStreamUrl("https://www.twitch.tv/somechannel");
        assertEquals("somechannel", channel.getChannel());
        assertNull(channel.getVideoId());
        // The query string is dropped, so the channel name is the same with or without it.
        assertEquals("somechannel", WebDriverUtil.parseStreamUrl("https://www.twitch.tv/somechannel?referrer=raid").getChannel());

        WebDriverUtil.StreamTarget timed = WebDriverUtil.parseStreamUrl("https://www.twitch.tv/videos/2233445566?t=1h02m33s");
        assertNull(timed.getChannel());
        assertEquals("2233445566", timed.getVideoId());
        assertEquals("1h02m33s", timed.getTime());
        // The stream path joins the id and the time with no separator, so "2233445566" and
        // "1h02m33s" give "22334455661h02m33s".
        assertEquals("22334455661h02m33s", timed.getStreamPath());

        WebDriverUtil.StreamTarget untimed = WebDriverUtil.parseStreamUrl("https://www.twitch.tv/videos/2233445566");
        assertEquals("2233445566", untimed.getVideoId());
        assertNull(untimed.getTime());
        // With no time, the path is just the video id.
        assertEquals("2233445566", untimed.getStreamPath());
    }

    @Test
    void aChannelIsTrackedFromItsPlayerInChrome() throws Exception {
        WorkFolder.prepare("1");
        WorkFolder.linkTessdata();
        Process player = GameScreen.startTwitchStandIn();
        OcrThread thread = new OcrThread();
        try {
            WorkFolder.useDebianChromedriver();
            // The address goes into the GUI's field before the thread starts. The first log line
            // waited on below shows the thread took it from there.
            MainGUI2.urlField.setText("https://www.twitch.tv/somechannel");
            thread.start();
            GameScreen.waitFor(thread, "Using VOD/Stream: https://www.twitch.tv/somechannel", 60);
            // The longer 120-second wait allows for the browser and player to load before the map
            // can be read.
            GameScreen.waitFor(thread, "Detected map being played in Lobby or champ select: World's Edge", 120);
        } finally {
            thread.stopTracking();
            player.destroy();
        }
    }
}
