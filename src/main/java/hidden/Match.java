package hidden;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Point;

public final class Match {

    private Date date;

    private MapName map;

    private List<PositionSample> positions;

    private List<Integer> timestamps;

    private List<String> clipNames;

    private int frameCount;

    private Set<Point> killLocations;

    private Set<Point> deathLocations;

    private Set<Point> dropLocations;

    private String notes;

    private String streamName;

    private long durationMillis;

    private Integer rating;
    
    private Segment settings;

    private List<OcrMatch> highlights;

    private int slot;

    public Match() {
        this.highlights = new ArrayList<>();
        this.positions = new ArrayList<>();
        this.timestamps = new ArrayList<>();
        this.clipNames = new ArrayList<>();
        this.killLocations = new HashSet<>();
        this.deathLocations = new HashSet<>();
        this.dropLocations = new HashSet<>();
        this.streamName = "";
        this.rating = 0;
    }

    public final Segment getSettings() {
        return settings;
    }

    public final void setSettings(Segment settings) {
        this.settings = settings;
    }

    private int getSlot() {
        return slot;
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    public final List<OcrMatch> getHighlights() {
        return highlights;
    }
    
    public final void setHighlights(List<OcrMatch> highlights) {
        this.highlights = highlights;
    }
    
    public final void addHighlight(OcrMatch highlight) {
        this.highlights.add(highlight);
    }

    public final String getStreamName() {
        return streamName;
    }

    public final void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public final long getDurationMillis() {
        return this.durationMillis;
    }

    // Formats the duration as minutes:seconds (hours are dropped).
    public final String formatDuration() {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(this.durationMillis) - 
            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(this.durationMillis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(this.durationMillis) - 
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(this.durationMillis));
        String hms = minutes + ":" + (seconds < 10L ? "0" : "") + seconds;
        return(hms);
    }

    public final void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    /* This function is a getter for the date property.
     */
    public final Date getDate() {
        return date;
    }

    public final String formatDate() {
        DateFormat df = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.ENGLISH);
        return(df.format(this.date));
    }

    public final Integer getRating() {
        return rating;
    }

    public final void setRating(Integer rating) {
        this.rating = rating;
    }

    /* This function is a setter for the date property.
     */
    public final void setDate(final Date vDate) {
        date = vDate;
    }
    
    /* This function is a getter for the map property.
     */
    public final MapName getMap() {
        return map;
    }
    
    /* This function is a setter for the map property.
     */
    public final void setMap(final MapName vMap) {
        map = vMap;
    }
    
    /* This function is a getter for the positions property.
     */
    public final List<PositionSample> getPositions() {
        return positions;
    }
    
    /* This function is a setter for the positions property.
     */
    public final void setPositions(final List<PositionSample> vPositions) {
        positions = vPositions;
    }
    
    /*
     * This function appends a sample to the positions list.
     */
    private void addPosition(PositionSample sample) {
        this.positions.add(sample);
    }
    
    /* This function is a getter for the timestamps property.
     */
    public final List<Integer> getTimestamps() {
        return timestamps;
    }
    
    /* This function is a setter for the timestamps property.
     */
    public final void setTimestamps(final List<Integer> vTimestamps) {
        timestamps = vTimestamps;
    }

    public final void addTimestamp(Integer timestamp) {
        this.timestamps.add(timestamp);
    }
    
    /* This function is a getter for the frameCount property.
     */
    public final int getFrameCount() {
        return frameCount;
    }
    
    /* This function is a setter for the frameCount property.
     */
    public final void setFrameCount(final int vFrameCount) {
        frameCount = vFrameCount;
    }
    
    /* This function is a getter for the killLocations property.
     */
    public final Set<Point> getKillLocations() {
        return killLocations;
    }
    
    /* This function is a setter for the killLocations property.
     */
    public final void setKillLocations(final Set<Point> vKillLocations) {
        killLocations = vKillLocations;
    }
    
    /* This function is a getter for the deathLocations property.
     */
    public final Set<Point> getDeathLocations() {
        return deathLocations;
    }
    
    /* This function is a setter for the deathLocations property.
     */
    public final void setDeathLocations(final Set<Point> vDeathLocations) {
        deathLocations = vDeathLocations;
    }

    /* This function is a getter for the dropLocations property.
     */
    public final Set<Point> getDropLocations() {
        return dropLocations;
    }

    /* This function is a setter for the dropLocations property.
     */
    public final void setDropLocations(final Set<Point> vDropLocations) {
        dropLocations = vDropLocations;
    }
    
    /* This function is a getter for the clipNames property.
     */
    public final List<String> getClipNames() {
        return clipNames;
    }
    
    /* This function is a setter for the clipNames property.
     */
    public final void setClipNames(final List<String> vClipNames) {
        clipNames = vClipNames;
    }
    
    /* This function is a getter for the notes property.
     */
    public final String getNotes() {
        return notes;
    }
    
    /* This function is a setter for the notes property.
     */
    public final void setNotes(final String vNotes) {
        notes = vNotes;
    }


    private static String formatMillis(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - 
            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - 
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        String hms = minutes + ":" + (seconds < 10L ? "0" : "") + seconds;
        return(hms);
    }

}
