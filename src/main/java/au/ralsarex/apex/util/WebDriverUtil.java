package au.ralsarex.apex.util;

import au.ralsarex.apex.GUI.MainGUI2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import hidden.Browserlog;
import hidden.RecordingState;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * WebDriverUtil encapsulates the interaction with a web browser via Selenium.
 */
public class WebDriverUtil {

  /** The active WebDriver instance used to interact with the web browser. */
  private WebDriver driver;

  /** The URL of the stream or video to be played. */
  private String streamUrl;

  /** Tracks whether the "start" button has been clicked (specifically for YouTube videos). */
  private boolean startClicked = false;

  /** The embedded HTTP server instance. */
  private HttpServer server;

  /** Temporary user data directory for Chromium. */
  private File tempUserDataDir;

  private Date startTime;

  private static int pickRandomPort(int defaultPort) {
    int tryCount = 0;
    int maxTries = 30;
    int minPort = 9100; // Lower bound
    int maxPort = 9800; // Upper bound

    while (tryCount < maxTries) {
        int tempPort = minPort + new Random().nextInt(maxPort - minPort + 1);

        try (ServerSocket socket = new ServerSocket(tempPort)) {
            socket.close(); // Close properly before returning
            System.out.println("Using Port " + tempPort);
            return tempPort;
        } catch (IOException e) {
            System.err.println("Port " + tempPort + " is already in use. Trying a different port.");
            tryCount++;
        }
    }

    return defaultPort;
}

  /**
   * Holds a parsed Twitch stream or VOD URL.
   */
  public static final class StreamTarget {
    /** The Twitch channel name if applicable, otherwise null. */
    private final String channel;

    /** The main video ID. */
    private final String videoId;

    /** The timestamp for the video, in the format XhXmXs, if found. */
    private final String time;  // Format: XhXmXs

    /**
     * Constructor for a StreamTarget representing a Twitch channel.
     *
     * @param channel The Twitch channel name.
     */
    public StreamTarget(String channel) {
      this.videoId = null;
      this.time = null;
      this.channel = channel;
    }

    /**
     * Constructor for a StreamTarget representing a video with a timestamp.
     *
     * @param videoId The video ID.
     * @param time The timestamp (if any) in the format XhXmXs.
     */
    public StreamTarget(String videoId, String time) {
      this.videoId = videoId;
      this.time = time;
      this.channel = null;
    }

    /**
     * Returns the video ID.
     *
     * @return The Twitch video ID, or null if this is a channel stream.
     */
    public final String getVideoId() { return videoId; }

    /**
     * Returns the timestamp for a VOD.
     *
     * @return The timestamp (in the format XhXmXs), or null if no timestamp is set.
     */
    public final String getTime() { return time; }

    /**
     * Returns the channel name for a channel stream.
     *
     * @return The Twitch channel name, or null if this is not a channel stream.
     */
    public final String getChannel() { return channel; }

    /**
     * Returns a path identifying the stream.
     *
     * @return The channel name if a channel stream, or the videoId (with time appended if present) for a VOD.
     */
    public final String getStreamPath() {
      if (channel != null) {
        return channel;
      }

      if (time != null) {
        return videoId + time;
      } else {
        return videoId;
      }
    }
  }

  /**
   * Parses the given stream URL and returns a corresponding StreamTarget object.
   *
   * @param normalizedUrl The Twitch URL or channel name.
   * @return A StreamTarget containing either the channel name or video ID/time.
   */
  public static StreamTarget parseStreamUrl(String normalizedUrl) {
    // Pattern to match VOD URLs like:
    // https://www.twitch.tv/videos/<videoId>?t=<XhXmXs>
    Pattern videoPattern = Pattern.compile("twitch\\.tv/videos/(\\d+)(?:\\?t=(\\d+h)?(\\d+m)?(\\d+s)?)?");
    Matcher videoMatcher = videoPattern.matcher(normalizedUrl);
    if (videoMatcher.find()) {
      String videoId = videoMatcher.group(1);
      String time = "";
      if (videoMatcher.group(2) != null) time += videoMatcher.group(2); // hours
      if (videoMatcher.group(3) != null) time += videoMatcher.group(3); // minutes
      if (videoMatcher.group(4) != null) time += videoMatcher.group(4); // seconds
      return new StreamTarget(videoId, time.isEmpty() ? null : time);
    }

    // Pattern to match channel URLs like:
    // https://www.twitch.tv/<channelName>
    Pattern channelPattern = Pattern.compile("twitch\\.tv/([^/?#]+)");
    Matcher channelMatcher = channelPattern.matcher(normalizedUrl);
    if (channelMatcher.find()) {
      String channel = channelMatcher.group(1);
      return new StreamTarget(channel);
    }

    // Fallback: treat the whole input as a channel name
    return new StreamTarget(normalizedUrl);
  }

