/*
 * Follows one player's match by taking screen captures, either of a game window on this machine or
 * of a stream or video opened through a web driver, and turns what it reads into a saved match
 * record. runTracking runs an outer loop for each game and an inner loop for each frame, at most
 * one frame every three seconds. Each frame is cropped, read by OCR and template matching, and
 * updates shared per-game state such as map, round, squads, kills, death and player positions. A
 * MapThread feeds in zone and point data, setters let a UI force detected values, buildResult
 * snapshots the state, and stopTracking ends both loops.
 */
package hidden;

import au.ralsarex.apex.util.ApexMapMatcher;
import au.ralsarex.apex.util.ImageUtil;
import au.ralsarex.apex.util.SaveFileUtil;
import au.ralsarex.apex.util.ScreenshotUtil;
import au.ralsarex.apex.util.OpenCvLoader;
import au.ralsarex.apex.util.WebDriverUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.TesseractException;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Holds all per-game state in mutable fields shared by the frame loop, the UI setters and
 * buildResult. resetGameState restores the per-game fields at the start of every game; instance
 * helpers, detected ratios, language and the log survive between games.
 */
public final class MatchTracker {
   /**
    * Kill-counter skull template; readKillCount scales it to the frame width and finds it inside
    * the damage text crop to locate the digits that follow it.
    */
   private BufferedImage skullImage;
   /**
    * Second skull template tried next to skullImage with its own scale divisor; whichever one
    * scores higher locates the kill number.
    */
   private BufferedImage leaderSkullImage;
   /**
    * Background worker created on the first in-game frame once the map is known; it is given the
    * map image and round state as they change, and it supplies zone results and beacon, loot and
    * rc point sets that are copied back on every frame.
    */
   private MapThread mapThread;
   /**
    * Stays null for a local game; otherwise it is created once in runTracking, kept across games
    * and used to grab video frames.
    */
   private WebDriverUtil webDriver;
   /**
    * Cuts the named HUD regions out of a frame; its source and target aspect ratios must match the
    * capture and the stream content, or every crop lands in the wrong place.
    */
   private ApexHudCropper frameCropper;
   /**
    * Moves from UNKNOWN through HOME or LOBBY to INGAME within a game; only resetGameState puts it
    * back to UNKNOWN.
    */
   private MatchTracker.GameState gameState;
   private OcrEngine ocrReader;
   /**
    * Map used for all position matching, set from lobby text, an override or resolveMap; while it
    * is null no locations are recorded.
    */
   private MapName currentMap;
   /**
    * Best map from the last resolveMap attempt that scored under 0.6; if the next attempt picks
    * the same map, it is accepted despite the low score.
    */
   private MapName guessedMap;
   /**
    * Null until the game type is known, true for ranked and for solo, false for unranked; it
    * decides which HUD crop the squads-left number is read from.
    */
   private Boolean rankedFlag;
   private ScreenshotUtil screenshotter;
   private Robot robot;
   /**
    * Starts at 20 for every game, changes only after two equal readings in a row, and is set to 1
    * when a champion screen is read.
    */
   private Integer squadsLeft;
   /**
    * Null until the stream layout is detected. True means the game content is 16:10 or 4:3
    * squeezed into the stream frame, false means 16:9. For a non-local game, the in-game logic
    * waits until this is known.
    */
   private Boolean streamSixteenByTen;
   private Boolean pendingFlag;
   /**
    * Set when the team panel shows the death text and cleared when the HUD shows the player again;
    * while it is true, positions go to spectatePoints and round and kill reads use the spectator
    * crops.
    */
   private Boolean isDead;
   private Boolean gameEnded;
   /**
    * Set by the landing percentage text or by the first readable round value, whichever comes
    * first.
    */
   private Boolean hasLanded;
   /**
    * Index in playerLocations of the last point recorded before landing was seen, so it is -1 if
    * landing came before any point; null until landing.
    */
   private Integer landIndex;
   /**
    * 0 before the first ring, 1 to 5 for the ring rounds and 6 for the final round; raised by
    * elapsed match time, and OCR may set a value above the timed one.
    */
   private Integer roundNumber;
   /**
    * Null while unknown, true when the minimap turns with the player's heading and must be rotated
    * back before matching, false when it is fixed.
    */
   private Boolean minimapRotated;
   /**
    * Finds zone icons and rings and merges zone candidates into one centre per round, using its
    * per-round radii.
    */
   private ApexMapMatcher mapFinder;
   /**
    * Runs the weighted template match of the scaled minimap against the full map, optionally
    * biased toward the last known position and the known zone centres.
    */
   private TemplateMatcher zoneDetector;
   /**
    * Black-and-white map image; a match position counts only if it lands on a pixel that is
    * exactly black here.
    */
   private BufferedImage mapImage;
   /**
    * Colour full-map image the minimap crop is matched against; it is also handed to mapThread
    * whenever the map changes.
    */
   private BufferedImage minimapImage;
   /**
    * Zone candidates found around each accepted player location; this list only grows within a
    * game and is merged with minimapZones.
    */
   private List<OcrMatch> playerZones;
   /**
    * Latest zone results copied from mapThread on every frame.
    */
   private List<OcrMatch> minimapZones;
   /**
    * Merged zone centre per round, replaced only when a new merge contains a centre not already
    * present; it also biases later position matches.
    */
   private List<OcrMatch> zoneCenters;
   /**
    * Accepted player positions in full-map pixels. Entries at (0,0) mark a death or the end of the
    * game, and several checks skip or treat them specially.
    */
   private List<MatchResult> playerLocations;
   private List<PositionSample> locationHistory;
   /**
    * Positions accepted while dead; they serve only as the history for the distance check in
    * isPlausibleLocation.
    */
   private List<MatchResult> spectatePoints;
   /**
    * Shape of the captured frame itself, detected from its pixel size or set by override; it is
    * passed to the cropper as the source ratio.
    */
   private MatchTracker.AspectRatio aspectRatio;
   /**
    * Shape of the game content inside the stream frame, passed to the cropper as the target ratio.
    */
   private MatchTracker.AspectRatio streamAspectRatio;
   /**
    * Milliseconds between the starts of the last two frames; used to pad each loop to three
    * seconds.
    */
   private Long lastLoopGap;
   /**
    * One entry per counted kill, each holding the index of the latest player location when the
    * kill was confirmed, so its size is the kill total.
    */
   private List<Integer> killHistory;
   /**
    * Every kill reading above the current total; a new total is accepted only when the last two
    * readings agree.
    */
   private List<Integer> rawKills;
   /**
    * Every squads-left reading taken while alive; the last two must agree before squadsLeft
    * changes.
    */
   private List<Integer> squadHistory;
   /**
    * Up to two positions taken while the dropship prompt is still on screen; once two exist they
    * define dropshipLine.
    */
   private List<MatchResult> spawnCandidates;
   /**
    * Ends the current game's frame loop when false and is set back to true for each game; active
    * ends the outer loop as well.
    */
   private Boolean running;
   /**
    * Timestamped event messages; resetGameState does not clear them, so buildResult's log spans
    * every game of this run.
    */
   private List<String> logLines;
   /**
    * Last minimap image used for matching, passed to the UI through the snapshot.
    */
   private BufferedImage debugImage;
   private boolean notRecording;
   /**
    * True while the current round's ring is shrinking, from match time or from the on-screen
    * closing text.
    */
   private boolean ringClosing;
   /**
    * Cleared only by stopTracking or by a lost web driver session; ends the outer per-game loop.
    */
   private boolean active;
   /**
    * Set when the squads text reads as the players-left text; it wins over every other game type
    * when the type is derived.
    */
   private boolean soloMode;
   private boolean hasRound;
   /**
    * Language the OCR texts are matched in; null until detected from dropship or squads text, or
    * set by override.
    */
   private MatchTracker.Language language;
   /**
    * Manual values from the UI; null means detect automatically. The frame loop re-applies them at
    * the start of every frame so that detection cannot overwrite them.
    */
   private MatchTracker.Language languageOverride;
   private String gameTypeOverride;
   private MatchTracker.AspectRatio streamRatioOverride;
   private MatchTracker.AspectRatio aspectRatioOverride;
   private Boolean rotationOverride;
   private MapName mapOverride;
   private Integer lastSquads;
   private String streamUrl;
   /**
    * Clip names created through the orchestrator when a kill is confirmed during a live report.
    */
   private List<String> killClips;
   /**
    * Set only for live channels; enables kill clips and the post to the orchestrator when saving.
    */
   private boolean reportToOrchestrator;
   /**
    * Short status text shown to the user, such as in menu, in game or dead.
    */
   private String statusText;
   /**
    * Checkpoints of the current frame; each records a label and the time it was reached.
    */
   private List<MatchTracker.StepTimer> timings;
   /**
    * Set after a game is saved, so the save after the outer loop runs only if no save happened.
    */
   private boolean saved;
   /**
    * Set on the first in-game frame; round timing and the log time prefix count from it.
    */
   private Date gameStart;
   /**
    * True for ALGS/custom games, which start the first ring at 60 s instead of 90 s; also inferred
    * from a 1.27 zoom in an early unranked game, and set to null when detection is reset.
    */
   private Boolean algsMode;
   /**
    * Line across the map through the two spawnCandidates, built by GameSnapshot.lineThrough.
    */
   private Segment dropshipLine;
   /**
    * Start time of the previous frame, or null before the first frame of a game.
    */
   private Date lastLoop;
   /**
    * Counts in-game frames that reached the minimap logic.
    */
   private Integer loopCount;
   /**
    * Point sets copied from mapThread on every frame and handed unchanged to the snapshot and the
    * saved match.
    */
   private Set<Point> beaconPoints;
   private Set<Point> lootPoints;
   private Set<Point> rcPoints;
   /**
    * Frames in a row without an accepted position; it resets to 0 on success. It widens the
    * distance limit, drops the last-point hint at 10 and over, sends every fifth miss to the
    * end-of-game checks, and can trigger the detection reset.
    */
   private Integer missedCount;
   /**
    * Minimap scale factor (1.0, 1.27 or 1.4) found by matchZoomLevel or set to 1.27 for ALGS;
    * while null each frame tries all three.
    */
   private Double zoomLevel;

   /**
    * Builds the helpers that outlive individual games and sets the same per-game defaults
    * resetGameState applies later; loading the skull templates or creating the Robot can throw.
    */
   public MatchTracker() throws AWTException, IOException {
      this.skullImage = ImageUtil.loadImage("/skull.png");
      this.leaderSkullImage = ImageUtil.loadImage("/skullLeader.png");
      this.webDriver = null;
      this.lastLoopGap = 0L;
      this.language = null;
      this.frameCropper = new ApexHudCropper();
      this.gameState = GameState.UNKNOWN;
      this.ocrReader = new OcrEngine();
      this.screenshotter = new ScreenshotUtil();
      this.robot = new Robot();
      this.streamSixteenByTen = null;
      this.isDead = false;
      this.gameEnded = false;
      this.hasLanded = false;
      this.minimapRotated = null;
      this.roundNumber = 0;
      this.mapFinder = new ApexMapMatcher();
      this.zoneDetector = new TemplateMatcher();
      this.playerZones = new ArrayList<>();
      this.minimapZones = new ArrayList<>();
      this.zoneCenters = new ArrayList<>();
      this.playerLocations = new ArrayList<>();
      this.spectatePoints = new ArrayList<>();
      this.squadsLeft = 20;
      this.killHistory = new ArrayList<>();
      this.rawKills = new ArrayList<>();
      this.squadHistory = new ArrayList<>();
      this.timings = new ArrayList<>();
      this.active = true;
      this.landIndex = null;
      this.ringClosing = false;
      this.running = true;
      this.gameStart = null;
      this.currentMap = null;
      this.guessedMap = null;
      this.rankedFlag = null;
      this.aspectRatio = null;
      this.mapImage = null;
      this.minimapImage = null;
      this.spawnCandidates = new ArrayList<>();
      this.algsMode = false;
      this.dropshipLine = null;
      this.logLines = new ArrayList<>();
      this.lastLoop = null;
      this.soloMode = false;
      this.loopCount = 0;
      this.mapThread = null;
      this.debugImage = null;
      this.beaconPoints = new HashSet<>();
      this.rcPoints = new HashSet<>();
      this.lootPoints = new HashSet<>();
      this.missedCount = 0;
      this.zoomLevel = null;
      this.streamUrl = "";
      this.killClips = new ArrayList<>();
      this.reportToOrchestrator = false;
      this.statusText = "";
      this.saved = false;
   }

   /**
    * Called from outside the tracking thread: clearing active and running makes both loops in
    * runTracking exit after the current frame, and shutting the driver down stops further
    * captures.
    */
   public final void stopTracking() {
      Browserlog.logInfo("Stop command recieved");
      this.active = false;
      this.running = false;
      if (this.webDriver != null) {
         this.webDriver.shutdown();
      }

      // The tracking thread may drop its map thread meanwhile: hold on to the one that runs now
      MapThread mapThread = this.mapThread;
      // Gives the map thread 5 s to stop by itself, then interrupts it and waits without a limit;
      // an interrupt of this caller is swallowed, so stopping always returns.
      if (mapThread != null && mapThread.isAlive()) {
         mapThread.stopRunning();

         try {
            mapThread.join(5000L);
            if (mapThread.isAlive()) {
               mapThread.interrupt();
               mapThread.join();
            }
         } catch (InterruptedException ignored) {
         }
      }
   }

