package lannerio.data;

import lannerio.ConfigAndSettings;
import lannerio.Util;
import lannerio.communication.ApiTransferFileRegisterDownload;
import lannerio.communication.ApiTransferGet;
import lannerio.communication.HttpDownloader;
import lannerio.gui.FMDownloader;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * A transfer as listed by the server, with its files and the local folder they are saved into;
 * getDetails fills size, files and custom fields from the server before anything is downloaded.
 */
public class Transfer {
    private static final Logger log = Logger.getLogger(Transfer.class);
    /**
     * Transfer id
     */
    public String id;
    /**
     * size of the whole upload
     */
    public long size;
    /**
     * Number of seconds since EPOCH
     */
    public long sentDateUnixTime;
    /**
     * The email from which the transfer was sent
     */
    public String from;
    /**
     * description/Message
     */
    public String message;
    /**
     * Subject
     */
    public String subject;
    /**
     * List of recipients
     */
    public HashSet<String> recipients = new HashSet<>();
    /**
     * List of file fileEntries
     */
    public ArrayList<TransferFile> files;
    /**
     * List of custom fields as defined by user
     */
    public ArrayList<NameValuePair> customfields = new ArrayList<>();
    /**
     * The transfer expire date in UNIX time
     */
    public long expireDateUnixTime;
    /**
     * The transfer expire date as text
     */
    public String expireDate;
    public String zipFileId;
    public String linkToDownloadPage;
    public boolean downloadTransfer = true;
    private NumberFormat formatter = new DecimalFormat("#0.00");
    private DateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd  hh:mm a");
    private Document rawXmlResponse;

    public Transfer() {
        files = new ArrayList<>();
    }

    /**
     * Builds the local folder for this transfer from the configured save format,
     * replacing the placeholders and removing characters not allowed in paths.
     */
    public String getPhysicalSavePath() {
        // Fixed placeholders are matched case-sensitively and replaced before custom fields;
        // message and subject keep only their first 30 characters, so a 45-character subject
        // contributes 30.
        String path = ConfigAndSettings.strSaveFormat.replace("<domain>", Util.getDomainFromEmail(from))
                .replace("<email>", from.replace("..", ""))
                .replace("<datesent>", getDateSentString().replace(":", ""))
                .replace("<description>", message.substring(0, Math.min(message.length(), 30)))
                .replace("<subject>", subject.substring(0, Math.min(subject.length(), 30)))
                .replace("<id>", id)
                .replace("<to>", getRecipients());

        for (NameValuePair cf : customfields) {
            // The label is quoted so it matches literally and case-insensitively; quoteReplacement
            // keeps "$" and "\" in the value from being read as group references.
            path = path.replaceAll("(?i)" + Pattern.quote("<" + cf.getName() + ">"), Matcher.quoteReplacement(cf.getValue()));
        }

        path = path.trim();
        // Runs after every placeholder is filled, so inserted values lose these characters too; an
        // unreplaced "<foo>" is left as the bare text "foo".
        String[] slashCharsToRemove = new String[]{"?", "<", ">", ":", "*", "\"", "|", "\t", "\n", "\r"};
        for (String c : slashCharsToRemove) {
            path = path.replace(c, "");
        }

        //Strip whitespace and dots next to file separators, which may have been introduced
        //when customfields were added to the path
        path = path.replace("..", "").replace(" /", "/").replace(" \\", "\\").replace("\\ ", "\\").replace("/ ", "/")
                .replace("\\.", "\\").replace("/.", "/").replace(".\\", "\\").replace("./", "/");
        // The save folder is joined with "/" even on Windows; the File round trip below turns it
        // into the platform form.
        String p = ConfigAndSettings.strSaveFolder + "/" + path + "/";
        // getPath drops the trailing separator and normalizes separators, so exactly one is
        // appended and the result always ends with a separator.
        p = new File(p).getPath() + File.separatorChar;

        //Remove directory names consisting only of spaces
        String spaceholder = "";
        // Each pass collapses a directory of exactly i spaces, from 1 up to 50; a name of more
        // than 50 spaces stays.
        for (int i = 0; i < 50; i++) {
            spaceholder += " ";
            p = p.replace(File.separatorChar + spaceholder + File.separatorChar, File.separatorChar + "");
        }

        return p;
    }

    public int getNumberOfFiles() {
        return files.size();
    }

    /**
     * Listed transfers report 100 or 0 directly; otherwise bytes received across files as a share
     * of the whole transfer size, e.g. 250 of 1000 gives 25.
     */
    public int getProgress() {
        if (ConfigAndSettings.successTransfers.contains(id)) {
            return 100;
        } else if (ConfigAndSettings.skippedTransfers.contains(id)) {
            return 0;
        }
        long totalDone = 0;
        for (TransferFile tf : files) {
            totalDone += tf.currentlyDownloaded;
        }
        if (totalDone > 0)
            return (int) (((totalDone * 100.0) / size) * 1.0);
        else
            return 0;
    }

    public String getDateSentString() {
        // sentDateUnixTime is in seconds and Date takes milliseconds; the time has no colon, e.g.
        // 14:05 is written 1405.
        return new SimpleDateFormat("yyyy-MM-dd HHmm").format(new Date(this.sentDateUnixTime * 1000));
    }

    @Override
    public String toString() {
        return "[" + id + " " + from + "]";
    }

    public String getRecipients() {
        return Util.hashSetToString(recipients);
    }

