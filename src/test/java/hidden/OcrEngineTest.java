/*
 * Draws "42%" onto a 120 by 50 image and checks that recognizeNumber, given the expected value 42,
 * returns the text with its percent sign kept. Tessdata and OpenCV are prepared before the engine
 * is built.
 */
package hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;

import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.OpenCvLoader;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class OcrEngineTest {

    @Test
    void aNumberReadWithAPercentSignCounts() throws Exception {
        WorkFolder.linkTessdata();
        OpenCvLoader.loadOpenCv();
        OcrEngine engine = new OcrEngine();
        BufferedImage percent = new BufferedImage(120, 50, BufferedImage.TYPE_INT_RGB);
        GameScreen.text(percent, "42%", 10, 38, 32);
        assertEquals("42%", engine.recognizeNumber(percent, 42, false).getText());
    }
}
