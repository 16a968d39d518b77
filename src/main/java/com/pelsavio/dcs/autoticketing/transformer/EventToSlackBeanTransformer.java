/*
 * Turns an event whose message is JSON text into a SlackMessageBean. The public transformer method
 * parses the message once and hands the parsed object to seven private getters. Each getter reads
 * one value from the nested "Message" object, or from its "AlarmDescription" child. A missing or
 * mistyped field becomes a TransformException that carries the field's path. The only shared state
 * is the per-thread pair of date formatters used to rewrite the state-change time.
 */
package com.pelsavio.dcs.autoticketing.transformer;

import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.bean.SlackMessageBean;
import com.pelsavio.dcs.autoticketing.bean.Type;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.TransformException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class EventToSlackBeanTransformer implements Transformer<Event, SlackMessageBean> {

	
	/**
	 * One formatter of each per thread, since SimpleDateFormat is not thread-safe and this
	 * singleton bean can be called concurrently.
	 */
	private static final ThreadLocal<SimpleDateFormat> input=ThreadLocal.withInitial(()->new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS+0000"));
	/**
	 * The output pattern drops the 'T' separator and the offset, and uses slashes in the date.
	 * Both formatters use the JVM default time zone, and the input's "+0000" is matched only as
	 * literal text, so the clock reading is carried over unchanged rather than shifted.
	 */
	private static final ThreadLocal<SimpleDateFormat> output=ThreadLocal.withInitial(()->new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"));
	
	@Override
	public SlackMessageBean transformer(Event event) throws TransformException {
		String eventMessage=event.getEventMessage();
		JSONObject jsonObject=null;
		try{
			jsonObject=new JSONObject(eventMessage);
		}catch(JSONException e){
			// A message that is not valid JSON fails here, before any field is read, so callers
			// see one distinct error code for unparseable input.
			TransformException exception=new TransformException(e,ErrorCode.EVENT_MESSAGE_CANNOT_BE_TRANSFORMED_TO_JSON);
			throw exception;
		}
		
		// Priority must stay first among these calls. It is the only getter that guards the lookup
		// of "Message", so the later getters' unguarded lookups run only once that lookup has
		// already succeeded.
		String priority=this.getPriority(jsonObject);
		String summary=this.getSummary(jsonObject);
		String service=this.getService(jsonObject);
		String environment=this.getEnvironment(jsonObject);
		String eventId=this.getEventId(jsonObject);
		String eventDateTime=this.getEventDateTime(jsonObject);
		Type eventType=this.getType(jsonObject);
		
		// The bean is filled only after every field has been read, so a failure on any field
		// leaves no half-filled bean behind.
		final SlackMessageBean slackBean=new SlackMessageBean();
		slackBean.setPriority(priority);
		slackBean.setSummary(summary);
		slackBean.setService(service);
		slackBean.setEnvironment(environment);
		slackBean.setEventId(eventId);
		slackBean.setEventDateTime(eventDateTime);
		slackBean.setEventType(eventType);
		
		return slackBean;
	}
	
	private String getPriority(JSONObject jsonObject) throws TransformException{
		
		JSONObject messageObject=null;
		try{
			messageObject=jsonObject.getJSONObject("Message");
		}catch(JSONException e){
			// The path given to the exception names the missing field, so the error shows which
			// level of the structure was absent.
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"Message");
			throw te;
		}
		
		JSONObject alarmDescObject=null;
		String priorityName=null;
		
		try{
			alarmDescObject=messageObject.getJSONObject("AlarmDescription");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"AlarmDescription");
			throw te;
		}
		
		try{
			priorityName=alarmDescObject.getString("Priority");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"AlarmDescription/Priority");
			throw te;
		}
		
		return priorityName;
	}
	
	private String getSummary(JSONObject jsonObject) throws TransformException{
		
		JSONObject messageObject=jsonObject.getJSONObject("Message");
		
		String alarmName=null;
		try{
			alarmName=messageObject.getString("AlarmName");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"Message/AlarmName");
			throw te;
		}
		
		// The prefix is fixed, so an alarm named "HighCPU" gives the summary "Cloudwatch Alarm:
		// HighCPU".
		return "Cloudwatch Alarm: "+alarmName;

	}
	
	/**
	 * Like getEnvironment and getPriority, this repeats the "AlarmDescription" lookup and its
	 * error, so all three report the same path when that object is missing.
	 */
	private String getService(final JSONObject jsonObject) throws TransformException{
		JSONObject messageObject=jsonObject.getJSONObject("Message");
		
		JSONObject alarmDescObject=null;
		String serviceName=null;
		
		try{
			alarmDescObject=messageObject.getJSONObject("AlarmDescription");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"AlarmDescription");
			throw te;
		}
		
		try{
			serviceName=alarmDescObject.getString("Service");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"AlarmDescription/Service");
			throw te;
		}
		
		return serviceName;
	}
	
	private String getEnvironment(final JSONObject jsonObject) throws TransformException{
		JSONObject messageObject=jsonObject.getJSONObject("Message");
		
		JSONObject alarmDescObject=null;
		String environmentName=null;
		
		try{
			alarmDescObject=messageObject.getJSONObject("AlarmDescription");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"AlarmDescription");
			throw te;
		}
		
		try{
			environmentName=alarmDescObject.getString("Environment");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"AlarmDescription/Environment");
			throw te;
		}
		
		return environmentName;
	}
	
	private String getEventId(JSONObject jsonObject) throws TransformException{
		
		JSONObject messageObject=jsonObject.getJSONObject("Message");
		
		String eventId=null;
		try{
			// The key is the lower-camel "eventID", unlike the other capitalised keys read from
			// the same object, so matching is exact and case-sensitive.
			eventId=messageObject.getString("eventID");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"Message/eventID");
			throw te;
		}
		
		return eventId;
	}
	
	private String getEventDateTime(JSONObject jsonObject) throws TransformException{
		JSONObject messageObject=jsonObject.getJSONObject("Message");
		
		String eventDateTimeText=null;
		String eventDateTime=null;
		
		try{
			eventDateTimeText=messageObject.getString("StateChangeTime");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"Message/StateChangeTime");
			throw te;
		}
		try{
			// The input must match the pattern up to its literal "+0000" suffix, and parse(String)
			// ignores any text after the match. Only a ParseException is mapped to the
			// date-conversion code.
			Date date = input.get().parse(eventDateTimeText);
			eventDateTime=output.get().format(date);	
		}catch(ParseException e){
			TransformException te=new TransformException(e,ErrorCode.DATETIME_CONVERSION_ERROR,"Message/StateChangeTime");
			throw te;
		}
		
		return eventDateTime;
	}
	
	private Type getType(JSONObject jsonObject) throws TransformException{
		JSONObject messageObject=jsonObject.getJSONObject("Message");
		
		String eventTypeText=null;
		try{
			eventTypeText=messageObject.getString("NewStateValue");
		}catch(JSONException e){
			TransformException te=new TransformException(e,ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM,"Message/NewStateValue");
			throw te;
		}
		
		// The raw "NewStateValue" text is passed to Type.byValue without any check here.
		Type eventType=Type.byValue(eventTypeText);
		
		return eventType;
	}

}
