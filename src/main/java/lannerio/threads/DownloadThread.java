/*
 * Runs on its own thread to sync received transfers and download them. When asked for a fresh
 * list, it fetches the received-transfer XML and merges new entries into the shared
 * ConfigAndSettings.allTransfers. It then downloads each transfer marked for download and not yet
 * in successTransfers, stopping once FMDownloader's running flag is cleared. The finally block
 * always resets that flag, hides the progress bar and refreshes the table.
 */
package lannerio.threads;

import lannerio.ConfigAndSettings;
import lannerio.Util;
import lannerio.communication.ApiTransferReceivedGet;
import lannerio.communication.FilemailApiException;
import lannerio.data.Transfer;
import lannerio.gui.FMDownloader;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Gets the list of received transfers and downloads those not yet downloaded or skipped.
 */
public class DownloadThread implements Runnable {
    private static final Logger log = Logger.getLogger(DownloadThread.class);

    private boolean boolGetFreshDownloadList;

    public DownloadThread(boolean getFreshDownloadList) {
        boolGetFreshDownloadList = getFreshDownloadList;
    }

    public void run() {
        FMDownloader fmDownloader = FMDownloader.getInstance();
        try {
            if (boolGetFreshDownloadList) {
                // This expects the root to hold a "transfers" element whose children are
                // "transfer" elements.
                Element transfersEl = ApiTransferReceivedGet.execute().getRootElement().getChild("transfers");
                // The cast is needed because JDOM's getChildren returns a raw List.
                for (Element transferEl : (List<Element>) transfersEl.getChildren("transfer")) {
                    addTransfer(transferEl);
                }
                // The table is refreshed right after the merge, before downloads begin.
                fmDownloader.UpdateTransferTable();
            }

            // Iterating over a copy means changes to allTransfers during downloads cannot break
            // the loop.
            for (Transfer transfer : new ArrayList<Transfer>(ConfigAndSettings.allTransfers)) {
                // The flag is checked only between transfers, so a stop request lets the current
                // download finish.
                if (!fmDownloader.getBoolDownloaderThreadRunning()) {
                    break;
                }
                if (transfer.downloadTransfer && !ConfigAndSettings.successTransfers.contains(transfer.id)) {
                    transfer.downloadFromServer();
                }
            }
        } catch (FilemailApiException e) {
            log.error("Error getting or downloading transfers", e);
            // The status line shows the server's error message.
            fmDownloader.setStatusText("Error: " + e.errormessage);
        } finally {
            // This runs even for unchecked exceptions, so the running flag and progress bar are
            // always reset.
            fmDownloader.setBoolDownloaderThreadRunning(false);
            fmDownloader.showActivityProgressbar(false);
            fmDownloader.UpdateTransferTable();
        }
    }

    /**
     * Adds a transfer of the received list to allTransfers, unless it is there already.
     */
    private void addTransfer(Element transferEl) {
        String strId = transferEl.getChildText("transferid");
        // A linear scan by id means an existing entry, including its downloadTransfer choice, is
        // kept untouched.
        for (Transfer t : ConfigAndSettings.allTransfers) {
            if (t.id.equals(strId)) {
                return;
            }
        }

        Transfer transfer = new Transfer();
        transfer.id = strId;
        transfer.from = transferEl.getChildText("from");
        // The "to" field is a comma list, stored as a set of recipients.
        transfer.recipients = Util.stringToHashSet(transferEl.getChildText("to"));
        transfer.subject = transferEl.getChildText("subject");
        transfer.message = transferEl.getChildText("message");
        // A missing or non-numeric sentdate throws NumberFormatException, which passes the
        // FilemailApiException catch and goes straight to finally.
        transfer.sentDateUnixTime = Long.parseLong(transferEl.getChildText("sentdate"));
        transfer.linkToDownloadPage = transferEl.getChildText("url");
        // Ids the user skipped earlier start with download turned off.
        transfer.downloadTransfer = !ConfigAndSettings.skippedTransfers.contains(strId);
        ConfigAndSettings.allTransfers.add(transfer);
    }
}
