/*
 * Lists received transfers since the last check and moves ConfigAndSettings.lastUpdated to the
 * current time once the call has succeeded.
 */
package lannerio.communication;

import lannerio.ConfigAndSettings;

import org.jdom.Document;

public class ApiTransferReceivedGet
{

	public static Document execute()
	{
		HttpService httpService = new HttpService();
		// The from value reaches two days before lastUpdated: 1000*60*60*24*2 is 172,800,000 ms,
		// which still fits in an int.
		httpService.strURL = ConfigAndSettings.getBaseUrl() + "/api/transfer/received/get?format=XML&from=" + (ConfigAndSettings.lastUpdated - (1000 * 60 * 60 * 24 * 2));
		if (ConfigAndSettings.boolAdmin && ConfigAndSettings.boolGetall)
			httpService.strURL += "&getforallusers=true";

		Document doc = httpService.invokeAndReturnXml(null, true, false);
		// A failed call throws before this line, so lastUpdated only advances after a good reply.
		ConfigAndSettings.lastUpdated = System.currentTimeMillis();
		return doc;
	}
}
