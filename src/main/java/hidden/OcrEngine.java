package hidden;

import au.ralsarex.apex.util.ApexMapMatcher;
import au.ralsarex.apex.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.Word;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import static org.opencv.imgproc.Imgproc.CHAIN_APPROX_SIMPLE;
import static org.opencv.imgproc.Imgproc.COLOR_BGR2GRAY;
import static org.opencv.imgproc.Imgproc.COLOR_GRAY2BGR;
import static org.opencv.imgproc.Imgproc.COLOR_RGB2GRAY;
import static org.opencv.imgproc.Imgproc.GaussianBlur;
import static org.opencv.imgproc.Imgproc.RETR_EXTERNAL;
import static org.opencv.imgproc.Imgproc.THRESH_BINARY;
import static org.opencv.imgproc.Imgproc.THRESH_BINARY_INV;
import static org.opencv.imgproc.Imgproc.boundingRect;
import static org.opencv.imgproc.Imgproc.cvtColor;
import static org.opencv.imgproc.Imgproc.findContours;
import static org.opencv.imgproc.Imgproc.threshold;

public final class OcrEngine {
    Tesseract activeOcr;

    Tesseract englishOcr = new Tesseract();
    Tesseract japaneseOcr = new Tesseract();
    final ITessAPI.TessBaseAPI tessBaseApi = TessAPI1.TessBaseAPICreate();

    public static final class OcrLanguage {
        public static final int ENGLISH = 1,
                                JAPANESE = 2;

        private static final int[] VALUES = {ENGLISH, JAPANESE};

        private static int[] copyValues() {
            return VALUES.clone();
        }

        private OcrLanguage(String name, int ordinal) {

        }

        private static int[] allValues() { return new int[]{ENGLISH, JAPANESE}; }
    }

    private static int language = OcrLanguage.ENGLISH;

    public static int getLanguage() { return language; }

        public OcrEngine() {
            englishOcr.setDatapath("./tessdata");
            englishOcr.setLanguage("engbest");
            activeOcr = englishOcr;
            japaneseOcr.setDatapath("./tessdata");
            japaneseOcr.setLanguage("jpnbest");
            TessAPI1.TessBaseAPIInit3(tessBaseApi, "./tessdata", "engbest");
            TessAPI1.TessBaseAPISetVariable(tessBaseApi, "debug_file", "/dev/null"); // Set the debug file to /dev/null
            TessAPI1.TessBaseAPISetPageSegMode(tessBaseApi, ITessAPI.TessPageSegMode.PSM_SINGLE_WORD);
        }

    public final void release() {
        activeOcr = null;
        englishOcr = null;
        japaneseOcr = null;
        if(tessBaseApi != null)
        TessAPI1.TessBaseAPIDelete(tessBaseApi);
    }
        public final void useEnglish() {
            this.activeOcr = this.englishOcr;
            language = OcrLanguage.ENGLISH;
        }

        public final void useJapanese() {
            this.activeOcr = this.japaneseOcr;
            language = OcrLanguage.JAPANESE;
        }



        /**
         * Applies multiple inverse binary thresholding operations on the given image and uses OCR to recognize text
         * after each transformation. The method applies threshold values in
         * increments of 5, starting from 140 up to 220, and then performs text recognition using OCR.
         * The operation stops when the recognized word's confidence level is above 94.
         *
         * @param gray The input image (BufferedImage) on which thresholding and OCR will be performed.
         * @return The OcrResult with the highest confidence, or returns a default OcrResult if no suitable result found.
         * @throws IOException If an I/O error occurs during image resizing or conversion.
         */
        private OcrResult recognizeWithThresholds(BufferedImage gray) throws IOException {
            Mat gaussian= ImageUtil.toMat(gray);
            int newWidth =  gray.getWidth() << 1;
            int newHeight =  gray.getHeight() << 1;

            Imgproc.resize(gaussian, gaussian, new Size(newWidth, newHeight));
            Mat grayMat = new Mat();
            Imgproc.cvtColor(gaussian, grayMat, COLOR_BGR2GRAY);

            OcrResult ocrResult = new OcrResult("0",0, 0);
            for(int threshold = 140; threshold <= 220; threshold += 5) {
                Mat binaryMat = new Mat();
                Imgproc.threshold(grayMat, binaryMat, threshold, 255, THRESH_BINARY_INV);
                BufferedImage binaryBuffImg = null;
                try {

                    binaryBuffImg = toBufferedImage(binaryMat);
                    List<Word> words = activeOcr.getWords(binaryBuffImg, ITessAPI.TessPageIteratorLevel.RIL_WORD);

                    if(words.size() > 0 ) {

                        int conf = Math.round(words.get(0).getConfidence());
                        if (conf > (ocrResult.getConfidence() )) {
                            ocrResult = new OcrResult(words.get(0).getText(), conf, threshold);
                        }
                    }
                    if(ocrResult.getConfidence() > 94) {
                        return ocrResult;
                    }
                    binaryMat.release();
                } catch (NumberFormatException e) {
                    System.err.println("Error while performing OCR: " + e.getMessage());
                }


            }
            gaussian.release();
            return ocrResult;
        }

