/*
 * Checks the settings dialog's OK button, the save and load round trip of the settings file, and
 * how Transfer builds its save folder from the format placeholders. No stub server is started; the
 * tests work only on the static settings in ConfigAndSettings and on files. One main window is
 * built on the event thread before any test runs, and reset gives each test a fresh save folder.
 */
package lannerio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import lannerio.ConfigAndSettings;
import lannerio.StubServer;
import lannerio.data.Transfer;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
    /**
     * The file the program writes its settings to, under user.home; the tests read it back.
     */
    private static final String SETTINGS = System.getProperty("user.home") + "/Filemail/Receiver/settings.ini";

    @BeforeClass
    public static void createMainWindow() throws Exception {
        StubServer.onEdt(FMDownloader::new);
    }

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
    }

    private static void okWithFormat(boolean boolAdmin) throws Exception {
        // The admin flag is set before the dialog is built. The test expects the get-all box to
        // take effect only when the flag is true.
        ConfigAndSettings.boolAdmin = boolAdmin;
        FMSettingsGui settingsGui = StubServer.onEdt(FMSettingsGui::new);
        // The first editable text field is taken; the test relies on it being the format field.
        JTextField jtfFormat = StubServer.find(settingsGui, JTextField.class, t -> t.isEditable());
        JCheckBox cbGetAll = StubServer.find(settingsGui, JCheckBox.class, c -> true);
        JButton btnOk = StubServer.find(settingsGui, JButton.class, b -> b.getText().equals("OK"));
        // All three steps run in one event-thread task. doClick runs OK's listeners before
        // returning, so the settings are saved when onEdt returns.
        StubServer.onEdt(() -> {
            jtfFormat.setText("<email>/<subject>/");
            cbGetAll.setSelected(true);
            btnOk.doClick();
            return null;
        });
    }

    @Test
    public void okSavesFormatAndOnlyAnAdminCanGetAllUsersTransfers() throws Exception {
        okWithFormat(false);
        assertEquals("<email>/<subject>/", ConfigAndSettings.strSaveFormat);
        assertTrue(StubServer.read(SETTINGS).contains("SAVEFORMAT=<email>/<subject>/"));
        // For a non-admin, ticking get-all has no effect.
        assertFalse(ConfigAndSettings.boolGetall);

        okWithFormat(true);
        // The same steps by an admin do set it.
        assertTrue(ConfigAndSettings.boolGetall);
    }

    @Test
    public void loadGivesBackWhatSaveStoredWithThePasswordEncrypted() throws Exception {
        // One value of each saved kind: format, both id lists, and a remembered user with a
        // password.
        ConfigAndSettings.strSaveFormat = "<domain>/<id>";
        ConfigAndSettings.skippedTransfers.addAll(Arrays.asList("SKIP1", "SKIP2"));
        ConfigAndSettings.successTransfers.add("DONE1");
        ConfigAndSettings.strUsername = "anna@receiver.example";
        ConfigAndSettings.strUserPassword = "anna-secret";
        ConfigAndSettings.boolRememberPassword = true;
        String strFolder = ConfigAndSettings.strSaveFolder;
        ConfigAndSettings.saveSettings();
        // The password must not appear in the file as plain text.
        assertFalse(StubServer.read(SETTINGS).contains("anna-secret"));

        // These fields are cleared so that only loadSettings can bring them back.
        ConfigAndSettings.strSaveFolder = null;
        ConfigAndSettings.strSaveFormat = null;
        ConfigAndSettings.strUserPassword = null;
        ConfigAndSettings.skippedTransfers.clear();
        ConfigAndSettings.successTransfers.clear();
        ConfigAndSettings.loadSettings();
        assertEquals(strFolder, ConfigAndSettings.strSaveFolder);
        assertEquals("<domain>/<id>", ConfigAndSettings.strSaveFormat);
        assertEquals(new HashSet<String>(Arrays.asList("SKIP1", "SKIP2")), ConfigAndSettings.skippedTransfers);
        assertEquals(new HashSet<String>(Arrays.asList("DONE1")), ConfigAndSettings.successTransfers);
        // Loading must turn the stored password back into its plain value.
        assertEquals("anna-secret", ConfigAndSettings.strUserPassword);
    }

    @Test
    public void savePathFillsPlaceholdersAndCustomFieldsAndDropsForbiddenCharacters() {
        Transfer t = new Transfer();
        t.id = "id1";
        t.from = "carl@sender.example";
        t.subject = "q4: \"report\"?";
        t.message = "notes and figures for the whole quarter";
        // Epoch zero is expected to come out as 1970-01-01 0000 in <datesent>.
        t.sentDateUnixTime = 0;
        t.recipients.add("anna@receiver.example");
        // The custom field named Project fills the <project> placeholder.
        t.customfields.add(new NameValuePair("Project", "harbour"));
        ConfigAndSettings.strSaveFormat = "<domain>/<email>/<datesent>/<subject>/<id>/<to>/<project>/<description>";
        // Traced: <domain> is sender.example, the part of the sender after the @. The subject q4:
        // "report"? loses the colon, the quotes and the ?, leaving "q4 report". <description>
        // keeps the message's first 30 characters, "notes and figures for the whol". The path ends
        // with a slash.
        assertEquals(ConfigAndSettings.strSaveFolder + "/sender.example/carl@sender.example/1970-01-01 0000/q4 report/id1/anna@receiver.example/harbour/notes and figures for the whol/",
                t.getPhysicalSavePath());

        // The ../ steps are dropped, so the folder ends up as <save folder>/outside rather than
        // above the save folder.
        t.subject = "../../outside";
        ConfigAndSettings.strSaveFormat = "<subject>";
        assertEquals(new File(ConfigAndSettings.strSaveFolder, "outside").getPath() + "/", t.getPhysicalSavePath());
    }
}
