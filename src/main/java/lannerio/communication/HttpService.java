/*
 * Posts form-encoded parameters to the URL in strURL and parses the XML reply with JDOM. invoke
 * opens an HttpURLConnection, writes each parameter plus the login token, source and details
 * fields through writeField, and returns the body as text. invokeAndReturnXml requires a
 * responsestatus element, retries once when its value is not OK, and turns every failure into a
 * FilemailApiException. The connection, output stream and first flag sit in fields that invoke and
 * writeField share.
 */
package lannerio.communication;

import lannerio.ConfigAndSettings;
import lannerio.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class HttpService
{
	private final Logger	log					= Logger.getLogger(HttpService.class);
	/**
	 * Must be set before invoke; its text also decides whether parameters and answers are logged.
	 */
	public String			strURL;

	private final String	NEWLINE				= "\r\n";
	private final String	PREFIX				= "--";
	private String			BOUNDARY			= "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	public String			strMethod			= "POST";
	private DataOutputStream	out					= null;
	private HttpURLConnection		urlConn				= null;
	private boolean			first				= false;

	public Document invokeAndReturnXml(Object[][] arrParams, boolean boolReturnXmlAfterwards, boolean boolRetried)
	{
		String strData = "";
		Document doc = null;
		String strXml = "";
		try
		{
			strXml = invoke(arrParams, boolReturnXmlAfterwards);
			// The check ignores case, so a reply lacking a responsestatus tag, such as an HTML
			// error page, is rejected before parsing.
			if (!strXml.toLowerCase().contains("<responsestatus>"))
				throw new FilemailApiException("", "Invalid response: " + strXml, "", strURL);

			StringReader sr = new StringReader(strXml);

			SAXBuilder builder = new SAXBuilder();
			builder.setValidation(false);
			// Do not resolve external entities from the response
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builder.build(sr);
			// A missing responsestatus element throws here and ends up in the catch below.
			strData = doc.getRootElement().getChild("responsestatus").getValue();
		}
		catch (Throwable ex)
		{
			log.warn("Unexpected error occured when invoking " + strURL, ex);
			log.warn(strXml);
			// Every failure in the try, including the invalid-response exception above, becomes
			// code -1 with status JavaError and the raw reply attached; this path is not retried.
			throw new FilemailApiException("-1", ex.toString() + ". \n\n" + strXml, "JavaError", strURL);
		}

		// Only a parsed reply whose status is not OK reaches this branch.
		if (!"OK".equals(strData))
		{
			String strErrorMessage = "";
			if (doc.getRootElement().getChild("errormessage") != null)
			{
				strErrorMessage = doc.getRootElement().getChild("errormessage").getValue();
			}
			String strErrorCode = doc.getRootElement().getChild("errorcode").getValue();
			log.warn("Unexpected serverside error occured when invoking " + strURL + ": " + strErrorCode + " " + strData + " : " + strErrorMessage);

			// The retry repeats the call with the same parameters on this instance.
			if (!boolRetried)
			{
				log.info("Retrying...");
				return invokeAndReturnXml(arrParams, boolReturnXmlAfterwards, true);
			}

			// A second non-OK reply throws with the server's code, for example 2001 for a wrong
			// login.
			throw new FilemailApiException(strErrorCode, strErrorMessage, strData, strURL);
		}
		else
			return doc;
	}

	public String invoke(Object[][] arrParams, boolean boolReturnXmlAfterwards) throws Exception
	{
		// Each call opens a new connection from strURL and overwrites the urlConn field.
		urlConn = (HttpURLConnection) (new URL(strURL).openConnection());
		urlConn.setConnectTimeout(10000);
		if (urlConn instanceof HttpURLConnection)
		{
			urlConn.setRequestMethod(strMethod);
		}

		// Only POST writes a body, so another strMethod sends no parameters, token, source or
		// details.
		if (strMethod.equals("POST"))
		{
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setDefaultUseCaches(false);
			urlConn.setRequestProperty("Accept", "*/*");
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			urlConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			out = new DataOutputStream(urlConn.getOutputStream());
			out.writeBytes(NEWLINE);

			// For URLs with login or report in them, parameters are not logged, which keeps
			// passwords and report text out of the log.
			if (arrParams != null && strURL.indexOf("login") == -1 && strURL.indexOf("report") == -1 && arrParams.length > 0)
				log.info("Invoking: " + strURL + " with the following parameters:");
			else
				log.info("Invoking: " + strURL);

			if (arrParams != null)
			{
				for (int i = 0; i < arrParams.length; i++)
				{
					if (arrParams[i][0] != null && arrParams[i][1] != null)
					{
						// Newlines become CRLF before encoding, and the converted value is written
						// back into the caller's array.
						arrParams[i][1] = arrParams[i][1].toString().replace("\n", "\r\n");
						// Names and values are URL-encoded as UTF-8, so a space becomes + and &
						// becomes %26.
						writeField(URLEncoder.encode(arrParams[i][0].toString(), "UTF8"), URLEncoder.encode(arrParams[i][1].toString(), "UTF8"));
						if (strURL.indexOf("login") == -1 && strURL.indexOf("report") == -1)
							log.info("   " + URLEncoder.encode(arrParams[i][0].toString(), "UTF8") + "   " + URLEncoder.encode(arrParams[i][1].toString(), "UTF8"));
					}

				}
			}

			// The token is present only after ApiAuthenticationLogin has stored it.
			if (ConfigAndSettings.strLoginToken != null)
				writeField(URLEncoder.encode("logintoken", "UTF8"), URLEncoder.encode(ConfigAndSettings.strLoginToken, "UTF8"));

			// source and details go with every POST, details holding the app version and operating
			// system name.
			writeField(URLEncoder.encode("source", "UTF8"), URLEncoder.encode("Downloader", "UTF8"));
			writeField(URLEncoder.encode("details", "UTF8"), URLEncoder.encode("Downloader " + ConfigAndSettings.dVersion + " | " + System.getProperty("os.name"), "UTF8"));

			out.flush();
		}

		String strRet = "";
		// Error codes read the error stream instead, so server error XML still reaches the
		// responsestatus check.
		if (urlConn.getResponseCode() == 200)
		{
			strRet = Util.slurp(urlConn.getInputStream());
		}
		else
		{
			strRet = Util.slurp(urlConn.getErrorStream());
		}
		// The login answer carries the login token and is not logged
		if (boolReturnXmlAfterwards && strURL.indexOf("login") == -1)
		{
			log.info("Answer: " + strRet);
		}
		return strRet;
	}

	/**
	 * Callers pass values already URL-encoded; a null value is sent as an empty string and a null
	 * name throws.
	 */
	public void writeField(String name, String value) throws IOException
	{
		if (name == null)
		{
			throw new IllegalArgumentException("Name cannot be null or empty.");
		}
		if (value == null)
		{
			value = "";
		}

		if (first)
		{
			out.writeBytes(name + "=" + value);
		}
		else
		{
			out.writeBytes("&" + name + "=" + value);
		}
		first = false;
	}

	/**
	 * Returns the per-instance boundary built from the creation time in hex.
	 */
	public String getBoundary()
	{
		return BOUNDARY;
	}
}
