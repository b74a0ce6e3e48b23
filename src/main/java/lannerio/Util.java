/*
 * Static helpers with no shared state except the logger and a fixed AES key. They turn comma lists
 * into sets and back, and encrypt passwords reversibly as Base64 text using a fresh cipher per
 * call. They also format numbers and durations, read a whole stream, and open URLs or folders
 * through java.awt.Desktop with an xdg-open fallback. The last helper deletes folders recursively.
 */
package lannerio;

import lannerio.communication.FilemailApiException;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Static helpers shared by the settings, the communication and the gui classes.
 */
public class Util {
    private final static Logger log = Logger.getLogger(Util.class);

    /** Key that keeps a remembered password out of plain text in settings.ini. */
    private static final SecretKeySpec PASSWORD_KEY = new SecretKeySpec("LanneRio-Receive".getBytes(StandardCharsets.UTF_8), "AES");

    /**
     * Splits a comma-separated list into a set, the inverse of hashSetToString.
     */
    public static HashSet<String> stringToHashSet(String strList) {
        HashSet<String> set = new HashSet<String>();
        // Each piece is trimmed, and blank pieces are dropped. Duplicates collapse, so " a, ,b,a"
        // gives {a, b}.
        for (String s : strList.split(",")) {
            if (!s.trim().equals("")) {
                set.add(s.trim());
            }
        }
        return set;
    }

    /**
     * Joins a set into a comma-separated list, the inverse of stringToHashSet.
     */
    public static String hashSetToString(HashSet<String> set) {
        // The order follows HashSet iteration, so a round trip keeps the entries but not their
        // order; an empty set gives "".
        return String.join(",", set);
    }

    public static String encryptPassword(String strPassword) throws Exception {
        // The password's UTF-8 bytes are encrypted, then Base64-encoded so the result can be
        // stored as text; decryptPassword undoes these steps in reverse order.
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(strPassword.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptPassword(String strEncrypted) throws Exception {
        // Input that is not valid Base64, or that was not made by encryptPassword with this key,
        // throws instead of returning text.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(strEncrypted)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher is built for each call, so concurrent callers never share one instance's
        // state.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, PASSWORD_KEY);
        return cipher;
    }

    public static String getDomainFromEmail(String strEmail) {
        return strEmail.substring(strEmail.indexOf('@') + 1);
    }

    public static void writeStringToFile(String strContent, String strPathAndFilename) throws IOException {
        // Files.write creates the file or truncates an existing one.
        Files.write(new File(strPathAndFilename).toPath(), strContent.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Formats a number with two decimals.
     */
    public static String mbFormat(double d) {
        // "#0.00" keeps at least one integer digit and has no grouping: 0.5 gives "0.50", 1234.567
        // gives "1234.57".
        return new DecimalFormat("#0.00").format(d);
    }

    /**
     * Formats a number of seconds as hh:mm:ss.
     */
    public static String secondsToTime(double seconds) {
        // The cast drops the fraction, and hours do not wrap: 3725.9 gives 01:02:05, and 90000
        // gives 25:00:00.
        long s = (long) seconds;
        return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /**
     * Reads a stream to its end as UTF-8 text.
     */
    public static String slurp(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end, and only the i bytes actually read are copied.
            for (int i = in.read(buf); i != -1; i = in.read(buf)) {
                out.write(buf, 0, i);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading fails, so callers hand it over and must not
            // reuse it.
            in.close();
        }
    }

    public static String stringArrayToString(String[] arr) {
        return String.join(" ", arr);
    }

    public static void SetLookAndFeel() {
        try {
            // A failure is only logged, and Swing keeps its default look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            log.warn("Error setting look and feel", e);
        }
    }

    public static void showFilemailAPIErrorMessage(FilemailApiException ex) {
        // A null parent centres the dialog on the screen.
        JOptionPane.showMessageDialog(null, "Error " + ex.errorcode + ": " + ex.errormessage, "Filemail Receiver", JOptionPane.ERROR_MESSAGE);
    }

    public static void openURL(String strUrl) {
        open(strUrl, Desktop.Action.BROWSE);
    }

    public static void openFolderInFileBrowser(String strPath) {
        open(strPath, Desktop.Action.OPEN);
    }

    /**
     * Opens a url or a folder with java.awt.Desktop where it supports the action, else with xdg-open.
     */
    private static void open(String strTarget, Desktop.Action action) {
        try {
            // The xdg-open fallback covers setups without a desktop or without the action; exec
            // starts the process without waiting for it.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
                Runtime.getRuntime().exec(new String[] { "xdg-open", strTarget });
            } else if (action == Desktop.Action.BROWSE) {
                // new URI throws on a malformed address, which the catch below turns into a log
                // warning.
                Desktop.getDesktop().browse(new URI(strTarget));
            } else {
                Desktop.getDesktop().open(new File(strTarget));
            }
        } catch (Exception e) {
            // Every failure is only logged; callers get no signal.
            log.warn("Error opening " + strTarget, e);
        }
    }

    /**
     * Deletes a folder with all that it holds.
     */
    public static boolean deleteDirectory(File path) {
        // listFiles returns null for a plain file or an I/O error, which ends the recursion.
        File[] files = path.listFiles();
        if (files != null) {
            for (File f : files) {
                // Child results are ignored; if a child remains, the delete below fails and false
                // is returned.
                deleteDirectory(f);
            }
        }
        return path.delete();
    }
}
