/*
 * Exposes two lookups with the same signatures as FrsService.getReleaseData and getPackageData,
 * both addressed by folder path.
 */
package com.galroto.ctf.frs.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the RestrictedFrsServiceImpl session bean.
 */
public interface RestrictedFrsService {

    /**
     * Of the two lookups, only this one declares NoSuchObjectException.
     */
    ReleaseDO getReleaseData(FolderPath releasePath, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    PackageDO getPackageData(FolderPath packagePath, UserSessionKey... sessionKey) throws PermissionDeniedException;
}
