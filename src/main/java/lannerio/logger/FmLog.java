/*
 * A window that shows the debug log file and sends it to Filemail with a user's description. The
 * setVisible override reloads the text from disk each time the window is shown, and closing only
 * hides it, so the same frame is reused. Sending asks for the description on the Swing event
 * thread, runs ApiReport on a separate thread, and posts the outcome back with invokeLater.
 */
package lannerio.logger;

import lannerio.ConfigAndSettings;
import lannerio.Util;
import lannerio.communication.ApiReport;
import lannerio.communication.FilemailApiException;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.FileInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Log window: shows the debug log and sends it to Filemail as a report.
 */
public class FmLog extends JFrame {
    private static final Logger log = Logger.getLogger(FmLog.class);

    public boolean isOpen = false;

    private JTextArea jtaLog = new JTextArea(30, 90);

    public FmLog() {
        setTitle(" Filemail Receiver log");
        // The frame is hidden, not disposed, so later setVisible calls reuse it.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        jtaLog.setEditable(false);
        getContentPane().add(new JScrollPane(jtaLog), BorderLayout.CENTER);

        JButton btnSendReport = new JButton("Send report");
        btnSendReport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSendReportActionPerformed();
            }
        });
        getContentPane().add(btnSendReport, BorderLayout.SOUTH);
        pack();
    }

    /**
     * @return the text of the debug log
     */
    public static String getLog() {
        try {
            // slurp closes the FileInputStream for us.
            return Util.slurp(new FileInputStream(ConfigAndSettings.getLogFilePathAndFilename()));
        } catch (Exception e) {
            log.warn("Error reading log " + ConfigAndSettings.getLogFilePathAndFilename(), e);
            // An empty string is returned on failure, so the window shows blank text rather than
            // an error.
            return "";
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // The log is reread only when the window is shown, not when it is hidden.
            jtaLog.setText(getLog());
        }
        super.setVisible(b);
    }

    private void btnSendReportActionPerformed() {
        final String strMessage = JOptionPane.showInputDialog(this, "Describe the problem; the log is sent with it:", "Send report", JOptionPane.QUESTION_MESSAGE);
        // null means Cancel or a closed dialog; OK with nothing typed still sends an empty
        // description.
        if (strMessage == null) {
            return;
        }

        // The network call runs off the event thread so the window stays responsive.
        new Thread(new Runnable() {
            public void run() {
                try {
                    ApiReport.execute(strMessage);
                    // Dialogs are posted back to the event thread because Swing components must be
                    // used there.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(FmLog.this, "The report was sent.");
                        }
                    });
                } catch (final FilemailApiException ex) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            Util.showFilemailAPIErrorMessage(ex);
                        }
                    });
                }
            }
        }, "ReportThread").start();
    }
}
