/*
 * Holds the program's settings as static fields, filled from command-line flags through JCommander
 * and from a properties file, and writes them back. loadSettings reads the file into the fields
 * and leaves the current values for absent keys. saveSettings rebuilds the whole file from the
 * current fields. The skip and success id sets are shared state, and each add or remove through
 * the helper methods saves the file at once. Window position getters fall back to centring the
 * main window, and service mode changes the file location, the password handling and which keys
 * are written.
 */
package lannerio;

import com.beust.jcommander.Parameter;

import lannerio.data.Transfer;
import lannerio.gui.FMDownloader;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The Class ConfigAndSettings.
 */
public class ConfigAndSettings {
    private final static Logger log = Logger.getLogger(ConfigAndSettings.class);

    private static final String CONFIG_FILENAME = "settings.ini";
    public static final int TIMERPERIOD = 300;
    public static final double dVersion = 0.44;

    /**
     * JCommander sets these annotated fields from the command line; hidden flags are left out of
     * its usage text.
     */
    @Parameter(names = "-dev", description = "", required = false, hidden = true)
    public static boolean dev = false;

    @Parameter(names = "-server", description = "", required = false, hidden = true)
    public static String server = null;

    @Parameter(names = "-service", description = "", required = false, hidden = true)
    public static boolean isService = false;

    /**
     * Unlike the other flags this one is an instance field, so it is set only on the object handed
     * to JCommander.
     */
    @Parameter(names = "-console", description = "Logs to console", required = false, hidden = false)
    public boolean console = false;

    /**
     * help = true lets JCommander accept this flag without checking required options.
     */
    @Parameter(names = "-help", description = "print this message", help = true)
    public static boolean help = false;

    public static ArrayList<Transfer> allTransfers = new ArrayList<Transfer>();
    /**
     * Decides whether saveSettings writes the password outside service mode; it is never read from
     * the settings file.
     */
    public static boolean boolRememberPassword = false;

    /**
     * Starts 90 days in the past: 60L*60*24*90*1000 = 7,776,000,000 ms, which exceeds the int
     * range and so needs the long literal.
     */
    public static long lastUpdated = System.currentTimeMillis() - (60L * 60 * 24 * 90 * 1000);

    /** The save folder. */
    public static String strSaveFolder;

    /** The username. */
    public static String strUsername;

    /** The password. */
    public static String strUserPassword;

    /** The login token. */
    public static String strLoginToken;

    /** The save format. */
    public static String strSaveFormat;

    /**
     * Integer.MAX_VALUE marks a coordinate not loaded from the file, so getX and getY compute a
     * centred position instead.
     */
    private static int x = Integer.MAX_VALUE;

    private static int y = Integer.MAX_VALUE;

    /** Ids of transfers marked as successful. */
    public static HashSet<String> successTransfers = new HashSet<String>();

    /** Ids of transfers marked as skipped. */
    public static HashSet<String> skippedTransfers = new HashSet<String>();

    public static boolean firstTime = true;

    public static boolean boolAdmin = false;

    public static boolean boolGetall = false;

    /**
     * Points into the same folder as the settings file outside service mode, but does not create
     * that folder itself.
     */
    public static String getLogFilePathAndFilename() {
        return System.getProperty("user.home") + "/Filemail/Receiver/debug.log";
    }

    private static String getSettingsPathAndFilename() {
        // Service mode keeps the settings file in the working directory rather than under the
        // user's home.
        if (isService) {
            return "./" + CONFIG_FILENAME;
        }

        String s = System.getProperty("user.home") + "/Filemail/Receiver/";

        try {
            // mkdirs returns false rather than throwing when the folder already exists, so calling
            // this on every load and save is harmless.
            new File(s).mkdirs();
        } catch (Throwable e) {
            log.warn("Error creating dir " + s, e);
        }

        return s + CONFIG_FILENAME;
    }

    /**
     * Gets the x.
     *
     * @return the x
     */
    public static int getX() {
        if (x != Integer.MAX_VALUE) {
            return x;
        }

        // Centres the main window: a 1920-pixel screen and an 800-pixel window give (1920 - 800) /
        // 2 = 560. Unless x was loaded, the window instance must already exist.
        return (Toolkit.getDefaultToolkit().getScreenSize().width - FMDownloader.getInstance().getWidth()) / 2;
    }

    /**
     * Gets the y.
     *
     * @return the y
     */
    public static int getY() {
        if (y != Integer.MAX_VALUE) {
            return y;
        }
        return (Toolkit.getDefaultToolkit().getScreenSize().height - FMDownloader.getInstance().getHeight()) / 2;
    }

