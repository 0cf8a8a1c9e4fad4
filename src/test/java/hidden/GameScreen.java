package hidden;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/*
 * A window titled "Apex Legends" showing 1920x1080 game frames that the tests draw: HUD text at the regions
 * that ApexHudCropper crops, and a minimap cut from a map image. Map and skull art that the tracker matches
 * is written over the blank placeholders on the test classpath while a test runs.
 */
public final class GameScreen {

    static final int WIDTH = 1920;
    static final int HEIGHT = 1080;

    private final JFrame window = new JFrame("Apex Legends");
    private volatile BufferedImage frame = blank();
    private final List<Path> art = new ArrayList<>();
    BufferedImage map;
    BufferedImage skull;

    public GameScreen() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            window.setUndecorated(true);
            window.setBounds(0, 0, WIDTH, HEIGHT);
            window.add(new JComponent() {
                @Override
                protected void paintComponent(Graphics g) {
                    g.drawImage(frame, 0, 0, null);
                }
            });
            window.setVisible(true);
        });
    }

    /* Writes a textured map (with an all-playable black-and-white twin) and a patterned skull over the placeholders. */
    public void writeArt(String mapName) throws IOException {
        Random random = new Random(7);
        map = new BufferedImage(2048, 2048, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = map.createGraphics();
        for (int i = 0; i < 6000; i++) {
            int shade = random.nextInt(256);
            g.setColor(new Color(shade, 255 - shade, random.nextInt(256)));
            g.fillOval(random.nextInt(2048) - 40, random.nextInt(2048) - 40, 20 + random.nextInt(90), 20 + random.nextInt(90));
        }
        g.dispose();
        BufferedImage blackWhite = new BufferedImage(2048, 2048, BufferedImage.TYPE_INT_RGB);
        skull = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D s = skull.createGraphics();
        s.setColor(Color.WHITE);
        s.fillOval(3, 1, 18, 16);
        s.fillRect(7, 15, 10, 8);
        s.setColor(Color.BLACK);
        s.fillOval(6, 6, 5, 5);
        s.fillOval(13, 6, 5, 5);
        s.dispose();
        write("maps/" + mapName + ".png", map);
        write("maps/" + mapName + "BW.png", blackWhite);
        write("skull.png", skull);
    }

    private void write(String resource, BufferedImage image) throws IOException {
        Path path;
        try {
            path = Path.of(GameScreen.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(resource);
        } catch (Exception e) {
            throw new IOException(e);
        }
        Files.createDirectories(path.getParent());
        ImageIO.write(image, "png", path.toFile());
        art.add(path);
    }

    public void show(BufferedImage next) throws Exception {
        frame = next;
        SwingUtilities.invokeAndWait(() -> {
            window.toFront();
            window.repaint();
        });
    }

    public void close() throws Exception {
        SwingUtilities.invokeAndWait(window::dispose);
        for (Path path : art) {
            Files.deleteIfExists(path);
        }
    }

    public static BufferedImage blank() {
        return new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    }

    public static void text(BufferedImage image, String text, int x, int y, int size) {
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        g.drawString(text, x, y);
        g.dispose();
    }

    /* The minimap: a white-edged panel with the map around (x, y) scaled down from a square of side mapSide. */
    public void minimap(BufferedImage image, int x, int y, int mapSide) {
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(51, 51, 238, 239);
        g.drawImage(map.getSubimage(x - mapSide / 2, y - mapSide / 2, mapSide, mapSide), 55, 55, 228, 228, null);
        g.dispose();
    }

    /* The kill counter: the skull, then the number, in the damage row. */
    void kills(BufferedImage image, int kills) {
        Graphics2D g = image.createGraphics();
        g.drawImage(skull, 1300, 95, 38, 26, null);
        g.dispose();
        text(image, String.valueOf(kills), 1341, 117, 22);
    }

    /* The dropship: its launch prompt and the minimap around (x, y). */
    public BufferedImage dropship(int x, int y) {
        BufferedImage frame = blank();
        text(frame, "LAUNCH", 920, 927, 22);
        minimap(frame, x, y, 315);
        return frame;
    }

    /* The lobby of a game on World's Edge. */
    public static BufferedImage lobby() {
        BufferedImage frame = blank();
        text(frame, "PLAY", 900, 55, 28);
        text(frame, "WORLD'S EDGE", 20, 50, 34);
        return frame;
    }

    /* The Twitch player stand-in (stubs/twitch), showing the lobby for any channel or video. */
    public static Process startTwitchStandIn() throws IOException {
        File frames = Files.createTempDirectory("frames").toFile();
        ImageIO.write(lobby(), "png", new File(frames, "lobby.png"));
        return new ProcessBuilder("python3", Path.of("../../stubs/twitch/player.py").toString(), frames.getPath(), "--interval", "1").inheritIO().start();
    }

    /* A frame of a game in progress: the minimap around (x, y), squads left and kills. */
    BufferedImage inGame(int x, int y, int squads, int kills) {
        BufferedImage frame = blank();
        minimap(frame, x, y, 315);
        text(frame, String.valueOf(squads), 1606, 73, 18);
        text(frame, "SQUADS LEFT", 1634, 70, 12);
        kills(frame, kills);
        return frame;
    }

    /* Shows the frame and waits until the tracker has read its minimap, which places the player at (x, y). */
    void step(OcrThread thread, BufferedImage frame, int x, int y) throws Exception {
        show(frame);
        waitFor(thread, "Player location detected: " + x + ".0," + y + ".0", 60);
    }

    static boolean hasLogged(OcrThread thread, String line) {
        return timesLogged(thread, line) > 0;
    }

    static long timesLogged(OcrThread thread, String line) {
        return thread.getResult().getLogLines().stream().filter(l -> l.contains(line)).count();
    }

    static void waitFor(OcrThread thread, String line, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 50; i++) {
            if (hasLogged(thread, line)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not logged in time: " + line + "\n" + String.join("\n", thread.getResult().getLogLines()));
    }
}
