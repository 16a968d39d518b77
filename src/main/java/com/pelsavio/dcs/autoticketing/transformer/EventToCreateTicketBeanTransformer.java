/*
 * Turns a stored event into a ticket creation bean. The event message is parsed as JSON once;
 * priority comes from "TopicArn", and the summary, service and environment come from the nested
 * "Message" object, while the project, issue type, reporter and several option names are
 * constants. Every field id and option id is looked up by display name in the cached field
 * definitions. A missing JSON field becomes a TransformException naming its path.
 */
package com.pelsavio.dcs.autoticketing.transformer;

import com.pelsavio.dcs.autoticketing.bean.CreateTicketBean;
import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.bean.FieldDefinition;
import com.pelsavio.dcs.autoticketing.cache.JiraFieldsCache;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.TransformException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class EventToCreateTicketBeanTransformer implements Transformer<Event, CreateTicketBean> {

    /**
     * Substring matched against the event's TopicArn to choose priority P1; it is checked before
     * the P2 keyword.
     */
    @Autowired
    @Qualifier("P1_ARN")
    private String p1ArnKeyword;

    @Autowired
    @Qualifier("P2_ARN")
    private String p2ArnKeyword;

    /**
     * Source of every field id and option id; each helper fetches the map again through
     * getJiraFieldsMap instead of holding it.
     */
    @Autowired
    private JiraFieldsCache cache;

    @Override
    public CreateTicketBean transformer(Event event) throws TransformException {
        String eventMessage = event.getEventMessage();
        JSONObject jsonObject = null;
        try {
            // A message that is not a JSON object fails here as a TransformException, before any
            // cache lookup.
            jsonObject = new JSONObject(eventMessage);
        } catch (JSONException e) {
            throw new TransformException(e, ErrorCode.EVENT_MESSAGE_CANNOT_BE_TRANSFORMED_TO_JSON);
        }

        // These values and the option names passed below do not vary by event; only priority,
        // summary, service, environment and description come from the message.
        String project = "SOC";
        String issueType = "Incident";
        // Priority is resolved first, so an unmapped topic fails the whole transform before the
        // other lookups run.
        String priorityOptionId = getPriorityOptionId(jsonObject);
        String summary = getSummary(jsonObject);
        String serviceFieldId = getServiceFieldId();
        String serviceOptionId = getServiceOptionId(jsonObject);
        String environmentFieldId = getEnvironmentFieldId();
        String environmentOptionId = getEnvironmentOptionId(jsonObject);
        String securityCategoryFieldId = getSecurityCategoryFieldId();
        String securityCategoryOptionId = getSecurityCategoryOptionId("Availability");
        String securityIncidentPriorityFieldId = getSecurityIncidentPriorityFieldId();
        String securityIncidentPriorityOptionId = getSecurityIncidentPriorityOptionId("SP2");
        String dataCenterFieldId = getDataCenterFieldId();
        // Each name in the array becomes one option id, in array order; here the list has one
        // entry.
        List<String> dataCenterList = getDataCenterOptionIds(new String[]{"AWS"});
        String reporter = "sample_reporter";
        String reporterSourceFieldId = getReporterSourceFieldId();
        String reporterSourceOptionId = getReporterSourceOptionId("Monitoring");
        // The description is the whole parsed event pretty-printed, not only the alarm message.
        String description = getDescription(jsonObject);

        CreateTicketBean createTicketBean = new CreateTicketBean();
        createTicketBean.setProject(project);
        createTicketBean.setIssueType(issueType);
        createTicketBean.setPriorityOptionId(priorityOptionId);
        createTicketBean.setSummary(summary);
        createTicketBean.setServiceFieldId(serviceFieldId);
        createTicketBean.setServiceOptionId(serviceOptionId);
        createTicketBean.setEnvironmentFieldId(environmentFieldId);
        createTicketBean.setEnvironmentOptionId(environmentOptionId);
        createTicketBean.setSecurityCategoryFieldId(securityCategoryFieldId);
        createTicketBean.setSecurityCategoryOptionId(securityCategoryOptionId);
        createTicketBean.setSecurityIncidentPriorityFieldId(securityIncidentPriorityFieldId);
        createTicketBean.setSecurityIncidentPriorityOptionId(securityIncidentPriorityOptionId);
        createTicketBean.setDataCenterFieldId(dataCenterFieldId);
        createTicketBean.setDataCenterOptionIdList(dataCenterList);
        createTicketBean.setReporter(reporter);
        createTicketBean.setReporterSourceFieldId(reporterSourceFieldId);
        createTicketBean.setReporterSourceOptionId(reporterSourceOptionId);
        createTicketBean.setDescription(description);

        return createTicketBean;
    }

    /**
     * A TopicArn containing the P1 keyword gives the "P1" option id, else one containing the P2
     * keyword gives "P2", else CANNOT_MAP_TOPIC_ARN is thrown with the ARN. A topic containing
     * both keywords resolves to P1.
     */
    private String getPriorityOptionId(JSONObject jsonObject) throws TransformException {
        String topicArn = null;

        try {
            topicArn = jsonObject.getString("TopicArn");
        } catch (JSONException e) {
            throw new TransformException(
                    e, ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "TopicArn");
        }

        if (topicArn.contains(this.p1ArnKeyword)) {
            // Assumes the cache holds a "Priority" entry; without one fd is null and the next call
            // throws NullPointerException, not a TransformException, and the same holds for each
            // name looked up below.
            Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
            FieldDefinition fd = fieldMap.get("Priority");
            return fd.getOptionId("P1");
        } else if (topicArn.contains(this.p2ArnKeyword)) {
            Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
            FieldDefinition fd = fieldMap.get("Priority");
            return fd.getOptionId("P2");
        } else {
            throw new TransformException(ErrorCode.CANNOT_MAP_TOPIC_ARN, topicArn);
        }
    }

    private String getSummary(JSONObject jsonObject) throws TransformException {
        // Outside the try, so a missing or non-object "Message" raises org.json's unchecked
        // JSONException instead of a TransformException.
        JSONObject messageObject = jsonObject.getJSONObject("Message");

        String alarmName = null;
        try {
            alarmName = messageObject.getString("AlarmName");
        } catch (JSONException e) {
            throw new TransformException(
                    e, ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "AlarmName");
        }
        // For example, an AlarmName of "HighCPU" yields the summary "Cloudwatch Alarm: HighCPU".
        return "Cloudwatch Alarm: " + alarmName;
    }

    private String getServiceFieldId() {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Service");
        return fd.getId();
    }

    /**
     * Reads Message.AlarmDescription.Service and maps that name to an option id of the "Service"
     * field; AlarmDescription must itself be a JSON object, not a string.
     */
    private String getServiceOptionId(JSONObject jsonObject) throws TransformException {
        // Same unguarded "Message" lookup as in getSummary.
        JSONObject messageObject = jsonObject.getJSONObject("Message");

        JSONObject alarmDescObject = null;
        String serviceName = null;
        try {
            alarmDescObject = messageObject.getJSONObject("AlarmDescription");
        } catch (JSONException e) {
            throw new TransformException(
                    e, ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "AlarmDescription");
        }

        try {
            serviceName = alarmDescObject.getString("Service");
        } catch (JSONException e) {
            throw new TransformException(
                    e, ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "AlarmDescription/Service");
        }

        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Service");
        // The result is returned as is; its value for a name with no matching option is decided by
        // FieldDefinition.
        return fd.getOptionId(serviceName);
    }

    private String getEnvironmentFieldId() {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Environment");
        return fd.getId();
    }

    /**
     * Mirrors getServiceOptionId but reads AlarmDescription.Environment and maps it through the
     * "Environment" field; each of the two lookups reports its own path in the TransformException.
     */
    private String getEnvironmentOptionId(JSONObject jsonObject) throws TransformException {
        JSONObject messageObject = jsonObject.getJSONObject("Message");

        JSONObject alarmDescObject = null;
        String environmentName;
        try {
            alarmDescObject = messageObject.getJSONObject("AlarmDescription");
        } catch (JSONException e) {
            throw new TransformException(
                    e, ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "AlarmDescription");
        }

        try {
            environmentName = alarmDescObject.getString("Environment");
        } catch (JSONException e) {
            throw new TransformException(
                    e, ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "AlarmDescription/Environment");
        }

        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Environment");
        return fd.getOptionId(environmentName);
    }

    private String getSecurityCategoryFieldId() {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Security Category");
        return fd.getId();
    }

    /**
     * The option name is a constant supplied by transformer, so this lookup does not depend on the
     * event.
     */
    private String getSecurityCategoryOptionId(String option) {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Security Category");
        return fd.getOptionId(option);
    }

    private String getSecurityIncidentPriorityFieldId() {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Security Incident Priority");
        return fd.getId();
    }

    /**
     * Same shape as getSecurityCategoryOptionId, for the "Security Incident Priority" field.
     */
    private String getSecurityIncidentPriorityOptionId(String option) {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Security Incident Priority");
        return fd.getOptionId(option);
    }

    private String getDataCenterFieldId() {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("DataCenter");
        return fd.getId();
    }

    /**
     * Looks the "DataCenter" definition up once and maps each name in order; an empty array gives
     * an empty list.
     */
    private List<String> getDataCenterOptionIds(String[] dataCenters) {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("DataCenter");
        List<String> dataCenterIdList = new ArrayList<String>();
        for (String dataCenterName : dataCenters) {
            String optionId = fd.getOptionId(dataCenterName);
            dataCenterIdList.add(optionId);
        }
        return dataCenterIdList;
    }

    private String getReporterSourceFieldId() {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Reporter Source");
        return fd.getId();
    }

    /**
     * Resolves the fixed reporter source name against the "Reporter Source" field.
     */
    private String getReporterSourceOptionId(String reporterSource) {
        Map<String, FieldDefinition> fieldMap = cache.getJiraFieldsMap();
        FieldDefinition fd = fieldMap.get("Reporter Source");
        return fd.getOptionId(reporterSource);
    }

    private String getDescription(JSONObject jsonObject) {
        // The argument 4 indents each nested level by four spaces.
        return jsonObject.toString(4);
    }
}
