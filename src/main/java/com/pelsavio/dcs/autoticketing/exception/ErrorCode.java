/*
 * Catalogue of failures, each pairing a numeric code with a String.format template whose %s slots
 * are filled by the arguments carried in the exception classes. Codes are grouped by range: 1xxxx
 * for SQS, 2xxxx for DynamoDB, 3xxxx for the thread pool, 4xxxx for transformation, 5xxxx and
 * 8xxxx for HTTP work, 6xxxx for address parsing and mail, and 99999 for anything unknown.
 * getErrorMessage renders a template with its arguments, and printAbortMessage writes a fixed
 * abort banner to the class logger.
 */
package com.pelsavio.dcs.autoticketing.exception;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum ErrorCode {
	// SQS
	CANNOT_FIND_SQS_QUEUE_URL(10000, "Cannot find SQS queue URL."),
	CANNOT_RECEIVE_SQS_MESSAGE(10001, "Error occurs when trying to receive messages from SQS queue. Queue name=[%s]"),
	CANNOT_DELETE_SQS_MESSAGE(10002,
			"Error occurs when trying to delete message from SQS queue. MessageId=[%s]"),

	// DynamoDB
	SAVE_TO_DYNAMODB_ERROR_AWS_REJECT(20000,
			"Error occurs when trying to insert a SQS message to DynamoDB. MessageId=[%s]"),
	SQS_MESSAGE_JSON_PARSE_ERROR(20001, "JSON parsing error of SQS message. MessageId=[%s]"),
	SQS_MESSAGE_TAG_JSON_PARSE_ERROR(20002, "JSON parsing error of Message tag."),
	SQS_MESSAGE_COMPOSE_TAG_ERROR(20003, "JSON parsing error when composing tags."),
	SCAN_ITEMS_FAILED(20004, "Scan items failed!"),
	/**
	 * Two placeholders, filled in order: arguments ("e1", "t1") give EventId=[e1],
	 * EventDateTime=[t1].
	 */
	UNKNOWN_TYPE_OF_MESSAGE(20005, "Unknown type of message. EventId=[%s], EventDateTime=[%s]"),
	QUERY_ITEMS_FAILED(20006, "Query items failed!"),
	TICKET_KEY_SHOULD_NOT_BE_EMPTY(20007,
			"Ticket Key of Alarm event should not be empty! EventId=[%s], EventDateTime=[%s]"),
	CONDITIONAL_CHECK_FAILED_ON_DELETION(20008,
			"Delete item failed! EventId=[%s], EventDateTime=[%s], Type=[%s]"),
	UPDATE_ITEM_FAILED(20009, "Update item failed! EventId=[%s], EventDateTime=[%s], Type=[%s]"),

	// Thread pool
	THREAD_POOL_CANNOT_ACCEPT_TASK_ERROR(30000, "Thread pool cannot accept task."),
	SLEEP_INTERRUPT_ERROR(30001, "Sleep interrupt exception."),

	// Transformer
	EVENT_MESSAGE_CANNOT_BE_TRANSFORMED_TO_JSON(40000,
			"Event message cannot be transformed to JSON. Message=[%s]"),
	NO_SUCH_FIELD_WHEN_TRANSFORM(40001, "No such field [%s] can be found!"),
	CANNOT_MAP_TOPIC_ARN(40002, "Cannot map the value of TopicArn. TopicArn=[%s]"),
	NULL_IS_NOT_ALLOWED_IN_TRANSFORMER(40003, "Null is not allowed in Transformer!"),
	DATETIME_CONVERSION_ERROR(40004, "DateTime cannot be converted."),

	// Http task layer
	LEAVE_COMMENT_FAILED(50000, "Leave comment failed! StatusCode=[%s]"),
	URL_CANNOT_BE_CONVERTED_TO_URI_ERROR(50001, "URL cannot be converted ito URI. URL=[%s]"),
	URL_WITHOUT_PROTOCOL_ERROR(50002, "URL without protocol."),
	HTTP_PROTOCOL_ERROR(50003, "HTTP Protocol error! URI=[%s]"),
	UNKNOWN_PROTOCOL_ERROR(50004, "Unknown protocol is specified."),
	UNSUPPORTED_CHARSET_ERROR(50005, "Unsupported charset."),
	CONTENT_NULL_ERROR(50006, "Content is null!"),
	CONNECTION_PROBLEM_ERROR(50007, "Connection problem occurs! URI=[%s]"),
	READING_INPUT_STREAM_ERROR(50008, "Reading input stream error!"),
	SSL_INIT_FAILED(50009, "SSL initialization failed!"),
	HTTPCLIENT_CLOSE_ERROR(50010, "Error occurs when closing HttpClient."),
	HEADER_ELEMENTS_CANNOT_BE_PARSED(50011, "Header elements cannot be parsed."),
	CHARSET_UNSUPPORTED(50012, "Charset is unsupported!"),
	RESPONSE_CONTENT_IS_NULL(50013, "Response content is null!"),
	RESPONSE_CONTENT_IS_TOO_LONG(50014, "Response content is too long to be read!"),
	MESSAGE_TO_BE_SENT_CANNOT_BE_EMPTY(50015, "Message to be sent cannot be empty!"),
	JSON_SYNTAX_ERROR(80016, "JSON message syntax error!"),

	LOGIN_FAIELD(80017, "Login failed! StatusCode=[%s], LoginUser=[%s]"),
	QUERY_FIELDS_FAILED(80018, "Query fields failed! StatusCode=[%s]"),
	CREATE_TICKET_FAILED(80019, "Create ticket failed! StatusCode=[%s]"),
	PRE_TASK_FAILED(80020, "Pre-task failed!"),

	// Address
	ADDRESS_CANNOT_BE_PARSED_ERROR(60000, "Address cannot be parsed! address=[%s]"),

	// Javamail
	SEND_MAIL_FAILED(60001, "Send mail failed!"),
	// Unknown error
	UNKNOWN_ERROR(99999, "Unknown Exception occurred! Please contact RD for assistance.");

	/**
	 * Numeric identifier returned by getErrorCode, grouped by the ranges above.
	 */
	private int errorCode;
	/**
	 * Format template for String.format; each %s slot consumes one argument in getErrorMessage.
	 */
	private String description;
	/**
	 * Shared by all constants and used only by printAbortMessage.
	 */
	private static final Log logger = LogFactory.getLog(ErrorCode.class);

	/**
	 * Constants are built only through this constructor, so each code and template is fixed when
	 * the enum is loaded.
	 */
	private ErrorCode(int errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getDescription() {
		return description;
	}

	/**
	 *
	 * Compose the error message by describing it with corresponding arguments
	 *
	 * @param errorCode
	 * @param arguments
	 *            - corresponding arguments used to describe the error code
	 * @return
	 */
	public static String getErrorMessage(ErrorCode errorCode, Object... arguments) {
		StringBuilder sb = new StringBuilder();
		// The template is formatted with the arguments in order: CANNOT_DELETE_SQS_MESSAGE with
		// "m-1" gives "...MessageId=[m-1]". Too few arguments make String.format throw
		// MissingFormatArgumentException, extra ones are ignored, and a null argument prints as
		// "null".
		return sb.append(String.format(errorCode.getDescription(), arguments)).toString();
	}

	/**
	 * Logs a fixed banner at error level through the commons-logging logger, independent of any
	 * error code.
	 */
	public static void printAbortMessage() {
		logger.error("===== Execution Abort! =====");
	}

}
