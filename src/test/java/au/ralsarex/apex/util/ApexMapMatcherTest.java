/*
 * Checks that separateOverlaps, run preemptively with a 10 s limit, ends on two matches of size
 * 300 whose centres lie 1.5 px apart, at (1024, 1024) and (1025.5, 1024), and that both come back
 * at one position.
 */
package au.ralsarex.apex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import hidden.OcrMatch;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.opencv.core.Point;

class ApexMapMatcherTest {

    @Test
    void zonesOfOneSizeAFractionApartEndNested() {
        List<OcrMatch> zones = List.of(new OcrMatch(new Point(1024, 1024), 300, 1, 0, 0, false), new OcrMatch(new Point(1025.5, 1024), 300, 1, 0, 0, false));
        List<OcrMatch> nested = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> ApexMapMatcher.separateOverlaps(zones));
        assertEquals(nested.get(0).getPosition(), nested.get(1).getPosition());
    }
}
