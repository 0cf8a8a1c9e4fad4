/*
 * Saves one match with a date, map, frame count 7 and a "Ranked" note but no positions into a
 * freshly prepared saves file, then loads the file and expects exactly one match with an empty
 * position list and the same frame count and note.
 */
package au.ralsarex.apex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.WorkFolder;
import hidden.MapName;
import hidden.Match;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

class SaveFileUtilTest {

    @Test
    void aGameWithNoPositionsIsSavedAndLoadedBackWhole() throws Exception {
        // Resets saves.csv to the header alone, so the loaded match can only be the one saved
        // here.
        WorkFolder.prepare("1");
        Match match = new Match();
        match.setDate(new Date(1_700_000_000_000L));
        match.setMap(MapName.OLYMPUS);
        match.setFrameCount(7);
        match.setNotes("Ranked");
        SaveFileUtil.saveMatch(match);

        List<Match> loaded = SaveFileUtil.loadMatches();
        assertEquals(1, loaded.size());
        assertTrue(loaded.get(0).getPositions().isEmpty());
        assertEquals(7, loaded.get(0).getFrameCount());
        assertEquals("Ranked", loaded.get(0).getNotes());
    }
}
