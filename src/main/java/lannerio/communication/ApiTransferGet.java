/*
 * Fetches one transfer by id and returns the parsed reply document; passing false for
 * boolReturnXmlAfterwards keeps the answer text out of the log.
 */
package lannerio.communication;

import lannerio.ConfigAndSettings;

import org.jdom.Document;

public class ApiTransferGet
{
	public static Document execute(String strTransferId)
	{
		HttpService httpService = new HttpService();
		httpService.strURL = ConfigAndSettings.getBaseUrl() + "/api/transfer/get?format=XML";
		Document doc = httpService.invokeAndReturnXml(new Object[][] { { "transferid", strTransferId } }, false, false);
		return doc;
	}
}
