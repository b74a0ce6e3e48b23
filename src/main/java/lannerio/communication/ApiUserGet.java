/*
 * Asks the service for the current user and stores its admin flag in ConfigAndSettings.boolAdmin,
 * which ApiTransferReceivedGet reads before adding getforallusers.
 */
package lannerio.communication;

import lannerio.ConfigAndSettings;

import org.jdom.Document;

public class ApiUserGet
{

	public static void execute() throws FilemailApiException
	{
		HttpService httpService = new HttpService();
		httpService.strURL = ConfigAndSettings.getBaseUrl() + "/api/user/get?format=XML";
		Document doc = httpService.invokeAndReturnXml(null, true, false);
		ConfigAndSettings.boolAdmin = Boolean.parseBoolean(doc.getRootElement().getChild("user").getChild("admin").getValue());
	}
}
