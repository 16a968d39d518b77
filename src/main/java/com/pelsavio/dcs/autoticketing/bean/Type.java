/*
 * Event types with their text forms; byValue matches text ignoring case, so "alarm" gives ALARM,
 * and it returns null for unmatched or null input.
 */
package com.pelsavio.dcs.autoticketing.bean;

public enum Type {
	ALARM("ALARM"), OK("OK"), UNKNOWN("unknown"); 
	
	private String typeText;
	private Type(String type){
		this.typeText = type;
	}
    public String getTypeText(){
        return typeText;
    }
    public static Type byValue(String value){
        for(Type type : Type.values()){
            if(type.getTypeText().equalsIgnoreCase(value)){
            	return type;
            }
        }
        return null;
    }
}
