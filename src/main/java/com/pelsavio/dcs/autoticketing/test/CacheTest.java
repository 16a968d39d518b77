/*
 * Logs the cached field definitions for a manual check: each field's name and id, then for fields
 * with options every option name and id, with a "=====" line after each field; nothing is changed.
 */
package com.pelsavio.dcs.autoticketing.test;

import com.pelsavio.dcs.autoticketing.bean.FieldDefinition;
import com.pelsavio.dcs.autoticketing.cache.JiraFieldsCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CacheTest {

    private final static Logger logger = Logger.getLogger(CacheTest.class);

    @Autowired
    private JiraFieldsCache cache;

    public void doTest() {
        Map<String, FieldDefinition> map = null;
        // If loading the map fails, the error is logged and the method stops with no other output,
        // which keeps the loop below from reading a null map.
        try {
            map = cache.getJiraFieldsMap();
        } catch (Exception e) {
            logger.error("", e);
            return;
        }
        Set<String> keySet = map.keySet();

        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            FieldDefinition fd = map.get(key);

            // Both branches log the same name and id line; only fields that report options add
            // option lines, in the option map's own iteration order.
            if (fd.hasOptions()) {
                String id = fd.getId();
                logger.info(String.format("field name=[%s], id=[%s]", key, id));
                HashMap<String, String> optionMap = fd.getOptionsMap();
                Set<String> optionNameSet = optionMap.keySet();
                for (String optionName : optionNameSet) {
                    String optionId = optionMap.get(optionName);
                    String text = String.format("option: name=[%s], id=[%s]", optionName, optionId);
                    logger.info(text);
                }
            } else {
                String id = fd.getId();
                logger.info(String.format("field name=[%s], id=[%s]", key, id));
            }
            logger.info("=====");
        }

    }
}
