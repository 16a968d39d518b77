package com.pelsavio.dcs.autoticketing.bean;

import org.json.JSONObject;

/**
 * Holds the text of a recovery comment.
 */
public class RecoveryBean {
	private String body;
	
	public void setBody(String body) {
		this.body = body;
	}
	
	/**
	 * Builds {"body": ...} for the add-comment request.
	 */
	public JSONObject composeJsonObject(){
		JSONObject rootObject = new JSONObject();
		// org.json drops the key when the value is null, so a null body sends {}.
		rootObject.put("body", body);
		return rootObject;
	}
}
