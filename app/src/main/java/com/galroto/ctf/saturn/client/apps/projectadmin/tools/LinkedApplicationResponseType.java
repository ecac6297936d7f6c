package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public enum LinkedApplicationResponseType {

	/**
	 * Listed first without a comment; reordering the constants changes their ordinal values.
	 */
	PermissionDenied,
	
	/** done */
	Success,
	
	/** url is invalid */
	InvalidUrl,
	 
	/** some fields are longer than permitted */
	FieldLengthError,
	 
	/** error reading input file */
	InputFileError,
	 
	/** some other error occurred */
	Error,
	
	/** project doesn't exist or has already been deleted */
	NoSuchObject,

	/** object with same name already exists */
	ObjectAlreadyExists,
	
	/** the editable object has been updated since it was retrieved for editing */
	VersionMismatch;
	
	
}
