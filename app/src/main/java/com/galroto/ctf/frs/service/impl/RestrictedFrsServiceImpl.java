/*
 * Offers a narrower local view of FrsService with only the package and release read calls, and
 * each one forwards its path and session keys unchanged to the injected FrsService bean.
 */
package com.galroto.ctf.frs.service.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.frs.service.RestrictedFrsService;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

@Singleton
@Local(RestrictedFrsService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedFrsServiceImpl implements RestrictedFrsService
{
    /**
     * This is a container-supplied reference, so each forwarded call runs through FrsServiceImpl's
     * class-level interceptors.
     */
    @EJB
    FrsService frsService;
    
    public ReleaseDO getReleaseData(FolderPath releasePath,
        UserSessionKey... sessionKey) throws NoSuchObjectException,
        PermissionDeniedException
    {
        return frsService.getReleaseData(releasePath, sessionKey);
    }
    
    public PackageDO getPackageData(FolderPath packagePath,
        UserSessionKey... sessionKey) throws PermissionDeniedException
    {
        return frsService.getPackageData(packagePath, sessionKey);
    }
}
