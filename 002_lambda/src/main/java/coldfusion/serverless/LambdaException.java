package coldfusion.serverless;

import coldfusion.runtime.ApplicationException;

/**
 * An error of a serverless (Lambda) call.
 */
public class LambdaException extends ApplicationException {

	public LambdaException(String msg) {
		super(msg);
	}

	/** The Lambda service refused or failed a call. */
	public static class LambdaServiceException extends LambdaException {

		public LambdaServiceException(String msg) {
			super(msg);
		}
	}
}
