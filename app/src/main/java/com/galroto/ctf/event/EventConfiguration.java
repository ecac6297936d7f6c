package com.galroto.ctf.event;

/**
 * Configuration for the identification of the {@link javax.jms.Queue Queue} object.
 *
 */
public class EventConfiguration {
	
	/**
	 * Producers and consumers must use this exact name to reach the same event queue.
	 */
	public final static String EVENT_QUEUE = 
			"EventQueue";

}
