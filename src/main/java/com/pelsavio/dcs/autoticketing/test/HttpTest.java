/*
 * Manual check harness for two HTTP tasks. Each task takes a Map whose "jsonObject" entry carries
 * the request body, and the comment task also reads "ticketKey". test() runs only the comment path
 * and logs an HttpException instead of throwing it; results go to standard output.
 */
package com.pelsavio.dcs.autoticketing.test;

import com.pelsavio.dcs.autoticketing.exception.HttpException;
import com.pelsavio.dcs.autoticketing.http.HttpCreateTicketTask;
import com.pelsavio.dcs.autoticketing.http.HttpLeaveCommentTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpTest {

    private final static Log logger = LogFactory.getLog(HttpTest.class);

    @Autowired
    private HttpCreateTicketTask task;

    @Autowired
    private HttpLeaveCommentTask leaveCommentTask;

    public void test() {
        try {
            leaveComment();
        } catch (HttpException e) {
            logger.error("error", e);
        }
    }

    /**
     * Sends the fixed ticket payload and prints whatever key the task returns.
     */
    private void createTicket() throws HttpException {
        Map<String, Object> map = new HashMap<>();
        map.put("jsonObject", createTicketJSONObject());
        String ticketKey = task.doTask(map);
        System.out.println("ticketKey=[" + ticketKey + "]");
    }

    private void leaveComment() throws HttpException {
        Map<String, Object> map = new HashMap<>();
        // Fixed key, so every run addresses its comment to the same ticket.
        map.put("ticketKey", "SOC-151057");
        map.put("jsonObject", leaveCommentJSONObject());
        boolean isSuccess = leaveCommentTask.doTask(map);
        System.out.println(isSuccess);
    }

    private JSONObject createTicketJSONObject() {
        // The payload is literal text; new JSONObject throws the unchecked JSONException if it is
        // not valid JSON.
        String text = "{ \"fields\": { \"project\": { \"key\": \"SOC\" },   \"issuetype\": {    \"name\": \"Incident\"   },   \"priority\": {    \"id\": \"2\"   },   \"summary\": \"Test001\",   \"customfield_10650\": {    \"id\": \"11682\"   },   \"customfield_10000\": {    \"id\": \"10958\"   },   \"customfield_10854\": {    \"id\": \"12076\"   },   \"customfield_10853\": {    \"id\": \"12073\"   },   \"customfield_10130\": [{\"id\": \"25751\"}, {\"id\": \"23205\"}],   \"reporter\": {    \"name\": \"sample_reporter\"   },   \"customfield_20051\": {    \"id\": \"24752\"   },   \"description\": \"Desc001\"  } }";
        return new JSONObject(text);
    }

    private JSONObject leaveCommentJSONObject() {
        // Minimal comment body with a single "body" field.
        String text = "{ \"body\" : \"Auto recovery\" }";
        return new JSONObject(text);
    }
}
