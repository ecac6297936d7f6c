package com.galroto.ctf.planning.ejb;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.TrackerKey;

import java.util.List;

/**
 * Helper class to check for PlanningFolder Rule Violations.
 * 
 */
public interface PlanningFolderRuleHelper {
	
	/**
	 * Enforces the Planning Folder Rule for an artifact edit.
	 * @param origArtifactDO
	 * @param editedArtifactDO
	 * @return
	 * @throws PlanningFolderRuleViolationException
	 */
	public java.util.List enforcePlanningFolderRuleForArtifactEdit(ArtifactDO origArtifactDO, ArtifactDO editedArtifactDO)
		throws PlanningFolderRuleViolationException;
	
	/**
	 * Implementation of the PFR assertion around artifact move.
	 * @param artifactDO - the original artifact
	 * @param destinationTrackerKey
	 * @return The Planning Folder Key to set on the artifact after the move
	 * @throws PlanningFolderRuleViolationException if a check fails
	 */
	public PlanningFolderKey assertPlanningFolderRuleForArtifactMove(ArtifactDO artifactDO,
	                                                                 TrackerKey destinationTrackerKey)
	    throws PlanningFolderRuleViolationException;

    /**
     * Implementation of the PFR dependency check around creating a dependency and editing release
     * @param originArtifact - ArtifactDO of origin artifact
     * @param targetArtifact - ArtifactDO of target artifact
     * @throws PlanningFolderRuleViolationException - Violation of the dependency in terms of PFR
     */
    public void assertPlanningFolderRuleForModifyDependency(ArtifactDO originArtifact, ArtifactDO targetArtifact)
        throws PlanningFolderRuleViolationException;

    /**
	 * Implementation of the PFR assertion for a planning folder move.
	 * @param sourcePath
	 * @param destinationPath
	 * @throws PlanningFolderRuleViolationException
	 */
	public void assertPlanningFolderRuleForPlanningFolderMove(FolderPath sourcePath, FolderPath destinationPath)
		throws PlanningFolderRuleViolationException;
	
	/**
	 * Sets the planning folder of an artifact without enforcing
	 * the planning folder rule.
	 * @param key
	 * @param pfkey
	 * @param listOfListsOfItemsAndArtifacts
	 */
	public void setArtifactPlanningFolderNoPFR(ArtifactKey key, PlanningFolderKey pfkey,
	                                           List<List<ArtifactDO>> listOfListsOfItemsAndArtifacts)
	    throws NoSuchObjectException;
	
	/**
	 * Raises update events for the artifacts in the list.
	 * @param initiallyCreatedItemsAndArtifactsThatViolatedPlanningFolderRule
	 */
	public void raiseArtifactUpdateEvents(List<List<ArtifactDO>> initiallyCreatedItemsAndArtifactsThatViolatedPlanningFolderRule);

}