    /**
     * Load settings.
     */
    public static void loadSettings() {
        FileInputStream fis = null;

        try {
            Properties properties = new Properties();


            // With no file, properties stays empty and every field keeps its current value.
            if (new File(getSettingsPathAndFilename()).exists()) {
                fis = new FileInputStream(getSettingsPathAndFilename());
                properties.load(fis);
            }

            if (properties.containsKey("FOLDERPATH")) {
                strSaveFolder = properties.getProperty("FOLDERPATH");
            }
            if (properties.containsKey("SAVEFORMAT")) {
                strSaveFormat = properties.getProperty("SAVEFORMAT");
            }

            if (properties.containsKey("FIRSTTIME")) {
                firstTime = Boolean.valueOf(properties.getProperty("FIRSTTIME"));
            }

            if (properties.containsKey("SKIP")) {
                skippedTransfers = Util.stringToHashSet(properties.getProperty("SKIP"));
            }

            if (properties.containsKey("SUCCESSFUL")) {
                successTransfers = Util.stringToHashSet(properties.getProperty("SUCCESSFUL"));
            }

            if (properties.containsKey("USERPASSWORD")) {
                // Service mode reads the password as stored; otherwise it goes through
                // Util.decryptPassword, matching the encryption in saveSettings.
                strUserPassword = isService ? properties.getProperty("USERPASSWORD") : (Util
                        .decryptPassword(properties.getProperty("USERPASSWORD")));
            }

            if (properties.containsKey("USEREMAIL")) {
                strUsername = properties.getProperty("USEREMAIL");
            }

            // A non-numeric value makes parseInt throw; the catch below logs it, and keys read
            // after this one, such as GETALL, are then not applied.
            if (properties.containsKey("x")) {
                x = Integer.parseInt(properties.getProperty("x"));
            }
            if (properties.containsKey("y")) {
                y = Integer.parseInt(properties.getProperty("y"));
            }

            if (properties.containsKey("GETALL")) {
                boolGetall = Boolean.parseBoolean(properties.getProperty("GETALL"));
            }

        } catch (Throwable e) {
            log.warn("Exception occured when reading settings " + getSettingsPathAndFilename(), e);
        } finally {
            try {
                // The empty catch also absorbs the case where no file existed and fis is still
                // null.
                fis.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Save settings.
     */
    public static void saveSettings() {
        FileOutputStream fis = null;

        try {
            // A new Properties object each time means the file is fully rewritten, so a field that
            // is null now loses its key.
            Properties properties = new Properties();

            if (strSaveFormat != null) {
                properties.setProperty("SAVEFORMAT", strSaveFormat);
            }

            if (strUsername != null) {
                properties.setProperty("USEREMAIL", strUsername);
            }

            // The password is written only when it is remembered or in service mode, and only if
            // it is non-empty.
            if ((boolRememberPassword || isService) && strUserPassword != null && !strUserPassword.equals("")) {
                properties.setProperty("USERPASSWORD", isService ? strUserPassword : Util
                        .encryptPassword(strUserPassword));
            }
            if (strSaveFolder != null) {
                properties.setProperty("FOLDERPATH", strSaveFolder);
            }

            properties.setProperty("SUCCESSFUL", Util.hashSetToString(successTransfers));
            properties.setProperty("SKIP", Util.hashSetToString(skippedTransfers));
            properties.setProperty("GETALL", boolGetall + "");

            // Window position comes from the live window and needs the GUI, so service mode skips
            // it; FIRSTTIME is stored as False, which Boolean.valueOf reads back as false.
            if (!isService) {
                properties.setProperty("x", FMDownloader.getInstance().getX() + "");
                properties.setProperty("y", FMDownloader.getInstance().getY() + "");
                properties.setProperty("FIRSTTIME", "False");
            }

            fis = new FileOutputStream(getSettingsPathAndFilename());
            // Properties.store writes the header as comment lines; each embedded newline is
            // followed by # so the notes about SAVEFORMAT placeholders stay comments.
            properties
                    .store(
                            fis,
                            "FilemailReceiver Settings" +
                                    "\n#Parameters that can be used in SAVEFORMAT: <domain> <datesent> <description> <email> <subject> <id>" +
                                    "\n#Restart service after making changes to this file." +
                                    "\n#See http://www.filemail.com for details!" +
                                    "\n#\n");

        } catch (Throwable e) {
            log.error("Error saving settings", e);
        } finally {
            try {
                fis.close();
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Adds the upload to skip list.
     *
     * @param u
     *            the transfer
     */
    public static void addUploadToSkipList(Transfer u) {
        skippedTransfers.add(u.id);

        // Saves even when the id was already present, because HashSet.add ignores duplicates but
        // the save is unconditional.
        saveSettings();
    }

    /**
     * Removes the upload from skip list.
     *
     * @param u
     *            the transfer
     */
    public static void removeUploadFromSkipList(Transfer u) {
        // Returns early for an absent id, so the file is not rewritten needlessly.
        if (!skippedTransfers.contains(u.id)) {
            return;
        }

        skippedTransfers.remove(u.id);

        saveSettings();
    }

    /**
     * Adds the upload to successful upload list.
     *
     * @param u
     *            the transfer
     */
    public static void addUploadToSuccessfulList(Transfer u) {
        successTransfers.add(u.id);

        saveSettings();
    }

    /**
     * Removes the upload from successful upload list.
     *
     * @param u
     *            the transfer
     */
    public static void removeUploadFromSuccessfulList(Transfer u) {
        if (!successTransfers.contains(u.id)) {
            return;
        }

        successTransfers.remove(u.id);

        saveSettings();
    }

    /**
     * Gets the base URL.
     *
     * @return the base URL
     */
    public static String getBaseUrl() {
        // A -server value wins over -dev; with neither flag, the production address is used.
        return server != null ? server : dev ? "http://dev.filemail.com" : "https://www.filemail.com";
    }
}
