package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;

/**
 * This class is used to check if user has Welcome Message User Checkbox
 * Permission. Returns true if user is a site wide super user or has create user
 * accounts permission. Returns false otherwise.
 * 
 */
@Dependent
public class WelcomeMessageUserCheckbox extends
        SiteWideGeneralPermissionDisplayComponent {

    /**
     * The checkbox follows the right to create user accounts, so the UserType create permission
     * goes to the site-wide base check.
     */
    public WelcomeMessageUserCheckbox() {
        super(UserType.CATEGORY_CREATE.CREATE);
    }
}
