/*
 * Runs the main window of a file receiver that checks for new downloads on a repeating one-second
 * timer and hands each check to a background DownloadThread. The constructor builds the Swing
 * components, installs the transfer table and starts the tick task. mainWindowCreated then either
 * opens settings on first use or presses Start a second later. Start, Refresh and the tick all
 * work through two flags: boolTimerRunning, which switches periodic checks on and off, and a
 * synchronized download-running flag that keeps a second download thread from starting while one
 * is marked active. Status text, progress bar and table updates are posted to the event thread, so
 * callers on any thread can use them.
 */
package lannerio.gui;

import lannerio.ConfigAndSettings;
import lannerio.Util;
import lannerio.gui.table.FMTable;
import lannerio.logger.FmLog;
import lannerio.threads.DownloadThread;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class FMDownloader extends JFrame {
    private static final Logger log = Logger.getLogger(FMDownloader.class);
    /**
     * Set by the constructor, so getInstance returns the last FMDownloader built.
     */
    private static FMDownloader instance = null;
    private FMTable fmTable;
    /**
     * True while periodic checking is switched on; flipped only by startStopDownloader and read by
     * each timer tick and by Refresh.
     */
    public boolean boolTimerRunning = false;
    /**
     * True from the moment startDownloadThread commits to a new thread until
     * setBoolDownloaderThreadRunning(false) is called; read and written only under this object's
     * monitor through the two accessors.
     */
    private boolean boolDownloaderThreadRunning = false;
    private Object boolDownloaderThreadRunningLockObject = new Object();
    FmLog fmLog = new FmLog();
    /**
     * One timer thread runs both the per-second FMTimerTask and the one-shot auto-start scheduled
     * in mainWindowCreated.
     */
    public Timer timer = new Timer();
    /**
     * Seconds counted since the last check; a tick starts a download once this reaches
     * ConfigAndSettings.TIMERPERIOD, and Refresh jumps it straight there.
     */
    public int iSecondCounter = 0;

    /**
     * Fails fast with a NullPointerException instead of returning null when no window has been
     * constructed yet.
     */
    public static FMDownloader getInstance() {
        if (instance == null) {
            throw new NullPointerException("Error: LanneRioMainWindow instance not set!");
        }
        return instance;
    }

    /**
     * Both accessors lock on the frame itself, so a read on the event thread sees a value written
     * by a download or timer thread.
     */
    public void setBoolDownloaderThreadRunning(boolean boolDownloaderThreadRunning) {
        synchronized (this) {
            this.boolDownloaderThreadRunning = boolDownloaderThreadRunning;
        }
    }

    public boolean getBoolDownloaderThreadRunning() {
        synchronized (this) {
            return boolDownloaderThreadRunning;
        }
    }

    public FMDownloader() {
        // Published before any component is built, so code reached from initComponents or the
        // table can already use getInstance.
        instance = this;
        initComponents();
        jlLogo.setIcon(new ImageIcon(getClass().getResource("/images/Filemail150px.png")));
        setIconImage(new ImageIcon(getClass().getResource("/images/16.png")).getImage());
        setTitle(" Filemail Receiver " + ConfigAndSettings.dVersion);
        jlVersion.setText("Filemail Receiver " + ConfigAndSettings.dVersion);
        setLocation(ConfigAndSettings.getX(), ConfigAndSettings.getY());

        // The table is created after initComponents because it goes into the scroll pane built
        // there; the refresh posted by invalidate below dereferences fmTable when it runs.
        fmTable = new FMTable();
        jScrollPane1.setViewportView(fmTable);
        jScrollPane1.getViewport().setBackground(Color.WHITE);

        jlVersion.addMouseListener(new VersionLabelMouseListener());
        invalidate();

        //Schedule timer
        FMTimerTask fmtt = new FMTimerTask();
        // Zero delay and a 1000 ms period: the first tick comes at once and then one per second,
        // each posted to the event thread by FMTimerTask.
        timer.scheduleAtFixedRate(fmtt, 0, 1000);
    }

    /**
     * Builds every widget and wires each button, the window close and a version-label click to its
     * handler. It then lays them out with GroupLayout and packs the frame.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        btnStart = new JButton();
        btnSettings = new JButton();
        jtfStatus = new JTextField();
        jpFileHolder = new JPanel();
        jScrollPane1 = new JScrollPane();
        jProgressBar1 = new JProgressBar();
        jlLogo = new JLabel();
        lblChecking = new JLabel();
        btnRefresh = new JButton();
        jlVersion = new JLabel();
        btnLogOut = new JButton();

        // Closing the window exits the JVM, but the window listener added next still runs first
        // and saves settings.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBackground(new java.awt.Color(241, 241, 241));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        btnStart.setText("Start");
        btnStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartActionPerformed(evt);
            }
        });

        btnSettings.setText("Settings");
        btnSettings.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSettingsActionPerformed(evt);
            }
        });

        jtfStatus.setEditable(false);
        jtfStatus.setText("Filemail Downloader");
        jtfStatus.setBorder(null);
        jtfStatus.setOpaque(false);

        jpFileHolder.setBackground(new java.awt.Color(255, 255, 102));

        jScrollPane1.setBackground(new java.awt.Color(255, 255, 255));

        GroupLayout jpFileHolderLayout = new GroupLayout(jpFileHolder);
        jpFileHolder.setLayout(jpFileHolderLayout);
        jpFileHolderLayout.setHorizontalGroup(
                jpFileHolderLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 837, Short.MAX_VALUE)
        );
        jpFileHolderLayout.setVerticalGroup(
                jpFileHolderLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(2, jScrollPane1, GroupLayout.DEFAULT_SIZE, 557, Short.MAX_VALUE)
        );

        jProgressBar1.setBorder(BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));

        lblChecking.setFont(new Font("Tahoma", Font.PLAIN, 10));
        lblChecking.setForeground(new java.awt.Color(102, 102, 102));
        lblChecking.setText("Checking again in");

        btnRefresh.setText("Refresh");
        btnRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshActionPerformed(evt);
            }
        });

        jlVersion.setFont(new Font("Tahoma", Font.PLAIN, 10));
        jlVersion.setForeground(new java.awt.Color(102, 102, 102));
        jlVersion.setText("jLabel1");
        jlVersion.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jlVersionMouseClicked(evt);
            }
        });

        btnLogOut.setText("Log out and Quit");
        btnLogOut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLogOutActionPerformed(evt);
            }
        });

        // Rows from top: the buttons and logo, then the countdown and version labels, then the
        // file table taking all spare height, then the status text beside a 142-pixel-wide
        // progress bar.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jpFileHolder, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(2, layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(2, layout.createSequentialGroup()
                        .add(lblChecking, GroupLayout.PREFERRED_SIZE, 371, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, 415, Short.MAX_VALUE)
                        .add(jlVersion)
                        .addContainerGap())
                        .add(2, layout.createSequentialGroup()
                        .add(jtfStatus, GroupLayout.DEFAULT_SIZE, 670, Short.MAX_VALUE)
                        .add(10, 10, 10)
                        .add(jProgressBar1, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                        .add(5, 5, 5))
                        .add(layout.createSequentialGroup()
                        .add(btnStart)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnSettings)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnRefresh)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnLogOut)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jlLogo, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE))))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(btnStart)
                        .add(jlLogo, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                        .add(btnSettings)
                        .add(btnRefresh)
                        .add(btnLogOut))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(lblChecking)
                        .add(jlVersion))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jpFileHolder, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jProgressBar1, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                        .add(jtfStatus, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                        .add(11, 11, 11))
        );
        pack();
    }//GEN-END:initComponents

    private void btnStartActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnStartActionPerformed
        startStopDownloader();
    }//GEN-LAST:event_btnStartActionPerformed

    private void btnSettingsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSettingsActionPerformed
        FMSettingsGui w = new FMSettingsGui();
        // Centres the settings window over this frame: with the frame at x 100 and 800 wide,
        // centreX is 500, so a 400-wide settings window lands at x 300.
        int centreX = getX() + getWidth() / 2;
        int centreY = getY() + getHeight() / 2;
        w.setLocation(centreX - w.getWidth() / 2, centreY - w.getHeight() / 2);
        w.setVisible(true);
    }//GEN-LAST:event_btnSettingsActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        //Save Settings
        ConfigAndSettings.saveSettings();
    }//GEN-LAST:event_formWindowClosing

    private void btnRefreshActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRefreshActionPerformed
        // Setting the counter to the period makes the very next tick start a check if checking is
        // on; if it is off, startStopDownloader switches it on and starts one at once.
        iSecondCounter = ConfigAndSettings.TIMERPERIOD;
        lblChecking.setText("");
        if (!boolTimerRunning) {
            startStopDownloader();
        }
    }//GEN-LAST:event_btnRefreshActionPerformed

    private void jlVersionMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jlVersionMouseClicked
        showLog();
    }//GEN-LAST:event_jlVersionMouseClicked

    private void btnLogOutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLogOutActionPerformed
        // Clears the stored password before saving, so the saved settings keep none; the status
        // and progress bar updates are only queued on the event thread just before System.exit.
        ConfigAndSettings.strUserPassword = "";
        ConfigAndSettings.saveSettings();
        setBoolDownloaderThreadRunning(false);
        setStatusText("Stopped");
        showActivityProgressbar(false);
        System.exit(0);
    }//GEN-LAST:event_btnLogOutActionPerformed

    @Override
    public void invalidate() {
        // Posts a table refresh before the usual invalidation; a NullPointerException thrown here
        // is caught, and super.invalidate() is then skipped for that call.
        try {
            UpdateTransferTable();
            super.invalidate();
        } catch (NullPointerException ex) {

        }
    }

    /**
     * Toggles between checking and stopped; the button label is set from the old flag value, so it
     * names the action the next press will take.
     */
    public void startStopDownloader() {
        //Is the downloader running the timed thread?
        btnStart.setText(!boolTimerRunning ? "Stop" : "Start");
        boolTimerRunning = !boolTimerRunning;

        // Turning on starts a check at once unless a download thread is already flagged. Turning
        // off only clears the download flag and resets the status and progress bar, with no call
        // into the thread itself.
        if (boolTimerRunning) {
            //If no already, start a new download thread
            if (!getBoolDownloaderThreadRunning()) {
                startDownloadThread(true);
            }
        } else {
            setBoolDownloaderThreadRunning(false);
            setStatusText("Stopped");
            showActivityProgressbar(false);
        }
    }

    /**
     * A first run outside service mode opens the settings window instead of starting; otherwise
     * Start is pressed one second later on the timer's own thread. In service mode the frame stays
     * hidden and nothing is started here.
     */
    public void mainWindowCreated() {
        if (!ConfigAndSettings.isService)
            this.setVisible(true);

        validate();
        if (ConfigAndSettings.firstTime && !ConfigAndSettings.isService) {
            btnSettingsActionPerformed(null);
        } else if (!ConfigAndSettings.isService) {
            //Schedule Fixed delay timer
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    btnStartActionPerformed(null);
                }
            }, 1000);
        }
    }

    /**
     * Queued with invokeLater so download and timer threads can call this without touching Swing
     * directly.
     */
    public void setStatusText(final String strText) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                jtfStatus.setText(strText);
            }
        });
    }

    public JLabel getVersionLabel() {
        return jlVersion;
    }

    /**
     * True gives the bar an indeterminate busy animation and false stops it, applied later on the
     * event thread.
     */
    public void showActivityProgressbar(final Boolean boolActivity) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                jProgressBar1.setIndeterminate(boolActivity);
            }
        });
    }

    /**
     * Only fires a data-changed event; the rows themselves come from the table model.
     */
    public void UpdateTransferTable() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                fmTable.fmTableModel.fireTableDataChanged();
            }
        });
    }

    /**
     * The check and the set of the running flag happen inside one event-thread task, and timer
     * ticks also run there, so two ticks cannot both see the flag clear and start two threads.
     * getFreshDownloadList is passed through to DownloadThread unchanged.
     */
    public void startDownloadThread(final boolean getFreshDownloadList) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    //Is a downloader already running?
                    if (getBoolDownloaderThreadRunning()) {
                        return;
                    }

                    //Mark Running flag
                    setBoolDownloaderThreadRunning(true);

                    //Hint to a garbage collect
                    Runtime.getRuntime().gc();

                    //Start DownloadThread()
                    Thread t = new Thread(new DownloadThread(getFreshDownloadList), "DownloaderThread-" + System.currentTimeMillis());
                    // The thread name carries the start time in milliseconds, so successive
                    // download threads get distinct names in logs.
                    t.start();

                    //Show activity
                    showActivityProgressbar(true);

                    //show next download message
                    lblChecking.setText("");
                } catch (Throwable ex) {
                    // Failures are logged here and not rethrown to the event thread.
                    log.error("Error starting DownloaderThread: ", ex);
                }
            }
        });
    }


    /**
     * Marks the log window open and moves it to (10, 10) when it still sits at the origin, where a
     * window that was never placed appears.
     */
    private void showLog() {
        fmLog.setVisible(true);
        fmLog.isOpen = true;
        if (fmLog.getLocation().getX() == 0
                && fmLog.getLocation().getY() == 0) {
            fmLog.setLocation(10, 10);
        }
    }

    private void hideLog() {
        fmLog.setVisible(false);
        fmLog.isOpen = false;
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnLogOut;
    private JButton btnRefresh;
    private JButton btnSettings;
    private JButton btnStart;
    private JProgressBar jProgressBar1;
    private JScrollPane jScrollPane1;
    private JLabel jlLogo;
    private JLabel jlVersion;
    private JPanel jpFileHolder;
    private JTextField jtfStatus;
    private JLabel lblChecking;
    // End of variables declaration//GEN-END:variables

    class VersionLabelMouseListener implements MouseListener {

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // Reacts only when the label has been coloured exactly Color.RED; == compares the
            // instance, so an equal colour built another way does not count. The hand cursor is
            // set on the whole frame, not just the label.
            if (jlVersion.getForeground() == Color.RED) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Restores the default cursor on every exit, whether or not the hand was shown.
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Opens a web page only in the red state; the other listener added in initComponents
            // still opens the log on every click.
            if (jlVersion.getForeground() == Color.RED) {
                Util.openURL("http://www.filemail.com/LanneRio.aspx");
            }
        }
    }

    class FMTimerTask extends TimerTask {
        private Logger log = Logger.getLogger(FMTimerTask.class);

        @Override
        public void run() {
            //Count and show on the event thread, where Start and Refresh change the counter and the run flag
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Worked example with a period of 3: ticks see the counter at 0, 1 and 2,
                        // show 3, 2 and 1 seconds and step it up; the fourth tick sees 3, resets
                        // it to 0 and starts a download.
                        if (iSecondCounter >= ConfigAndSettings.TIMERPERIOD) {
                            if (boolTimerRunning && !getBoolDownloaderThreadRunning()) {
                                iSecondCounter = 0;
                                startDownloadThread(true);
                            }
                        } else if (boolTimerRunning && !getBoolDownloaderThreadRunning()) {
                            lblChecking.setText("Checking again in " + (ConfigAndSettings.TIMERPERIOD - iSecondCounter) + " seconds");
                            iSecondCounter = iSecondCounter + 1;
                        }

                        // Overwrites the countdown text on every tick while checking is off.
                        if (!boolTimerRunning) {
                            lblChecking.setText("Click 'Start' to check for new files...");
                        }
                    } catch (Throwable ex) {
                        log.error("Error in timer", ex);
                    }
                }
            });
        }
    }
}
