/*
 * Runs the Spring web app on a free port, with the OCR data linked, chromedriver prepared and a
 * Python player process serving the lobby frame, then calls its api routes over HTTP. The tests
 * cover the responses of start, stop and livemapdata, the settings that start passes to the
 * capture thread, and whether two concurrent starts leave an OcrThread alive after one stop. All
 * tests share one app context, so each one ends by calling stop.
 */
package au.ralsarex.apex.Spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.WorkFolder;
import hidden.GameScreen;
import hidden.MatchTracker;
import hidden.OcrThread;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class RestApiTest {

    static final String STREAM = "https://www.twitch.tv/somechannel";
    static ConfigurableApplicationContext api;
    static Process player;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        WorkFolder.prepare("1");
        WorkFolder.linkTessdata();
        WorkFolder.useDebianChromedriver();
        player = GameScreen.startTwitchStandIn();
        // headless(false) keeps AWT usable; port 0 lets the server pick a free port, which is read
        // back from local.server.port.
        api = new SpringApplicationBuilder(Application.class).headless(false).run("--server.port=0");
        base = "http://localhost:" + api.getEnvironment().getProperty("local.server.port") + "/api/";
    }

    @AfterAll
    static void stop() {
        api.close();
        player.destroy();
    }

    /**
     * Sends a GET to base plus route on a new client and returns the body as a string.
     */
    static HttpResponse<String> get(String route) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + route)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void startFollowsAStreamThatLiveMapDataShowsUntilStop() throws Exception {
        // With no capture, livemapdata returns an empty data string, and start without a stream is
        // rejected with 400.
        assertEquals("{\"data\":\"\"}", get("livemapdata").body());
        assertEquals(400, get("start").statusCode());

        assertEquals("Stream started: " + STREAM, get("start?stream=" + STREAM + "&rotation=false&nineten=nine&language=EN").body());
        String live = "";
        // Polls every 500 ms, at most 120 times (about 60 s), until the live data reports the
        // lobby.
        for (int i = 0; i < 120 && !live.contains("In Lobby/Champ Select Screen"); i++) {
            Thread.sleep(500);
            live = get("livemapdata").body();
        }
        assertTrue(live.startsWith("{\"data\":{\"map\":\"WORLDSEDGE\""), live);
        assertTrue(live.contains("\"stream\":\"" + STREAM + "\""), live);

        // A second stop finds nothing running and says so.
        assertEquals("Capture of stream: \"" + STREAM + "\" stopped.", get("stop").body());
        assertEquals("{\"data\":\"\"}", get("livemapdata").body());
        assertEquals("No capture currently running", get("stop").body());
    }

    @Test
    void startParametersSetRotationStreamRatioAndLanguage() throws Exception {
        // TRUE is read as true and nineten=10 sets a 16:10 stream ratio while the aspect ratio
        // stays 16:9; JP selects Japanese.
        MatchTracker.GameSnapshot settings = startWith("&rotation=TRUE&nineten=10&language=JP");
        assertEquals(Boolean.TRUE, settings.getMinimapRotated());
        assertEquals(MatchTracker.AspectRatio.SIXTEEN_BY_TEN, settings.getStreamRatio());
        assertEquals(MatchTracker.AspectRatio.SIXTEEN_BY_NINE, settings.getAspectRatio());
        assertEquals(MatchTracker.Language.JAPANESE, settings.getLanguage());

        // "no" gives false and "four" gives 4:3.
        settings = startWith("&rotation=no&nineten=four&language=EN");
        assertEquals(Boolean.FALSE, settings.getMinimapRotated());
        assertEquals(MatchTracker.AspectRatio.FOUR_BY_THREE, settings.getStreamRatio());
        assertEquals(MatchTracker.Language.ENGLISH, settings.getLanguage());

        // An unrecognised ratio and absent rotation and language leave all three settings null.
        settings = startWith("&nineten=16");
        assertNull(settings.getMinimapRotated());
        assertNull(settings.getStreamRatio());
        assertNull(settings.getLanguage());
        get("stop");
    }

    @Test
    void startsArrivingTogetherLeaveOneCaptureThatStopEnds() throws Exception {
        get("start?stream=" + STREAM);
        // One capture is already running when the two identical starts are sent at once; both are
        // awaited before stop.
        HttpRequest start = HttpRequest.newBuilder(URI.create(base + "start?stream=" + STREAM)).build();
        List<CompletableFuture<HttpResponse<String>>> starts = List.of(
                HttpClient.newHttpClient().sendAsync(start, HttpResponse.BodyHandlers.ofString()),
                HttpClient.newHttpClient().sendAsync(start, HttpResponse.BodyHandlers.ofString()));
        starts.forEach(CompletableFuture::join);
        get("stop");
        // Scans every live thread in the JVM for a capture thread still running.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof OcrThread && t.isAlive()), "a capture left running");
    }

    /* Starts the stream with the given parameters and reads the settings that the controller handed to the tracker. */
    static MatchTracker.GameSnapshot startWith(String parameters) throws Exception {
        get("start?stream=" + STREAM + parameters);
        // Reads WebApp's private thread field from the running bean by reflection and returns that
        // capture's snapshot.
        Field thread = WebApp.class.getDeclaredField("thread");
        thread.setAccessible(true);
        return ((OcrThread) thread.get(api.getBean(WebApp.class))).getResult();
    }
}
