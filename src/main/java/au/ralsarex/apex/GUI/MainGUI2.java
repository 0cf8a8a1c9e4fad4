/*
 * Builds and runs the desktop window that records position data from a game or a stream, shows it
 * live on a map, and replays saved matches. main installs the dark look and feel, recreates the
 * shared static widgets, lays out the list, map, settings and status areas, and defines the
 * polling loop that the record button starts on its own thread. That loop reads a snapshot from
 * the recorder every two seconds and pushes it into the static MapView layers, the settings boxes
 * and the info panel. Selecting a saved match fills the same layers from that match. All state
 * lives in static fields shared by the nested classes, so most methods assume main has already
 * run.
 */
package au.ralsarex.apex.GUI;

import au.ralsarex.apex.util.ImageUtil;
import au.ralsarex.apex.util.SaveFileUtil;
import au.ralsarex.apex.util.VersionChecker;
import au.ralsarex.apex.util.ApexMapMatcher;

import com.formdev.flatlaf.FlatDarculaLaf;

import hidden.ApexHudCropper;
import hidden.Browserlog;
import hidden.Match;
import hidden.MapName;
import hidden.MatchResult;
import hidden.MatchTracker;
import hidden.OcrMatch;
import hidden.PositionSample;
import hidden.Segment;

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
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class MainGUI2 {
    private static AtomicReference<Boolean> spareFlag = new AtomicReference<>(false);
    /**
     * Shared run flag. The record button sets it, stopRecording clears it, and the polling loop
     * exits the first time it reads false. addEntry also reads it to create list buttons already
     * disabled while a recording is in progress.
     */
    public static AtomicReference<Boolean> recording = new AtomicReference<>(false);
    private static JTextArea textArea;
    /**
     * Saved matches in list order. refreshGames replaces the whole list object rather than editing
     * it, so code that needs the current list must read this field again instead of keeping an old
     * reference. sortGames sorts it in place.
     */
    public static List<Match> games = new ArrayList<>();
    private static JButton recordButton = new JButton("Start Ralsarex");
    private static JButton coffeeButton = new JButton();
    /**
     * The one map component. MapView's static methods read its width and height through this
     * field, so it must exist before any of them run, which the static block below guarantees at
     * class load.
     */
    public static MapView mapView;

    static {
        // The constructor loads image resources and can throw IOException, which a static
        // initializer can't declare, so the exception is wrapped and class loading fails with it.
        try {
            mapView = new MapView();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True while the polling loop last saw a live match. Its change from true to false is the
     * event that makes the loop reload saved matches and select the one just finished.
     */
    public static Boolean inGame = false;
    private static au.ralsarex.apex.GUI.MapView mapPreview;
    public static JTextField urlField = new JTextField(20);
    private static JLabel statusLabel = new JLabel();
    public static JSlider slider = new JSlider();
    private static JLabel replayLabel = new JLabel("0:0");
    public static MapListPanel myMapListPanel;
    private static JButton exportButton = new JButton();
    public static GameInfoPanel myGameInfo;
    public static JCheckBox traceCheckBox = new JCheckBox("Show FlightTrails");
    public static JCheckBox zoneCheckBox = new JCheckBox("Show Zones");
    public static JCheckBox lineCheckBox = new JCheckBox("Show Lines");
    public static JCheckBox beaconCheckBox = new JCheckBox("Show Beacons/Consoles");
    private static JButton deleteButton = new JButton("Delete");
    private static JButton eventLogButton = new JButton("Event Log");
    public static JTextArea eventLog = new JTextArea(5, 20);
    static JFrame mainFrame = new JFrame("Ralsarex v" + VersionChecker.appVersion);
    /**
     * Initial recorder that is never started, so the settings box listeners see a non-null object
     * before the first session. The record button replaces it with a new, started thread each time
     * recording begins.
     */
    static hidden.OcrThread recorder = new hidden.OcrThread();
    /**
     * Body of the polling loop, assigned at the end of main. The record button wraps it in a new
     * Thread on each start, so it must be assigned before the button can be pressed.
     */
    private static Runnable updateTask;
    private static Thread updateThread;

    /**
     * Opens a separate settings window prefilled from the saved user-data-dir and
     * profile-directory preferences. Saving is left to TwitchLoginSaveListener, which receives
     * both text fields and the window itself.
     */
    private static void showTwitchLogin() throws IOException {
        // Create the settings window
        JFrame settingsWindow = new JFrame("Settings for Twitch Login");

        // Set the content pane and layout for the window
        settingsWindow.setContentPane(new PaddedPanel());
        // Seven rows, one for each component added below in order: the link, the data directory
        // row, its example, a spacer, the profile row, its example, and the buttons. Adding or
        // removing a row means changing this count too.
        settingsWindow.setLayout(new GridLayout(7, 1, 10, 10));

        // Create the "user-data-dir" label and text field
        JLabel userDataDirLabel = new JLabel("user-data-dir:");
        JTextField userDataDirTextField = new JTextField();
        userDataDirTextField.setText(SaveFileUtil.getPreference("user-data-dir"));

        // Create the "profile-directory" label and text field
        JLabel profileDirectoryLabel = new JLabel("profile-directory:");
        JTextField profileDirectoryTextField = new JTextField();
        profileDirectoryTextField.setText(SaveFileUtil.getPreference("profile-directory"));

        // Create the "Save" and "Close" buttons
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new TwitchLoginSaveListener(userDataDirTextField, profileDirectoryTextField, settingsWindow));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new CloseWindowListener(settingsWindow));

        // Add the components to the window
        settingsWindow.add(new JPanel()
                .add(new LinkLabel("See Ralsarex support website for value details - https://site.example/support.html#twitchLogin", "https://site.example/support.html#twitchLogin", "Launch site: "+"https://site.example/support.html#twitchLogin")));

        JPanel userDataDirPanel = new JPanel(new BorderLayout());
        userDataDirPanel.add(userDataDirLabel, BorderLayout.WEST);
        userDataDirPanel.add(userDataDirTextField, BorderLayout.CENTER);
        settingsWindow.add(userDataDirPanel);
        JPanel userDataDirLabelPanel = new JPanel(new GridLayout(1, 1));
        userDataDirLabelPanel.add(new JLabel("Example: C:\\Users\\jdoe\\AppData\\Local\\Google\\Chrome\\User Data"));
        settingsWindow.add(userDataDirLabelPanel);

        settingsWindow.add(new JPanel());

        JPanel profileDirectoryPanel = new JPanel(new BorderLayout());
        profileDirectoryPanel.add(profileDirectoryLabel, BorderLayout.WEST);
        profileDirectoryPanel.add(profileDirectoryTextField, BorderLayout.CENTER);
        settingsWindow.add(profileDirectoryPanel);

        JPanel profileDirectoryLabelPanel = new JPanel(new GridLayout(1, 1));
        profileDirectoryLabelPanel.add(new JLabel("Example: Default"));
        settingsWindow.add(profileDirectoryLabelPanel);

        // The two empty panels take the first two of four equal cells, so Save and Close sit at
        // the right-hand end of the row.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 4));
        buttonPanel.add(new JPanel());
        buttonPanel.add(new JPanel());
        buttonPanel.add(saveButton);
        buttonPanel.add(closeButton);
        settingsWindow.add(buttonPanel);

        // Set the size of the window and make it visible
        settingsWindow.setSize(530, 275);
        settingsWindow.setPreferredSize(new Dimension(530, 275));
        // Dispose rather than exit, so closing this window leaves the main window and any
        // recording running.
        settingsWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        settingsWindow.setVisible(true);
    }

    /**
     * Builds the whole window on the calling thread and returns. After it returns, only the
     * listeners, the polling thread, the one-shot timers and the update notice keep the program
     * working.
     */
    public static void main(String[] s) throws IOException, ParseException, UnsupportedLookAndFeelException, ClassNotFoundException, InstantiationException, IllegalAccessException, URISyntaxException {
        // Installed before the widgets below are recreated, because a Swing component takes its
        // look when it is constructed; the static field initializers ran earlier under the default
        // look.
        UIManager.setLookAndFeel(new FlatDarculaLaf());
        Browserlog.logInfo("Starting Main GUI");

        // Replaces components that the field initializers created before the look and feel was
        // set. Listeners must go on these new instances, which is why all wiring happens later in
        // main rather than in the initializers.
        recordButton = new JButton("Turn on Auto Record");
        String filePath3 = "/coffee2.png";

        BufferedImage image3 = ImageUtil.loadImage(filePath3);

        ImageIcon icon3 = new ImageIcon(image3);

        coffeeButton = new JButton(icon3);
        urlField = new JTextField(20);
        statusLabel = new JLabel("", JLabel.CENTER);
        slider = new JSlider();
        new JTextArea();
        exportButton = new JButton("Export");
        myGameInfo = new GameInfoPanel();
        traceCheckBox = new JCheckBox("Show FlightTrails           ");
        zoneCheckBox = new JCheckBox("Show Zones                   ");
        lineCheckBox = new JCheckBox("Show Lines                   ");
        beaconCheckBox = new JCheckBox("Show Beacons/Consoles");
        deleteButton = new JButton("Delete");
        eventLogButton = new JButton("Event Log");
        eventLog = new JTextArea(5, 20);


        String filepath = "/maps/WorldsEdge.png";
        BufferedImage fullSizeImg = ImageUtil.loadImage(filepath);
        new au.ralsarex.apex.GUI.MapView(fullSizeImg);
        // MapListPanel reads its six map thumbnails in its constructor and throws if any resource
        // is missing.
        myMapListPanel = new MapListPanel();
        replayLabel.setForeground(new Color(193, 78, 78));

        // Focusable so the ArrowKeyScroller attached here can receive key presses on the list.
        myMapListPanel.setFocusable(true);
        myMapListPanel.addKeyListener(new ArrowKeyScroller());

        mainFrame = new JFrame("Ralsarex v" + VersionChecker.appVersion);
        Image img = ImageUtil.loadImage("/mapboticon25.png");
        mainFrame.setIconImage(img);
        // Closing the main window ends the process, which also stops the recorder and polling
        // threads.
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainFrame.setPreferredSize(new Dimension(1250, 870));
        mainFrame.setMinimumSize(new Dimension(900, 550));
        mainFrame.setResizable(true);
        // With the preferred size already set, pack sizes the frame to 1250x870 even though no
        // content has been added yet.
        mainFrame.pack();

        // Create a menu bar and add items
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu("About");
        JMenu helpMenu = new JMenu("Help");
        JMenu settingsMenu = new JMenu("Settings");
        menuBar.add(menu);
        menuBar.add(helpMenu);
        menuBar.add(settingsMenu);
        JMenuItem item = new JMenuItem("Disclaimer");
        JMenuItem about = new JMenuItem("About");

        JMenuItem settingsMenuItem = new JMenuItem("Twitch Login");
        // An IOException from building the settings window is rethrown unchecked on the event
        // thread.
        settingsMenuItem.addActionListener(e -> {
            try {
                showTwitchLogin();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });

        settingsMenu.add(settingsMenuItem);
        item.addActionListener(e ->
                JOptionPane.showMessageDialog(mainFrame, "The application and people involved are not sponsored, affiliated or endorsed by EA/Respawn in any way. All images, icons and trademarks belong to their respective owner. Apex Legends is a registered trademark of EA. Apex map images and icons belong to Electronic Arts. Be aware, EA and Respawn do not endorse this application nor are responsible for this applications content.")
        );

        about.addActionListener(e -> {


            // A throwaway label supplies the current look's default font and background, so the
            // HTML text below uses the same font family, weight and size as the rest of the
            // interface.
            JLabel label = new JLabel();
            Font font = label.getFont();

            // create some css from the label's font
            StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
            style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
            style.append("font-size:" + font.getSize() + "pt;");

            // html content
            JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">"
                            + "Thankyou for using Ralsarex, It is however very much still a work in progress<br><br>"
                            + " Visit the website for latest downloads and details about the software: " +
                            "<a href=\"http://site.example\">http://site.example</a><br>"+
                            "To keep up to date with updates/status and news on Ralsarex please follow the Ralsarex twitter " +
                            "<a href=\"https://twitter.com/exampleproject\">@exampleproject</a><br><br>" +
                            "<br>Ralsarex is created solely by me (" +
                            "<a href=\"https://twitter.com/exampledev\">@exampledev</a>" +
                            ") in my free time, " +
                            "I just love this game and wanted to bring something of value to the community"
                            + "<br>For business enquiries please reach out to <a href=\"mailto:contact@site.example\">contact@site.example</a>" +
                            "<br><br></body></html>"
            );

            // handle link events
            ep.addHyperlinkListener(new LinkOpener());

            // A JEditorPane fires hyperlink events only when it is not editable, so this is what
            // lets the links reach the LinkOpener listener.
            ep.setEditable(false);
            ep.setBackground(label.getBackground());

            // show
            JOptionPane.showMessageDialog(null, ep);


        });
        JMenuItem howTo = new JMenuItem("How to use");
        // Opens the help page through openBrowser, which chooses the launch method by operating
        // system.
        howTo.addActionListener(e -> {
            openBrowser("http://site.example/support.html");
        });
        helpMenu.add(howTo);

        menu.add(about);
        menu.add(item);

        JPanel statusPanel = new JPanel(new BorderLayout());
        JPanel controlPanel1 = new JPanel(new BorderLayout());
        JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        urlField.setToolTipText("Enter Twitch Stream/VOD URL into field, then hit \"Turn on AutoRecord\"");
        statusLabel.setPreferredSize(new Dimension(800, 20));
        statusLabel.setBackground(new Color(0, 0, 0, 0));

        String filePath = "/export.png";

        BufferedImage image = ImageUtil.loadImage(filePath);
        // Each button icon is scaled to 20x20 pixels before it is wrapped in an ImageIcon.
        Image scaledImage = image.getScaledInstance(20, 20, Image.SCALE_DEFAULT);
        ImageIcon icon = new ImageIcon(scaledImage);
        exportButton.setIcon(icon);
        exportButton.setToolTipText("Saves current map to Export folder next to exe");
        // exportImage names its file from the selected match, so a match must be selected in the
        // list for export to succeed.
        exportButton.addActionListener(e -> {
            try {
                Browserlog.logInfo("Save to file pressed");
                mapView.exportImage();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        centerPanel.add(new JLabel("Input URL of Stream/VOD, leave blank for local games:"));
        centerPanel.add(urlField);
        centerPanel.add(recordButton);
        centerPanel.add(exportButton);
        controlPanel1.add(centerPanel, BorderLayout.CENTER);
        JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        eastPanel.add(coffeeButton);
        controlPanel1.add(eastPanel, BorderLayout.EAST);


        statusPanel.add(statusLabel, BorderLayout.NORTH);
        statusPanel.add(controlPanel1, BorderLayout.SOUTH);

        // Right-hand column: latest minimap capture, per-session settings, per-game settings, then
        // a note. Every cell is placed by explicit gridx and gridy, and gridwidth is reset to 1
        // after each full-width row so later cells don't inherit REMAINDER.
        JPanel mapOptionsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        EmptyBorder padding = new EmptyBorder(20, 0, 20, 5);

        MatteBorder lineBorder = new MatteBorder(1, 1, 1, 1, Color.GRAY);

        // padding outside, grey line inside
        mapOptionsPanel.setBorder(new CompoundBorder(padding, lineBorder));

        // create label for first header
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JLabel header1Label = new JLabel("Latest Minimap Data:");
        gbc.gridx = 0;
        gbc.gridy = 0;
        mapOptionsPanel.add(header1Label, gbc);

        // panel showing the latest minimap capture
        JPanel second = new JPanel();
        second.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        second.setPreferredSize(new Dimension(240, 240));
        second.setSize(new Dimension(240, 240));
        ImageIcon emptyIcon = new ImageIcon();
        // minimapIcon and minimapLabel keep this same icon object. setMinimap swaps the image
        // inside it rather than creating a new icon, so the label must stay wired to this
        // instance.
        minimapIcon = emptyIcon;
        minimapLabel = new JLabel(emptyIcon);
        second.add(minimapLabel);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        mapOptionsPanel.add(second, gbc);

        gbc.gridwidth = 1;
        Divider divider = new Divider(Color.GRAY, 2);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        mapOptionsPanel.add(divider, gbc);
        gbc.gridwidth = 1;

        JLabel header2Label = new JLabel("Per Session Settings:");
        gbc.gridx = 0;
        gbc.gridy = 3;
        mapOptionsPanel.add(header2Label, gbc);


        // create first JLabel and combo box
        JLabel rotationLabel = new JLabel("Minimap Rotation");
        // Index 0 is blank, meaning automatic: the listener passes null to the recorder, while
        // indices 1 and 2 pass false and true.
        String[] rotationOptions = {"", "Off", "On"};
        JComboBox<String> rotationBox = new JComboBox<>(rotationOptions);
        gbc.gridx = 0;
        gbc.gridy = 4;
        mapOptionsPanel.add(rotationLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 4;
        mapOptionsPanel.add(rotationBox, gbc);
        // Forwards a manual choice only once the recorder reports ready. Before that, the record
        // button pushes every choice itself when it starts a recorder, so nothing chosen early is
        // lost.
        rotationBox.addActionListener(e -> {
            if (recorder != null && recorder.ready) {
                if (rotationBox.getSelectedIndex() == 0) {
                    recorder.setMinimapRotation(null);
                } else if (rotationBox.getSelectedIndex() == 1) {
                    recorder.setMinimapRotation(false);
                } else if (rotationBox.getSelectedIndex() == 2) {
                    recorder.setMinimapRotation(true);
                }
            }
        });

        JLabel aspectRatioLabel = new JLabel("Aspect Ratio");
        // By index, 0 passes null and 1, 2 and 3 pass the three AspectRatio values in the order
        // listed. The polling loop uses the same indices when it reflects a detected ratio back
        // into this box.
        String[] aspectRatioOptions = {"", "16:9", "16:10", "4:3"};
        JComboBox<String> aspectRatioBox = new JComboBox<>(aspectRatioOptions);
        gbc.gridx = 0;
        gbc.gridy = 5;
        mapOptionsPanel.add(aspectRatioLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 5;
        mapOptionsPanel.add(aspectRatioBox, gbc);
        aspectRatioBox.addActionListener(e -> {
            if (recorder != null && recorder.ready) {
                if (aspectRatioBox.getSelectedIndex() == 0) {
                    recorder.setAspectRatio(null);
                } else if (aspectRatioBox.getSelectedIndex() == 1) {
                    recorder.setAspectRatio(MatchTracker.AspectRatio.SIXTEEN_BY_NINE);
                } else if (aspectRatioBox.getSelectedIndex() == 2) {
                    recorder.setAspectRatio(MatchTracker.AspectRatio.SIXTEEN_BY_TEN);
                } else if (aspectRatioBox.getSelectedIndex() == 3) {
                    recorder.setAspectRatio(MatchTracker.AspectRatio.FOUR_BY_THREE);
                }
            }
        });
        // Same index mapping as the aspect ratio box above, but it feeds the recorder's stream
        // ratio setting.
        JLabel streamRatioLabel = new JLabel("Stream Aspect Ratio");
        String[] streamRatioOptions = {"", "16:9", "16:10", "4:3"};
        JComboBox<String> streamRatioBox = new JComboBox<>(streamRatioOptions);
        gbc.gridx = 0;
        gbc.gridy = 6;
        mapOptionsPanel.add(streamRatioLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 6;
        mapOptionsPanel.add(streamRatioBox, gbc);
        streamRatioBox.addActionListener(e -> {
            if (recorder != null && recorder.ready) {
                if (streamRatioBox.getSelectedIndex() == 0) {
                    recorder.setStreamRatio(null);
                } else if (streamRatioBox.getSelectedIndex() == 1) {
                    recorder.setStreamRatio(MatchTracker.AspectRatio.SIXTEEN_BY_NINE);
                } else if (streamRatioBox.getSelectedIndex() == 2) {
                    recorder.setStreamRatio(MatchTracker.AspectRatio.SIXTEEN_BY_TEN);
                } else if (streamRatioBox.getSelectedIndex() == 3) {
                    recorder.setStreamRatio(MatchTracker.AspectRatio.FOUR_BY_THREE);
                }
            }
        });

        JLabel languageLabel = new JLabel("Language");
        // Index 0 passes null, and indices 1 and 2 pass the two Language values; the polling loop
        // reflects detection using the same indices.
        String[] languageOptions = {"", "English", "Japanese"};
        JComboBox<String> languageBox = new JComboBox<>(languageOptions);
        gbc.gridx = 0;
        gbc.gridy = 7;
        mapOptionsPanel.add(languageLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 7;
        mapOptionsPanel.add(languageBox, gbc);
        languageBox.addActionListener(e -> {
            if (recorder != null && recorder.ready) {
                if (languageBox.getSelectedIndex() == 0) {
                    recorder.setLanguage(null);
                } else if (languageBox.getSelectedIndex() == 1) {
                    recorder.setLanguage(MatchTracker.Language.ENGLISH);
                } else if (languageBox.getSelectedIndex() == 2) {
                    recorder.setLanguage(MatchTracker.Language.JAPANESE);
                }
            }
        });

        Divider divider2 = new Divider(Color.GRAY, 2);
        gbc.gridx = 0;
        gbc.gridy = 8;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        mapOptionsPanel.add(divider2, gbc);
        gbc.gridwidth = 1;
        JLabel header3Label = new JLabel("Per Game Settings:");
        gbc.gridx = 0;
        gbc.gridy = 9;
        mapOptionsPanel.add(header3Label, gbc);

        JLabel gameTypeLabel = new JLabel("Game Type");
        // Non-blank choices are sent as their display string. The polling loop selects this box by
        // the recorder's numeric game type code, so that code is used directly as an index into
        // this array.
        String[] gameTypeOptions = {"", "Ranked", "Unranked", "Unranked Solo's", "ALGS/Customs"};
        gameTypeBox = new JComboBox<>(gameTypeOptions);
        gbc.gridx = 0;
        gbc.gridy = 10;
        mapOptionsPanel.add(gameTypeLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 10;
        mapOptionsPanel.add(gameTypeBox, gbc);
        gameTypeBox.addActionListener(e -> {
            if (recorder != null && recorder.ready) {
                if (gameTypeBox.getSelectedIndex() == 0) {
                    recorder.setGameType(null);
                } else {
                    recorder.setGameType(gameTypeOptions[gameTypeBox.getSelectedIndex()]);
                }
            }
        });
        JLabel mapLabel = new JLabel("Map");
        // The order here must match the switch in the polling loop, which maps each MapName to
        // indices 1 to 6. The listener sends the display string, not the enum value.
        String[] mapOptions = {"", MapName.STORMPOINT.getDisplayName(), MapName.WORLDSEDGE.getDisplayName(), MapName.KINGSCANYON.getDisplayName(), MapName.OLYMPUS.getDisplayName(), MapName.BROKENMOON.getDisplayName(), MapName.DISTRICT.getDisplayName()};
        mapBox = new JComboBox<>(mapOptions);
        gbc.gridx = 0;
        gbc.gridy = 11;
        mapOptionsPanel.add(mapLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 11;
        mapOptionsPanel.add(mapBox, gbc);
        mapBox.addActionListener(e -> {
            if (recorder != null && recorder.ready) {
                if (mapBox.getSelectedIndex() == 0) {
                    recorder.setMapOverride(null);
                } else {
                    recorder.setMapOverride(mapOptions[mapBox.getSelectedIndex()]);
                }
            }
        });
        Divider divider3 = new Divider(Color.GRAY, 2);
        gbc.gridx = 0;
        gbc.gridy = 12;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        mapOptionsPanel.add(divider3, gbc);
        gbc.gridwidth = 1;

        // Row 13 is skipped; an empty GridBag row takes no space, so no gap appears.
        JLabel infoLabel = new JLabel("If values are blank Ralsarex will");
        gbc.gridx = 0;
        gbc.gridy = 14;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        mapOptionsPanel.add(infoLabel, gbc);
        gbc.gridwidth = 1;
        JLabel infoLabel2 = new JLabel("automatically detect and set them.");
        gbc.gridx = 0;
        gbc.gridy = 15;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        mapOptionsPanel.add(infoLabel2, gbc);
        gbc.gridwidth = 1;

        coffeeButton.setPreferredSize(new Dimension(107, 30));
        coffeeButton.setBorder(BorderFactory.createEmptyBorder());

        // add an action listener to the button to perform the click event
        coffeeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    openBrowser("https://www.buymeacoffee.com/exampleproject");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        recordButton.setBackground(new Color(30, 115, 30));
        recordButton.setToolTipText("Starts recording local Apex game if field is blank, else will record input stream/VOD");
        // Toggles on the shared recording flag. A start builds a new recorder and a new polling
        // thread, disables the list controls and pushes the current settings; a stop goes through
        // stopRecording.
        recordButton.addActionListener(e -> {
            try {
                if (!recording.get().booleanValue()) {
                    Browserlog.logInfo("Start Ralsarex button pressed");
                    // The flag is set before the polling thread starts, because the loop checks it
                    // first and would exit at once if it were still false.
                    recording.set(true);
                    // A fresh recorder for every session; the previous one was told to stop
                    // tracking in stopRecording and is not reused.
                    recorder = new hidden.OcrThread();
                    recorder.start();
                    // A Thread can be started only once, so each session wraps updateTask in a new
                    // one.
                    updateThread = new Thread(updateTask);
                    updateThread.start();
                    recordButton.setText("Stop");
                    recordButton.setBackground(new Color(141, 27, 14));
                    // Controls that change or read the saved list are disabled for the session;
                    // stopRecording enables them again.
                    myMapListPanel.setEnabled(false);
                    urlField.setEnabled(false);
                    slider.setEnabled(false);
                    exportButton.setEnabled(false);
                    deleteButton.setEnabled(false);

                    // Pushes every current choice straight to the new recorder, without the ready
                    // check the box listeners use, so settings picked before starting take effect
                    // for the session.
                    if (rotationBox.getSelectedIndex() == 0) {
                        recorder.setMinimapRotation(null);
                    } else if (rotationBox.getSelectedIndex() == 1) {
                        recorder.setMinimapRotation(false);
                    } else if (rotationBox.getSelectedIndex() == 2) {
                        recorder.setMinimapRotation(true);
                    }

                    if (aspectRatioBox.getSelectedIndex() == 0) {
                        recorder.setAspectRatio(null);
                    } else if (aspectRatioBox.getSelectedIndex() == 1) {
                        recorder.setAspectRatio(MatchTracker.AspectRatio.SIXTEEN_BY_NINE);
                    } else if (aspectRatioBox.getSelectedIndex() == 2) {
                        recorder.setAspectRatio(MatchTracker.AspectRatio.SIXTEEN_BY_TEN);
                    } else if (aspectRatioBox.getSelectedIndex() == 3) {
                        recorder.setAspectRatio(MatchTracker.AspectRatio.FOUR_BY_THREE);
                    }

                    if (streamRatioBox.getSelectedIndex() == 0) {
                        recorder.setStreamRatio(null);
                    } else if (streamRatioBox.getSelectedIndex() == 1) {
                        recorder.setStreamRatio(MatchTracker.AspectRatio.SIXTEEN_BY_NINE);
                    } else if (streamRatioBox.getSelectedIndex() == 2) {
                        recorder.setStreamRatio(MatchTracker.AspectRatio.SIXTEEN_BY_TEN);
                    } else if (streamRatioBox.getSelectedIndex() == 3) {
                        recorder.setStreamRatio(MatchTracker.AspectRatio.FOUR_BY_THREE);
                    }

                    if (languageBox.getSelectedIndex() == 0) {
                        recorder.setLanguage(null);
                    } else if (languageBox.getSelectedIndex() == 1) {
                        recorder.setLanguage(MatchTracker.Language.ENGLISH);
                    } else if (languageBox.getSelectedIndex() == 2) {
                        recorder.setLanguage(MatchTracker.Language.JAPANESE);
                    }

                    if (gameTypeBox.getSelectedIndex() == 0) {
                        recorder.setGameType(null);
                    } else {
                        recorder.setGameType(gameTypeOptions[gameTypeBox.getSelectedIndex()]);
                    }

                    if (mapBox.getSelectedIndex() == 0) {
                        recorder.setMapOverride(null);
                    } else {
                        recorder.setMapOverride(mapOptions[mapBox.getSelectedIndex()]);
                    }

                } else {
                    Browserlog.logInfo("Stop Ralsarex button pressed");
                    stopRecording();
                }


            } catch (IOException | ParseException | URISyntaxException ex) {
                // Any failure is logged, then rethrown unchecked on the event thread.
                Browserlog.logWarning("Stop Ralsarex exception", ex);
                throw new RuntimeException(ex);
            }
        });
        slider.setEnabled(false);
        slider.setPreferredSize(new Dimension(600, 20));
        // Replay bar: shows the trail up to the slider position and "elapsed / total" time
        slider.addChangeListener(e -> {
            try {
                // get the value from the slider
                int value = slider.getValue();
                Match match = myMapListPanel.getSelectedGame();
                List<PositionSample> slice = new ArrayList<>();
                // Copies the first value samples; value 0 gives an empty slice, so elapsed stays
                // zero and the label begins with 0:00.
                for (int i = 0; i < value; i++) {
                    slice.add(match.getPositions().get(i));
                }
                long elapsedMinutes=0;
                long elapsedSeconds=0;
                if(!slice.isEmpty()) {
                    // Timestamps are milliseconds. For 125000 ms this gives 2 minutes and 5
                    // seconds, shown as 2:05 after the zero pad below.
                    elapsedMinutes = slice.get(slice.size() - 1).getTimestamp() / 1000 / 60;
                    elapsedSeconds = slice.get(slice.size() - 1).getTimestamp() / 1000 % 60;

                }
                // The total comes from the final sample of the whole match, independent of the
                // slider position.
                long totalMinutes = match.getPositions().get(match.getPositions().size()-1).getTimestamp()/1000/60;
                long totalSeconds = match.getPositions().get(match.getPositions().size()-1).getTimestamp()/1000%60;

                // Seconds under 10 get a leading zero, so 65000 ms reads 1:05 rather than 1:5.
                String padCur = "";
                if (elapsedSeconds < 10) padCur = "0";
                String padTot = "";
                if (totalSeconds < 10) padTot = "0";
                replayLabel.setText(elapsedMinutes + ":" + padCur + elapsedSeconds + " / " + totalMinutes + ":" + padTot + totalSeconds);

                // Replaces the shared trail with the slice and repaints; MapView reads the trail
                // only when it paints.
                MapView.clearTrail();
                MapView.setTrail(slice);
                mapView.repaint();
                mapView.revalidate();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });


        // Loads saved matches into the list before the list panel is assembled.
        refreshGames();
        JPanel mapListPanel = new JPanel(new BorderLayout());
        mapListPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        JPanel gridPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        JButton filtered = new JButton("Filter");
        JLabel sortKnownAsLabel = new JLabel("Sort:");
        c.gridx = 0;
        gridPanel.add(sortKnownAsLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        // sortGames switches on the index of each entry, so the order of this array must stay in
        // step with the branches there.
        String[] sortChoiceArray = {"Date (desc) \u2193  now-old ","Date (asc) \u2191 old-now", "Kills (asc) \u2191 0-many","Kills (desc) \u2193 many-0", "Placement (asc) \u2191 1-20" , "Placement (desc) \u2193 20-1", "Duration (asc) \u2191 short-long", "Duration (desc) \u2193 long-short"};
        JComboBox<String> sortChoice = new JComboBox<>(sortChoiceArray);
        sortChoice.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    myMapListPanel.sortGames(sortChoice.getSelectedIndex());
                } catch(IOException ex){
                    throw new RuntimeException(ex);
                }
            }
        });
        gridPanel.add(sortChoice, c);
        mapListPanel.add(BorderLayout.NORTH, gridPanel);
        mapListPanel.add(BorderLayout.CENTER, myMapListPanel);
        JPanel mapListControlPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc2 = new GridBagConstraints();

        gbc2.gridx = 0;
        gbc2.gridy = 0;
        JButton edit = new JButton("Edit");
        // Builds a new small edit frame on every click and centres it on the main window.
        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Create a new JFrame with a JPanel
                JFrame frame = new JFrame("Edit Panel");
                frame.setSize(300, 200);
                JPanel panel = new JPanel(new GridLayout(5, 2));

                JLabel nameLabel = new JLabel("Name:");
                JTextField nameField = new JTextField();
                JLabel groupLabel = new JLabel("Add to group:");
                String[] groupOptions = new String[]{"", "Group 1", "Group 2", "Group 3"};
                JComboBox<String> groupDropdown = new JComboBox<String>(groupOptions);
                JTextField groupField = new JTextField();
                JButton addButton = new JButton("New Group");
                JButton saveButton = new JButton("Save");
                saveButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        String name = nameField.getText();
                        Object group = groupDropdown.getSelectedItem();
                        frame.dispose();
                    }
                });
                JButton closeButton = new JButton("Close");
                closeButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        frame.dispose();
                    }
                });

                panel.add(nameLabel);
                panel.add(nameField);
                panel.add(groupLabel);

                panel.add(groupDropdown);
                panel.add(groupField);
                panel.add(addButton);
                panel.add(new JPanel());
                panel.add(new JPanel());
                panel.add(saveButton);
                panel.add(closeButton);

                frame.add(panel);
                frame.setLocationRelativeTo(mainFrame);
                frame.setVisible(true);
            }
        });

        gbc2.gridx = 0;
        gbc2.gridy = 0;
        String filePath2 = "/trash2.png";

        BufferedImage image2 = ImageUtil.loadImage(filePath2);
        Image scaledImage2 = image2.getScaledInstance(20, 20, Image.SCALE_DEFAULT);
        ImageIcon icon2 = new ImageIcon(scaledImage2);
        deleteButton.setIcon(icon2);
        deleteButton.setToolTipText("Delete the current recorded map");

        // Modal, so setVisible in the button listener blocks until Close disposes it. The same
        // dialog object is reused every time it is opened.
        JDialog dialog = new JDialog(mainFrame, "Event Log", true);
        dialog.setSize(650, 500);
        dialog.setLayout(new BorderLayout());

        eventLog.setEditable(false);
        dialog.add(new JScrollPane(eventLog), BorderLayout.CENTER);

        // Add a "Close" button to the dialog
        JButton closeButton = new JButton("Close");
        dialog.add(closeButton, BorderLayout.SOUTH);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        // The event log button opens the dialog
        eventLogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setLocationRelativeTo(mainFrame);
                // Clearing the text resets its line count to one, so the polling loop's next pass
                // re-appends the recorder's whole log from the first line.
                eventLog.setText("");
                dialog.setVisible(true);
            }
        });

        // Deletes the selected match from storage by its date, reloads and re-sorts the list, then
        // selects whatever match now sits at the old position, clamped to the new last entry.
        deleteButton.addActionListener(e -> {
            try {
                Match g = myMapListPanel.getSelectedGame();
                int index = games.indexOf(g);
                // Clearing first matters when nothing was deleted: refreshGames then sees equal
                // counts and adds nothing, and sortGames below refills the panel from games.
                myMapListPanel.clearList();
                if (g != null) {
                    SaveFileUtil.deleteMatch(g.getDate());
                }
                refreshGames();
                myMapListPanel.sortGames(sortChoice.getSelectedIndex());
                // For example, deleting the last of 5 matches leaves 4, so index 4 becomes 3.
                // Deleting the only match gives -1, and nothing is selected.
                if (index >= games.size()) {
                    index = games.size() - 1;
                }
                if (index >= 0) {
                    myMapListPanel.selectGame(games.get(index));
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }
            myMapListPanel.repaint();
            myMapListPanel.revalidate();
        });
        mapListControlPanel.add(deleteButton, gbc2);

        gbc2.gridx = 1;
        gbc2.gridy = 0;
        mapListControlPanel.add(exportButton, gbc2);

        gbc2.gridx = 2;
        gbc2.gridy = 0;
        mapListControlPanel.add(eventLogButton, gbc2);


        JPanel mapListOptionsPanel = new JPanel(new GridBagLayout());

        GridBagConstraints mapListOptionsGBC = new GridBagConstraints();
        // The map paint reads these checkboxes directly, so toggling one only needs a repaint.
        traceCheckBox.addActionListener(e -> {
            mapView.repaint();
            mapView.revalidate();
        });
        mapListOptionsGBC.gridx = 0;
        mapListOptionsGBC.gridy = 0;
        mapListOptionsGBC.fill = GridBagConstraints.HORIZONTAL;
        mapListOptionsPanel.add(traceCheckBox, mapListOptionsGBC);
        mapListOptionsGBC.gridx = 1;
        mapListOptionsGBC.gridy = 0;
        mapListOptionsGBC.fill = GridBagConstraints.HORIZONTAL;
        // Empty panels hold the second column so the checkbox column keeps its width.
        JPanel empty = new JPanel();
        mapListOptionsPanel.add(empty, mapListOptionsGBC);
        // All four map layers start switched on.
        traceCheckBox.setSelected(true);
        zoneCheckBox.addActionListener(e -> {
            mapView.repaint();
            mapView.revalidate();
        });
        mapListOptionsGBC.gridx = 0;
        mapListOptionsGBC.gridy = 1;
        mapListOptionsPanel.add(zoneCheckBox, mapListOptionsGBC);
        mapListOptionsGBC.gridx = 1;
        mapListOptionsGBC.gridy = 1;
        mapListOptionsGBC.fill = GridBagConstraints.HORIZONTAL;
        JPanel empty2 = new JPanel();
        mapListOptionsPanel.add(empty2, mapListOptionsGBC);
        zoneCheckBox.setSelected(true);
        lineCheckBox.addActionListener(e -> {
            mapView.repaint();
            mapView.revalidate();
        });
        mapListOptionsGBC.gridx = 0;
        mapListOptionsGBC.gridy = 2;
        mapListOptionsPanel.add(lineCheckBox, mapListOptionsGBC);

        lineCheckBox.setSelected(true);
        beaconCheckBox.addActionListener(e -> {
            mapView.repaint();
            mapView.revalidate();
        });
        mapListOptionsGBC.gridx = 0;
        mapListOptionsGBC.gridy = 3;
        mapListOptionsPanel.add(beaconCheckBox, mapListOptionsGBC);
        beaconCheckBox.setSelected(true);

        // Create a new panel to hold the mapListControlPanel and mapListOptionsPanel
        JPanel combinedPanel = new JPanel(new BorderLayout());
        combinedPanel.add(BorderLayout.NORTH, mapListControlPanel);
        combinedPanel.add(BorderLayout.SOUTH, mapListOptionsPanel);
        mapListPanel.add(BorderLayout.SOUTH, combinedPanel);


        JPanel topPanel = new JPanel(new GridBagLayout());
        GridBagConstraints topGbc = new GridBagConstraints();
        JPanel controlPanel = new JPanel();
        controlPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        // Hidden by default and shown only when the version check below reports that the running
        // version is not current; its close label hides the whole notice panel.
        JLabel noticeLabel = new LinkLabel("A newer version is available, visit https://site.example to download", "https://site.example", "Launch site: https://site.example");
        controlPanel.add(noticeLabel);
        controlPanel.add(new JLabel("  "));
        JLabel close = new CloseLabel(controlPanel);
        controlPanel.add(close);

        // Set the constraints for the controlPanel
        topGbc.gridx = 0;
        topGbc.gridy = 0;
        topGbc.weightx = 0;
        topGbc.weighty = 0;
        topGbc.fill = GridBagConstraints.NONE;
        topPanel.add(controlPanel, topGbc);

        // Set the constraints for the myGameInfo panel
        topGbc.gridx = 0;
        topGbc.gridy = 1;
        topGbc.weightx = 0;
        topGbc.weighty = 0;
        topGbc.fill = GridBagConstraints.NONE;
        topPanel.add(myGameInfo, topGbc);

        // Set the constraints for the map view
        topGbc.gridx = 0;
        topGbc.gridy = 2;
        topGbc.weightx = 1.0;
        topGbc.weighty = 1.0;
        topGbc.fill = GridBagConstraints.BOTH;
        // The map row takes all spare space in both directions, while the notice and info rows
        // above keep their preferred sizes.
        topPanel.add(mapView, topGbc);


        JPanel replayPanel2 = new JPanel(new GridBagLayout());
        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.gridx = 0;
        gbc3.gridy = 0;
        gbc3.weightx = 0;
        gbc3.weighty = 0;
        gbc3.fill = GridBagConstraints.NONE;
        replayPanel2.add(slider, gbc3);
        gbc3.gridx = 1;
        gbc3.gridy = 0;
        replayPanel2.add(replayLabel, gbc3);
        gbc3.gridx = 0;
        gbc3.gridy = 3;
        // gbc3 is reused for topPanel with its zero weights and no fill, which places the replay
        // bar at row 3 beneath the map.
        topPanel.add(replayPanel2, gbc3);
        gbc3.gridx = 0;
        gbc3.gridy = 4;
        controlPanel.setVisible(false);

        if (!VersionChecker.isUpToDate()) {
            controlPanel.setVisible(true);
        }

        mainFrame.getContentPane().add(BorderLayout.NORTH, menuBar);
        mainFrame.getContentPane().add(BorderLayout.WEST, mapListPanel);
        mainFrame.getContentPane().add(BorderLayout.EAST, mapOptionsPanel);
        mainFrame.getContentPane().add(BorderLayout.CENTER, topPanel);
        mainFrame.getContentPane().add(BorderLayout.SOUTH, statusPanel);
        // A stored preference of "0" hands the frame to ImageMatcher, which queues a task on the
        // event thread with it; any other value shows the frame immediately.
        String EULAyes = SaveFileUtil.getPreference("EULA");
        if (EULAyes.equals("0")) {
            new ImageMatcher(mainFrame);
        } else {
            mainFrame.setVisible(true);
        }
        // Captured once, when main builds the window; the live timer in the polling loop measures
        // from this moment.
        Date startDate = new Date();

        // Runs on its own thread until recording is cleared or the thread is interrupted, reading
        // a snapshot from the recorder's worker every two seconds. Detected settings are copied
        // silently into the boxes, and the map layers and info panel are fed while a map and
        // points exist. When that stops after a live period, the finished match is reloaded and
        // selected.
        updateTask = () -> {
            while (recording.get().booleanValue()) {
                MatchTracker.GameSnapshot result = recorder.worker.buildResult();
                if (eventLog.getLineCount() <= result.getLogLines().size()) {
                    int l = eventLog.getLineCount() - 1;
                    for (int ix = l; ix < result.getLogLines().size(); ix++) {
                        appendLog(eventLog, result.getLogLines().get(ix) + "\n");
                    }
                }
                // The minimap preview is updated on every pass, even outside a live match.
                if (result.getMapImage() != null) {
                    setMinimap(result.getMapImage());
                }
                // The MapView point setters are queued onto the event thread rather than called
                // from this thread.
                if (result.getLootPoints() != null) {
                    SwingUtilities.invokeLater(() -> MapView.setEvoPoints(result.getLootPoints()));
                }
                if (result.getBeaconPoints() != null) {
                    SwingUtilities.invokeLater(() -> MapView.setBeaconPoints(result.getBeaconPoints()));
                }
                if (result.getRcPoints() != null) {
                    SwingUtilities.invokeLater(() -> MapView.setRcPoints(result.getRcPoints()));
                }

                // Detected values are shown through selectItemSilently, so the box listeners don't
                // run and the values are not sent back to the recorder as choices.
                if (result.getMinimapRotated() != null) {
                    if (result.getMinimapRotated()) {
                        //rotation
                        selectItemSilently(rotationBox, 2);
                    } else {
                        //rotation
                        selectItemSilently(rotationBox, 1);
                    }
                }
                if (result.getAspectRatio() != null) {
                    if (result.getAspectRatio().equals(MatchTracker.AspectRatio.SIXTEEN_BY_NINE)) {
                        //aspect ratio
                        selectItemSilently(aspectRatioBox, 1);

                    } else if (result.getAspectRatio().equals(MatchTracker.AspectRatio.SIXTEEN_BY_TEN)) {
                        //aspect ratio
                        selectItemSilently(aspectRatioBox, 2);

                    } else if (result.getAspectRatio().equals(MatchTracker.AspectRatio.FOUR_BY_THREE)) {
                        //aspect ratio
                        selectItemSilently(aspectRatioBox, 3);
                    }
                }
                if (result.getStreamRatio() != null) {
                    if (result.getStreamRatio().equals(MatchTracker.AspectRatio.SIXTEEN_BY_NINE)) {
                        //aspect ratio
                        selectItemSilently(streamRatioBox, 1);
                    } else if (result.getStreamRatio().equals(MatchTracker.AspectRatio.SIXTEEN_BY_TEN)) {
                        //aspect ratio
                        selectItemSilently(streamRatioBox, 2);
                    } else if (result.getStreamRatio().equals(MatchTracker.AspectRatio.FOUR_BY_THREE)) {
                        //aspect ratio
                        selectItemSilently(streamRatioBox, 3);
                    }
                }
                if (result.getLanguage() != null) {
                    if (result.getLanguage().equals(MatchTracker.Language.ENGLISH)) {
                        //language
                        selectItemSilently(languageBox, 1);
                    } else {
                        //language
                        selectItemSilently(languageBox, 2);
                    }
                }
                // When detection loses the map or the game type, the matching box is reset to
                // blank, but only if it isn't blank already.
                if (result.getMap() == null) {
                    if (mapBox.getSelectedIndex() != 0) {
                        //map type
                        selectItemSilently(mapBox, 0);
                    }
                }
                if (result.getGameTypeCode() == null) {
                    if (gameTypeBox.getSelectedIndex() != 0) {
                        //gametype
                        selectItemSilently(gameTypeBox, 0);
                    }
                }
                if (result.getMap() != null) {
                    // Compares display strings against the current box entry, so the box is
                    // touched only when the detected map differs from what is shown.
                    if (!result.getMap().getDisplayName().equals(mapOptions[mapBox.getSelectedIndex()])) {
                        switch (result.getMap()) {
                            case STORMPOINT -> {
                                selectItemSilently(mapBox, 1);
                            }
                            case WORLDSEDGE -> {
                                selectItemSilently(mapBox, 2);
                            }
                            case KINGSCANYON -> {
                                selectItemSilently(mapBox, 3);
                            }
                            case OLYMPUS -> {
                                selectItemSilently(mapBox, 4);
                            }
                            case BROKENMOON -> {
                                selectItemSilently(mapBox, 5);
                            }
                            case DISTRICT -> {
                                selectItemSilently(mapBox, 6);
                            }
                            default -> {
                                selectItemSilently(mapBox, 0);
                            }
                        }
                    }
                }
                // The live state means a known map plus at least one trail point; any other
                // snapshot counts as not being in a match.
                if (result.getMap() != null && !result.getPoints().isEmpty()) {
                    showLiveMode();
                    if (!result.getPoints().isEmpty()) {

                        SwingUtilities.invokeLater(() -> MapView.setTrail(result.getPoints()));

                    }
                    try {
                        // Shows wall time since startDate on both sides of the replay label.
                        setElapsed(new Date().getTime() - startDate.getTime());
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                    SwingUtilities.invokeLater(() -> MapView.setKillMarkers(result.getKills()));
                    // Kill count comes from the snapshot's kill list size, and the squads left
                    // value is shown as placement.
                    myGameInfo.setKillsAndPlacement(result.getKills().size(), result.getSquadsLeft());
                    SwingUtilities.invokeLater(() -> MapView.setZones(result.getZones()));
                    if (result.getGameTypeCode() != null) {
                        selectItemSilently(gameTypeBox, result.getGameTypeCode());
                    }
                    if (result.getMap() != null) {
                        try {
                            // Reloads and rescales the map image on every live pass; loadGameMap
                            // also disables the slider.
                            loadGameMap(result.getMap());
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                    if (result.getLandIndex() != null) {
                        MapView.setHighlightIndex(result.getLandIndex());
                    }
                    if (result.getDropshipLine() != null) {
                        MapView.setMeasureLine(result.getDropshipLine());
                    }

                    // First live pass only: locks the list and slider. inGame then stays true
                    // until the live condition fails.
                    if (!inGame) {
                        slider.setEnabled(false);

                        try {
                            myMapListPanel.disableList();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }


                    }
                    inGame = true;

                } else if (inGame) {
                    // Runs once, on the pass after the live state ends: reloads saved matches and
                    // selects the last one in the reloaded list, which throws if that list is
                    // empty.
                    try {
                        refreshGames();
                        List<Match> gamelist = games;
                        Match mg = gamelist.get(gamelist.size() - 1);
                        setInfoMode(mg.formatDate());
                        inGame = false;
                        myMapListPanel.selectGame(mg);
                        slider.setEnabled(true);
                        myMapListPanel.enableList();
                    } catch (IOException | ParseException | URISyntaxException e) {
                        throw new RuntimeException(e);
                    }
                }
                try {
                    // Poll interval. An interrupt restores the thread's interrupt flag and ends
                    // the loop.
                    Thread.sleep(2000);

                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        };
        // Created but not started here; the record button builds and starts its own thread from
        // updateTask.
        updateThread = new Thread(updateTask);

    }

    /**
     * Sets the selection with every action listener detached, then reattaches the same listeners
     * in their original order, so none of them sees the change. Listeners of other kinds, such as
     * item listeners, are not removed and still fire.
     */
    public static void selectItemSilently(JComboBox combo, int index) {
        ActionListener[] listeners = combo.getActionListeners();
        for (ActionListener listener : listeners) {
            combo.removeActionListener(listener);
        }

        combo.setSelectedIndex(index);

        for (ActionListener listener : listeners) {
            combo.addActionListener(listener);
        }
    }

    private static ImageIcon minimapIcon;
    private static JLabel minimapLabel;
    static JComboBox mapBox;
    static JComboBox gameTypeBox;

    /**
     * Scales the capture to the 240x240 preview and swaps it into the shared icon, then repaints
     * the label; main must have created minimapLabel first.
     */
    public static void setMinimap(BufferedImage b) {

        Image image = b.getScaledInstance(240, 240, Image.SCALE_DEFAULT);

        minimapIcon.setImage(image);
        minimapLabel.repaint();
        minimapLabel.revalidate();
    }

    /**
     * Appends text and, only if the view was already scrolled to the end, moves the caret to the
     * end once the append has been processed, so the view keeps following. The text area must sit
     * directly in a JScrollPane viewport, since its parent's parent is cast to JScrollPane.
     */
    private static void appendLog(JTextArea textArea, String text) {
        JScrollPane scrollPane = (JScrollPane) textArea.getParent().getParent();
        JScrollBar vertical = scrollPane.getVerticalScrollBar();

        boolean isAtBottom = isAtBottom(vertical);

        textArea.append(text);

        // keep following the end of the log only if the user was already there
        if (isAtBottom) {
            SwingUtilities.invokeLater(() -> {
                textArea.setCaretPosition(textArea.getDocument().getLength());
            });
        }
    }

    private static boolean isAtBottom(JScrollBar verticalScrollBar) {
        int extent = verticalScrollBar.getModel().getExtent();
        int maximum = verticalScrollBar.getModel().getMaximum();
        int value = verticalScrollBar.getModel().getValue();
        // The view is at the end when the visible part reaches the model maximum: value 400 with
        // extent 100 and maximum 500 is at the end, value 399 is not.
        return (value + extent == maximum);
    }

    /**
     * Keeps the first 120 characters and adds an ellipsis, so a 150-character message is shown as
     * 123 characters. text must not be null.
     */
    public static void setStatus(String text) {
        if (text.length() > 120) {
            String truncated = StringUtils.left(text, 120);
            String shortened = truncated + "...";
            statusLabel.setText(shortened);
        } else {
            statusLabel.setText(text);
        }
    }

    /**
     * Shows the message exactly like setStatus, then a one-off background thread blanks the label
     * ten seconds later.
     */
    public static void setStatusTemporarily(String text) {
        if (text.length() > 120) {
            String truncated = StringUtils.left(text, 120);
            String shortened = truncated + "...";
            statusLabel.setText(shortened);
        } else {
            statusLabel.setText(text);
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                Thread.sleep(10000); // Wait for 10 seconds
                statusLabel.setText("");
                System.out.println("Task executed after 10 seconds");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        // shutdown lets the queued wait run to completion and then ends the executor's thread.
        executor.shutdown();
    }

    /**
     * Clears the shared flag so the polling loop exits at its next check, restores the controls
     * the start disabled, and tells the recorder to stop tracking.
     */
    private static void stopRecording() throws IOException, ParseException, URISyntaxException {
        recording.set(false);
        recordButton.setText("Start Ralsarex");
        recordButton.setBackground(new Color(30, 115, 30));
        myMapListPanel.setEnabled(true);
        myMapListPanel.enableList();
        urlField.setEnabled(true);
        slider.setEnabled(true);
        exportButton.setEnabled(true);
        deleteButton.setEnabled(true);
        setStatus("");
        recorder.stopTracking();
        // One-shot Swing timer: reloads saved matches on the event thread four seconds after the
        // stop, then stops itself.
        Timer timer = new Timer(4000, b -> {
            try {
                refreshGames();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }
            ((Timer) b.getSource()).stop();
        });
        timer.start();

        // These calls go through the box listeners, so if the recorder still reports ready they
        // also clear its map and game type choices.
        mapBox.setSelectedIndex(0);
        gameTypeBox.setSelectedIndex(0);
    }

    /**
     * Same slicing and label as the slider listener: draws the first count samples of match and
     * shows the elapsed and total times. match needs at least one sample, and count must not
     * exceed its sample count.
     */
    private static void showReplayUpTo(int count, Match match) {
        List<PositionSample> slice = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            slice.add(match.getPositions().get(i));
        }
        long elapsedMinutes = 0;
        long elapsedSeconds = 0;
        if (!slice.isEmpty()) {
            elapsedMinutes = slice.get(slice.size() - 1).getTimestamp() / 1000 / 60;
            elapsedSeconds = slice.get(slice.size() - 1).getTimestamp() / 1000 % 60;
        }
        long totalMinutes = match.getPositions().get(match.getPositions().size() - 1).getTimestamp() / 1000 / 60;
        long totalSeconds = match.getPositions().get(match.getPositions().size() - 1).getTimestamp() / 1000 % 60;
        String padCur = "";
        if (elapsedSeconds < 10) padCur = "0";
        String padTot = "";
        if (totalSeconds < 10) padTot = "0";
        replayLabel.setText(elapsedMinutes + ":" + padCur + elapsedSeconds + " / " + totalMinutes + ":" + padTot + totalSeconds);
        MapView.clearTrail();
        MapView.setTrail(slice);
        mapView.repaint();
        mapView.revalidate();
    }

    /**
     * Adds to the shared list and to the panel together, keeping both in step.
     */
    private static void addGame(Match m) throws IOException {
        games.add(m);
        myMapListPanel.addEntry(m);
    }

    /**
     * Replaces games and rebuilds the panel only when the saved count differs from the loaded
     * count; a change that keeps the count the same leaves the list as it is.
     */
    public static void refreshGames() throws IOException, ParseException, URISyntaxException {
        List<Match> savedGames = SaveFileUtil.loadMatches();
        if (savedGames.size() != games.size()) {
            games = savedGames;
            myMapListPanel.clearList();
            for (Match m : games) {
                myMapListPanel.addEntry(m);
            }
        }
    }

    /**
     * Formats ms as minutes and zero-padded seconds and shows it on both sides of the replay
     * label; 65000 ms shows 1:05 / 1:05.
     */
    public static void setElapsed(long ms) throws IOException {
        long minutes = ms / 1000 / 60;
        long seconds = ms / 1000 % 60;
        String pad = "";
        if (seconds < 10) pad = "0";
        replayLabel.setText(minutes + ":" + pad + seconds + " / " + minutes + ":" + pad + seconds);

        replayLabel.repaint();
        replayLabel.revalidate();
    }

    /**
     * Clears the trail, kill markers, zones, land index and measure line, but leaves the map image
     * and the three point sets in place.
     */
    private static void resetMapView() {
        mapView.clearTrail();
        mapView.killMarkers = new ArrayList<>();
        mapView.clearZones();
        mapView.highlightIndex = null;
        mapView.clearMeasureLine();
    }

    /**
     * Loads the map's image resource and hands it to setMapImage, which keeps the full image for
     * export and a square copy sized to the component. Disables the slider; selectGame enables it
     * again afterwards.
     */
    public static void loadGameMap(MapName id) throws IOException {
        String filePath = id.getImage();
        BufferedImage fullSizeImg = ImageUtil.loadImage(filePath);
        mapView.setMapImage(fullSizeImg);
        id.getDisplayName();

        mapView.repaint();
        mapView.revalidate();
        slider.setEnabled(false);
    }

    /**
     * Looks up g in games by its date and loads that entry into every MapView layer, the slider
     * and the info panel.
     */
    public static void selectGame(Match g) throws IOException {
        for (Match m : games) {
            if (m.getDate() == g.getDate()) {
                loadGameMap(m.getMap());
                mapView.clearTrail();
                // Each map layer is filled from one Match accessor, replacing whatever the live
                // loop or a previous selection left there.
                MapView.rcPoints = m.getDeathLocations();
                MapView.beaconPoints = m.getKillLocations();
                MapView.evoPoints = m.getDropLocations();
                mapView.setKillMarkers(m.getTimestamps());
                mapView.setZones(m.getHighlights());
                mapView.setHighlightIndex(m.getRating());
                mapView.setMeasureLine(m.getSettings());
                mapView.setTrail(m.getPositions());
                mapView.repaint();
                mapView.revalidate();
                slider.setEnabled(true);
                // The maximum is the sample count and the value is set to the end, which fires the
                // slider listener and redraws the full trail.
                slider.setMaximum(m.getPositions().size());
                slider.setValue(m.getPositions().size());
                slider.revalidate();
                slider.repaint();
                myGameInfo.setDate(m.formatDate());
                // The kill count is the number of getTimestamps entries, and getFrameCount is
                // shown as placement.
                myGameInfo.setKillsAndPlacement(m.getTimestamps().size(), m.getFrameCount());
            }

        }
    }

    private static void repaintMap() throws IOException {


        mapView.repaint();
        mapView.revalidate();
    }

    public static void showLiveMode() {
        setInfoMode("LIVE");
    }

    /**
     * The string "LIVE" shows the live badge and hides the date; any other string is shown as the
     * game date.
     */
    public static void setInfoMode(String s) {
        if (s.equals("LIVE")) {
            myGameInfo.liveRow.setVisible(true);
            myGameInfo.dateLabel.setVisible(false);
        } else {
            myGameInfo.setDate(s);
            myGameInfo.liveRow.setVisible(false);
            myGameInfo.dateLabel.setVisible(true);
        }
        myGameInfo.validate();
        myGameInfo.repaint();
    }

    /**
     * On Windows, hands the URL to the system's protocol handler. Elsewhere, asks which for each
     * listed browser in order and launches the first one found, so the array order is the order of
     * preference. Any failure, including finding none, only prints a message.
     */
    static void openBrowser(String url) {
        String os = System.getProperty("os.name");
        try {
            if (os.startsWith("Windows")) {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } else {
                // other systems: try the first known browser that is installed
                String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape", "chrome"};
                String browser = null;
                // waitFor returns the exit code of which, which is 0 when the named program is on
                // the path.
                for (int count = 0; count < browsers.length && browser == null; count++)
                    if (Runtime.getRuntime().exec(new String[]{"which", browsers[count]}).waitFor() == 0)
                        browser = browsers[count];
                if (browser == null)
                    throw new Exception("Could not find web browser");
                else
                    Runtime.getRuntime().exec(new String[]{browser, url});
            }
        } catch (Exception e) {
            System.out.println("An error occured while trying to open the web browser!\n");
        }
    }

    /**
     * Label that shows plain text, switches to an HTML anchor while the mouse is over it so it
     * looks like a link, and opens its target URL on click.
     */
    public static final class LinkLabel extends JLabel {
        private String text;
        private String htmlTemplate = "<html><a href=''>%s</a></html>";

        private LinkLabel(String text) {
            this(text, null, null);
        }

        private LinkLabel(String text, String targetUrl) {
            this(text, targetUrl, null);
        }

        private void doNothing(String url) {
        }

        public LinkLabel(String text, String targetUrl, String toolTip) {
            super(text);
            this.setForeground(Color.WHITE);


            setToolTipText(toolTip);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    // Hover wraps the stored text in the anchor template; leaving restores the
                    // plain text.
                    LinkLabel.this.setText(String.format(htmlTemplate, text));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    LinkLabel.this.setText(text);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    openBrowser(targetUrl);
                }
            });
        }

    }

    /**
     * Row above the map with the date or live badge, kill count and placement. Placement is also
     * kept in a field so exportImage can print it on the saved image.
     */
    public static final class GameInfoPanel extends JPanel {
        int placement = 20;
        private JLabel killsLabel;
        private JLabel placementLabel;
        private JLabel dateLabel;
        private JPanel dateRow;
        private JPanel liveRow;
        private JLabel liveIconLabel;
        private BufferedImage liveImage;
        private JPanel infoPanel;

        public GameInfoPanel() throws IOException {
            // Construction fails if the live badge resource is missing.
            liveImage = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/Live.png")));
            infoPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc2 = new GridBagConstraints();

            gbc2.insets = new Insets(3, 10, 3, 10);
            gbc2.gridx = 0;
            gbc2.gridy = 0;
            gbc2.ipadx = 5;

            dateRow = new JPanel();
            dateLabel = new JLabel("Game Date: N/A");
            dateRow.add(dateLabel, gbc2);

            liveRow = new JPanel();
            liveIconLabel = new JLabel(new ImageIcon(liveImage));
            liveRow.add(liveIconLabel);
            liveRow.add(new JLabel(" LIVE"));
            liveRow.setVisible(false);
            // The live row sits inside the date row next to the date label; setInfoMode shows one
            // or the other.
            dateRow.add(liveRow, gbc2);

            // Set the constraints for the dateRow panel
            gbc2.gridx = 0;
            gbc2.gridy = 0;
            gbc2.ipadx = 5;
            infoPanel.add(dateRow, gbc2);

            killsLabel = new JLabel("Kills: 0");
            gbc2.gridx = 1;
            gbc2.gridy = 0;
            gbc2.ipadx = 5;
            infoPanel.add(killsLabel, gbc2);

            placementLabel = new JLabel("Placement: 0");
            gbc2.gridx = 2;
            gbc2.gridy = 0;
            gbc2.ipadx = 5;
            infoPanel.add(placementLabel, gbc2);
            add(infoPanel);
        }

        public final void setDate(String date) {
            dateLabel.setText("Game Date: " + date);
            dateLabel.validate();
            dateLabel.repaint();
        }

        private void setKills(int i) {
            killsLabel.setText("Kills: " + i);
            killsLabel.validate();
            killsLabel.repaint();
        }

        private void setPlacement(int i) {
            placementLabel.setText("Placement: " + i);
            placement = i;
            placementLabel.validate();
            placementLabel.repaint();
        }

        /**
         * Updates both labels and the stored placement in one call, which is the form the live
         * loop and selectGame use.
         */
        public final void setKillsAndPlacement(int kills, int placement) {
            killsLabel.setText("Kills: " + kills);
            placementLabel.setText("Placement: " + placement);
            this.placement = placement;
            killsLabel.validate();
            killsLabel.repaint();
            placementLabel.validate();
            placementLabel.repaint();
        }
    }

    /**
     * Scrollable list of saved matches with one thumbnail button per match; selectedGame tracks
     * the match currently highlighted.
     */
    public static final class MapListPanel extends JPanel {
        private JPanel listPanel;
        JScrollPane scrollPane;
        private Image stormpointThumb;
        private Image worldsEdgeThumb;
        private Image brokenMoonThumb;
        private Image kingsCanyonThumb;
        private Image olympusThumb;
        private Image districtThumb;
        private List<ImageButton> entries;
        Match selectedGame;
        private String cachedName;
        private String cachedLabel;

        public MapListPanel() throws IOException {
            this.stormpointThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/sp2.png")));
            this.worldsEdgeThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/we2.png")));
            this.brokenMoonThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/bm2.png")));
            this.kingsCanyonThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/kc2.png")));
            this.olympusThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/o2.png")));
            this.districtThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/maps/thumb/ed2.png")));
            entries = new ArrayList<>();
            this.setLayout(new BorderLayout());
            listPanel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1;
            c.weighty = 1;
            // The filler has vertical weight, so it takes the spare height and entries stay packed
            // at the top; since addEntry inserts at index 0, the filler stays last.
            listPanel.add(new JPanel(), c);//filler
            scrollPane = new JScrollPane(listPanel);
            this.add(scrollPane);
        }

        public final Match getSelectedGame() throws IOException {
            return selectedGame;
        }

        /**
         * Records the selection, loads it into the map, and highlights its button by reference
         * match while setting all the others to black.
         */
        public final void selectGame(final Match game) throws IOException {
            selectedGame = game;
            MainGUI2.selectGame(game);
            for (int ix = 0; ix < entries.size(); ix++) {
                entries.get(ix).setBackground(Color.BLACK);
                if (entries.get(ix).getHandler() == game) {
                    entries.get(ix).setBackground(new Color(75, 75, 75));
                }
            }
        }

        /**
         * Disables every child of the list panel, the filler included.
         */
        public final void disableList() throws IOException {
            for (int ix = 0; ix < listPanel.getComponents().length; ix++) {
                listPanel.getComponent(ix).setEnabled(false);
            }
        }

        public final void enableList() throws IOException {
            for (int ix = 0; ix < listPanel.getComponents().length; ix++) {
                listPanel.getComponent(ix).setEnabled(true);
            }
        }

        /**
         * Removes all entries and restores the filler, so addEntry starts from the same layout the
         * constructor builds.
         */
        public final void clearList() {
            entries.clear();
            listPanel.removeAll();
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1;
            c.weighty = 1;
            listPanel.add(new JPanel(), c);//filler
            validate();
            repaint();
        }

        private void rebuildList(List<Match> games) {
            entries.clear();

            // Remove all components from the container
            listPanel.removeAll();

            for (Match g : games) {
                addEntry(g);
            }
            validate();
            repaint();
        }

        /**
         * Indices outside the entries list are ignored.
         */
        private void removeEntry(int index) {
            if (index >= 0 && index < entries.size()) {
                ImageButton btn = entries.get(index);
                entries.remove(index);
                listPanel.remove(btn);
                validate();
                repaint();
            }
        }

        /**
         * Builds a button for game with its map thumbnail and three text lines, inserts it at the
         * top of the list and records it in entries. Maps without a listed case, STORMPOINT_19
         * included, use stormpointThumb.
         */
        public final void addEntry(final Match game) {
            ImageButton btn;
            switch (game.getMap()) {
                case STORMPOINT:
                    btn = new ImageButton(stormpointThumb, game);
                    break;
                case WORLDSEDGE:
                    btn = new ImageButton(worldsEdgeThumb, game);
                    break;
                case KINGSCANYON:
                    btn = new ImageButton(kingsCanyonThumb, game);
                    break;
                case OLYMPUS:
                    btn = new ImageButton(olympusThumb, game);
                    break;
                case BROKENMOON:
                    btn = new ImageButton(brokenMoonThumb, game);
                    break;
                case DISTRICT:
                    btn = new ImageButton(districtThumb, game);
                    break;
                case STORMPOINT_19:
                    btn = new ImageButton(stormpointThumb, game);
                    break;
                default:
                    btn = new ImageButton(stormpointThumb, game);
                    break;
            }
            btn.setLayout(new FlowLayout(FlowLayout.LEFT));

            JPanel background = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2d = (Graphics2D) g;
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    float alpha = 1.0f;
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                }
            };

            background.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.PAGE_START;

            // Date
            JLabel label = new JLabel(game.formatDate());
            gbc.gridx = 0;
            gbc.gridy = 0;
            label.setFont(new Font(label.getFont().getFontName(), Font.BOLD, 10));
            background.add(label, gbc);

            // Kills/Placement
            JLabel killsPlacement = new JLabel("KILLS: " + game.getTimestamps().size() + "  | PLACEMENT: " + game.getFrameCount());
            // Kills are the count of getTimestamps entries and placement is getFrameCount.
            gbc.gridx = 0;
            gbc.gridy = 1;
            killsPlacement.setFont(new Font(killsPlacement.getFont().getFontName(), Font.BOLD, 10));
            background.add(killsPlacement, gbc);

            // Duration and stream name
            String s = "TIME: " + game.formatDuration();
            // The stream part is added only when the stream name is non-empty.
            if (!game.getStreamName().isEmpty()) {
                s += " | STREAM: " + game.getStreamName();
            }
            JLabel duration = new JLabel(s);
            gbc.gridx = 0;
            gbc.gridy = 2;
            duration.setFont(new Font(killsPlacement.getFont().getFontName(), Font.BOLD, 10));

            // gold text for first place
            if (game.getFrameCount() == 1) {
                // All three lines turn gold when getFrameCount is 1.
                label.setForeground(new Color(218, 165, 32));
                killsPlacement.setForeground(new Color(218, 165, 32));
                duration.setForeground(new Color(218, 165, 32));
            }
            background.add(duration, gbc);

            btn.add(background);
            // Clicking does what selectGame does and also shows the match date in the info panel.
            btn.addActionListener(e -> {
                try {
                    selectedGame = game;
                    MainGUI2.selectGame(game);
                    setInfoMode(game.formatDate());
                    for (int ix = 0; ix < entries.size(); ix++) {
                        entries.get(ix).setBackground(Color.BLACK);

                        if (entries.get(ix).getHandler() == game) {
                            entries.get(ix).setBackground(new Color(75, 75, 75));
                        }
                    }

                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }

            });

            btn.setBorder(new MatteBorder(0, 0, 1, 0, Color.GRAY));
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridwidth = GridBagConstraints.REMAINDER;
            gbc2.weightx = 1;
            gbc2.fill = GridBagConstraints.BOTH;
            gbc2.anchor = GridBagConstraints.NORTH;
            // newest entry goes on top
            listPanel.add(btn, gbc2, 0);
            btn.addKeyListener(new ArrowKeyScroller());
            entries.add(btn);
            // Buttons added while recording start disabled, matching what disableList does to
            // existing ones.
            if (recording.get().booleanValue()) btn.setEnabled(false);
            validate();
            repaint();
        }

        @Override
        public final Dimension getPreferredSize() {
            // Fixed preferred size for the list column, whatever its content.
            return new Dimension(270, 740);
        }

        /**
         * Sorts games in place by the chosen key and rebuilds the panel from it. Because addEntry
         * inserts each button at the top, the panel shows the sorted list from its last element to
         * its first. A reverse after a sort flips the whole order, ties included.
         */
        public static void sortGames(int selectedIndex) throws IOException {
            if (selectedIndex == 0) {
                games.sort((s1, s2) -> Double.compare(s2.getDate().getTime(), s1.getDate().getTime()));
                Collections.reverse(games);
            } else if (selectedIndex == 1) {
                games.sort((s1, s2) -> Double.compare(s2.getDate().getTime(), s1.getDate().getTime()));
            } else if (selectedIndex == 2) {
                games.sort((s1, s2) -> Double.compare(s2.getTimestamps().size(), s1.getTimestamps().size()));
            } else if (selectedIndex == 3) {
                games.sort((s1, s2) -> Double.compare(s2.getTimestamps().size(), s1.getTimestamps().size()));
                Collections.reverse(games);
            } else if (selectedIndex == 4) {
                games.sort((s1, s2) -> Double.compare(s2.getFrameCount(), s1.getFrameCount()));
            } else if (selectedIndex == 5) {
                games.sort((s1, s2) -> Double.compare(s2.getFrameCount(), s1.getFrameCount()));
                Collections.reverse(games);
            } else if (selectedIndex == 6) {
                games.sort((s1, s2) -> Double.compare(s2.getDurationMillis(), s1.getDurationMillis()));
            } else if (selectedIndex == 7) {
                games.sort((s1, s2) -> Double.compare(s2.getDurationMillis(), s1.getDurationMillis()));
                Collections.reverse(games);
            }

            myMapListPanel.clearList();
            for (Match b : games) {
                myMapListPanel.addEntry(b);
            }
            myMapListPanel.repaint();
            myMapListPanel.revalidate();
        }
    }

    /**
     * Horizontal rule painted in the given colour across the full component width.
     */
    final static class Divider extends JComponent {
        private Color color;
        private int thickness;

        public Divider(Color color, int thickness) {
            this.color = color;
            this.thickness = 2;
            setPreferredSize(new Dimension(0, 2));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(color);
            g.fillRect(0, 0, getWidth(), thickness);
        }
    }

    /**
     * Small X label that greys when idle, whitens on hover, and hides the given parent component
     * when clicked.
     */
    public static final class CloseLabel extends JLabel {

        public CloseLabel(Component parent) {
            super("X");
            setForeground(Color.GRAY);
            setToolTipText("Close");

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
                    parent.setVisible(false);
                }
            });
        }

    }

    /**
     * Map canvas whose layers are static fields shared by the whole class, filled by the polling
     * loop, selectGame and the replay slider and read on each paint. Layer coordinates are on a
     * 2048 grid; they are divided to the current square size when painted and halved for the 1024
     * export.
     */
    public static final class MapView extends JLabel {
        /**
         * Ordered position samples; samples at the origin mark gaps that break the path and decide
         * where skull and respawn markers go.
         */
        private static List<PositionSample> trail;
        private static List<OcrMatch> zones;
        /**
         * Trail indices at which a kill cross is drawn.
         */
        private static List<Integer> killMarkers;
        private static BufferedImage background;
        /**
         * Full-size map kept for export, while background holds the copy scaled for display.
         */
        private static BufferedImage sourceMap;
        /**
         * Trail index after which segments use the gradient colours, and where the land marker is
         * drawn.
         */
        private static Integer highlightIndex;
        private static Segment measureLine;
        private static Set<Point> evoPoints;
        private static Set<Point> beaconPoints;
        private static Set<Point> rcPoints;
        private static String title;
        /**
         * Marker images load when the instance is created; a missing resource makes construction
         * fail.
         */
        private BufferedImage skullImage = ImageUtil.loadImage("/skull.png");
        private BufferedImage skullHighlightImage = ImageUtil.loadImage("/skull2.png");
        private BufferedImage respawnImage = ImageUtil.loadImage("/respawn.png");
        private BufferedImage respawnHighlightImage = ImageUtil.loadImage("/respawn2.png");
        private BufferedImage landImage = ImageUtil.loadImage("/land.png");
        private BufferedImage landHighlightImage = ImageUtil.loadImage("/land2.png");
        private BufferedImage extraImage;
        private BufferedImage evoImage;
        private BufferedImage beaconImage;
        private BufferedImage rcImage;

        public MapView() throws IOException {
            ImageUtil.loadImage("/crown.png");
            evoImage = ImageUtil.loadImage("/evoDisp.png");
            beaconImage = ImageUtil.loadImage("/beaconDisp.png");
            rcImage = ImageUtil.loadImage("/rcDisp.png");
            // Initial capacity of 10000 samples; the list still grows past that as needed.
            trail = new ArrayList<>(10000);
            killMarkers = new ArrayList<>();
            zones = new ArrayList<>();
            evoPoints = new HashSet<>();
            beaconPoints = new HashSet<>();
            rcPoints = new HashSet<>();
            try {
                // Intro image shown before any map is loaded; a read failure is only printed.
                background = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("/Intro.png")));
                background = ImageUtil.resizeImage(background, background.getWidth(), background.getHeight());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Copies into the existing list rather than replacing it, so paint always reads the same
         * list object.
         */
        public static void setKillMarkers(List<Integer> timestamps) {
            killMarkers.clear();
            killMarkers.addAll(timestamps);
        }

        public static void setBeaconPoints(Set<Point> deathLocations) {
            beaconPoints.clear();
            beaconPoints.addAll(deathLocations);
        }

        public static void setEvoPoints(Set<Point> deathLocations) {
            evoPoints.clear();
            evoPoints.addAll(deathLocations);
        }

        public static void setRcPoints(Set<Point> deathLocations) {
            rcPoints.clear();
            rcPoints.addAll(deathLocations);
        }

        public static void setHighlightIndex(Integer rating) {
            highlightIndex = rating;
        }

        public static void setMeasureLine(Segment settings) {
            measureLine = settings;
        }

        public static void clearMeasureLine() {
            measureLine = null;
        }

        public static void setZones(List<OcrMatch> zones1) {
            zones.clear();
            zones.addAll(zones1);
        }

        private static void addTrailPoint(PositionSample pos) {
            trail.add(pos);
        }

        public static void clearTrail() {
            trail.clear();
        }

        public static void clearZones() {
            zones.clear();
        }

        public static void setTrail(List<PositionSample> loop) {
            trail.clear();
            trail.addAll(loop);
        }

        /**
         * Keeps the full image in sourceMap and scales background to a square whose side is the
         * smaller of the component's width and height, read through the static mapView; a 900x700
         * component gives 700x700.
         */
        public static void setMapImage(BufferedImage map) {
            background = map;
            sourceMap = map;
            int height = mapView.getHeight();
            if (mapView.getWidth() < mapView.getHeight()) {
                height = mapView.getWidth();
            }

            background = ImageUtil.resizeImage(background, height, height);
        }

        @Override
        public final Dimension getPreferredSize() {
            // 800x800 until a background exists, then a square of the current smaller side, so the
            // preferred size follows the laid-out size.
            int height = mapView.getHeight();
            if (mapView.getWidth() < mapView.getHeight()) {
                height = mapView.getWidth();
            }
            if (background == null) {
                return new Dimension(800, 800);
            }
            return new Dimension(height, height);
        }

        /**
         * Draws the scaled map, zones, measure line, trail, markers, point layers and current
         * position, then a small text mark near the bottom right of the square.
         */
        @Override
        protected final void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();

            // height is the side of the square drawing area; the scale below is 2048 divided by
            // it, so an 800-pixel side gives 2.56 and grid point 1024 lands at pixel 400.
            int height = mapView.getHeight();
            if (mapView.getWidth() < mapView.getHeight()) {
                height = mapView.getWidth();
            }
            // map coordinates are on a 2048x2048 grid
            double scale = 2048d / height;
            // The map image is rescaled to the current side on every paint.
            Image scaledImage = background.getScaledInstance(height, height, Image.SCALE_SMOOTH);
            if (scaledImage != null) {

                g2.drawImage(scaledImage, 0, 0, this);
            }

            g2.setStroke(new BasicStroke(1f));
            g2.setColor(Color.WHITE);
            // Overlapping zones are separated and the list replaced before drawing; sorting by
            // value then puts the largest radius first.
            zones = ApexMapMatcher.separateOverlaps(zones);
            zones.sort((s1, s2) -> Double.compare(s2.getValue(), s1.getValue()));
            if (zoneCheckBox.isSelected()) {
                for (int ix = 0; ix < zones.size(); ix++) {
                    // Each zone is a circle centred on its position with its value as radius, both
                    // divided by scale.
                    int x = Double.valueOf(zones.get(ix).getPosition().x / scale).intValue();
                    int y = Double.valueOf(zones.get(ix).getPosition().y / scale).intValue();
                    int w = Double.valueOf(zones.get(ix).getValue() / scale).intValue();
                    g2.drawOval(x - w, y - w, w << 1, w << 1);
                }
            }
            if (traceCheckBox.isSelected()) {
                if (measureLine != null)
                    g2.drawLine(Double.valueOf(measureLine.getStart().x / scale).intValue(), Double.valueOf(measureLine.getStart().y / scale).intValue(), Double.valueOf(measureLine.getEnd().x / scale).intValue(), Double.valueOf(measureLine.getEnd().y / scale).intValue());
            }

            List<Integer> landings = new ArrayList<>();
            List<Integer> respawns = new ArrayList<>();
            int maxPathSize = 600;
            int size = trail.size();


            // The segment from ix-1 to ix is drawn only when neither end is at the origin. Up to
            // and including highlightIndex, or with no index, segments are orange under the trail
            // box; after it they use the gradient under the line box.
            for (int ix = 1; ix < trail.size(); ix++) {
                if (!trail.get(ix - 1).isAtOrigin() && !trail.get(ix).isAtOrigin()) {
                    if (highlightIndex != null && ix > highlightIndex) {
                        if (lineCheckBox.isSelected()) {
                            // fade from yellow to green along the path
                            float lerp = 1 - ((float) ix / Math.min(size, maxPathSize));
                            // lerp falls from 1 toward 0 as ix nears the smaller of the trail
                            // length and 600. With 1000 samples, ix 300 gives lerp 0.5 and red
                            // 127; past 600 red clamps to 0, so colours run from yellow toward
                            // green.
                            int red = Math.max(0, Math.min(255, (int) (255.0f * lerp)));
                            Color c = new Color(red, 255, 0);

                            g2.setStroke(new BasicStroke(3f));
                            // A wider, mostly transparent black stroke under each segment gives it
                            // a dark outline.
                            g2.setColor(new Color(0, 0, 0, 50));
                            g2.drawLine(Double.valueOf(trail.get(ix - 1).getPosition().x / scale).intValue(), Double.valueOf(trail.get(ix - 1).getPosition().y / scale).intValue(), Double.valueOf(trail.get(ix).getPosition().x / scale).intValue(), Double.valueOf(trail.get(ix).getPosition().y / scale).intValue());
                            g2.setStroke(new BasicStroke(1f));

                            g2.setColor(c);
                            g2.drawLine(Double.valueOf(trail.get(ix - 1).getPosition().x / scale).intValue(), Double.valueOf(trail.get(ix - 1).getPosition().y / scale).intValue(), Double.valueOf(trail.get(ix).getPosition().x / scale).intValue(), Double.valueOf(trail.get(ix).getPosition().y / scale).intValue());
                        }
                    } else if (traceCheckBox.isSelected()) {
                        g2.setColor(Color.ORANGE);
                        g2.drawLine(Double.valueOf(trail.get(ix - 1).getPosition().x / scale).intValue(), Double.valueOf(trail.get(ix - 1).getPosition().y / scale).intValue(), Double.valueOf(trail.get(ix).getPosition().x / scale).intValue(), Double.valueOf(trail.get(ix).getPosition().y / scale).intValue());
                    }
                }
                // Each ix whose sample is at the origin is recorded; the skull is drawn later at
                // ix-1, the sample before it.
                if (trail.get(ix).isAtOrigin()) {
                    landings.add(ix);
                }
                // Each ix whose previous sample is at the origin is recorded; the respawn marker
                // is drawn later at ix itself.
                if (trail.get(ix - 1).isAtOrigin()) {
                    respawns.add(ix);
                }
            }
            if (lineCheckBox.isSelected()) {
                //LAND
                if (highlightIndex != null && trail.size() > 0 && highlightIndex <= trail.size() - 1) {
                    // A negative land index is clamped to 0 and written back into the shared
                    // field.
                    if (highlightIndex < 0) {
                        highlightIndex = 0;
                    }
                    // The land marker is a quarter of the image width on both sides; a highlight
                    // copy 2 pixels larger is drawn first, offset by 1, so it shows as a border.
                    BufferedImage resized = ImageUtil.resizeImage(landImage, Double.valueOf(landImage.getWidth() / 4).intValue(), Double.valueOf(landImage.getWidth() / 4).intValue());

                    g2.drawImage(ImageUtil.resizeImage(landHighlightImage, Double.valueOf(landHighlightImage.getWidth() / 4).intValue() + 2, Double.valueOf(landHighlightImage.getWidth() / 4).intValue() + 2), null, Double.valueOf(trail.get(highlightIndex).getPosition().x / scale).intValue() - resized.getWidth() / 2 - 1, Double.valueOf(trail.get(highlightIndex).getPosition().y / scale).intValue() - resized.getHeight() / 2 - 1);
                    g2.drawImage(resized, null, Double.valueOf(trail.get(highlightIndex).getPosition().x / scale).intValue() - resized.getWidth() / 2, Double.valueOf(trail.get(highlightIndex).getPosition().y / scale).intValue() - resized.getHeight() / 2);
                }
                //KILLS
                for (int ix = 1; ix < trail.size(); ix++) {

                    // For each trail index every kill marker is compared; a match draws a 9-pixel
                    // X, first in a thick black stroke and then in thinner red over it. Index 0 is
                    // never marked, since ix starts at 1.
                    for (Integer k : killMarkers) {
                        if (ix == k) {
                            g2.setStroke(new BasicStroke(3f));
                            g2.setColor(Color.BLACK);
                            g2.drawLine(Double.valueOf(trail.get(ix).getPosition().x / scale).intValue() - 4, Double.valueOf(trail.get(ix).getPosition().y / scale).intValue() - 4, Double.valueOf(trail.get(ix).getPosition().x / scale).intValue() + 4, Double.valueOf(trail.get(ix).getPosition().y / scale).intValue() + 4); // first line of cross

                            g2.drawLine(Double.valueOf(trail.get(ix).getPosition().x / scale).intValue() + 4, Double.valueOf(trail.get(ix).getPosition().y / scale).intValue() - 4, Double.valueOf(trail.get(ix).getPosition().x / scale).intValue() - 4, Double.valueOf(trail.get(ix).getPosition().y / scale).intValue() + 4); // second line of cross

                            g2.setStroke(new BasicStroke(2f));
                            g2.setColor(Color.RED);
                            g2.drawLine(Double.valueOf(trail.get(ix).getPosition().x / scale).intValue() - 4, Double.valueOf(trail.get(ix).getPosition().y / scale).intValue() - 4, Double.valueOf(trail.get(ix).getPosition().x / scale).intValue() + 4, Double.valueOf(trail.get(ix).getPosition().y / scale).intValue() + 4); // first line of cross

                            g2.drawLine(Double.valueOf(trail.get(ix).getPosition().x / scale).intValue() + 4, Double.valueOf(trail.get(ix).getPosition().y / scale).intValue() - 4, Double.valueOf(trail.get(ix).getPosition().x / scale).intValue() - 4, Double.valueOf(trail.get(ix).getPosition().y / scale).intValue() + 4); // second line of cross

                        }
                    }
                }
                //SKULL
                for (Integer i : landings) {

                    // Skull and respawn images are drawn at two-thirds size with the same 2-pixel
                    // highlight border technique.
                    BufferedImage resized = ImageUtil.resizeImage(skullImage, Double.valueOf(skullImage.getWidth() / 1.5).intValue(), Double.valueOf(skullImage.getHeight() / 1.5).intValue());
                    g2.drawImage(ImageUtil.resizeImage(skullHighlightImage, Double.valueOf(skullHighlightImage.getWidth() / 1.5).intValue() + 2, Double.valueOf(skullHighlightImage.getHeight() / 1.5).intValue() + 2), null, Double.valueOf(trail.get(i - 1).getPosition().x / scale).intValue() - resized.getWidth() / 2 - 1, Double.valueOf(trail.get(i - 1).getPosition().y / scale).intValue() - resized.getHeight() / 2 - 1);
                    g2.drawImage(resized, null, Double.valueOf(trail.get(i - 1).getPosition().x / scale).intValue() - resized.getWidth() / 2, Double.valueOf(trail.get(i - 1).getPosition().y / scale).intValue() - resized.getHeight() / 2);
                }
                //RESPAWN
                for (Integer i : respawns) {
                    BufferedImage resized = ImageUtil.resizeImage(respawnImage, Double.valueOf(respawnImage.getWidth() / 1.5).intValue(), Double.valueOf(respawnImage.getHeight() / 1.5).intValue());
                    // Respawn markers are placed with y shifted up by the image height divided by
                    // scale rather than centred on the point.
                    g2.drawImage(ImageUtil.resizeImage(respawnHighlightImage, Double.valueOf(respawnImage.getWidth() / 1.5).intValue() + 2, Double.valueOf(respawnImage.getHeight() / 1.5).intValue() + 2), null, Double.valueOf(trail.get(i).getPosition().x / scale).intValue() - resized.getWidth() / 2 - 1, Double.valueOf(trail.get(i).getPosition().y / scale - resized.getHeight() / scale).intValue() - 1);
                    g2.drawImage(resized, null, Double.valueOf(trail.get(i).getPosition().x / scale).intValue() - resized.getWidth() / 2, Double.valueOf(trail.get(i).getPosition().y / scale - resized.getHeight() / scale).intValue());
                }

                // This block sits inside the line box check, so the point layers show only when
                // both the line box and the beacon box are selected.
                if (beaconCheckBox.isSelected()) {
                    for (Point d : evoPoints) {
                        BufferedImage resized = ImageUtil.resizeImage(evoImage, Double.valueOf(evoImage.getWidth() / 1.5).intValue(), Double.valueOf(evoImage.getHeight() / 1.5).intValue());
                        g2.drawImage(resized, null, Double.valueOf(d.x / scale).intValue() - resized.getWidth() / 2, Double.valueOf(d.y / scale - resized.getHeight() / scale).intValue());
                    }
                    for (Point d : beaconPoints) {
                        BufferedImage resized = ImageUtil.resizeImage(beaconImage, Double.valueOf(beaconImage.getWidth() / 1.2).intValue(), Double.valueOf(beaconImage.getHeight() / 1.2).intValue());
                        g2.drawImage(resized, null, Double.valueOf(d.x / scale).intValue() - resized.getWidth() / 2, Double.valueOf(d.y / scale - resized.getHeight() / scale).intValue());
                    }
                    for (Point d : rcPoints) {
                        BufferedImage resized = ImageUtil.resizeImage(rcImage, Double.valueOf(rcImage.getWidth() / 1.2).intValue(), Double.valueOf(rcImage.getHeight() / 1.2).intValue());
                        g2.drawImage(resized, null, Double.valueOf(d.x / scale).intValue() - resized.getWidth() / 2, Double.valueOf(d.y / scale - resized.getHeight() / scale).intValue());
                    }
                }
                // current position marker
                if (!trail.isEmpty()) {
                    // The current position ring is skipped when the newest sample is at the
                    // origin.
                    if (!trail.get(trail.size() - 1).isAtOrigin()) {
                        g2.setColor(Color.BLACK);

                        g2.drawOval(Double.valueOf(trail.get(trail.size() - 1).getPosition().x / scale).intValue() - 3, Double.valueOf(trail.get(trail.size() - 1).getPosition().y / scale).intValue() - 3, 6, 6);
                        g2.setColor(Color.CYAN);
                        g2.drawOval(Double.valueOf(trail.get(trail.size() - 1).getPosition().x / scale).intValue() - 2, Double.valueOf(trail.get(trail.size() - 1).getPosition().y / scale).intValue() - 2, 4, 4);
                    }
                }
            }
            g2.setStroke(new BasicStroke(1f));
            g2.setColor(Color.LIGHT_GRAY);
            g2.setFont(new Font(g2.getFont().getFontName(), Font.BOLD, 10));
            // The text mark is placed from the smaller side, so it stays inside the square map
            // area.
            int smallest = getWidth();
            if (getHeight() < getWidth()) {
                smallest = getHeight();
            }
            g2.drawString("site.example", smallest - 60, smallest - 10);

            g2.dispose();
        }


        /**
         * Redraws the same layers onto a 1024x1024 image, halving grid coordinates instead of
         * using the display scale, adds the kills and placement text, and saves the image named
         * after the selected match. A match must be selected, since the name is read from it.
         */
        public final void exportImage() throws IOException {
            BufferedImage export = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = export.createGraphics();
            // Without a loaded map the export keeps the image's initial black background.
            if (sourceMap != null) {
                g2.drawImage(ImageUtil.resizeImage(sourceMap, 1024, 1024), 0, 0, this);
            }

            g2.setStroke(new BasicStroke(1f));
            g2.setColor(Color.WHITE);
            // Zones are sorted here without first separating overlaps.
            zones.sort((s1, s2) -> Double.compare(s2.getValue(), s1.getValue()));
            if (zoneCheckBox.isSelected()) {
                for (int ix = 0; ix < zones.size(); ix++) {
                    int x = Double.valueOf(zones.get(ix).getPosition().x / 2).intValue();
                    int y = Double.valueOf(zones.get(ix).getPosition().y / 2).intValue();
                    // The integer value is halved with integer division, so a value of 301 gives
                    // radius 150.
                    int w = zones.get(ix).getValue() / 2;
                    g2.drawOval(x - w, y - w, w << 1, w << 1);
                }
            }
            if (traceCheckBox.isSelected()) {
                g2.setColor(Color.WHITE);
                if (measureLine != null)
                    g2.drawLine(Double.valueOf(measureLine.getStart().x / 2).intValue(), Double.valueOf(measureLine.getStart().y / 2).intValue(), Double.valueOf(measureLine.getEnd().x / 2).intValue(), Double.valueOf(measureLine.getEnd().y / 2).intValue());
            }
            List<Integer> landings = new ArrayList<>();
            List<Integer> respawns = new ArrayList<>();
            int maxPathSize = 600;
            int size = trail.size();
            for (int ix = 1; ix < trail.size(); ix++) {
                if (!trail.get(ix - 1).isAtOrigin() && !trail.get(ix).isAtOrigin()) {
                    if (highlightIndex != null && ix > highlightIndex) {
                        if (lineCheckBox.isSelected()) {
                            float lerp = 1 - ((float) ix / Math.min(size, maxPathSize));
                            int red = Math.max(0, Math.min(255, (int) (255.0f * lerp)));
                            Color c = new Color(red, 255, 0);
                            g2.setStroke(new BasicStroke(3f));
                            g2.setColor(new Color(0, 0, 0, 50));
                            // The cast applies to the coordinate before halving, so 1023.7 becomes
                            // 1023 and then 511.
                            g2.drawLine((int) trail.get(ix - 1).getPosition().x / 2, (int) trail.get(ix - 1).getPosition().y / 2, (int) trail.get(ix).getPosition().x / 2, (int) trail.get(ix).getPosition().y / 2);
                            g2.setStroke(new BasicStroke(1f));

                            g2.setColor(c);
                            g2.drawLine((int) trail.get(ix - 1).getPosition().x / 2, (int) trail.get(ix - 1).getPosition().y / 2, (int) trail.get(ix).getPosition().x / 2, (int) trail.get(ix).getPosition().y / 2);
                        }
                    } else if (traceCheckBox.isSelected()) {
                        g2.setColor(Color.ORANGE);

                        g2.drawLine((int) trail.get(ix - 1).getPosition().x / 2, (int) trail.get(ix - 1).getPosition().y / 2, (int) trail.get(ix).getPosition().x / 2, (int) trail.get(ix).getPosition().y / 2);
                    }
                }
                if (trail.get(ix).isAtOrigin()) {
                    landings.add(ix);
                }
                if (trail.get(ix - 1).isAtOrigin()) {
                    respawns.add(ix);
                }
            }
            if (lineCheckBox.isSelected()) {
                //LAND
                if (highlightIndex != null && trail.size() > 0 && highlightIndex <= trail.size() - 1) {
                    if (highlightIndex < 0) {
                        highlightIndex = 0;
                    }
                    BufferedImage resized = ImageUtil.resizeImage(landImage, Double.valueOf(landImage.getWidth() / 4).intValue(), Double.valueOf(landImage.getWidth() / 4).intValue());
                    g2.drawImage(ImageUtil.resizeImage(landHighlightImage, Double.valueOf(landHighlightImage.getWidth() / 4).intValue() + 2, Double.valueOf(landHighlightImage.getWidth() / 4).intValue() + 2), null, (int) trail.get(highlightIndex).getPosition().x / 2 - resized.getWidth() / 2 - 1, (int) trail.get(highlightIndex).getPosition().y / 2 - resized.getHeight() / 2 - 1);
                    g2.drawImage(resized, null, (int) trail.get(highlightIndex).getPosition().x / 2 - resized.getWidth() / 2, (int) trail.get(highlightIndex).getPosition().y / 2 - resized.getHeight() / 2);
                }
                //KILLS
                for (int ix = 1; ix < trail.size(); ix++) {

                    for (Integer k : killMarkers) {
                        if (ix == k) {
                            g2.setStroke(new BasicStroke(3f));
                            g2.setColor(Color.BLACK);
                            g2.drawLine((int) trail.get(ix).getPosition().x / 2 - 4, (int) trail.get(ix).getPosition().y / 2 - 4, (int) trail.get(ix).getPosition().x / 2 + 4, (int) trail.get(ix).getPosition().y / 2 + 4); // first line of cross

                            g2.drawLine((int) trail.get(ix).getPosition().x / 2 + 4, (int) trail.get(ix).getPosition().y / 2 - 4, (int) trail.get(ix).getPosition().x / 2 - 4, (int) trail.get(ix).getPosition().y / 2 + 4); // second line of cross

                            g2.setStroke(new BasicStroke(2f));
                            g2.setColor(Color.RED);
                            g2.drawLine((int) trail.get(ix).getPosition().x / 2 - 4, (int) trail.get(ix).getPosition().y / 2 - 4, (int) trail.get(ix).getPosition().x / 2 + 4, (int) trail.get(ix).getPosition().y / 2 + 4); // first line of cross

                            g2.drawLine((int) trail.get(ix).getPosition().x / 2 + 4, (int) trail.get(ix).getPosition().y / 2 - 4, (int) trail.get(ix).getPosition().x / 2 - 4, (int) trail.get(ix).getPosition().y / 2 + 4); // second line of cross

                        }
                    }
                }
                //SKULL
                for (Integer i : landings) {

                    BufferedImage resized = ImageUtil.resizeImage(skullImage, Double.valueOf(skullImage.getWidth() / 1.5).intValue(), Double.valueOf(skullImage.getHeight() / 1.5).intValue());
                    g2.drawImage(ImageUtil.resizeImage(skullHighlightImage, Double.valueOf(skullHighlightImage.getWidth() / 1.5).intValue() + 2, Double.valueOf(skullHighlightImage.getHeight() / 1.5).intValue() + 2), null, (int) trail.get(i - 1).getPosition().x / 2 - resized.getWidth() / 2 - 1, (int) trail.get(i - 1).getPosition().y / 2 - resized.getHeight() / 2 - 1);
                    g2.drawImage(resized, null, (int) trail.get(i - 1).getPosition().x / 2 - resized.getWidth() / 2, (int) trail.get(i - 1).getPosition().y / 2 - resized.getHeight() / 2);
                }
                //RESPAWN
                for (Integer i : respawns) {
                    BufferedImage resized = ImageUtil.resizeImage(respawnImage, Double.valueOf(respawnImage.getWidth() / 1.5).intValue(), Double.valueOf(respawnImage.getHeight() / 1.5).intValue());
                    g2.drawImage(ImageUtil.resizeImage(respawnHighlightImage, Double.valueOf(respawnImage.getWidth() / 1.5).intValue() + 2, Double.valueOf(respawnImage.getHeight() / 1.5).intValue() + 2), null, (int) trail.get(i).getPosition().x / 2 - resized.getWidth() / 2 - 1, (int) trail.get(i).getPosition().y / 2 - resized.getHeight() / 2 - 1);
                    g2.drawImage(resized, null, (int) trail.get(i).getPosition().x / 2 - resized.getWidth() / 2, (int) trail.get(i).getPosition().y / 2 - resized.getHeight() / 2);
                }
                if (!trail.isEmpty()) {
                    if (!trail.get(trail.size() - 1).isAtOrigin()) {
                        g2.setColor(Color.BLACK);

                        g2.drawOval((int) trail.get(trail.size() - 1).getPosition().x / 2 - 3, (int) trail.get(trail.size() - 1).getPosition().y / 2 - 3, 6, 6);
                        g2.setColor(Color.CYAN);
                        g2.drawOval((int) trail.get(trail.size() - 1).getPosition().x / 2 - 2, (int) trail.get(trail.size() - 1).getPosition().y / 2 - 2, 4, 4);
                    }
                }
            }
            g2.setColor(Color.LIGHT_GRAY);
            g2.setFont(new Font(g2.getFont().getFontName(), Font.PLAIN, 16));
            g2.drawString("site.example", export.getWidth() - 80, export.getHeight() - 10);
            g2.setFont(new Font(g2.getFont().getFontName(), Font.PLAIN, 16));
            // Placement comes from the info panel's stored field, so it is whatever was last shown
            // there.
            g2.drawString("Kills: " + killMarkers.size() + " | Placement: " + myGameInfo.placement, 10, 20);
            g2.dispose();
            // The name is the stream name and a hyphen when the stream name is non-empty, then
            // year, English month abbreviation, day, hour and minute joined by hyphens; saveImage
            // returns the path reported in the status line.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MMM-dd-HH-mm", Locale.ENGLISH
            );

            String filename = ApexHudCropper.saveImage(export, (myMapListPanel.getSelectedGame().getStreamName().isEmpty() ? "" : myMapListPanel.getSelectedGame().getStreamName() + "-") + formatter.format(myMapListPanel.getSelectedGame().getDate()));
            setStatusTemporarily("Saved export to: " + filename);
        }
    }

    /**
     * Template matching helpers that turn images into OpenCV matrices and find hits centred on
     * black pixels; its frame constructor is also what main uses to defer showing the window.
     */
    public static class ImageMatcher {
        /**
         * Walks up the parent chain from parent until it reaches a JOptionPane and returns that
         * pane.
         */
        protected final JOptionPane findOptionPane(JComponent parent) {
            JOptionPane pane = null;
            if (!(parent instanceof JOptionPane)) {
                pane = findOptionPane((JComponent) parent.getParent());
            } else {
                pane = (JOptionPane) parent;
            }
            return pane;
        }

        public ImageMatcher(JFrame frame) {
            // Queues a MainGUI2GClosure built from this object and the frame on the event thread.
            EventQueue.invokeLater(new MainGUI2GClosure(this, frame));
        }

        public ImageMatcher() {
        }

        /**
         * Scales with smooth filtering into a new ARGB image of exactly the requested size.
         */
        private static BufferedImage scaleImage(BufferedImage source, int newWidth, int newHeight) {
            Image scaledImage = source.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
            BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = resizedImage.createGraphics();
            graphics.drawImage(scaledImage, 0, 0, null);
            graphics.dispose();
            return resizedImage;
        }

        /**
         * Int-packed RGB or ARGB images are drawn into a byte grayscale image first. Other types
         * are copied directly, so they must be backed by a byte buffer holding one byte per pixel
         * to fit the single-channel Mat.
         */
        public static Mat toGrayMat(BufferedImage image) {
            // Convert BufferedImage to a Mat in grayscale
            int type = image.getType();
            Mat mat;
            if (type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB) {
                mat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1);
                BufferedImage grayImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                grayImage.getGraphics().drawImage(image, 0, 0, null);
                mat.put(0, 0, ((DataBufferByte) grayImage.getRaster().getDataBuffer()).getData());
            } else {
                mat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1);
                mat.put(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
            }
            return mat;
        }

        /**
         * Int-packed pixels are split into four bytes, lowest byte first, giving blue, green, red,
         * alpha order: 0xFF112233 becomes 0x33, 0x22, 0x11, 0xFF. Other types are copied as three
         * bytes per pixel, so they must be byte-backed with three channels.
         */
        private static Mat toColorMat(BufferedImage source) {
            Mat mat;
            int type = source.getType();
            if (type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB) {
                mat = new Mat(source.getHeight(), source.getWidth(), CvType.CV_8UC4);
                int[] a = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                byte[] b = new byte[a.length << 2];
                for (int i = 0; i < a.length; i++) {
                    b[i << 2] = (byte) a[i];
                    b[(i << 2) + 1] = (byte) (a[i] >> 8);
                    b[(i << 2) + 2] = (byte) (a[i] >> 16);
                    b[(i << 2) + 3] = (byte) (a[i] >> 24);
                }
                mat.put(0, 0, b);
            } else {
                mat = new Mat(source.getHeight(), source.getWidth(), CvType.CV_8UC3);
                mat.put(0, 0, ((DataBufferByte) source.getRaster().getDataBuffer()).getData());
            }
            return mat;
        }

        /**
         * Reduces both inputs to single-channel float, runs normalised correlation with the mask,
         * and keeps positions scoring 0.55 to 1.0 whose template centre is a black pixel in
         * bufferedImage. Results are returned in 2048-grid coordinates, one per 40-unit
         * neighbourhood.
         */
        public List<MatchResult> findMatches(Mat mat, Mat template, Mat mask, BufferedImage bufferedImage, double threshold) throws IOException {

            // A fourth channel is dropped by splitting and merging only the first three.
            if (mat.channels() == 4) {
                List<Mat> channels = new ArrayList<>();
                Core.split(mat, channels);
                Mat bgrImage = new Mat();
                Core.merge(channels.subList(0, 3), bgrImage);
                mat = bgrImage;
            }
            if (template.channels() == 4) {
                List<Mat> channels = new ArrayList<>();
                Core.split(template, channels);
                Mat bgrImage = new Mat();
                Core.merge(channels.subList(0, 3), bgrImage);
                template = bgrImage;
            }
            // Conversion writes back into mat and template. When they were not four-channel these
            // are the caller's own objects, which are also released at the end, so callers must
            // not reuse them.
            if (mat.channels() != 1) Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
            if (template.channels() != 1) Imgproc.cvtColor(template, template, Imgproc.COLOR_RGB2GRAY);
            Mat imageFloat = new Mat();
            Mat templateFloat = new Mat();
            mat.convertTo(imageFloat, CvType.CV_32FC1);
            template.convertTo(templateFloat, CvType.CV_32FC1);
            Mat scores = new Mat();
            // For a W by H image and a w by h template the result is (W-w+1) by (H-h+1); a 512
            // image with a 32 template gives 481 by 481.
            int resultCols = imageFloat.cols() - templateFloat.cols() + 1;
            int resultRows = imageFloat.rows() - templateFloat.rows() + 1;

            scores.create(resultRows, resultCols, CvType.CV_32FC1);
            Imgproc.matchTemplate(imageFloat, templateFloat, scores, Imgproc.TM_CCOEFF_NORMED, mask);
            Mat aboveThreshold = new Mat();
            Core.inRange(scores, new Scalar(0.55), new Scalar(1.0), aboveThreshold);
            List<MatchResult> matchResults = new ArrayList<>();
            // Rows j are y and columns k are x, so each hit's top-left corner is the point (k, j).
            for (int j = 0; j < scores.rows(); j++) {
                for (int k = 0; k < scores.cols(); k++) {
                    if (aboveThreshold.get(j, k)[0] > 0) {
                        Point point = new Point(k, j);
                        if (isBlackAt(point, bufferedImage, template)) {
                            MatchResult result = new MatchResult();
                            result.setMatchScore(scores.get(j, k)[0]);
                            // Rescales to the 2048 grid: for a 512-wide image the factor is 4, so
                            // column 100 becomes 400.
                            double resizeScale = 2048d / mat.width();
                            result.setLocation(new Point(k * resizeScale, j * resizeScale));
                            if (shouldAdd(result, matchResults)) {
                                matchResults.add(result);
                                System.out.println("Score: " + result.getMatchScore() + " at location (" + result.getLocation().x + ", " + result.getLocation().y + ")");

                            }
                        }

                    }

                }
            }


            // Any failure while releasing the matrices is ignored.
            try {
                mat.release();
                template.release();
                imageFloat.release();
                templateFloat.release();
                aboveThreshold.release();
                scores.release();
            } catch (Exception e) {

            }

            return matchResults;
        }


        /**
         * Tests the pixel under the template centre. Color(int) drops the alpha bits, so any pixel
         * with zero red, green and blue counts as black, whatever its alpha.
         */
        private static boolean isBlackAt(Point point, BufferedImage bufferedImage, Mat template) {
            // Get the pixel value at the centre of the template
            int x = Double.valueOf(point.x).intValue() + template.width() / 2;
            int y = Double.valueOf(point.y).intValue() + template.height() / 2;
            // Points outside the image are rejected before reading a pixel.
            if (x > bufferedImage.getWidth() || y > bufferedImage.getHeight() || x < 0 || y < 0) {
                return false;
            }
            Color color = new Color(bufferedImage.getRGB(x, y));

            // Check if the color is black
            return color.equals(Color.BLACK);
        }

        /**
         * Finds the first kept result within 40 units on both axes; a higher new score replaces
         * it, otherwise the new one is dropped. Only that first neighbour is checked. A kept 0.6
         * at (400,400) and a new 0.7 at (420,390) leave only the new one.
         */
        private static boolean shouldAdd(MatchResult result, List<MatchResult> matchResults) {
            // keep only the best scoring match within 40 units
            for (MatchResult previousResult : matchResults) {
                if (Math.abs(previousResult.getLocation().x - result.getLocation().x) <= 40 && Math.abs(previousResult.getLocation().y - result.getLocation().y) <= 40) {
                    if (result.getMatchScore() > previousResult.getMatchScore()) {
                        // The removal is followed by an immediate return, so the loop's iterator
                        // is never used again after the list changes.
                        matchResults.remove(previousResult);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