        /**
         * Converts a single-channel (grayscale) Mat object to a three-channel (BGR) Mat object.
         * If the input Mat object is already three-channel, it is returned as is.
         *
         * @param single The input Mat object, which should be either single-channel (grayscale) or three-channel (BGR).
         * @return A three-channel (BGR) Mat object. If the input is already three-channel, it is returned without modifications.
         */
        private static Mat toBgr(Mat single){
            if(single.channels() == 1){
                Mat multiChannel = new Mat(single.rows(),single.cols(), CvType.CV_8UC3);
                cvtColor(single,multiChannel,COLOR_GRAY2BGR);
                return multiChannel;
            }
            return single;
        }

        /**
         * Finds and extracts a digit-like region within a BufferedImage.
         * The method converts the image to grayscale, applies thresholding and
         * detects contours; each sufficiently large contour region is read as a number.
         *
         * @param input The input BufferedImage from which to extract the digit-like region.
         * @return The region whose recognized number had the highest confidence, as a Mat object.
         * @throws IOException If there's an I/O error during the conversion of Mat to BufferedImage.
         */
        private Mat findDigitRegion(BufferedImage input) throws IOException{
            Mat originImg = ImageUtil.toMat(input);
            Mat grayImg = new Mat();
            cvtColor(toBgr(originImg), grayImg, COLOR_BGR2GRAY);

            Mat thresholdImg = new Mat();

            threshold(grayImg, thresholdImg, 150, 255, THRESH_BINARY);

            Mat hierarchy = new Mat();
            List<MatOfPoint> contours = new ArrayList<>();

            findContours(thresholdImg, contours, hierarchy, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);

            OcrResult ocrResult = new OcrResult("",0, 0);

            Mat match = new Mat();
            for(MatOfPoint c: contours){
                Rect rect = boundingRect(c);

                if(rect.width > 3 && rect.height > 10){
                    Mat roi = originImg.submat(rect);

                    try {
                        // Using ApexMapMatcher for number recognition

                        ApexMapMatcher matcher = new ApexMapMatcher();

                        OcrResult numberResult = this.recognizeNumber(matcher.toBufferedImage(roi), 1, false);
                        if (numberResult.getConfidence() > ocrResult.getConfidence()) {
                                ocrResult = numberResult;
                                match = roi;
                        }

                        System.out.println("Extracted Number: " + numberResult.getText() + " | Confidence: " + numberResult.getConfidence() + " | Threshold: " + numberResult.getThreshold());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }
            }
            return match;
        }

        private OcrResult recognizeContours(BufferedImage gray) throws IOException {
            Mat gaussian= ImageUtil.toMat(gray);
            int newWidth =  gaussian.width() << 3;
            int newHeight =  gaussian.height() << 3;

            Imgproc.resize(gaussian, gaussian, new Size(newWidth, newHeight));
            Mat grayMat = new Mat();
            Imgproc.cvtColor(gaussian, grayMat, COLOR_BGR2GRAY);

            Mat gaussians = new Mat();
            GaussianBlur(grayMat, gaussians, new Size(5, 5), 0);
            threshold(gaussians, gaussians, 150, 255, THRESH_BINARY);



            Mat hierarchy = new Mat();
            List<MatOfPoint> contours = new ArrayList<>();

            findContours(gaussians, contours, hierarchy, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);

            OcrResult result = new OcrResult("",0, 0);

            for(MatOfPoint c: contours){
                final Rect rect = boundingRect(c);

                if(rect.width > 3 && rect.height > 10){
                    Mat roi = gaussian.submat(rect);

                    try {
                        // Using ApexMapMatcher for number recognition

                        ApexMapMatcher matcher = new ApexMapMatcher();

                        OcrResult numberResult = this.recognizeNumber(matcher.toBufferedImage(roi), 1, false);
                        if (numberResult.getConfidence() > result.getConfidence()) {
                            result = numberResult;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }
            }
            return result;
        }
        /**
         * Recognizes a number contained within the given BufferedImage using Tesseract OCR.
         * The method first enlarges the image, converts it to grayscale, and then applies
         * a series of thresholding operations before running the OCR recognition.
         *
         * @param image         The BufferedImage from which to recognize the number.
         * @param expectedValue The expected integer value of the number to be recognized.
         * @param isOpponent    A boolean indicating whether to search for a number lower than the expected value (true) or higher (false).
         * @return An OcrResult object containing the recognized text and its confidence level.
         * @throws IOException If an I/O error occurs during image conversion or processing.
         */
        public final OcrResult recognizeNumber(BufferedImage image, int expectedValue, boolean isOpponent) throws IOException {
            Date start = new Date();

            // Convert BufferedImage to Mat for OpenCV image processing
            Mat imageMat = ImageUtil.toMat(image);

            // Enlarge the image to improve OCR accuracy
            int newWidth =  image.getWidth() << 1;
            int newHeight =  image.getHeight() << 1;

            Imgproc.resize(imageMat, imageMat, new Size(newWidth, newHeight));

            Mat grayMat = new Mat();
            cvtColor(toBgr(imageMat), grayMat, COLOR_BGR2GRAY);


            int threshold = computeThreshold(image);

            OcrResult bestOcrResult = new OcrResult("0",0, 0);
            for(int thresholdMin = threshold - 20, thresholdMax = thresholdMin + 20; thresholdMin <= thresholdMax; thresholdMin += 10){
                Mat binaryMat = new Mat();
                    Imgproc.threshold(grayMat, binaryMat, thresholdMin, 255, THRESH_BINARY_INV);


                    BufferedImage binaryBuffImg = null;
                    try {

                        binaryBuffImg = toBufferedImage(binaryMat);

                        List<Word> words = englishOcr.getWords(binaryBuffImg, ITessAPI.TessPageIteratorLevel.RIL_WORD);

                        if (words.size() > 0) {
                                for( Word word : words ) {
                                    String wordWord = word.getText();
                                    if(wordWord.matches("^[0-9]{1,3}(%?)$")) {
                                        int value = Integer.parseInt(wordWord.replace("%", ""));
                                        int conf = Math.round(word.getConfidence());


                                    if (isOpponent) {
                                        if (value <= expectedValue && value >= expectedValue - 3) {
                                            if (conf >= bestOcrResult.getConfidence()) {
                                                bestOcrResult = new OcrResult(word.getText(), conf, thresholdMin);
                                            }
                                        }
                                    } else {
                                        if (value >= expectedValue && value <= expectedValue + 3) {
                                            if (conf > bestOcrResult.getConfidence()) {
                                                bestOcrResult = new OcrResult(word.getText(), conf, thresholdMin);
                                            }
                                        }
                                    }
                                    if (conf > bestOcrResult.getConfidence() + 10) {
                                        bestOcrResult = new OcrResult(word.getText(), conf, thresholdMin);
                                    }
                                }
                                }

                        }
                        if (bestOcrResult.getConfidence() > 94) {
                            break;
                        }
                    } catch (NumberFormatException e) {
                        System.err.println("Error while performing OCR: " + e.getMessage());
                    }

            }
            return bestOcrResult;
        }

            /**
             * Recognizes a number from a given BufferedImage using OCR (Optical Character Recognition).
             * The method first converts the image to grayscale and then applies a single inverse binary threshold before the recognition.
             *
             * @param image The BufferedImage to be processed for number recognition.
             * @return An OcrResult object containing the text and confidence of the most likely recognized number.
             * @throws IOException If an I/O error occurs during the processing of the image.
             */
            public final OcrResult recognizeWord(BufferedImage image) throws IOException {
                final Date start = new Date();

                // Convert BufferedImage to Mat for OpenCV image processing
                Mat imageMat = ImageUtil.toMat(image);

                // Enlarge the image to improve OCR accuracy
                int newWidth =  image.getWidth() << 1;
                int newHeight =  image.getHeight() << 1;

                Imgproc.resize(imageMat, imageMat, new Size(newWidth, newHeight));

                Mat grayMat = new Mat();
                if(imageMat.channels() == 1) { grayMat = imageMat.clone();}
                else{
                    cvtColor(imageMat, grayMat, COLOR_RGB2GRAY);}

                int threshold = computeThreshold(image);
                OcrResult bestOcrResult = new OcrResult("0",0, 0);
                        Mat binaryMat = new Mat();
                        Imgproc.threshold(grayMat, binaryMat, threshold, 255, THRESH_BINARY_INV);
                        BufferedImage binaryBuffImg = null;
                        try {

                            binaryBuffImg = toBufferedImage(binaryMat);
                            List<Word> words = englishOcr.getWords(binaryBuffImg, ITessAPI.TessPageIteratorLevel.RIL_WORD);

                            if (words.size() > 0 && words.get(0).getText().matches("^(([0-9])(?))+(%?)$")) {
                                int conf = Math.round(words.get(0).getConfidence());
                                if (conf > 92) {
                                    bestOcrResult = new OcrResult(words.get(0).getText(), conf, threshold);
                                }

                                if (conf > bestOcrResult.getConfidence()) {
                                    bestOcrResult = new OcrResult(words.get(0).getText(), conf, threshold);
                                }
                            }
                        } catch (NumberFormatException e) {
                            System.err.println("Error while performing OCR: " + e.getMessage());
                            return bestOcrResult;
                        }

                return bestOcrResult;
            }

        /**
         * Copies the raw bytes of a 3-byte BGR BufferedImage into a CV_8UC3 Mat.
         *
         * @param mat The BufferedImage to be converted.
         * @return The resulting Mat object.
         */
        private static Mat toMat(BufferedImage mat) {
            int width = mat.getWidth();
            int height = mat.getHeight();

            Mat matrix =  new Mat(height, width, CvType.CV_8UC3);
            DataBufferByte dataBuffer = ((DataBufferByte)(mat.getRaster()).getDataBuffer());
            matrix.put(0, 0, dataBuffer.getData());
            return matrix;
        }

        /**
         * Converts an OpenCV Mat object to a BufferedImage object.
         * The conversion takes into account the number of rows, columns, and channels in the Mat.
         * This method assumes the Mat object contains 8-bit unsigned data.
         *
         * @param matrix The OpenCV Mat object to be converted to BufferedImage.
         * @return The resulting BufferedImage object of type TYPE_BYTE_GRAY.
         */
        private static BufferedImage toBufferedImage(Mat matrix) {
            int cols = matrix.cols();
            int rows = matrix.rows();
            int elemSize = matrix.channels();
            byte[] data = new byte[cols * rows * elemSize];
            matrix.get(0,0, data);

            BufferedImage image = new BufferedImage(cols, rows,BufferedImage.TYPE_BYTE_GRAY);
            final byte[] targetPixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            System.arraycopy(data, 0, targetPixels, 0, data.length);
            return image;
        }

        /**
         * Runs OCR (Optical Character Recognition) on a given BufferedImage.
         *
         * @param imageFile The BufferedImage from which text will be extracted.
         * @return A String containing the recognized text from the image.
         * @throws TesseractException If an error occurs during the OCR process.
         */
        public final String recognize(BufferedImage imageFile) throws TesseractException {
             return runOcr(imageFile, Boolean.FALSE);
        }

        // Method to run OCR with or without restricting it to digits
        private String runOcr(BufferedImage image, Boolean digitOnly) throws TesseractException {
            final Date start = new Date();

            // Enlarge the image until it is at least 50 pixels high
            BufferedImage newImg = image;
            while(newImg.getHeight() < 50){
                newImg = ImageUtil.resizeImage(newImg, Math.max(1,(int) (newImg.getWidth() * 1.5)), Math.max(1,(int) Math.ceil(newImg.getHeight() * 1.5)));
            }

            List<String> configs = new ArrayList<>();
            if(digitOnly){
                configs.add("digits");
            }
            // Extract text from the image
            activeOcr.setConfigs(configs);

            String collection = activeOcr.doOCR(newImg);
            String result = collection.trim().replaceAll(" ","");
            if(digitOnly){
                result = result.replaceAll("s", "5");
            }
            return result;
        }

        /**
         * Computes the average brightness of an image by calculating the mean RGB value across all pixels.
         * The brightness value computed is then adjusted by adding an offset of 43.
         *
         * @param image The BufferedImage on which to compute the average brightness.
         * @return Integer value representing the adjusted average brightness of the image.
         */
        private static int averageBrightness(BufferedImage image) {
            int totalBrightness = 0;
            int width = image.getWidth();
            int height = image.getHeight();
            int numPixels = width * height;

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int pixel = image.getRGB(x, y);
                    int red = (pixel >> 16) & 0xFF;
                    int green = (pixel >> 8) & 0xFF;
                    int blue = pixel & 0xFF;

                    int brightness = (red + green + blue) / 3;
                    totalBrightness += brightness;
                }
            }

            double averageBrightness = (double) totalBrightness / numPixels;

            Double brightness = averageBrightness;
            return brightness.intValue()+43;
        }

        /**
         * Computes a threshold value for binarization.
         * This method calculates the threshold as the average of the mean brightness and twice the maximum brightness of the image.
         *
         * @param image The BufferedImage for which the threshold value is to be computed.
         * @return The computed threshold value as an integer.
         */
        public static int computeThreshold(BufferedImage image) {
            int total = 0;
            int max = 0;

            // Calculate mean and max brightness
            int width = image.getWidth();
            int height = image.getHeight();


            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int pixel = image.getRGB(x, y);
                    int red = (pixel >> 16) & 0xFF;
                    int green = (pixel >> 8) & 0xFF;
                    int blue = pixel & 0xFF;

                    int average = (red + green + blue) / 3;
                    total += average;
                    if(average > max) max = average;
                }
            }


