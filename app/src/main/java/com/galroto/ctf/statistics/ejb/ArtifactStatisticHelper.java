package com.galroto.ctf.statistics.ejb;

import com.galroto.ctf.statistics.ArtifactStatisticRequest;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.statistics.ArtifactStatisticList;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Collection;
import java.util.List;

/**
 * Contract for statistics on tracker artifacts. The generate methods only build
 * ArtifactStatisticRequest lists and change no stored data, while processRequest applies one
 * request to the stored statistics. Keep the operation names in step with the implementing bean,
 * which matches create, update, delete and move exactly and returns an empty list for any other
 * value.
 */
public interface ArtifactStatisticHelper {
    /**
     * Process an artifact create/update/delete/move an return a list of
     * ArtifactStatisticRequest
     *
     * @param   eventOperation String create, update, delete, move
     * @param   originalDO the artifact before the change
     * @param   updatedDO the artifact after the change
     * @return  List of ArtifactStatisticRequest
     */
     public List generateArtifactStatisticRequests(
         String eventOperation, ArtifactDO originalDO, ArtifactDO updatedDO);

    /**
     * Process a status field change an return a list of
     * ArtifactStatisticRequest
     *
     * @param   originalDO the field before the change
     * @param   updatedDO the field after the change
     * @return  List of ArtifactStatisticRequest
     */
     public List generateArtifactStatisticRequests(FieldDO originalDO, FieldDO updatedDO);

    /**
     * Process an ArtifactStatisticRequest.
     * <b>Warning</b>, this method will NOT adjust any ArtifactStatistic properties
     *
     * @param   artifactStatisticRequest ArtifactStatisticRequest
     */
     public Collection processRequestNoAdjustment(ArtifactStatisticRequest artifactStatisticRequest);


    /**
     * Process an ArtifactStatisticRequest
     *
     * @param   artifactStatisticRequest ArtifactStatisticRequest
     */
     public void processRequest(ArtifactStatisticRequest artifactStatisticRequest);


    /**
     * Generate an ArtifactStatisticList using an ProjectKey and Filter
     *
     * @param   projectKey ProjectKey containing the unique project id
     * @param   filters Filter the Filter used to find the statistics
     * @return  an ArtifactStatisticList containing any found.
     */
     public ArtifactStatisticList listArtifactStatistics(ProjectKey projectKey, Filter filters);
    }
