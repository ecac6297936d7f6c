/*
 * Maps each kind of template content to a fixed integer code and back. toString returns the code
 * as decimal text and fromString parses that text, so the two round-trip.
 */
package com.jalvinex.sf.server.services.template;

/**
 * This enum defines the codes for the kinds of content a project template can include.
 */
public enum TemplateConstants {
	INCLUDE_ALL_CONTENT(0) ,
	INCLUDE_TRACKER_CONTENT(1),
	INCLUDE_DOCUMENTS_CONTENT(2),
	INCLUDE_TASKS_CONTENT(3),
	INCLUDE_DISCUSSIONS_CONTENT(4),
	/**
	 * No constant uses code 5, so fromString("5") throws.
	 */
	INCLUDE_FRS_CONTENT(6),
	INCLUDE_WIKI_CONTENT(7),
	INCLUDE_PROJECT_PAGES(8),
	INCLUDE_SAVED_SEARCHES(9),
	INCLUDE_PLANNING_FOLDERS(10),
	INCLUDE_INTEGRATED_APPS(11),
	INCLUDE_TEAMS(12) , 
	INCLUDE_KANBAN_BOARD(13),
	INCLUDE_TASK_BOARD(14);
	
	private int mCode;
	
	private TemplateConstants(int code){
		mCode = code;
	}
	
	public int getCode(){
		return mCode;
	}
	
	@Override
	public String toString() {
		return String.valueOf(mCode);
	}
	
	public static TemplateConstants fromString(String choice){
		if(choice != null){
			// Non-numeric text fails here with NumberFormatException, before any lookup.
			int intChoice = Integer.parseInt(choice);
			for(TemplateConstants template: TemplateConstants.values()){
				if(template.mCode == intChoice){
					return template;
				}
			}
		}
		// A null choice also ends up here.
		throw new IllegalArgumentException("There is no TemplateConstants assigned to code " + choice);
	}

}
