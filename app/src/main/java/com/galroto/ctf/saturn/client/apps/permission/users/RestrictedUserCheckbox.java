/*
 * Adds no logic of its own: the result is entirely the inherited site-wide check configured with
 * the UserType create constant.
 */
package com.galroto.ctf.saturn.client.apps.permission.users;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.UserType;

import javax.enterprise.context.Dependent;

@Dependent
public class RestrictedUserCheckbox extends SiteWideGeneralPermissionDisplayComponent {
    public RestrictedUserCheckbox() {
        super(UserType.CATEGORY_CREATE.CREATE);
    }
}
