package hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.SaveFileUtil;
import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.Test;

class LocalGameTest {

    @Test
    void aLocalGameIsFollowedFromItsWindowAndSaved() throws Exception {
        WorkFolder.prepare("1");
        WorkFolder.linkTessdata();
        GameScreen screen = new GameScreen();
        try {
            screen.writeArt("WorldsEdge");
            OcrThread thread = new OcrThread();
            thread.start();

            screen.show(GameScreen.lobby());
            GameScreen.waitFor(thread, "Detected map being played in Lobby or champ select: World's Edge", 60);

            // The dropship frames start here and drift 20 right and 5 down per step, so step 3
            // draws the ship at 960,1015.
            int x = 900;
            int y = 1000;
            // Both the start message and a stored dropship line are needed, since the log can
            // appear before the result is filled in. The assert caps this at 40 one-second steps.
            for (int step = 0; !GameScreen.hasLogged(thread, "Player in dropship, game has started") || thread.getResult().getDropshipLine() == null; step++) {
                screen.show(screen.dropship(x + 20 * step, y + 5 * step));
                assertTrue(step < 40, "dropship seen");
                Thread.sleep(1000);
            }

            // Each frame moves 15 on both axes from 1100,1000 and shows 18 squads and 2 kills, so
            // the route gains points while the kill count holds steady.
            for (int step = 0; thread.getResult().getKills().size() < 2 || thread.getResult().getPoints().size() < 4; step++) {
                screen.show(screen.inGame(1100 + 15 * step, y + 15 * step, 18, 2));
                assertTrue(step < 40, "kills and route seen");
                Thread.sleep(1000);
            }

            // The champion banner alone ends the game here.
            BufferedImage champion = GameScreen.blank();
            GameScreen.text(champion, "YOU ARE THE", 780, 395, 34);
            screen.show(champion);
            GameScreen.waitFor(thread, "Game complete, waiting for next game", 60);
            // Stopping only after the completion message means the match has already been written
            // when the save file is read.
            thread.stopTracking();

            List<Match> saved = SaveFileUtil.loadMatches();
            assertEquals(1, saved.size());
            Match game = saved.get(0);
            assertEquals(MapName.WORLDSEDGE, game.getMap());
            assertEquals(2, game.getTimestamps().size());
            assertEquals(1, game.getFrameCount());
            assertEquals("Ranked", game.getNotes());
            assertTrue(game.getPositions().size() >= 4);
            assertNotNull(game.getSettings(), "dropship line");
        } finally {
            screen.close();
        }
    }
}
