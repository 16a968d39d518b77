/*
 * Evicts the cached field map on a Spring cron schedule: at second zero of minutes 35 to 45 of
 * hour 21, daily.
 */
package com.pelsavio.dcs.autoticketing.cache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CacheScheduler {
	
	@Autowired
	private JiraFieldsCache cache;	
	
	@Scheduled( cron = "0 35-45 21 * * ?")
	public void refresh(){
		cache.clearFieldsCache();
	}
}