  /**
   * Constructs a new WebDriverUtil, initializing the web driver and, for Twitch, starting an embedded HTTP server
   * to serve the stream page.
   *
   * @param isHeadless Passed to the browser launch; selects how the Chrome profile is configured.
   * @param twitchPage The Twitch URL or channel name provided by the user.
   * @throws IOException If the embedded server cannot be started.
   */
  public WebDriverUtil(boolean isHeadless, String twitchPage) throws IOException {
    Browserlog.logInfo("Init WebDriverUtil, isHeadless: " + isHeadless + " | Stream: " + twitchPage);
    this.driver = launchDriver(isHeadless);
    if (driver != null) {
      driver.manage().timeouts().implicitlyWait(java.time.Duration.ofSeconds(10));
      Dimension windowSize = new Dimension(1228, 862);
      driver.manage().window().setSize(windowSize);
      streamUrl = twitchPage;

      // check if youtube or twitch to launch correct page
      String webPage = twitchPage;

      if (webPage.contains("yout")) {

        try {
          // launch youtube page in users browser
        driver.get(webPage);
        WindowFocusUtil.disableAutofocus();
        } catch (Exception e){
          System.out.println("WebDriverUtil configuration failed");
          Browserlog.logWarning("WebDriverUtil configuration failed", e);
        }
        return;
      }

      // Attempt to start the embedded HTTP server on the first free port from 8000
      int maxAttempts = 5;
      int port = findFreePort(8000);

      // start embeddedweb server to host video player from
      int attempt = 0;
      boolean serverStarted = false;
      while (attempt < maxAttempts && !serverStarted) {
        try {
          server = HttpServer.create(new InetSocketAddress(port), 0);
          server.createContext("/", new StreamPageHandler());
          server.setExecutor(null);
          server.start();
          System.out.println("WebServer started on port: " + port);
          serverStarted = true;
        } catch (IOException e) {
            Browserlog.logWarning("Port " + port + " in use. Retrying with a new port...", e);
            port = findFreePort(port + 1); // Try the next port
            attempt++;
            try { Thread.sleep(new Random().nextInt(501) + 500); } catch (InterruptedException ignored) {}
        }
      }
      if (!serverStarted) {
        throw new IOException("Failed to start server after multiple attempts.");
      }

      try {
        StreamTarget target = parseStreamUrl(twitchPage);
        // Redirect to the correct page based on stream type
        if (target.getChannel() != null) {
          // Channel stream
          driver.get("http://localhost:" + port + "/stream.html?channel=" + target.getChannel());
        } else if (StringUtils.isNotBlank(target.getTime())) {
          // Video with a timestamp
          driver.get("http://localhost:" + port + "/stream.html?video=" + target.getVideoId() + "&t=" + target.getTime());
        } else {
          // Video without a timestamp
          driver.get("http://localhost:" + port + "/stream.html?video=" + target.getVideoId());
        }

        WindowFocusUtil.disableAutofocus();
      } catch (Exception e){
        System.out.println("WebDriverUtil configuration failed");
        Browserlog.logWarning("WebDriverUtil configuration failed", e);
      }

    } else {
      Browserlog.logInfo("Driver is null in init");
    }
  }

