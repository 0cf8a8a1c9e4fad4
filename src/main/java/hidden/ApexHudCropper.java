package hidden;

import au.ralsarex.apex.util.ImageUtil;
import au.ralsarex.apex.util.ScreenshotUtil;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 Crops and extracts HUD regions from captured images.
 Utilizes specialized cropping functions for different HUD elements.
 */
public final class ApexHudCropper {
    private ScreenshotUtil screenshotUtil;

    /**
     * Constructor that initializes a ApexHudCropper instance with a new ScreenshotUtil.
     * @throws java.awt.AWTException
     */
    public ApexHudCropper() throws AWTException {
        this.screenshotUtil = new ScreenshotUtil();
    }

    /**
     *
     * @param screenshotUtil ScreenshotUtil is an instance of the ScreenshotUtil to be used for the cropping operations.
     */
    private ApexHudCropper(ScreenshotUtil screenshotUtil) {
        this.screenshotUtil = screenshotUtil;
    }


    /**
     * Captures a screenshot of a specified window.
     * If the window name is empty, it defaults to "Apex Legends".
     *
     * @param gameName The name of the game or application to capture, defaults to "Apex Legends" if empty.
     */
    public Browserlog captureWindow(String gameName) {
        // Fall back to the default window name if none is given
        if (gameName.isEmpty()) {
            // Capture the default game window
            return screenshotUtil.captureWindowToBufferedImage("Apex Legends");
        } else {
            // Use the provided gameName to capture the specified game window
            return screenshotUtil.captureWindowToBufferedImage(gameName);
        }
    }

    public MatchTracker.AspectRatio sourceAspectRatio = MatchTracker.AspectRatio.SIXTEEN_BY_NINE;
    public MatchTracker.AspectRatio targetAspectRatio = MatchTracker.AspectRatio.SIXTEEN_BY_NINE;

    /**
     * Crops and returns the image of the main banner located in the lower-center area of the screen.
     * @param image
     */
    public final BufferedImage cropBanner(BufferedImage image) {
        var refRes = new Dimension(1090, 613);
        var relSize = new Dimension(75, 18); // Relative size is 75/1090 x 18/613 of the full size
        var relPos = new Point(515, 512); // Relative position is 515/1090 x 512/613 of the full position

        // Scale the relative size and position to the size of the passed image
        int x = Double.valueOf(Math.floor(image.getWidth() / (refRes.getWidth() / relPos.getX()))).intValue();
        int y = Double.valueOf(Math.floor(image.getHeight() / (refRes.getHeight() / relPos.getY()))).intValue();
        int width = Double.valueOf(Math.floor(image.getWidth() / (refRes.getWidth() / relSize.getWidth()))).intValue();
        int height = Double.valueOf(Math.floor(image.getHeight() / (refRes.getHeight() / relSize.getHeight()))).intValue();

        return cropAdjusted(image, x, y, width, height);
    }

    public final BufferedImage cropHeader(BufferedImage image) {
        int x = Double.valueOf(Math.floor(image.getWidth() / 2.116)).intValue();
        int y = Double.valueOf(Math.floor(image.getHeight() / 1.19777777778)).intValue();
        int width = Double.valueOf(Math.floor(image.getWidth() / 14.533)).intValue();
        int height = Double.valueOf(Math.floor(image.getHeight() / 30)).intValue();
        return cropAdjusted(image, x, y, width, height);
    }

    private BufferedImage cropTopLeftUnused(BufferedImage image) {
        int x = Double.valueOf(Math.floor(image.getWidth() / 2.996)).intValue();
        int y = Double.valueOf(Math.floor(image.getWidth() / 76.4)).intValue();
        int width = Double.valueOf(Math.floor(image.getWidth() / 3.0868)).intValue();
        int height = Double.valueOf(Math.floor(image.getWidth() / 50.9333333333)).intValue();

        return cropAdjusted(image, x, y, width, height);
    }

