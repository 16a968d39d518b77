/*
 * Keeps the field-definition map in a Spring cache named customFields. getJiraFieldsMap runs the
 * all-fields HTTP query on a miss, and clearFieldsCache empties the cache so the next call queries
 * again. A failed query is logged with its error-code message and yields null. Both annotations
 * act only on calls made through the Spring proxy, such as CacheScheduler's injected reference,
 * not on calls from inside this class.
 */
package com.pelsavio.dcs.autoticketing.cache;

import com.pelsavio.dcs.autoticketing.bean.FieldDefinition;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.HttpException;
import com.pelsavio.dcs.autoticketing.http.HttpQueryAllFieldsTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class JiraFieldsCache {
	private static final Logger logger = Logger.getLogger(JiraFieldsCache.class);
    
    @Autowired
    @Qualifier("jiraUrl")
    private String jiraUrl;
    
    @Autowired
    private HttpQueryAllFieldsTask queryAllFieldsTask;
    
    /**
     * Twelve field display names: the six flagged true are the ones CreateTicketBean addresses by
     * a caller-supplied field id, and the six flagged false are the ones it writes under fixed
     * keys.
     */
    private static final HashMap<String, Boolean> SEARCH_FIELDS_MAP;

    static{
    	SEARCH_FIELDS_MAP = new HashMap<String, Boolean>();
    	SEARCH_FIELDS_MAP.put("Project", false);
    	SEARCH_FIELDS_MAP.put("Issue Type",false);
    	SEARCH_FIELDS_MAP.put("Priority",false);
    	SEARCH_FIELDS_MAP.put("Summary",false);
    	SEARCH_FIELDS_MAP.put("Service",true);
    	SEARCH_FIELDS_MAP.put("Environment",true);
    	SEARCH_FIELDS_MAP.put("Security Category", true);
    	SEARCH_FIELDS_MAP.put("Security Incident Priority", true);
    	SEARCH_FIELDS_MAP.put("DataCenter", true);
    	SEARCH_FIELDS_MAP.put("Reporter", false);
    	SEARCH_FIELDS_MAP.put("Reporter Source",true);
    	SEARCH_FIELDS_MAP.put("Description", false);	
    }
	
	/**
	 * allEntries removes every entry in customFields, including the single entry of the
	 * parameterless getJiraFieldsMap.
	 */
	@CacheEvict(value = "customFields", allEntries = true)
	public void clearFieldsCache(){
		logger.info("Clear fields cache.");
	}
	
	/**
	 * A field map is cached until the next eviction, so later calls skip the HTTP query; a failed
	 * query gives null, which is not cached, so the next call queries again.
	 */
	@Cacheable(value = "customFields", unless = "#result == null")
	public Map<String,FieldDefinition> getJiraFieldsMap(){
		Map<String,FieldDefinition> map = null;
		try {
			map = queryAllFieldsTask.doTask(null);
		} catch (HttpException e) {
			logger.error(ErrorCode.getErrorMessage(e.getErrorCode(), e.getArguments()),e);
		}
		logger.info("Cache refreshed!");
		return map;
	}
}
