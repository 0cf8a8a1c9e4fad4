/*
 * Checks how the tracker treats in-game readings once a ranked World's Edge game is under way at
 * 1000,1000. One test feeds kill and squad counts that flicker and then hold, then ends the game
 * through the main menu; the other moves the recorded match start back to drive ring rounds and
 * the overlong-game cutoff. Each test's tracker and screen are built before it and torn down after
 * it.
 */
package hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;

import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.SaveFileUtil;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MatchRulesTest {

    /**
     * Set up fresh before each test and shared with its teardown.
     */
    GameScreen screen;
    OcrThread thread;

    @BeforeEach
    void startInGame() throws Exception {
        WorkFolder.prepare("1");
        WorkFolder.linkTessdata();
        screen = new GameScreen();
        screen.writeArt("WorldsEdge");
        thread = new OcrThread();
        thread.start();
        screen.show(GameScreen.lobby());
        GameScreen.waitFor(thread, "Detected map being played in Lobby or champ select: World's Edge", 60);
        // Zero kills and 18 squads give the baseline that later reads are compared with.
        screen.show(screen.inGame(1000, 1000, 18, 0));
        GameScreen.waitFor(thread, "Ranked Game has started", 60);
        GameScreen.waitFor(thread, "Player location detected: 1000.0,1000.0", 60);
    }

    @AfterEach
    void stop() throws Exception {
        thread.stopTracking();
        screen.close();
    }

    @Test
    void squadsAndKillsChangeOnlyOnTwoEqualReadsAndTheMainMenuEndsTheGame() throws Exception {
        // Two equal reads of 1 kill raise the kill list from 0 to 1, and squads stay at 18.
        screen.step(thread, screen.inGame(1030, 1020, 18, 1), 1030, 1020);
        screen.step(thread, screen.inGame(1060, 1040, 18, 1), 1060, 1040);
        assertEquals(1, thread.getResult().getKills().size());
        assertEquals(18, thread.getResult().getSquadsLeft());

        // A single frame of 15 squads and 3 kills, followed by a frame back at 18 and 1, tests
        // that a lone read does not count.
        screen.step(thread, screen.inGame(1090, 1060, 15, 3), 1090, 1060);
        screen.step(thread, screen.inGame(1120, 1080, 18, 1), 1120, 1080);
        // If the tracker read the 1090,1060 frame only once, the 3 and 15 were never confirmed and
        // the old values stand. If it read that frame twice, the change is taken.
        if (GameScreen.timesLogged(thread, "Player location detected: 1090.0,1060.0") == 1) {
            assertEquals(1, thread.getResult().getKills().size(), "a single read of 3 kills");
            assertEquals(18, thread.getResult().getSquadsLeft(), "a single read of 15 squads");
        } else {
            assertEquals(3, thread.getResult().getKills().size(), "two reads of 3 kills");
            assertEquals(15, thread.getResult().getSquadsLeft(), "two reads of 15 squads");
        }

        // Two matching reads of 16 squads and 4 kills are always enough for both to be stored.
        screen.step(thread, screen.inGame(1150, 1100, 16, 4), 1150, 1100);
        screen.step(thread, screen.inGame(1180, 1120, 16, 4), 1180, 1120);
        assertEquals(4, thread.getResult().getKills().size());
        assertEquals(16, thread.getResult().getSquadsLeft());

        BufferedImage menu = GameScreen.blank();
        // The menu text is drawn near the top of an empty frame. The game ends here with no
        // champion banner.
        GameScreen.text(menu, "PLAY", 900, 55, 28);
        screen.show(menu);
        GameScreen.waitFor(thread, "In Main menu, stop recording, current game, waiting for next", 60);
        GameScreen.waitFor(thread, "Game complete, waiting for next game", 60);
        List<Match> saved = SaveFileUtil.loadMatches();
        assertEquals(1, saved.size());
        assertEquals(16, saved.get(0).getFrameCount());
        assertEquals(4, saved.get(0).getTimestamps().size());
    }

    @Test
    void ringsFollowTheMatchClockAndAnOverlongGameEnds() throws Exception {
        screen.step(thread, screen.inGame(1030, 1020, 18, 0), 1030, 1020);
        // 90 + 90 + 270 + 5 = 455 seconds of match time, enough for the tracker to step from round
        // 0 through ring 1 closing into round 2 on its next frame.
        startedSecondsAgo(90 + 90 + 270 + 5);
        screen.step(thread, screen.inGame(1060, 1040, 18, 0), 1060, 1040);
        GameScreen.waitFor(thread, "Round changed from: 0 to 1 (detected by match time)", 5);
        GameScreen.waitFor(thread, "Ring 1 is closing (detected by match time)", 5);
        GameScreen.waitFor(thread, "Round changed from: 1 to 2 (detected by match time)", 5);

        // The sum is 1305 seconds, enough to reach the final round and pass the maximum game
        // length in one jump.
        startedSecondsAgo(90 + 90 + 270 + 120 + 120 + 95 + 60 + 95 + 50 + 80 + 55 + 60 + 120);
        // Shown without step because the frame is not waited on by location. The log messages
        // below mark progress instead.
        screen.show(screen.inGame(1090, 1060, 18, 0));
        GameScreen.waitFor(thread, "Round changed from: 5 to final round (detected by match time)", 60);
        GameScreen.waitFor(thread, "Game must have ended as maximum game length duration exceeded", 5);
        GameScreen.waitFor(thread, "Game complete, waiting for next game", 60);
        assertEquals(1, SaveFileUtil.loadMatches().size());
    }

    /* Moves the tracker's start of the match back, as if the game had run that long. */
    void startedSecondsAgo(long seconds) throws Exception {
        // The field is read from MatchTracker and written on the thread's worker, so the worker
        // must be that tracker. setAccessible lets the write succeed even when the field is not
        // public.
        Field start = MatchTracker.class.getDeclaredField("gameStart");
        start.setAccessible(true);
        start.set(thread.worker, new Date(System.currentTimeMillis() - seconds * 1000));
    }
}