            double averageBrightness = (double) total / (width * height);
            // Weight the max brightness twice against the mean
            int threshold = (int) ((averageBrightness + max + max)/3);

            return threshold;
        }

        public static String textFor(GameScreen slot) { return GameScreen.localize(slot, language); }

        public enum GameScreen {
            SQUADLEFT, PLAYERSLEFT, MAINMENU_1_PLAY, MAINMENU_2_SEASONAL, MAINMENU_3_LEGENDS, MAINMENU_4_LOADOUT, MAINMENU_5_STORE, PLAYER_DEAD_1, PLAYER_DEAD_2, ROUND_CLOSING_pt1, ROUND_CLOSING_pt2, FINAL_ROUND, LOBBY, LOBBY_FINISHED, RANKED, PING, SUGGEST, LAUNCH;

            public static String localize(GameScreen slot, int language) {
                switch (language) {
                    case 1:{
                    switch (slot) {
                        case SQUADLEFT:
                            return "SQUADSLEFT";
                        case PLAYERSLEFT:
                            return "PLAYERSLEFT";
                        case MAINMENU_1_PLAY:
                            return "PLAY";
                        case MAINMENU_2_SEASONAL:
                            return "EVENT";
                        case MAINMENU_3_LEGENDS:
                            return "CHALLENGES";
                        case MAINMENU_4_LOADOUT:
                            return "PASSES";
                        case MAINMENU_5_STORE:
                            return "LEGEND LOCKER";
                        case PLAYER_DEAD_1:
                            return "LIVE";
                        case PLAYER_DEAD_2:
                            return "SUMMARY";
                        case ROUND_CLOSING_pt1:
                            return "ROUND";
                        case ROUND_CLOSING_pt2:
                            return "CLOSING";
                        case FINAL_ROUND:
                            return "FINAL";
                        case LOBBY:
                            return "LOBBY";
                        case LOBBY_FINISHED:
                            return "MATCH";
                        case RANKED:
                            return "RANKED";
                        case PING:
                            return "PING";
                        case SUGGEST:
                            return "SUGGES";
                        case LAUNCH:
                            return "LAUNCH";
                        default:
                            return "";
                    }
                }
                    case 2: {
                        switch (slot) {
                            case SQUADLEFT:
                                return "部隊残存";
                            case PLAYERSLEFT:
                                return "部隊残存";
                            case MAINMENU_1_PLAY:
                                return "プレイ";
                            case MAINMENU_2_SEASONAL:
                                return "イベント";
                            case MAINMENU_3_LEGENDS:
                                return "チャレンジ";
                            case MAINMENU_4_LOADOUT:
                                return "パス";
                            case MAINMENU_5_STORE:
                                return "レジェンドロッカー";
                            case PLAYER_DEAD_1:
                                return "ライブ";
                            case PLAYER_DEAD_2:
                                return "リザルト";
                            case ROUND_CLOSING_pt1:
                                return "ラウンド";
                            case ROUND_CLOSING_pt2:
                                return "縮小中";
                            case FINAL_ROUND:
                                return "最後の";
                            case LOBBY:
                                return "ロビー";
                            case LOBBY_FINISHED:
                                return "マッチ";
                            case RANKED:
                                return "ランクリーグ";
                            case PING:
                                return "ピン";
                            case SUGGEST:
                                return "提案";
                            case LAUNCH:
                                return "出";
                            default:
                                return "";
                        }
                    }
                    default:
                        return "";
                }
            }
        }

}
