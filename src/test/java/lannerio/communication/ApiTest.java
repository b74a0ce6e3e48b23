/*
 * Tests the login, report and log-window calls against one stub server process that is started
 * once for the whole class. Each test begins with StubServer.reset, which clears the token, the
 * transfer lists and the save folder left by an earlier test. The stub and its two users stay up
 * for every test.
 */
package lannerio.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import lannerio.ConfigAndSettings;
import lannerio.StubServer;
import lannerio.gui.FMDownloader;
import lannerio.logger.FmLog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApiTest {
    /**
     * The constructor writes the stub's url into ConfigAndSettings.server, so every API call below
     * goes to this process.
     */
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new StubServer();
    }

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
    }

    @Test
    public void loginSetsTokenAndAdminFlag() {
        StubServer.login("boss@receiver.example", "boss-secret");
        // Kept so the next login can show that it replaces the token rather than keeping boss's.
        String strBossToken = ConfigAndSettings.strLoginToken;
        assertTrue(ConfigAndSettings.boolAdmin);

        StubServer.login("anna@receiver.example", "anna-secret");
        // A non-admin login must clear the flag again; it is not enough that an admin login sets
        // it.
        assertFalse(ConfigAndSettings.boolAdmin);
        assertNotEquals(strBossToken, ConfigAndSettings.strLoginToken);
    }

    @Test
    public void loginFailsOnWrongPasswordAndOnAnswersThatAreNotTheApis() {
        try {
            ApiAuthenticationLogin.execute("anna@receiver.example", "wrong");
            fail();
        } catch (FilemailApiException e) {
            assertEquals(FilemailApiException.ErrorCode_WrongUsernamePassword, e.errorcode);
        }

        // The stub gives no API reply at this path, so login gets an answer it cannot use. The
        // finally block puts the url back so later tests reach the stub again.
        ConfigAndSettings.server = stub.url + "/nothing";
        try {
            ApiAuthenticationLogin.execute("anna@receiver.example", "anna-secret");
            fail();
        } catch (FilemailApiException e) {
            assertTrue(e.errormessage, e.errormessage.contains("Invalid response"));
        } finally {
            ConfigAndSettings.server = stub.url;
        }
    }

    @Test
    public void versionLabelShowsTheLogAndReportSendsItWithTheMessage() throws Exception {
        StubServer.login("anna@receiver.example", "anna-secret");
        FMDownloader fmDownloader = StubServer.onEdt(FMDownloader::new);
        JLabel jlVersion = fmDownloader.getVersionLabel();
        StubServer.click(jlVersion, 1, 1, MouseEvent.BUTTON1);
        // The first FmLog among all frames; get() fails the test if clicking the label opened
        // none.
        FmLog fmLog = (FmLog) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof FmLog).findFirst().get();
        assertTrue(fmLog.isVisible());
        // The api/user/get call made by the login must already appear in the log window's text.
        assertTrue(StubServer.find(fmLog, JTextArea.class, t -> true).getText().contains("api/user/get"));

        ApiReport.execute("The files did not arrive");
        // printed waits up to ten seconds for the stub's output. A single printed report line must
        // carry both the message and the log text.
        String strLine = stub.printed("report user=anna@receiver.example");
        assertTrue(strLine.contains("The files did not arrive"));
        assertTrue(strLine.contains("api/user/get"));
    }
}
