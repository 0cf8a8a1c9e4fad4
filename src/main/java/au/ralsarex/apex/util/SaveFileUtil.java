/*
 * Stores recorded matches as rows of a CSV file under the Saves folder of the working directory,
 * and keeps key/value settings in a properties file under Settings. saveMatch appends one quoted
 * row per match. loadMatches reads every row back into Match objects in file order and numbers
 * them by slot. deleteMatch reloads that list, rewrites the file without the rows whose date
 * column equals the given date, and returns the reduced list. Writer and reader share the
 * fourteen-column order and the "dd-MMM-yyyy HH:mm:ss" English date pattern, so a change on one
 * side has to be mirrored on the other.
 */
package au.ralsarex.apex.util;

import hidden.MapName;
import hidden.Match;
import hidden.OcrMatch;
import hidden.PositionSample;
import hidden.Segment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.opencv.core.Point;

public class SaveFileUtil {

    /**
     * Looks the file up on the classpath through this class's loader and throws
     * IllegalArgumentException when it is absent, so it never returns null; the caller must close
     * the returned stream.
     */
    private static InputStream getResourceStream(String filename) {
        ClassLoader classLoader = SaveFileUtil.class.getClassLoader();
        InputStream stream = classLoader.getResourceAsStream(filename);
        if (stream == null) {
            throw new IllegalArgumentException("file not found! " + filename);
        } else {
            return stream;
        }
    }

