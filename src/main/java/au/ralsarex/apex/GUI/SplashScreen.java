/*
 * Startup window that checks for a newer version before opening the main GUI. main builds the
 * frame, then a background thread fetches the latest version number and, if it is higher and the
 * archive answers HTTP 200, shows the versions with yes and no buttons; in every other case it
 * opens the main GUI. Yes starts a DownloadTask that streams the archive into the working
 * directory and updates the progress widgets, then runs patch.bat and exits unless cancelled.
 * State is shared through static fields: fileName is set by the checker thread and read by the
 * download and patch steps, and the volatile downloading flag is cleared by cancel to stop the
 * read loop.
 */
package au.ralsarex.apex.GUI;

import au.ralsarex.apex.util.ImageUtil;
import au.ralsarex.apex.util.VersionChecker;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UnsupportedLookAndFeelException;

public class SplashScreen {
    static JProgressBar progressBar;
    static int sizeMb = 0;
    static JLabel progressLabel;
    static JFrame frame;
    private static DownloadTask downloadTask;
    static volatile boolean downloading;
    private static String fileName;

    public static void main(String[] args) throws Exception {
        // Set as a JVM system property, which code calling System.getProperty sees, not as an
        // environment variable.
        System.setProperty("OMP_THREAD_LIMIT", "1");
        frame = new JFrame();

        frame.setIconImage(ImageUtil.loadImage("/mapboticon25.png"));
        JPanel rootPanel = new JPanel(new BorderLayout());

        BufferedImage image = ImageUtil.loadImage("/mapboticonBack.png");
        Image scaledImage = image.getScaledInstance(50, 50, 0);
        ImageIcon icon = new ImageIcon(scaledImage);
        JLabel imageLabel = new JLabel(icon);
        final JLabel statusLabel = new JLabel("Checking for updates...", JLabel.CENTER);

        JPanel topPanel = new JPanel();
        topPanel.add(imageLabel);

        JPanel centerPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JPanel contentPanel = new JPanel(new GridBagLayout());
        JLabel newVersionLabel = new JLabel("A new version is available.");
        JLabel currentVersionLabel = new JLabel("Current version:");
        JLabel latestAvailableVersionLabel = new JLabel("Latest Available version:");
        // sizeMb is still 0 here; the checker thread replaces this text once the archive size is
        // known.
        JLabel downloadUpdateLabel = new JLabel("Do you wish to download (" + sizeMb + "MB) an update?");

        JPanel downloadPanel = new JPanel(new GridBagLayout());
        JLabel ralsarexLaunchInfo = new JLabel("Ralsarex will restart once download is complete");
        // Placeholder text, replaced when the first chunk of the download arrives.
        progressLabel = new JLabel("Downloading: (xxMB / " + sizeMb);
        progressBar = new JProgressBar(0, 100);
        // One constraints object is reused; gridy is set before each add, since each add takes the
        // values current at that moment.
        gbc.gridy = 0;
        downloadPanel.add(ralsarexLaunchInfo, gbc);
        gbc.gridy = 1;
        downloadPanel.add(progressLabel, gbc);
        gbc.gridy = 2;

        downloadPanel.add(progressBar, gbc);
        downloadPanel.setVisible(false);

        JPanel buttonPanel = new JPanel(new BorderLayout());
        JPanel cancelButtonPanel = new JPanel(new BorderLayout());

        JButton yesButton = new JButton("yes");
        // Swaps the prompt for the progress view, then sets downloading before execute so the
        // task's read loop runs; fileName comes from the checker thread.
        yesButton.addActionListener(e -> {
            contentPanel.setVisible(false);
            buttonPanel.setVisible(false);
            downloadPanel.setVisible(true);
            cancelButtonPanel.setVisible(true);
            centerPanel.validate();
            centerPanel.repaint();

            String destination = System.getProperty("user.dir");
            downloading = true;
            downloadTask = new DownloadTask(fileName, destination);
            downloadTask.execute();
        });
        JButton noButton = new JButton("no");
        // Declining skips the update and replaces the splash with the main GUI.
        noButton.addActionListener(e -> {
            try {
                openMainGUI(frame);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });

        JButton cancelBtn = new JButton("cancel");
        // The flag is cleared first, so the read loop stops at its next chunk even if the
        // interrupt from cancel(true) does not end a blocking read; the prompt is then restored so
        // the user can choose again.
        cancelBtn.addActionListener(e -> {
            downloading = false;
            if (downloadTask != null && !downloadTask.isDone()) {
                downloadTask.cancel(true);
            }
            contentPanel.setVisible(true);
            buttonPanel.setVisible(true);
            downloadPanel.setVisible(false);
            cancelButtonPanel.setVisible(false);
            centerPanel.validate();
            centerPanel.repaint();
        });

        cancelButtonPanel.add(cancelBtn);
        buttonPanel.add(yesButton, BorderLayout.WEST);
        buttonPanel.add(noButton, BorderLayout.EAST);

        gbc.gridy = 0;
        contentPanel.add(newVersionLabel, gbc);
        gbc.gridy = 1;
        contentPanel.add(currentVersionLabel, gbc);
        gbc.gridy = 2;
        contentPanel.add(latestAvailableVersionLabel, gbc);
        gbc.gridy = 4;
        contentPanel.add(downloadUpdateLabel, gbc);

        // Each row holds a pair of panels, of which only one is visible at a time; the yes and
        // cancel handlers swap them.
        gbc.gridy = 0;
        centerPanel.add(contentPanel, gbc);
        gbc.gridy = 0;
        centerPanel.add(downloadPanel, gbc);
        gbc.gridy = 1;
        centerPanel.add(buttonPanel, gbc);
        centerPanel.add(cancelButtonPanel, gbc);
        cancelButtonPanel.setVisible(false);
        // Hidden until the checker thread finds an available update, so at first only the icon and
        // status text show.
        centerPanel.setVisible(false);

        rootPanel.add(topPanel, BorderLayout.NORTH);
        rootPanel.add(centerPanel, BorderLayout.CENTER);
        rootPanel.add(statusLabel, BorderLayout.SOUTH);

        frame.getContentPane().add(rootPanel);
        frame.setSize(300, 250);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // Network work runs off the event thread. Versions are compared as doubles, so 1.2 counts
        // as newer than 1.15, and any exception, such as a parse or network failure, falls to the
        // catch, which opens the main GUI.
        new Thread(() -> {
            try {
                double latestVersion = Double.parseDouble(VersionChecker.fetchLatestVersion());
                double appVersion = Double.parseDouble(VersionChecker.appVersion);

                if(latestVersion > appVersion){
                    // Stored in the static field that the yes handler and launchPatch read later.
                    fileName = "Ralsarex-" + latestVersion +".zip";
                    URL url = new URL("https://downloads.example/" + fileName);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // getContentLength returns -1 when the size is unknown, which makes sizeMb
                        // 0 through integer division.
                        int fileSize = connection.getContentLength();

                        // Label and panel changes are posted to the event thread.
                        SwingUtilities.invokeLater(() -> {
                            currentVersionLabel.setText("Current version: " + appVersion);
                            latestAvailableVersionLabel.setText("Latest Available version: " + latestVersion);
                            // Whole decimal megabytes, e.g. 52,400,000 bytes gives 52.
                            sizeMb = fileSize / 1_000_000;
                            downloadUpdateLabel.setText("Download and update? (Size: " + sizeMb + "MB)");
                            centerPanel.setVisible(true);
                            centerPanel.validate();
                            centerPanel.repaint();
                        });
                    } else {
                        // A reply other than 200 skips the prompt; this call runs on the checker
                        // thread.
                        openMainGUI(frame);
                    }
                }else {
                    try {
                        openMainGUI(frame);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

            } catch (Exception e) {
                try {
                    openMainGUI(frame);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }).start();

    }

    // Starts patch.bat with the downloaded archive in a new console and exits.
    private static void launchPatch() {
        try {
            
            String scriptPath = System.getProperty("user.dir") + "/patch.bat";

            
            // start opens a separate console, so the batch script keeps running after System.exit
            // ends this JVM; it gets the archive name as its argument.
            String[] command = {"cmd.exe", "/c", "start", "cmd.exe", "/c", scriptPath, fileName};

            
            ProcessBuilder processBuilder = new ProcessBuilder(command);

            
            // The child process starts in the directory the archive was saved to.
            processBuilder.directory(new File(System.getProperty("user.dir")));
            System.out.println("UserDir:" + System.getProperty("user.dir"));

            
            processBuilder.start();

            // Reached only if the process started; otherwise the trace is printed and the
            // application stays on the splash screen.
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides and disposes the splash frame, then calls MainGUI2.main with null arguments; callers
     * wrap its many checked exceptions in RuntimeException.
     */
    private static void openMainGUI(JFrame frame) throws UnsupportedLookAndFeelException, IOException, ParseException, URISyntaxException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        frame.setVisible(false);
        frame.dispose();

        MainGUI2.main(null);
    }

    /**
     * SwingWorker whose doInBackground runs runDownload on a worker thread; done does nothing, so
     * an unchecked exception thrown there is held by the worker and never reported.
     */
    static final class DownloadTask extends SwingWorker<Void, Void> {
        private String url;
        private String targetDir;

        @Override
        protected final Void doInBackground() throws Exception {
            return runDownload();
        }

        @Override
        protected final void done() {
            
            
            
        }

        /**
         * url receives the archive name, which runDownload appends to the fixed base address.
         */
        public DownloadTask(String url, String targetDir) {
            this.url = url;
            this.targetDir = targetDir;
        }

        private Void runDownload() {
            try {
                String fileUrl = url;
                String saveDir = targetDir;
                
                // The local name shadows the field, which holds only the archive name.
                URL url = new URL("https://downloads.example/" + fileUrl);

                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                int responseCode = httpConn.getResponseCode();

                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String fileName = "";
                    String disposition = httpConn.getHeaderField("Content-Disposition");
                    String contentType = httpConn.getContentType();
                    int contentLength = httpConn.getContentLength();

                    if (disposition != null) {
                        
                        // Takes everything after filename= and strips quotes, e.g. attachment;
                        // filename="a.zip" gives a.zip; since the check is index > 0, a header
                        // that begins with filename= leaves the name empty.
                        int index = disposition.indexOf("filename=");
                        if (index > 0) {
                            fileName = disposition.substring(index + 9).replace("\"", "");
                        }
                    } else {
                        
                        fileName = fileUrl;
                    }

                    System.out.println("Content-Type = " + contentType);
                    System.out.println("Content-Disposition = " + disposition);
                    System.out.println("Content-Length = " + contentLength);
                    System.out.println("fileName = " + fileName);

                    
                    InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());

                    
                    // resolveInDir throws if the name would land outside the save directory; the
                    // catch below reports that in a dialog.
                    String saveFilePath = resolveInDir(saveDir, fileName).getPath();

                    
                    FileOutputStream outputStream = new FileOutputStream(saveFilePath);

                    int bytesRead = -1;
                    byte[] buffer = new byte[4096];
                    long totalBytesRead = 0;
                    long fileSize = contentLength;

                    // downloading is checked after each read, so after a cancel the chunk just
                    // read is not written and the loop ends.
                    while ((bytesRead = inputStream.read(buffer)) != -1 && downloading) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        // The product is computed in long, so it does not overflow before the
                        // division, e.g. 26,000,000 of 52,000,000 bytes gives 50; an unknown
                        // length of -1 keeps progress at 0.
                        int progressValue = fileSize > 0 ? (int) (totalBytesRead * 100 / fileSize) : 0;
                        if (totalBytesRead > 0) {
                            progressBar.setValue(progressValue);
                            // Whole megabytes, e.g. 3,500,000 bytes shows as 3.
                            int megabytes = (int) totalBytesRead / 1_000_000;
                            progressLabel.setText("Downloading: (" + megabytes + "MB / " + sizeMb + "MB)");
                            progressLabel.validate();
                            progressLabel.repaint();
                            progressBar.validate();
                            progressBar.repaint();
                        }
                        setProgress(progressValue);
                    }

                    outputStream.close();
                    inputStream.close();

                    httpConn.disconnect();

                    System.out.println("File downloaded");

                    // The patch runs only when the loop ended because the stream was exhausted,
                    // not because of a cancel.
                    if(downloading){
                        launchPatch();
                    }

                } else {
                    httpConn.disconnect();
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    try {
                        // With no file to fetch, this leaves the splash screen and opens the main
                        // GUI from the worker thread.
                        openMainGUI(frame);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                }
            } catch (IOException ex) {
                // IO failures leave the splash on the progress view, from which cancel returns to
                // the prompt.
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null,
                        "Error downloading file: " + ex.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }

            return null;
        }

        /**
         * Canonical forms resolve dot segments and links; the name is accepted only if its parent
         * is exactly the directory, e.g. a.zip in /app passes, while sub/a.zip or ../a.zip throws.
         */
        private static File resolveInDir(String dir, String name) throws IOException {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            if (!base.equals(target.getParentFile())) {
                throw new IOException("Invalid file name: " + name);
            }
            return target;
        }

        /**
         * Runs the same steps as runDownload, but lets IOException reach the caller instead of
         * showing a dialog.
         */
        private void download(String url, String targetDir) throws IOException {
            
            URL dlUrl = new URL("https://downloads.example/" + url);

            HttpURLConnection httpConn = (HttpURLConnection) dlUrl.openConnection();
            int responseCode = httpConn.getResponseCode();

            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String fileName = "";
                String disposition = httpConn.getHeaderField("Content-Disposition");
                String contentType = httpConn.getContentType();
                int contentLength = httpConn.getContentLength();

                if (disposition != null) {
                    
                    int index = disposition.indexOf("filename=");
                    if (index > 0) {
                        fileName = disposition.substring(index + 9).replace("\"", "");
                    }
                } else {
                    
                    fileName = url;
                }

                System.out.println("Content-Type = " + contentType);
                System.out.println("Content-Disposition = " + disposition);
                System.out.println("Content-Length = " + contentLength);
                System.out.println("fileName = " + fileName);

                
                InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());

                
                String saveFilePath = resolveInDir(targetDir, fileName).getPath();

                
                FileOutputStream outputStream = new FileOutputStream(saveFilePath);

                int bytesRead = -1;
                byte[] buffer = new byte[4096];
                long totalBytesRead = 0;
                long fileSize = contentLength;

                // Same loop as in runDownload: a cleared downloading flag drops the chunk just
                // read and stops the copy.
                while ((bytesRead = inputStream.read(buffer)) != -1 && downloading) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    int progressValue = fileSize > 0 ? (int) (totalBytesRead * 100 / fileSize) : 0;
                    if (totalBytesRead > 0) {
                        progressBar.setValue(progressValue);
                        int megabytes = (int) totalBytesRead / 1_000_000;
                        progressLabel.setText("Downloading: (" + megabytes + "MB / " + sizeMb + "MB)");
                        progressLabel.validate();
                        progressLabel.repaint();
                        progressBar.validate();
                        progressBar.repaint();
                    }
                    setProgress(progressValue);

                }

                outputStream.close();
                inputStream.close();

                httpConn.disconnect();

                System.out.println("File downloaded");

                // As in runDownload, patch.bat is launched only if the download was not cancelled.
                if(downloading){
                    launchPatch();
                }

            } else {
                httpConn.disconnect();
                System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                try {
                    openMainGUI(frame);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

            }
        }

    }

}
