package au.ralsarex.apex.util;

import hidden.ApexHudCropper;
import hidden.Bootstrap;
import hidden.OcrEngine;
import hidden.OcrResult;

import java.awt.image.BufferedImage;
import java.io.IOException;

/* Reads the placement (squads left) from the number at the left of a squads-left crop; no number read keeps the last one. */
public final class PlacementReader {

    private final OcrEngine reader;

    /* The cropper of its callers is not needed: they hand in the image already cropped. */
    public PlacementReader(ApexHudCropper cropper, OcrEngine reader) {
        this.reader = reader;
    }

    public int readPlacement(BufferedImage image) throws IOException {
        BufferedImage number = image.getSubimage(0, 0, Math.max(1, (int) (image.getWidth() / 4.5)), image.getHeight());
        OcrResult read = reader.recognizeNumber(number, Bootstrap.getPlacement(), true);
        try {
            return read.getConfidence() > 0 ? Integer.parseInt(read.getText()) : Bootstrap.getPlacement();
        } catch (NumberFormatException notANumber) {
            return Bootstrap.getPlacement();
        }
    }
}
