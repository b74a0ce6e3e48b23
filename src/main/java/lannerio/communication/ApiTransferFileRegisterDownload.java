/*
 * Registers the download of one file with the service, sending the file id and a browser string
 * holding the app version, and returns the parsed reply without logging it.
 */
package lannerio.communication;

import lannerio.ConfigAndSettings;

import org.jdom.Document;

public class ApiTransferFileRegisterDownload
{
	public static Document execute(String strFileId)
	{
		HttpService httpService = new HttpService();
		httpService.strURL = ConfigAndSettings.getBaseUrl() + "/api/transfer/file/registerdownload?format=XML";
		Document doc = httpService.invokeAndReturnXml(new Object[][] { { "fileid", strFileId }, { "browser", "FilemailReceiver " + ConfigAndSettings.dVersion } }, false, false);
		return doc;
	}

}
