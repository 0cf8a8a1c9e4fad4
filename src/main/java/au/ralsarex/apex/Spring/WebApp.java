/*
 * Controls one background OcrThread over HTTP under /api: start replaces any running thread with a
 * new one configured from the query parameters, stop shuts it down, and livemapdata wraps its
 * current result in JSON. start and stop are synchronized on the controller, so their
 * stop-and-replace steps never interleave. The volatile field lets the unsynchronized livemapdata
 * see the latest reference. Both shutdown paths call stopTracking first, wait a bounded time, then
 * interrupt and wait without limit.
 */
package au.ralsarex.apex.Spring;

import hidden.MatchTracker;
import hidden.OcrThread;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class WebApp {

    /**
     * Null before the first start and after a stop completes.
     */
    private volatile OcrThread thread = null;

    @Autowired
    public WebApp() {
        System.out.println("webapp class bean wired");
    }

    @GetMapping(value = "/start", produces = MediaType.TEXT_PLAIN_VALUE)
    public synchronized String start(@RequestParam String stream,
                        @RequestParam(required = false) String rotation,
                        @RequestParam(required = false) String nineten,
                        @RequestParam(required = false) String language)
            throws IOException, ParseException, URISyntaxException, InterruptedException {
        System.out.println("Received 'start' webapp call with params:");

        // A live thread is stopped before it is replaced, so once this block finishes the previous
        // thread has ended.
        if(thread != null && thread.isAlive()){
            thread.stopTracking();
            thread.join(1000 * 10); // wait up to 10 seconds
            if (thread.isAlive()) {
                thread.interrupt();
                thread.join();
            }
        }

        thread = new OcrThread();
        thread.streamOverride = stream;
        System.out.println("Stream = : " + stream);

        // Rotation is set only when the parameter is given; any value other than "true", in any
        // letter case, turns it off, and when the parameter is absent the thread keeps its own
        // default.
        if(StringUtils.isNotEmpty(rotation)){
            System.out.println("Rotation = : " + rotation);
            if(rotation.equalsIgnoreCase("true")){
                thread.setMinimapRotation(true);
            } else {
                thread.setMinimapRotation(false);
            }
        }
        // The capture aspect ratio is always 16:9. nineten only sets the stream ratio: "ten" or
        // "10" gives 16:10, "four" or "4" gives 4:3, and "nine" or "9" gives 16:9, while any other
        // text leaves it unset here.
        thread.setAspectRatio(MatchTracker.AspectRatio.SIXTEEN_BY_NINE);
        if(StringUtils.isNotEmpty(nineten)){
            System.out.println("Stream Aspect Ratio = : " + nineten);
            if(nineten.equals("ten") || nineten.equals("10")){
                thread.setStreamRatio(MatchTracker.AspectRatio.SIXTEEN_BY_TEN);
            } else if(nineten.equals("four")|| nineten.equals("4")){
                thread.setStreamRatio(MatchTracker.AspectRatio.FOUR_BY_THREE);
            }else if(nineten.equals("nine")|| nineten.equals("9")){
                thread.setStreamRatio(MatchTracker.AspectRatio.SIXTEEN_BY_NINE);
            }
        }

        if(StringUtils.isNotEmpty(language)){
            System.out.println("Language = : " + language);
            // Only the exact text "JP" selects Japanese; "jp" or any other value selects English.
            if(language.equals("JP")){
                thread.setLanguage(MatchTracker.Language.JAPANESE);
            } else {
                thread.setLanguage(MatchTracker.Language.ENGLISH);
            }
        }
        // Set before start so the new thread sees it, since writes made before Thread.start are
        // visible to the started thread.
        thread.liveChannel = true;
        thread.start();

        return "Stream started: " + stream;
    }

    @GetMapping(value = "/stop", produces = MediaType.TEXT_PLAIN_VALUE)
    public synchronized String stop() throws InterruptedException {
        if(thread != null && thread.isAlive()){
            // Read before shutdown so the reply can still name the stream.
            String streamName = thread.streamOverride;
            thread.stopTracking();
            System.out.println("thread end called waiting for thread to finish");
            thread.join(1000 * 15); // wait up to 15 seconds
            if (thread.isAlive()) {
                System.out.println("thread still not finished manually terminating");
                thread.interrupt();
                thread.join();
            }
            System.out.println("thread has finished");
            // Cleared so a repeated stop answers that nothing is running.
            thread = null;
            return "Capture of stream: \"" + streamName + "\" stopped.";
        }
        return "No capture currently running";
    }

    @GetMapping(value = "/livemapdata", produces = MediaType.APPLICATION_JSON_VALUE)
    public String livemapdata() {
        // Copied into a local so the alive check and the reads act on one object, even if start or
        // stop swaps the field meanwhile.
        OcrThread thread = this.thread;
        if (thread != null && thread.isAlive()) {
            try {
                // The result's toString is inserted as the raw data value. Any exception falls
                // back to an object holding only the JSON-escaped stream name, or to an empty data
                // string when the name is blank.
                return "{\"data\":" + thread.getResult().toString() + "}";
            } catch (Exception e1) {
                System.out.println("attempted to get Data from livemapdata API but error: " + e1);
                if (StringUtils.isNotBlank(thread.streamOverride)) {
                    try {
                        return "{\"data\":{ \"stream\":\"" + StringEscapeUtils.escapeJson(thread.streamOverride) + "\"}}";
                    } catch (Exception e) {
                        return "{\"data\":\"\"}";
                    }
                }
                return "{\"data\":\"\"}";
            }
        }
        return "{\"data\":\"\"}";
    }

}
