/*
 * Writes every environment variable and Java system property to the log, then posts the user name,
 * the given message and the text from FmLog.getLog() to the report endpoint in one message field.
 */
package lannerio.communication;

import lannerio.ConfigAndSettings;
import lannerio.logger.FmLog;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Sends a report message together with environment data and the log
 * 
 */
public class ApiReport
{
	private static final Logger log = Logger.getLogger(ApiReport.class);

	/**
	 * @param strMessage
	 *            Message to send
	 */
	public static void execute(String strMessage)
	{
		// Print Environment data to log
		log.info("\n\n\n\n\nSYSTEM ENVIRONMENT VARIABLES:\n");
		// Environment variables are logged one per line as key=value, in whatever order the map's
		// iterator yields.
		Map<String, String> map = System.getenv();
		Set<Entry<String, String>> set = map.entrySet();
		Iterator<Entry<String, String>> i = set.iterator();
		while (i.hasNext())
		{
			Entry<String, String> entry = i.next();
			String key = entry.getKey();
			String value = entry.getValue();
			log.info(key + "=" + value);

		}

		// System properties follow as key: value, after the environment block.
		log.info("\n\n\n\n\nJAVA PROPERTIES:\n");
		Properties objProperties = System.getProperties();
		for (Enumeration objEnum = objProperties.keys(); objEnum.hasMoreElements();)
		{
			String strKey = (String) objEnum.nextElement();
			String strValue = (String) objProperties.get(strKey);
			log.info(strKey + ": " + strValue);
		}

		// Prepare invoke
		String message = "User: " + ConfigAndSettings.strUsername + "\nMessage: \n" + strMessage + "\n\n\n" + FmLog.getLog();

		HttpService httpService = new HttpService();
		// HttpService skips logging parameters for URLs that contain "report", so the message with
		// its log text is not written back into the log.
		httpService.strURL = ConfigAndSettings.getBaseUrl() + "/api/report?format=XML";
		// The reply document is discarded; a failure still surfaces as a FilemailApiException from
		// invokeAndReturnXml, after one retry on a non-OK status.
		httpService.invokeAndReturnXml(new Object[][] { { "message", message } }, true, false);
	}

}
