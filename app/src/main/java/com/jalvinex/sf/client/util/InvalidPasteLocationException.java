package com.jalvinex.sf.client.util;

/**
 * This exception is thrown when a paste or move operation fails due 
 * to an invalid location (folder doesn't support paste, or item type
 * not supported).
 */ 
public class InvalidPasteLocationException extends Exception {
    
	/**
	 * Exceptions are Serializable through Throwable; the fixed ID keeps the serialized form
	 * stable.
	 */
	private static final long serialVersionUID = 5931263154768212757L;

}