    private BufferedImage cropAdjusted(BufferedImage image, int x, int y, int width, int height) {
        if(sourceAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && targetAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE) {
            return image.getSubimage(x, y, width, height);
        }
        else if(sourceAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && targetAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_TEN) {

            if (y < image.getHeight()/2) { // elements in the upper half
                int yAdjust = Double.valueOf(y * 0.105).intValue();
                int heightAdjust = Double.valueOf(height * 0.105).intValue();
                return image.getSubimage(x, y - yAdjust, width, height - heightAdjust);
            } else { // elements in the lower half
                int yAdjust = Double.valueOf((image.getHeight() - y) *  0.105).intValue();
                int heightAdjust = Double.valueOf(height * 0.105).intValue();
                return image.getSubimage(x, y + yAdjust, width, height - heightAdjust);
            }
        }
        else if(sourceAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && targetAspectRatio == MatchTracker.AspectRatio.FOUR_BY_THREE) {

            if (y < image.getHeight()/2) { // elements in the upper half
                int yAdjust = Double.valueOf(y * 0.250).intValue();
                int heightAdjust = Double.valueOf(height * 0.250).intValue();
                return image.getSubimage(x, y - yAdjust, width, height - heightAdjust);
            } else { // elements in the lower half
                int yAdjust = Double.valueOf((image.getHeight() - y) *  0.250).intValue();
                int heightAdjust = Double.valueOf(height * 0.250).intValue();
                return image.getSubimage(x, y + yAdjust, width, height - heightAdjust);
            }
        }
        else { // 16 x 10 to 16 x 9
            int adjustY = Double.valueOf(y - (y*0.0909)).intValue();
            int adjustHeight = Double.valueOf(height - (height*0.0909)).intValue();

            int w = heightFor16x10(image.getWidth()) - heightFor16x9(image.getWidth());
            if (y > image.getHeight()/2) {
                adjustY += w;
            }

            return image.getSubimage(x, adjustY, width, adjustHeight);
        }
    }


    private static boolean isApproxEqual(double a, double b) {
        double epsilon = 0.01;
        return Math.abs(a - b) < epsilon;
    }
    private BufferedImage cropMapLocationUnused(BufferedImage image) {
        int x = Double.valueOf(Math.floor(image.getWidth() / 16.43)).intValue();
        int y = Double.valueOf(Math.floor(image.getHeight() / 12.6323)).intValue();
        int width = Double.valueOf(Math.floor(image.getWidth() / 12.524)).intValue();
        int height = Double.valueOf(Math.floor(image.getHeight() / 20.4523)).intValue();

        return cropAdjusted(image, x, y, width, height);
    }

