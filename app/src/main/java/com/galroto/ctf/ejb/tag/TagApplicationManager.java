/*
 * Adapts the tag module to the ApplicationManager framework. It reports the licenses tags need,
 * and its item and folder deletion hooks do nothing. It copies tag folders between projects by
 * looking up TagHelper through JNDI on each call and turning that helper's checked exceptions into
 * SfSystemException.
 */
package com.galroto.ctf.ejb.tag;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashSet;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class TagApplicationManager
    extends ApplicationManager {
    
    /**
     * Both deletion hooks return without doing anything.
     */
    public void deleteApplicationItem(IItem item, boolean projectDeleteContext){
    }      
    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext){
    }    
    
    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException, RBACPermissionDeniedException
    {
		// PermissionDeniedException and InvalidProjectException are not declared by this method,
		// so each is rethrown as SfSystemException, which needs no declaration because it is
		// unchecked.
		try {
			getTagHelper().copyApplicationFolders(sourceProjectKey,
					targetProjectKey);
		} catch (PermissionDeniedException e) {
			throw new SfSystemException();
		} catch (InvalidProjectException e) {
			throw new SfSystemException();
		}
    }

    /**
     * Builds a fresh set on every call, so a caller that modifies the result does not affect later
     * calls.
     */
    public Set<LicenseType> getRequiredLicenseSet() {
        Set requiredLicenseSet = new HashSet<LicenseType>();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.COLLABORATION);
        requiredLicenseSet.add(LicenseType.TRACKERS);
        return requiredLicenseSet;
    }

	private TagHelper getTagHelper() {
        // A new InitialContext is opened for every lookup and closed in finally. A failure to
        // close is ignored, so it cannot replace the returned helper or the SfSystemException that
        // wraps a failed lookup.
        InitialContext ctx = null;
        try{
			ctx= new InitialContext();
    		return (TagHelper) ctx.lookup(TagHelper.LOCAL_JNDI_NAME);
        }catch(NamingException e){
    		throw new SfSystemException(e);
        }finally{
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                }
            }
        }
	}
    
}
