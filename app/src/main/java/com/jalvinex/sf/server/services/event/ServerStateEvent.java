package com.jalvinex.sf.server.services.event;

/**
 * Empty event for the server to broadcast serverStopped and serverStarted events.
 */
public class ServerStateEvent {

	/**
	 * Whether the server is active.
	 */	
	private boolean active;

	/**
	 *
	 * @param active
	 *            tells whether the server is active or not
	 * 
	 */
	public ServerStateEvent(boolean active) {
		// The flag is fixed here, and there is no setter. This class does not extend Event.
		this.active = active;
	}

	/**
	 * Returns if server is active or inactive
	 * 
	 * @return true if the server is active
	 * 
	 */
	public boolean isActive() {
		return active;
	}
}
