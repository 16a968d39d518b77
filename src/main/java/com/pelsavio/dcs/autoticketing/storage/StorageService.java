/*
 * Routes event storage through injected DAO action beans. saveMessage hands each incoming SQS
 * message to the pool from the "saveDynamoDBExecutorService" bean and returns without waiting; the
 * outcome goes back to the EventReceiver through onSaveDone or onSaveFailed. The other methods run
 * their action on the caller's thread and pass any DynamoDBException straight up.
 */
package com.pelsavio.dcs.autoticketing.storage;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.model.Message;
import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.dao.DeleteItemAction;
import com.pelsavio.dcs.autoticketing.dao.DeleteUnknownItemAction;
import com.pelsavio.dcs.autoticketing.dao.PutItemAction;
import com.pelsavio.dcs.autoticketing.dao.QueryAlarmAction;
import com.pelsavio.dcs.autoticketing.dao.ScanItemAction;
import com.pelsavio.dcs.autoticketing.dao.UpdateItemAction;
import com.pelsavio.dcs.autoticketing.dao.UpdateTicketCreationAction;
import com.pelsavio.dcs.autoticketing.dao.UpdateUnknownItemAction;
import com.pelsavio.dcs.autoticketing.event.EventReceiver;
import com.pelsavio.dcs.autoticketing.exception.DynamoDBException;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class StorageService {

    private static final Logger logger = Logger.getLogger(StorageService.class);

    /**
     * Pool that runs the saves; its size and queue come from the bean definition, and a task it
     * refuses is reported as a failed save.
     */
    @Autowired
    @Qualifier("saveDynamoDBExecutorService")
    private ExecutorService executorService;
    @Autowired
    private PutItemAction putItemAction;

    @Autowired
    private ScanItemAction scanItemAction;

    @Autowired
    private QueryAlarmAction queryAlarmAction;

    @Autowired
    private UpdateItemAction updateItemAction;
    @Autowired
    private UpdateTicketCreationAction updateTicketCreationAction;

    @Autowired
    private UpdateUnknownItemAction updateUnknownItemAction;

    @Autowired
    private DeleteItemAction deleteItemAction;

    @Autowired
    private DeleteUnknownItemAction deleteUnknownItemAction;

    @Autowired
    private EventReceiver eventReceiver;

    /**
     * Returns once the task is queued or refused, so callers learn the outcome from the receiver
     * callbacks, never from this method.
     */
    public void saveMessage(Message message) {
        Runnable thread = new Thread("SaveToDynamoDB") {
            public void run() {
                try {
                    putItemAction.doAction(message);
                    logger.debug("Put item successfully!");
                    // onSaveDone runs only after the put returns; if it throws, the broad catch
                    // below also calls onSaveFailed for the same message.
                    eventReceiver.onSaveDone(message);
                    // Holds the pool thread for one second after each successful save, which caps
                    // each worker at about one save per second; an interruption here only ends the
                    // pause, since the item was already put and onSaveDone has already run.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the pool thread still sees the interruption;
                    // no further callback is made on this path.
                    Thread.currentThread().interrupt();
                } catch (JSONException e) {
                    logger.error(ErrorCode.getErrorMessage(ErrorCode.SQS_MESSAGE_JSON_PARSE_ERROR,
                            message.getMessageId()), e);
                    eventReceiver.onSaveFailed(message);
                } catch (AmazonServiceException e) {
                    logger.error(ErrorCode.getErrorMessage(ErrorCode.SAVE_TO_DYNAMODB_ERROR_AWS_REJECT,
                            message.getMessageId()), e);
                    eventReceiver.onSaveFailed(message);
                } catch (Exception e) {
                    logger.error(ErrorCode.getErrorMessage(ErrorCode.UNKNOWN_ERROR), e);
                    eventReceiver.onSaveFailed(message);
                }
            }
        };

        try {
            executorService.execute(thread);
        } catch (RejectedExecutionException e) {
            logger.error(ErrorCode.getErrorMessage(ErrorCode.THREAD_POOL_CANNOT_ACCEPT_TASK_ERROR), e);
            eventReceiver.onSaveFailed(message);
        }
    }

    /**
     * Pass-through; the list comes straight from the scan action.
     */
    public ArrayList<Event> scanEvents() throws DynamoDBException {
        return scanItemAction.doAction();
    }

    public ArrayList<Event> queryAlarmEvents(String eventId) throws DynamoDBException {
        return queryAlarmAction.doAction(eventId);
    }

    public void updateMessage(Event event) throws DynamoDBException {
        updateItemAction.doAction(event);
    }

    /**
     * Overload that records the created ticket key through a separate action instead of the plain
     * update.
     */
    public void updateMessage(Event event, String ticketKey) throws DynamoDBException {
        updateTicketCreationAction.doAction(event, ticketKey);
    }

    public void updateUnknownMessage(Event event) throws DynamoDBException {
        updateUnknownItemAction.doAction(event);
    }

    public void deleteMessage(Event event) throws DynamoDBException {
        deleteItemAction.doAction(event);
    }

    public void deleteUnknownMessage(Event event) throws DynamoDBException {
        deleteUnknownItemAction.doAction(event);
    }
}
