/*
 * Checked exception that records which ErrorCode applies and the arguments that fill its
 * description, such as the field name for NO_SUCH_FIELD_WHEN_TRANSFORM; the cause is set only by
 * the first constructor.
 */
package com.pelsavio.dcs.autoticketing.exception;

public class TransformException extends Exception {
	private static final long serialVersionUID = 541801016404725130L;
	private final ErrorCode errorCode;
	private final Object[] arguments;

	public TransformException(Throwable throwable, ErrorCode errorCode, Object... arguments) {
		super(throwable);
		this.errorCode = errorCode;
		this.arguments = arguments;
	}

	public TransformException(ErrorCode errorCode, Object... arguments) {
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
