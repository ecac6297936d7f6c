/*
 * Derives change-approval preference names from an object type and a preference type. It uses the
 * root "typeString/preferenceType/" as a prefix when building a name and strips that prefix off
 * again when recovering the property.
 */
package com.jalvinex.sf.server.services.changeapproval;

import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.jalvinex.sf.server.types.ObjectType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ChangeApprovalUtils {

	/**
	 * Maps "type:preferenceType" keys to "type/preferenceType/" roots. It is a synchronized static
	 * map shared by all callers and threads.
	 */
	private static Map smTypeMap = Collections.synchronizedMap(new HashMap()) ;
	
	public static String getPreferenceApplication() {
		return "sfmain" ;
	}
 
	/**
	 * A null type is rejected with ChangeApprovalException. Otherwise the root is built on first
	 * request and then served from the shared map.
	 */
	public static String getPreferenceRoot(ObjectType objectType, String preferenceType) throws ChangeApprovalException {
		if (objectType == null) {
			throw new ChangeApprovalException("Unknown object type") ;
		}
		if (smTypeMap.get(objectType.getTypeString() + ":" + preferenceType) ==null) {
			smTypeMap.put(objectType.getTypeString() + ":" + preferenceType, objectType.getTypeString() + "/" + preferenceType + "/" ) ;
		}
		return (String) smTypeMap.get(objectType.getTypeString() + ":" + preferenceType) ;
	}
 
	public static String getPreferenceName(ObjectType objectType, String propertyName, String preferenceType) throws ChangeApprovalException {
		return (getPreferenceRoot(objectType, preferenceType) + propertyName) ;
	}
 
	public static String getPropertyFromPreference(ObjectType objectType, String prefName, String preferenceType) throws ChangeApprovalException {
		// Drops as many leading characters as the root has, without checking that prefName starts
		// with it. With the root "t/p/", the name "t/p/name" yields "name".
		return (prefName.substring(getPreferenceRoot(objectType, preferenceType).length()));
	}
}
