/*
 * Runs a low-priority background loop that, about once per second, grabs a game frame from either
 * a WebDriver video frame or a screen capture of the "Apex Legends" window. Frames that look like
 * menus are skipped. Otherwise the frame's square icon crop is checked against the stored map
 * template. When the map is shown, beacon and RC icons are template-matched inside per-map
 * allowed-area masks, and the best score per location is kept in two concurrent sets. Once
 * setState supplies a round above zero, ring detections are also appended to a shared results
 * list. Callers on other threads read the sets through getBeaconPoints and getRcPoints and end the
 * loop with stopRunning.
 */
package hidden;

import au.ralsarex.apex.GUI.MainGUI2;
import au.ralsarex.apex.util.ApexMapMatcher;
import au.ralsarex.apex.util.ImageUtil;
import au.ralsarex.apex.util.ScreenshotUtil;
import au.ralsarex.apex.util.WebDriverUtil;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public
final class MapThread extends Thread
{
	/**
	 * Volatile so a stopRunning call from another thread is seen by the loop in run; run itself
	 * also clears it when the browser session is gone or its sleep is interrupted.
	 */
	private volatile boolean running;
	/**
	 * Holds the latest frame on menu screens and when the map is not found; it is only read
	 * through getLastFrame.
	 */
	private BufferedImage lastFrame;
	private ApexHudCropper imageFilters;
	private WebDriverUtil webDriver;
	private boolean useSpecificWindow;
	private Robot robot;
	private ApexMapMatcher matcher;
	private ScreenshotUtil screenshotUtil;
	/**
	 * Starts at round 0, which keeps ring detection off until setState supplies a round above
	 * zero; its round and closing flag are passed straight to detectRings.
	 */
	private MatchTracker.RoundInfo state;
	private BufferedImage mapTemplate;
	/**
	 * Grows across frames and is never cleared here; getResults hands out this same list, and
	 * collectResults merges from it.
	 */
	private List<OcrMatch> results;
	private List<OcrMatch> pendingResults;
	private TemplateMatcher settings;
	private BufferedImage beaconTemplate;
	private BufferedImage beaconMask;
	private BufferedImage rcTemplate;
	private BufferedImage rcMask;
	private MainGUI2.ImageMatcher matchFinder;
	/**
	 * Created empty and returned by getPoints; nothing in this class adds to it.
	 */
	private Set<Point> points;
	private Set<MatchResult> beaconMatches;
	private Set<MatchResult> rcMatches;
	/**
	 * Per-map masks, stretched to the compass crop size before each match to limit where icons may
	 * be found.
	 */
	private BufferedImage rcAllowedMap;
	private BufferedImage beaconAllowedMap;

