/*
 * Logs in by posting the username and password to the login endpoint, then stores the returned
 * logintoken in ConfigAndSettings, where HttpService adds it to each later POST.
 */
package lannerio.communication;

import lannerio.ConfigAndSettings;

import org.jdom.Document;

public class ApiAuthenticationLogin
{
	public static void execute(String strUsername, String strPassword)
	{
		HttpService httpService = new HttpService();
		httpService.strURL = ConfigAndSettings.getBaseUrl() + "/api/authentication/login?format=XML";
		Document doc = httpService.invokeAndReturnXml(new Object[][] { { "username", strUsername }, { "password", strPassword } }, true, false);
		ConfigAndSettings.strLoginToken = doc.getRootElement().getChild("logintoken").getValue();
	}
}
