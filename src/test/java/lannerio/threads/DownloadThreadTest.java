/*
 * Runs DownloadThread against a stub with three transfers: NOTES1 for anna with a nested file,
 * SKIPME for anna and boss, and BOSSMEMO for boss only. Each test resets the static state and logs
 * in as anna. download() then runs the thread on the test's own thread, so the list and files are
 * in place when it returns. The tests cover listing, skipping, resuming partial files, stopping
 * midway, Range answers from a small server of the test's own, an admin's get-all option, API
 * errors, and the Start, Refresh and Stop buttons. The thread fills
 * ConfigAndSettings.allTransfers, which ids and transfer read.
 */
package lannerio.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JTextField;

import lannerio.ConfigAndSettings;
import lannerio.StubServer;
import lannerio.communication.HttpDownloader;
import lannerio.data.Transfer;
import lannerio.gui.FMDownloader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadThreadTest {
    private static StubServer stub;
    private static FMDownloader fmDownloader;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new StubServer();
        // Files come in name and content pairs; figures/revenue.csv adds a subfolder.
        stub.addTransfer("NOTES1", "anna@receiver.example", "", "notes.txt", "Notes for the quarter\n", "figures/revenue.csv", "month,revenue\n");
        stub.addTransfer("SKIPME", "anna@receiver.example,boss@receiver.example", "", "skipped.txt", "not wanted");
        stub.addTransfer("BOSSMEMO", "boss@receiver.example", "", "memo.txt", "memo");
        fmDownloader = StubServer.onEdt(FMDownloader::new);
    }

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        StubServer.login("anna@receiver.example", "anna-secret");
    }

    /** Runs the thread as FMDownloader.startDownloadThread does, here on the test's thread. */
    private static void download() {
        // The running flag must be true before run(). With it false, the stopped-file test shows a
        // download ending before the file is complete.
        fmDownloader.setBoolDownloaderThreadRunning(true);
        new DownloadThread(true).run();
    }

    private static List<String> ids() {
        return ConfigAndSettings.allTransfers.stream().map(t -> t.id).collect(Collectors.toList());
    }

    private static Transfer transfer(String strId) {
        // get() fails the test if the id is not listed.
        return ConfigAndSettings.allTransfers.stream().filter(t -> t.id.equals(strId)).findFirst().get();
    }

    @Test
    public void freshListIsDownloadedSummarizedRegisteredAndSkipsTheSkipped() throws Exception {
        // The id is added to the skip list before the download, so the thread has to honour it.
        ConfigAndSettings.skippedTransfers.add("SKIPME");
        download();

        assertTrue(ids().contains("NOTES1") && ids().contains("SKIPME"));
        // BOSSMEMO is addressed only to boss, so anna's list lacks it.
        assertFalse(ids().contains("BOSSMEMO"));
        String strFolder = ConfigAndSettings.strSaveFolder + "/NOTES1/";
        assertEquals("Notes for the quarter\n", StubServer.read(strFolder + "notes.txt"));
        assertEquals("month,revenue\n", StubServer.read(strFolder + "figures/revenue.csv"));
        // A summary page is written beside the transfer's files.
        assertTrue(new File(strFolder + "#FilemailTransferSummary.html").exists());
        assertEquals(100, transfer("NOTES1").getProgress());
        // The list is cleared and reloaded from the file, which shows that the success list was
        // saved and is not only held in memory.
        ConfigAndSettings.successTransfers.clear();
        ConfigAndSettings.loadSettings();
        assertTrue(ConfigAndSettings.successTransfers.contains("NOTES1"));
        // The stub prints one registerdownload line for each reported transfer, and the fileid
        // ends in a slash.
        assertNotNull(stub.printed("registerdownload user=anna@receiver.example fileid=NOTES1/"));

        assertFalse(transfer("SKIPME").downloadTransfer);
        assertFalse(new File(ConfigAndSettings.strSaveFolder + "/SKIPME").exists());
        assertFalse(ConfigAndSettings.successTransfers.contains("SKIPME"));
        // The thread clears the running flag when it ends.
        assertFalse(fmDownloader.getBoolDownloaderThreadRunning());
    }

    @Test
    public void partialFileIsCompletedAndCompleteFileIsKept() throws Exception {
        String strFolder = ConfigAndSettings.strSaveFolder + "/NOTES1/";
        new File(strFolder + "figures").mkdirs();
        // notes.txt is 5 bytes, shorter than the server's 22, so it is resumed from offset 5:
        // "XXXXX" plus " for the quarter\n". revenue.csv is already the full 14 bytes, so its
        // differing content is kept untouched.
        Files.write(Paths.get(strFolder + "notes.txt"), "XXXXX".getBytes());
        Files.write(Paths.get(strFolder + "figures/revenue.csv"), "MONTH,REVENUE\n".getBytes());
        download();

        assertEquals("XXXXX for the quarter\n", StubServer.read(strFolder + "notes.txt"));
        assertEquals("MONTH,REVENUE\n", StubServer.read(strFolder + "figures/revenue.csv"));
    }

    @Test
    public void stoppedFileIsNotMarkedDoneAndIsResumedOnTheNextStart() throws Exception {
        // 20000 x characters plus "end", 20003 in all.
        String strContent = new String(new char[20000]).replace('\0', 'x') + "end";
        stub.addTransfer("BIGFILE", "anna@receiver.example", "", "big.txt", strContent);
        // With the flag false, the listing still runs and BIGFILE gets listed. The file download
        // that follows stops before the end.
        fmDownloader.setBoolDownloaderThreadRunning(false);
        new DownloadThread(true).run();
        transfer("BIGFILE").downloadFromServer();

        String strFile = ConfigAndSettings.strSaveFolder + "/BIGFILE/big.txt";
        assertFalse(ConfigAndSettings.successTransfers.contains("BIGFILE"));
        assertTrue(new File(strFile).length() < strContent.length());
        assertTrue(transfer("BIGFILE").getProgress() < 100);

        // A normal run resumes the part already written and completes the file.
        download();
        assertEquals(strContent, StubServer.read(strFile));
        assertTrue(ConfigAndSettings.successTransfers.contains("BIGFILE"));
    }

    @Test
    public void resumeIsNotWrittenAtTheOldOffsetWhenTheServerIgnoresTheRangeOrCannotSatisfyIt() throws Exception {
        download();
        Transfer.TransferFile tf = transfer("NOTES1").files.get(0);
        String strFile = tf.getPath() + tf.getFilename();
        String strWhole = StubServer.read(strFile);
        // A test server on a free port. /whole answers 200 with the full text whatever Range is
        // asked for; any other path answers 416 with an HTML body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean boolWhole = ex.getRequestURI().getPath().equals("/whole");
            byte[] b = (boolWhole ? strWhole : "<html>Range Not Satisfiable</html>").getBytes();
            ex.sendResponseHeaders(boolWhole ? 200 : 416, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String strBase = "http://127.0.0.1:" + server.getAddress().getPort();
        fmDownloader.setBoolDownloaderThreadRunning(true);

        // The file is cut to 5 bytes, so the downloader will ask to resume from offset 5.
        Files.write(Paths.get(strFile), strWhole.substring(0, 5).getBytes());
        tf.downloadUrl = strBase + "/whole?";
        // A 200 carries the whole body. The file must be rewritten from the start, not given the
        // whole text appended after the 5 kept bytes.
        assertEquals(HttpDownloader.DownloadResult.OK_DOWNLOADED, new HttpDownloader().Download(tf, false));
        assertEquals(strWhole, StubServer.read(strFile));

        tf.downloadUrl = strBase + "/unsatisfiable?";
        // A 416 is reported as OK_SKIPPED, and its HTML body must not be written into the file.
        assertEquals(HttpDownloader.DownloadResult.OK_SKIPPED, new HttpDownloader().Download(tf, false));
        assertEquals(strWhole, StubServer.read(strFile));
        fmDownloader.setBoolDownloaderThreadRunning(false);
        server.stop(0);
    }

    @Test
    public void adminGetsOtherUsersTransfersOnlyWhenAskedFor() throws Exception {
        // The second login replaces anna's token with boss's.
        StubServer.login("boss@receiver.example", "boss-secret");
        download();
        assertTrue(ids().contains("BOSSMEMO"));
        // Without get-all, an admin gets only his own transfers.
        assertFalse(ids().contains("NOTES1"));

        ConfigAndSettings.boolGetall = true;
        download();
        assertTrue(ids().contains("NOTES1"));
    }

    @Test
    public void apiErrorIsShownInTheStatusAndEndsTheThread() throws Exception {
        // A token the stub does not know, so the listing call fails.
        ConfigAndSettings.strLoginToken = "expired";
        download();

        // waitFor is used because the status field may be updated later on the event thread. The
        // status must start with the stub's error text.
        assertNotNull(StubServer.waitFor(() -> StubServer.find(fmDownloader, JTextField.class, t -> t.getText().startsWith("Error: Not logged in"))));
        assertTrue(ConfigAndSettings.allTransfers.isEmpty());
        assertFalse(fmDownloader.getBoolDownloaderThreadRunning());
    }

    @Test
    public void startDownloadsRefreshChecksNowAndStopStops() throws Exception {
        // Called on the event thread, as a click on Start would call it.
        StubServer.onEdt(() -> {
            fmDownloader.startStopDownloader();
            return null;
        });
        assertTrue(StubServer.waitFor(() -> StubServer.downloaded("NOTES1")));

        // Added after the first run, so only a fresh check can find it; Refresh must check at once
        // rather than wait for the timer.
        stub.addTransfer("LATER", "anna@receiver.example", "", "later.txt", "sent later");
        JButton btnRefresh = StubServer.find(fmDownloader, JButton.class, b -> b.getText().equals("Refresh"));
        StubServer.onEdt(() -> {
            btnRefresh.doClick();
            return null;
        });
        assertTrue(StubServer.waitFor(() -> StubServer.downloaded("LATER")));

        // The same button, which reads Stop while downloading is running.
        JButton btnStart = StubServer.find(fmDownloader, JButton.class, b -> b.getText().equals("Stop"));
        StubServer.onEdt(() -> {
            btnStart.doClick();
            return null;
        });
        // Stopping clears the timer flag and sets the button back to Start.
        assertFalse(fmDownloader.boolTimerRunning);
        assertEquals("Start", btnStart.getText());
    }
}
