/*
 * Clicks on the transfer table inside a main window: header sorting, the download checkbox in
 * column 1, and the Download again menu item. The stub holds two transfers, and setUp logs in and
 * runs a DownloadThread on the test's own thread. Both transfers are therefore listed in
 * allTransfers and already downloaded when a test starts. row looks up a transfer's current index
 * each time, because sorting reorders the list.
 */
package lannerio.gui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import lannerio.ConfigAndSettings;
import lannerio.StubServer;
import lannerio.data.Transfer;
import lannerio.gui.FMDownloader;
import lannerio.threads.DownloadThread;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FMTableTest {
    private static StubServer stub;
    private static FMDownloader fmDownloader;
    private static FMTable fmTable;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new StubServer();
        // Added out of alphabetical order so the subject sort has an order to change.
        stub.addTransfer("BBB2", "anna@receiver.example", "", "b.txt", "bee");
        stub.addTransfer("AAA1", "anna@receiver.example", "", "a.txt", "ay");
        fmDownloader = StubServer.onEdt(FMDownloader::new);
        fmTable = StubServer.find(fmDownloader, FMTable.class, t -> true);
    }

    /** Logs in and downloads both transfers, as a Start does. */
    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        StubServer.login("anna@receiver.example", "anna-secret");
        // The running flag is set first, as a Start would set it, before the thread runs.
        fmDownloader.setBoolDownloaderThreadRunning(true);
        // run() rather than start(), so the download ends before the test begins.
        new DownloadThread(true).run();
    }

    private static void click(Component c, Rectangle r) throws Exception {
        // The 2-pixel offset puts the click inside the cell or header rather than on its edge.
        StubServer.click(c, r.x + 2, r.y + 2, MouseEvent.BUTTON1);
    }

    private static int row(String strId) {
        // The tests treat the index in allTransfers as the table row. The loop returns -1 when the
        // id is absent.
        for (int i = 0; i < ConfigAndSettings.allTransfers.size(); i++) {
            if (ConfigAndSettings.allTransfers.get(i).id.equals(strId)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void headerClickSortsByTheColumnAndAgainReverses() throws Exception {
        // Column 4 is the subject column. The first click sorts "Subject AAA1" before "Subject
        // BBB2", and a second click reverses the order.
        Rectangle subjectHeader = fmTable.getTableHeader().getHeaderRect(4);
        click(fmTable.getTableHeader(), subjectHeader);
        assertEquals(0, row("AAA1"));
        click(fmTable.getTableHeader(), subjectHeader);
        assertEquals(0, row("BBB2"));
    }

    @Test
    public void checkboxSkipsAndUnskipsWhichDownloadsAgain() throws Exception {
        Transfer t = ConfigAndSettings.allTransfers.get(row("AAA1"));
        // The transfer is taken off the successful list. Once it is unskipped,
        // StubServer.downloaded then waits for a new download rather than seeing the old one.
        ConfigAndSettings.removeUploadFromSuccessfulList(t);
        click(fmTable, fmTable.getCellRect(row("AAA1"), 1, false));
        assertFalse(t.downloadTransfer);
        // The skip is written to the settings file right away, as a SKIP=AAA1 line.
        assertTrue(StubServer.read(System.getProperty("user.home") + "/Filemail/Receiver/settings.ini").contains("SKIP=AAA1"));
        // The progress column (9) renders a JProgressBar whose text reads "skipped".
        assertEquals("skipped", ((javax.swing.JProgressBar) fmTable.prepareRenderer(fmTable.getCellRenderer(row("AAA1"), 9), row("AAA1"), 9)).getString());

        // A second click takes the id off the skip list and is expected to start a new download of
        // the transfer.
        click(fmTable, fmTable.getCellRect(row("AAA1"), 1, false));
        assertFalse(ConfigAndSettings.skippedTransfers.contains("AAA1"));
        assertTrue(StubServer.waitFor(() -> StubServer.downloaded("AAA1")));
    }

    @Test
    public void downloadAgainDeletesTheFolderAndDownloadsAnew() throws Exception {
        Transfer t = ConfigAndSettings.allTransfers.get(row("AAA1"));
        // A file that is not part of the transfer, placed in its save folder.
        File extra = new File(t.getPhysicalSavePath(), "not from the transfer.txt");
        Files.write(extra.toPath(), "x".getBytes());
        // The menu item is used with the timer flag on, as during a Start; the flag is reset at
        // the end.
        fmDownloader.boolTimerRunning = true;
        EventQueue.invokeAndWait(() -> {
            fmTable.setRowSelectionInterval(row("AAA1"), row("AAA1"));
            // The row is selected first because the menu item acts on the selected transfer.
            fmTable.menuItem3.doClick();
        });
        // The folder's contents are already gone when invokeAndWait returns; only the new download
        // is waited for.
        assertFalse(extra.exists());
        assertTrue(StubServer.waitFor(() -> StubServer.downloaded("AAA1")));
        assertTrue(new File(t.getPhysicalSavePath(), "a.txt").exists());
        fmDownloader.boolTimerRunning = false;
    }
}
