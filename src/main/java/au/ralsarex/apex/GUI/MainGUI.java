/*
 * Builds and runs the desktop window that records matches and replays them on a map. main wires
 * the shared static widgets into one frame, loads stored Match objects into the static
 * matches list, and MatchListPanel turns each record into a clickable entry. Choosing an entry
 * calls selectMatch, which copies the match's events, kills, zones, landing index and flight line
 * into MapView's static fields; MapView then paints them on a third-size map on screen, or on a
 * 1024 square on export. The time slider replays a prefix of the events, and the start button
 * toggles a Recorder while the shared recording flag locks the editing controls. DropshipDetector
 * holds separate OpenCV helpers that find a straight line crossing a frame from edge to edge.
 */
package au.ralsarex.apex.GUI;

import hidden.ApexHudCropper;
import au.ralsarex.apex.Recorder;
import au.ralsarex.apex.util.SaveFileUtil;
import au.ralsarex.apex.util.ApexMapMatcher;
import au.ralsarex.apex.util.VersionChecker;

import com.formdev.flatlaf.FlatDarculaLaf;

import hidden.MapName;
import hidden.Match;
import hidden.PositionSample;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MainGUI {

    private static AtomicReference<Boolean> autoRecordFlag = new AtomicReference<>(false);

    /**
     * Holds the recording state that the start button flips. addMatchEntry reads it, so entries
     * added during a recording are created disabled. The atomic reference makes writes visible to
     * threads other than the event thread.
     */
    public static AtomicReference<Boolean> recording = new AtomicReference<>(false);

    private static JTextArea logArea;
    /**
     * Backing list for the match list. reloadMatches replaces it with a fresh list from storage,
     * so code must read this field again rather than keep an old reference. Its order is set by
     * sortMatches, and the delete button uses that order to choose which match to reselect.
     */
    public static List<Match> matches = new ArrayList<Match>(); 
    /**
     * startButton, urlField, statusLabel, timeSlider, exportButton, the three checkboxes and
     * deleteButton are created here at class load and created again in main. Only the instances
     * made in main are laid out and given listeners.
     */
    private static JButton startButton = new JButton("Start Ralsarex"); 
    private static MapView mapPanel;

    private static au.ralsarex.apex.GUI.MapView mapPreview;

    private static JTextField urlField = new JTextField(20);
    public static JLabel statusLabel = new JLabel();
    public static JSlider timeSlider = new JSlider(); 
    private static JLabel timeLabel = new JLabel("0:0");
    /**
     * Created in main. The static sortMatches, selectMatch and the delete handler reach the list
     * through this field, so it must be set before any sort or reload runs.
     */
    public static MatchListPanel matchList; 

    private static JButton exportButton = new JButton();
    /**
     * Besides showing date, kills and placement, it supplies the placement text drawn on exported
     * images.
     */
    public static StatsPanel statsPanel; 
    /**
     * MapView reads these three boxes directly with isSelected while painting and exporting, so a
     * toggle only needs a repaint.
     */
    public static JCheckBox flightTrailsBox = new JCheckBox("Show FlightTrails"); 
    public static JCheckBox zonesBox = new JCheckBox("Show Zones"); 
    public static JCheckBox linesBox = new JCheckBox("Show Lines");
    private static JButton deleteButton = new JButton("Delete"); 
    
    static {
        // Builds the single MapView at class load, which loads its icons and the intro image. An
        // IOException becomes a RuntimeException, so a missing resource makes the whole class fail
        // to initialise.
        try {
            mapPanel = new MapView();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static class DropshipDetector {
        /**
         * Walks up the parent chain recursively and returns the first JOptionPane found, starting
         * with root itself. root must sit inside a JOptionPane, because the walk has no other
         * stopping point.
         */
        protected final JOptionPane findOptionPane(JComponent root) {
            if (!(root instanceof JOptionPane)) {
                return findOptionPane((JComponent)root.getParent());
            }
            return (JOptionPane)root;
        }

        /**
         * Schedules the licence dialog (MainGUIFClosure) on the event dispatch thread; accepting it
         * shows the given frame. main takes this path when the stored EULA setting is "0".
         */
        public DropshipDetector(JFrame parent) {
            EventQueue.invokeLater(new MainGUIFClosure(this, parent));
        }
        public DropshipDetector() {}

        /** Extend a line defined by two points until it spans the map image. */
        public static hidden.Segment lineThrough(Point a, Point b) {
            // Points whose x values differ by less than 1e-6 count as vertical. They give a
            // segment at a's x from y 0 to 2048, which also avoids a division by zero when the
            // slope is computed.
            if (Math.abs(b.x - a.x) < 1e-6) {                 // vertical line
                Point top = new Point(a.x,   0);
                Point bot = new Point(a.x,   2048);
                return new hidden.Segment(top, bot);
            }

            // Non-vertical
            double slope = (b.y - a.y) / (b.x - a.x);
            // Both ends are taken where the line through a meets x 0 and x 2048. Example: a (0,0)
            // and b (1024,1024) give slope 1, so the ends are (0,0) and (2048,2048); both are
            // inside the square and that pair is returned.
            Point leftIntersect  = pointAtX(a, slope, 0);
            Point rightIntersect = pointAtX(a, slope, 2048);

            // A second pair is computed the same way from b. It is returned without a range check
            // whenever either end from a falls outside the 0 to 2048 square. That always happens
            // when the slope's magnitude is above 1, because y then changes by more than 2048
            // across the width.
            Point altLeft  = pointAtX(b, slope, 0);
            Point altRight = pointAtX(b, slope, 2048);

            if (isInsideMap(leftIntersect) && isInsideMap(rightIntersect)) {
                return new hidden.Segment(leftIntersect, rightIntersect);
            } else {
                return new hidden.Segment(altLeft, altRight);
            }
        }

        private static Point pointAtX(Point p, double slope, int x) {
            // The int cast truncates y toward zero. Example: p (10,20), slope 0.5 and x 0 give y =
            // 20 + 0.5 * -10 = 15.
            int y = (int)(p.y + slope * (x - p.x));
            return new Point(x, y);
        }

        private static boolean isInsideMap(Point p) {
            // Both bounds are inclusive, so a coordinate of exactly 0 or 2048 counts as inside.
            return p.x >= 0 && p.x <= 2048 && p.y >= 0 && p.y <= 2048;
        }
        /**
         * Turns a BGR frame into an edge map, finds straight segments with the probabilistic Hough
         * transform, and keeps only segments whose endpoints sit exactly on opposite borders of
         * the frame. It returns the only such segment, the best-scoring one when there are
         * several, or null when there are none. The returned points are raw frame pixels and are
         * not extended by lineThrough.
         */
        public hidden.Segment detectDropshipLine(Mat frame) {
            Mat gray = new Mat();
            // Grayscale conversion followed by a 5x5 Gaussian blur smooths noise, so Canny reports
            // fewer spurious edges.
            Imgproc.cvtColor(frame, gray, Imgproc.COLOR_BGR2GRAY);
            Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);

            Mat edges = new Mat();
            // Canny with thresholds 35 and 105 (a 1:3 ratio) marks edge pixels as 255 and all
            // others as 0; scoreLine depends on that exact 255 value. The 2x2 rectangular dilation
            // then thickens edges, so slightly jagged lines still form continuous runs for the
            // Hough step.
            Imgproc.Canny(gray, edges, 35, 105);
            Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2)));

            Mat lines = new Mat();
            // Uses 1 pixel and 1 degree resolution, 50 votes, a 50 pixel minimum length and a 50
            // pixel maximum gap. The result has one row per segment holding x1, y1, x2, y2.
            Imgproc.HoughLinesP(edges, lines, 1, Math.PI / 180, 50, 50, 50);

            // The debug image is the edge map converted back to three channels, so accepted
            // candidates can be drawn on it in green before DebugWriter saves it.
            Mat result = new Mat(frame.size(), CvType.CV_8UC3);
            Imgproc.cvtColor(edges, result, Imgproc.COLOR_GRAY2BGR);
            new ApexMapMatcher();

            List<hidden.Segment> candidateLines = new ArrayList<>();

            // A candidate must touch column 0 and the last column, or row 0 and the last row, with
            // the endpoints in either order. A segment that stops even one pixel short of a border
            // is dropped.
            for (int i = 0; i < lines.rows(); i++) {
                double[] val = lines.get(i, 0);
                Point p1 = new Point(val[0], val[1]);
                Point p2 = new Point(val[2], val[3]);

                // Filter: line spans the image between opposite edges
                if ((p1.x == 0 && p2.x == frame.cols() - 1) || (p2.x == 0 && p1.x == frame.cols() - 1) ||
                        (p1.y == 0 && p2.y == frame.rows() - 1) || (p2.y == 0 && p1.y == frame.rows() - 1)) {
                    int xmax = frame.cols();
                    int ymax = frame.rows();

                    // Skip perfectly vertical/horizontal (not dropship)
                    if (sameAxis(p1, p2, xmax, ymax)) continue;

                    // Found plausible candidate
                    Imgproc.line(result, p1, p2, new Scalar(0, 255, 0), 3);
                    System.out.println("Dropship line found: " + p1.x + "," + p1.y + "|" + p2.x + "," + p2.y);
                    // Candidates keep the raw Hough endpoints and are not extended to the map
                    // span.
                    candidateLines.add(new hidden.Segment(p1, p2));
                }
            }
            // The debug image is written on every call, whether or not any candidate was found.
            ApexMapMatcher.toBufferedImage(result);

            // A single candidate is returned without being scored.
            if (candidateLines.size() == 1) {
                return candidateLines.get(0);
            } else if (candidateLines.size() > 1) {
                // multiple candidates: choose best scoring line
                double bestScore = 0;
                // bestScore starts at 0 and only a strictly greater score replaces it. Ties
                // therefore keep the earlier candidate, and if every score is 0 the first
                // candidate is returned. Example: scores 12.0, 40.0 and 40.0 pick index 1.
                int bestIndex = 0;
                for (int i = 0; i < candidateLines.size(); i++) {
                    double score = scoreLine(edges, candidateLines.get(i));
                    if (score > bestScore) {
                        bestScore = score;
                        bestIndex = i;
                    }
                }
                return candidateLines.get(bestIndex);
            }

            return null;
        }

        private static boolean sameAxis(Point p1, Point p2, int xmax, int ymax) {
            // A segment is rejected when its endpoints share an exact x or an exact y. A segment
            // that is off an axis by one pixel is kept.
            if (p1.x == p2.x || p2.x == p1.x) return true; // vertical
            if (p1.y == p2.y || p2.y == p1.y) return true; // horizontal
            return false;
        }

        /**
         * Rates a segment as the percentage of 100 evenly spaced samples that land on an edge
         * pixel. Samples outside the edge map are not hits but still count in the divisor.
         * Example: 37 hits out of 100 samples score 37.0.
         */
        private static double scoreLine(Mat edges, hidden.Segment line) {
            Point p1 = line.getStart();
            Point p2 = line.getEnd();

            List<Point> sampledPoints = samplePoints(p1, p2); // sample points along line
            int matches = 0;

            for (Point p : sampledPoints) {
                // Coordinates are truncated, not rounded, to pick the pixel. Mat.get takes the row
                // first, so y is passed before x.
                int x = (int)p.x;
                int y = (int)p.y;

                if (x >= 0 && x < edges.cols() && y >= 0 && y < edges.rows()) {
                    double val = edges.get(y, x)[0]; // grayscale
                    if (val == 255) {
                        matches++; // point lies on edge
                    }
                }
            }

            return (double) matches / sampledPoints.size() * 100; // % of line that is on edges
        }

        /**
         * Returns 100 points, including both ends, with each step being the span divided by 99.
         * Example: (0,0) to (99,198) gives steps of 1 and 2, so the last sample lands exactly on
         * (99,198).
         */
        private static List<Point> samplePoints(Point p1, Point p2) {
            List<Point> pts = new ArrayList<>();
            int samples = 100;
            double dx = (p2.x - p1.x) / (samples - 1);
            double dy = (p2.y - p1.y) / (samples - 1);

            for (int i = 0; i < samples; i++) {
                double x = p1.x + i * dx;
                double y = p1.y + i * dy;
                pts.add(new Point(x, y));
            }
            return pts;
        }
    }

    /**
     * Opens a separate settings window prefilled from SaveFileUtil's "user-data-dir" and
     * "profile-directory" values. The grid has seven rows and exactly seven components are added
     * below, one per row. Adding or removing a row therefore means changing the GridLayout row
     * count too.
     */
    private static void showSettingsDialog() throws IOException {
        JFrame frame = new JFrame("Settings for Twitch Login");

        // Overriding getInsets gives the content pane a fixed 10 pixel margin on every side, since
        // GridLayout itself only spaces the cells apart.
        frame.setContentPane(new JPanel() {
            @Override
            public Insets getInsets() {
                return new Insets(10, 10, 10, 10);
            }
        });
        frame.setLayout(new GridLayout(7, 1, 10, 10));

        JLabel userDataDirLabel = new JLabel("user-data-dir:");
        final JTextField userDataDirField = new JTextField();
        userDataDirField.setText(SaveFileUtil.getPreference("user-data-dir"));

        JLabel profileDirLabel = new JLabel("profile-directory:");
        final JTextField profileDirField = new JTextField();
        profileDirField.setText(SaveFileUtil.getPreference("profile-directory"));

        final JButton saveButton = new JButton("Save");
        // Both settings are written before the window closes. If a write throws, the IOException
        // is rethrown unchecked and dispose is skipped, so the window stays open.
        saveButton.addActionListener(e -> {
            try {
                SaveFileUtil.setPreference("user-data-dir", userDataDirField.getText());
                SaveFileUtil.setPreference("profile-directory", profileDirField.getText());
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            frame.dispose();
        });

        final JButton cancelButton = new JButton("Close");
        cancelButton.addActionListener(e -> frame.dispose());

        // JPanel.add returns the label itself, which is then moved into the frame
        JPanel linkPanel = new JPanel();
        frame.add(linkPanel.add(new LinkLabel("See Ralsarex support website for value details - https://routeviewer.example/support.html#twitchLogin", "https://routeviewer.example/support.html#twitchLogin", "Launch site: https://routeviewer.example/support.html#twitchLogin")));

        JPanel userDataDirPanel = new JPanel(new BorderLayout());
        userDataDirPanel.add(userDataDirLabel, BorderLayout.WEST);
        userDataDirPanel.add(userDataDirField, BorderLayout.CENTER);
        frame.add(userDataDirPanel);

        JPanel userDataDirExamplePanel = new JPanel(new GridLayout(1, 1));
        userDataDirExamplePanel.add(new JLabel("Example: C:\\Users\\jdoe\\AppData\\Local\\Google\\Chrome\\User Data"));
        frame.add(userDataDirExamplePanel);
        // Empty panel used as a spacer row so the two field rows are separated.
        frame.add(new JPanel());

        JPanel profileDirPanel = new JPanel(new BorderLayout());
        profileDirPanel.add(profileDirLabel, BorderLayout.WEST);
        profileDirPanel.add(profileDirField, BorderLayout.CENTER);
        frame.add(profileDirPanel);

        JPanel profileDirExamplePanel = new JPanel(new GridLayout(1, 1));
        profileDirExamplePanel.add(new JLabel("Example: Default"));
        frame.add(profileDirExamplePanel);

        // Two empty panels fill the first half of the one-by-four row, which pushes Save and Close
        // to the right.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 4));
        buttonPanel.add(new JPanel());
        buttonPanel.add(new JPanel());
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        frame.add(buttonPanel);

        frame.setSize(530, 275);
        frame.setPreferredSize(new Dimension(530, 275));
        // Closing the settings window disposes only this window, while the main frame's close ends
        // the application.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * Builds and shows the whole main window. Order matters here. The look and feel is set before
     * any component below is created. Widgets held in static fields are recreated before listeners
     * are attached. reloadMatches runs after matchList exists and before the left panel places it.
     */
    public static void main(String[] args) throws IOException, ParseException, UnsupportedLookAndFeelException, ClassNotFoundException, InstantiationException, IllegalAccessException, URISyntaxException {

        // Installing the FlatLaf dark theme first means every component constructed below picks up
        // its defaults.
        UIManager.setLookAndFeel(new FlatDarculaLaf());
        new hidden.Bootstrap();

        hidden.Browserlog.logInfo("Starting Main GUI");

        // These reassignments replace the instances made by the field initialisers, so every
        // listener and layout below is attached to the new objects. The start button's first
        // caption differs from the "Start Ralsarex" caption it gets after a recording stops.
        startButton = new JButton("Turn on Auto Record");
        urlField = new JTextField(20);
        statusLabel = new JLabel("", SwingConstants.CENTER);
        timeSlider = new JSlider();
        logArea = new JTextArea();
        exportButton = new JButton("Export");
        statsPanel = new StatsPanel();
        flightTrailsBox = new JCheckBox("Show FlightTrails");
        zonesBox = new JCheckBox("Show Zones        ");
        linesBox = new JCheckBox("Show Lines         ");
        deleteButton = new JButton("Delete");

        BufferedImage worldsEdgeMap = au.ralsarex.apex.util.ImageUtil.loadImage("/maps/WorldsEdge.png");
        mapPreview = new au.ralsarex.apex.GUI.MapView(worldsEdgeMap); 

        matchList = new MatchListPanel();
        
        timeLabel.setForeground(new Color(193, 78, 78));

        matchList.setFocusable(true);
        // Made focusable so the list itself can receive key events through MatchListKeyListener;
        // addMatchEntry also gives each entry button its own listener.
        matchList.addKeyListener(new MatchListKeyListener());

        // Replaces the frame created by the field initialiser. The Disclaimer, Edit and other
        // handlers below read this field when they run, so they use this frame.
        frame = new JFrame("Ralsarex v0.7");
        BufferedImage imageIcon = au.ralsarex.apex.util.ImageUtil.loadImage("/mapboticon25.png");
        frame.setIconImage(imageIcon);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1030, 910); // Adjusted size to accommodate scroll pane
        frame.setPreferredSize(new Dimension(1030,910));
        // The window is fixed at 1030 by 910 and cannot be resized. The map sits in a scroll pane
        // for images larger than the space left to it.
        frame.setResizable(false);

        JMenuBar menuBar = new JMenuBar();
        JMenu about = new JMenu("About");
        JMenu help = new JMenu("Help");
        JMenu settings = new JMenu("Settings"); 
        menuBar.add(about);
        menuBar.add(help);
        menuBar.add(settings);

        JMenuItem twitchLogin = new JMenuItem("Twitch Login");
        // Opens the settings dialog. An IOException while reading the saved values is rethrown
        // unchecked.
        twitchLogin.addActionListener(e -> {
            try {
                MainGUI.showSettingsDialog();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        settings.add(twitchLogin); 

        JMenuItem disclaimer = new JMenuItem("Disclaimer");
        disclaimer.addActionListener(e -> {
            JOptionPane.showMessageDialog(frame, "The application and people involved are not sponsored, affiliated or endorsed by EA/Respawn in any way. All images, icons and trademarks belong to their respective owner. Apex Legends is a registered trademark of EA. Apex map images and icons belong to Electronic Arts. Be aware, EA and Respawn do not endorse this application nor are responsible for this applications content.");
        }); 
        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(e -> {
            // A throwaway label supplies the look and feel's current font and background. The HTML
            // pane copies them so the About dialog matches the rest of the window.
            JLabel label = new JLabel();
            Font font = label.getFont();

            // create some css from the label's font
            StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
            style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
            style.append("font-size:" + font.getSize() + "pt;");

            // html content
            JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" +
                    style + "\">" //
                    +
                    "Thankyou for using Ralsarex, It is however very much still a work in progress<br>"+
                    "<br>" +
                    " Visit the website for latest downloads and details about the software: <a href=\"http://routeviewer.example\">http://routeviewer.example</a><br>" +
                    "To keep up to date with updates/status and news on Ralsarex please follow the Ralsarex twitter <a href=\"https://twitter.com/routeviewerapp\">@routeviewerapp</a><br>" +
                    "<br>" +
                    "<br>" +
                    "Ralsarex is created solely by me (<a href=\"https://twitter.com/example_dev\">@example_dev</a>) in my free time, I just love this game and wanted to bring something of value to the community<br>" +
                    "For business enquiries please reach out to <a href=\"mailto:contact@routeviewer.example\">contact@routeviewer.example</a><br>" +
                    "<br>" +
                    "If you wish to support me donations would be greatly appreciated as would allow me to spend more time working on Ralsarex and cover hosting/distribution costs<br>"+
                    "<a href=\"https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID\">\n" +
                    "  <img src=\"https://www.paypalobjects.com/en_AU/i/btn/btn_donate_LG.gif\" alt=\"https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID\">\n" +
                    "<br>https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID</a>"
                    + " </body></html>");

            // handle link events
            ep.addHyperlinkListener(new HyperlinkListener()
            {
                @Override
                public void hyperlinkUpdate(HyperlinkEvent e)
                {
                    // Only clicks (ACTIVATED) open the browser; hover enter and exit events are
                    // ignored.
                    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
                        openBrowser(e.getURL().toString());
                }
            });
            // Made read-only so the text cannot be changed. An editable JEditorPane does not fire
            // hyperlink activation, so this is also what makes the links work.
            ep.setEditable(false);
            ep.setBackground(label.getBackground());

            // show
            JOptionPane.showMessageDialog(null, ep);
        });
        JMenuItem howto = new JMenuItem("How to use"); 
        // Opens the support page in the system browser through openBrowser.
        howto.addActionListener(e -> {
            String site = "http://routeviewer.example/support.html";
            openBrowser(site);
        }); 
        help.add(howto); 
        about.add(aboutItem);
        about.add(disclaimer);

        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel inputPanel = new JPanel();

        urlField.setToolTipText("Enter Twitch Stream/VOD URL into field, then hit \"Turn on AutoRecord\"");
        statusLabel.setPreferredSize(new Dimension(800, 20));
        statusLabel.setBackground(new Color(0, 0, 0, 0));

        BufferedImage exportImageBuffer = au.ralsarex.apex.util.ImageUtil.loadImage("/export.png");
        Image scaledImage = exportImageBuffer.getScaledInstance(20, 20, Image.SCALE_DEFAULT);
        ImageIcon buttonIcon = new ImageIcon(scaledImage);
        exportButton.setIcon(buttonIcon);
        exportButton.setToolTipText("Saves current map to Export folder next to exe");
        // Writes the current map state to a file through MapView.exportImage. The button is
        // disabled while recording, and an IOException is rethrown unchecked.
        exportButton.addActionListener(e -> {
            try {
                hidden.Browserlog.logInfo("Save to file pressed");
                mapPanel.exportImage();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        topPanel.add(statusLabel, BorderLayout.NORTH);

        inputPanel.add(urlField);
        inputPanel.add(startButton);
        inputPanel.add(exportButton);
        topPanel.add(inputPanel, BorderLayout.SOUTH);
        startButton.setBackground(new Color(30,115,30));

        startButton.setToolTipText("Starts recording local Apex game if field is blank, else will record input stream/VOD");
        // Toggles recording through the shared flag. Starting passes the URL field text to
        // Bootstrap, creates and starts a new Recorder, and disables the list, URL field, slider,
        // export and delete. Stopping re-enables them, clears the status, and ends the recorder by
        // clearing its active flag and shutting down its session.
        startButton.addActionListener(e -> {
            if (!recording.get()) {
                hidden.Browserlog.logInfo("Start Ralsarex button pressed");
                // The flag is set before the recorder starts, so entries added while it runs are
                // created disabled by addMatchEntry.
                recording.set(true);
                hidden.Bootstrap.setStreamUrl(urlField.getText());
                // Each start replaces the recorder field with a new instance, so the stop branch
                // always acts on the one most recently started.
                recorder = new Recorder();
                recorder.start();
                startButton.setText("Stop");
                startButton.setBackground(new Color(141,27,14));
                matchList.setEnabled(false);
                urlField.setEnabled(false);
                timeSlider.setEnabled(false);
                exportButton.setEnabled(false);
                deleteButton.setEnabled(false);

            } else {
                try {
                    hidden.Browserlog.logInfo("Stop Ralsarex button pressed");
                    recording.set(false);
                    startButton.setText("Start Ralsarex");
                    startButton.setBackground(new Color(30,115,30));
                    matchList.setEnabled(true);
                    // setEnabled on the list panel does not reach its children, so enableEntries
                    // re-enables every entry, including those created disabled during the
                    // recording.
                    matchList.enableEntries();
                    urlField.setEnabled(true);
                    timeSlider.setEnabled(true);
                    exportButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                    MainGUI.setStatus("");
                    // The recorder is told to stop by clearing active before its session is shut
                    // down. If the shutdown fails, the error is logged and rethrown unchecked
                    // after the controls have already been re-enabled.
                    recorder.active = false;
                    recorder.session.shutdown();
                } catch (IOException ex) {
                    hidden.Browserlog.logWarning("Stop Ralsarex exception", ex);
                    throw new RuntimeException(ex);
                }
            }
        });

        // timeline slider 
        timeSlider.setEnabled(false);
        timeSlider.setPreferredSize(new Dimension(600, 20));
        // The slider starts disabled until selectMatch enables it, because this listener reads the
        // selected match. Every value change, including those selectMatch makes when it sets the
        // maximum and the value, redraws the map with the first value events of that match.
        timeSlider.addChangeListener(e -> {
            int value = timeSlider.getValue();
            try {
                showTimeline(value, matchList.getSelectedMatch());
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });

        // Fills matches and the list from storage. It must run after matchList is created above.
        reloadMatches();

        // LEFT
        JPanel filterListsPanel = new JPanel(new BorderLayout());
        filterListsPanel.setBorder(new EmptyBorder(5,5,5,5));

        JPanel northPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0; 
        JButton filterButton = new JButton("Filter");

        JLabel sortLabel = new JLabel("Sort:");
        gbc.gridx = 0;
        northPanel.add(sortLabel, gbc);
        gbc.gridx = 1;


        gbc.gridy = 0; 
        // SORT
        String[] sortList = {"Date (desc) \u2193  now-old ", "Date (asc) \u2191 old-now", "Kills (asc) \u2191 0-many","Kills (desc) \u2193 many-0", "Placement (asc) \u2191 1-20","Placement (desc) \u2193 20-1", "Duration (asc) \u2191 short-long", "Duration (desc) \u2193 long-short"};
        // Sort choices map by array position to sortMatches indexes 0 to 7, so reordering this
        // array changes which sort each choice runs.
        JComboBox sortBox = new JComboBox(sortList);

        sortBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Sorts the shared matches list in place and rebuilds every entry from it; the
                    // currently selected match stays loaded on the map.
                    MatchListPanel.sortMatches(sortBox.getSelectedIndex());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });

        northPanel.add(sortBox, gbc);

        filterListsPanel.add(BorderLayout.NORTH, northPanel);

        filterListsPanel.add(BorderLayout.CENTER, matchList);

        JPanel panelWrapper = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;

        JButton edit = new JButton("Edit");
        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFrame editFrame = new JFrame("Edit Panel");
                editFrame.setSize(300, 200);
                JPanel editPanel = new JPanel(new GridLayout(5,2));

                JLabel editLabel = new JLabel("Name:");
                JTextField nameField = new JTextField();

                JLabel groupLabel = new JLabel("Add to group:");
                String[] options = {"", "Group 1", "Group 2", "Group 3"};
                JComboBox groupCombo = new JComboBox(options);

                JTextField newGroupField = new JTextField();
                JButton newGroupButton = new JButton("New Group");

                JButton saveButton = new JButton("Save");
                saveButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        nameField.getText();
                        groupCombo.getSelectedItem();
                        editFrame.dispose();
                    }
                });

                JButton cancelButton = new JButton("Close");
                cancelButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        editFrame.dispose();
                    }
                });

                editPanel.add(editLabel);
                editPanel.add(nameField);
                editPanel.add(groupLabel);
                editPanel.add(groupCombo);
                editPanel.add(newGroupField);
                editPanel.add(newGroupButton);
                editPanel.add(new JPanel());
                editPanel.add(new JPanel());
                editPanel.add(saveButton);
                editPanel.add(cancelButton);

                editFrame.add(editPanel);
                editFrame.setLocationRelativeTo(frame);
                editFrame.setVisible(true);
            }
        });

        c.gridx = 0;
        c.gridy = 0;

        BufferedImage trashImageBuffer = au.ralsarex.apex.util.ImageUtil.loadImage("/trash2.png");
        Image scaledTrashImage = trashImageBuffer.getScaledInstance(20, 20, Image.SCALE_DEFAULT);
        ImageIcon buttonTrashIcon = new ImageIcon(scaledTrashImage);
        deleteButton.setIcon(buttonTrashIcon);
        deleteButton.setToolTipText("Delete the current recorded map");
        // Deletes the selected match from storage by its date, reloads and re-sorts using the
        // current sort choice, then selects whichever match now holds the deleted one's position.
        // Example: with five matches and index 2 selected, four remain and the one now at index 2
        // is selected. Deleting index 4 selects nothing, because index 4 is past the end.
        deleteButton.addActionListener(e -> {
            try {
                
                final Match selectedMatch = matchList.getSelectedMatch();
                // The index is read before the reload, in the order the last sort left. When
                // nothing is selected it is -1: storage is untouched and the list is only rebuilt.
                int index = matches.indexOf(selectedMatch);
                matchList.clearEntries();
                if (selectedMatch != null) {
                    SaveFileUtil.deleteMatch(selectedMatch.getDate()); 
                }
                // Reloading replaces matches, so the old index only picks a position in the new
                // list, not an object.
                reloadMatches(); 
                MatchListPanel.sortMatches(sortBox.getSelectedIndex());
               
                // reselect the match now at the deleted one's position, if any
                if (index >= 0 && index < matches.size()) {
                    matchList.setSelectedMatch(matches.get(index));
                }

            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }
            matchList.repaint();
            matchList.revalidate();
        }); 
        c.gridx = 0;
        c.gridy = 0;
        panelWrapper.add(deleteButton, c);

        c.gridx = 1;
        c.gridy = 0;
        panelWrapper.add(exportButton, c);



        JPanel panelWrapper2 = new JPanel(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();

        // MapView reads isSelected while painting, so a repaint is all a toggle needs.
        flightTrailsBox.addActionListener(e -> {
            mapPanel.repaint();
            mapPanel.revalidate();
                                          });
        c2.gridx = 0;
        c2.gridy = 0;
        panelWrapper2.add(flightTrailsBox, c2);
        // setSelected does not fire action listeners, which respond only to user clicks, so
        // switching all three overlays on here triggers no repaint.
        flightTrailsBox.setSelected(true);

        zonesBox.addActionListener(e -> {
            mapPanel.repaint();
            mapPanel.revalidate();
        });
        c2.gridx = 0;
        c2.gridy = 1;
        panelWrapper2.add(zonesBox, c2);
        zonesBox.setSelected(true);

        linesBox.addActionListener(e -> {
            mapPanel.repaint();
            mapPanel.revalidate();
        });
        c2.gridx = 0;
        c2.gridy = 2;
        panelWrapper2.add(linesBox, c2);
        linesBox.setSelected(true);

        // SOUTH
        JPanel panelWrapper3 = new JPanel(new BorderLayout());
        panelWrapper3.add(BorderLayout.NORTH, panelWrapper);
        panelWrapper3.add(BorderLayout.SOUTH, panelWrapper2);

        filterListsPanel.add(BorderLayout.SOUTH, panelWrapper3);


        JPanel rightPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc2 = new GridBagConstraints();

        // TOP
        JPanel updateBanner = new JPanel();
        // Update banner holding a link and an X label that hides it. Its visibility is decided
        // further down by VersionChecker.
        updateBanner.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        updateBanner.add(new LinkLabel("A newer version is available, visit https://routeviewer.example to download",
                "https://routeviewer.example", "Launch site: https://routeviewer.example"));
        updateBanner.add(new JLabel("  "));
        updateBanner.add(new CloseLabel(updateBanner));

        gbc2.gridx = 0;
        gbc2.gridy = 0;
        rightPanel.add(updateBanner, gbc2);

        gbc2.gridx = 0;
        gbc2.gridy = 1;
        rightPanel.add(statsPanel, gbc2);

        // The map sits in a scroll pane whose view size comes from MapView.getPreferredSize.
        JScrollPane scrollPane = new JScrollPane(mapPanel);
        gbc2.gridy = 2;
        rightPanel.add(scrollPane, gbc2);

        // SOUTH
        JPanel panelWrapperTime = new JPanel(new GridBagLayout());
        GridBagConstraints cTime = new GridBagConstraints();
        cTime.gridx = 0;
        cTime.gridy = 0;
        panelWrapperTime.add(timeSlider, cTime);
        cTime.gridx = 1;
        cTime.gridy = 0;

        panelWrapperTime.add(timeLabel, cTime);

        gbc2.gridx = 0;
        gbc2.gridy = 3;
        rightPanel.add(panelWrapperTime, gbc2);

        gbc2.gridx = 0;
        gbc2.gridy = 4;

        // The banner is hidden first and shown only when VersionChecker does not report the copy as
        // current.
        updateBanner.setVisible(false);
        if (!VersionChecker.isUpToDate()) {
            updateBanner.setVisible(true);
        }

        // The menu bar goes into the content pane's north region rather than being set as the
        // frame's menu bar. The status and input row goes at the bottom.
        frame.getContentPane().add(BorderLayout.NORTH, menuBar);
        frame.getContentPane().add(BorderLayout.WEST, filterListsPanel);
        frame.getContentPane().add(BorderLayout.CENTER, rightPanel);
        frame.getContentPane().add(BorderLayout.SOUTH, topPanel);

        // When the stored EULA setting is "0", DropshipDetector's frame constructor shows the
        // licence dialog, whose OK shows the frame. Any other value shows it at once.
        if (SaveFileUtil.getPreference("EULA").equals("0")) {
            new DropshipDetector(frame);
        } else {
            frame.setVisible(true);
        }
    }

    /**
     * Messages longer than 120 characters are cut to their first 120 and given a "..." suffix, so
     * a 130 character message shows as 123 characters. A null message fails at length().
     */
    public static void setStatus(String msg) {
        if (msg.length() > 120) {

            String left = StringUtils.left(msg, 120);
            String suffix = "...";

            String concatenatedString = left + suffix;
            statusLabel.setText(concatenatedString);
        } else {
            statusLabel.setText(msg);
        }
    }

    /**
     * Shows the message with the same truncation as setStatus, then clears the label ten seconds
     * later on a newly created single-thread scheduler. The clear does not check what the label
     * holds by then, so any status set in the meantime is blanked as well.
     */
    public static void showTemporaryStatus(String msg) {
        if (msg.length() > 120) {

            String left = StringUtils.left(msg, 120);
            String suffix = "...";

            String concatenatedString = left + suffix;
            statusLabel.setText(concatenatedString);
        } else {
            statusLabel.setText(msg);
        }

        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                statusLabel.setText("");
            }
        }, 10, TimeUnit.SECONDS);
        executor.shutdown();
    }

    /**
     * Frame created at class load; main assigns a new frame to this field before building the
     * window.
     */
    static JFrame frame = new JFrame("Ralsarex v0.7");

    /**
     * Performs the same steps as the stop branch of the start button listener: clears the shared
     * flag, restores the controls and ends the recorder. It relies on recorder being the instance
     * that was started.
     */
    private static void stopRecording() throws IOException {
        recording.set(false);
        startButton.setText("Start Ralsarex");
        startButton.setBackground(new Color(30,115,30));
        matchList.setEnabled(true);
        matchList.enableEntries();
        urlField.setEnabled(true);
        timeSlider.setEnabled(true);
        exportButton.setEnabled(true);
        deleteButton.setEnabled(true);
        MainGUI.setStatus("");
        recorder.active = false;
        recorder.session.shutdown();
    }

    /**
     * Created at class load and replaced by a new Recorder on each start press. The stop path uses
     * whichever instance this field holds at that moment.
     */
    private static Recorder recorder = new Recorder();

    /**
     * A label that behaves like a hyperlink: white text with a hand cursor, link styling while
     * hovered, and a click that passes its url to openBrowser.
     */
    public static final class LinkLabel extends JLabel {
        private String text;
        /**
         * HTML wrapped around the text while the pointer is over the label; %s receives the plain
         * constructor text.
         */
        private String linkTemplate = "<html><a href=''>%s</a></html>";

        // Constructor without url
        private LinkLabel(String text) {
            this(text, null, null);
        }

        // Constructor with url
        private LinkLabel(String text, String url) {
            this(text, url, null);
        }

        private void setUrl(String url) {

        }

        public LinkLabel(String text, String url, String toolTip) {
            super(text);
            this.setForeground(Color.WHITE);
            this.setToolTipText(toolTip);
            this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    // Hovering swaps in the HTML link markup, and mouseExited restores the plain
                    // text, so outside a hover the label always shows the constructor text.
                    setText(String.format(linkTemplate, text));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setText(text);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    openBrowser(url);
                }
            });
        }
    }

    /**
     * An "X" label that turns white on hover and hides the component passed in when clicked. main
     * uses it to dismiss the update banner.
     */
    public static final class CloseLabel extends JLabel {
        public CloseLabel(Component panel) {
            super("X");
            this.setForeground(Color.GRAY);
            this.setToolTipText("Close");

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setForeground(Color.WHITE);
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    setForeground(Color.GRAY);
                }
                @Override
                public void mouseClicked(MouseEvent e) {
                    // hide the panel
                    panel.setVisible(false);
                }
            });
        }
    }

    /**
     * Redraws the map with only the first value events of the match. It sets the time label to the
     * elapsed time of the last shown event over the time of the match's last event. value must lie
     * between 0 and the event count, which holds because selectMatch makes the event count the
     * slider maximum.
     */
    private static void showTimeline(int value, Match matchSelected) {
        List<PositionSample> events = new ArrayList<>(); 
        // Copies a prefix so MapView gets its own list. value 0 gives an empty list and an elapsed
        // time of 0:00.
        for (int i = 0; i < value; i++) {
            events.add(matchSelected.getPositions().get(i)); 
        }

        long lengthSec = 0;
        long lengthMin = 0; 
        if (!events.isEmpty()) {
            long millis = events.get(events.size() - 1).getTimestamp();
            long seconds = millis / 1000;
            // Gives minutes within the hour and seconds within the minute, so hours are dropped
            // from the text. Example: 3725000 ms is 3725 s, giving minutes 62 - 60 = 2 and seconds
            // 3725 - 3720 = 5, shown as 2:05.
            lengthMin = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS.toHours(seconds) * 60;
            lengthSec = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.SECONDS.toMinutes(seconds) * 60;
        }

        // The total is taken from the timestamp of the whole match's last event, so the match
        // needs at least one event.
        long seconds = matchSelected.getPositions().get(matchSelected.getPositions().size() - 1).getTimestamp() / 1000;
        long totalLengthMin = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS.toHours(seconds) * 60;
        long totalLengthSec = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.SECONDS.toMinutes(seconds) * 60;

        String leadingZeroSec = "";
        // Seconds below 10 get a leading zero, but minutes never do: 65 s shows as 1:05 and 605 s
        // as 10:05.
        if (lengthSec < 10) {
            leadingZeroSec = "0";
        }

        String leadingZeroSecTotal = "";
        if (totalLengthSec < 10) {
            leadingZeroSecTotal = "0";
        }

        timeLabel.setText(lengthMin + ":" + leadingZeroSec + lengthSec + " / " + totalLengthMin + ":" + leadingZeroSecTotal + totalLengthSec);

        // pass single value 
        MapView.clearEvents();
        // setEvents clears and refills MapView's own list, so after this call the map holds
        // exactly this prefix.
        MapView.setEvents(events);
        mapPanel.repaint();
        mapPanel.revalidate();
    }

    /**
     * Appends to matches and adds an entry. Because addMatchEntry inserts at the top, the new
     * match appears first in the panel whatever the current sort.
     */
    public static void addMatch(Match matchRecord) throws IOException {
        matches.add(matchRecord); 
        matchList.addMatchEntry(matchRecord);
    }

    /**
     * Replaces matches with the list loaded from SaveFileUtil and rebuilds every entry in that
     * order. The last loaded record ends up at the top, because each entry is inserted at position
     * 0.
     */
    private static void reloadMatches() throws IOException, ParseException, URISyntaxException {
        matches = SaveFileUtil.loadMatches();
        matchList.clearEntries(); 
        for (Match match : matches) {
            matchList.addMatchEntry(match);
        }
    }

    /**
     * Formats millis as minutes within the hour and zero-padded seconds, and shows that same value
     * on both sides of the slash. Example: 61000 ms shows as 1:01 / 1:01.
     */
    public static void setTimeLabel(long millis) throws IOException {
        long seconds = millis / 1000;
        long lengthMin = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS.toHours(seconds) * 60;
        long lengthSec = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.SECONDS.toMinutes(seconds) * 60;

        String leadingZeroSec = "";
        if (lengthSec < 10) {
            leadingZeroSec = "0";
        }

        String leadingZeroFullSec = "";
        if (lengthSec < 10) {
            leadingZeroFullSec = "0";
        }

        timeLabel.setText(lengthMin + ":" + leadingZeroSec + lengthSec + " / " + lengthMin + ":" + leadingZeroFullSec + lengthSec);
        timeLabel.repaint();
        timeLabel.revalidate();
    }

    /**
     * Empties every overlay MapView paints (events, kills, zones, landing index and flight line)
     * but keeps the current map image. killIndices gets a new list here, which later
     * setKillIndices calls fill in place.
     */
    public static void clearMap() {
        MapView.clearEvents();
        MapView.killIndices = new ArrayList<>(); 
        MapView.clearMarkers(); 
        MapView.highlightIndex = null; 
        MapView.clearFlightLine();
    }

    /**
     * Loads /maps/<image name>.png for the given map, passes it to setMapImage, sets the map label
     * and disables the slider. selectMatch calls this first and enables the slider again
     * afterwards.
     */
    public static void loadMap(MapName mode) throws IOException {
        String file = "/maps/" + mode.getIdentifier() + ".png"; 
        BufferedImage img = au.ralsarex.apex.util.ImageUtil.loadImage(file);
        MapView.setMapImage(img);
        MapView.label = mode.getDisplayName();
        mapPanel.repaint();
        mapPanel.revalidate();
        timeSlider.setEnabled(false);

    }

    /**
     * Searches matches for every record whose getDate() returns the same object as the given
     * record's (== on references). For each hit it copies the map, events, kills, zones, landing
     * index and flight line into MapView, sets the slider to the full event count and fills the
     * stats panel. If several records match, the last one processed stays on screen; if none
     * matches, nothing changes.
     */
    public static void selectMatch(Match matchSel) throws IOException {
        List<Match> listMatches = matches; 
        for (Match match : listMatches) {
            if (match.getDate() == matchSel.getDate()) {
                loadMap(match.getMap());
                MapView.clearEvents(); 
                MapView.setEvents(match.getPositions());
                MapView.setKillIndices(match.getTimestamps());
                MapView.setMarkers(match.getHighlights()); 
                MapView.setHighlightIndex(match.getRating()); 
                MapView.setFlightLine(match.getSettings()); 
                mapPanel.repaint();
                mapPanel.revalidate();
                timeSlider.setEnabled(true);
                // Setting the maximum and then the value fires the slider listener, which calls
                // showTimeline with the whole event list.
                timeSlider.setMaximum(match.getPositions().size());
                timeSlider.setValue(match.getPositions().size());
                timeSlider.revalidate();
                timeSlider.repaint();
                statsPanel.setDate(match.formatDate()); 
                statsPanel.setKillsAndPlacement(match.getTimestamps().size(), match.getFrameCount()); 
            }
        }

    }

    public static void refreshMap() throws IOException {
        mapPanel.repaint();
        mapPanel.revalidate();
    }

    public static void showLive() {
        setStatsMode("LIVE"); 
    }

    /**
     * Only the exact string "LIVE" shows the live indicator and hides the date label. Any other
     * string is treated as date text: it is shown and the live indicator is hidden.
     */
    public static void setStatsMode(String type) {
        if (type.equals("LIVE")) {
            statsPanel.liveRow.setVisible(true);
            statsPanel.dateLabel.setVisible(false);
        } else {
            statsPanel.setDate(type); 
            statsPanel.liveRow.setVisible(false);
            statsPanel.dateLabel.setVisible(true);
        }
        statsPanel.validate(); 
        statsPanel.repaint();
    }

    /**
     * A label that paints the selected match over the current map image. Its data fields are
     * static, so the static setters change what the single mapPanel shows on its next repaint.
     * Coordinates of events, zones and the flight line are divided by 3 when painting, matching
     * the third-size image setMapImage keeps. exportImage divides them by 2 instead and draws on a
     * 1024 square.
     */
    public static final class MapView extends JLabel {
        /**
         * Events currently drawn, in order. Setters clear and refill this list rather than
         * replacing it.
         */
        private static List<PositionSample> events = new ArrayList<>(10000);
        private static List<hidden.OcrMatch> markers = new ArrayList<>();
        private static List<Integer> killIndices = new ArrayList<Integer>();
        private static BufferedImage mapImage;
        /**
         * Index of the event treated as the landing point. Segments after it get the faded colour
         * and segments up to it get the orange trail colour; when it is null, every segment is
         * drawn as trail.
         */
        private static Integer highlightIndex;
        private static hidden.Segment flightLine;
        private static String label;
        private BufferedImage skullIcon = null;
        private BufferedImage skullIconAlt = null;

        private BufferedImage respawnIcon = null;
        private BufferedImage respawnIconAlt = null;

        private BufferedImage landIcon = null;
        private BufferedImage landIconAlt = null;
        private BufferedImage spareImage = null;
        private BufferedImage crownIcon = null;

        /**
         * Loads the marker icons and shows /Intro.png until a map is loaded. It also resets the
         * shared static lists, so constructing another MapView would wipe what the existing one
         * shows. fullMap stays null here, so an export made before any map is loaded has no
         * background image.
         */
        public MapView() throws IOException {
            skullIcon = au.ralsarex.apex.util.ImageUtil.loadImage("/skull.png");
            skullIconAlt = au.ralsarex.apex.util.ImageUtil.loadImage("/skull2.png");
            respawnIcon = au.ralsarex.apex.util.ImageUtil.loadImage("/respawn.png");
            respawnIconAlt = au.ralsarex.apex.util.ImageUtil.loadImage("/respawn2.png");
            landIcon = au.ralsarex.apex.util.ImageUtil.loadImage("/land.png");
            landIconAlt = au.ralsarex.apex.util.ImageUtil.loadImage("/land2.png");
            crownIcon = au.ralsarex.apex.util.ImageUtil.loadImage("/crown.png");
            events = new ArrayList<>(10000);
            killIndices = new ArrayList<Integer>();
            markers = new ArrayList<>(); 
            try {
                mapImage = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/Intro.png")));
                mapImage = au.ralsarex.apex.util.ImageUtil.resizeImage(mapImage, mapImage.getWidth(), mapImage.getHeight());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies the indices into the existing list. Each index is an event position where
         * painting draws a red cross.
         */
        public static void setKillIndices(List<Integer> indices) {
            killIndices.clear();
            killIndices.addAll(indices);
        }

        public static void setHighlightIndex(Integer highlightIndex) {
            MapView.highlightIndex = highlightIndex;
        }

        public static void setFlightLine(hidden.Segment segment) {
            flightLine = segment;
        }

        public static void clearFlightLine() {
            flightLine = null;
        }

        /**
         * Copies references to the zone markers into the shared list. Painting sorts and moves
         * these same objects, so the caller's marker centres change too.
         */
        public static void setMarkers(List<hidden.OcrMatch> markers) {
            MapView.markers.clear();
            MapView.markers.addAll(markers);
        }

        private static void addEvent(PositionSample event) {
            events.add(event);
        }

        public static void clearEvents() {
            events.clear(); 
        }

        public static void clearMarkers() {
            markers.clear();
        }

        public static void setEvents(List<PositionSample> events) {
            MapView.events.clear();
            MapView.events.addAll(events);
        }

        /**
         * Stores the full-size image as fullMap for exportImage and replaces mapImage with the
         * smaller copy. A 2048 wide source is shown 682 wide, since 2048 / 3 truncates to 682.
         */
        public static void setMapImage(BufferedImage image) {
            mapImage = image;

            fullMap = mapImage; 

            // on-screen map is shown at a third of the full size
            mapImage = au.ralsarex.apex.util.ImageUtil.resizeImage(mapImage, mapImage.getWidth() / 3, mapImage.getHeight() / 3);
        }


        @Override
        public Dimension getPreferredSize() {
            // Before any image is set the panel asks for 800 by 800. After that it asks for the
            // image size, which sizes the scroll pane's view.
            if (mapImage == null) {
                return new Dimension(800, 800); // Default size if image not set
            }
            return new Dimension(mapImage.getWidth(), mapImage.getHeight());
        }

        /**
         * Moves a's centre one unit along the direction from a toward b and leaves b in place,
         * or onto b's centre when it is a unit or less away.
         */
        private static void pushApart(hidden.OcrMatch a, hidden.OcrMatch b, double strength) {
            double dx = b.getPosition().x - a.getPosition().x;
            double dy = b.getPosition().y - a.getPosition().y;
            double distance = Math.sqrt(dx * dx + dy * dy);
            if (distance > 1) {
                dx /= distance;
                dy /= distance;
            }
            a.getPosition().x += dx;
            a.getPosition().y += dy;
        }

        /**
         * Returns true only when b's circle lies wholly inside a's: the distance between centres
         * plus b's radius must not exceed a's radius. Example: radii 100 and 20 with centres 80
         * apart give 100 <= 100, so true; centres 81 apart give false.
         */
        private static boolean overlaps(hidden.OcrMatch a, hidden.OcrMatch b) {
            double distance = Math.sqrt((a.getPosition().x - b.getPosition().x) * (a.getPosition().x - b.getPosition().x) + (a.getPosition().y - b.getPosition().y) * (a.getPosition().y - b.getPosition().y));
            if (distance + b.getValue() <= a.getValue()) {
                return true;
            }

            return false;
        }

        /**
         * Full-size copy of the last map passed to setMapImage; only exportImage draws it.
         */
        private static BufferedImage fullMap; 

        /**
         * Draws in a fixed order so later layers sit on top: map, zone circles, flight line, route
         * segments, landing icon, kill crosses, skulls, respawn icons, current position and
         * watermark. It draws on a copy of the Graphics, so stroke, colour and font changes do not
         * leak into other painting.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Graphics2D g2d = (Graphics2D) g.create();

            if (mapImage != null) {
                g2d.drawImage(mapImage, 0, 0, this);
            }

            g2d.setStroke(new BasicStroke(1));
            g2d.setColor(Color.WHITE);

            // Sorting largest radius first makes each neighbouring pair a larger zone followed by
            // the next smaller one, which is the order overlaps expects.
            markers.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

            // Move each larger zone until it contains the next smaller one
            for (int i = 1; i < markers.size(); i++) {
                // Each step moves the larger zone one unit toward the smaller until the smaller
                // fits inside. Example: centres (0,0) radius 100 and (150,0) radius 20 need the
                // larger centre at (70,0), which takes 70 steps. The markers are changed in place,
                // so later paints usually find them already nested and skip this loop.
                while (!overlaps(markers.get(i - 1), markers.get(i))) {
                    pushApart(markers.get(i - 1), markers.get(i), 1);
                }
            }

            if (MainGUI.zonesBox.isSelected()) {
                for (int i = 0; i < markers.size(); i++) {
                    int x = Double.valueOf(markers.get(i).getPosition().x / 3).intValue();
                    int y = Double.valueOf(markers.get(i).getPosition().y / 3).intValue();
                    // The int radius is divided by 3 with truncation, so a radius of 100 draws as
                    // 33.
                    int radius = markers.get(i).getValue() / 3;

                    g2d.drawOval(x - radius, y - radius, radius * 2, radius * 2);
                }
            }

            if (MainGUI.flightTrailsBox.isSelected() && flightLine != null) {
                g2d.drawLine(Double.valueOf(flightLine.getStart().x / 3).intValue(), Double.valueOf(flightLine.getStart().y / 3).intValue(), Double.valueOf(flightLine.getEnd().x / 3).intValue(), Double.valueOf(flightLine.getEnd().y / 3).intValue());
            }

            List<Integer> skulls = new ArrayList<>();
            List<Integer> respawns = new ArrayList<>();

            int skyTimer = events.size(); // total event count, used for the colour fade
            for (int i = 1; i < events.size(); i++) {
                // A segment is drawn only when both of its events are alive, so deaths leave gaps
                // in the route.
                if (!events.get(i - 1).isAtOrigin() && !events.get(i).isAtOrigin()) {
                    if (highlightIndex != null && i > highlightIndex) {
                        // draw path after landing with gradient fade
                        if (MainGUI.linesBox.isSelected()) {
                            float fade = 1.0f - ((float) i / Math.min(skyTimer, 600)); // fades over time
                            // Example: with 1000 events, index 150 gives fade 1 - 150 / 600 =
                            // 0.75, brightness 191 and colour (191,255,0). From index 600 on, the
                            // brightness stays at 0, giving pure green.
                            int brightness = Math.max(0, Math.min(255, (int) (255 * fade)));
                            Color faintWhite = new Color(brightness, 255, 0);
                            g2d.setStroke(new BasicStroke(3));
                            // A translucent black 3 pixel line goes down first and the coloured 1
                            // pixel line over it, which gives the route a dark outline.
                            Color outLine = new Color(0, 0, 0, 50);
                            g2d.setColor(outLine);
                            g2d.drawLine((int) events.get(i - 1).getPosition().x / 3, (int) events.get(i - 1).getPosition().y / 3, (int) events.get(i).getPosition().x / 3, (int) events.get(i).getPosition().y / 3);

                            g2d.setStroke(new BasicStroke(1));
                            g2d.setColor(faintWhite);
                            g2d.drawLine((int) events.get(i - 1).getPosition().x / 3, (int) events.get(i - 1).getPosition().y / 3, (int) events.get(i).getPosition().x / 3, (int) events.get(i).getPosition().y / 3);
                        }
                    } else {
                        // draw normal flight path
                        if (MainGUI.flightTrailsBox.isSelected()) {
                            g2d.setColor(Color.ORANGE);
                            g2d.drawLine((int) events.get(i - 1).getPosition().x / 3, (int) events.get(i - 1).getPosition().y / 3, (int) events.get(i).getPosition().x / 3, (int) events.get(i).getPosition().y / 3);
                        }
                    }
                }

                // collect death and respawn positions
                if (events.get(i).isAtOrigin())
                    skulls.add(i);
                // Every dead event adds its index to skulls, and every event right after a dead
                // one adds its index to respawns. Skulls are drawn at the event before the index
                // and respawns at the index itself, so a run of several dead events produces
                // several skulls.
                if (events.get(i - 1).isAtOrigin())
                    respawns.add(i);
            }

            if (MainGUI.linesBox.isSelected()) {
                if (highlightIndex != null) {
                    // The landing icon is drawn only for an index inside the event list. A
                    // negative index is clamped to 0, and the clamped value is stored back into
                    // the shared field.
                    if (events.size() > 0 && highlightIndex <= events.size() - 1) {
                        if (highlightIndex < 0) {
                            highlightIndex = 0;
                        }
                        // landing marker
                        final BufferedImage landIconScaled = au.ralsarex.apex.util.ImageUtil.resizeImage(landIcon, Double.valueOf(landIcon.getWidth() / 4).intValue(), Double.valueOf(landIcon.getWidth() / 4).intValue());
                        // Both land icons are scaled to a quarter of their width in each
                        // direction. The outline copy is 2 pixels larger and placed 1 pixel up and
                        // left, so it frames the main icon drawn over it.
                        BufferedImage resizedImageLand = au.ralsarex.apex.util.ImageUtil.resizeImage(landIconAlt, Double.valueOf(landIconAlt.getWidth() / 4).intValue() + 2, Double.valueOf(landIconAlt.getWidth() / 4).intValue() + 2);
                        g2d.drawImage(resizedImageLand, null, (int) events.get(highlightIndex).getPosition().x / 3 - landIconScaled.getWidth() / 2 - 1, (int) events.get(highlightIndex).getPosition().y / 3 - landIconScaled.getHeight() / 2 - 1);
                        g2d.drawImage(landIconScaled, null, (int) events.get(highlightIndex).getPosition().x / 3 - landIconScaled.getWidth() / 2, (int) events.get(highlightIndex).getPosition().y / 3 - landIconScaled.getHeight() / 2);
                    }
                }
                
                // For every event index from 1 up, all kill indices are checked, and each hit gets
                // a red cross on a black outline, 8 pixels across. A kill index of 0, or one at or
                // past the event count, is never drawn.
                for (int k = 1; k < events.size(); k++) {
                    for (final Integer index : killIndices) {
                        if (k == index) {
                            g2d.setStroke(new BasicStroke(3));
                            g2d.setColor(Color.BLACK);
                            g2d.drawLine((int) events.get(k).getPosition().x / 3 - 4, (int) events.get(k).getPosition().y / 3 - 4, (int) events.get(k).getPosition().x / 3 + 4, (int) events.get(k).getPosition().y / 3 + 4);
                            g2d.drawLine((int) events.get(k).getPosition().x / 3 + 4, (int) events.get(k).getPosition().y / 3 - 4, (int) events.get(k).getPosition().x / 3 - 4, (int) events.get(k).getPosition().y / 3 + 4);
                            g2d.setStroke(new BasicStroke(2));
                            g2d.setColor(Color.RED);
                            g2d.drawLine((int) events.get(k).getPosition().x / 3 - 4, (int) events.get(k).getPosition().y / 3 - 4, (int) events.get(k).getPosition().x / 3 + 4, (int) events.get(k).getPosition().y / 3 + 4);
                            g2d.drawLine((int) events.get(k).getPosition().x / 3 + 4, (int) events.get(k).getPosition().y / 3 - 4, (int) events.get(k).getPosition().x / 3 - 4, (int) events.get(k).getPosition().y / 3 + 4);
                        }
                    }
                }

                for (final Integer index : skulls) {
                    // Skull icons are scaled to two thirds of their size for each death; this
                    // scaling is redone on every paint.
                    final BufferedImage skullIconScaled = au.ralsarex.apex.util.ImageUtil.resizeImage(skullIcon, Double.valueOf(skullIcon.getWidth() / 1.5).intValue(), Double.valueOf(skullIcon.getHeight() / 1.5).intValue());
                    BufferedImage resizedImageAlt = au.ralsarex.apex.util.ImageUtil.resizeImage(skullIconAlt, Double.valueOf(skullIconAlt.getWidth() / 1.5).intValue() + 2, Double.valueOf(skullIconAlt.getHeight() / 1.5).intValue() + 2);
                    g2d.drawImage(resizedImageAlt, null, (int) events.get(index - 1).getPosition().x / 3 - skullIconScaled.getWidth() / 2 - 1, (int) events.get(index - 1).getPosition().y / 3 - skullIconScaled.getHeight() / 2 - 1);
                    g2d.drawImage(skullIconScaled, null, (int) events.get(index - 1).getPosition().x / 3 - skullIconScaled.getWidth() / 2, (int) events.get(index - 1).getPosition().y / 3 - skullIconScaled.getHeight() / 2);
                }

                for (final Integer index : respawns) {
                    final BufferedImage respawnIconScaled = au.ralsarex.apex.util.ImageUtil.resizeImage(respawnIcon, Double.valueOf(respawnIcon.getWidth() / 1.5).intValue(), Double.valueOf(respawnIcon.getHeight() / 1.5).intValue());
                    BufferedImage respawnIconAltScaled = au.ralsarex.apex.util.ImageUtil.resizeImage(respawnIconAlt, Double.valueOf(respawnIcon.getWidth() / 1.5).intValue() + 2, Double.valueOf(respawnIcon.getHeight() / 1.5).intValue() + 2);
                    // Respawn icons are raised by only a third of their height, so the point falls
                    // a third of the way down the icon rather than at its centre.
                    g2d.drawImage(respawnIconAltScaled, null, (int) events.get(index).getPosition().x / 3 - respawnIconScaled.getWidth() / 2 - 1, (int) events.get(index).getPosition().y / 3 - respawnIconScaled.getHeight() / 3 - 1);
                    g2d.drawImage(respawnIconScaled, null, (int) events.get(index).getPosition().x / 3 - respawnIconScaled.getWidth() / 2, (int) events.get(index).getPosition().y / 3 - respawnIconScaled.getHeight() / 3);
                }

                // player
                if (!events.isEmpty() && !events.get(events.size() - 1).isAtOrigin()) {
                    // The current position is the last event, shown as a cyan ring inside a black
                    // one, and only while that event is alive.
                    g2d.setColor(Color.BLACK);
                    g2d.drawOval((int) events.get(events.size() - 1).getPosition().x / 3 - 3, (int) events.get(events.size() - 1).getPosition().y / 3 - 3, 6, 6);
                    g2d.setColor(Color.CYAN);
                    g2d.drawOval((int) events.get(events.size() - 1).getPosition().x / 3 - 2, (int) events.get(events.size() - 1).getPosition().y / 3 - 2, 4, 4);
                }

            }

            // watermark
            g2d.setStroke(new BasicStroke(1));
            g2d.setColor(Color.LIGHT_GRAY);
            g2d.setFont(new Font(g2d.getFont().getFontName(), Font.BOLD, 10));
            // The watermark is anchored 60 pixels from the right edge and 10 from the bottom of
            // the component.
            g2d.drawString("routeviewer.example", getWidth() - 60, getHeight() - 10);

            g2d.dispose();
        }
        /**
         * Redraws the same layers as paintComponent onto a new 1024 by 1024 RGB image using the
         * full-size map, halving coordinates instead of dividing by 3. It then adds the kill count
         * and the stats panel's placement and saves through ExportWriter. It needs a selected
         * match in matchList, whose stream name and date form the file name.
         */
        public final void exportImage() throws IOException {

            // TYPE_INT_RGB has no alpha and a new image starts zeroed, so any area not covered by
            // a map stays black.
            BufferedImage image = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = image.createGraphics();

            if (fullMap != null) {
                java.awt.Image fullSizeMap = au.ralsarex.apex.util.ImageUtil.resizeImage(fullMap, 1024, 1024);
                g2d.drawImage(fullSizeMap, 0, 0, this);
            }

            g2d.setStroke(new BasicStroke(1));
            g2d.setColor(Color.WHITE);

            // Runs the same zone nesting as paintComponent on the shared markers. Once a paint has
            // already nested them, this loop usually does nothing.
            markers.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

            // Move each larger zone until it contains the next smaller one
            for (int i = 1; i < markers.size(); i++) {
                while (!overlaps(markers.get(i - 1), markers.get(i))) {
                    pushApart(markers.get(i - 1), markers.get(i), 1);
                }
            }


            if (MainGUI.zonesBox.isSelected()) {
                for (int i = 0; i < markers.size(); i++) {
                    int x = Double.valueOf(markers.get(i).getPosition().x / 2).intValue();
                    int y = Double.valueOf(markers.get(i).getPosition().y / 2).intValue();
                    int radius = markers.get(i).getValue() / 2;

                    g2d.drawOval(x - radius, y - radius, radius * 2, radius * 2);
                }
            }

            if (MainGUI.flightTrailsBox.isSelected()) {
                g2d.setColor(Color.WHITE);
                if (flightLine != null) {
                    g2d.drawLine(Double.valueOf(flightLine.getStart().x / 2).intValue(), Double.valueOf(flightLine.getStart().y / 2).intValue(), Double.valueOf(flightLine.getEnd().x / 2).intValue(), Double.valueOf(flightLine.getEnd().y / 2).intValue());
                }
            }

            List<Integer> sks = new ArrayList<Integer>();
            List<Integer> rsps = new ArrayList<Integer>();

            int totalEvents = events.size(); // total event count, used for the colour fade
            for (int k = 1; k < events.size(); k++) {
                if (!events.get(k - 1).isAtOrigin() && !events.get(k).isAtOrigin()) {
                    if (highlightIndex != null && k > highlightIndex) {
                        // draw path after landing with gradient fade
                        if (MainGUI.linesBox.isSelected()) {
                            float fadeFactor = 1.0f - ((float) k / Math.min(totalEvents, 600)); // fades over time
                            int brightness = Math.max(0, Math.min(255, (int) (255 * fadeFactor)));
                            Color faintWhite = new Color(brightness, 255, 0);
                            g2d.setStroke(new BasicStroke(3));
                            Color outLine = new Color(0, 0, 0, 50);
                            g2d.setColor(outLine);
                            g2d.drawLine((int) events.get(k - 1).getPosition().x / 2, (int) events.get(k - 1).getPosition().y / 2, (int) events.get(k).getPosition().x / 2, (int) events.get(k).getPosition().y / 2);

                            g2d.setStroke(new BasicStroke(1));
                            g2d.setColor(faintWhite);

                            g2d.drawLine((int) events.get(k - 1).getPosition().x / 2, (int) events.get(k - 1).getPosition().y / 2, (int) events.get(k).getPosition().x / 2, (int) events.get(k).getPosition().y / 2);
                        }
                    } else {
                        // draw normal flight path
                        if (MainGUI.flightTrailsBox.isSelected()) {
                            g2d.setColor(Color.ORANGE);

                            g2d.drawLine((int) events.get(k - 1).getPosition().x / 2, (int) events.get(k - 1).getPosition().y / 2, (int) events.get(k).getPosition().x / 2, (int) events.get(k).getPosition().y / 2);
                        }
                    }
                }

                // collect death and respawn positions
                if (events.get(k).isAtOrigin())
                    sks.add(k);
                if (events.get(k - 1).isAtOrigin())
                    rsps.add(k);
            }

            // paint skulls and respawn markers etc
            if (MainGUI.linesBox.isSelected()) {
                if (highlightIndex != null) {
                    if (events.size() > 0 && highlightIndex <= events.size() - 1) {
                        if (highlightIndex < 0) {
                            highlightIndex = 0;
                        }
                        // landing marker
                        final BufferedImage landIconScaled = au.ralsarex.apex.util.ImageUtil.resizeImage(landIcon, Double.valueOf(landIcon.getWidth() / 4).intValue(), Double.valueOf(landIcon.getWidth() / 4).intValue());
                        BufferedImage resizedImageLand = au.ralsarex.apex.util.ImageUtil.resizeImage(landIconAlt, Double.valueOf(landIconAlt.getWidth() / 4).intValue() + 2, Double.valueOf(landIconAlt.getWidth() / 4).intValue() + 2);
                        g2d.drawImage(resizedImageLand, null, (int) events.get(highlightIndex).getPosition().x / 2 - landIconScaled.getWidth() / 2 - 1, (int) events.get(highlightIndex).getPosition().y / 2 - landIconScaled.getHeight() / 2 - 1);
                        g2d.drawImage(landIconScaled, null, (int) events.get(highlightIndex).getPosition().x / 2 - landIconScaled.getWidth() / 2, (int) events.get(highlightIndex).getPosition().y / 2 - landIconScaled.getHeight() / 2);

                    }
                }
                for (int z = 1; z < events.size(); z++) {
                    for (final Integer index : killIndices) {
                        if (z == index) {
                            g2d.setStroke(new BasicStroke(3));
                            g2d.setColor(Color.BLACK);
                            g2d.drawLine((int) events.get(z).getPosition().x / 2 - 4, (int) events.get(z).getPosition().y / 2 - 4, (int) events.get(z).getPosition().x / 2 + 4, (int) events.get(z).getPosition().y / 2 + 4);
                            g2d.drawLine((int) events.get(z).getPosition().x / 2 + 4, (int) events.get(z).getPosition().y / 2 - 4, (int) events.get(z).getPosition().x / 2 - 4, (int) events.get(z).getPosition().y / 2 + 4);
                            g2d.setStroke(new BasicStroke(2));
                            g2d.setColor(Color.RED);
                            g2d.drawLine((int) events.get(z).getPosition().x / 2 - 4, (int) events.get(z).getPosition().y / 2 - 4, (int) events.get(z).getPosition().x / 2 + 4, (int) events.get(z).getPosition().y / 2 + 4);
                            g2d.drawLine((int) events.get(z).getPosition().x / 2 + 4, (int) events.get(z).getPosition().y / 2 - 4, (int) events.get(z).getPosition().x / 2 - 4, (int) events.get(z).getPosition().y / 2 + 4);
                        }
                    }
                }

                for (final Integer index : sks) {
                    final BufferedImage skullIconScaled = au.ralsarex.apex.util.ImageUtil.resizeImage(skullIcon, Double.valueOf(skullIcon.getWidth() / 1.5).intValue(), Double.valueOf(skullIcon.getHeight() / 1.5).intValue());
                    BufferedImage resizedImageAlt = au.ralsarex.apex.util.ImageUtil.resizeImage(skullIconAlt, Double.valueOf(skullIconAlt.getWidth() / 1.5).intValue() + 2, Double.valueOf(skullIconAlt.getHeight() / 1.5).intValue() + 2);
                    g2d.drawImage(resizedImageAlt, null, (int) events.get(index - 1).getPosition().x / 2 - skullIconScaled.getWidth() / 2 - 1, (int) events.get(index - 1).getPosition().y / 2 - skullIconScaled.getHeight() / 2 - 1);
                    g2d.drawImage(skullIconScaled, null, (int) events.get(index - 1).getPosition().x / 2 - skullIconScaled.getWidth() / 2, (int) events.get(index - 1).getPosition().y / 2 - skullIconScaled.getHeight() / 2);
                }

                for (final Integer index : rsps) {
                    final BufferedImage respawnIconScaled = au.ralsarex.apex.util.ImageUtil.resizeImage(respawnIcon, Double.valueOf(respawnIcon.getWidth() / 1.5).intValue(), Double.valueOf(respawnIcon.getHeight() / 1.5).intValue());
                    BufferedImage respawnIconAltScaled = au.ralsarex.apex.util.ImageUtil.resizeImage(respawnIconAlt, Double.valueOf(respawnIcon.getWidth() / 1.5).intValue() + 2, Double.valueOf(respawnIcon.getHeight() / 1.5).intValue() + 2);
                    // Here respawn icons are centred on the point using half their height, while
                    // paintComponent offsets them by a third.
                    g2d.drawImage(respawnIconAltScaled, null, (int) events.get(index).getPosition().x / 2 - respawnIconScaled.getWidth() / 2 - 1, (int) events.get(index).getPosition().y / 2 - respawnIconScaled.getHeight() / 2 - 1);
                    g2d.drawImage(respawnIconScaled, null, (int) events.get(index).getPosition().x / 2 - respawnIconScaled.getWidth() / 2, (int) events.get(index).getPosition().y / 2 - respawnIconScaled.getHeight() / 2);
                }

                // player
                if (!events.isEmpty() && !events.get(events.size() - 1).isAtOrigin()) {

                    g2d.setColor(Color.BLACK);
                    g2d.drawOval((int) events.get(events.size() - 1).getPosition().x / 2 - 3, (int) events.get(events.size() - 1).getPosition().y / 2 - 3, 6, 6);
                    g2d.setColor(Color.CYAN);
                    g2d.drawOval((int) events.get(events.size() - 1).getPosition().x / 2 - 2, (int) events.get(events.size() - 1).getPosition().y / 2 - 2, 4, 4);
                }
            }

            // watermark

            g2d.setColor(Color.LIGHT_GRAY);
            g2d.setFont(new Font(g2d.getFont().getFontName(), Font.PLAIN, 16));
            g2d.drawString("routeviewer.example", image.getWidth() - 80, image.getHeight() - 10);
            
            
            g2d.setFont(new Font(g2d.getFont().getFontName(), Font.PLAIN, 16));
            // Placement comes from StatsPanel.placement, which starts at 20 and changes only
            // through setPlacement and setKillsAndPlacement.
            g2d.drawString("Kills: " + killIndices.size() + " | Placement: " + statsPanel.placement, 10, 20);
            
            g2d.dispose();

            // The date becomes year, short English month name, day, hour and minute joined by
            // hyphens. The fixed locale keeps the month name independent of the system language.
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MMM-dd-HH-mm", Locale.ENGLISH);

            // The conditional covers the whole name: a match with an empty stream passes an empty
            // name, and any other match passes the stream, a hyphen and the formatted date. The
            // path ExportWriter returns is shown for ten seconds.
            String exFile = ApexHudCropper.saveImage(image, (matchList.selectedMatch.getStreamName().isEmpty() ? "" : matchList.selectedMatch.getStreamName() + "-") + localDateFormat.format(matchList.selectedMatch.getDate()));
            MainGUI.showTemporaryStatus("Saved export to: " + exFile);
        }

    }

    /**
     * Shows the game date or a LIVE badge, then the kill count and the placement, in one row.
     * setStatsMode switches between the date and the badge by toggling visibility.
     */
    public static final class StatsPanel extends JPanel {
        /**
         * Last placement set. exportImage reads it, and it starts at 20 before any match is shown.
         */
        int placement = 20;
        private JLabel killsLabel;
        private JLabel placementLabel;
        private JLabel dateLabel; 
        private JPanel dateRow; 
        private JPanel liveRow;
        private JLabel liveIconLabel;
        private BufferedImage liveImage; 
        private JPanel layoutPanel;

        public StatsPanel() throws IOException {
            layoutPanel = new JPanel(new GridBagLayout()); 

            liveImage = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/Live.png")));
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(3, 10, 3, 10);
            c.gridx = 0;
            c.gridy = 0;
            c.ipadx = 5;
            dateRow = new JPanel(); 

            dateLabel = new JLabel("Game Date: N/A");
            // dateRow uses the default FlowLayout, which ignores the GridBagConstraints passed
            // here, so the date label and the live row simply sit side by side.
            dateRow.add(dateLabel, c);

            liveRow = new JPanel(); 
            liveIconLabel = new JLabel(new ImageIcon(liveImage));
            liveRow.add(liveIconLabel); 
            liveRow.add(new JLabel(" LIVE"));
            // Hidden until setStatsMode("LIVE") shows it.
            liveRow.setVisible(false);

            dateRow.add(liveRow, c); 

            c.gridx = 0;
            c.gridy = 0;
            c.ipadx = 5;
            layoutPanel.add(dateRow, c);


            killsLabel = new JLabel("Kills: 0");
            c.gridx = 1;
            c.gridy = 0;
            c.ipadx = 5;
            layoutPanel.add(killsLabel, c);

            placementLabel = new JLabel("Placement: 0");
            c.gridx = 2;
            c.gridy = 0;
            c.ipadx = 5;
            layoutPanel.add(placementLabel, c);

            // Add the labels to the panel
            add(layoutPanel);
        }

        public final void setDate(String date) {
            dateLabel.setText("Game Date: " + date);
            dateLabel.validate(); 
            dateLabel.repaint(); 
        }

        public final void setKills(int kills) {
            killsLabel.setText("Kills: " + kills);
            killsLabel.validate();
            killsLabel.repaint();
        }

        public final void setPlacement(int placement) {
            placementLabel.setText("Placement: " + placement);
            this.placement = placement;
            placementLabel.validate();
            placementLabel.repaint();
        }

        /**
         * Updates both labels and the placement field used by export in one call, as selectMatch
         * needs.
         */
        public final void setKillsAndPlacement(int killCount, int placement) {
            killsLabel.setText("Kills: " + killCount);
            placementLabel.setText("Placement: " + placement);
            this.placement = placement;
            killsLabel.validate();
            killsLabel.repaint();
            placementLabel.validate();
            placementLabel.repaint();
        }
    }

    /**
     * Scrollable list of match entries: one ImageButton per record, with a map thumbnail, the
     * date, the result and the stream. Two structures must agree: the entries list used for
     * highlighting and the listPanel children that are shown. Each new button is inserted at the
     * top, so the panel shows records in the reverse of the order they were added.
     */
    public static final class MatchListPanel extends JPanel {
        private JPanel listPanel;
        Match selectedMatch; 
        private Image stormPointThumb = null;
        private Image worldsEdgeThumb = null;
        private Image brokenMoonThumb = null;
        private Image kingsCanyonThumb = null;
        private Image olympusThumb = null;
        private List<ImageButton> entries;
        JScrollPane scrollPane; 

        private String sortKey;
        private String filterKey;

        public MatchListPanel() throws IOException {
            entries = new ArrayList<>();
            setLayout(new BorderLayout());

            // Thumbnails are read once per panel. A missing resource makes getResourceAsStream
            // return null, and requireNonNull then throws, aborting construction.
            stormPointThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/sp2.png")));
            worldsEdgeThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/we2.png")));
            brokenMoonThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/bm2.png")));
            kingsCanyonThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/kc2.png")));
            olympusThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/o2.png")));

            listPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbCon = new GridBagConstraints();

            gbCon.gridwidth = GridBagConstraints.REMAINDER;
            gbCon.weightx = 1.0;
            gbCon.weighty = 1.0;

            // The filler panel takes all spare vertical space (weighty 1), so entries stay packed
            // at the top. Since entries are inserted at index 0, it always remains the last child.
            listPanel.add(new JPanel(), gbCon);

            scrollPane = new JScrollPane(listPanel);
            add(scrollPane);
        }

        public final Match getSelectedMatch() throws IOException {
            return selectedMatch;
        }

        /**
         * Loads the record on the map and highlights its entry grey (75,75,75), painting every
         * other entry black. Entries are matched to the record by reference.
         */
        public final void setSelectedMatch(Match matchSelect) throws IOException {
            this.selectedMatch = matchSelect;
            selectMatch(this.selectedMatch);

            for (int i = 0; i < this.entries.size(); i++) {
                this.entries.get(i).setBackground(Color.BLACK);
                if (this.entries.get(i).getHandler() == this.selectedMatch) {
                    this.entries.get(i).setBackground(new Color(75, 75, 75));
                }
            }
        }

        /**
         * Acts on every child of listPanel, the filler panel included.
         */
        public final void disableEntries() throws IOException {
            Component[] components = this.listPanel.getComponents();
            for (int i = 0; i < components.length; i++) {
                components[i].setEnabled(false);
            }
        }

        public final void enableEntries() throws IOException {
            Component[] components = this.listPanel.getComponents();
            for (int i = 0; i < components.length; i++) {
                components[i].setEnabled(true);
            }
        }

        /**
         * Empties both the entries list and the shown children, then adds the filler back so later
         * entries again stack at the top.
         */
        public final void clearEntries() {
            this.entries.clear();
            this.listPanel.removeAll();

            GridBagConstraints gbCon = new GridBagConstraints();
            gbCon.gridwidth = GridBagConstraints.REMAINDER;
            gbCon.weightx = 1.0;
            gbCon.weighty = 1.0;
            listPanel.add(new JPanel(), gbCon);

            validate();
            repaint();
        }

        /**
         * Rebuilds the shown entries from the given list. Because each add inserts at the top, the
         * last record in the list appears first.
         */
        private void setMatches(List<Match> matches) {
            entries.clear();
            listPanel.removeAll();
            for (Match match : matches) {
                addMatchEntry(match);
            }
            validate();
            repaint();
        }

        /**
         * Indexes outside the entries list are ignored. A valid index is removed from both the
         * list and the panel.
         */
        private void removeEntry(int index) {
            if (index >= 0 && index < entries.size()) {
                ImageButton entry = entries.get(index);
                entries.remove(index);
                listPanel.remove(entry);
                validate();
                repaint();
            }
        }

        public final void addMatchEntry(Match matchRecord) {
            ImageButton button;
            // The map type picks the thumbnail. STORMPOINT_19 and any map not listed here share
            // stormPointThumb.
            switch (matchRecord.getMap()) {
                case WORLDSEDGE:
                    button  = new ImageButton(worldsEdgeThumb, matchRecord);
                    break;
                case BROKENMOON:
                    button  = new ImageButton(brokenMoonThumb, matchRecord);
                    break;
                case OLYMPUS:
                    button  = new ImageButton(olympusThumb, matchRecord);
                    break;
                case KINGSCANYON:
                    button  = new ImageButton(kingsCanyonThumb, matchRecord);
                    break;
                case STORMPOINT:
                    button  = new ImageButton(stormPointThumb, matchRecord);
                    break;
                case STORMPOINT_19:
                    button  = new ImageButton(stormPointThumb, matchRecord);
                    break;
                default:
                    button  = new ImageButton(stormPointThumb, matchRecord);
                    break;
            }

            button.setLayout(new FlowLayout(FlowLayout.LEFT));

            // This paintComponent does not call super and only sets rendering hints, so no
            // background is filled and the button behind shows through.
            JPanel contentPanel = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2d = (Graphics2D) g;
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                }
            };

            contentPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.PAGE_START;

            JLabel nameLabel = new JLabel(matchRecord.formatDate());
            gbc.gridx = 0;
            gbc.gridy = 0;
            nameLabel.setFont(new Font(nameLabel.getFont().getFontName(), Font.BOLD, 10));
            contentPanel.add(nameLabel, gbc);

            JLabel killsLabel = new JLabel("KILLS: " + matchRecord.getTimestamps().size() + "  | PLACEMENT: " + matchRecord.getFrameCount());
            gbc.gridx = 0;
            gbc.gridy = 1;
            killsLabel.setFont(new Font(killsLabel.getFont().getFontName(), Font.BOLD, 10));
            contentPanel.add(killsLabel, gbc);

            String tip;

            // The bottom line shows the match time text, plus the stream name when the record has
            // one.
            tip = "TIME: " + matchRecord.formatDuration();

            if (!matchRecord.getStreamName().isEmpty()) {
                tip += " | STREAM: " + matchRecord.getStreamName();
            }

            JLabel dateCaptureLabel = new JLabel(tip);
            gbc.gridx = 0;
            gbc.gridy = 2;
            dateCaptureLabel.setFont(new Font(killsLabel.getFont().getFontName(), Font.BOLD, 10));

            // highlight wins
            if (matchRecord.getFrameCount() == 1) {
                nameLabel.setForeground(new Color(218, 165, 32));
                killsLabel.setForeground(new Color(218, 165, 32));
                dateCaptureLabel.setForeground(new Color(218, 165, 32));
            }

            contentPanel.add(dateCaptureLabel, gbc);

            button.add(contentPanel);

            // Clicking an entry makes it the selected match, loads it on the map, switches the
            // stats row to its date and highlights it. The highlight loop repeats
            // setSelectedMatch's reference comparison.
            button.addActionListener(e -> {
                try {
                    selectedMatch = matchRecord;
                    selectMatch(matchRecord);
                    setStatsMode(matchRecord.formatDate());
                    for (int i = 0; i < entries.size(); i++) {
                        entries.get(i).setBackground(Color.BLACK);
                        if (entries.get(i).getHandler() == matchRecord) {
                            entries.get(i).setBackground(new Color(75, 75, 75));
                        }
                    }
                } catch (IOException ioException) {
                    throw new RuntimeException(ioException);
                }
            });

            button.setBorder(new MatteBorder(0, 0, 1, 0, Color.GRAY));

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.weightx = 1.0;

            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;

            // Inserting at position 0 puts the newest entry above earlier ones and keeps the
            // filler last.
            listPanel.add(button, gridBagConstraints, 0);
            button.addKeyListener(new MatchListKeyListener());
            entries.add(button);


            // While recording, new entries are disabled; the stop path re-enables them through
            // enableEntries.
            if (recording.get()) {
                button.setEnabled(false);
            }
            validate();
            repaint();
        }

        @Override
        public final Dimension getPreferredSize() {
            // The fixed preferred size keeps the left column 270 pixels wide whatever the content;
            // the inner scroll pane handles overflow.
            return new Dimension(270, 740);
        }

        /**
         * Sorts the shared matches list in place, then rebuilds the panel from it. Every
         * comparator compares the second record with the first, so it puts the largest first:
         * newest date, most kills, highest placement number or longest duration. Indexes 0, 3, 5
         * and 7 then reverse the list to smallest first. Since entries are inserted at the top,
         * the panel shows the list's order upside down. Any other index leaves the order alone but
         * still rebuilds.
         */
        public static void sortMatches(int index) throws IOException {
            if (index == 0) {
                matches.sort((k2, k3) ->
                                     Double.compare(k3.getDate().getTime(), k2.getDate().getTime()));
                Collections.reverse(matches);
            } else if (index == 1) {
                matches.sort((k2, k3) ->
                                     Double.compare(k3.getDate().getTime(), k2.getDate().getTime()));
            } else if (index == 2) {
                matches.sort((k2, k3) ->
                                     Double.compare(k3.getTimestamps().size(), k2.getTimestamps().size()));
            } else if (index == 3) {
                matches.sort((k2, k3) ->
                                     Double.compare(k3.getTimestamps().size(), k2.getTimestamps().size()));
                Collections.reverse(matches);
            } else if (index == 4) {

                matches.sort((k2, k3) ->
                                     Double.compare(k3.getFrameCount(), k2.getFrameCount()));
            } else if (index == 5) {

                matches.sort((k2, k3) ->
                                     Double.compare(k3.getFrameCount(), k2.getFrameCount()));
                Collections.reverse(matches);
            } else if (index == 6) {

                matches.sort((k2, k3) ->
                                     Double.compare(k3.getDurationMillis(), k2.getDurationMillis()));
            } else if (index == 7) {

                matches.sort((k2, k3) ->
                                     Double.compare(k3.getDurationMillis(), k2.getDurationMillis()));
                Collections.reverse(matches);
            }


            // Uses the static matchList field, so main must have created it before any sort runs.
            matchList.clearEntries();
            for (Match match : matches) {
                matchList.addMatchEntry(match);
            }
            matchList.repaint();
            matchList.revalidate();
        }
    }


    /**
     * Opens url in a browser. On Windows it goes through rundll32's URL handler; elsewhere it uses
     * the first program in the list that which reports with exit code 0. Any failure, including no
     * browser found, is caught and only a console message is printed, so callers never see an
     * exception.
     */
    private static void openBrowser(String url)
    {
        String osName = System.getProperty("os.name");
        try
        {
            if (osName.startsWith("Windows"))
            {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            }
            else
            {String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape",
                    "chrome" };
                String browser = null;
                // The loop stops at the first browser found, so the array order sets the
                // preference.
                for (int count = 0; count < browsers.length && browser == null; count++)
                    if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0)
                        browser = browsers[count];
                if (browser == null)
                    throw new Exception("Could not find web browser");
                else
                    Runtime.getRuntime().exec(new String[] { browser, url });
            }
        }
        catch (Exception e)
        {
            System.out.println("An error occured while trying to open the web browser!\n");
        }
    }
}
