/*
 * Callbacks reporting whether saving an SQS message succeeded or failed.
 */
package com.pelsavio.dcs.autoticketing.acker;

import com.amazonaws.services.sqs.model.Message;

public interface SaveDynamoDBAcker {
	public void onSaveDone(Message message);
	public void onSaveFailed(Message message);
}
