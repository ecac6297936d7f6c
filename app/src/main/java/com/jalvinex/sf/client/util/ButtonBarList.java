package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.services.core.GenericDataList;

/**
 * The list structure used to retrieve list of buttons for corresponding views.
 * Each record in the list represents one button. The columns of each record
 * are:
 * 
 * name:      Unique name of button where it should be view independent and 
 *            should not be used for storing state.
 * module:    Type of module to which the page (number) corresponds.
 * page:      Page number that should be loaded when this button is clicked.
 * path:      Path of the button.
 * img:       The img element string to write out the button image.
 * text:      Text of the button.
 *  
 */
public class ButtonBarList extends GenericDataList {
    /**
     * Serial Version UID
     */
	
	private static final long serialVersionUID = 2345895480712143589L;
	public static final String NAME = "name";
    public static final String MODULE = "module";
    public static final String PAGE = "page";
    public static final String PATH = "path";
    public static final String IMAGE = "img";
    public static final String TEXT = "text";
    
    /**
	 * 
	 * Constructor  
	 */
	public ButtonBarList() {
		super();
		setColumnNames(new String[] {NAME, MODULE, PAGE, PATH, IMAGE, TEXT});
	}
}
