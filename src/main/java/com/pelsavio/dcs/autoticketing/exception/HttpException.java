/*
 * Checked exception for the HTTP task layer carrying an ErrorCode and the values for its %s
 * placeholders, with or without a wrapped cause; the stored arguments array is returned as is.
 */
package com.pelsavio.dcs.autoticketing.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 4807940733319403343L;
	private final ErrorCode errorCode;
	private final Object[] arguments;

	public HttpException(Throwable throwable, ErrorCode errorCode, Object... arguments) {
		super(throwable);
		this.errorCode = errorCode;
		this.arguments = arguments;
	}

	public HttpException(ErrorCode errorCode, Object... arguments) {
		this.errorCode = errorCode;
		this.arguments = arguments;
	}

	public ErrorCode getErrorCode() {
		return this.errorCode;
	}

	public Object[] getArguments() {
		return this.arguments;
	}
}
