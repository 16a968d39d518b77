/*
 * Long-polls an SQS queue and hands each received message to storage. The queue URL is resolved by
 * name in init, which exits the process when none is found; receive and delete requests both use
 * that URL. onSaveDone removes a saved message from the queue by its receipt handle. A message
 * whose save fails is not deleted, so it stays on the queue and becomes visible again after the
 * visibility timeout.
 */
package com.pelsavio.dcs.autoticketing.event;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.util.StringUtils;
import com.pelsavio.dcs.autoticketing.acker.SaveDynamoDBAcker;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.storage.StorageService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class EventReceiver extends Thread implements SaveDynamoDBAcker {
	private final Logger logger = Logger.getLogger(EventReceiver.class);
	@Autowired
	private AmazonSQSClient sqsClient;
	@Autowired
	@Qualifier("queueName")
	private String queueName;
	@Autowired
	private StorageService storageService;
	private String queueUrl;
	/**
	 * Seconds a received message stays hidden from other consumers before it can be delivered
	 * again; defaults to 15 and can be changed with the setter.
	 */
	private int visibilityTimeout = 15;
	/**
	 * Long-poll wait per receive call in seconds; SQS allows at most 20.
	 */
	private int waitTimeSeconds = 10;

	public EventReceiver(String threadName) {
		super(threadName);
	}

	/**
	 * Throws AmazonServiceException if the lookup itself fails; an empty or null URL instead logs
	 * and ends the JVM with status 1.
	 */
	private void init() throws AmazonServiceException {
		logger.info("Creating SQS digester.");
		GetQueueUrlRequest getQueueUrlRequest = new GetQueueUrlRequest().withQueueName(queueName);
		GetQueueUrlResult getQueueUrlResult = sqsClient.getQueueUrl(getQueueUrlRequest);
		queueUrl = getQueueUrlResult.getQueueUrl();
		if (!StringUtils.isNullOrEmpty(queueUrl)) {
			logger.info(new StringBuilder("[init] Get queue URL=[").append(queueUrl).append("]").toString());
		} else {
			logger.error(ErrorCode.getErrorMessage(ErrorCode.CANNOT_FIND_SQS_QUEUE_URL, queueName));
			logger.error("========== System Aborts! ==========");
			System.exit(1);
		}
	}

	public void setVisibilityTimeout(int visibilityTimeout) {
		this.visibilityTimeout = visibilityTimeout;
	}

	public void setWaitTimeSeconds(int waitTimeSeconds) {
		this.waitTimeSeconds = waitTimeSeconds;
	}

	@Override
	public void run() {
		// Each pass is one long poll plus a one-second pause in receiveMessages. An idle queue is
		// therefore polled about every waitTimeSeconds + 1 seconds, which is 11 seconds with the
		// defaults.
		while (true) {
			logger.debug("Try to receive messages from SQS...");
			List<Message> messageList = receiveMessages();
			if (!CollectionUtils.isEmpty(messageList)) {
				logger.debug(
						new StringBuilder("Get messages! size=[").append(messageList.size()).append("]").toString());
				for (Message message : messageList) {
					// Saving does not delete the SQS message here; removal happens in onSaveDone
					// using the message's receipt handle.
					storageService.saveMessage(message);
				}
			}
		}
	}

	/**
	 * Any failure is logged and an empty list is returned, so the run loop simply polls again. The
	 * sleep sits inside the try, so it is skipped after a failed receive.
	 */
	private List<Message> receiveMessages() {
		List<Message> messages = new ArrayList<Message>();
		try {
			ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueUrl);
			receiveMessageRequest.withVisibilityTimeout(visibilityTimeout);
			receiveMessageRequest.withWaitTimeSeconds(waitTimeSeconds);
			messages = sqsClient.receiveMessage(receiveMessageRequest).getMessages();
			Thread.sleep(1000L);
		} catch (Exception e) {
			logger.error(ErrorCode.getErrorMessage(ErrorCode.CANNOT_RECEIVE_SQS_MESSAGE, queueName), e);
		}
		return messages;
	}

	@Override
	public void onSaveDone(Message message) {
		// SQS deletes by receipt handle, which identifies this particular receipt of the message,
		// not by message id.
		String receiptHandle = message.getReceiptHandle();
		try {
			removeMessage(receiptHandle);
			logger.debug(
					new StringBuilder("SQS Message is deleted successfully. MessageId=[").append(message.getMessageId())
							.append("]").toString());
		} catch (Exception e) {
			logger.error(ErrorCode.getErrorMessage(ErrorCode.CANNOT_DELETE_SQS_MESSAGE, message.getMessageId()), e);
		}
	}

	private void removeMessage(String receiptHandle) {
		DeleteMessageRequest deleteMessageRequest = new DeleteMessageRequest().withQueueUrl(queueUrl)
				.withReceiptHandle(receiptHandle);
		sqsClient.deleteMessage(deleteMessageRequest);
	}

	@Override
	public void onSaveFailed(Message message) {
		logger.error(ErrorCode.getErrorMessage(ErrorCode.SAVE_TO_DYNAMODB_ERROR_AWS_REJECT, message.getMessageId()));
	}
}
