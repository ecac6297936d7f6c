/*
 * Builds and persists FrsRelease entities. create takes its id from a new ReleaseKey's GUID,
 * stores the maturity argument through setMaturityFv, sets the status, zeroes the download count
 * and saves through the inherited create.
 */
package com.galroto.ctf.frs.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.frs.model.FrsRelease;
import com.galroto.ctf.frs.repository.FrsReleaseRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.ReleaseKey;

public class FrsReleaseRepositoryImpl extends BaseRepositoryImpl<FrsRelease>
    implements FrsReleaseRepository
{
    
    public FrsReleaseRepositoryImpl()
    {
        super(FrsRelease.class);
    }
    
    @Override
    public FrsRelease create(String status, String maturity)
    {
        FrsRelease frsRelease = new FrsRelease();
        ReleaseKey releaseKey = TfKeyGenerator.generateOldWay(ReleaseKey.class);
        frsRelease.setId(releaseKey.getGuid());
        frsRelease.setMaturityFv(maturity);
        frsRelease.setStatus(status);
        // The download counter is set to zero explicitly, as FrsPackageRepositoryImpl.create does
        // for packages.
        frsRelease.setDownloaded(0);
        super.create(frsRelease);
        return frsRelease;
    }
    
}
