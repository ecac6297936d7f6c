/*
 * Builds and persists FrsFile entities. create fills a new entity with a generated id and the
 * caller's description, content id and status, stores it through the inherited create, and returns
 * that same object.
 */
package com.galroto.ctf.frs.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.frs.model.FrsFile;
import com.galroto.ctf.frs.repository.FrsFileRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.FrsFileKey;

public class FrsFileRepositoryImpl extends BaseRepositoryImpl<FrsFile>
    implements FrsFileRepository
{
    
    public FrsFileRepositoryImpl()
    {
        super(FrsFile.class);
    }
    
    @Override
    public FrsFile create(String description, String contentId, String status)
    {
        FrsFile frsFile = new FrsFile();
        // The id is the GUID of a freshly generated FrsFileKey, so callers never supply one and
        // each call yields a new id.
        FrsFileKey frsFileKey =
            TfKeyGenerator.generateOldWay(FrsFileKey.class);
        frsFile.setId(frsFileKey.getGuid());
        frsFile.setDescription(description);
        frsFile.setContentId(contentId);
        frsFile.setStatus(status);
        super.create(frsFile);
        return frsFile;
    }
    
}