    /**
     * Parses ./Saves/saves.csv into one Match per data row. Duration, date, map, points, kills and
     * placement are parsed outside any try, so a bad value there aborts the whole load with an
     * exception. The later columns are each wrapped in a try, so a missing or malformed value
     * there only leaves that part of the match empty.
     */
    public static List<Match> loadMatches() throws IOException, ParseException, URISyntaxException {
        // Column names in file order; saveMatch writes its fields in exactly this order, and every
        // lookup below is by these names.
        String[] header = {"duration", "date", "map", "stream", "points", "kills", "placement", "zones", "landpoint", "beacons", "ringConsoles", "evos", "killClips", "gameType"};

        File dir = new File("./Saves");
        File csv = new File(dir, "saves.csv");
        FileInputStream fis = new FileInputStream(csv);
        Reader reader = new InputStreamReader(fis);
        // setSkipHeaderRecord drops the file's first record as the header line, so a file without
        // one would lose its first match.
        CSVFormat format = CSVFormat.DEFAULT.builder().setHeader(header).setSkipHeaderRecord(true).build();
        Iterable<CSVRecord> records = format.parse(reader);
        List<Match> matches = new ArrayList<>();
        // Zero-based position of the row among the data rows, stored on each match as its slot.
        int slot = 0;
        for(CSVRecord record: records){
            Match m = new Match();
            m.setDurationMillis(Integer.parseInt(record.get("duration")));
            // The pattern must stay identical to the one in saveMatch and deleteMatch;
            // Locale.ENGLISH keeps the month abbreviation parseable whatever the system locale is.
            m.setDate(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH).parse(record.get("date")));
            m.setMap(MapName.fromDisplayName(record.get("map")));

            // A blank stream column leaves the stream name unset rather than storing an empty
            // string.
            String streamName = record.get("stream");
            if (StringUtils.isNotBlank(streamName)) {
                m.setStreamName(streamName);
            }

            // Each comma-separated entry is timestamp-x-y, e.g. "1200-345.0-678.0" gives a sample
            // at time 1200 at point (345.0, 678.0); blank entries, such as the single empty string
            // split returns for an empty column, are skipped.
            String pointsText = record.get("points");
            List<String> samples = Arrays.asList(pointsText.split(","));
            for (int i = 0; i < samples.size(); i++) {
                String pointEntry = samples.get(i);
                if (StringUtils.isBlank(pointEntry)) {
                    continue;
                }
                String[] points = pointEntry.split("-");
                PositionSample sample = new PositionSample();
                sample.setPosition(new Point(Double.parseDouble(points[1]), Double.parseDouble(points[2])));
                sample.setTimestamp(Integer.parseInt(points[0]));
                m.getPositions().add(sample);
            }
            // The landpoint column holds a rating, optionally followed by two points:
            // "3;1.0,2.0;3.0,4.0" (or the same with '-' between the parts) sets rating 3 and a
            // Segment from (1,2) to (3,4), while a plain "5" sets rating 5. A parse failure is
            // swallowed, so anything not yet set stays unset.
            try{
                String landPoint = record.get("landpoint");
                if(landPoint != null) {
                    String[] parts = landPoint.split(";");
                    String[] parts2 = landPoint.split("-");
                    // The ';' form wins; the '-' split is used only when it yields exactly three
                    // parts and the ';' split does not.
                    if(parts.length != 3 && parts2.length == 3){
                        parts = parts2;
                    }
                    if(parts.length == 3) {
                        m.setRating(Integer.parseInt(parts[0]));
                        String[] pos1s = parts[1].split(",");
                        Point pos1 = new Point(Double.parseDouble(pos1s[0]), Double.parseDouble(pos1s[1]));
                        String[] pos2s = parts[2].split(",");
                        Point pos2 = new Point(Double.parseDouble(pos2s[0]), Double.parseDouble(pos2s[1]));
                        m.setSettings(new Segment(pos1, pos2));
                    } else {
                        // Any other part count falls back to reading the whole column as a bare
                        // integer rating.
                        m.setRating(Integer.parseInt(landPoint));
                    }
                }
            }catch(Exception x){}

            // Kill timestamps are comma-separated integers; blanks are skipped, so an empty column
            // adds none.
            String killText = record.get("kills");
            List<String> kills = Arrays.asList(killText.split(","));
            for(String k : kills){
                if(StringUtils.isNotBlank(k)){
                    m.addTimestamp(Integer.parseInt(k));
                }
            }
            // The placement column is read into the frame count; a non-integer value here aborts
            // the load.
            m.setFrameCount(Integer.parseInt(record.get("placement")));
            // Zone entries are n-x-y: the first number, which saveMatch writes from getValue(), is
            // passed with the point to OcrMatch, and the remaining constructor arguments are fixed
            // because the file stores nothing else.
            try{
                String zonesText = record.get("zones");
                List<String> zones = Arrays.asList(zonesText.split(","));
                for(String z : zones){
                    if(StringUtils.isNotBlank(z)){
                        List<String> vals = Arrays.asList(z.split("-"));
                        m.addHighlight(new OcrMatch(new Point(Double.parseDouble(vals.get(1)), Double.parseDouble(vals.get(2))), Integer.parseInt(vals.get(0)), 1.0d, 1, 1, false));
                    }
                }
            }catch(Exception x){}
            // Beacons, ring consoles and evos share the x-y list format and fill the kill, death
            // and drop location lists in that order. Blank entries are not skipped here, so an
            // empty column throws on its single empty entry and the list stays empty; a bad entry
            // mid-list keeps the points parsed before it.
            try{
                String beaconList = record.get("beacons");
                List<String> beacons = Arrays.asList(beaconList.split(","));
                for (int i = 0; i < beacons.size(); i++) {
                    String pointEntry = beacons.get(i);
                    String[] points = pointEntry.split("-");
                    Point point = new Point(Double.parseDouble(points[0]), Double.parseDouble(points[1]));
                    m.getKillLocations().add(point);
                }
            }catch (Exception x){}
            try{
                String ringList = record.get("ringConsoles");
                List<String> rings = Arrays.asList(ringList.split(","));
                for (int i = 0; i < rings.size(); i++) {
                    String pointEntry = rings.get(i);
                    String[] points = pointEntry.split("-");
                    Point point = new Point(Double.parseDouble(points[0]), Double.parseDouble(points[1]));
                    m.getDeathLocations().add(point);
                }
            }catch (Exception x){}
            try{
                String evoList = record.get("evos");
                List<String> evos = Arrays.asList(evoList.split(","));
                for (int i = 0; i < evos.size(); i++) {
                    String pointEntry = evos.get(i);
                    String[] points = pointEntry.split("-");
                    Point point = new Point(Double.parseDouble(points[0]), Double.parseDouble(points[1]));
                    m.getDropLocations().add(point);
                }
            }catch (Exception x){}
            // An empty killClips column becomes a one-element list holding an empty string, since
            // split returns one empty entry here.
            try{
                String clipNamesList = record.get("killClips");
                m.setClipNames(Arrays.asList(clipNamesList.split(",")));
            }catch (Exception x){}
            // The gameType column becomes the match's notes; the try only guards a row that lacks
            // this column.
            try{
                String category = record.get("gameType");
                m.setNotes(category);
            }catch (Exception x){}
            // Slots follow row order, so deleting a row shifts the slots assigned by the next
            // load.
            m.setSlot(slot++);
            matches.add(m);
        }
        reader.close();
        fis.close();
        return matches;
    }

    /**
     * Appends one CSV row for the match to ./Saves/saves.csv, building the whole text first and
     * writing it in a single append. Every field is wrapped in double quotes, and list fields join
     * their entries with commas inside those quotes, matching what loadMatches splits. I/O errors
     * are printed, not thrown, so the caller cannot tell whether the row was saved.
     */
    public static void saveMatch(Match match){
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
        StringBuilder sb = new StringBuilder();
        // The line break goes before the row, not after, so each append starts a new line after
        // whatever the file already ends with.
        sb.append("\r\n");
        sb.append("\"").append(match.getDurationMillis()).append("\",");
        sb.append("\"").append(sdf.format(match.getDate())).append("\",");
        sb.append("\"").append(match.getMap().getDisplayName()).append("\",");
        sb.append("\"").append(match.getStreamName()).append("\",");
        // Positions are written as timestamp-x-y; the closing quote comes from the last iteration,
        // or from the isEmpty check below when there are none, so an empty list still yields an
        // empty quoted field.
        sb.append("\"");
                for(int i = 0; i < match.getPositions().size(); i++){
                    Point point = match.getPositions().get(i).getPosition();
                    sb.append(match.getPositions().get(i).getTimestamp()).append("-").append(point.x).append("-").append(point.y);
                    if(i == match.getPositions().size()-1){
                        sb.append("\"");
                    }else {
                        sb.append(",");
                    }
                }
        if(match.getPositions().isEmpty()){
            sb.append("\"");
        }
        sb.append(",");
        sb.append("\"");
        for(int i = 0; i < match.getTimestamps().size(); i++){
            sb.append(match.getTimestamps().get(i));
            if(i == match.getTimestamps().size()-1){
                sb.append("\"");
            }else {
                sb.append(",");
            }
        }
        if(match.getTimestamps().isEmpty()){
            sb.append("\"");
        }
        sb.append(",");
        // Frame count fills the placement column, which loadMatches reads back with setFrameCount.
        sb.append("\"").append(match.getFrameCount()).append("\"");
        sb.append(",");
        sb.append("\"");
        for(int i = 0; i < match.getHighlights().size(); i++){
            OcrMatch highlight = match.getHighlights().get(i);
            sb.append(highlight.getValue()).append("-").append(highlight.getPosition().x).append("-").append(highlight.getPosition().y);
            if(i == match.getHighlights().size()-1){
                sb.append("\"");
            }else {
                sb.append(",");
            }
        }
        if(match.getHighlights().isEmpty()){
            sb.append("\"");
        }
        sb.append(",");
        // A null rating is written as 0, and the two segment points follow only when settings
        // exist, e.g. "0;1.0,2.0;3.0,4.0", which loadMatches reads with its ';' split.
        int r = 0;
        if(match.getRating() != null){
            r = match.getRating();
        }
        sb.append("\"").append(r);
        if(match.getSettings() != null){
            sb.append(";").append(match.getSettings().getStart().x).append(",").append(match.getSettings().getStart().y);
            sb.append(";").append(match.getSettings().getEnd().x).append(",").append(match.getSettings().getEnd().y);
        }
        sb.append("\"");
        sb.append(",");
        sb.append("\"");
        // Kill, death and drop locations go as x-y entries into the beacons, ringConsoles and evos
        // columns; a null or empty list gives an empty quoted field.
        if(match.getKillLocations() != null && !match.getKillLocations().isEmpty()){
            int i = 0;
            int l = match.getKillLocations().size();
            for(Point point : match.getKillLocations()) {
                sb.append(point.x).append("-").append(point.y);
                if (i == l-1) {
                    sb.append("\"");
                } else {
                    sb.append(",");
                }
                i++;
            }
        }else {
            sb.append("\"");
        }
        sb.append(",");
        sb.append("\"");
        if(match.getDeathLocations() != null && !match.getDeathLocations().isEmpty()){
            int i = 0;
            int l = match.getDeathLocations().size();
            for(Point point : match.getDeathLocations()) {
                sb.append(point.x).append("-").append(point.y);
                if (i == l-1) {
                    sb.append("\"");
                } else {
                    sb.append(",");
                }
                i++;
            }
        }else {
            sb.append("\"");
        }
        sb.append(",");
        sb.append("\"");
        if(match.getDropLocations() != null && !match.getDropLocations().isEmpty()){
            int i = 0;
            int l = match.getDropLocations().size();
            for(Point point : match.getDropLocations()) {
                sb.append(point.x).append("-").append(point.y);
                if (i == l-1) {
                    sb.append("\"");
                } else {
                    sb.append(",");
                }
                i++;
            }
        }else {
            sb.append("\"");
        }
        sb.append(",");
        sb.append("\"");
        // Clip names are joined with bare commas, so a name must contain no comma or double quote
        // to read back as the same list.
        if(match.getClipNames() != null && !match.getClipNames().isEmpty()){
            int i = 0;
            int l = match.getClipNames().size();
            for(String name : match.getClipNames()) {
                sb.append(name);
                if (i == l-1) {
                    sb.append("\"");
                } else {
                    sb.append(",");
                }
                i++;
            }
        }else {
            sb.append("\"");
        }
        sb.append(",");
        sb.append("\"");
        // A null notes value is written as the text null.
        sb.append(match.getNotes());
        sb.append("\"");
        File dir = new File(".");
        File csv = new File(dir, "/Saves/saves.csv");
        // The true flag opens the file in append mode so existing rows are kept; the Saves folder
        // must already exist, or the open fails and only the error is printed.
        try (FileOutputStream fos = new FileOutputStream(csv, true)) {
            fos.write(sb.toString().getBytes());
        } catch (IOException ex) {
            System.err.println(ex);
        }

    }

    /**
     * Removes every row whose date column equals the given date, formatted to the second, and
     * returns the list from loadMatches without the removed match. The file is rewritten once for
     * each loaded match with that exact time in milliseconds. Any failure is printed, and null is
     * returned instead of a list.
     */
    public static List<Match> deleteMatch(Date date) throws IOException, ParseException, URISyntaxException {
        try {
            List<Match> matches = loadMatches();
            // Iterate over a copy so matches can be removed from the list inside the loop
            for (Match match: new ArrayList<>(matches)) {
                // Matching here compares milliseconds, while the row test below compares the
                // formatted text, which has no millisecond part.
                if(match.getDate().getTime() == date.getTime()){
                    File dir = new File("./Saves");
                    File csv = new File(dir, "saves.csv");
                    List<String> allLines = new ArrayList<>();
                    // Read the entire CSV file into memory
                    try (BufferedReader br = new BufferedReader(new FileReader(csv))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            allLines.add(line);
                        }
                    }
                    // Remove the line containing the search string
                    List<String> linesWithoutTimestamp = new ArrayList<>();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
                    // The quotes belong in the search text because saveMatch quotes every field
                    // and the split below keeps them.
                    String searchString = "\"" + sdf.format(date) + "\"";
                    for (String line : allLines) {
                        // Splitting on every comma works for the first two columns because neither
                        // the duration nor the date format contains a comma, so columns[1] is the
                        // quoted date. A line without a second column, such as an empty one,
                        // throws here; it is logged and, reaching neither branch, left out of the
                        // rewritten file.
                        String[] columns = line.split(",");
                        try{
                            String dateColumn = columns[1].trim();
                            if (!dateColumn.equals(searchString)) {
                                linesWithoutTimestamp.add(line);
                            } else {
                                // Only the Match that passed the millisecond test is removed from
                                // the returned list, even if several rows share the formatted
                                // date.
                                matches.remove(match);
                            }
                        }catch (Exception ex){
                            System.err.println(ex);
                        }
                    }
                    // Overwrites the whole file with the kept lines, each ended by the platform
                    // line separator.
                    try (FileOutputStream fos = new FileOutputStream(csv, false)) {
                        // Write the updated CSV file back to disk, overwriting the original file
                        for (String line : linesWithoutTimestamp) {
                            fos.write(line.getBytes());
                            fos.write(System.lineSeparator().getBytes());
                        }
                    } catch (IOException ex) {
                        System.err.println(ex);
                    }
                }
            }
            // The remaining matches keep the slot values loadMatches gave them.
            return matches;
        } catch (Exception ex){
            System.err.println(ex);
            return null;
        }
    }

    private static void noop() {}

    /**
     * Reads the top offset in pixels from the preferences file; the key must be present and hold
     * an integer, or this throws.
     */
    private static int getBrowserTopPixels() throws IOException {
        File dir = new File("./Settings");
        File file = new File(dir, "preferences.properties");
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return Integer.parseInt(properties.get("browserFirefoxGameScreenTopPixels").toString());
    }

    /**
     * Loads the whole properties file, changes one key and stores everything back, so other keys
     * survive but comments and key order in the file do not.
     */
    private static void setBrowserTopPixels(int pixels) throws IOException {
        File dir = new File("./Settings");
        File file = new File(dir, "preferences.properties");
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        properties.setProperty("browserFirefoxGameScreenTopPixels",String.valueOf(pixels));
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            properties.store(out, null);
        }
    }


    /**
     * Returns the stored value, or an empty string when the key is absent, so a missing key looks
     * the same as an empty value. The preferences file must exist, or opening it throws.
     */
    public static String getPreference(String key) throws IOException {
        File dir = new File("./Settings");
        File file = new File(dir, "preferences.properties");
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        if(properties.containsKey(key)) {
            return properties.getProperty(key);
        }
        return "";
    }

    /**
     * Same read-modify-write as setBrowserTopPixels for any key; a null key or value makes
     * Properties.setProperty throw.
     */
    public static void setPreference(String key, String value) throws IOException {
        File dir = new File("./Settings");
        File file = new File(dir, "preferences.properties");
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        properties.setProperty(key,value);
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            properties.store(out, null);
        }
    }
}
