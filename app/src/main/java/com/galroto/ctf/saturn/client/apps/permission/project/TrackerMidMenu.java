/*
 * Tracker menu permission that only passes the key trackers to the generic project menu
 * superclass.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;

import javax.enterprise.context.Dependent;

@Dependent
public class TrackerMidMenu extends GenericProjectMenuPermissionDisplayComponent {

    public TrackerMidMenu() {
        super("trackers");
    }
    
}
