package hidden;

/* The text that one OCR pass read, its confidence and the threshold that gave it. */
public final class OcrResult {

    private final String text;

    private final int confidence;

    private final int threshold;

    public OcrResult(final String vText, final int vConfidence, final int vThreshold) {
        text = vText;
        confidence = vConfidence;
        threshold = vThreshold;
    }

    public final String getText() {
        return text;
    }

    public final int getConfidence() {
        return confidence;
    }

    public final int getThreshold() {
        return threshold;
    }

}
