/*
 * Empty settings holder: it has no fields, only a no-argument constructor.
 */
package com.jalvinex.sf.client.common.preferences;

public class KanbanboardSettings {
    
    public KanbanboardSettings() {
		super();
	}

}
