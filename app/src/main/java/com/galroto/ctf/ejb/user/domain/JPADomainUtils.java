package com.galroto.ctf.ejb.user.domain;

import java.util.Date;

/**
 * Helper class for dealing with JPA.
 */
public class JPADomainUtils {
	
	/**
	 * Current time at millisecond precision, the same as new Date().
	 */
	public static Date getCurrentDate(){
		return new Date(System.currentTimeMillis());
	}
}
