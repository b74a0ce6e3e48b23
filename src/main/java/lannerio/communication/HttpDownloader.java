/*
 * Downloads one transfer file to disk over HTTP, resuming from the length of any partial file
 * already there. Download sends a GET with a Range header, checks the status and Content-Length,
 * then copies the body in 4096-byte blocks into a RandomAccessFile at the resume offset. At most
 * every half second it updates the file's progress field and the FMDownloader status text with
 * speed and remaining time. It stops early with ABORTED when the downloader thread flag is cleared
 * or the file asks to abort. Any exception triggers one recursive retry.
 */
package lannerio.communication;

import lannerio.Util;
import lannerio.data.Transfer;
import lannerio.gui.FMDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

public class HttpDownloader
{

	private static final Logger log	= Logger.getLogger(HttpDownloader.class);

	/**
	 * OK_SKIPPED means nothing had to be fetched because the file on disk was already complete.
	 */
	public enum DownloadResult
	{
		OK_DOWNLOADED, OK_SKIPPED, TIMEOUT, ERROR, ABORTED
	}

	/**
	 * A call with retry false may retry once; the retry call passes true and returns TIMEOUT or
	 * ERROR if it fails again.
	 */
	public DownloadResult Download(Transfer.TransferFile dlfile, boolean retry)
	{
		String strFilename = dlfile.getPath() + File.separatorChar + dlfile.getFilename();
		long lastexisting = 0;
		long total = 0;
		BufferedInputStream bis = null;
		RandomAccessFile out = null;
		HttpMethod getMethod = null;

		try
		{
			log.info("Downloading " + dlfile.pathAndFilename + " to " + strFilename + ". Url: " + dlfile.downloadUrl);
			FMDownloader.getInstance().setStatusText("Downloading " + dlfile.pathAndFilename + " to " + strFilename);

			// check if file exists...
			String strPath = dlfile.getPath();
			(new File(strPath)).mkdirs();
			// An existing file's length becomes the resume offset; a missing file starts at zero.
			File file = new File(strFilename);
			if (file.exists())
			{
				lastexisting = file.length();
			}

			// open url
			HttpClient client = new HttpClient();
			getMethod = new GetMethod(dlfile.downloadUrl + "&skipreg=true");
			// A read that stalls for 20 seconds throws SocketTimeoutException, which goes to the
			// retry path below.
			getMethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(20000));

			if (lastexisting > 0)
			{
				// For example, 1000 bytes on disk gives "bytes=1000-", asking only for the rest.
				getMethod.addRequestHeader("Range", "bytes=" + lastexisting + "-");
			}
			// Only a 200, a 206, or a 416 whose existing length equals dlfile.size get past the
			// checks below.
			int iStatus = client.executeMethod(getMethod);

			// A server that ignores the range sends the whole file: write it from the start
			if (iStatus == HttpStatus.SC_OK)
				lastexisting = 0;
			// A range that starts at the end of the file cannot be satisfied: the file is complete
			else if (iStatus == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE && lastexisting == dlfile.size)
				return DownloadResult.OK_SKIPPED;
			else if (iStatus != HttpStatus.SC_PARTIAL_CONTENT)
				return DownloadResult.ERROR;

			// Without Content-Length the expected total cannot be computed, so the download is
			// reported as an error.
			Header h = getMethod.getResponseHeader("Content-Length");
			if (h == null)
				return DownloadResult.ERROR;

			String len = h.getValue();
			// Content-Length covers only the bytes sent, so the offset is added back: 1000 on disk
			// plus a 206 of 4000 gives 5000, while after a 200 the offset is 0 and total is the
			// full length. Total equals the offset only when the body is empty.
			total = Long.parseLong(len) + lastexisting;

			// Is complete already?
			if (lastexisting == total)
			{
				return DownloadResult.OK_SKIPPED;
			}

			bis = new BufferedInputStream(getMethod.getResponseBodyAsStream());

			// Mode "rw" opens without truncating, so the seek below places new bytes after those
			// already kept.
			out = new RandomAccessFile(file, "rw");

			out.seek(lastexisting);

			// Prepare downloading!
			int size = 4096;
			// currentdownloaded counts all bytes on disk, for progress and remaining time, while
			// loopdownloaded counts only this session's bytes, for speed.
			long lastsize = lastexisting;
			long downloadstarttime = new Date().getTime();
			long currentdownloaded = lastsize;

			byte[] buf = new byte[size];
			int i = bis.read(buf, 0, size);

			long loopdownloaded = 0;

			double speed = 0;
			String desc = "";
			String speedText = "";
			long lastupdate = 0;
			// The loop ends when read returns -1 at the end of the stream.
			while (i > 0)
			{
				out.write(buf, 0, i);
				currentdownloaded += i;
				loopdownloaded += i;
				i = bis.read(buf, 0, size);

				// Update statusbar every .5 seconds
				if (lastupdate + 500 < new Date().getTime())
				{
					lastupdate = new Date().getTime();
					try
					{
						dlfile.currentlyDownloaded = currentdownloaded;

						if (loopdownloaded > 0 && new Date().getTime() - downloadstarttime > 0)
						{
							// Speed is in KB/s over the whole session: 2,048,000 bytes after 2
							// seconds gives 2000 KB / 2 s = 1000 KB/s.
							speed = loopdownloaded * 1.0 / 1024 / ((new Date().getTime() - downloadstarttime) / 1000.0) * 1.0;
						}
						else
						{
							speed = 0;
						}

						if (speed > 1000)
						{

							// Above 1000 KB/s the speed is shown in MB: 2048 KB/s shows as 2 MB/s
							// and 16 MBit/s.
							speedText = (Util.mbFormat(speed / 1024)) + " MB/s  |  " + Util.mbFormat((speed / 1024) * 8) + " MBit/s";
						}
						else
						{
							speedText = (Util.mbFormat(speed)) + " KB/s  |  " + Util.mbFormat(speed * 8) + " KBit/s";
						}

						if (speed > 0)
						{
							// Remaining seconds are the KB left divided by speed: 5000 KB left at
							// 1000 KB/s gives 5 seconds for Util.secondsToTime.
							desc = "Downloading " + dlfile.getFilename() + "  |  " + speedText + "  |  " + Util.secondsToTime(((total - currentdownloaded) / 1024.0) / speed);
						}
						else
						{
							desc = "Downloading " + dlfile.getFilename();
						}

						FMDownloader.getInstance().setStatusText(desc);
						FMDownloader.getInstance().invalidate();
					}
					catch (ArithmeticException e)
					{
						log.debug(e.toString());
					}
				}

				// This check runs after every block, not only on status updates, so a stop request
				// ends the transfer quickly.
				if (!FMDownloader.getInstance().getBoolDownloaderThreadRunning())
				{
					getMethod.abort();
					return DownloadResult.ABORTED;
				}

				if (dlfile.abortDownload())
				{
					getMethod.abort();
					return DownloadResult.ABORTED;
				}
			}

			// Records the final count, since the last timed update may be up to half a second old.
			dlfile.currentlyDownloaded = currentdownloaded;

			return DownloadResult.OK_DOWNLOADED;
		}
		catch (SocketTimeoutException e)
		{
			// The retry reopens the file and resumes from its new length, so bytes already written
			// are not fetched again.
			if (!retry) // Only retry once
				return Download(dlfile, true);
			else
				return DownloadResult.TIMEOUT;
		}
		catch (Throwable t)
		{
			// Any other failure, such as a bad Content-Length, is also retried once and only
			// logged on the second failure.
			if (!retry) // Only retry once
				return Download(dlfile, true);
			else
			{
				log.error(t);
				return DownloadResult.ERROR;
			}
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
				if (bis != null)
					bis.close();
			}
			catch (Throwable t)
			{
				log.info("Cleanup Exception:", t);
			}
			// The connection is released even when closing the streams failed.
			if (getMethod != null)
				getMethod.releaseConnection();
		}
	}

}