	public
	MapThread(WebDriverUtil webDriver, ApexHudCropper filters, boolean useSpecificWindow, ApexMapMatcher matcher, Robot robot, ScreenshotUtil screenshotUtil, TemplateMatcher settings, BufferedImage mapTemplate, MapName mapName) throws AWTException, IOException {
		this.running = true;
		this.imageFilters = filters;
		this.webDriver = webDriver;
		this.useSpecificWindow = useSpecificWindow;
		this.lastFrame = null;
		this.matcher = matcher;
		this.robot = robot;
		this.screenshotUtil = screenshotUtil;
		this.state = new MatchTracker.RoundInfo(0, false);
		this.results = new ArrayList<>();
		this.pendingResults = new ArrayList<>();
		this.settings = settings;

		this.beaconTemplate = ImageUtil.loadImage("/imageMatching/bb1.png");
		this.beaconMask = ImageUtil.loadImage("/imageMatching/bb1Mask.png");
		this.rcTemplate = ImageUtil.loadImage("/imageMatching/cc1.png");
		this.rcMask = ImageUtil.loadImage("/imageMatching/cc1Mask.png");

		this.mapTemplate = mapTemplate;

		this.points = new HashSet<>();

		// The worker changes the matches while getBeaconPoints and getRcPoints read them
		this.beaconMatches = ConcurrentHashMap.newKeySet();
		this.rcMatches = ConcurrentHashMap.newKeySet();

		// The cases follow MapName's constant order, so reordering that enum changes which mask
		// loads; ordinals 2 and 3 both use the same Storm Point mask.
		String BBAllowedMapLocation = switch (mapName.ordinal()) {
			case 0 -> "/maps/BrokenMoonBeaconAllowed.png";
			case 1 -> "/maps/WorldsEdgeBeaconAllowed.png";
			case 2 -> "/maps/Stormpoint19BeaconAllowed.png";
			case 3 -> "/maps/Stormpoint19BeaconAllowed.png";
			case 4 -> "/maps/OlympusBeaconAllowed.png";
			case 5 -> "/maps/KingsCanyonBeaconAllowed.png";
			case 6 -> "/maps/DistrictBeaconAllowed.png";
			default -> null;
		};

		beaconAllowedMap = ImageUtil.loadImage(BBAllowedMapLocation);

		String RCAllowedMapLocation = switch (mapName.ordinal()) {
			case 0 -> "/maps/BrokenMoonRCAllowed.png";
			case 1 -> "/maps/WorldsEdgeRCAllowed.png";
			case 2 -> "/maps/Stormpoint19RCAllowed.png";
			case 3 -> "/maps/Stormpoint19RCAllowed.png";
			case 4 -> "/maps/OlympusRCAllowed.png";
			case 5 -> "/maps/KingsCanyonRCAllowed.png";
			case 6 -> "/maps/DistrictRCAllowed.png";
			default -> null;
		};

		rcAllowedMap = ImageUtil.loadImage(RCAllowedMapLocation);
		this.matchFinder = new MainGUI2.ImageMatcher();
	}

	public final
	void setMapImage(BufferedImage mapImage) throws IOException {
		this.mapTemplate = mapImage;
	}

	public final
	void setState(MatchTracker.RoundInfo state) {
		this.state = state;
	}

	private BufferedImage getLastFrame() {
		return lastFrame;
	}

	private List<OcrMatch> getPendingResults() {
		return pendingResults;
	}

	/**
	 * A point counts as near when it lies within 50 pixels on both axes, a square rather than a
	 * circle: (140,149) is near (100,100), while (151,100) is far from it; an empty set gives
	 * true.
	 */
	private static boolean isFarFromPoints(Point point, Set<Point> setOfPoints)
	{
		for (Point p : setOfPoints) {
			if ( Math.abs(p.x - point.x) <= 50 && Math.abs(p.y - point.y) <= 50 ) {
				return false;
			}
		}
		return true;
	}

	private int mapCounter = 0;

