/*
 * Describes one named field with an id and, when constructed with hasOptions true, a name-to-id
 * map of its options.
 */
package com.pelsavio.dcs.autoticketing.bean;

import java.util.HashMap;

public class FieldDefinition {
	private String name;
	private String id;
	private HashMap<String, String> optionsMap;
	private boolean hasOptions;
	
	public FieldDefinition(String name, String id, boolean hasOptions){
		super();
		this.name = name;
		this.id = id;
		this.hasOptions = hasOptions;
		// The map exists only when hasOptions is true; otherwise addOption and getOptionId throw
		// NullPointerException and getOptionsMap returns null.
		if(hasOptions){
			optionsMap = new HashMap<String,String>();
		}
	}
	
	public boolean hasOptions(){
		return hasOptions;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public HashMap<String, String> getOptionsMap() {
		return optionsMap;
	}

	/**
	 * A repeated option name replaces its earlier id.
	 */
	public void addOption(String name, String id){
		optionsMap.put(name, id);
	}
	
	public String getOptionId(String optionName){
		return optionsMap.get(optionName);
	}
	
}
