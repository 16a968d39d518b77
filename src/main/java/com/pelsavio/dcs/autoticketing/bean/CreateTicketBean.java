/*
 * Holds the values for a new ticket and turns them into a JSON request body whose single "fields"
 * object nests each value. Six keys come from string literals (project, issuetype, priority,
 * summary, reporter, description). Six others are caller-supplied field ids, so each *FieldId
 * setter must be called along with the value setters before composeJsonObject runs. The setters
 * store values as given, and missing ones only surface when the JSON is built.
 */
package com.pelsavio.dcs.autoticketing.bean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateTicketBean {
	private String  project;
	private String issueType;
	private String priorityOptionId;
	private String summary;
	
	/**
	 * Each *FieldId below becomes a key in the "fields" object, and its paired *OptionId becomes
	 * the "id" inside that key's value object.
	 */
	private String serviceFieldId;
	private String serviceOptionId;
	
	private String environmentFieldId;
	private String environmentOptionId;
	
	private String securityCategoryFieldId;
	private String securityCategoryOptionId;
	
	private String securityIncidentPriorityFieldId;
	private String securityIncidentPriorityOptionId;
	
	private String dataCenterFieldId;
	/**
	 * Every entry becomes a separate {"id": ...} element of one JSON array under
	 * dataCenterFieldId; the list must be set, since composeJsonObject calls size() on it.
	 */
	private List<String> dataCenterOptionIdList;
	
	private String reporter;
	
	private String reporterSourceFieldId;
	private String reporterSourceOptionId;
	
	private String description;
	
	public String getProject() {
		return project;
	}
	public void setProject(String project) {
		this.project = project;
	}
	public String getIssueType() {
		return issueType;
	}
	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}
	public String getPriorityOptionId() {
		return priorityOptionId;
	}
	public void setPriorityOptionId(String priorityOptionId) {
		this.priorityOptionId = priorityOptionId;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public String getServiceOptionId() {
		return serviceOptionId;
	}
	public void setServiceOptionId(String serviceOptionId) {
		this.serviceOptionId = serviceOptionId;
	}
	public String getEnvironmentOptionId() {
		return environmentOptionId;
	}
	public void setEnvironmentOptionId(String environmentOptionId) {
		this.environmentOptionId = environmentOptionId;
	}
	public String getSecurityCategoryOptionId() {
		return securityCategoryOptionId;
	}
	public void setSecurityCategoryOptionId(String securityCategoryOptionId) {
		this.securityCategoryOptionId = securityCategoryOptionId;
	}
	public String getSecurityIncidentPriorityOptionId() {
		return securityIncidentPriorityOptionId;
	}
	public void setSecurityIncidentPriorityOptionId(String securityIncidentPriorityOptionId) {
		this.securityIncidentPriorityOptionId = securityIncidentPriorityOptionId;
	}
	public List<String> getDataCenterOptionIdList() {
		return dataCenterOptionIdList;
	}
	public void setDataCenterOptionIdList(List<String> dataCenterOptionIdList) {
		this.dataCenterOptionIdList = dataCenterOptionIdList;
	}
	public String getReporter() {
		return reporter;
	}
	public void setReporter(String reporter) {
		this.reporter = reporter;
	}
	public String getReporterSourceOptionId() {
		return reporterSourceOptionId;
	}
	public void setReporterSourceOptionId(String reporterSourceOptionId) {
		this.reporterSourceOptionId = reporterSourceOptionId;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getServiceFieldId() {
		return serviceFieldId;
	}
	public void setServiceFieldId(String serviceFieldId) {
		this.serviceFieldId = serviceFieldId;
	}
	public String getEnvironmentFieldId() {
		return environmentFieldId;
	}
	public void setEnvironmentFieldId(String environmentFieldId) {
		this.environmentFieldId = environmentFieldId;
	}
	public String getSecurityCategoryFieldId() {
		return securityCategoryFieldId;
	}
	public void setSecurityCategoryFieldId(String securityCategoryFieldId) {
		this.securityCategoryFieldId = securityCategoryFieldId;
	}
	public String getSecurityIncidentPriorityFieldId() {
		return securityIncidentPriorityFieldId;
	}
	public void setSecurityIncidentPriorityFieldId(String securityIncidentPriorityFieldId) {
		this.securityIncidentPriorityFieldId = securityIncidentPriorityFieldId;
	}
	public String getDataCenterFieldId() {
		return dataCenterFieldId;
	}
	public void setDataCenterFieldId(String dataCenterFieldId) {
		this.dataCenterFieldId = dataCenterFieldId;
	}
	public String getReporterSourceFieldId() {
		return reporterSourceFieldId;
	}
	public void setReporterSourceFieldId(String reporterSourceFieldId) {
		this.reporterSourceFieldId = reporterSourceFieldId;
	}
	
	/**
	 * Builds fresh objects on each call, so repeated calls reflect the current field values.
	 * org.json's put drops a key whose value is null, so an unset option id yields an empty object
	 * such as "priority": {}, and an unset summary or description leaves that key out. A null
	 * field id used as a key makes put throw NullPointerException.
	 */
	public JSONObject composeJsonObject(){
		JSONObject projectObject = new JSONObject();
		projectObject.put("key", project);
		
		JSONObject issueTypeObject = new JSONObject();
		issueTypeObject.put("name", issueType);
		
		JSONObject priorityObject = new JSONObject();
		// Priority is sent by option id, in the same {"id": ...} shape as the custom option
		// fields.
		priorityObject.put("id", priorityOptionId);
		
		JSONObject serviceObject = new JSONObject();
		serviceObject.put("id", serviceOptionId);
		
		JSONObject environmentObject = new JSONObject();
		environmentObject.put("id", environmentOptionId);
		
		JSONObject securityCategoryObject = new JSONObject();
		securityCategoryObject.put("id", securityCategoryOptionId);
		
		JSONObject securityIncidentPriorityObject = new JSONObject();
		securityIncidentPriorityObject.put("id", securityIncidentPriorityOptionId);
		
		JSONArray dataCenterArray = new JSONArray();
		// Example: options ["10","11"] give [{"id":"10"},{"id":"11"}]; an empty list gives [] and
		// a null list throws NullPointerException here.
		int n = dataCenterOptionIdList.size();
		for(int i=0; i< n; i++){
			String dataCenterOptionId = dataCenterOptionIdList.get(i);
			JSONObject dataCenterOptionObject = new JSONObject();
			dataCenterOptionObject.put("id", dataCenterOptionId);
			dataCenterArray.put(dataCenterOptionObject);
		}
		
		// Reporter is identified by "name", like issuetype, rather than by an id.
		JSONObject reporterObject = new JSONObject();
		reporterObject.put("name", reporter);
		
		JSONObject reporterSourceObject = new JSONObject();
		reporterSourceObject.put("id", reporterSourceOptionId);
		
		JSONObject fieldsObject = new JSONObject();
		fieldsObject.put("project", projectObject);
		fieldsObject.put("issuetype", issueTypeObject);
		fieldsObject.put("priority", priorityObject);
		fieldsObject.put("summary", summary);
		
		// These keys come from the field-id setters; if two ids are equal, the later put replaces
		// the earlier value.
		fieldsObject.put(serviceFieldId, serviceObject);
		fieldsObject.put(environmentFieldId, environmentObject);
		fieldsObject.put(securityCategoryFieldId, securityCategoryObject);
		fieldsObject.put(securityIncidentPriorityFieldId, securityIncidentPriorityObject);
		fieldsObject.put(dataCenterFieldId, dataCenterArray);
		
		fieldsObject.put("reporter", reporterObject);
		fieldsObject.put(reporterSourceFieldId, reporterSourceObject);
		
		fieldsObject.put("description", description);
		
		// Wrapping under "fields" gives the shape {"fields": {...}}, whose only top-level key is
		// "fields".
		JSONObject rootObject = new JSONObject();
		rootObject.put("fields", fieldsObject);

		return rootObject;
		
	}
}