	@Override
	public final
	void run() {

		System.out.println("Map Thread Started");

		// Lowered so the capture and matching work yields to the game and UI threads.
		this.setPriority(MIN_PRIORITY);

		while (isRunning()) {
			try {
				// Start time of this iteration, used at the end to pace the loop to one pass per
				// second.
				Date x = new Date();
				boolean useSpecificWindow = this.useSpecificWindow;

				BufferedImage image;


				//Is Chrome Running
				if (this.webDriver != null && !this.webDriver.isSessionAlive())
				{
					this.running = false;
					System.out.println("Chrome no longer running, likely closed by user, terminating session...");
				}

				// collect current frame (old screen)
				if (!useSpecificWindow)
				{
					image = this.webDriver.captureVideoFrame();
				}
				else
				{
					// Widescreen windows are captured whole; others lose 10 pixels on each side,
					// 33 at the top and 10 at the bottom, so a 1940x1123 window becomes a
					// 1920x1080 capture.
					ScreenshotUtil.WindowInfo windowInfo = this.screenshotUtil.getSpecificWindow("Apex Legends");
					int width = windowInfo.rect.right - windowInfo.rect.left;
					int height = windowInfo.rect.bottom - windowInfo.rect.top;
					if (MatchTracker.isWideScreen(width, height))
					{
						image = this.robot.createScreenCapture(new Rectangle(windowInfo.rect.left, windowInfo.rect.top, width, height));
					}
					else
					{
						image = this.robot.createScreenCapture(new Rectangle(windowInfo.rect.left + 10, windowInfo.rect.top + 33, width - 20, height - 43));
					}
				}

				BufferedImage compassImage = this.imageFilters.cropSquareIcon(image);

				BufferedImage namesImage = this.imageFilters.cropSquadNames(image);
				BufferedImage killHistoryImage = ApexHudCropper.cropInventorySlot(image);
				BufferedImage nameImage = ApexHudCropper.cropNameTag(image);

				// Cancel if on non-game screen
				if (isMenuScreen(namesImage) || isMenuScreen(killHistoryImage) || isMenuScreen(nameImage)) {
					this.lastFrame = image;
				}
				else {
					//returns true only if map is shown
					boolean mapFound;
					if (this.mapTemplate != null) {
						// The crop is upscaled to 2048x2048 and a 20-pixel border is trimmed to
						// 2008x2008 before it is matched; a best score above 0.4 counts as the map
						// being shown.
						Mat test = ImageUtil.resizeMat(ImageUtil.toMat(compassImage), 2048, 2048);
						BufferedImage testImage = ApexMapMatcher.toBufferedImage(test);
						testImage = testImage.getSubimage(20, 20, test.width() - 40, test.height() - 40);
						Mat mapTemplateMat = ImageUtil.toMat(this.mapTemplate);
						MatchResult mapBestMatch = TemplateMatcher.matchBest(ImageUtil.toMat(testImage), mapTemplateMat);
						mapFound = mapBestMatch.getMatchScore() > 0.4;
					}
					else {
						mapFound = false;
					}

					if (mapFound)
					{
						System.out.println("Map Shown");

						// Scales the icon templates to the crop, taking a 1013-pixel-wide crop as
						// template size: a 506-pixel crop gives about 0.4995, so a 40-pixel
						// template becomes 19 pixels, because intValue truncates 19.98.
						double imageRatio = compassImage.getWidth() / 1013.0;

						int newWidthBeacon = Double.valueOf(this.beaconTemplate.getWidth() * imageRatio).intValue();
						int newHeightBeacon = Double.valueOf(this.beaconTemplate.getHeight() * imageRatio).intValue();

						BufferedImage bb1 = scaleImage(this.beaconTemplate, newWidthBeacon, newHeightBeacon);
						BufferedImage bb1Mask = scaleImage(this.beaconMask, newWidthBeacon, newHeightBeacon);
						// Matches need a score of at least 0.55, or above it, depending on
						// findMatches, and must fall in the allowed area of this stretched mask.
						BufferedImage compassAllowed = scaleImage(this.beaconAllowedMap, compassImage.getWidth(), compassImage.getHeight());

						List<MatchResult> matches = this.matchFinder.findMatches(ImageUtil.toMat(compassImage), ImageUtil.toMat(bb1), MainGUI2.ImageMatcher.toGrayMat(bb1Mask), compassAllowed, 0.55);
						// Keep only the best-scoring match per location
						for (MatchResult roundBeacon : matches) {
							// Locations are compared with exact Point equality, so hits a pixel
							// apart are kept as separate entries; on an equal score the older
							// entry stays.
							Optional<MatchResult> match = this.beaconMatches.stream().filter(existingBeacon -> Objects.equals(existingBeacon.getLocation(), roundBeacon.getLocation())).findFirst();
							if (match.isPresent()) {
								if (roundBeacon.getMatchScore() > match.get().getMatchScore()) {
									this.beaconMatches.remove(match.get());
									this.beaconMatches.add(roundBeacon);
								}
							}
							else {
								this.beaconMatches.add(roundBeacon);
							}
						}

						int newWidthRC = Double.valueOf(this.rcTemplate.getWidth() * imageRatio).intValue();
						int newHeightRC = Double.valueOf(this.rcTemplate.getHeight() * imageRatio).intValue();
						BufferedImage cc1 = scaleImage(this.rcTemplate, newWidthRC, newHeightRC);
						BufferedImage cc1Mask = scaleImage(this.rcMask, newWidthRC, newHeightRC);
						BufferedImage compassAllowedRC = scaleImage(this.rcAllowedMap, compassImage.getWidth(), compassImage.getHeight());

						List<MatchResult> matchesRC = this.matchFinder.findMatches(ImageUtil.toMat(compassImage), ImageUtil.toMat(cc1), MainGUI2.ImageMatcher.toGrayMat(cc1Mask), compassAllowedRC, 0.55);
						// The RC set follows the same best-score-per-exact-location rule as the
						// beacon set.
						for (MatchResult roundRC : matchesRC) {
							Optional<MatchResult> match = this.rcMatches.stream().filter(existingRC -> Objects.equals(existingRC.getLocation(), roundRC.getLocation())).findFirst();
							if (match.isPresent()) {
								if (roundRC.getMatchScore() > match.get().getMatchScore()) {
									this.rcMatches.remove(match.get());
									this.rcMatches.add(roundRC);
								}
							}
							else {
								this.rcMatches.add(roundRC);
							}
						}

						//Create Map Location
						StringBuilder mapImageLoc = new StringBuilder("mapImage");
						mapImageLoc.append(mapCounter++);

						//Only detect rings once a round has started
						if (this.state != null) {
							if (this.state.round > 0) {
								// The compass is resized to 1024x1024 for detectRings, and its
								// detections are appended to results without removing earlier
								// ones.
								this.results.addAll(this.matcher.detectRings((ImageUtil.resizeMat(ImageUtil.toMat(compassImage), 1024, 1024)), this.state.round, this.state.closing));
							}
						}

						//Move Old screen to new
					} else {
						this.lastFrame = image;
					}
				}

				//Wait 1 sec
				try {

					// If an iteration took 300 ms, the thread sleeps 700 ms; at 1000 ms or more it
					// loops again at once.
					long timeMilli = new Date().getTime() - x.getTime();
					if (timeMilli < 1000) {
						MapThread.sleep(1000 - timeMilli);

					}
				} catch (InterruptedException e) {
					// An interrupt during the sleep ends the loop after this iteration.
					running = false;
				}
			} catch (Exception e) {
				// Any other failure, such as a capture or matching error, is printed and the loop
				// carries on with the next frame.
				System.out.println(e);
			}
		}

		System.out.println("MapThread shut down");

	}

