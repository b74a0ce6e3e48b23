/*
 * Starts the program through LoginForm.main with different arguments and checks which windows
 * appear and what gets saved. The cases are: -help, which only prints usage; a login through the
 * form with a wrong and then a right password; a remembered password that downloads on its own;
 * -service with a settings.ini in the working folder; and closing or logging out. setUp resets the
 * static settings and disposes every frame, so visibleFrame only finds windows the current test
 * opened. The program's System.exit calls are turned into a SecurityException that the test
 * catches.
 */
package lannerio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import lannerio.ConfigAndSettings;
import lannerio.StubServer;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginFormTest {
    /**
     * One stub process for the class, holding a single transfer NOTES1 for anna.
     */
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new StubServer();
        stub.addTransfer("NOTES1", "anna@receiver.example", "", "notes.txt", "Notes for the quarter\n");
    }

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        // firstTime is set so a login counts as a first run, which the login test expects to open
        // the settings window. The cleared username and password keep a remembered login from an
        // earlier test out.
        ConfigAndSettings.isService = false;
        ConfigAndSettings.help = false;
        ConfigAndSettings.firstTime = true;
        ConfigAndSettings.strUsername = null;
        ConfigAndSettings.strUserPassword = null;
        // Disposing on the event thread hides every frame. Frame.getFrames can still list disposed
        // frames, which is why visibleFrame filters on isVisible.
        EventQueue.invokeAndWait(() -> Arrays.stream(Frame.getFrames()).forEach(Frame::dispose));
    }

    private static <T extends Frame> T visibleFrame(Class<T> type) throws Exception {
        // Polls for up to ten seconds because main shows its windows later on the event thread. It
        // returns null if no frame of the type becomes visible.
        return StubServer.waitFor(() -> Arrays.stream(Frame.getFrames()).filter(f -> type.isInstance(f) && f.isVisible()).map(type::cast).findFirst().orElse(null));
    }

    /** The main window after anna logged in with "Remember me". */
    private static FMDownloader windowOfAnnaWhoIsRemembered() throws Exception {
        // Fills the static fields as a remembered login would leave them, then builds the main
        // window on the event thread.
        ConfigAndSettings.strUsername = "anna@receiver.example";
        ConfigAndSettings.strUserPassword = "anna-secret";
        ConfigAndSettings.boolRememberPassword = true;
        return StubServer.onEdt(FMDownloader::new);
    }

    private static void click(JButton button) throws Exception {
        // invokeAndWait returns once the button's listeners have run. Work they start may finish
        // later, so callers follow it with waitFor.
        EventQueue.invokeAndWait(button::doClick);
    }

    @Test
    public void helpPrintsTheUsageAndOpensNoWindow() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so the usage text is in captured before it is read.
        System.setOut(new PrintStream(captured, true));
        try {
            LoginForm.main(new String[] { "-help" });
            // This empty task runs only after the events main queued, so any window main opened
            // would already be shown by the check below.
            EventQueue.invokeAndWait(() -> { });
        } finally {
            // System.out is restored even if main throws.
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("Logs to console"));
        assertTrue(Arrays.stream(Frame.getFrames()).noneMatch(Frame::isVisible));
    }

    @Test
    public void logInThroughTheWindowWithItsLinksAndFirstRunSettings() throws Exception {
        // The fake xdg-open appends each opened link to the returned file, so the test can read
        // which address a click opened.
        Path opened = StubServer.fakeXdgOpen();
        // -console is expected to add a ConsoleAppender to the root logger, which the next
        // assertion checks. -server points the program at the stub.
        LoginForm.main(new String[] { "-console", "-server", stub.url });
        LoginForm loginForm = visibleFrame(LoginForm.class);
        assertTrue(Collections.list(Logger.getRootLogger().getAllAppenders()).stream().anyMatch(a -> a instanceof ConsoleAppender));

        JLabel jlLink = StubServer.find(loginForm, JLabel.class, l -> "jlLink".equals(l.getName()));
        StubServer.click(jlLink, 1, 1, MouseEvent.BUTTON1);
        // The link target is built from the configured server, stub.url plus #plansAndPricing.
        // waitFor is needed because the opener runs as a separate process.
        assertNotNull(StubServer.waitFor(() -> Files.readAllLines(opened).contains(stub.url + "#plansAndPricing")));

        JTextField jtfEmail = StubServer.find(loginForm, JTextField.class, t -> "jtfEmail".equals(t.getName()));
        // The form has one password field, so any match will do.
        JPasswordField jpPassword = StubServer.find(loginForm, JPasswordField.class, t -> true);
        JButton btnLogin = StubServer.find(loginForm, JButton.class, b -> b.getText().equals("Log in"));
        EventQueue.invokeAndWait(() -> {
            jtfEmail.setText("anna@receiver.example");
            jpPassword.setText("wrong");
        });
        click(btnLogin);
        // Waiting for both the new link text and a re-enabled button shows that the failed attempt
        // has ended.
        assertTrue(StubServer.waitFor(() -> jlLink.getText().equals("Ops... did you forget your password?") && btnLogin.isEnabled()));
        assertEquals(Color.RED, jlLink.getForeground());
        // After the failure, the same label opens the forgot-password address instead.
        StubServer.click(jlLink, 1, 1, MouseEvent.BUTTON1);
        assertNotNull(StubServer.waitFor(() -> Files.readAllLines(opened).contains(stub.url + "?forgotpassword")));

        EventQueue.invokeAndWait(() -> jpPassword.setText("anna-secret"));
        click(btnLogin);
        // The right password opens the main window. Because firstTime is true, the settings window
        // opens too, and the login form is then disposed.
        assertNotNull(visibleFrame(FMDownloader.class));
        assertNotNull(visibleFrame(FMSettingsGui.class));
        assertTrue(StubServer.waitFor(() -> !loginForm.isDisplayable()));
    }

    @Test
    public void rememberedPasswordLogsInAndStartsByItself() throws Exception {
        FMDownloader before = windowOfAnnaWhoIsRemembered();
        // This saves anna with the remembered password into settings.ini under user.home, where
        // main reads it back.
        ConfigAndSettings.saveSettings();

        LoginForm.main(new String[] { "-server", stub.url });
        // main must open a main window of its own, not reuse the one built here.
        assertNotEquals(before, visibleFrame(FMDownloader.class));
        // Without any click, the download runs to the end. With the reset format <id>, the files
        // land in <save folder>/NOTES1.
        assertTrue(StubServer.waitFor(() -> StubServer.downloaded("NOTES1")));
        assertTrue(new File(ConfigAndSettings.strSaveFolder + "/NOTES1/notes.txt").exists());
    }

    @Test
    public void serviceUsesLocalSettingsShowsNoWindowAndKeepsDownloading() throws Exception {
        // A relative path, so the file lands in the working folder, which is the file the -service
        // run is expected to read. SAVEFORMAT <email>/<id> puts each transfer under its sender's
        // address.
        Path settings = Paths.get("settings.ini");
        Files.write(settings, ("USEREMAIL=anna@receiver.example\nUSERPASSWORD=anna-secret\nFOLDERPATH="
                + ConfigAndSettings.strSaveFolder + "\nSAVEFORMAT=<email>/<id>\n").getBytes());
        try {
            LoginForm.main(new String[] { "-service", "-server", stub.url });
            assertTrue(StubServer.waitFor(() -> StubServer.downloaded("NOTES1")));
            assertTrue(new File(ConfigAndSettings.strSaveFolder + "/carl@sender.example/NOTES1/notes.txt").exists());
            // After a short wait the timer must still be running, showing that the service keeps
            // checking after the first download.
            Thread.sleep(1500);
            assertTrue(FMDownloader.getInstance().boolTimerRunning);
            assertTrue(Arrays.stream(Frame.getFrames()).noneMatch(Frame::isVisible));
            // The local file must still hold the password exactly as the test wrote it.
            assertTrue(StubServer.read("settings.ini").contains("USERPASSWORD=anna-secret"));
        } finally {
            // Deleted even on failure, so later tests do not pick up these service settings.
            Files.delete(settings);
        }
    }

    @Test
    public void closingSavesThePositionAndLogOutForgetsThePassword() throws Exception {
        FMDownloader fmDownloader = windowOfAnnaWhoIsRemembered();
        String strSettings = System.getProperty("user.home") + "/Filemail/Receiver/settings.ini";
        // This manager permits everything except exit. The program's System.exit then throws a
        // SecurityException on the event thread instead of ending the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            exitBlocked(() -> {
                // The position is set before closing so the saved x and y can be checked.
                fmDownloader.setLocation(123, 45);
                fmDownloader.dispatchEvent(new WindowEvent(fmDownloader, WindowEvent.WINDOW_CLOSING));
            });
            String strSaved = StubServer.read(strSettings);
            // Closing with "Remember me" keeps the USERPASSWORD entry.
            assertTrue(strSaved.contains("x=123") && strSaved.contains("y=45") && strSaved.contains("USERPASSWORD="));

            JButton btnLogOut = StubServer.find(fmDownloader, JButton.class, b -> b.getText().equals("Log out and Quit"));
            // Log out and Quit also exits. Afterwards the settings must have no USERPASSWORD key
            // at all.
            exitBlocked(btnLogOut::doClick);
            assertFalse(StubServer.read(strSettings).contains("USERPASSWORD"));
        } finally {
            // The manager is removed even on failure, so exit works again after this test.
            System.setSecurityManager(null);
        }
    }

    /** Runs r on the event thread, where it ends in System.exit, which the test's security manager refuses. */
    private static void exitBlocked(Runnable r) throws Exception {
        try {
            // invokeAndWait wraps an exception thrown on the event thread in an
            // InvocationTargetException. Its cause must be the SecurityException raised by
            // checkExit.
            EventQueue.invokeAndWait(r);
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof SecurityException);
            return;
        }
        // Reaching this line means r returned normally, so no exit was attempted.
        throw new AssertionError("the program did not quit");
    }
}