    /**
     * Files are replaced on each call, but custom fields are appended without clearing first.
     */
    public void getDetails() {
        FMDownloader.getInstance().setStatusText("Getting details for " + id);
        rawXmlResponse = ApiTransferGet.execute(id);
        Element transferEl = rawXmlResponse.getRootElement().getChild("transfer");

        // parseLong throws if the size element is missing or not a number, which ends getDetails.
        this.size = Long.parseLong(transferEl.getChildText("size"));
        this.zipFileId = transferEl.getChildText("zipfileid");

        files.clear();
        // JDOM returns a raw List here, hence the unchecked cast.
        for (Element fileEl : (List<Element>) transferEl.getChild("files").getChildren()) {
            TransferFile f = new TransferFile();
            f.downloadUrl = fileEl.getChildText("downloadurl");
            f.pathAndFilename = fileEl.getChildText("filename");
            f.id = fileEl.getChildText("fileid");
            f.size = Long.parseLong(fileEl.getChildText("filesize"));

            //A file named after the transfer id with a .zip extension is assumed to be a virtual zip file and is skipped
            boolean addFile = !f.pathAndFilename.toLowerCase().equals(this.id + ".zip");

            if (addFile)
                files.add(f);
        }

        // Custom fields must be read before the folder check below, since getPhysicalSavePath
        // inserts them into the path.
        Element customFieldsEl = transferEl.getChild("customfields");
        if (customFieldsEl != null) {
            for (Element cfEl : (List<Element>) customFieldsEl.getChildren()) {
                NameValuePair nvp = new NameValuePair(cfEl.getChildText("label"), cfEl.getChildText("value"));
                customfields.add(nvp);
            }
        }

        //Only keep files that resolve to a location inside the save folder of this transfer
        Iterator<TransferFile> it = files.iterator();
        // Removal goes through the iterator so the list can shrink while it is being walked.
        while (it.hasNext()) {
            TransferFile f = it.next();
            if (!isInsideSaveFolder(f)) {
                log.warn("Skipping file with path outside the save folder in transfer " + id + ": " + f.pathAndFilename);
                it.remove();
            }
        }
    }

    /**
     * Both paths are made absolute and normalized, so ".." in a file name is resolved before the
     * prefix test; startsWith compares whole path elements, so "/save/ab" is not inside "/save/a".
     * A path the platform rejects counts as outside.
     */
    private boolean isInsideSaveFolder(TransferFile f) {
        try {
            Path base = Paths.get(getPhysicalSavePath()).toAbsolutePath().normalize();
            Path target = Paths.get(f.getPath() + f.getFilename()).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Both lists are cleared first so getProgress does not report an earlier result while this run
     * is in progress.
     */
    public void downloadFromServer() {


        //Remove from skip list
        ConfigAndSettings.removeUploadFromSkipList(this);

        //Remove from successful list
        ConfigAndSettings.removeUploadFromSuccessfulList(this);

        //Get details
        getDetails();

        //Get individual files
        boolean boolAllFilesDownloaded = true;
        for (TransferFile tf : files) {
            // Checked before each file; a file already downloading sees the same flag through
            // abortDownload.
            if (!downloadTransfer) {
                break;
            }
            HttpDownloader htd = new HttpDownloader();
            FMDownloader.getInstance().showActivityProgressbar(true);

            //Download the current file
            HttpDownloader.DownloadResult result = htd.Download(tf, false);
            // Once any file fails this stays false; with no files it stays true.
            boolAllFilesDownloaded &= result == HttpDownloader.DownloadResult.OK_DOWNLOADED || result == HttpDownloader.DownloadResult.OK_SKIPPED;
        }

        //Add a small info file
        try {
            // Written whether or not the files succeeded or the run was stopped; a failure here is
            // only logged.
            Util.writeStringToFile("<html><body><script type='text/javascript'>window.location.href = 'https://www.filemail.com/d/" + id + " ';</script></body></html>", getPhysicalSavePath() + "/#FilemailTransferSummary.html");
        } catch (Exception e) {
            log.error("Error writing info file for transfer " + id, e);
        }

        //Add to success list
        if (downloadTransfer && boolAllFilesDownloaded) {
            // Recorded as successful only when not stopped and every file was downloaded or
            // skipped.
            ConfigAndSettings.addUploadToSuccessfulList(this);
            FMDownloader.getInstance().setStatusText("");
        }

        FMDownloader.getInstance().showActivityProgressbar(false);

        //Register the download
        if (zipFileId != null)
            ApiTransferFileRegisterDownload.execute(zipFileId);
    }

    /**
     * Not static, because the save path and the stop flag belong to the enclosing transfer.
     */
    public class TransferFile {
        public String id;
        public long size;
        public String pathAndFilename;
        public String downloadUrl;
        public long currentlyDownloaded = 0;

        /**
         * Only "/" separates folders in server names: "docs/a/b.txt" gives the save path plus
         * "docs/a/" and filename "b.txt"; a name without "/" goes straight into the save path.
         */
        public String getPath() {
            int loc = pathAndFilename.lastIndexOf("/");
            if (loc != -1)
                return getPhysicalSavePath() + pathAndFilename.substring(0, loc + 1);
            else
                return getPhysicalSavePath();
        }

        public String getFilename() {
            int loc = pathAndFilename.lastIndexOf("/");
            if (loc != -1)
                return pathAndFilename.substring(loc + 1);
            else
                return pathAndFilename;
        }

        public boolean abortDownload() {
            return !downloadTransfer;
        }
    }
}