	/**
	 * Returns the live list that the worker thread keeps appending to, not a snapshot.
	 */
	public final
	List<OcrMatch> getResults() {
		return results;
	}

	/**
	 * Coordinates are truncated to ints, and out-of-range points give false; Color(int) ignores
	 * alpha, so any pixel with zero red, green and blue counts as black.
	 */
	private static
	boolean isBlackPixel(Point point, BufferedImage image)
	{
		int x = Double.valueOf(point.x).intValue();
		int y = Double.valueOf(point.y).intValue();

		if ((x >= image.getWidth() || y >= image.getHeight()) || (x < 0 || y < 0))
		{
			return (false);
		}

		Color pixelColor = new Color(image.getRGB(x, y));
		if (pixelColor.equals(Color.BLACK))
		{
			return (true);
		}
		return (false);
	}

	/**
	 * For (200,100,50), LIGHTNESS gives (200+50)/2 = 125, and LUMINOSITY gives 42+72+3.5 = 117.5,
	 * which rounds to 118. The default mode gives 350/3 = 116. Integer division truncates before
	 * Math.round in the first and last modes.
	 */
	private static
	int brightness(int clr, MatchTracker.ColorMode mode) {
		int r = (clr & 0x00ff0000) >> 16;
		int g = (clr & 0x0000ff00) >> 8;
		int b = clr & 0x000000ff;
		int returnInt;
		switch (mode) {
			case LIGHTNESS:
				returnInt = Math.round((Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b)))/2);
				break;
			case LUMINOSITY:
				returnInt = Math.round((0.21f * r + 0.72f * g + 0.07f * b));
				break;
			default:
				returnInt = Math.round((r + g + b) / 3);
				break;
		}
		return (returnInt);
	}

	private static
	Boolean isMenuScreen(BufferedImage image) {
		// Each corner's 2x2 block counts as dark only when all four pixels have a lightness below
		// 140; every dark corner lowers this count. The result is true when three or four corners
		// are bright, so two dark corners leave 2 and give false. The image must be at least 2x2
		// pixels.
		int amountOfBlackCorners = 4;
		//Top Left
		if ((brightness(image.getRGB(0,0), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB(1,0)), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB(0,1)), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB(1,1)), MatchTracker.ColorMode.LIGHTNESS) < 140)) { // maybe increase
			amountOfBlackCorners--;
		}

		//Top Right
		if ((brightness((image.getRGB(image.getWidth() - 1,0)), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB(image.getWidth() - 2,0)), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB(image.getWidth() - 1,1)), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB(image.getWidth() - 2,1)), MatchTracker.ColorMode.LIGHTNESS) < 140)) { // maybe increase
			amountOfBlackCorners--;
		}

		//Bottom Left
		if ((brightness((image.getRGB(0, image.getHeight() - 1)), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB(1, image.getHeight() - 1)), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB(0, image.getHeight() - 2)), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB(1, image.getHeight() - 2)), MatchTracker.ColorMode.LIGHTNESS) < 140)) { // maybe increase
			amountOfBlackCorners--;
		}

		//Bottom Right
		if ((brightness((image.getRGB((image.getWidth() - 1), (image.getHeight() - 1))), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB((image.getWidth()-2), (image.getHeight() - 1))), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB((image.getWidth()-1), (image.getHeight() - 2))), MatchTracker.ColorMode.LIGHTNESS) < 140) && (brightness((image.getRGB((image.getWidth()-2), (image.getHeight() - 2))), MatchTracker.ColorMode.LIGHTNESS) < 140)) { // maybe increase
                amountOfBlackCorners--;
        }
        if (amountOfBlackCorners >= 3) {
			return true;
		}
		return false;
	}

	/**
	 * Draws a smooth-scaled copy into a new ARGB image; a zero width or height, as when a small
	 * template meets a small ratio, makes the BufferedImage constructor throw.
	 */
	private static
	BufferedImage scaleImage(BufferedImage beaconImage, int newWidth, int newHeight)
	{
		Image tmp = beaconImage.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
		BufferedImage image = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);

		// Paint the image onto the new BufferedImage
		Graphics2D g2d = image.createGraphics();
		g2d.drawImage(tmp, 0, 0, null);
		g2d.dispose();
		return image;
	}

	public final
	Set<Point> getPoints() {
		return points;
	}

	/**
	 * A beacon location is dropped only when an RC match at the exact same location scores
	 * strictly higher: beacon 0.7 against RC 0.6 at (300,400) stays a beacon, and a tie appears in
	 * both results. The concurrent sets let this run while the worker updates them, reading
	 * whatever entries are present at the time.
	 */
	public final
	Set<Point> getBeaconPoints() {
		Set<Point> points = new HashSet<>();

		for (MatchResult beaconMatch : beaconMatches) {
			boolean isBeacon = true;
			for (MatchResult rcMatch : rcMatches) {
				if (beaconMatch.getLocation().equals(rcMatch.getLocation())) {
					if (rcMatch.getMatchScore() > beaconMatch.getMatchScore()) {
						isBeacon = false;
						break;
					}
				}
			}

			if (isBeacon) {
				points.add(beaconMatch.getLocation());
			}
		}

		return points;
	}

	/**
	 * Mirror of getBeaconPoints: an RC location is dropped only when a beacon at the same location
	 * scores strictly higher.
	 */
	public final
	Set<Point> getRcPoints() {
		Set<Point> points = new HashSet<>();

		for (MatchResult rcMatch : rcMatches) {
			boolean isRC = true;
			for (MatchResult beacon : beaconMatches) {
				if (beacon.getLocation().equals(rcMatch.getLocation())) {
					if (beacon.getMatchScore() > rcMatch.getMatchScore()) {
						isRC = false;
						break;
					}
				}
			}

			if (isRC) {
				points.add(rcMatch.getLocation());
			}
		}

		return points;
	}

	/**
	 * Resizes the image to 1024x1024 and returns the ring detections for the given round and
	 * closing flag, the same step run performs inline.
	 */
	private
	List<OcrMatch> detectBeacons(BufferedImage image, int state, boolean closing) throws IOException {
		Mat resizedImage = ImageUtil.resizeMat(ImageUtil.toMat(image), 1024, 1024);
		List<OcrMatch> results = this.matcher.detectRings(resizedImage, state, closing);

		return results;
	}

	/**
	 * Repeats the capture steps from run; clearing running here does not stop the capture that
	 * follows.
	 */
	private
	BufferedImage captureScreen(boolean useSpecificWindow) throws IOException, InterruptedException, TimeoutException {
		//Is Chrome Running
		if (webDriver != null && !webDriver.isSessionAlive())
		{
			running = false;
			System.out.println("Chrome no longer running, likely closed by user, terminating session...");
		}

		BufferedImage image;

		// collect current frame (old screen)
		if (!useSpecificWindow)
		{
			image = webDriver.captureVideoFrame();
		}
		else
		{
			ScreenshotUtil.WindowInfo windowInfo = screenshotUtil.getSpecificWindow("Apex Legends");
			int width = windowInfo.rect.right - windowInfo.rect.left;
			int height = windowInfo.rect.bottom - windowInfo.rect.top;
			if (MatchTracker.isWideScreen(width, height))
			{
				image = robot.createScreenCapture(new Rectangle(windowInfo.rect.left, windowInfo.rect.top, width, height));
			}
			else
			{
				image = robot.createScreenCapture(new Rectangle(windowInfo.rect.left + 10, windowInfo.rect.top + 33, width - 20, height - 43));
			}
		}
		return image;
	}

	/**
	 * Same map test as in run, but against the template passed in; a null template means not
	 * shown.
	 */
	private
	Boolean matchesMap(BufferedImage compassImage, BufferedImage mapImage) throws IOException {
		//returns true only if map is shown
		boolean mapFound;
		if (mapImage != null) {
			Mat test = ImageUtil.resizeMat(ImageUtil.toMat(compassImage), 2048, 2048);
			BufferedImage testImage = ApexMapMatcher.toBufferedImage(test);
			testImage = testImage.getSubimage(20, 20, test.width()-40, test.height()-40);
			Mat mapTemplateMat = ImageUtil.toMat(mapImage);
			MatchResult mapBestMatch = TemplateMatcher.matchBest(ImageUtil.toMat(testImage), mapTemplateMat);
			mapFound = mapBestMatch.getMatchScore()> 0.4;
		}
		else {
			mapFound = false;
		}
		return mapFound;
	}

	/**
	 * Merges results once for each ring level from 1 up to roundTeamCount, capped at 5 levels,
	 * using that level's radius; 3 gives the outer, mid and inner merges. Zero or below gives an
	 * empty list, and a null merge is left out.
	 */
	private
	List<OcrMatch> collectResults(int roundTeamCount) {
		List<OcrMatch> output = new ArrayList<>();
		OcrMatch wall;

		if (roundTeamCount > 0) {
			if ((wall = matcher.mergeCandidates(results, 1, matcher.getOuterRadius(), roundTeamCount)) != null) output.add(wall);
		}

		if (roundTeamCount >= 2) {
			if ((wall = matcher.mergeCandidates(results, 2, matcher.getMidRadius(), roundTeamCount)) != null) output.add(wall);
		}
		if (roundTeamCount >= 3) {
			if ((wall = matcher.mergeCandidates(results, 3, matcher.getInnerRadius(), roundTeamCount)) != null) output.add(wall);
		}
		if (roundTeamCount >= 4) {
			if ((wall = matcher.mergeCandidates(results, 4, matcher.getCoreRadius(), roundTeamCount)) != null) output.add(wall);
		}
		if (roundTeamCount >= 5) {
			if ((wall = matcher.mergeCandidates(results, 5, matcher.getCenterRadius(), roundTeamCount)) != null) output.add(wall);
		}
		return output;
	}

	/**
	 * Does not interrupt the thread, so the loop ends only after the current iteration, including
	 * up to one second of sleep.
	 */
	public final
	void stopRunning() {
		this.running = false;
		System.out.println("MapThread shut down request");
	}

	private
	boolean isRunning() {
		return running;
	}
}
