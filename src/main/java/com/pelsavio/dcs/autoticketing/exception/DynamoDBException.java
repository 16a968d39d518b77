/*
 * Checked exception that pairs an ErrorCode with the arguments for that code's %s placeholders,
 * optionally wrapping a cause; ErrorCode.getErrorMessage(getErrorCode(), getArguments()) turns the
 * pair into text.
 */
package com.pelsavio.dcs.autoticketing.exception;

public class DynamoDBException extends Exception {
	private static final long serialVersionUID = -1643351204031676702L;
	private final ErrorCode errorCode;
	private final Object[] arguments;

	public DynamoDBException(Throwable throwable, ErrorCode errorCode,Object... arguments) {
		super(throwable);
		this.errorCode=errorCode;
		this.arguments=arguments;
	}

	public DynamoDBException(ErrorCode errorCode,Object... arguments) {
		this.errorCode=errorCode;
		this.arguments=arguments;
	}
	
	public ErrorCode getErrorCode(){
		return errorCode;
	}

	public Object[] getArguments() {
		return arguments;
	}
}
