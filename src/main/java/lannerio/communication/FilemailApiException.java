/*
 * Unchecked exception holding the error code, message, response status and invoked URL of a failed
 * API call, as filled in by HttpService; the no-argument constructor leaves all four null.
 */
package lannerio.communication;

public class FilemailApiException extends RuntimeException
{
	public String		errorcode;
	public String		errormessage;
	public String		responsestatus;
	public String		method;

	/**
	 * Server error code for a wrong username or password.
	 */
	public final static String	ErrorCode_WrongUsernamePassword	= "2001";

	public FilemailApiException(String errorcode, String errormessage, String responsestatus, String method)
	{
		this.errorcode = errorcode;
		this.errormessage = errormessage;
		this.responsestatus = responsestatus;
		this.method = method;
	}

	public FilemailApiException()
	{
	}

	@Override
	public String toString()
	{
		// The response status is left out of this text.
		return "FilemailApiException: (" + errorcode + ") " + errormessage + ". Url invoked was: " + method;
	}

}
