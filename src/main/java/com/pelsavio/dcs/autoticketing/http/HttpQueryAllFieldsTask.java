/*
 * Fetches the createmeta field metadata for project SOC and issue type Incident and turns it into
 * a map from field display name to FieldDefinition. createURI builds the fixed query URL, a 200
 * status counts as success, and doPostProcess reads only the first project and its first issue
 * type. Each field records its id, whether it lists allowedValues, and, when it does, each
 * option's text mapped to its id; custom fields take option text from "value", others from "name".
 */
package com.pelsavio.dcs.autoticketing.http;

import com.pelsavio.dcs.autoticketing.bean.FieldDefinition;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.HttpException;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpQueryAllFieldsTask extends HttpGetTask<Map<String, FieldDefinition>> {

	@Autowired
	private HttpLogInTask loginTask;

	// ---- Concrete methods for HttpTask ----

	@Override
	protected boolean doPreTask() throws HttpException {
		return true;
	}

	/**
	 * Get HttpUriRequest: {baseUrl}/rest/api/2/issue/createmeta?projectKeys=SOC&issuetypeNames=Incident&expand=projects.issuetypes.fields
	 *
	 * @param baseUrl
	 * @return
	 * @throws HttpException
	 */
	@Override
	protected URI createURI(URL baseUrl) throws HttpException {
		URI uri = createURL(baseUrl, "rest/api/2/issue/createmeta");
		URI paramUri = null;
		try {
			// The multi-argument URI constructor quotes any illegal characters and keeps scheme,
			// host, port and path from the createURL result while setting the query.
			paramUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(),
					"projectKeys=SOC&issuetypeNames=Incident&expand=projects.issuetypes.fields", uri.getFragment());
		} catch (URISyntaxException e) {
			throw new HttpException(e, ErrorCode.URL_CANNOT_BE_CONVERTED_TO_URI_ERROR, uri.toString());
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
		return paramUri;
	}

	/**
	 * Expect status code: 200
	 */
	@Override
	protected int getSuccessHttpStatus() {
		return HttpStatus.SC_OK;
	}

	/**
	 * Specify the error code
	 *
	 * @return
	 */
	@Override
	protected ErrorCode getErrorCode() {
		return ErrorCode.QUERY_FIELDS_FAILED;
	}

	@Override
	protected Map<String, FieldDefinition> doPostProcess(String responseContent) throws HttpException {
		// The whole response is echoed to standard output before parsing.
		System.out.println(responseContent);
		// org.json's JSONException is unchecked, so malformed or missing JSON here escapes as a
		// runtime exception rather than an HttpException.
		JSONObject jsonObject = new JSONObject(responseContent);
		// Only index 0 is read; an empty projects array throws JSONException, and any further
		// projects are ignored.
		JSONObject projectObject = (JSONObject) jsonObject.getJSONArray("projects").get(0);
		JSONArray issueTypes = projectObject.getJSONArray("issuetypes");
		JSONObject issueTypeObject = (JSONObject) issueTypes.get(0);
		JSONObject fieldsObject = issueTypeObject.getJSONObject("fields");
		Map<String, FieldDefinition> map = new HashMap<String, FieldDefinition>();
		// Entries are keyed by display name, so two fields sharing a name leave only the one
		// iterated last.
		Iterator<String> keyIterator = fieldsObject.keys();
		while (keyIterator.hasNext()) {
			String id = keyIterator.next();

			JSONObject field = fieldsObject.getJSONObject(id);
			String name = field.getString("name");

			if (id.startsWith("customfield")) {
				if (field.has("allowedValues")) {
					// The third argument is true exactly when the field lists allowedValues.
					FieldDefinition fd = new FieldDefinition(name, id, true);

					JSONArray optionArray = field.getJSONArray("allowedValues");
					int n = optionArray.length();
					for (int i = 0; i < n; i++) {
						JSONObject optionObject = (JSONObject) optionArray.get(i);
						String optionText = optionObject.getString("value");
						String optionId = optionObject.getString("id");
						// Example: "Core Network (CN)" has "(" at index 13, so the text becomes
						// substring(14, 16) = "CN"; with no "(" indexOf is -1 and only the last
						// character is dropped.
						if (name.equals("Service")) {
							// only use the text between the first "(" and the last character
							optionText = optionText.substring(optionText.indexOf("(") + 1, optionText.length() - 1);
						}
						fd.addOption(optionText, optionId);
					}

					map.put(name, fd);
				} else {
					FieldDefinition fd = new FieldDefinition(name, id, false);

					map.put(name, fd);
				}
			} else {
				if (field.has("allowedValues")) {
					FieldDefinition fd = new FieldDefinition(name, id, true);

					JSONArray optionArray = field.getJSONArray("allowedValues");
					int n = optionArray.length();
					for (int i = 0; i < n; i++) {
						JSONObject optionObject = (JSONObject) optionArray.get(i);
						// Non-custom fields keep their option text under "name" instead of
						// "value".
						String optionText = optionObject.getString("name");
						String optionId = optionObject.getString("id");
						fd.addOption(optionText, optionId);
					}

					map.put(name, fd);
				} else {
					FieldDefinition fd = new FieldDefinition(name, id, false);
					map.put(name, fd);
				}
			}
		}
		return map;
	}

	// ---- Concrete methods for HttpTask (end) ----

}
