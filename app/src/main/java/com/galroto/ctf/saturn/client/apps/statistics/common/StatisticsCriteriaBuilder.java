/*
 * Serialises statistics form fields into a JSON string of the form {"fields": [...]}, with one
 * object per field holding its name, id, label, type, required flag and option list. The lazily
 * created shared instance keeps no state between calls.
 */
package com.galroto.ctf.saturn.client.apps.statistics.common;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * IStatisticsCriteriaBuilder implementation 
 *
 */
public class StatisticsCriteriaBuilder implements IStatisticsCriteriaBuilder{

	private static StatisticsCriteriaBuilder sInstance;
	
	private StatisticsCriteriaBuilder(){
		
	}
	
	public static StatisticsCriteriaBuilder getsInstance(){
		if(sInstance == null){
			sInstance = new StatisticsCriteriaBuilder();
		}
		return sInstance;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public String buildCriteria(List<FormField> statisticsFormField) {
		JSONArray jsonFields = new JSONArray();
		// A null list still yields {"fields":[]}, so the caller always gets the top-level key.
		if(statisticsFormField != null){
			for(FormField field : statisticsFormField){
				JSONObject fieldJson = new JSONObject();
				fieldJson.put(FormFieldConstants.NAME, field.getName());
				fieldJson.put(FormFieldConstants.ID, field.getId());
				fieldJson.put(FormFieldConstants.LABEL, field.getLabel());
				fieldJson.put(FormFieldConstants.TYPE, field.getType());
				fieldJson.put(FormFieldConstants.REQUIRED,field.isRequired());
				fieldJson.put(FormFieldConstants.VALUES, getOptionValues(field.getValues()));
				jsonFields.add(fieldJson);
			}
		}
		
		JSONObject json = new JSONObject();
		json.put(FormFieldConstants.FIELDS, jsonFields);		
		return json.toString();
	}
	
	@SuppressWarnings("unchecked")
	private JSONArray getOptionValues(Map<String,String> optionMap){
		JSONArray optionValues = new JSONArray();
		if(optionMap != null){
			for(Map.Entry<String, String> valueEntry : optionMap.entrySet()){
				JSONObject option = new JSONObject();
				option.put(FormFieldConstants.NAME, valueEntry.getValue());
				option.put(FormFieldConstants.VALUE, valueEntry.getKey());
				optionValues.add(option);
			}
		}		
		return optionValues;
	}
}
