/*
 * Talks to an HTTP service at a fixed local base URL: createClip asks it to create a clip for a
 * stream and returns the response body, and saveMatch posts a Match serialized to JSON with
 * Jackson. Each call opens its own HttpURLConnection with the shared connect and read timeouts,
 * and catches any exception after printing a message, so callers never see a failure. The instance
 * fields only hold a stream name and two offsets through accessors; no static method reads them.
 */
package hidden;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.opencv.core.Point;

public class OrchestratorClient {

    /**
     * Request URLs are built by appending a path that starts with a slash, so this carries no
     * trailing slash.
     */
    private static String baseUrl = "http://localhost:8080";

    /**
     * Milliseconds allowed to open the connection; past this the call drops into its catch block.
     */
    private static int connectTimeoutMs = 5000;

    /**
     * Milliseconds allowed to wait on a read of the response.
     */
    private static int readTimeoutMs = 5000;

    private String streamName;

    private int startOffset;

    private int endOffset;

    public OrchestratorClient() {
    }

    /**
     * Sends GET /api/createclip with the stream name URL-encoded as UTF-8, so "my stream" goes out
     * as stream=my+stream. Returns the body lines joined with no separator, or an empty string on
     * any exception; a null streamName also ends there because the encoder throws on null.
     */
    public static String createClip(String streamName) {
        try {
            URL url = new URL(baseUrl + "/api/createclip?stream=" + URLEncoder.encode(streamName, StandardCharsets.UTF_8));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json; utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);
            con.setConnectTimeout(connectTimeoutMs);
            con.setReadTimeout(readTimeoutMs);
            // For a status of 400 or above getInputStream throws, so an error response also yields
            // the empty string.
            int code = con.getResponseCode();
            System.out.println("Response Code: " + code);
            StringBuilder response = new StringBuilder();
            try(BufferedReader br = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "utf-8"))) {
                String responseLine = null;
                // readLine strips line breaks, so a multi-line body comes back as one line.
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine);
                }
            }
            return response.toString();
        } catch (Exception e) {
            System.out.println("Failed to call orchestrator for createClip, catch and don't fail");
        }
        return "";
    }

    /**
     * Writes the match as a UTF-8 JSON request body and only logs the status; the response body is
     * never read.
     */
    public static void saveMatch(Match match) {
        try {
            URL url = new URL(baseUrl + "/api/savegame");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);
            con.setConnectTimeout(connectTimeoutMs);
            con.setReadTimeout(readTimeoutMs);

            ObjectMapper mapper = new ObjectMapper();
            // Jackson builds the JSON from the match's public getters, such as map, date,
            // positions and highlights.
            String jsonMatch = mapper.writeValueAsString(match);
            try(OutputStream os = con.getOutputStream()) {
                byte[] input = jsonMatch.getBytes("utf-8");
                os.write(input, 0, input.length);           
            }

            // Asking for the status makes the connection send the written body and wait for the
            // reply.
            int code = con.getResponseCode();
            System.out.println("Response Code: " + code);
        } catch (Exception e) {
            System.out.println("Failed to call orchestrator for save, catch and don't fail");
        }
    }

    /**
     * Posts a match filled with fixed values, e.g. durationMillis 10030, which formatDuration
     * renders as 0:10; unlike saveMatch it prints the full stack trace on failure.
     */
    private static void saveSampleMatch() {
        try {            
            URL url = new URL(baseUrl + "/api/savegame");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);
            con.setConnectTimeout(connectTimeoutMs);
            con.setReadTimeout(readTimeoutMs);

            Match match = new Match();
            match.setMap(MapName.WORLDSEDGE);
            match.setDate(new Date());
            List<String> clipNames = new ArrayList<>();
            clipNames.add("killclip1");
            clipNames.add("killclip2");
            match.setClipNames(clipNames);
            List<Integer> timestamps = new ArrayList<>();
            timestamps.add(2);
            timestamps.add(4);
            match.setTimestamps(timestamps);
            // Empty sets serialize as empty JSON arrays.
            match.setDeathLocations(Collections.emptySet());
            match.setDropLocations(Collections.emptySet());
            Set<Point> killLocations = new HashSet<>();
            killLocations.add(new Point(12.0, 14.0));
            match.setKillLocations(killLocations);
            match.setStreamName("StreamName");
            match.setDurationMillis(10030);
            match.setRating(2);
            List<PositionSample> positions = new ArrayList<>();
            PositionSample pos1 = new PositionSample();
            pos1.setTimestamp(100);
            pos1.setPosition(new Point(56.0, 829.0));
            positions.add(pos1);
            PositionSample pos2 = new PositionSample();
            pos2.setTimestamp(124);
            pos2.setPosition(new Point(124.0, 12.0));
            positions.add(pos2);
            match.setPositions(positions);
            List<OcrMatch> highlights = new ArrayList<>();
            OcrMatch ocr = new OcrMatch(new Point(3.0, 3.0), 23, 0.0, 0, 0, false);
            highlights.add(ocr);
            match.setHighlights(highlights);
            match.setFrameCount(4);
            

            ObjectMapper mapper = new ObjectMapper();
            String jsonMatch = mapper.writeValueAsString(match);
            try(OutputStream os = con.getOutputStream()) {
                byte[] input = jsonMatch.getBytes("utf-8");
                os.write(input, 0, input.length);           
            }

            int code = con.getResponseCode();
            System.out.println("Response Code: " + code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the values; creating an instance sends no request.
     */
    public OrchestratorClient(String streamName, int startOffset, int endOffset) {
        this.streamName = streamName;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }


    public String getStreamName() {
        return streamName;
    }


    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }


    public int getStartOffset() {
        return startOffset;
    }


    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }


    public int getEndOffset() {
        return endOffset;
    }


    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }



}