    /**
     * Crops an image into a square box based on overall image dimensions.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropSquareIcon(BufferedImage image) {

        // Coordinates for the square box
        int squareX = Double.valueOf(Math.floor(image.getWidth() / 4.23841059603)).intValue();
        int squareWidth = Double.valueOf(Math.floor(image.getWidth() / 1.89536031589)).intValue();
        int squareHeight = Double.valueOf(Math.floor(image.getWidth() / 1.89536031589)).intValue();

        if (this.sourceAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.targetAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_TEN) {
            BufferedImage temp = cropAdjusted(image, squareX, Double.valueOf(image.getHeight() * 0.110 / 2).intValue(), squareWidth, squareHeight);
            return ImageUtil.resizeImage(temp, temp.getWidth(), temp.getWidth());
        } else if (this.sourceAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.targetAspectRatio == MatchTracker.AspectRatio.FOUR_BY_THREE) {
            BufferedImage temp = cropAdjusted(image, squareX, Double.valueOf(image.getHeight() * 0.320 / 2).intValue(), squareWidth, squareHeight);
            return ImageUtil.resizeImage(temp, temp.getWidth(), temp.getWidth());
        } else if (this.sourceAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_TEN) { // image is 16x10, crop it directly
            return image.getSubimage(squareX, Double.valueOf(image.getHeight() * 0.110 / 2).intValue(), squareWidth, squareHeight);
        } else {
            return cropAdjusted(image, squareX, 0, squareWidth, squareHeight);
        }
    }

    /**
     * Crops the nameplate region from the given image.
     * The coordinates of the region are determined dynamically based on the image dimensions.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropNameplate(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 2.0592)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 1.045)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 33.9555)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 34.36)).intValue()
        );
    }

    /**
     * Crops and returns the kill feed region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropKillFeed(BufferedImage image) {
        return  cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 4)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 42.95)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 2)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 28.6333)).intValue()
        );
    }

    /**
     * Crops and returns the team panel region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropTeamPanel(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 3.11836734694)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 42.95)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 2.85607476636)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 28.6333)).intValue()
        );
    }

    public BufferedImage cropCenterMessage(BufferedImage image) {
        int x = Double.valueOf(Math.floor(image.getWidth() / 2.8311)).intValue();
        int y = Double.valueOf(Math.floor(image.getHeight() / 2.6085)).intValue();
        int width = Double.valueOf(Math.floor(image.getWidth() / 3.353)).intValue();
        int height = Double.valueOf(Math.floor(image.getHeight() / 20.4333)).intValue();

        return cropAdjusted(image, x, y, width, height);
    }

    /**
     * Crops and returns the top-left region of the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropTopLeft(BufferedImage image) {
        int x = 0;
        int y = 0;
        int width = Double.valueOf(Math.floor(image.getWidth() / 4.428)).intValue();
        int height = Double.valueOf(Math.floor(image.getHeight() / 13.421875)).intValue();

        return cropAdjusted(image, x, y, width, height);
    }

    /**
     * Crops and returns the scoreboard region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropAbilityBar(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 1.2273)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 19.5227)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 11.7538)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 39.045)).intValue()
        );
    }

    /**
     * Crops and returns the rank badge region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropAbilityBarAlt(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 1.1708)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 20.45)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 11.7538)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 39.045)).intValue()
        );
    }

    private BufferedImage cropChatBoxUnused(BufferedImage image) {
        int x = Double.valueOf(Math.floor(image.getWidth() / 1.1699)).intValue();
        int y = Double.valueOf(Math.floor(image.getHeight() / 11.3)).intValue();
        int width = Double.valueOf(Math.floor(image.getWidth() / 50.93)).intValue();
        int height = Double.valueOf(Math.floor(image.getHeight() / 42.95)).intValue();

        return cropAdjusted(image, x, y, width, height);
    }

    /**
     * Crops and returns the weapon slot region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropWeaponSlot(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 1.19626168224)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 21.137254902)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 15.737704918)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 41.4615384615)).intValue()
        );
    }

    /**
     * Crops and returns the alternative weapon slot region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropWeaponSlotAlt(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 1.1442193087)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 21.137254902)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 15.737704918)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 41.4615384615)).intValue()
        );
    }

    /**
     * Crops the scoreboard region one row lower from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropLegendPortraitRankedAlt(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 1.2273)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 9.1525)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 11.7538)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 39.045)).intValue()
        );
    }

    /**
     * Crops the weapon slot region one row lower from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropLegendPortraitRanked(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 1.19626168224)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 9.1525)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 15.737704918)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 41.4615384615)).intValue()
        );
    }

    /**
     * Crops the rank badge region one row lower from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropLegendPortraitAlt(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 1.1708)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 9.1525)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 11.7538)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 39.045)).intValue()
        );
    }

    /**
     * Crops the alternative weapon slot region one row lower from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropLegendPortrait(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 1.1442193087)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 9.1525)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 15.737704918)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 41.4615384615)).intValue()
        );
    }

    private BufferedImage cropWithOffset(BufferedImage image, int offset) {
        int referencePixels = 1476;
        int pixels = referencePixels / offset;
        int offsetPixels = image.getWidth() / pixels;
        int scrimOffsetX = Double.valueOf(Math.floor(image.getWidth() / 1.2583)).intValue();
        int scrimOffsetY = Double.valueOf(Math.floor(image.getHeight() / 11.2162)).intValue();
        int scrimOffsetWidth = Double.valueOf(Math.floor(image.getWidth() / 113.5384)).intValue();
        int scrimOffsetHeight = Double.valueOf(Math.floor(image.getHeight() / 51.875)).intValue();
        return cropAdjusted(image, scrimOffsetX-offsetPixels, scrimOffsetY, scrimOffsetWidth, scrimOffsetHeight);
    }

    private BufferedImage cropXpBarUnused(BufferedImage image) {

        int x = Double.valueOf(Math.floor(image.getWidth() / 1.1241)).intValue();
        int y = Double.valueOf(Math.floor(image.getHeight() / 11.0666)).intValue();
        int width = Double.valueOf(Math.floor(image.getWidth() / 35.4864)).intValue();
        int height = Double.valueOf(Math.floor(image.getHeight() / 48.8235)).intValue();

        return cropAdjusted(image, x, y, width, height);
    }

    private BufferedImage cropShieldBar(BufferedImage image, int offset) {
        int referencePixels = 1476;
        int pixels = referencePixels / offset;
        int offsetPixels = image.getWidth() / pixels;
        int shieldBarX = Double.valueOf(Math.floor(image.getWidth() / 1.1606)).intValue();
        int shieldBarY = Double.valueOf(Math.floor(image.getHeight() / 11.2112)).intValue();
        int shieldBarWidth = Double.valueOf(Math.floor(image.getWidth() / 236)).intValue();
        int shieldBarHeight = Double.valueOf(Math.floor(image.getHeight() / 46.8235)).intValue();
        return cropAdjusted(image, shieldBarX-offsetPixels, shieldBarY, shieldBarWidth, shieldBarHeight);
    }

    private BufferedImage cropHealthRegion(BufferedImage image, int offset) {
        int referencePixels = 1416;
        int pixels = referencePixels / offset;
        int offsetPixels = image.getWidth() / pixels;
        int healthX = Double.valueOf(Math.floor(image.getWidth() / 1.1979)).intValue();
        int healthY = Double.valueOf(Math.floor(image.getHeight() / 11.2112)).intValue();
        int healthWidth = Double.valueOf(Math.floor(image.getWidth() / 236)).intValue();
        int healthHeight = Double.valueOf(Math.floor(image.getHeight() / 46.8235)).intValue();
        return cropAdjusted(image, healthX-offsetPixels, healthY, healthWidth, healthHeight);
    }

    private BufferedImage cropArmorBar(BufferedImage image, int offset) {
        int referencePixels = 1416;
        int pixels = referencePixels / offset;
        int offsetPixels = image.getWidth() / pixels;
        int armorBarX = Double.valueOf(Math.floor(image.getWidth() / 1.2453)).intValue();
        int armorBarY = Double.valueOf(Math.floor(image.getHeight() / 11.2112)).intValue();
        int armorBarWidth = Double.valueOf(Math.floor(image.getWidth() / 94.4)).intValue();
        int armorBarHeight = Double.valueOf(Math.floor(image.getHeight() / 46.8235)).intValue();
        return cropAdjusted(image, armorBarX-offsetPixels, armorBarY, armorBarWidth, armorBarHeight);
    }

    private BufferedImage cropHealthBar(BufferedImage image) {
        int healthBarX = Double.valueOf(Math.floor(image.getWidth() / 1.3345)).intValue();
        int healthBarY = Double.valueOf(Math.floor(image.getHeight() / 11.2112)).intValue();
        int healthBarWidth = Double.valueOf(Math.floor(image.getWidth() / 6.0772)).intValue();
        int healthBarHeight = Double.valueOf(Math.floor(image.getHeight() / 46.8235)).intValue();
        return cropAdjusted(image, healthBarX, healthBarY, healthBarWidth, healthBarHeight);
    }

    public BufferedImage cropBeastPanel(BufferedImage image) {
        // Coordinates and dimensions for beast panel
        int beastPanelX = Double.valueOf(Math.floor(image.getWidth() / 1.3286)).intValue();
        int beastPanelY = Double.valueOf(Math.floor(image.getHeight() / 11.3230)).intValue();
        int beastPanelWidth = Double.valueOf(Math.floor(image.getWidth() / 18.9855)).intValue();
        int beastPanelHeight = Double.valueOf(Math.floor(image.getHeight() / 40.8888)).intValue();

        return cropAdjusted(image, beastPanelX, beastPanelY, beastPanelWidth, beastPanelHeight);
    }

    public BufferedImage cropSquadPanelAlt(BufferedImage image) {
        int squadPanelX = Double.valueOf(Math.floor(image.getWidth() / 1.2018)).intValue();
        int squadPanelY = Double.valueOf(Math.floor(image.getHeight() / 11.3230)).intValue();
        int squadPanelWidth = Double.valueOf(Math.floor(image.getWidth() / 18.9855)).intValue();
        int squadPanelHeight = Double.valueOf(Math.floor(image.getHeight() / 40.8888)).intValue();

        return cropAdjusted(image, squadPanelX, squadPanelY, squadPanelWidth, squadPanelHeight);
    }

    public final BufferedImage cropDamageText(BufferedImage image) {
        int damageTextX = Double.valueOf(Math.floor(image.getWidth() / 1.5018)).intValue();
        int damageTextY = Double.valueOf(Math.floor(image.getHeight() / 11.3230)).intValue();
        int damageTextWidth = Double.valueOf(Math.floor(image.getWidth() / 4.1)).intValue();
        int damageTextHeight = Double.valueOf(Math.floor(image.getHeight() / 40.8888)).intValue();

        return cropAdjusted(image, damageTextX, damageTextY, damageTextWidth, damageTextHeight);
    }

    /**
     * Crops and returns the map location region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropChampionBanner(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 2.5534)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 3.0357)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 6.5432)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 22.5)).intValue()
        );
    }

    /**
     * Crops and returns the loot prompt region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropLootPrompt(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 2.33576642336)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 1.1332633788)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 7.11111111111)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 22.5)).intValue()
        );
    }

    private static int heightFor16x9(int width) {
        return Double.valueOf(width * 0.5625).intValue();
    }

    private static int heightFor16x10(int width) {
        return Double.valueOf(width * 0.6250).intValue();
    }

    public static int widthFor16x9(int height) {
        double width = height * 1.7778;
        return (int) width;
    }

    private static boolean isWideAspect(int width, int height) {
        double aspectRatio = (double) width / height;

        double diff16_9 = Math.abs(aspectRatio - 16.0 / 9.0);
        double diff16_10 = Math.abs(aspectRatio - 16.0 / 10.0);

        // Check if the given aspect ratio is closer to 16_10 than to 16_9
        return diff16_10 < diff16_9;
    }

    private BufferedImage cropAspectFit(BufferedImage image, int left, int right, int top) {
        int cropWidth = image.getWidth() - left - right;
        int cropHeight = image.getHeight() - top;

        if (isWideAspect(cropWidth, cropHeight)) {
            cropHeight = (heightFor16x10(cropWidth));
        } else {
            cropHeight = (heightFor16x9(cropWidth));
        }

        if (cropWidth > image.getWidth() || cropHeight > image.getHeight() || cropWidth < 0 || cropHeight < 0) {
            return null;
        }

        return image.getSubimage(left, top, cropWidth, cropHeight);
    }

    private static boolean isSupportedAspect(BufferedImage image) {
        if (image == null) {
            throw new IllegalArgumentException("Image cannot be null");
        }

        double aspectRatio = (double) image.getWidth() / (double) image.getHeight();
        boolean is16x9 = isApproxEqualValue(aspectRatio, 16.0 / 9.0);
        boolean is16x10 = isApproxEqualValue(aspectRatio, 16.0 / 10.0);

        return is16x9 || is16x10;
    }

    private static boolean isApproxEqualValue(double a, double b) {
        return Math.abs(a - b) < 0.01;
    }

    private BufferedImage cropGameWindow(Browserlog capture, String gameName, int windowIgnoreHeight) {
        int left = 0;
        int right = 0;
        int top = 0;
        
        if (gameName.isEmpty()) {
            // Get the captured image
            BufferedImage screenImage = capture.getImage();

            if (screenImage == null) {
                throw new IllegalArgumentException("Image cannot be null");
            }

            // Calculate the aspect ratio
            double aspectRatio = (double) screenImage.getWidth() / screenImage.getHeight();

            // Check for 16:9 and 16:10 aspect ratios using approximate equality
            boolean is16x9 = isApproxEqualValue(aspectRatio, 16.0 / 9.0);
            boolean is16x10 = isApproxEqualValue(aspectRatio, 16.0 / 10.0);

            // Borders to trim based on aspect ratio
            if (is16x9 || is16x10) {
                left = 0;
                right = 0;
                top = 0;
            } else {
                left = 10;
                right = 10;
                top = 33;
            }
        } else {
            if (capture.getBrowser().equals(Browserlog.Browser.FIREFOX)){
                left = 56;
                right = 346;
                top = 0;
            } else {
                left = 59;
                right = 347;
                top = 0;
            }
        }



        return cropAspectFit(capture.getImage(), left, right, top);
    }

    public BufferedImage cropGameWindowDefault(Browserlog capture, String gameName) {
        int left = 0;
        int right = 0;
        int top = 0;

        if (gameName.isEmpty()) {
            // Get the captured image
            BufferedImage screenImage = capture.getImage();

            if (screenImage == null) {
                throw new IllegalArgumentException("Image cannot be null");
            }

            // Calculate the aspect ratio
            double aspectRatio = (double) screenImage.getWidth() / screenImage.getHeight();

            // Check for 16:9 and 16:10 aspect ratios using approximate equality
            boolean is16x9 = isApproxEqualValue(aspectRatio, 16.0 / 9.0);
            boolean is16x10 = isApproxEqualValue(aspectRatio, 16.0 / 10.0);

            // Borders to trim based on aspect ratio
            if (is16x9 || is16x10) {
                left = 0;
                right = 0;
                top = 0;
            } else {
                left = 10;
                right = 10;
                top = 33;
            }
        } else {
            if (capture.getBrowser().equals(Browserlog.Browser.FIREFOX)){
                left = 56;
                right = 346;
                top = 0;
            } else {
                left = 59;
                right = 347;
                top = 0;
            }
        }

        return cropAspectFit(capture.getImage(), left, right, top);
    }

    private static double colorDistance(Color c1, Color c2) {
        long rmean = ((long) c1.getRed() + (long) c2.getRed()) / 2;
        long r = (long) c1.getRed() - (long) c2.getRed();
        long g = (long) c1.getGreen() - (long) c2.getGreen();
        long b = (long) c1.getBlue() - (long) c2.getBlue();
        return Math.sqrt((((512 + rmean) * r * r) >> 8) + 4 * g * g + (((767 - rmean) * b * b) >> 8));
    }

    /**
     * Crops and returns the status bar region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropSpectatorCount(BufferedImage image) {
        int x = Double.valueOf(Math.floor(image.getWidth() / 34.75)).intValue();
        int y = Double.valueOf(Math.floor(image.getHeight() / 19.54)).intValue();
        int width = Double.valueOf(Math.floor(image.getWidth() / 8.4010989011)).intValue();
        int height = Double.valueOf(Math.floor(image.getHeight() / 4.72)).intValue();
        return cropAdjusted(image, x, y, width, height);
    }

    private static BufferedImage extendBottom(BufferedImage input, double percentIncrease) {
        int width = input.getWidth();
        int height = input.getHeight();
        int newHeight = (int) (height * (1 + percentIncrease));

        BufferedImage extendedImage = new BufferedImage(width, newHeight, input.getType());
        Graphics2D g = extendedImage.createGraphics();

        // Stretch the original image over the full height of the new image
        g.drawImage(input, 0, 0, width, newHeight, null);

        g.dispose();
        return extendedImage;
    }

    /**
     * Crops and returns the timer region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropMapLocation(BufferedImage image) {
        BufferedImage result = cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 34.75)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 8.78048780488)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 8.4010989011)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 4.72)).intValue()
        );
        if(this.sourceAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.targetAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_TEN) {
            result = extendBottom(result, 0.11);
        }
        if(this.sourceAspectRatio == MatchTracker.AspectRatio.SIXTEEN_BY_NINE && this.targetAspectRatio == MatchTracker.AspectRatio.FOUR_BY_THREE) {
            result = extendBottom(result, 0.25);
        }
        return result;
    }

    /**
     * Crops and returns the squad names region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropSquadNames(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 37.4285)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 21.0285)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 8.03680981595)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 4.51533742331)).intValue()
        );
    }

    public static BufferedImage cropInventorySlot(BufferedImage image) {
        int regionX = Double.valueOf(Math.floor(image.getWidth() / 37.4285)).intValue();
        int regionY = Double.valueOf(Math.floor(image.getHeight() / 21.0285)).intValue();
        int regionWidth = Double.valueOf(Math.floor(image.getWidth() / 8.03680981595)).intValue();
        int regionHeight = Double.valueOf(Math.floor(image.getHeight() / 4.51533742331)).intValue();
        return image.getSubimage(regionX, regionY - (int) (Math.floor(regionY*0.1111)),
                regionWidth, regionHeight - (int) (Math.floor(regionHeight*0.1111)));
    }

    public static BufferedImage cropNameTag(BufferedImage image) {
        int regionX = Double.valueOf(Math.floor(image.getWidth() / 36.9231)).intValue();
        int regionY = Double.valueOf(Math.floor(image.getHeight() / 27.0)).intValue();
        int regionWidth = Double.valueOf(Math.floor(image.getWidth() / 8.01)).intValue();
        int regionHeight = Double.valueOf(Math.floor(image.getHeight() / 6.0)).intValue();
        return image.getSubimage(regionX, regionY, regionWidth, regionHeight);
    }

    /**
     * Crops and returns the character icon region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropCharacterIcon(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 37.4285)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 9.39130434783)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 8.03680981595)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 4.51533742331)).intValue()
        );
    }

    public static BufferedImage cropCharacterIconAlt(BufferedImage image) {
        int regionX = Double.valueOf(Math.floor(image.getWidth() / 37.4285)).intValue();
        int regionY = Double.valueOf(Math.floor(image.getHeight() / 9.39130434783)).intValue();
        int regionWidth = Double.valueOf(Math.floor(image.getWidth() / 8.03680981595)).intValue();
        int regionHeight = Double.valueOf(Math.floor(image.getHeight() / 4.51533742331)).intValue();
        return image.getSubimage(regionX, regionY - (int) (Math.floor(regionY*0.1111)),
                regionWidth, regionHeight - (int) (Math.floor(regionHeight*0.1111)));
    }

    /**
     * Crops and returns the health text region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropHealthText(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 40.4571)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 3.184)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 11.7024793388)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 44.2222222222)).intValue()
        );
    }

    /**
     * Crops and returns the timer region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropTimer(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 2.04690831557)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 11.6129032258)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 41.7391304348)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 41.5384615385)).intValue()
        );
    }

    public BufferedImage cropCompassDead(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 2.04690831557)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 6.83544303797)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 41.7391304348)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 41.5384615385)).intValue()
        );
    }

    /**
     * Crops and returns the ping indicator region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropRespawnTimer(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 40.4571)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 2.69)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 11.7024793388)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 44.2222222222)).intValue()
        );
    }

    public static BufferedImage cropRespawnTimerAlt(BufferedImage image) {
        int regionX = Double.valueOf(Math.floor(image.getWidth() / 40.4571)).intValue();
        int regionY = Double.valueOf(Math.floor(image.getHeight() / 2.69)).intValue();
        int regionWidth = Double.valueOf(Math.floor(image.getWidth() / 11.7024793388)).intValue();
        int regionHeight = Double.valueOf(Math.floor(image.getHeight() / 44.2222222222)).intValue();
        return image.getSubimage(regionX, regionY - (int) (Math.floor(regionY*0.1111)),
                regionWidth, regionHeight - (int) (Math.floor(regionHeight*0.1111)));
    }

    /**
     * Crops and returns the ping indicator region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropPingIndicator(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 17.7971014493)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 3.36585365854)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 102.333333333)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 51.4)).intValue()
        );
    }

    /**
     * Crops and returns the squad panel region from the given image.
     *
     * @param image The image to be cropped.
     */
    public final BufferedImage cropPingIndicatorAlt(BufferedImage image) {
        return cropAdjusted(
                image,
                Double.valueOf(Math.floor(image.getWidth() / 17.7971014493)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 2.81984334204)).intValue(),
                Double.valueOf(Math.floor(image.getWidth() / 102.333333333)).intValue(),
                Double.valueOf(Math.floor(image.getHeight() / 51.4)).intValue()
        );
    }

    private BufferedImage cropDeathIcon(Browserlog capture, int y) {
        String gameName = "test";

        int left = 0;
        int right = 0;
        int top = 0;
        if (gameName.isEmpty()) {
            // Get the captured image
            BufferedImage screenImage = capture.getImage();

            if (screenImage == null) {
                throw new IllegalArgumentException("Image cannot be null");
            }

            // Calculate the aspect ratio
            double aspectRatio = (double) screenImage.getWidth() / screenImage.getHeight();

            // Check for 16:9 and 16:10 aspect ratios using approximate equality
            boolean is16x9 = isApproxEqualValue(aspectRatio, 16.0 / 9.0);
            boolean is16x10 = isApproxEqualValue(aspectRatio, 16.0 / 10.0);

            // Borders to trim based on aspect ratio
            if (is16x9 || is16x10) {
                left = 0;
                right = 0;
                top = 0;
            } else {
                left = 10;
                right = 10;
                top = 33;
            }
        } else {
            if (capture.getBrowser().equals(Browserlog.Browser.FIREFOX)){
                left = 56;
                right = 346;
                top = 0;
            } else {
                left = 59;
                right = 347;
                top = 0;
            }
        }



        BufferedImage result = cropAspectFit(capture.getImage(), left, right, top);

        int iconX = Double.valueOf(Math.floor(result.getWidth() / 37.4285)).intValue();
        int iconSize = Double.valueOf(Math.floor(result.getHeight() / 4.5153)).intValue();
        try {
            if (y + iconSize >= result.getHeight()) {
                return null;
            }
            return result.getSubimage(iconX, y, iconSize, iconSize);
        } catch (RasterFormatException e) {
            System.out.println(result.getWidth()+ " | "+ result.getHeight());
            System.out.println(iconX+ " | "+ y + " | "+ iconSize + " | "+ iconSize);
            return null;
        }



    }

    public static void placeholderCrop(BufferedImage image) {
    }

    public static String saveImage(BufferedImage src, String imageName) throws IOException {
        // Specify a directory to save the file
        File dir = new File("./Export");
        if (!dir.exists()) dir.mkdirs();

        // If the file already exists, append a number to the name
        String fileName = imageName + ".png";
        File outputFile = new File(dir, fileName);
        int i = 1;
        while (outputFile.exists()) {
            fileName = imageName + "(" + i + ").png";
            outputFile = new File(dir, fileName);
            i++;
        }

        // Save the image
        ImageIO.write(src, "png", outputFile);
        
        return outputFile.getAbsolutePath();
    }


    public final void setTargetAspectRatio(MatchTracker.AspectRatio ar) {
        this.targetAspectRatio = ar;
    }

    public final void setSourceAspectRatio(MatchTracker.AspectRatio ar) {
        this.sourceAspectRatio = ar;
    }

}
