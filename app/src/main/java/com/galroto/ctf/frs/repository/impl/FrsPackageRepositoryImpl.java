/*
 * Builds and persists FrsPackage entities. create gives each one an id from a new PackageKey's
 * GUID, sets the caller's status and published flag, and sets a zero download count before the
 * inherited create stores it.
 */
package com.galroto.ctf.frs.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.frs.model.FrsPackage;
import com.galroto.ctf.frs.repository.FrsPackageRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.PackageKey;

public class FrsPackageRepositoryImpl extends BaseRepositoryImpl<FrsPackage>
    implements FrsPackageRepository
{
    
    public FrsPackageRepositoryImpl()
    {
        super(FrsPackage.class);
    }
    
    @Override
    public FrsPackage create(String status, boolean isPublished)
    {
        FrsPackage frsPackage = new FrsPackage();
        PackageKey packageKey = TfKeyGenerator.generateOldWay(PackageKey.class);
        frsPackage.setId(packageKey.getGuid());
        frsPackage.setStatus(status);
        frsPackage.setPublished(isPublished);
        // The counter is set to zero explicitly, so every package this method creates starts with
        // no downloads.
        frsPackage.setDownloaded(0);
        super.create(frsPackage);
        return frsPackage;
    }
    
}
