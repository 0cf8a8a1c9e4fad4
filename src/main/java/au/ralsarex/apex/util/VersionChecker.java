package au.ralsarex.apex.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import hidden.Browserlog;

public final class VersionChecker {

    public static String appVersion = "0.93";

    public static Boolean isUpToDate() {
        try{
            String latestVersion = fetchLatestVersion();
            if(!latestVersion.isEmpty() && Double.parseDouble(appVersion) < Double.parseDouble(latestVersion)){
                return false;
            }
        }catch (Exception e){
            Browserlog.logWarning("Unable to check for new versions", e);
        }
        return true;
    }

    public static String fetchLatestVersion() {
        try {
            // Create a URL object pointing to the version file
            URL url = new URL("https://www.updates.example/currentVersion.txt");

            // Open a connection to the URL
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

            // Read the first line of the file
            String firstLine = reader.readLine();

            // Check if a line was read
            if (firstLine != null) {
                reader.close();
                return firstLine;
            }

            //Close the reader
            reader.close();
        } catch (Exception e) {
        }
        return "";
    }

}
