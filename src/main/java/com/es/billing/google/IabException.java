package com.es.billing.google;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class IabException extends Exception {
	/**
	 * Holds the billing result. The exception message is taken from it.
	 */
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * The message is read from r, so r must not be null.
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB Result (in-app billing result) associated with this exception */
	public IabResult getResult() {
		return mResult;
	}
}