   /**
    * Packs the live state into a GameSnapshot for the UI. Overrides win over detected values;
    * lists are copied with List.copyOf, while the point sets, kill clips and debug image are
    * passed as they are.
    */
   public final GameSnapshot buildResult() {
      // Only the positions are kept; match scores and images are dropped.
      List<PositionSample> points = new ArrayList<>();

      for (MatchResult location : this.playerLocations) {
         PositionSample sample = new PositionSample();
         sample.setPosition(location.getLocation());
         points.add(sample);
      }

      // Stream ratio from detection when there is no override: true maps to 4:3 if that was the
      // detected content layout and otherwise to 16:10, false maps to 16:9, and null stays null.
      MatchTracker.AspectRatio streamRatio = null;
      if (this.streamRatioOverride != null) {
         streamRatio = this.streamRatioOverride;
      } else if (this.streamSixteenByTen != null) {
         if (this.streamSixteenByTen) {
            if (this.streamAspectRatio != null && this.streamAspectRatio == MatchTracker.AspectRatio.FOUR_BY_THREE) {
               streamRatio = MatchTracker.AspectRatio.FOUR_BY_THREE;
            } else {
               streamRatio = MatchTracker.AspectRatio.SIXTEEN_BY_TEN;
            }
         } else {
            streamRatio = MatchTracker.AspectRatio.SIXTEEN_BY_NINE;
         }
      }

      // Codes the UI expects: 1 ranked, 2 unranked, 3 solo, 4 ALGS/custom. Detected values are
      // checked in the order solo, ALGS, ranked, unranked, so a solo game that also has rankedFlag
      // true reports 3; an unknown type stays null.
      Integer gameTypeCode = null;
      if (this.gameTypeOverride == null) {
         if (this.soloMode) {
            gameTypeCode = 3;
         } else if (this.algsMode != null && this.algsMode) {
            gameTypeCode = 4;
         } else if (this.rankedFlag != null && this.rankedFlag) {
            gameTypeCode = 1;
         } else if (this.rankedFlag != null && !this.rankedFlag) {
            gameTypeCode = 2;
         }
      } else if (this.gameTypeOverride.equals("Unranked Solo's")) {
         gameTypeCode = 3;
      } else if (this.gameTypeOverride.equals("Ranked")) {
         gameTypeCode = 1;
      } else if (this.gameTypeOverride.equals("Unranked")) {
         gameTypeCode = 2;
      } else if (this.gameTypeOverride.equals("ALGS/Customs")) {
         gameTypeCode = 4;
      }

      MapName map;
      if (this.mapOverride != null) {
         map = this.mapOverride;
      } else {
         map = this.currentMap;
      }

      // Overlapping zone circles are separated on a copy, so the tracker's own zoneCenters stays
      // unchanged.
      List<OcrMatch> zones = ApexMapMatcher.separateOverlaps(List.copyOf(this.zoneCenters));
      // 0 tells the UI the game has not started yet.
      long startTime = 0L;
      if (this.gameStart != null) {
         startTime = this.gameStart.getTime();
      }

      MatchTracker.RoundInfo roundInfo = new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing);
      return new GameSnapshot(map, this.squadsLeft, points, List.copyOf(this.killHistory), this.landIndex, zones, this.dropshipLine, List.copyOf(this.logLines), this.debugImage, this.minimapRotated, this.aspectRatio, streamRatio, this.language, gameTypeCode, this.beaconPoints, this.lootPoints, this.rcPoints, this.streamUrl, this.killClips, startTime, this.statusText, roundInfo);
   }

   /**
    * Overrides detection from now on: the value is stored both as the override and as the current
    * language, and the OCR engine switches at once, anything but JAPANESE selecting English. A
    * null argument clears the override and the current language, which lets detection run again.
    */
   public final void setLanguage(MatchTracker.Language newLanguage) {
      this.languageOverride = newLanguage;
      this.language = newLanguage;
      this.logEvent("Language manually set to: " + newLanguage);
      if (this.ocrReader != null) {
         if (newLanguage == MatchTracker.Language.JAPANESE) {
            this.ocrReader.useJapanese();
         } else {
            this.ocrReader.useEnglish();
         }
      }

   }

   /**
    * A blank string clears the override; null also leaves it null, through the else branch, after
    * logging it. Any other string is kept and only the four literals used in runTracking and
    * buildResult have an effect.
    */
   public final void setGameTypeOverride(String gameType) {
      if (gameType != null && gameType.isBlank()) {
         this.gameTypeOverride = null;
      } else {
         this.logEvent("Game Type manually set to: " + gameType);
         this.gameTypeOverride = gameType;
      }
   }

   /**
    * The cropper's target ratio changes at once. streamSixteenByTen is updated only when the
    * source is already known to be 16:9: 16:10 and 4:3 set it true, 16:9 sets it false. A null
    * ratio clears the override but leaves the last detected stream layout in place.
    */
   public final void setStreamRatio(MatchTracker.AspectRatio ratio) {
      this.logEvent("Stream Ratio manually set to: " + ratio);
      this.streamRatioOverride = ratio;
      if (this.streamRatioOverride != null) {
         this.streamAspectRatio = this.streamRatioOverride;
         this.frameCropper.targetAspectRatio = this.streamRatioOverride;
         if (this.aspectRatio != null && this.aspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.streamRatioOverride == MatchTracker.AspectRatio.SIXTEEN_BY_TEN) {
            this.streamSixteenByTen = true;
         }

         if (this.aspectRatio != null && this.aspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.streamRatioOverride == MatchTracker.AspectRatio.SIXTEEN_BY_NINE) {
            this.streamSixteenByTen = false;
         }

         if (this.aspectRatio != null && this.aspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.streamRatioOverride == MatchTracker.AspectRatio.FOUR_BY_THREE) {
            this.streamSixteenByTen = true;
         }
      }

   }

   /**
    * Unlike the frame loop, which uses the setter, this writes the cropper's source ratio field
    * directly; a null ratio clears the override and the detected ratio, so detection runs again on
    * the next frame.
    */
   public final void setAspectRatio(MatchTracker.AspectRatio ratio) {
      this.logEvent("Aspect Ratio manually set to: " + ratio);
      this.aspectRatioOverride = ratio;
      this.aspectRatio = ratio;
      this.frameCropper.sourceAspectRatio = ratio;
   }

   /**
    * Null clears the override and the current value, so rotation is detected again.
    */
   public final void setMinimapRotation(Boolean rotated) {
      this.logEvent("Minimap rotation manually set to: " + rotated);
      this.rotationOverride = rotated;
      this.minimapRotated = rotated;
   }

   /**
    * A blank name clears only the override; currentMap keeps its value until detection replaces
    * it.
    */
   public final void setMapOverride(String mapName) {
      if (StringUtils.isNotBlank(mapName)) {
         this.logEvent("Map manually set to: " + mapName);
         this.mapOverride = MapName.fromDisplayName(mapName);
         this.currentMap = this.mapOverride;

         try {
            // Any failure to resolve or load the map images is ignored here; the frame loop tries
            // the load again whenever the override differs from currentMap.
            this.mapImage = ImageUtil.loadImage(this.mapOverride.getBlackWhiteImage());
            this.minimapImage = ImageUtil.loadImage(this.mapOverride.getImage());
            if (this.mapThread != null) {
               this.mapThread.setMapImage(this.minimapImage);
            }
         } catch (Exception ignored) {
         }
      } else {
         this.mapOverride = null;
      }

   }

   /**
    * Runs a full tracking session against a fixed recorded video, neither local nor live, and
    * blocks until it ends.
    */
   private static void runSampleVod() throws AWTException, TesseractException, IOException, InterruptedException, TimeoutException {
      MatchTracker tracker = new MatchTracker();
      tracker.runTracking(false, "https://www.twitch.tv/videos/1234567890?t=01h00m00s", false);
   }

   /**
    * Restores all per-game fields before each game. Instance helpers, detected aspect ratios,
    * streamSixteenByTen, language, overrides, logLines and the stream URL carry over.
    */
   private void resetGameState() {
      // Must come back to true, otherwise the next game's frame loop would not run.
      this.running = true;
      this.gameState = GameState.UNKNOWN;
      this.isDead = false;
      this.gameEnded = false;
      this.hasLanded = false;
      this.roundNumber = 0;
      this.playerZones = new ArrayList<>();
      this.minimapZones = new ArrayList<>();
      this.zoneCenters = new ArrayList<>();
      this.playerLocations = new ArrayList<>();
      this.spectatePoints = new ArrayList<>();
      this.squadsLeft = 20;
      this.killHistory = new ArrayList<>();
      this.rawKills = new ArrayList<>();
      this.squadHistory = new ArrayList<>();
      this.timings = new ArrayList<>();
      this.landIndex = null;
      this.ringClosing = false;
      this.gameStart = null;
      this.currentMap = null;
      this.guessedMap = null;
      this.rankedFlag = null;
      this.mapImage = null;
      this.minimapImage = null;
      this.spawnCandidates = new ArrayList<>();
      this.algsMode = false;
      this.dropshipLine = null;
      this.lastLoop = null;
      this.soloMode = false;
      this.loopCount = 0;

      try {
         // The map thread gets 4 s to finish, then is interrupted and waited for; if this thread
         // is interrupted meanwhile, its interrupt flag is restored.
         if (this.mapThread != null) {
            this.mapThread.stopRunning();
            this.mapThread.join(4000L);
            if (this.mapThread != null) {
               this.mapThread.interrupt();
               this.mapThread.join();
            }
         }
      } catch (InterruptedException interrupted) {
         Thread.currentThread().interrupt();
      }

      this.mapThread = null;
      this.debugImage = null;
      this.beaconPoints = new HashSet<>();
      this.rcPoints = new HashSet<>();
      this.lootPoints = new HashSet<>();
      this.missedCount = 0;
      this.zoomLevel = null;
      // The old engine's native Tesseract handle is freed with TessBaseAPIDelete and its OCR
      // references are cleared before a fresh OcrEngine replaces it, so native memory does not
      // build up from game to game.
      if (this.ocrReader != null) {
         OcrEngine oldReader = this.ocrReader;
         oldReader.activeOcr = null;
         oldReader.englishOcr = null;
         oldReader.japaneseOcr = null;
         if (oldReader.tessBaseApi != null) {
            TessAPI1.TessBaseAPIDelete(oldReader.tessBaseApi);
         }
      }

      this.ocrReader = new OcrEngine();
      this.killClips = new ArrayList<>();
      this.statusText = "";
      this.saved = false;
      // Only a request to the JVM to collect the per-game objects just dropped; it is not required
      // for correctness.
      Runtime runtime = Runtime.getRuntime();
      runtime.gc();
   }

   /**
    * Writes to the shared logger and also keeps the line for the snapshot. Once the game has
    * started, each message is prefixed with the elapsed mm:ss, for example "03:12 - Player has
    * landed".
    */
   private void logEvent(String message) {
      String prefix = "";
      if (this.gameStart != null) {
         prefix = formatElapsed((new Date()).getTime() - this.gameStart.getTime()) + " - ";
      }

      Browserlog.logInfo(prefix + message);
      this.logLines.add(prefix + message);
   }

   /**
    * Whole seconds are truncated and minutes are not capped at 60: 125400 ms gives "02:05", and
    * 3725000 ms gives "62:05".
    */
   private static String formatElapsed(long millis) {
      long totalSeconds = millis / 1000L;
      long minutes = totalSeconds / 60L;
      long seconds = totalSeconds % 60L;
      return String.format("%02d:%02d", minutes, seconds);
   }

   /**
    * Blocks until stopTracking is called or the web driver session dies. Each pass of the outer
    * loop is one game: reset, then frames until running is cleared by an end-of-game sign, a menu
    * screen or the maximum match time, then a save. liveChannel enables orchestrator reporting and
    * captures through captureImage with a non-empty source.
    */
   public final void runTracking(boolean localGame, String stream, boolean liveChannel) throws IOException, TesseractException, AWTException, InterruptedException, TimeoutException {
      // OpenCV's native library must be loaded before any Mat is built below.
      OpenCvLoader.loadOpenCv();
      if (liveChannel) {
         this.reportToOrchestrator = true;
      }

      // A live link with a channel name opens the channel in live mode; a live link without one
      // falls back to treating the text as a video URL. The driver is reused by later games and is
      // closed by a shutdown hook if the JVM exits.
      if (!localGame && this.webDriver == null) {
         if (liveChannel) {
            WebDriverUtil.StreamTarget target = WebDriverUtil.parseStreamUrl(stream);
            if (target.getChannel() != null) {
               this.webDriver = new WebDriverUtil(true, target.getChannel());
            } else {
               this.webDriver = new WebDriverUtil(false, stream);
            }
         } else {
            this.webDriver = new WebDriverUtil(liveChannel, stream);
         }

         Runtime.getRuntime().addShutdownHook(new Thread(this.webDriver::shutdown));
      }

      if (StringUtils.isNotEmpty(stream)) {
         this.logEvent("Using VOD/Stream: " + stream);
         this.streamUrl = stream;
      }

      if (localGame) {
         this.logEvent("Recording locally played game of apex");
      }

      // Each pass of this outer loop handles one game, from the reset to the save.
      while (this.active) {
         // Stops a map thread left from the previous game before its fields are reset.
         if (this.mapThread != null) {
            this.mapThread.stopRunning();
         }

         // The manual game type and map are dropped whenever the previous pass produced no
         // positions; this includes the first pass, since the list starts empty.
         if (this.playerLocations.isEmpty()) {
            this.gameTypeOverride = null;
            this.mapOverride = null;
         }

         this.logEvent("Resetting per game values");
         this.resetGameState();

         // One iteration per captured frame; running ends only this game, active ends the whole
         // session.
         while (this.running && this.active) {
            this.timings.clear();
            // Pads each iteration to three seconds from the start of the previous one: a 1200 ms
            // gap sleeps 1800 ms. A slower frame starts the next one at once.
            if (this.lastLoop != null) {
               Date now = new Date();
               this.lastLoopGap = now.getTime() - this.lastLoop.getTime();
               if (this.lastLoopGap < 3000L) {
                  System.out.println("Process Loop Time Taken:" + this.lastLoopGap + "ms");
                  Thread.sleep(3000L - this.lastLoopGap);
               }

               this.lastLoop = now;
            } else {
               this.lastLoop = new Date();
            }

            // Overrides are re-applied on every frame because detection and the detection reset
            // below may have changed these fields since the last frame.
            if (this.languageOverride != null) {
               this.language = this.languageOverride;
            }

            // Solo is also marked ranked so that squads are read from the ranked crops; ALGS fixes
            // the minimap zoom at 1.27 and makes the first ring come earlier.
            if (this.gameTypeOverride != null) {
               if (this.gameTypeOverride.equals("Unranked Solo's")) {
                  this.soloMode = true;
                  this.rankedFlag = true;
               } else if (this.gameTypeOverride.equals("Ranked")) {
                  this.rankedFlag = true;
               } else if (this.gameTypeOverride.equals("Unranked")) {
                  this.rankedFlag = false;
               } else if (this.gameTypeOverride.equals("ALGS/Customs")) {
                  this.rankedFlag = false;
                  this.algsMode = true;
                  this.zoomLevel = 1.27D;
               }
            }

            if (this.aspectRatioOverride != null) {
               this.frameCropper.setSourceAspectRatio(this.aspectRatioOverride);
               this.aspectRatio = this.aspectRatioOverride;
            }

            // The same 16:9-source rule as setStreamRatio, applied again because the source ratio
            // may only have been detected after the override was set.
            if (this.streamRatioOverride != null) {
               this.frameCropper.setTargetAspectRatio(this.streamRatioOverride);
               if (this.aspectRatio != null && this.aspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.streamRatioOverride == MatchTracker.AspectRatio.SIXTEEN_BY_TEN) {
                  this.streamSixteenByTen = true;
               }

               if (this.aspectRatio != null && this.aspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.streamRatioOverride == MatchTracker.AspectRatio.FOUR_BY_THREE) {
                  this.streamSixteenByTen = true;
               }

               if (this.aspectRatio != null && this.aspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.streamRatioOverride == MatchTracker.AspectRatio.SIXTEEN_BY_NINE) {
                  this.streamSixteenByTen = false;
               }
            }

            if (this.rotationOverride != null) {
               if (this.rotationOverride) {
                  this.minimapRotated = true;
               } else {
                  this.minimapRotated = false;
               }
            }

            // Also covers an override set through setMapOverride whose image load failed there; an
            // exception here is not caught.
            if (this.mapOverride != null && this.currentMap != this.mapOverride) {
               this.currentMap = this.mapOverride;
               this.mapImage = ImageUtil.loadImage(this.mapOverride.getBlackWhiteImage());
               this.minimapImage = ImageUtil.loadImage(this.mapOverride.getImage());
               if (this.mapThread != null) {
                  this.mapThread.setMapImage(this.minimapImage);
               }
            }

            // After more than three misses while few positions exist, the early detection is
            // treated as wrong: for example 4 misses with 2 positions clears the list and resets
            // rotation, ratios and zoom unless the UI set them. An ALGS override keeps its zoom.
            if (this.missedCount > 3 && this.playerLocations.size() < this.missedCount && this.playerLocations.size() < 7) {
               this.logEvent("resetting internal values if not manually set in UI");
               this.playerLocations.clear();
               this.missedCount = 0;
               if (this.rotationOverride == null) {
                  this.logEvent("minimap rotation not manually set, resetting detected value");
                  this.minimapRotated = null;
               }

               if (this.aspectRatioOverride == null) {
                  this.logEvent("aspect ratio not manually set, resetting detected value");
                  this.aspectRatio = null;
               }

               if (this.streamRatioOverride == null) {
                  this.logEvent("stream ratio not manually set, resetting detected value");
                  this.streamSixteenByTen = null;
               }

               if (this.gameTypeOverride != null && !this.gameTypeOverride.isEmpty()) {
                  if (!this.gameTypeOverride.equals("ALGS/Customs")) {
                     this.logEvent("minimap zoom reset");
                     this.algsMode = null;
                     this.zoomLevel = null;
                  }
               } else {
                  this.logEvent("gameType not manually set, resetting detected value");
                  this.algsMode = null;
                  this.zoomLevel = null;
               }
            }

            // Live channels pass a non-empty source and always use the web driver; otherwise
            // captureFrame decides between a window capture and the driver.
            BufferedImage frame;
            if (liveChannel) {
               frame = this.captureImage(localGame, "true");
            } else {
               frame = this.captureFrame(localGame);
            }

            // Each StepTimer marks the end of a step; durations are differences between
            // neighbouring entries, summed up after the frame.
            this.timings.add(new MatchTracker.StepTimer("GameImage"));
            if (frame != null) {
               // Detection from the frame size runs only until a ratio is known; an unmatched size
               // logs a message and leaves the ratio null, so detection is tried again on the next
               // frame.
               if (this.aspectRatioOverride == null && this.aspectRatio == null) {
                  if (isSixteenByNine(frame)) {
                     this.aspectRatio = MatchTracker.AspectRatio.SIXTEEN_BY_NINE;
                     this.logEvent("Image aspectRatio detected as 16:9");
                     this.frameCropper.setSourceAspectRatio(this.aspectRatio);
                  } else if (isSixteenByTen(frame)) {
                     this.aspectRatio = MatchTracker.AspectRatio.SIXTEEN_BY_TEN;
                     this.logEvent("Image aspectRatio detected as 16:10");
                     this.frameCropper.setSourceAspectRatio(this.aspectRatio);
                  } else {
                     this.logEvent("Could not detect a valid aspectRatio from: " + frame.getWidth() + "x" + frame.getHeight() + ", defaulting to 16:9");
                  }
               }

               this.timings.add(new MatchTracker.StepTimer("Check Image Ratio"));
               // Pre-game checks; once INGAME they stop. The menu check is skipped after HOME so
               // the lobby and dropship checks can move the state on.
               if (this.gameState == GameState.UNKNOWN || this.gameState == GameState.LOBBY || this.gameState == GameState.HOME) {
                  if (this.gameState != GameState.HOME) {
                     if (this.isMainMenu(this.frameCropper.cropKillFeed(frame))) {
                        this.gameState = GameState.HOME;
                        this.logEvent("Detected currently on Main Menu /or Lobby Screen");
                        this.statusText = "In Menu/Lobby Screen";
                     }

                     this.timings.add(new MatchTracker.StepTimer("Home Screen Check"));
                  }

                  // Ranked text on the lobby screen fixes the type before the game starts; later
                  // frames skip this check.
                  if (this.rankedFlag == null) {
                     if (this.isRankedLobby(frame)) {
                        this.rankedFlag = true;
                        this.gameState = GameState.LOBBY;
                        this.logEvent("Ranked game detected from lobby or champ select");
                        this.statusText = "In Menu/Lobby Screen";
                     }

                     this.timings.add(new MatchTracker.StepTimer("Pregame RankedCheck"));
                  }

                  // A map name read in the lobby loads its images at once and tells the map
                  // thread; a different name on a later lobby frame replaces it.
                  if (this.mapOverride == null) {
                     MapName detectedMap = this.detectMapName(frame);
                     if (detectedMap != null && (this.currentMap == null || detectedMap != this.currentMap)) {
                        this.currentMap = detectedMap;
                        this.gameState = GameState.LOBBY;
                        this.mapImage = ImageUtil.loadImage(this.currentMap.getBlackWhiteImage());
                        this.minimapImage = ImageUtil.loadImage(this.currentMap.getImage());
                        if (this.mapThread != null) {
                           this.mapThread.setMapImage(this.minimapImage);
                        }

                        this.logEvent("Detected map being played in Lobby or champ select: " + this.currentMap.getDisplayName());
                        this.statusText = "In Lobby/Champ Select Screen";
                     }
                  } else if (this.mapOverride != this.currentMap) {
                     this.currentMap = this.mapOverride;
                     this.mapImage = ImageUtil.loadImage(this.currentMap.getBlackWhiteImage());
                     this.minimapImage = ImageUtil.loadImage(this.currentMap.getImage());
                     if (this.mapThread != null) {
                        this.mapThread.setMapImage(this.minimapImage);
                     }

                     this.logEvent("Map set by GUI: " + this.currentMap.getDisplayName());
                     this.statusText = "In Lobby/Champ Select Screen";
                  }

                  this.timings.add(new MatchTracker.StepTimer("Pregame detected map"));
                  // Dropship prompt detection. With no language known, English is tried on the
                  // banner crop first and Japanese on the header crop second, and the first hit
                  // sets the language. With a language known, only that language's crop and text
                  // are checked.
                  if (this.languageOverride == null && this.language == null) {
                     BufferedImage bannerImage = this.frameCropper.cropBanner(frame);
                     BufferedImage headerImage = this.frameCropper.cropHeader(frame);
                     if (this.isDropshipEnglish(bannerImage)) {
                        this.language = MatchTracker.Language.ENGLISH;
                        this.gameState = GameState.INGAME;
                        this.logEvent("English Language Detected");
                        this.logEvent("Player in dropship, game has started");
                        this.statusText = "In dropship, Game started";
                     } else if (this.isDropshipJapanese(headerImage)) {
                        this.language = MatchTracker.Language.JAPANESE;
                        this.gameState = GameState.INGAME;
                        this.logEvent("Japanese Language Detected");
                        this.logEvent("Player in dropship, game has started");
                        this.statusText = "In dropship, Game started";
                     }
                  } else if (this.languageOverride != MatchTracker.Language.ENGLISH && this.language != MatchTracker.Language.ENGLISH) {
                     if ((this.languageOverride == MatchTracker.Language.JAPANESE || this.language == MatchTracker.Language.JAPANESE) && this.isDropshipJapanese(this.frameCropper.cropHeader(frame))) {
                        this.gameState = GameState.INGAME;
                        this.logEvent("Player in dropship, game has started");
                        this.statusText = "In dropship, Game started";
                     }
                  } else if (this.isDropshipEnglish(this.frameCropper.cropBanner(frame))) {
                     this.gameState = GameState.INGAME;
                     this.logEvent("Player in dropship, game has started");
                     this.statusText = "In dropship, Game started";
                  }

                  this.timings.add(new MatchTracker.StepTimer("In Dropship"));
                  // Squads-left text also means the game is in progress: the main crop means
                  // ranked and the alternate crop means unranked, for English weapon-slot crops
                  // and Japanese ability-bar crops. The English and Japanese checks switch the OCR
                  // language as a side effect.
                  if (this.languageOverride == null && this.language == null) {
                     BufferedImage weaponSlot = this.frameCropper.cropWeaponSlot(frame);
                     BufferedImage weaponSlotAlt = this.frameCropper.cropWeaponSlotAlt(frame);
                     BufferedImage abilityBar = this.frameCropper.cropAbilityBar(frame);
                     BufferedImage abilityBarAlt = this.frameCropper.cropAbilityBarAlt(frame);
                     if (this.isSquadLeftEnglish(weaponSlot)) {
                        this.rankedFlag = true;
                        this.language = MatchTracker.Language.ENGLISH;
                        this.gameState = GameState.INGAME;
                        this.logEvent("English Language Detected");
                        this.logEvent("Ranked Game has started");
                        this.statusText = "In Game";
                     } else if (this.isSquadLeftEnglish(weaponSlotAlt)) {
                        this.rankedFlag = false;
                        this.language = MatchTracker.Language.ENGLISH;
                        this.gameState = GameState.INGAME;
                        this.logEvent("English Language Detected");
                        this.logEvent("UnRanked Game has started");
                        this.statusText = "In Game";
                     } else if (this.isSquadLeftJapanese(abilityBar)) {
                        this.rankedFlag = true;
                        this.language = MatchTracker.Language.JAPANESE;
                        this.gameState = GameState.INGAME;
                        this.logEvent("Japanese Language Detected");
                        this.logEvent("Ranked Game has started");
                        this.statusText = "In Game";
                     } else if (this.isSquadLeftJapanese(abilityBarAlt)) {
                        this.rankedFlag = false;
                        this.language = MatchTracker.Language.JAPANESE;
                        this.gameState = GameState.INGAME;
                        this.logEvent("Japanese Language Detected");
                        this.logEvent("Unranked Game has started");
                        this.statusText = "In Game";
                     }
                  } else if (this.languageOverride != MatchTracker.Language.ENGLISH && this.language != MatchTracker.Language.ENGLISH) {
                     if (this.languageOverride == MatchTracker.Language.JAPANESE || this.language == MatchTracker.Language.JAPANESE) {
                        BufferedImage abilityBar = this.frameCropper.cropAbilityBar(frame);
                        BufferedImage abilityBarAlt = this.frameCropper.cropAbilityBarAlt(frame);
                        if (this.isSquadLeftJapanese(abilityBar)) {
                           this.rankedFlag = true;
                           this.gameState = GameState.INGAME;
                           this.logEvent("Ranked Game has started");
                           this.statusText = "In Game";
                        } else if (this.isSquadLeftJapanese(abilityBarAlt)) {
                           this.rankedFlag = false;
                           this.gameState = GameState.INGAME;
                           this.logEvent("Unranked Game has started");
                           this.statusText = "In Game";
                        }
                     }
                  } else {
                     BufferedImage weaponSlot = this.frameCropper.cropWeaponSlot(frame);
                     BufferedImage weaponSlotAlt = this.frameCropper.cropWeaponSlotAlt(frame);
                     if (this.isSquadLeftEnglish(weaponSlot)) {
                        this.rankedFlag = true;
                        this.gameState = GameState.INGAME;
                        this.logEvent("Ranked Game has started");
                        this.statusText = "In Game";
                     } else if (this.isSquadLeftEnglish(weaponSlotAlt)) {
                        this.rankedFlag = false;
                        this.gameState = GameState.INGAME;
                        this.logEvent("UnRanked Game has started");
                        this.statusText = "In Game";
                     }
                  }

                  this.timings.add(new MatchTracker.StepTimer("SquadsLeft pregame"));
               }

               // For streams, the layout of the game content is inferred once from which HUD crops
               // give a true result. squadNames true with the other two false means 16:9;
               // inventorySlot true with nameTag false means 16:10; only nameTag true means 4:3.
               // Any other pattern leaves it null and the check repeats on the next frame.
               if (!localGame) {
                  if (this.streamSixteenByTen == null) {
                     BufferedImage squadNames = this.frameCropper.cropSquadNames(frame);
                     BufferedImage inventorySlot = ApexHudCropper.cropInventorySlot(frame);
                     BufferedImage nameTag = ApexHudCropper.cropNameTag(frame);
                     this.logEvent("Attempting to check stream content aspect ratio");
                     if (isBlackBorder(squadNames) && !isBlackBorder(inventorySlot) && !isBlackBorder(nameTag)) {
                        this.streamSixteenByTen = false;
                        this.frameCropper.setTargetAspectRatio(MatchTracker.AspectRatio.SIXTEEN_BY_NINE);
                        this.streamAspectRatio = MatchTracker.AspectRatio.SIXTEEN_BY_NINE;
                        this.logEvent("Stream content is in 16:9");
                        this.gameState = GameState.INGAME;
                     } else if (isBlackBorder(inventorySlot) && !isBlackBorder(nameTag)) {
                        this.streamSixteenByTen = true;
                        this.frameCropper.setTargetAspectRatio(MatchTracker.AspectRatio.SIXTEEN_BY_TEN);
                        this.streamAspectRatio = MatchTracker.AspectRatio.SIXTEEN_BY_TEN;
                        this.gameState = GameState.INGAME;
                        this.logEvent("Stream content is in 16:10 (and squished to be shown in 16:9 by stream)");
                     } else if (!isBlackBorder(squadNames) && !isBlackBorder(inventorySlot) && isBlackBorder(nameTag)) {
                        this.streamSixteenByTen = true;
                        this.frameCropper.setTargetAspectRatio(MatchTracker.AspectRatio.FOUR_BY_THREE);
                        this.streamAspectRatio = MatchTracker.AspectRatio.FOUR_BY_THREE;
                        this.gameState = GameState.INGAME;
                        this.logEvent("Stream content is in 4:3 (and squished to be shown in 16:9 by stream)");
                     }
                  }

                  this.timings.add(new MatchTracker.StepTimer("Ratio check"));
               }

               // From here on the frame is treated as live gameplay; gameStart is set on the first
               // such frame.
               if (this.gameState == GameState.INGAME) {
                  // The map thread needs a known map and the colour map image, so it is created
                  // only once both exist.
                  if (this.mapThread == null && this.currentMap != null && this.running) {
                     this.mapThread = new MapThread(this.webDriver, this.frameCropper, localGame, this.mapFinder, this.robot, this.screenshotter, this.zoneDetector, this.minimapImage, this.currentMap);
                     this.mapThread.start();
                  }

                  if (this.gameStart == null) {
                     this.gameStart = new Date();
                  }

                  // A stream cannot be read until its content layout is known, because every crop
                  // below depends on it.
                  if (localGame || this.streamSixteenByTen != null) {
                     this.loopCount = this.loopCount + 1;
                     Boolean minimapShown = false;
                     // Decides whether the minimap is visible by testing a corner crop that
                     // depends on the content layout: nameTag for 4:3, inventorySlot for 16:10 and
                     // squadNames for 16:9.
                     if (!this.isDead) {
                        if (this.streamSixteenByTen != null && this.streamSixteenByTen) {
                           if (this.streamAspectRatio != null && this.streamAspectRatio == MatchTracker.AspectRatio.FOUR_BY_THREE) {
                              if (isBlackBorder(ApexHudCropper.cropNameTag(frame))) {
                                 minimapShown = true;
                                 this.statusText = "In Game";
                              }
                           } else {
                              if (isBlackBorder(ApexHudCropper.cropInventorySlot(frame))) {
                                 minimapShown = true;
                                 this.statusText = "In Game";
                              }
                           }

                           this.timings.add(new MatchTracker.StepTimer("Get Minimap"));
                        } else {
                           if (isBlackBorder(this.frameCropper.cropSquadNames(frame))) {
                              minimapShown = true;
                              this.statusText = "In Game";
                           }

                           this.timings.add(new MatchTracker.StepTimer("Get Minimap"));
                        }
                     } else {
                        this.statusText = "Dead";
                        if (this.streamSixteenByTen != null && this.streamSixteenByTen) {
                           if (this.streamAspectRatio == null || this.streamAspectRatio != MatchTracker.AspectRatio.FOUR_BY_THREE) {
                              if (isBlackBorder(ApexHudCropper.cropCharacterIconAlt(frame))) {
                                 minimapShown = true;
                              }

                              if (!minimapShown && isBlackBorder(ApexHudCropper.cropInventorySlot(frame))) {
                                 this.logEvent("Player has been respawned");
                                 this.isDead = false;
                                 this.statusText = "In Game";
                                 minimapShown = true;
                              }
                           }
                        } else {
                           if (isBlackBorder(this.frameCropper.cropCharacterIcon(frame))) {
                              minimapShown = true;
                           }

                           if (!minimapShown && isBlackBorder(this.frameCropper.cropSquadNames(frame))) {
                              this.logEvent("Player has been respawned");
                              this.isDead = false;
                              this.statusText = "In Game";
                              minimapShown = true;
                           }

                           this.timings.add(new MatchTracker.StepTimer("Get Minimap"));
                        }
                     }

                     // Every fifth miss (5, 10, 15 …) skips matching so the end-of-game checks in
                     // the else branch run; that branch raises the counter by one so the next
                     // frame matches again.
                     if (minimapShown && (this.missedCount < 5 || this.missedCount % 5 != 0)) {
                        this.logEvent("Minimap shown on screen");
                        BufferedImage minimapCrop;
                        // The minimap sits in a different HUD place while spectating, so the crop
                        // depends on isDead.
                        if (this.isDead) {
                           minimapCrop = this.frameCropper.cropMapLocation(frame);
                        } else {
                           minimapCrop = this.frameCropper.cropSpectatorCount(frame);
                        }

                        // The crop is stretched to a square whose side is its width, for example
                        // 260x240 to 260x260, because scaleMinimap later resizes it to a square
                        // per map.
                        BufferedImage resizedMinimap = ImageUtil.resizeImage(minimapCrop, minimapCrop.getWidth(), minimapCrop.getWidth());
                        this.timings.add(new MatchTracker.StepTimer("Get Minimap"));
                        // With no map known yet, the minimap is tried against every map; this can
                        // take several frames before one is accepted.
                        if (this.currentMap == null) {
                           this.resolveMap(resizedMinimap, frame);
                           this.timings.add(new MatchTracker.StepTimer("Get map being played from live game"));
                        }

                        if (this.currentMap != null) {
                           // A confident landing percentage read marks the landing; landIndex
                           // points at the last position recorded before it.
                           if (!this.hasLanded) {
                              BufferedImage nameplate = this.frameCropper.cropNameplate(frame);
                              if (nameplate != null && this.hasLandedPercent(nameplate)) {
                                 this.logEvent("Player has landed");
                                 this.hasLanded = true;
                                 this.landIndex = this.playerLocations.size() - 1;
                              }

                              this.timings.add(new MatchTracker.StepTimer("Check player landed"));
                           }

                           // The ranked check runs before the unranked one and both can match; the
                           // unranked result is applied last and wins.
                           if (this.rankedFlag == null) {
                              if (this.isRankedFromSquads(frame)) {
                                 this.logEvent("Ranked game detected");
                                 this.rankedFlag = true;
                              }

                              if (this.isUnrankedFromSquads(frame)) {
                                 this.logEvent("Unranked game detected");
                                 this.rankedFlag = false;
                              }

                              this.timings.add(new MatchTracker.StepTimer("Is Ranked"));
                           }

                           // Ranked and unranked show the squads count in different HUD places;
                           // with the type unknown nothing is read. Spectating crops are used
                           // while dead.
                           Integer squadsRead = null;
                           if (this.rankedFlag != null && this.rankedFlag) {
                              squadsRead = this.readSquadsLeftAlt(frame, this.isDead && !this.gameEnded);
                           } else if (this.rankedFlag != null && !this.rankedFlag) {
                              squadsRead = this.readSquadsLeft(frame, this.isDead && !this.gameEnded);
                           }

                           // A change is accepted when the last two readings agree, are not 0 or
                           // 1, and differ from the current value: readings 15 then 15 with
                           // squadsLeft 17 set it to 15, while a single stray 3 is ignored.
                           if (squadsRead != null && !this.gameEnded && !this.isDead) {
                              this.squadHistory.add(squadsRead);
                              if (this.squadHistory.size() > 1 && squadsRead != 0 && squadsRead != 1 && Objects.equals(this.squadHistory.get(this.squadHistory.size() - 1), this.squadHistory.get(this.squadHistory.size() - 2)) && !Objects.equals(this.squadHistory.get(this.squadHistory.size() - 1), this.squadsLeft)) {
                                 this.logEvent("Squads Left changed from: " + this.squadsLeft + " to " + squadsRead);
                                 this.squadsLeft = this.squadHistory.get(this.squadHistory.size() - 1);
                              }
                           }

                           this.timings.add(new MatchTracker.StepTimer("Get SquadsLeft"));
                           // Rounds are estimated from elapsed match time, as a floor that OCR may
                           // only raise. With the default 90 s first ring: round 1 at 90 s,
                           // closing at 180; round 2 at 450, closing at 570; round 3 at 690,
                           // closing at 785; round 4 at 845, closing at 940; round 5 at 990,
                           // closing at 1070; final round after 1125; game over at 1305. ALGS
                           // shifts everything 30 s earlier.
                           int firstRingDelay = 90;
                           long gameSeconds = ((new Date()).getTime() - this.gameStart.getTime()) / 1000L;
                           // A 1.27 zoom in an unranked game with fewer than three positions is
                           // taken as an ALGS/custom game, which moves the first ring to 60 s.
                           if (this.zoomLevel != null && this.zoomLevel == 1.27D && this.playerLocations.size() < 3 && this.rankedFlag != null && !this.rankedFlag) {
                              this.algsMode = true;
                           }

                           if (this.algsMode != null && this.algsMode) {
                              firstRingDelay = 60;
                           }

                           int timedRound = 0;
                           // Each timed stage only raises roundNumber; every change is sent to the
                           // map thread so it reads rings for the right round.
                           if (gameSeconds >= firstRingDelay) {
                              timedRound = 1;
                              if (this.roundNumber <= 0) {
                                 this.logEvent("Round changed from: " + this.roundNumber + " to 1 (detected by match time)");
                                 this.roundNumber = 1;
                                 this.ringClosing = false;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }
                              }

                              if (gameSeconds >= firstRingDelay + 90 && this.roundNumber == 1 && !this.ringClosing) {
                                 this.ringClosing = true;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }

                                 this.logEvent("Ring 1 is closing (detected by match time)");
                              }
                           }

                           if (gameSeconds >= firstRingDelay + 90 + 270) {
                              timedRound = 2;
                              if (this.roundNumber < 2) {
                                 this.logEvent("Round changed from: " + this.roundNumber + " to 2 (detected by match time)");
                                 this.roundNumber = 2;
                                 this.ringClosing = false;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }
                              }

                              if (gameSeconds >= firstRingDelay + 90 + 270 + 120 && this.roundNumber == 2 && !this.ringClosing) {
                                 this.ringClosing = true;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }

                                 this.logEvent("Ring 2 is closing (detected by match time)");
                              }
                           }

                           if (gameSeconds >= firstRingDelay + 90 + 270 + 120 + 120) {
                              timedRound = 3;
                              if (this.roundNumber < 3) {
                                 this.logEvent("Round changed from: " + this.roundNumber + " to 3 (detected by match time)");
                                 this.roundNumber = 3;
                                 this.ringClosing = false;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }
                              }

                              if (gameSeconds >= firstRingDelay + 90 + 270 + 120 + 120 + 95 && this.roundNumber == 3 && !this.ringClosing) {
                                 this.ringClosing = true;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }

                                 this.logEvent("Ring 3 is closing (detected by match time)");
                              }
                           }

                           if (gameSeconds >= firstRingDelay + 90 + 270 + 120 + 120 + 95 + 60) {
                              timedRound = 4;
                              if (this.roundNumber < 4) {
                                 this.logEvent("Round changed from: " + this.roundNumber + " to 4 (detected by match time)");
                                 this.roundNumber = 4;
                                 this.ringClosing = false;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }
                              }

                              if (gameSeconds >= firstRingDelay + 90 + 270 + 120 + 120 + 95 + 60 + 95 && this.roundNumber == 4 && !this.ringClosing) {
                                 this.ringClosing = true;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }

                                 this.logEvent("Ring 4 is closing (detected by match time)");
                              }
                           }

                           if (gameSeconds >= firstRingDelay + 90 + 270 + 120 + 120 + 95 + 60 + 95 + 50) {
                              timedRound = 5;
                              if (this.roundNumber < 5) {
                                 this.logEvent("Round changed from: " + this.roundNumber + " to 5 (detected by match time)");
                                 this.roundNumber = 5;
                                 this.ringClosing = false;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }
                              }

                              if (gameSeconds >= firstRingDelay + 90 + 270 + 120 + 120 + 95 + 60 + 95 + 50 + 80 && this.roundNumber == 5 && !this.ringClosing) {
                                 this.ringClosing = true;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }

                                 this.logEvent("Ring 5 is closing (detected by match time)");
                              }
                           }

                           if (gameSeconds > firstRingDelay + 90 + 270 + 120 + 120 + 95 + 60 + 95 + 50 + 80 + 55) {
                              timedRound = 6;
                              if (this.roundNumber < 6) {
                                 this.logEvent("Round changed from: " + this.roundNumber + " to final round (detected by match time)");
                                 this.roundNumber = 6;
                                 this.ringClosing = false;
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                                 }
                              }
                           }

                           // Ends the game at 1305 s (1275 s for ALGS) even if no end screen was
                           // seen; the save below still runs.
                           if (gameSeconds >= firstRingDelay + 90 + 270 + 120 + 120 + 95 + 60 + 95 + 50 + 80 + 55 + 60 + 120) {
                              this.running = false;
                              if (this.mapThread != null) {
                                 this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, this.ringClosing));
                              }

                              this.logEvent("Game must have ended as maximum game length duration exceeded");
                           }

                           MatchTracker.RoundInfo roundRead;
                           // A readable round indicator also proves the player has landed.
                           if ((roundRead = this.readRoundNumber(frame)) != null) {
                              if (this.hasLanded == null || !this.hasLanded) {
                                 this.hasLanded = true;
                                 this.landIndex = this.playerLocations.size() - 1;
                                 this.logEvent("Player has Landed");
                              }

                              // OCR can only move the round above the time-based floor: at 500 s
                              // the timed round is 2, so reading 3 sets round 3, while reading 1
                              // is ignored.
                              if (!roundRead.getRound().equals(this.roundNumber) && roundRead.getRound() > timedRound) {
                                 this.logEvent("Round changed from: " + this.roundNumber + " to " + roundRead.getRound());
                                 this.roundNumber = roundRead.getRound();
                                 if (this.mapThread != null) {
                                    this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, false));
                                 }
                              }

                              // The closing flag follows the OCR result in both directions; only
                              // the change to closing is sent to the map thread here.
                              if (roundRead.isClosing() != this.ringClosing) {
                                 if (roundRead.isClosing()) {
                                    this.logEvent("Ring is Closing");
                                    if (this.mapThread != null) {
                                       this.mapThread.setState(new MatchTracker.RoundInfo(this.roundNumber, true));
                                    }
                                 }

                                 this.ringClosing = roundRead.isClosing();
                              }
                           }

                           this.timings.add(new MatchTracker.StepTimer("Get Round value"));
                           Integer killCount;
                           // Kills are counted only when a reading goes above the current total
                           // and the last two raw readings agree. With a total of 2 and readings
                           // 4, 4, two entries are added, each holding the index of the latest
                           // position; with orchestrator reporting one clip is made for the
                           // change.
                           if ((killCount = this.readKillCount(frame, this.frameCropper.cropDamageText(frame))) != null && killCount > this.killHistory.size() && !this.gameEnded) {
                              this.rawKills.add(killCount);
                              if (this.rawKills.size() > 1 && Objects.equals(this.rawKills.get(this.rawKills.size() - 1), this.rawKills.get(this.rawKills.size() - 2))) {
                                 this.logEvent("Got " + (killCount - this.killHistory.size()) + " kills, new total kills: " + killCount);
                                 WebDriverUtil.StreamTarget clipTarget;
                                 if (this.reportToOrchestrator && StringUtils.isNotEmpty(stream) && (clipTarget = WebDriverUtil.parseStreamUrl(stream)).getChannel() != null) {
                                    String clip = OrchestratorClient.createClip(clipTarget.getChannel());
                                    this.logEvent("Kill clip:" + clip);
                                    this.killClips.add(clip);
                                 }

                                 int previousKills = this.killHistory.size();

                                 for (int k = 0; k < killCount - previousKills; ++k) {
                                    this.killHistory.add(this.playerLocations.size() - 1);
                                 }
                              }
                           }

                           this.timings.add(new MatchTracker.StepTimer("Get Kills"));
                           // Starts as a zero-score result at (0,0) so that a failed match is
                           // rejected by the score thresholds below.
                           MatchResult location = new MatchResult();
                           location.setMatchScore(0.0D);
                           location.setLocation(new Point(0.0D, 0.0D));
                           // No zoom known yet: an unrotated match above 0.4 fixes zoom and sets
                           // rotation off. Because that success sets minimapRotated to false, the
                           // rotated attempt runs only when it failed or rotation is already on,
                           // and it must both pass 0.4 and beat the unrotated score.
                           if (this.zoomLevel == null) {
                              MinimapHit hit;
                              if ((this.minimapRotated == null || !this.minimapRotated) && (hit = this.matchZoomFor(resizedMinimap, this.currentMap, this.minimapImage)).location.getMatchScore() > 0.4D) {
                                 this.debugImage = resizedMinimap;
                                 this.zoomLevel = hit.score;
                                 location = hit.location;
                                 this.minimapRotated = false;
                                 this.logEvent("minimap zoom level detected at: " + this.zoomLevel);
                                 this.logEvent("minimap Rotation is off");
                              }

                              // alignRotation returns null when the compass heading is within 5
                              // degrees of north and rotation is not forced, so this attempt may
                              // be skipped on such frames.
                              if (this.minimapRotated == null || this.minimapRotated) {
                                 BufferedImage timerImage = this.frameCropper.cropTimer(frame);
                                 Mat minimapMat = ImageUtil.toMat(resizedMinimap);
                                 Mat rotatedMat;
                                 if ((rotatedMat = this.alignRotation(minimapMat, timerImage, this.minimapRotated)) != null) {
                                    this.debugImage = ApexMapMatcher.toBufferedImage(minimapMat);
                                    MinimapHit rotatedHit = this.matchZoomLevel(rotatedMat, this.currentMap, this.minimapImage, true);
                                    System.out.println("Has checked minimap rotation, score: " + rotatedHit.location.getMatchScore() + "score to beat: " + location.getMatchScore());
                                    if (rotatedHit.location.getMatchScore() > 0.4D && rotatedHit.location.getMatchScore() > location.getMatchScore()) {
                                       this.zoomLevel = rotatedHit.score;
                                       location = rotatedHit.location;
                                       this.minimapRotated = true;
                                       this.logEvent("minimap zoom level detected at: " + this.zoomLevel);
                                       this.logEvent("minimap Rotation is on");
                                    }
                                 }
                              }
                           } else {
                              // Zoom known: rotate the minimap back when rotation is on, then
                              // match it at the known scale.
                              if (location.getMatchScore() == 0.0D) {
                                 Mat minimapMat = ImageUtil.toMat(resizedMinimap);
                                 boolean rotated = false;
                                 if (this.minimapRotated != null && this.minimapRotated) {
                                    minimapMat = this.alignRotation(minimapMat, this.frameCropper.cropTimer(frame), this.minimapRotated);
                                    rotated = true;
                                 }

                                 if (minimapMat != null) {
                                    this.debugImage = ApexMapMatcher.toBufferedImage(minimapMat);
                                    Mat fullMapMat = ImageUtil.toMat(this.minimapImage);
                                    Point lastPoint = null;
                                    boolean useLastPoint = false;
                                    // The last position biases the match unless the player is
                                    // dead, misses reached 10, or the last entry is a (0,0) marker
                                    // after more than three positions.
                                    if (!this.playerLocations.isEmpty() && !this.isDead) {
                                       lastPoint = this.playerLocations.get(this.playerLocations.size() - 1).getLocation();
                                       if (this.missedCount < 10) {
                                          useLastPoint = true;
                                       }
                                    }

                                    if (useLastPoint && !this.isDead && this.playerLocations.size() > 3 && this.playerLocations.get(this.playerLocations.size() - 1).getLocation().x == 0.0D && this.playerLocations.get(this.playerLocations.size() - 1).getLocation().y == 0.0D) {
                                       useLastPoint = false;
                                       lastPoint = null;
                                    }

                                    // The minimap zooms in during later rounds, so fixed scales
                                    // replace the detected one: 0.76 in round 5 and 0.38 in round
                                    // 6. On Olympus, for example, that is 237 and 118 px against
                                    // 313 at 1.0.
                                    if (this.roundNumber < 5) {
                                       Mat scaled = scaleMinimap(this.currentMap, minimapMat, this.zoomLevel);
                                       location = this.zoneDetector.matchWeighted(scaled, fullMapMat, lastPoint, rotated, useLastPoint, this.zoneCenters);
                                    } else if (this.roundNumber == 5) {
                                       Mat scaled = scaleMinimap(this.currentMap, minimapMat, 0.76D);
                                       location = this.zoneDetector.matchWeighted(scaled, fullMapMat, lastPoint, rotated, useLastPoint, this.zoneCenters);
                                    } else if (this.roundNumber == 6) {
                                       Mat scaled = scaleMinimap(this.currentMap, minimapMat, 0.38D);
                                       location = this.zoneDetector.matchWeighted(scaled, fullMapMat, lastPoint, rotated, useLastPoint, this.zoneCenters);
                                    }
                                 }
                              }

                              Mat rotatedMat;
                              // Late rotation discovery: in the first seven positions, a weak
                              // match with rotation not known to be on and not overridden is
                              // retried rotated. It is accepted only above 0.6 and on a black map
                              // pixel, stricter than the normal thresholds because it also turns
                              // rotation on for the rest of the game.
                              if (this.playerLocations.size() < 7 && location.getMatchScore() < 0.4D && !Boolean.TRUE.equals(this.minimapRotated) && this.rotationOverride == null && (rotatedMat = this.alignRotation(ImageUtil.toMat(resizedMinimap), this.frameCropper.cropTimer(frame), this.minimapRotated)) != null) {
                                 Mat fullMapMat = ImageUtil.toMat(this.minimapImage);
                                 Point lastPoint = null;
                                 boolean useLastPoint = false;
                                 if (!this.playerLocations.isEmpty() && !this.isDead) {
                                    lastPoint = this.playerLocations.get(this.playerLocations.size() - 1).getLocation();
                                    if (this.missedCount < 10) {
                                       useLastPoint = true;
                                    }
                                 }

                                 if (useLastPoint && !this.isDead && this.playerLocations.size() > 3 && this.playerLocations.get(this.playerLocations.size() - 1).getLocation().x == 0.0D && this.playerLocations.get(this.playerLocations.size() - 1).getLocation().y == 0.0D) {
                                    useLastPoint = false;
                                    lastPoint = null;
                                 }

                                 Mat scaled = scaleMinimap(this.currentMap, rotatedMat, this.zoomLevel);
                                 MatchResult rotatedResult;
                                 if ((rotatedResult = this.zoneDetector.matchWeighted(scaled, fullMapMat, lastPoint, true, useLastPoint, this.zoneCenters)).getMatchScore() > 0.6D && isOnBlackPixel(rotatedResult, this.mapImage)) {
                                    location = rotatedResult;
                                    this.minimapRotated = true;
                                    this.logEvent("minimap zoom level detected at: " + this.zoomLevel);
                                    this.logEvent("minimap Rotation is on");
                                 }
                              }
                           }

                           // Each frame takes the map thread's latest zones and points and merges
                           // the zones with those found around player positions, one centre per
                           // round up to the current round.
                           if (this.mapThread != null) {
                              this.lootPoints = this.mapThread.getPoints();
                              this.beaconPoints = this.mapThread.getBeaconPoints();
                              this.rcPoints = this.mapThread.getRcPoints();
                              this.minimapZones = this.mapThread.getResults();
                              List<OcrMatch> combinedZones = new ArrayList<>();
                              combinedZones.addAll(this.playerZones);
                              combinedZones.addAll(this.minimapZones);
                              List<OcrMatch> mergedZones;
                              // zoneCenters is replaced only when at least one merged centre has
                              // no old centre with the same floored x and y: with two merged
                              // centres of which one matches, the list is replaced and the change
                              // is logged.
                              if (!(mergedZones = this.collectZones(this.roundNumber, combinedZones)).isEmpty()) {
                                 if (!this.zoneCenters.isEmpty()) {
                                    int matched = 0;

                                    for (OcrMatch newZone : mergedZones) {
                                       for (OcrMatch oldZone : this.zoneCenters) {
                                          if (Math.floor(newZone.getPosition().x) == Math.floor(oldZone.getPosition().x) && Math.floor(newZone.getPosition().y) == Math.floor(oldZone.getPosition().y)) {
                                             ++matched;
                                          }
                                       }
                                    }

                                    if (matched < mergedZones.size()) {
                                       String zoneLog = "";

                                       for (OcrMatch zone : mergedZones) {
                                          zoneLog = zoneLog + "New Zone Center(x" + zone.getPosition().x + ", y" + zone.getPosition().y + ") ";
                                       }

                                       for (OcrMatch zone : this.zoneCenters) {
                                          zoneLog = zoneLog + "Previous Zone Center(x" + zone.getPosition().x + ", y" + zone.getPosition().y + ") ";
                                       }

                                       this.logEvent("Zone Data Updated from Map Data: " + zoneLog);
                                       this.zoneCenters = mergedZones;
                                    }
                                 } else {
                                    this.logEvent("Map Zone Data Found");
                                    this.zoneCenters = mergedZones;
                                 }
                              }
                           }

                           // A (0,0) last entry after more than three positions means a death or
                           // end marker, so the next point has no reliable previous one to compare
                           // with.
                           boolean lastWasMarker = false;
                           if (!this.isDead && this.playerLocations.size() > 3 && this.playerLocations.get(this.playerLocations.size() - 1).getLocation().x == 0.0D && this.playerLocations.get(this.playerLocations.size() - 1).getLocation().y == 0.0D) {
                              lastWasMarker = true;
                           }

                           // Score thresholds: above 0.38 normally, above 0.32 from round 4 on, or
                           // above 0.45 right after a marker. A 0.35 match passes in round 4 but
                           // not in round 2.
                           if (location.getMatchScore() > 0.38D && !lastWasMarker || location.getMatchScore() > 0.32D && this.roundNumber >= 4 || location.getMatchScore() > 0.45D && lastWasMarker) {
                              // A match must land on black in the black-white map, otherwise it is
                              // counted as outside the map.
                              if (isOnBlackPixel(location, this.mapImage)) {
                                 if (this.isPlausibleLocation(location)) {
                                    // An accepted point resets the miss counter; alive points
                                    // extend the path, spectating points only feed the distance
                                    // check.
                                    this.missedCount = 0;
                                    if (!this.isDead) {
                                       this.logEvent("Player location detected: " + location.getLocation().x + "," + location.getLocation().y + " with confidence score: " + location.getMatchScore());
                                       this.playerLocations.add(location);
                                    } else {
                                       this.logEvent("Spectating Player location detected: " + location.getLocation().x + "," + location.getLocation().y + " with confidence score: " + location.getMatchScore());
                                       this.spectatePoints.add(location);
                                    }

                                    // Until landing, up to two positions taken while the dropship
                                    // prompt is still shown are kept; once two exist and the line
                                    // is still missing, the dropship line is drawn through them.
                                    if (!this.hasLanded && this.spawnCandidates.size() < 2) {
                                       if (this.language == MatchTracker.Language.JAPANESE) {
                                          if (this.isDropshipJapanese(this.frameCropper.cropHeader(frame))) {
                                             this.spawnCandidates.add(location);
                                          }
                                       } else if (this.isDropshipEnglish(this.frameCropper.cropBanner(frame))) {
                                          this.spawnCandidates.add(location);
                                       }
                                    } else if (this.dropshipLine == null && this.spawnCandidates.size() >= 2) {
                                       this.dropshipLine = GameSnapshot.lineThrough(this.spawnCandidates.get(0).getLocation(), this.spawnCandidates.get(1).getLocation());
                                    }

                                    // Zone estimation from the current position starts with round
                                    // 1.
                                    if (this.roundNumber != null && this.roundNumber > 0) {
                                       // No estimate is needed when the map thread has already
                                       // selected a zone: in round 1 any selected round-1 zone is
                                       // enough; while not closing both the previous and the
                                       // current round's zones must be selected; while closing the
                                       // current round's zone is enough.
                                       boolean needsCalculation = true;
                                       // Zones already confirmed by the map thread make the minimap estimate unnecessary.
                                       if (this.minimapZones.stream().filter(zone -> zone.getColumn() == this.roundNumber.intValue()).anyMatch(OcrMatch::isSelected) && this.roundNumber == 1
                                             || !this.ringClosing && this.minimapZones.stream().filter(zone -> zone.getColumn() == this.roundNumber.intValue() - 1).anyMatch(OcrMatch::isSelected) && this.minimapZones.stream().filter(zone -> zone.getColumn() == this.roundNumber.intValue()).anyMatch(OcrMatch::isSelected)
                                             || this.ringClosing && this.minimapZones.stream().filter(zone -> zone.getColumn() == this.roundNumber.intValue()).anyMatch(OcrMatch::isSelected)) {
                                          needsCalculation = false;
                                          this.logEvent("100% sure of zone location, no need to calculate");
                                       }

                                       List<OcrMatch> nearbyZones;
                                       // Zone icons found in the matched minimap region are kept
                                       // only where the black-white map is dark, then merged
                                       // exactly as the map-thread zones above.
                                       if (needsCalculation && !(nearbyZones = this.findZonesNear(location.getLocation(), location.getImage(), this.roundNumber, this.ringClosing)).isEmpty()) {
                                          this.playerZones.addAll(nearbyZones);
                                          List<OcrMatch> combined = new ArrayList<>();
                                          combined.addAll(this.playerZones);
                                          combined.addAll(this.minimapZones);
                                          List<OcrMatch> merged;
                                          if (!(merged = this.collectZones(this.roundNumber, combined)).isEmpty()) {
                                             if (!this.zoneCenters.isEmpty()) {
                                                int matched = 0;

                                                for (OcrMatch newZone : merged) {
                                                   for (OcrMatch oldZone : this.zoneCenters) {
                                                      if (Math.floor(newZone.getPosition().x) == Math.floor(oldZone.getPosition().x) && Math.floor(newZone.getPosition().y) == Math.floor(oldZone.getPosition().y)) {
                                                         ++matched;
                                                      }
                                                   }
                                                }

                                                if (matched < merged.size()) {
                                                   String zoneLog = "";

                                                   for (OcrMatch zone : merged) {
                                                      zoneLog = zoneLog + "New Zone Center(x" + zone.getPosition().x + ", y" + zone.getPosition().y + ") ";
                                                   }

                                                   for (OcrMatch zone : this.zoneCenters) {
                                                      zoneLog = zoneLog + "Previous Zone Center(x" + zone.getPosition().x + ", y" + zone.getPosition().y + ") ";
                                                   }

                                                   this.logEvent("Zone Data Updated from MiniMap Data: " + zoneLog);
                                                   this.zoneCenters = merged;
                                                }
                                             } else {
                                                this.logEvent("Minimap Zone Data Found");
                                                this.zoneCenters = merged;
                                             }
                                          }
                                       }
                                    }
                                 } else {
                                    // A rejected jump can still replace the previous point when
                                    // the entry before it is a (0,0) marker and the new score
                                    // beats the previous point's by more than 0.15, for example
                                    // 0.62 against 0.45; otherwise it counts as a miss.
                                    boolean replacedSpawn = false;
                                    if (!this.isDead && this.playerLocations.size() > 3 && this.playerLocations.get(this.playerLocations.size() - 2).getLocation().x == 0.0D && this.playerLocations.get(this.playerLocations.size() - 2).getLocation().y == 0.0D && location.getMatchScore() - this.playerLocations.get(this.playerLocations.size() - 1).getMatchScore() > 0.15D) {
                                       this.playerLocations.remove(this.playerLocations.size() - 1);
                                       this.playerLocations.add(location);
                                       replacedSpawn = true;
                                       this.logEvent("Changing player spawn location due to better data(" + location.getLocation().x + "," + location.getLocation().y + "), Score:" + location.getMatchScore());
                                    }

                                    if (!replacedSpawn) {
                                       this.missedCount = this.missedCount + 1;
                                       this.logEvent("Low confidence, not using data point (" + location.getLocation().x + "," + location.getLocation().y + ") (location to far from previous point), Score:" + location.getMatchScore());
                                    }
                                 }

                                 // Needs at least three points, because removeOutliers reads the
                                 // last three.
                                 if (this.playerLocations.size() >= 3) {
                                    this.removeOutliers();
                                 }
                              } else {
                                 this.missedCount = this.missedCount + 1;
                                 this.logEvent("Low confidence, Not using data point (" + location.getLocation().x + "," + location.getLocation().y + ") (location outside map bounds), Score:" + location.getMatchScore());
                              }

                              this.timings.add(new MatchTracker.StepTimer("Set Location Points"));
                           } else {
                              this.missedCount = this.missedCount + 1;
                              this.logEvent("Low confidence, Not using data point (" + location.getLocation().x + "," + location.getLocation().y + ") (bads score), Score:" + location.getMatchScore());
                           }
                        } else {
                           this.logEvent("Map being played unknown, cannot get location until map recognised");
                        }
                     } else {
                        // Minimap not shown, or a fifth miss: check for death and for signs that
                        // the game has ended.
                        if (!minimapShown) {
                           this.logEvent("No Minimap shown on screen");
                        } else if (this.missedCount >= 5 && this.missedCount % 5 == 0) {
                           this.logEvent("Haven't found minimap in last 5 attempts also checking if have missed game ending");
                           this.missedCount = this.missedCount + 1;
                        }

                        BufferedImage teamPanel = this.frameCropper.cropTeamPanel(frame);
                        // On the first death frame a (0,0) marker is appended so the path shows a
                        // break and later checks know the last point is not a real position.
                        if (this.isPlayerDead(teamPanel)) {
                           if (!this.isDead) {
                              this.isDead = true;
                              this.logEvent("Player Died, Will still get zone data while spectating");
                              MatchResult deathMarker = new MatchResult();
                              deathMarker.setLocation(new Point(0.0D, 0.0D));
                              this.playerLocations.add(deathMarker);
                              this.statusText = "Dead";
                           }

                           this.readTextOnly(teamPanel);
                        }

                        this.timings.add(new MatchTracker.StepTimer("Is Player Dead"));
                        String menuText;
                        // Menu or lobby texts in the team panel end this game's loop.
                        if ((menuText = this.ocrReader.recognize(teamPanel).replace(" ", "").trim()).contains(OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_1_PLAY)) || menuText.contains(OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_2_SEASONAL)) || menuText.contains(OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_4_LOADOUT)) || menuText.contains(OcrEngine.textFor(OcrEngine.GameScreen.LOBBY)) || menuText.contains(OcrEngine.textFor(OcrEngine.GameScreen.LOBBY_FINISHED)) || menuText.contains(OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_5_STORE))) {
                           this.logEvent("In Main menu, stop recording, current game, waiting for next");
                           this.statusText = "In Menu/Lobby";
                           this.running = false;
                        }

                        BufferedImage championBanner = this.frameCropper.cropChampionBanner(frame);
                        String championText;
                        // The champion banner is matched loosely on fragments of the phrase since
                        // OCR often drops letters; a first hit sets squadsLeft to 1.
                        if (containsFuzzy(championText = this.ocrReader.recognize(championBanner), "YOUARETHE") || containsFuzzy(championText, "YOUARE") || containsFuzzy(championText, "ARETHE")) {
                           if (!this.gameEnded) {
                              this.logEvent("YOU ARE THE CHAMPION");
                              this.squadsLeft = 1;
                           }

                           this.logEvent("Game has ended");
                           this.running = false;
                           this.statusText = "In Menu/Lobby";
                        }

                        BufferedImage lootPrompt = this.frameCropper.cropLootPrompt(frame);
                        String lootText;
                        if (containsFuzzy(lootText = this.ocrReader.recognize(lootPrompt), "CHAMPION")) {
                           if (!this.gameEnded) {
                              this.logEvent("YOU ARE THE CHAMPION");
                              this.squadsLeft = 1;
                           }

                           this.logEvent("Game has ended");
                           this.running = false;
                           this.statusText = "In Menu/Lobby";
                        }

                        BufferedImage topLeft = this.frameCropper.cropTopLeft(frame);
                        String topLeftText;
                        // Ranked or map-name text in the top-left region means the next game's
                        // select screen is showing, so the previous game has ended.
                        if ((topLeftText = this.ocrReader.recognize(topLeft)).contains(OcrEngine.textFor(OcrEngine.GameScreen.RANKED)) || containsFuzzy(topLeftText, "STORMPOINT") || containsFuzzy(topLeftText, "WORLD'SEDGE") || containsFuzzy(topLeftText, "BROKENMOON") || containsFuzzy(topLeftText, "OLYMPUS") || containsFuzzy(topLeftText, "KINGSANYON")) {
                           this.logEvent("Detected champ select screen, previous game must have ended");
                           this.running = false;
                           this.statusText = "In Menu/Lobby";
                        }
                     }
                  }
               }
            } else {
               // A null frame skips every step of this iteration; the loop simply tries again
               // after the pacing delay.
               this.logEvent("Error, minimap Image is null, cannot get minimap data from game/stream");
            }

            StringBuilder timingSummary = new StringBuilder();

            // Builds "label: ms | " per step from neighbouring timestamps: GameImage at 1000 and
            // Check Image Ratio at 1040 give "Check Image Ratio: 40 | ".
            for (int step = 1; step < this.timings.size(); ++step) {
               timingSummary.append(this.timings.get(step).label + ": " + (this.timings.get(step).timestamp - this.timings.get(step - 1).timestamp) + " | ");
            }
         }

         // Derives the saved game type with the same priority as buildResult, unless the UI forced
         // one.
         String gameType = "";
         if (this.gameTypeOverride == null) {
            if (this.soloMode) {
               gameType = "Unranked Solo's";
            } else if (this.algsMode != null && this.algsMode) {
               gameType = "ALGS/Customs";
            } else if (this.rankedFlag != null && this.rankedFlag) {
               gameType = "Ranked";
            } else if (this.rankedFlag != null && !this.rankedFlag) {
               gameType = "Unranked";
            }
         } else {
            gameType = this.gameTypeOverride;
         }

         this.logEvent("saving completed game");
         // Runs after every game, including one cut short by stopTracking; saveGame itself skips
         // games with too few positions or no map.
         this.saveGame(this.playerLocations, this.gameStart, stream, this.currentMap, List.copyOf(this.zoneCenters), this.landIndex, this.killHistory, this.squadsLeft, this.beaconPoints, this.rcPoints, this.lootPoints, this.killClips, gameType, this.dropshipLine);
         this.saved = true;
         this.logEvent("Game complete, waiting for next game");
      }

      // The outer loop body ends each pass with saved set to true, so this save runs only when no
      // game pass completed.
      if (!this.saved) {
         String gameType = "";
         if (this.gameTypeOverride == null) {
            if (this.soloMode) {
               gameType = "Unranked Solo's";
            } else if (this.algsMode != null && this.algsMode) {
               gameType = "ALGS/Customs";
            } else if (this.rankedFlag != null && this.rankedFlag) {
               gameType = "Ranked";
            } else if (this.rankedFlag != null && !this.rankedFlag) {
               gameType = "Unranked";
            }
         } else {
            gameType = this.gameTypeOverride;
         }

         this.logEvent("Saving Game");
         this.saveGame(this.playerLocations, this.gameStart, stream, this.currentMap, List.copyOf(this.zoneCenters), this.landIndex, this.killHistory, this.squadsLeft, this.beaconPoints, this.rcPoints, this.lootPoints, this.killClips, gameType, this.dropshipLine);
         this.saved = true;
         this.logEvent("Saving Complete");
      }

      if (this.webDriver != null) {
         this.logEvent("Closing Chrome webdriver");
         this.webDriver.shutdown();
      }

      // Same bounded stop as stopTracking: 5 s to finish, then an interrupt and an unbounded wait.
      if (this.mapThread != null && this.mapThread.isAlive()) {
         this.logEvent("Closing Chrome mapThread");
         this.mapThread.stopRunning();

         try {
            this.mapThread.join(5000L);
            if (this.mapThread.isAlive()) {
               this.mapThread.interrupt();
               this.mapThread.join();
            }
         } catch (InterruptedException ignored) {
         }
      }

      this.logEvent("Ended main process shutting down");
   }

   /**
    * Locates the kill digits by scanning columns. A column is bright when at least a third of its
    * pixels reach the OCR threshold. The first bright block wider than six columns is skipped; the
    * text starts after it and ends once four dark columns follow further bright columns.
    */
   private Integer readKillTotal(BufferedImage image) throws IOException {
      boolean scanning = true;
      int brightRun = 0;
      int textStart = 0;
      int textWidth = 0;
      int darkRun = 0;
      boolean inText = false;
      int threshold = OcrEngine.computeThreshold(image);

      // Scan columns to find the first block of bright text followed by a gap.
      for (int column = 0; column != image.getWidth() && scanning; ++column) {
         int brightPixels = 0;

         for (int row = 0; row < image.getHeight(); ++row) {
            int rgb = image.getRGB(column, row);
            if (toGray(rgb, MatchTracker.ColorMode.LIGHTNESS) >= threshold) {
               ++brightPixels;
            }
         }

         if (brightPixels >= image.getHeight() / 3) {
            ++brightRun;
            inText = true;
            darkRun = 0;
         } else {
            ++darkRun;
            if (brightRun > 6 && textStart == 0) {
               textStart = column + 1;
               inText = false;
            }

            if (inText && textStart > 0 && darkRun > 3) {
               textWidth = column - textStart + 1;
               scanning = false;
            }

            brightRun = 0;
         }
      }

      if (textWidth > 0) {
         BufferedImage textImage = image.getSubimage(textStart, 0, textWidth, image.getHeight());
         OcrResult result;
         // Only OCR confidence above 80 counts; non-numeric text gives null, like no reading at
         // all.
         if ((result = this.ocrReader.recognizeNumber(textImage, this.killHistory.size(), false)).getConfidence() > 80) {
            try {
               return Integer.parseInt(result.getText());
            } catch (NumberFormatException notANumber) {
               return null;
            }
         }
      }

      return null;
   }

   /**
    * Returns null while dead or when the skull cannot be found. The digits sit right after the
    * skull icon: the better of the two skull templates marks its right edge and a slice 1/18 of
    * the damage crop wide is read from there.
    */
   private Integer readKillCount(BufferedImage frame, BufferedImage damageText) throws IOException {
      if (!this.isDead) {
         Mat skull = ImageUtil.toMat(this.skullImage);
         Mat leaderSkull = ImageUtil.toMat(this.leaderSkullImage);
         // Templates are sized to the capture: on a 1920-wide frame the skull is scaled by
         // 1920/1210 ≈ 1.59 and the leader skull by 1920/1600 = 1.2, both to the crop's height.
         double skullScale = frame.getWidth() / 1210.0D;
         double skullWidth = skull.width() * skullScale;
         double skullHeight = damageText.getHeight();
         double leaderScale = frame.getWidth() / 1600.0D;
         double leaderWidth = leaderSkull.width() * leaderScale;
         double leaderHeight = damageText.getHeight();
         Mat scaledSkull = ImageUtil.resizeMat(skull, skullWidth, skullHeight);
         Mat scaledLeaderSkull = ImageUtil.resizeMat(leaderSkull, leaderWidth, leaderHeight);
         MatchResult best = TemplateMatcher.matchBest(scaledSkull, ImageUtil.toMat(damageText));
         MatchResult leaderMatch;
         if ((leaderMatch = TemplateMatcher.matchBest(scaledLeaderSkull, ImageUtil.toMat(damageText))).getMatchScore() > best.getMatchScore()) {
            best = leaderMatch;
         }

         int numberStart = Double.valueOf(best.getLocation().x + best.getImage().width()).intValue();
         // For a 900 px damage crop the digit slice is 50 px; if it would run past the crop's
         // right edge, nothing is read.
         int numberWidth = damageText.getWidth() / 18;
         if (best.getMatchScore() > 0.55D && numberStart + numberWidth < damageText.getWidth()) {
            BufferedImage numberImage = damageText.getSubimage(numberStart, 0, numberWidth, damageText.getHeight());
            OcrResult result;
            if ((result = this.ocrReader.recognizeNumber(numberImage, this.killHistory.size(), false)).getConfidence() > 80) {
               try {
                  return Integer.parseInt(result.getText());
               } catch (NumberFormatException notANumber) {
                  return null;
               }
            }
         }
      }

      return null;
   }

   /**
    * Needs more than two positions and a known map, otherwise returns null without saving. The
    * values are stored through Match setters whose names differ from what they carry (final squads
    * into setFrameCount, land index into setRating, beacons into setKillLocations, rc points into
    * setDeathLocations, loot into setDropLocations, game type into setNotes, dropship line into
    * setSettings); readers of saved matches rely on this mapping.
    */
   private Match saveGame(List<MatchResult> locations, Date startTime, String stream, MapName map, List<OcrMatch> zones, Integer landPoint, List<Integer> kills, int finalSquads, Set<Point> beacons, Set<Point> rcs, Set<Point> loot, List<String> clips, String gameType, Segment line) throws IOException {
      if (locations.size() > 2 && map != null) {
         this.logEvent("Saving game results to file");
         // A game that did not end in a win (more than one squad left) gets a (0,0) end marker
         // unless the last point already has a zero coordinate; it is appended to playerLocations,
         // which both callers pass as locations, so it is saved.
         if (finalSquads > 1 && this.playerLocations.get(this.playerLocations.size() - 1).getLocation().x != 0.0D && this.playerLocations.get(this.playerLocations.size() - 1).getLocation().y != 0.0D) {
            MatchResult endMarker = new MatchResult();
            endMarker.setLocation(new Point(0.0D, 0.0D));
            this.playerLocations.add(endMarker);
         }

         // Duration runs from gameStart to the moment of saving, so it includes any time spent on
         // end screens.
         long duration = (new Date()).getTime() - startTime.getTime();
         Match match = new Match();
         match.setDate(startTime);
         if (!stream.isEmpty()) {
            match.setStreamName(WebDriverUtil.parseStreamUrl(stream).getStreamPath());
         }

         match.setDurationMillis(duration);
         List<PositionSample> positions = new ArrayList<>();

         for (MatchResult location : locations) {
            PositionSample sample = new PositionSample();
            sample.setPosition(location.getLocation());
            positions.add(sample);
         }

         match.setPositions(positions);
         match.setMap(map);
         match.setTimestamps(kills);
         match.setFrameCount(finalSquads);
         match.setSlot(0);
         match.setHighlights(ApexMapMatcher.separateOverlaps(zones));
         match.setRating(landPoint);
         match.setKillLocations(beacons);
         match.setDeathLocations(rcs);
         match.setDropLocations(loot);
         match.setClipNames(clips);
         match.setNotes(gameType);
         match.setSettings(line);
         // For live reports the match is posted as JSON to the local orchestrator with 5 s connect
         // and read timeouts; reading the response code completes the request. Any failure is
         // printed and ignored so the file save below still happens.
         if (this.reportToOrchestrator) {
            try {
               URL url = new URL("http://localhost:8080/api/savegame");
               HttpURLConnection connection = (HttpURLConnection) url.openConnection();
               connection.setRequestMethod("POST");
               connection.setRequestProperty("Content-Type", "application/json; utf-8");
               connection.setRequestProperty("Accept", "application/json");
               connection.setDoOutput(true);
               connection.setConnectTimeout(5000);
               connection.setReadTimeout(5000);
               ObjectMapper mapper = new ObjectMapper();
               String json = mapper.writeValueAsString(match);

               try (OutputStream outputStream = connection.getOutputStream()) {
                  byte[] bytes = json.getBytes("utf-8");
                  outputStream.write(bytes, 0, bytes.length);
               }

               int responseCode = connection.getResponseCode();
               System.out.println("Response Code: " + responseCode);
            } catch (Exception failure) {
               System.out.println("Failed to call orchestrator for save, catch and don't fail");
            }
         }

         SaveFileUtil.saveMatch(match);
         return match;
      } else {
         return null;
      }
   }

   /**
    * Rejects a jump that is too far from the previous point in the same history. Either axis over
    * the limit rejects the point; an empty history or a (0,0) marker as the last entry always
    * accepts.
    */
   private boolean isPlausibleLocation(MatchResult candidate) {
      List<MatchResult> history;
      if (!this.isDead) {
         history = this.playerLocations;
      } else {
         history = this.spectatePoints;
      }

      if (history.isEmpty()) {
         return true;
      } else if (history.get(history.size() - 1).getLocation().x == 0.0D && history.get(history.size() - 1).getLocation().y == 0.0D) {
         return true;
      } else {
         double deltaX = 0.0D;
         double deltaY = 0.0D;
         if (!history.isEmpty()) {
            deltaX = Math.abs(candidate.getLocation().x - history.get(history.size() - 1).getLocation().x);
            deltaY = Math.abs(candidate.getLocation().y - history.get(history.size() - 1).getLocation().y);
         }

         // The limit in map pixels: 150 in rounds 5 and 6, 350 before, 500 when dead or after more
         // than 10 misses, and 1000 before landing or after more than 20 misses. Later rules
         // override earlier ones: round 3, landed, no misses gives 350, so a 400 px jump is
         // rejected.
         int maxDistance = 150;
         if (this.roundNumber < 5) {
            maxDistance = 350;
         }

         if (this.isDead || this.missedCount > 10) {
            maxDistance = 500;
         }

         if (!this.hasLanded || this.missedCount > 20) {
            maxDistance = 1000;
         }

         return !(deltaX > maxDistance) && !(deltaY > maxDistance);
      }
   }

   /**
    * Removes the middle of the last three points when it stands apart from both neighbours, which
    * lie close to each other. The y axis is checked only when the x distance from the first to the
    * third point is above 5 and the x test fails.
    */
   private void removeOutliers() {
      double lastStepX = Math.abs(this.playerLocations.get(this.playerLocations.size() - 1).getLocation().x - this.playerLocations.get(this.playerLocations.size() - 2).getLocation().x);
      double lastStepY = Math.abs(this.playerLocations.get(this.playerLocations.size() - 1).getLocation().y - this.playerLocations.get(this.playerLocations.size() - 2).getLocation().y);
      double previousStepX = Math.abs(this.playerLocations.get(this.playerLocations.size() - 2).getLocation().x - this.playerLocations.get(this.playerLocations.size() - 3).getLocation().x);
      double previousStepY = Math.abs(this.playerLocations.get(this.playerLocations.size() - 2).getLocation().y - this.playerLocations.get(this.playerLocations.size() - 3).getLocation().y);
      double skipStepX = Math.abs(this.playerLocations.get(this.playerLocations.size() - 1).getLocation().x - this.playerLocations.get(this.playerLocations.size() - 3).getLocation().x);
      double skipStepY = Math.abs(this.playerLocations.get(this.playerLocations.size() - 1).getLocation().y - this.playerLocations.get(this.playerLocations.size() - 3).getLocation().y);
      // Example: x values 100, 300, 110 give a skip of 10 and steps of 190 and 200, both at least
      // 20, so the 300 point is removed. A middle point with a zero coordinate is kept since it
      // may be a marker.
      if (skipStepX > 5.0D) {
         if (lastStepX >= skipStepX * 2.0D && previousStepX >= skipStepX * 2.0D) {
            if (this.playerLocations.get(this.playerLocations.size() - 2).getLocation().x != 0.0D && this.playerLocations.get(this.playerLocations.size() - 2).getLocation().y != 0.0D) {
               this.logEvent("Outlier point removed");
               this.playerLocations.remove(this.playerLocations.size() - 2);
            }
         } else if (lastStepY >= skipStepY * 2.0D && previousStepY >= skipStepY * 2.0D && this.playerLocations.get(this.playerLocations.size() - 2).getLocation().x != 0.0D && this.playerLocations.get(this.playerLocations.size() - 2).getLocation().y != 0.0D) {
            this.playerLocations.remove(this.playerLocations.size() - 2);
            this.logEvent("Outlier point removed");
         }

      }
   }

   /**
    * Detects zone icons in the matched minimap image for the given round and keeps those that
    * keepDarkCandidates accepts around the player's position on the black-white map; with no icons
    * detected it returns an empty list.
    */
   private List<OcrMatch> findZonesNear(Point position, Mat image, int round, boolean closing) {
      List<OcrMatch> detected = this.mapFinder.detectIcons(image, round, closing);
      List<OcrMatch> zones = new ArrayList<>();
      if (!detected.isEmpty()) {
         zones = ApexMapMatcher.keepDarkCandidates(position.x, position.y, image, detected, zones, this.mapImage);
      }

      return zones;
   }

   /**
    * The number is read from the left part of the crop: width/4.5 for English, width/3 for
    * Japanese, so 100 or 150 px of a 450 px crop. The current squadsLeft is passed to the OCR as
    * its reference value. Any failure, including non-numeric text, gives null.
    */
   private Integer readNumberFromImage(BufferedImage image) {
      try {
         BufferedImage numberImage = image.getSubimage(0, 0, Double.valueOf(image.getWidth() / 4.5D).intValue(), image.getHeight());
         if (this.language == MatchTracker.Language.JAPANESE) {
            numberImage = image.getSubimage(0, 0, image.getWidth() / 3, image.getHeight());
         }

         OcrResult result = this.ocrReader.recognizeNumber(numberImage, this.squadsLeft, true);
         return Integer.parseInt(result.getText());
      } catch (Exception failure) {
         return null;
      }
   }

   /**
    * Unranked squads count: the same alternate crops that isUnrankedFromSquads reads, or the
    * spectator portrait crops while dead.
    */
   private Integer readSquadsLeft(BufferedImage frame, boolean spectating) {
      BufferedImage crop;
      if (spectating) {
         if (this.language == MatchTracker.Language.JAPANESE) {
            crop = this.frameCropper.cropLegendPortraitAlt(frame);
         } else {
            crop = this.frameCropper.cropLegendPortrait(frame);
         }
      } else if (this.language == MatchTracker.Language.JAPANESE) {
         crop = this.frameCropper.cropAbilityBarAlt(frame);
      } else {
         crop = this.frameCropper.cropWeaponSlotAlt(frame);
      }

      return this.readNumberFromImage(crop);
   }

   /**
    * Ranked squads count: the same main crops that isRankedFromSquads reads, or the ranked
    * spectator portrait crops while dead.
    */
   private Integer readSquadsLeftAlt(BufferedImage frame, boolean spectating) {
      BufferedImage crop;
      if (spectating) {
         if (this.language == MatchTracker.Language.JAPANESE) {
            crop = this.frameCropper.cropLegendPortraitRankedAlt(frame);
         } else {
            crop = this.frameCropper.cropLegendPortraitRanked(frame);
         }
      } else if (this.language == MatchTracker.Language.JAPANESE) {
         crop = this.frameCropper.cropAbilityBar(frame);
      } else {
         crop = this.frameCropper.cropWeaponSlot(frame);
      }

      return this.readNumberFromImage(crop);
   }

   private MinimapHit matchZoomFor(BufferedImage minimap, MapName map, BufferedImage fullMap) throws IOException {
      return this.matchZoomLevel(ImageUtil.toMat(minimap), map, fullMap, false);
   }

   /**
    * Reads the compass heading in degrees from the timer crop and rotates the minimap by it into
    * an expanded image. Within 5 degrees of north (0-5 or 355 and above) it returns null unless
    * forceRotate is true; unreadable text also gives null.
    */
   private Mat alignRotation(Mat minimap, BufferedImage compassImage, Boolean forceRotate) throws IOException {
      OcrEngine.computeThreshold(compassImage);
      OcrResult reading = this.ocrReader.recognizeNumber(compassImage, 0, false);

      try {
         System.out.println("rotation value read:" + reading.getText() + " | confidence:" + reading.getConfidence() + " | threshold: " + reading.getThreshold());
         ApexMapMatcher.toBufferedImage(minimap);
         int angle;
         if (((angle = Integer.parseInt(reading.getText())) <= 5 || angle >= 355) && (forceRotate == null || !forceRotate)) {
            return null;
         }

         new ApexMapMatcher();
         BufferedImage minimapImage = ApexMapMatcher.toBufferedImage(minimap);
         BufferedImage rotatedImage = ImageUtil.rotateExpanded(minimapImage, angle);
         return ImageUtil.toMat(rotatedImage);
      } catch (Exception failure) {
         return null;
      }
   }

   private Mat alignRotationDefault(Mat minimap, BufferedImage compassImage) throws IOException {
      return this.alignRotation(minimap, compassImage, null);
   }

   /**
    * Tries the minimap at zoom 1.0, 1.27 and 1.4 and returns the best match with its zoom in
    * MinimapHit.score. A match off a black map pixel scores 0. Only a strictly highest score picks
    * 1.0 or 1.27, so ties and all-zero results return the 1.4 match: scores 0.5, 0.5 and 0.3
    * return the 0.3 match.
    */
   private MinimapHit matchZoomLevel(Mat minimap, MapName map, BufferedImage fullMap, boolean rotated) throws IOException {
      Mat fullMapMat = ImageUtil.toMat(fullMap);
      MatchResult unused = new MatchResult();
      unused.setMatchScore(0.0D);
      Mat zoomNormal = scaleMinimap(map, minimap, 1.0D);
      Mat zoomMedium = scaleMinimap(map, minimap, 1.27D);
      Mat zoomLarge = scaleMinimap(map, minimap, 1.4D);
      // While the map is unknown each candidate is checked against its own black-white image
      BufferedImage blackWhite = this.mapImage;
      if (blackWhite == null) {
         blackWhite = ImageUtil.loadImage(map.getBlackWhiteImage());
      }

      MatchResult normalMatch;
      if (!isOnBlackPixel(normalMatch = this.zoneDetector.matchWeighted(zoomNormal, fullMapMat, null, rotated, false, this.zoneCenters), blackWhite)) {
         normalMatch.setMatchScore(0.0D);
      }

      MatchResult mediumMatch;
      if (!isOnBlackPixel(mediumMatch = this.zoneDetector.matchWeighted(zoomMedium, fullMapMat, null, rotated, false, this.zoneCenters), blackWhite)) {
         mediumMatch.setMatchScore(0.0D);
      }

      MatchResult largeMatch;
      if (!isOnBlackPixel(largeMatch = this.zoneDetector.matchWeighted(zoomLarge, fullMapMat, null, rotated, false, this.zoneCenters), blackWhite)) {
         largeMatch.setMatchScore(0.0D);
      }

      if (normalMatch.getMatchScore() > mediumMatch.getMatchScore() && normalMatch.getMatchScore() > largeMatch.getMatchScore()) {
         return new MinimapHit(normalMatch, 1.0D);
      } else if (mediumMatch.getMatchScore() > normalMatch.getMatchScore() && mediumMatch.getMatchScore() > largeMatch.getMatchScore()) {
         return new MinimapHit(mediumMatch, 1.27D);
      } else {
         return new MinimapHit(largeMatch, 1.4D);
      }
   }

   /**
    * Resizes the minimap to a square of the map's base size times zoom, truncated: Olympus at 1.27
    * is 313 × 1.27 = 397.51, so 397 px. A map missing from this list gives null.
    */
   private static Mat scaleMinimap(MapName map, Mat minimap, Double zoom) {
      if (MapName.STORMPOINT.equals(map)) {
         int size = Double.valueOf(274.0D * zoom).intValue();
         return ImageUtil.resizeMat(minimap, size, size);
      } else if (MapName.STORMPOINT_19.equals(map)) {
         int size = Double.valueOf(274.0D * zoom).intValue();
         return ImageUtil.resizeMat(minimap, size, size);
      } else if (MapName.OLYMPUS.equals(map)) {
         int size = Double.valueOf(313.0D * zoom).intValue();
         return ImageUtil.resizeMat(minimap, size, size);
      } else if (MapName.WORLDSEDGE.equals(map)) {
         int size = Double.valueOf(315.0D * zoom).intValue();
         return ImageUtil.resizeMat(minimap, size, size);
      } else if (MapName.BROKENMOON.equals(map)) {
         int size = Double.valueOf(332.0D * zoom).intValue();
         return ImageUtil.resizeMat(minimap, size, size);
      } else if (MapName.KINGSCANYON.equals(map)) {
         int size = Double.valueOf(340.0D * zoom).intValue();
         return ImageUtil.resizeMat(minimap, size, size);
      } else if (MapName.DISTRICT.equals(map)) {
         int size = Double.valueOf(330.0D * zoom).intValue();
         return ImageUtil.resizeMat(minimap, size, size);
      } else {
         return null;
      }
   }

   /**
    * Tries the minimap against every map, unrotated unless rotation is known to be on, and rotated
    * unless it is known to be off, keeping the best score that lands on black in that map's
    * black-white image. The winner also fixes zoom and rotation.
    */
   private void resolveMap(BufferedImage minimap, BufferedImage frame) throws IOException {
      this.logEvent("Current Map Unknown, attempting to resolve map being played, this can take some time");
      ImageUtil.toMat(minimap);
      MatchResult bestResult = new MatchResult();
      bestResult.setMatchScore(0.0D);
      bestResult.setLocation(new Point(0.0D, 0.0D));
      MapName bestMap = null;
      Boolean bestRotated = false;
      Double bestZoom = 1.0D;
      BufferedImage bestMinimapImage = null;
      BufferedImage bestBlackWhiteImage = null;

      for (MapName candidate : MapName.values()) {
         BufferedImage candidateImage = ImageUtil.loadImage(candidate.getImage());
         BufferedImage candidateBlackWhite = ImageUtil.loadImage(candidate.getBlackWhiteImage());
         MinimapHit hit;
         if ((this.minimapRotated == null || !this.minimapRotated) && (hit = this.matchZoomFor(minimap, candidate, candidateImage)).location.getMatchScore() > bestResult.getMatchScore() && isOnBlackPixel(hit.location, candidateBlackWhite)) {
            bestZoom = hit.score;
            bestResult = hit.location;
            bestMap = candidate;
            bestRotated = false;
            bestMinimapImage = candidateImage;
            bestBlackWhiteImage = candidateBlackWhite;
         }

         if (this.minimapRotated == null || this.minimapRotated) {
            BufferedImage compassImage = this.frameCropper.cropTimer(frame);
            Mat minimapMat = ImageUtil.toMat(minimap);
            Mat rotatedMat;
            MinimapHit rotatedHit;
            if ((rotatedMat = this.alignRotation(minimapMat, compassImage, null)) != null && (rotatedHit = this.matchZoomLevel(rotatedMat, candidate, candidateImage, true)).location.getMatchScore() > bestResult.getMatchScore() && isOnBlackPixel(rotatedHit.location, candidateBlackWhite)) {
               bestZoom = rotatedHit.score;
               bestResult = rotatedHit.location;
               bestMap = candidate;
               bestRotated = true;
               bestMinimapImage = candidateImage;
               bestBlackWhiteImage = candidateBlackWhite;
            }
         }
      }

      // A lower score is accepted when the same map was already the best guess last time.
      if (!(bestResult.getMatchScore() >= 0.6D) && (this.guessedMap == null || this.guessedMap != bestMap)) {
         if (bestMap != null) {
            this.guessedMap = bestMap;
            this.logEvent("Attempted to detect map but not high enough confidence yet, map:" + bestMap.getDisplayName() + " with score: " + bestResult.getMatchScore());
            return;
         }

         this.logEvent("Need to collect more map data to detect map being played");
         return;
      }

      if (bestRotated) {
         this.minimapRotated = true;
         this.logEvent("minimap Rotation is on");
      } else {
         this.minimapRotated = false;
         this.logEvent("minimap Rotation is off");
      }

      this.zoomLevel = bestZoom;
      this.logEvent("minimap zoom level detected at: " + bestZoom);
      this.currentMap = bestMap;
      this.mapImage = bestBlackWhiteImage;
      this.minimapImage = bestMinimapImage;
      if (this.mapThread != null) {
         this.mapThread.setMapImage(this.minimapImage);
      }

      this.logEvent("map detected as: " + bestMap.getDisplayName() + " with score: " + bestResult.getMatchScore());
   }

   /**
    * Scales the image to 1024x1024 before ring detection, so the results are in that coordinate
    * space.
    */
   private List<OcrMatch> findZonesInImage(BufferedImage image, int round, boolean closing) throws IOException {
      Mat resized = ImageUtil.resizeMat(ImageUtil.toMat(image), 1024.0D, 1024.0D);
      return this.mapFinder.detectRings(resized, round, closing);
   }

   /**
    * Merges candidates into one zone per round up to the current round, at most five, each with
    * its own radius (outer for 1 through centre for 5); a round with no merge result is left out,
    * so indexes do not match round numbers.
    */
   private List<OcrMatch> collectZones(int round, List<OcrMatch> candidates) {
      List<OcrMatch> zones = new ArrayList<>();
      OcrMatch zone1;
      if (round > 0 && (zone1 = this.mapFinder.mergeCandidates(candidates, 1, this.mapFinder.getOuterRadius(), round)) != null) {
         zones.add(zone1);
      }

      OcrMatch zone2;
      if (round >= 2 && (zone2 = this.mapFinder.mergeCandidates(candidates, 2, this.mapFinder.getMidRadius(), round)) != null) {
         zones.add(zone2);
      }

      OcrMatch zone3;
      if (round >= 3 && (zone3 = this.mapFinder.mergeCandidates(candidates, 3, this.mapFinder.getInnerRadius(), round)) != null) {
         zones.add(zone3);
      }

      OcrMatch zone4;
      if (round >= 4 && (zone4 = this.mapFinder.mergeCandidates(candidates, 4, this.mapFinder.getCoreRadius(), round)) != null) {
         zones.add(zone4);
      }

      OcrMatch zone5;
      if (round >= 5 && (zone5 = this.mapFinder.mergeCandidates(candidates, 5, this.mapFinder.getCenterRadius(), round)) != null) {
         zones.add(zone5);
      }

      return zones;
   }

   /**
    * Drops a 20 px border from the image after scaling it to 2048x2048, then matches it against
    * the reference; a score above 0.4 counts as present and a null reference always gives false.
    */
   private Boolean isMinimapPresent(BufferedImage image, BufferedImage reference) throws IOException {
      if (reference != null) {
         Mat imageMat = ImageUtil.toMat(image);
         Mat resized = ImageUtil.resizeMat(imageMat, 2048.0D, 2048.0D);
         BufferedImage inner = ApexMapMatcher.toBufferedImage(resized).getSubimage(20, 20, resized.width() - 40, resized.height() - 40);
         Mat referenceMat = ImageUtil.toMat(reference);
         MatchResult result;
         if ((result = this.zoneDetector.matchWeighted(ImageUtil.toMat(inner), referenceMat, null, false, false, null)).getMatchScore() > 0.4D) {
            return true;
         }
      }

      return false;
   }

   /**
    * First tries the round digit: OCR confidence above 72 and text of exactly 1 to 6 gives that
    * round, not closing. Otherwise the closing text is read from a separate crop, and if it
    * matches, the first digit found decides the round, or the final-round text gives 6; with no
    * match it returns null.
    */
   private MatchTracker.RoundInfo readRoundNumber(BufferedImage frame) throws TesseractException, IOException {
      BufferedImage roundImage;
      if (!this.isDead) {
         roundImage = this.frameCropper.cropPingIndicator(frame);
      } else {
         roundImage = this.frameCropper.cropPingIndicatorAlt(frame);
      }

      OcrResult result;
      if ((result = this.ocrReader.recognizeNumber(roundImage, this.roundNumber, false)).getConfidence() > 72) {
         if (result.getText().equals("1")) {
            return new RoundInfo(1, false);
         }

         if (result.getText().equals("2")) {
            return new RoundInfo(2, false);
         }

         if (result.getText().equals("3")) {
            return new RoundInfo(3, false);
         }

         if (result.getText().equals("4")) {
            return new RoundInfo(4, false);
         }

         if (result.getText().equals("5")) {
            return new RoundInfo(5, false);
         }

         if (result.getText().equals("6")) {
            return new RoundInfo(6, false);
         }
      }

      BufferedImage closingImage;
      if (!this.isDead) {
         closingImage = this.frameCropper.cropHealthText(frame);
      } else if (this.streamSixteenByTen != null && this.streamSixteenByTen) {
         closingImage = ApexHudCropper.cropRespawnTimerAlt(frame);
      } else {
         closingImage = this.frameCropper.cropRespawnTimer(frame);
      }

      // A vertical bar is counted as the digit 1 so that a misread "1" still gives a round number.
      String text = this.ocrReader.recognize(closingImage).replaceAll("\\|", "1");
      boolean closing = false;
      // English uses the fuzzy match; Japanese only needs two shared characters. Digits are tested
      // in order, so text holding both 1 and 2 returns round 1.
      if (this.language == MatchTracker.Language.ENGLISH) {
         if (containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.ROUND_CLOSING_pt1)) || containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.ROUND_CLOSING_pt2))) {
            closing = true;
         }
      } else if (this.language == MatchTracker.Language.JAPANESE && (sharesLetters(text, OcrEngine.textFor(OcrEngine.GameScreen.ROUND_CLOSING_pt1)) || sharesLetters(text, OcrEngine.textFor(OcrEngine.GameScreen.ROUND_CLOSING_pt2)))) {
         closing = true;
      }

      if (closing) {
         if (text.contains("1")) {
            return new RoundInfo(1, true);
         }

         if (text.contains("2")) {
            return new RoundInfo(2, true);
         }

         if (text.contains("3")) {
            return new RoundInfo(3, true);
         }

         if (text.contains("4")) {
            return new RoundInfo(4, true);
         }

         if (text.contains("5")) {
            return new RoundInfo(5, true);
         }

         if (text.contains("6")) {
            return new RoundInfo(6, true);
         }

         if (containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.FINAL_ROUND))) {
            return new RoundInfo(6, true);
         }
      }

      return null;
   }

   // Matches the needle in the haystack, tolerating a single wrong or missing character.
   private static boolean containsFuzzy(String haystack, String needle) {
      if (haystack.contains(needle)) {
         return true;
      } else {
         int index = 0;
         boolean skipped = false;
         boolean matching = false;

         for (int i = 0; i < haystack.length(); ++i) {
            char c = haystack.charAt(i);
            if (!matching) {
               if (String.valueOf(c).equalsIgnoreCase(String.valueOf(needle.charAt(index)))) {
                  matching = true;
               } else if (index + 1 < needle.length() - 1 && String.valueOf(c).equalsIgnoreCase(String.valueOf(needle.charAt(index + 1)))) {
                  matching = true;
                  skipped = true;
                  ++index;
               }
            }

            if (matching) {
               if (String.valueOf(c).equalsIgnoreCase(String.valueOf(needle.charAt(index)))) {
                  ++index;
               } else if (!skipped) {
                  ++index;
                  skipped = true;
               } else {
                  matching = false;
                  index = 0;
               }
            }

            if (index == needle.length()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Reads the ranked squads crop. Japanese text only needs two characters shared with the squads
    * text; English needs a fuzzy match. A players-left match also counts as ranked and sets solo
    * mode as a side effect.
    */
   private boolean isRankedFromSquads(BufferedImage frame) throws TesseractException {
      BufferedImage crop;
      if (this.language == MatchTracker.Language.JAPANESE) {
         crop = this.frameCropper.cropAbilityBar(frame);
      } else {
         crop = this.frameCropper.cropWeaponSlot(frame);
      }

      String text = this.ocrReader.recognize(crop).replace(" ", "").trim();
      String squadsLeftText = OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT);
      if (this.language == MatchTracker.Language.JAPANESE) {
         return sharesLetters(text, squadsLeftText);
      } else if (containsFuzzy(text, squadsLeftText)) {
         return true;
      } else if (containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.PLAYERSLEFT))) {
         this.soloMode = true;
         this.logEvent("Solo's game mode detected");
         return true;
      } else {
         return false;
      }
   }

   /**
    * True once two characters of a, repeats included, appear anywhere in b; "ab" against "bar" is
    * true, while text of fewer than two characters is always false.
    */
   private static boolean sharesLetters(String a, String b) {
      int matches = 0;

      for (int i = 0; i < a.length(); ++i) {
         if (b.indexOf(a.charAt(i)) != -1 && ++matches >= 2) {
            return true;
         }
      }

      return false;
   }

   /**
    * The same test as isRankedFromSquads on the unranked (alternate) crops, with the same solo
    * side effect.
    */
   private boolean isUnrankedFromSquads(BufferedImage frame) throws TesseractException {
      BufferedImage crop;
      if (this.language == MatchTracker.Language.JAPANESE) {
         crop = this.frameCropper.cropAbilityBarAlt(frame);
      } else {
         crop = this.frameCropper.cropWeaponSlotAlt(frame);
      }

      String text = this.ocrReader.recognize(crop).replace(" ", "").trim();
      String squadsLeftText = OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT);
      if (this.language == MatchTracker.Language.JAPANESE) {
         return sharesLetters(text, squadsLeftText);
      } else if (containsFuzzy(text, squadsLeftText)) {
         return true;
      } else if (containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.PLAYERSLEFT))) {
         this.soloMode = true;
         this.logEvent("Solo's game mode detected");
         return true;
      } else {
         return false;
      }
   }

   /**
    * A confident OCR word containing "%" is taken as the landing indicator.
    */
   private boolean hasLandedPercent(BufferedImage image) throws IOException {
      OcrResult result;
      return (result = this.ocrReader.recognizeWord(image)).getConfidence() > 80 && StringUtils.containsIgnoreCase(result.getText(), "%");
   }

   /**
    * With no language known, OCR is switched to English before reading, and it stays that way for
    * later calls.
    */
   private boolean isMainMenu(BufferedImage image) throws TesseractException {
      if (this.language == null) {
         this.ocrReader.useEnglish();
      }

      String text = this.ocrReader.recognize(image).replace(" ", "").trim();
      return containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_1_PLAY)) || containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_2_SEASONAL)) || containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_4_LOADOUT)) || containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.LOBBY)) || containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.LOBBY_FINISHED)) || containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_5_STORE));
   }

   private boolean isPlayerDead(BufferedImage image) throws TesseractException {
      String text = this.ocrReader.recognize(image).replace(" ", "").trim();
      return containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.PLAYER_DEAD_1)) || containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.PLAYER_DEAD_2));
   }

   /**
    * Runs OCR on the image and always returns false.
    */
   private boolean readTextOnly(BufferedImage image) throws TesseractException {
      this.ocrReader.recognize(image).replace(" ", "").trim();
      return false;
   }

   /**
    * Switches the shared OCR engine to English as a side effect; later reads use English until
    * another switch.
    */
   private boolean isSquadLeftEnglish(BufferedImage image) throws TesseractException {
      this.ocrReader.useEnglish();
      String text = this.ocrReader.recognize(image).replace(" ", "").trim();
      if (containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT))) {
         return true;
      } else if (containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.PLAYERSLEFT))) {
         this.soloMode = true;
         this.logEvent("Solo's game mode detected");
         return true;
      } else {
         return false;
      }
   }

   /**
    * Switches the shared OCR engine to Japanese as a side effect; later reads use Japanese until
    * another switch.
    */
   private boolean isSquadLeftJapanese(BufferedImage image) throws TesseractException {
      this.ocrReader.useJapanese();
      String text = this.ocrReader.recognize(image).replace(" ", "").trim();
      if (containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT))) {
         return true;
      } else if (containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.PLAYERSLEFT))) {
         this.soloMode = true;
         this.logEvent("Solo's game mode detected");
         return true;
      } else {
         return false;
      }
   }

   /**
    * Any of the three dropship prompts (ping, suggest, launch) counts; switches OCR to English.
    */
   private boolean isDropshipEnglish(BufferedImage image) throws TesseractException, IOException {
      this.ocrReader.useEnglish();
      String text = this.ocrReader.recognize(image);
      if (!containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.PING)) && !containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.SUGGEST)) && !containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.LAUNCH))) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Same prompts in Japanese, read from the header crop; switches OCR to Japanese.
    */
   private boolean isDropshipJapanese(BufferedImage image) throws TesseractException {
      this.ocrReader.useJapanese();
      String text = this.ocrReader.recognize(image);
      if (!containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.PING)) && !containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.SUGGEST)) && !containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.LAUNCH))) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Names are checked in this order and the first fuzzy match wins; no name gives null.
    */
   private MapName detectMapName(BufferedImage frame) throws TesseractException {
      BufferedImage topLeft = this.frameCropper.cropTopLeft(frame);
      String text = this.ocrReader.recognize(topLeft);
      if (containsFuzzy(text, "STORMPOINT")) {
         return MapName.STORMPOINT;
      } else if (containsFuzzy(text, "WORLD'SEDGE")) {
         return MapName.WORLDSEDGE;
      } else if (containsFuzzy(text, "BROKENMOON")) {
         return MapName.BROKENMOON;
      } else if (containsFuzzy(text, "OLYMPUS")) {
         return MapName.OLYMPUS;
      } else if (containsFuzzy(text, "KINGSCANYON")) {
         return MapName.KINGSCANYON;
      } else {
         return containsFuzzy(text, "DISTRICT") ? MapName.DISTRICT : null;
      }
   }

   /**
    * With no language known, reads in English; the ranked text in the top-left region means a
    * ranked lobby.
    */
   private boolean isRankedLobby(BufferedImage frame) throws TesseractException {
      BufferedImage topLeft = this.frameCropper.cropTopLeft(frame);
      if (this.language == null) {
         this.ocrReader.useEnglish();
      }

      String text = this.ocrReader.recognize(topLeft);
      return containsFuzzy(text, OcrEngine.textFor(OcrEngine.GameScreen.RANKED));
   }

   /**
    * A lost web driver session stops both loops, but this frame is still captured. A non-empty
    * source or a non-local game uses the driver; a local game captures the game's window by title
    * with the Robot.
    */
   private BufferedImage captureImage(boolean localGame, String source) throws IOException, InterruptedException, TimeoutException {
      if (this.webDriver != null && !this.webDriver.isSessionAlive()) {
         this.active = false;
         this.running = false;
         System.out.println("Chrome no longer running, likely closed by user, terminating session...");
      }

      BufferedImage image;
      if (StringUtils.isNotEmpty(source)) {
         image = this.webDriver.captureVideoFrame();
      } else {
         if (localGame) {
            ScreenshotUtil.WindowInfo gameWindow = this.screenshotter.getSpecificWindow("Apex Legends");
            // Window size from its screen rectangle.
            int width = gameWindow.rect.right - gameWindow.rect.left;
            int height = gameWindow.rect.bottom - gameWindow.rect.top;
            // Windowed mode adds a border and title bar that are trimmed off.
            return isWideScreen(width, height) ? this.robot.createScreenCapture(new Rectangle(gameWindow.rect.left, gameWindow.rect.top, width, height)) : this.robot.createScreenCapture(new Rectangle(gameWindow.rect.left + 10, gameWindow.rect.top + 33, width - 20, height - 43));
         }

         image = this.webDriver.captureVideoFrame();
      }

      return image;
   }

   /**
    * Non-live capture: a null source means only a local game uses the window capture, otherwise
    * the web driver.
    */
   private BufferedImage captureFrame(boolean localGame) throws IOException, InterruptedException, TimeoutException {
      return this.captureImage(localGame, null);
   }

   /**
    * Example: 1920x1080 gives 1.7778 and matches; 1366x768 gives 1.7786, also within the 0.01
    * tolerance.
    */
   private static boolean isSixteenByNine(BufferedImage image) {
      if (image == null) {
         throw new IllegalArgumentException("Image cannot be null");
      } else {
         double ratio = (double)image.getWidth() / image.getHeight();
         return approxRatio(ratio, 1.7777777777777777D);
      }
   }

   /**
    * True for sizes within 0.01 of 16:9 or 16:10, such as 1920x1080 or 1680x1050.
    */
   public static boolean isWideScreen(int width, int height) {
      double ratio = (double)width / height;
      boolean sixteenByNine = approxRatio(ratio, 1.7777777777777777D);
      boolean sixteenByTen = approxRatio(ratio, 1.6D);
      return sixteenByNine || sixteenByTen;
   }

   private static boolean isSixteenByTen(BufferedImage image) {
      if (image == null) {
         throw new IllegalArgumentException("Image cannot be null");
      } else {
         double ratio = (double)image.getWidth() / image.getHeight();
         return approxRatio(ratio, 1.6D);
      }
   }

   /**
    * Absolute tolerance of 0.01 on the width/height ratio.
    */
   private static boolean approxRatio(double actual, double expected) {
      return Math.abs(actual - expected) < 0.01D;
   }

   /**
    * Coordinates are truncated to ints and must lie strictly inside the image; the edge row and
    * column 0 are rejected, and only exact black (RGB 0,0,0) passes.
    */
   private static boolean isOnBlackPixel(MatchResult result, BufferedImage image) {
      int x = Double.valueOf(result.getLocation().x).intValue();
      int y = Double.valueOf(result.getLocation().y).intValue();
      if (x < image.getWidth() && y < image.getHeight() && x > 0 && y > 0) {
         Color color = new Color(image.getRGB(x, y));
         return color.equals(Color.BLACK);
      }

      return false;
   }

   // True when at least three of the four corners are bright, i.e. not a dark border.
   private static Boolean isBlackBorder(BufferedImage image) {
      // Each corner is a 2x2 block counted dark when all four pixels have a lightness under 140;
      // the image must be at least 2x2.
      int brightCorners = 4;
      if (toGray(image.getRGB(0, 0), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(1, 0), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(0, 1), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(1, 1), MatchTracker.ColorMode.LIGHTNESS) < 140) {
         --brightCorners;
      }

      if (toGray(image.getRGB(image.getWidth() - 1, 0), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(image.getWidth() - 2, 0), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(image.getWidth() - 1, 1), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(image.getWidth() - 2, 1), MatchTracker.ColorMode.LIGHTNESS) < 140) {
         --brightCorners;
      }

      if (toGray(image.getRGB(0, image.getHeight() - 1), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(1, image.getHeight() - 1), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(0, image.getHeight() - 2), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(1, image.getHeight() - 2), MatchTracker.ColorMode.LIGHTNESS) < 140) {
         --brightCorners;
      }

      if (toGray(image.getRGB(image.getWidth() - 1, image.getHeight() - 1), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(image.getWidth() - 2, image.getHeight() - 1), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(image.getWidth() - 1, image.getHeight() - 2), MatchTracker.ColorMode.LIGHTNESS) < 140 && toGray(image.getRGB(image.getWidth() - 2, image.getHeight() - 2), MatchTracker.ColorMode.LIGHTNESS) < 140) {
         --brightCorners;
      }

      if (brightCorners >= 3) {
         return Boolean.TRUE;
      }

      return Boolean.FALSE;
   }

   /**
    * LIGHTNESS is (max+min)/2 with integer division, so (200,100,50) gives 125; LUMINOSITY weights
    * 0.21, 0.72 and 0.07; any other mode averages the three channels with integer division.
    */
   private static int toGray(int rgb, MatchTracker.ColorMode mode) {
      int red = rgb >> 16 & 255;
      int green = rgb >> 8 & 255;
      int blue = rgb & 255;
      int gray;
      switch (mode) {
         case LIGHTNESS:
            gray = Math.round((Math.max(red, Math.max(green, blue)) + Math.min(red, Math.min(green, blue))) / 2);
            break;
         case LUMINOSITY:
            gray = Math.round(0.21F * red + 0.72F * green + 0.07F * blue);
            break;
         default:
            gray = Math.round((red + green + blue) / 3);
            break;
      }

      return gray;
   }

   /**
    * A matched position paired with the zoom factor that produced it; the score field holds the
    * zoom, not a match score.
    */
   public final class MinimapHit {
      public MatchResult location;
      public Double score;

      public MinimapHit(MatchResult location, double score) {
         this.location = location;
         this.score = score;
      }
   }

   /**
    * Round number with the ring-closing flag; passed to the map thread and to snapshots.
    */
   public static final class RoundInfo {
      Integer round;
      Boolean closing;

      public RoundInfo(Integer round, Boolean closing) {
         this.round = round;
         this.closing = closing;
      }

      public final Integer getRound() {
         return this.round;
      }

      public final Boolean isClosing() {
         return this.closing;
      }
   }

   /**
    * Snapshot of the tracker's state for display. toString writes it as a JSON-shaped string, and
    * the static helpers work out the dropship line in 2048x2048 map pixels.
    */
   public static class GameSnapshot {
      private MapName map;
      private Integer squadsLeft;
      private List<PositionSample> points;
      private List<Integer> kills;
      private Integer landIndex;
      private List<OcrMatch> zones;
      private Segment dropshipLine;
      private List<String> logLines;
      private BufferedImage mapImage;
      private Boolean minimapRotated;
      private MatchTracker.AspectRatio aspectRatio;
      private MatchTracker.AspectRatio streamRatio;
      private MatchTracker.Language language;
      private Integer gameTypeCode;
      private Set<Point> beaconPoints;
      private Set<Point> lootPoints;
      private Set<Point> rcPoints;
      private String streamName;
      private List<String> killClips;
      private long timestamp;
      private String gameStateText;
      private MatchTracker.RoundInfo roundInfo;

      /**
       * Stores the given references as they are; the tracker has already copied the lists it wants
       * copied.
       */
      public GameSnapshot(MapName map, Integer squadsLeft, List<PositionSample> points, List<Integer> kills, Integer landIndex, List<OcrMatch> zones, Segment dropshipLine, List<String> logLines, BufferedImage mapImage, Boolean minimapRotated, MatchTracker.AspectRatio aspectRatio, MatchTracker.AspectRatio streamRatio, MatchTracker.Language language, Integer gameTypeCode, Set<Point> beaconPoints, Set<Point> lootPoints, Set<Point> rcPoints, String streamName, List<String> killClips, long timestamp, String gameStateText, MatchTracker.RoundInfo roundInfo) {
         this.map = map;
         this.squadsLeft = squadsLeft;
         this.points = points;
         this.kills = kills;
         this.landIndex = landIndex;
         this.zones = zones;
         this.dropshipLine = dropshipLine;
         this.logLines = logLines;
         this.mapImage = mapImage;
         this.aspectRatio = aspectRatio;
         this.streamRatio = streamRatio;
         this.minimapRotated = minimapRotated;
         this.language = language;
         this.gameTypeCode = gameTypeCode;
         this.beaconPoints = beaconPoints;
         this.lootPoints = lootPoints;
         this.rcPoints = rcPoints;
         this.streamName = streamName;
         this.killClips = killClips;
         this.timestamp = timestamp;
         this.gameStateText = gameStateText;
         this.roundInfo = roundInfo;
      }

      public final List<OcrMatch> getZones() {
         return this.zones;
      }

      public final BufferedImage getMapImage() {
         return this.mapImage;
      }

      public final MapName getMap() {
         return this.map;
      }

      public final Integer getSquadsLeft() {
         return this.squadsLeft;
      }

      public final List<PositionSample> getPoints() {
         return this.points;
      }

      public final List<Integer> getKills() {
         return this.kills;
      }

      public final Integer getLandIndex() {
         return this.landIndex;
      }

      public final Segment getDropshipLine() {
         return this.dropshipLine;
      }

      public final List<String> getLogLines() {
         return this.logLines;
      }

      public final Boolean getMinimapRotated() {
         return this.minimapRotated;
      }

      public final MatchTracker.AspectRatio getAspectRatio() {
         return this.aspectRatio;
      }

      public final MatchTracker.AspectRatio getStreamRatio() {
         return this.streamRatio;
      }

      public final MatchTracker.Language getLanguage() {
         return this.language;
      }

      public final Integer getGameTypeCode() {
         return this.gameTypeCode;
      }

      public final Set<Point> getBeaconPoints() {
         return this.beaconPoints;
      }

      public final Set<Point> getLootPoints() {
         return this.lootPoints;
      }

      public final Set<Point> getRcPoints() {
         return this.rcPoints;
      }

      private List<String> getKillClips() {
         return this.killClips;
      }

      private long getTimestamp() {
         return this.timestamp;
      }

      private String getGameStateText() {
         return this.gameStateText;
      }

      private MatchTracker.RoundInfo getRoundInfo() {
         return this.roundInfo;
      }

      /**
       * Assembles the JSON by hand: positions, kills, clip names, zones with radius, beacon and rc
       * points as arrays, and squadsLeft and landpoint as quoted strings. Values are inserted as
       * they are.
       */
      @Override
      public final String toString() {
         StringBuilder pointsJson = new StringBuilder();

         for (PositionSample sample : this.points) {
            if (!pointsJson.toString().isEmpty()) {
               pointsJson.append(",");
            }

            pointsJson.append("{\"x\":").append(sample.getPosition().x).append(",\"y\":").append(sample.getPosition().y).append("}");
         }

         StringBuilder killsJson = new StringBuilder();

         for (Integer kill : this.kills) {
            if (!killsJson.toString().isEmpty()) {
               killsJson.append(",");
            }

            killsJson.append(kill);
         }

         StringBuilder clipsJson = new StringBuilder();

         for (String clip : this.killClips) {
            if (!clipsJson.toString().isEmpty()) {
               clipsJson.append(",");
            }

            clipsJson.append("\"").append(clip).append("\"");
         }

         StringBuilder zonesJson = new StringBuilder();

         for (OcrMatch zone : this.zones) {
            if (!zonesJson.toString().isEmpty()) {
               zonesJson.append(",");
            }

            zonesJson.append("{\"x\":").append(zone.getPosition().x).append(",\"y\":").append(zone.getPosition().y).append(",\"radius\":").append(zone.getValue()).append("}");
         }

         StringBuilder beaconsJson = new StringBuilder();

         for (Point point : this.beaconPoints) {
            if (!beaconsJson.toString().isEmpty()) {
               beaconsJson.append(",");
            }

            beaconsJson.append("{\"x\":").append(point.x).append(",\"y\":").append(point.y).append("}");
         }

         StringBuilder rcJson = new StringBuilder();

         for (Point point : this.rcPoints) {
            if (!rcJson.toString().isEmpty()) {
               rcJson.append(",");
            }

            rcJson.append("{\"x\":").append(point.x).append(",\"y\":").append(point.y).append("}");
         }

         // Turns the numeric code back into the display names used elsewhere; an unknown or null
         // code gives an empty string.
         String gameType = "";
         if (this.gameTypeCode != null) {
            if (this.gameTypeCode.intValue() == 3) {
               gameType = "Unranked Solo's";
            } else if (this.gameTypeCode.intValue() == 1) {
               gameType = "Ranked";
            } else if (this.gameTypeCode.intValue() == 2) {
               gameType = "Unranked";
            } else if (this.gameTypeCode.intValue() == 4) {
               gameType = "ALGS/Customs";
            }
         }

         // The round is appended only from round 1 on, for example "In Game | Round: 3 closing".
         String gameState = this.gameStateText;
         if (this.roundInfo != null && this.roundInfo.round.intValue() > 0) {
            gameState = this.gameStateText + " | Round: " + this.roundInfo.round + (this.roundInfo.closing.booleanValue() ? " closing" : "");
         }

         return new StringBuilder("{\"map\":\"").append(this.map).append("\",\"datetime\":").append(this.timestamp)
               .append(", \"stream\":\"").append(this.streamName).append("\", \"squadsLeft\":\"").append(this.squadsLeft)
               .append("\", \"points\":{ \"point\":[").append((Object)pointsJson).append("]}, \"kills\":[")
               .append((Object)killsJson).append("], \"killsClips\":[").append((Object)clipsJson)
               .append("], \"landpoint\":\"").append(this.landIndex).append("\", \"zones\":{ \"zone\":[")
               .append((Object)zonesJson).append("]}, \"beaconPoints\":{ \"point\":[").append((Object)beaconsJson)
               .append("]}, \"rcPoints\":{ \"point\":[").append((Object)rcJson).append("]}, \"gameType\":\"")
               .append(gameType).append("\", \"gameState\":\"").append(gameState).append("\"}").toString();
      }

      /**
       * Leaves every field null and the timestamp 0.
       */
      public GameSnapshot() {
      }

      // Extends the line through two points to the edges of the 2048x2048 map.
      public static Segment lineThrough(Point first, Point second) {
         // A vertical line (x differing by under 1e-6) runs from y 0 to 2048 at the first point's
         // x.
         if (Math.abs(second.x - first.x) < 1.0E-6D) {
            Point top = new Point(first.x, 0.0D);
            Point bottom = new Point(first.x, 2048.0D);
            return new Segment(top, bottom);
         } else {
            // Example: (1000,1000) and (1100,1050) give slope 0.5, y 500 at x 0 and y 1524 at x
            // 2048, both inside the map, so the segment runs (0,500) to (2048,1524). Otherwise the
            // ends computed through the second point are used.
            double slope = (second.y - first.y) / (second.x - first.x);
            Point firstLeft = pointAtX(first, slope, 0);
            Point firstRight = pointAtX(first, slope, 2048);
            Point secondLeft = pointAtX(second, slope, 0);
            Point secondRight = pointAtX(second, slope, 2048);
            Point start;
            Point end;
            if (isInsideMap(firstLeft) && isInsideMap(firstRight)) {
               start = firstLeft;
               end = firstRight;
            } else {
               start = secondLeft;
               end = secondRight;
            }

            return new Segment(start, end);
         }
      }

      /**
       * y on the line through origin with the given slope at column x, truncated to an int.
       */
      private static Point pointAtX(Point origin, double slope, int x) {
         int y = (int)(origin.y + slope * (x - origin.x));
         return new Point(x, y);
      }

      /**
       * Inclusive bounds, so points exactly on the 0 or 2048 edge count as inside.
       */
      private static boolean isInsideMap(Point point) {
         return point.x >= 0.0D && point.x <= 2048.0D && point.y >= 0.0D && point.y <= 2048.0D;
      }

      /**
       * Finds the dropship path in a map image: convert to gray, blur 5x5, Canny edges with
       * thresholds 35/105, dilate with a 2x2 rectangle, then probabilistic Hough with a 1 px, 1
       * degree grid, 50 votes, 50 px minimum length and 50 px maximum gap.
       */
      public Segment detectDropshipLine(Mat image) {
         Mat gray = new Mat();
         Imgproc.cvtColor(image, gray, 6);
         Imgproc.GaussianBlur(gray, gray, new Size(5.0D, 5.0D), 0.0D);
         Mat edges = new Mat();
         Imgproc.Canny(gray, edges, 35.0D, 105.0D);
         Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(0, new Size(2.0D, 2.0D)));
         Mat lines = new Mat();
         Imgproc.HoughLinesP(edges, lines, 1.0D, 0.017453292519943295D, 50, 50.0D, 50.0D);
         Mat debugImage = new Mat(image.size(), CvType.CV_8UC3);
         Imgproc.cvtColor(edges, debugImage, 8);
         new ApexMapMatcher();
         List<Segment> candidates = new ArrayList<>();

         for (int row = 0; row < lines.rows(); ++row) {
            double[] line = lines.get(row, 0);
            Point start = new Point(line[0], line[1]);
            Point end = new Point(line[2], line[3]);
            // Only lines spanning edge to edge can be the dropship path.
            if (start.x == 0.0D && end.x == image.cols() - 1 || end.x == 0.0D && start.x == image.cols() - 1 || start.y == 0.0D && end.y == image.rows() - 1 || end.y == 0.0D && start.y == image.rows() - 1) {
               if (!(end.x == start.x || end.y == start.y)) {
                  Imgproc.line(debugImage, start, end, new Scalar(0.0D, 255.0D, 0.0D), 3);
                  System.out.println("Dropship line found: " + start.x + "," + start.y + "|" + end.x + "," + end.y);
                  candidates.add(new Segment(start, end));
               }
            }
         }

         ApexMapMatcher.toBufferedImage(debugImage);
         // One candidate is returned as it is; of several, the one with the most edge coverage
         // wins, the first on a tie; none gives null.
         if (candidates.size() == 1) {
            return candidates.get(0);
         } else {
            if (candidates.size() > 1) {
               int bestIndex = 0;
               double bestCoverage = 0.0D;

               for (int index = 0; index < candidates.size(); ++index) {
                  double coverage;
                  if ((coverage = lineCoverage(edges, candidates.get(index))) > bestCoverage) {
                     bestIndex = index;
                     bestCoverage = coverage;
                  }
               }

               return candidates.get(bestIndex);
            } else {
               return null;
            }
         }
      }

      /**
       * True when the two points share an x or a y coordinate.
       */
      private static boolean sameRowOrColumn(Point first, Point second, int width, int height) {
         if (second.x == first.x) {
            return true;
         }

         if (second.y == first.y) {
            return true;
         }

         return false;
      }

      // Percentage of sampled points along the segment that lie on an edge pixel.
      private static double lineCoverage(Mat edges, Segment segment) {
         // 100 evenly spaced samples including both ends (step = length/99); 37 samples on white
         // edge pixels give 37.0. Samples outside the image count as misses.
         Point end = segment.getEnd();
         Point start = segment.getStart();
         List<Point> samples = new ArrayList<>();
         double stepX = (end.x - start.x) / 99.0D;
         double stepY = (end.y - start.y) / 99.0D;

         for (int i = 0; i < 100; ++i) {
            double x = start.x + i * stepX;
            double y = start.y + i * stepY;
            samples.add(new Point(x, y));
         }

         int hits = 0;

         for (Point sample : samples) {
            int x = (int)sample.x;
            int y = (int)sample.y;
            if (x >= 0 && x < edges.cols() && y >= 0 && y < edges.rows() && edges.get(y, x)[0] == 255.0D) {
               ++hits;
            }
         }

         return (double)hits / samples.size() * 100.0D;
      }

      /**
       * Same sampling as lineCoverage: 100 points from start to end inclusive.
       */
      private static List<Point> samplePoints(Point start, Point end) {
         List<Point> samples = new ArrayList<>();
         double stepX = (end.x - start.x) / 99.0D;
         double stepY = (end.y - start.y) / 99.0D;

         for (int i = 0; i < 100; ++i) {
            double x = start.x + i * stepX;
            double y = start.y + i * stepY;
            samples.add(new Point(x, y));
         }

         return samples;
      }
   }

   /**
    * Language the HUD is read in; it selects the crops and the OCR texts.
    */
   public static enum Language {
      ENGLISH,
      JAPANESE;

   }

   /**
    * Coarse progress of a game: UNKNOWN after a reset, HOME in menus, LOBBY once a ranked lobby or
    * map name is read, INGAME once dropship, squads or stream layout detection succeeds.
    */
   public static enum GameState {
      UNKNOWN,
      HOME,
      LOBBY,
      INGAME;

   }

   /**
    * Shape of the capture, or of the game content inside a stream.
    */
   public static enum AspectRatio {
      SIXTEEN_BY_NINE,
      SIXTEEN_BY_TEN,
      FOUR_BY_THREE;

   }

   /**
    * Checkpoint taken when a frame step ends; its timestamp is wall-clock milliseconds at
    * construction.
    */
   public final class StepTimer {
      long timestamp;
      String label;

      public StepTimer(String label) {
         this.label = label;
         this.timestamp = (new Date()).getTime();
      }
   }

   /**
    * Ways toGray reduces a pixel; every call in this class uses LIGHTNESS.
    */
   enum ColorMode {
      LIGHTNESS,
      AVERAGE,
      LUMINOSITY;

   }
}
