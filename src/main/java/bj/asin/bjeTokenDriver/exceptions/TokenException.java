/*
 * Checked exception that carries a numeric token error code beside its message; callers branch on
 * getCode, comparing it with the ERROR_CODE constants.
 */
package bj.asin.bjeTokenDriver.exceptions;

public class TokenException extends Exception {

	public static final int ERROR_CODE_101 = 101;
	public static final int ERROR_CODE_102 = 102;
	public static final int ERROR_CODE_105 = 105;
	public static final int ERROR_CODE_103 = 103; // Token bad password
	public static final int ERROR_CODE_108 = 108; // Token locked

	/**
	 * The message is kept apart from the superclass copy so that setMessage changes what
	 * getMessage returns after construction.
	 */
	private int code;
	private String message;

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public TokenException(int code, String message) {
		super(message);
		this.code = code;
		this.message = message;
	}
}