  private static int findFreePort(int startPort) {
    int port = startPort;
    while (port < 9999) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return port;
        } catch (IOException e) {
            port++;
        }
    }
    throw new RuntimeException("No available ports found in range 8000-9999.");
}

  public void shutdown() {
      System.out.println("Shutting down...");
      if (driver != null) {
        try{
          driver.quit(); // Ensures WebDriver closes
          System.out.println("WebDriver closed gracefully.");
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      if (server != null) {
        try{
          server.stop(0); // Stop the server immediately
          System.out.println("Server stopped gracefully");
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      if (tempUserDataDir != null) {
        try {
          System.out.println("Cleaning up user data folder: " + tempUserDataDir);
          FileUtils.deleteDirectory(tempUserDataDir);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
    }
  }


  /**
   * Simple HTTP handler that serves the embedded stream HTML page from the classpath.
   */
  static final class StreamPageHandler implements HttpHandler {
    @Override
    public final void handle(HttpExchange t) throws IOException {
      byte[] response;
      try (InputStream is = getClass().getClassLoader().getResourceAsStream("EmbedStream.html")) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[1024];
          int n;
          while ((n = is.read(buffer)) > 0) {
            baos.write(buffer, 0, n);
          }
          response = baos.toByteArray();
        }
      }
      t.sendResponseHeaders(200, response.length);
      try (OutputStream os = t.getResponseBody()) {
        os.write(response);
      }
    }
  }

  /**
   * Checks whether the Selenium web driver session is still active.
   *
   * @return true if the session is active, false otherwise.
   */
  public final boolean isSessionAlive() {
    if (driver == null) {
      return false;
    }
    try {
      // This call fails if the session is no longer active.
      driver.getTitle();
    } catch (NoSuchSessionException e) {
      return false;
    } catch (WebDriverException e) {
      return false;
    }
    return true;
  }

  /**
   * Checks if the currently loaded page indicates that the channel is offline.
   * @return true if the offline status is detected, false otherwise
   */
  private boolean isChannelOffline() {
    try {
      WebElement iframe = driver.findElement(By.cssSelector("iframe[src*='twitch.tv']"));
      driver.switchTo().frame(iframe);

      // Look for the div with class 'channel-status-info--offline' and text 'Offline'
      WebElement offlineLabel = driver.findElement(By.xpath("//div[contains(@class, 'channel-status-info--offline')]//p[contains(text(), 'Offline')]"));
      boolean isOffline = offlineLabel.isDisplayed();

      driver.switchTo().defaultContent(); // Switch back to the main content
      return isOffline;
    } catch (org.openqa.selenium.NoSuchElementException e) {
      driver.switchTo().defaultContent(); // Ensure we don't get stuck inside the iframe
      return false; // If the element isn't found, do nothing
    }
  }

  /**
   * Launches a Selenium Chrome driver with configured options.
   *
   * @param showGUI If true, a copy of the configured user data directory is used for the session.
   * If false, the configured user data directory is used directly.
   * @return An initialized WebDriver instance, or null if all attempts fail.
   */
  private WebDriver launchDriver(boolean showGUI) {
    System.setProperty("webdriver.chrome.verboseLogging", "true");

    WebDriverManager.chromedriver().clearResolutionCache().setup();

    // Retry details
    int maxAttempts = 5;
    String userDataDir = "";
    String profileDirectory = "";
    for (int attempt = 1; attempt <= maxAttempts; attempt++) {
        ChromeOptions options = new ChromeOptions();

        if (showGUI) {
          /*
          Get user data and profile location from settings file and pass to launch, ignore otherwise
          */
          options.addArguments("--remote-allow-origins=*");
          options.addArguments("--window-size=1280,720");

          options.addArguments("--remote-debugging-pipe");

          try {

            String userDataDirProperty = SaveFileUtil.getPreference("user-data-dir");
            // get random 3 digit number to attach to user dir name
            Random rand = new Random();
            int randomDirNum = rand.nextInt(501) + 500;  // This will make sure we get a number between 500 and 1000
            String fromTempDataDir = userDataDirProperty;
            File sourceFolder = new File(fromTempDataDir);
            // directory where we'll copy the current user dir to
            File newfolder = new File(System.getProperty("user.dir")+"/Settings/"+randomDirNum);
            tempUserDataDir = newfolder;
            try {
              FileUtils.copyDirectory(sourceFolder, newfolder);
              System.out.println("Folder copied successfully!");
            } catch (IOException e) {
              e.printStackTrace();
            }
            String absolutePath = newfolder.getAbsolutePath();

            userDataDir = "--user-data-dir=" + absolutePath;
            System.out.println(userDataDir);

            String profileDirectoryProperty = SaveFileUtil.getPreference("profile-directory");
            profileDirectory = "--profile-directory="+profileDirectoryProperty;
            System.out.println(profileDirectory);

            if (StringUtils.isNotBlank(absolutePath) && StringUtils.isNotBlank(profileDirectoryProperty)){
              options.addArguments("--start-maximized", profileDirectory, userDataDir);
            } else {
              options.addArguments("--start-maximized");
        }

          } catch (IOException e) {
            Browserlog.logWarning("Unable to read user-data-dir and profile-directory properties (optional chrome arguments)", e);
          }

          } else {
            // Use the configured user data and profile directories directly
            try {
              String userDataDirProperty = SaveFileUtil.getPreference("user-data-dir");
              userDataDir = "--user-data-dir=" + userDataDirProperty;
              System.out.println(userDataDir);

              String profileDirectoryProperty = SaveFileUtil.getPreference("profile-directory");
              profileDirectory = "--profile-directory=" + profileDirectoryProperty;
              System.out.println(profileDirectory);

              if (StringUtils.isNotBlank(userDataDirProperty) && StringUtils.isNotBlank(profileDirectoryProperty)) {
                options.addArguments("--start-maximized", profileDirectory, userDataDir);
              } else {
                options.addArguments("--start-maximized");
              }
            } catch (IOException e) {
              Browserlog.logWarning("Unable to read user-data-dir and profile-directory properties (optional chrome arguments)", e);
            }
        }
          int debugPort = pickRandomPort(9222);
          System.out.println("Chromium debug port being used: "+debugPort);
          options.addArguments("--remote-debugging-port="+debugPort);
      try {
        ChromeDriver chromeDriver = new ChromeDriver(options);
        return chromeDriver;
    } catch (Exception e) {
      Browserlog.logWarning("Failed to launch ChromeDriver on attempt " + attempt +
          " with port " + debugPort, e);
        if (attempt < maxAttempts) {
            // Use random delay between 500ms and 1000ms for subsequent attempts
            try {
                Thread.sleep(new Random().nextInt(501) + 500);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
      }
    }

    // All attempts failed: report that Chrome is required
    MainGUI2.setStatus(RecordingState.CHROME.getMessage());
    return null;
  }

  /**
   * Captures the current frame from the playing video element in the browser.
   *
   * @return A BufferedImage of the video frame, or null if an error occurs.
   */
  public final BufferedImage captureVideoFrame() {
    WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(10));
    WebElement videoElement = null;
    String locator = ".video-player video";
      // default crop for output is set for twitch width. Youtube requires some cropping
      if (streamUrl.contains("youtu")) {
        locator = "video.video-stream";
      }
    try {
      if (streamUrl.contains("youtu")) {
      videoElement = driver.findElement(By.cssSelector(locator));
      } else {
        videoElement = driver.findElement(By.cssSelector("iframe[src*='twitch.tv']"));
      } } catch (TimeoutException | NoSuchElementException e) {
        e.printStackTrace();
        Browserlog.logWarning("Failed to get video element \""+locator+"\" from browser - timeout or missing: ", e);
      }

    if (videoElement != null) {

      if (streamUrl.contains("youtu") && !startClicked) {
        try {
        WebElement startButton = wait.until(ExpectedConditions.elementToBeClickable(By.className("ytp-large-play-button")));
        startButton.click();
        System.out.println("click video to start");
        } catch (Exception e) {
          Browserlog.logWarning("Failed to press start on youtube video", e);
        }
        startClicked = true;
      } else {
        // Check the browser log for video decoding errors and reload once if one is found
        try {
          List<LogEntry> logs = driver.manage().logs().get("browser").getAll();
          for (LogEntry log : logs) {
          if (log.getMessage().contains("PIPELINE_ERROR_DECODE")) {
              System.out.println("Decode error detected! Reloading...");
              driver.navigate().refresh();
              break;
          }}
          } catch (Exception e) {
          Browserlog.logWarning("Failed to restart stream from decoder error", e);
        }

      }


      Point point = videoElement.getLocation();
      File screenshot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);

      try {

        BufferedImage fullImage = ImageIO.read(screenshot);

        int x = 0, y = 0, x_off = 0, y_off = 0;
        if(point.getX() < 0) {
          x_off = Math.abs(point.getX());
        } else {
          x = point.getX();
        }

        if(point.getY() < 0) {
          y_off = Math.abs(point.getY());
        } else {
          y = point.getY();
        }

        BufferedImage image = fullImage.getSubimage(x, y, (videoElement.getSize().getWidth() - x_off),(videoElement.getSize().getHeight() - y_off));

        // Target aspect ratio = 16/9 = 1.7778
        int targetHeight = image.getHeight();
        int targetWidth = (int)(targetHeight * 1.7778);

        if (image.getWidth() > targetWidth) {
          int xOffset = (image.getWidth() - targetWidth) / 2;
          image = image.getSubimage(xOffset, 0, targetWidth, image.getHeight());
        }

        return image;
      }
      catch (Exception e) {
        Browserlog.logWarning("Failed to read screenshot from web browser", e);
        return null;
      }
      finally {
        screenshot.delete();
      }
    }
    else {
      Browserlog.logInfo("Returned Null from Webdriver - screenShotVideo");
      return null;
    }
  }
}
