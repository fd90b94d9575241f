package coldfusion.runtime;

/**
 * The request ran past its time while the named tag was working.
 */
public class RequestTimedOutException extends ApplicationException {

	public RequestTimedOutException(String tag) {
		super("The request has exceeded the allowable time limit in tag " + tag + ".");
	}
}
