package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactRankHelperBean;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.ItemRankList;
import com.jalvinex.sf.server.services.core.ItemRankRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * Sets each artifact row's rank within one planning folder. Known ranks are loaded up front. A
 * missing rank is repaired on the fly, either by carrying over a rank from another planning
 * folder, offset past the highest rank here, or by assigning a fresh one.
 */
public class ItemRankPostProcessor extends AbstractPostProcessor 
{
	String mProjectId;
	String mPlanningFolderId;
	FolderPath mPlanningFolderPath;
	Map mArtifacIdToRank = new HashMap();
	Filter mFilters;
	long mHighestNumber = -1;
	Set mHandledPfs = new HashSet();
	private CoreService mCoreService;
	Set mProcessedIds = new HashSet();
	
	private static final Logger smLogger = Logger.getLogger(ItemRankPostProcessor.class);
	

	
	/**
	 * Loads the ranks eagerly. A planning folder id that does not resolve becomes an
	 * SfSystemException.
	 */
	public ItemRankPostProcessor(ProjectKey projectKey,String planningFolderId, Filter filters ) 
	{

		mProjectId = projectKey.getGuid();
		mPlanningFolderId = planningFolderId;
		mCoreService = ServiceUtil.getCoreService();
		try
		{
			mPlanningFolderPath = mCoreService.getFolderPath(new PlanningFolderKey(planningFolderId));
		}
		catch (NoSuchObjectException e)
		{
			throw new SfSystemException(e);
		}
		mFilters = filters;
		this.getRankValues();
	
	}

	/**
	 * Maps artifact guid to its Long rank, for the rows matching the stored filters.
	 */
	public void getRankValues() 
	{
	
		ItemRankList list;
		try
		{
			list = ArtifactRankQuery.executeGetItemRanksForPFQuery(this.mProjectId,
				this.mPlanningFolderId, this.mPlanningFolderPath.getFolderPathString(), this.mFilters);
		}
		catch (SearchQuerySyntaxException e)
		{
			throw new SfSystemException(e);
		}
		Iterator i = list.iterator();
		while( i.hasNext())
		{
			ItemRankRow	itemRankRow = ((ItemRankRow) i.next());	
			long rankLong = itemRankRow.getRank();
			ItemKey itemKey = itemRankRow.getItemId();
			mArtifacIdToRank.put(itemKey.getGuid(), rankLong);
		}
	}
	
	public boolean protectedProcessRow(DataRow dataRow) 
	{
		try
		{
			if ( dataRow instanceof ArtifactDetailRow)
			{	
				ArtifactDetailRow artifactRow = (ArtifactDetailRow) dataRow;
				String id = artifactRow.getId().getGuid();
				
				if (mArtifacIdToRank.get(id) != null)
				{
					artifactRow.setRank(((Long) mArtifacIdToRank.get(id)));
				}
				else
				{
					if (smLogger.isDebugEnabled()) smLogger.debug("found one artf without rank:" + id);
					// Once a row lacks a rank, ranks may be written. Inside a transaction, the
					// planning folder is locked exclusively first.
					CoreService coreService = ServiceUtil.getCoreService();
					FolderLockManager flm = FolderLockManager.getInstance();
					if (coreService.hasTransactionKey())
					{
						 TransactionKey transactionKey = coreService.getTransactionKey();
						
						UserDO user = ServiceUtil.getAuthenticationService().getCurrentUser();
						 flm.createExclusiveLock(transactionKey, this.mPlanningFolderPath, user.getUsername(), "edit_item");
					}
					
					// A null project id counts as this project. Rows from another project, or
					// without a planning folder, get rank -1 instead.
					if (  (artifactRow.getProjectId() == null ||   artifactRow.getProjectId().getGuid().equals(this.mProjectId)) &&   artifactRow.getPlanningFolderId() != null)
					{
						
						
						// -1 means not loaded yet. The query runs at most once per processor.
						if (mHighestNumber == -1)
						{ //we defer the initialization of this value until we need it for the first time
							mHighestNumber = ArtifactRankQuery.executeGetHighestRankNumberQuery(mPlanningFolderId, mProjectId);
						}
						
						
					
						// A rank helper bean is obtained per unranked row and always released in
						// the finally block.
						Instance<ArtifactRankHelperBean> involvementHelperInstance = CDI.current().select(ArtifactRankHelperBean.class);
						ArtifactRankHelperBean rankHelper = involvementHelperInstance.get();
						try
						{
							/** we've found one artifact in the results that has no rank. Possible reasons:
							 1. artifact was just added to the PF
							 2. the whole PF was copied, synchronized, etc and the relation artifact-PF is copied, but not the rank value.
							 3. an artifact changed pf and the rank relation (old PF - old Rank) was never deleted.
							 In case of 2, and 3 we should walk over all relations of the artifacts and check if any of them
							 has a valid rank
							 */
							ItemRankList itemRankList = ArtifactRankQuery.findFirstPFWithRankforArtf(mProjectId,id,mPlanningFolderPath.getFolderPathString());
							// Only the first planning folder where the artifact already has a rank
							// is used.
							if (itemRankList.size() >= 1)
							{	
								String pfId = itemRankList.get(0).getPlanningFolderId().getGuid();
								// Each source planning folder is re-ranked at most once per
								// processor.
								if (!this.mHandledPfs.contains(pfId))
								{ //it is not a pf we've already processed for increasing the pf ranks.
									//We can have several pfs we visit here, because we are looking for any pf where the artf has a rank
									if (smLogger.isDebugEnabled()) smLogger.debug("found a planning folder where the artf has a rank:" + pfId);
									try
									{
										FolderPath pfPath = this.mCoreService.getFolderPath(new PlanningFolderKey(pfId));
										itemRankList = ArtifactRankQuery.executeGetItemRanksForPFQuery(this.mProjectId,
											pfId, pfPath.getFolderPathString(), null/*filters*/);
									}
									catch (SearchQuerySyntaxException e)
									{
										throw new SfSystemException(e);
									}
									catch (NoSuchObjectException e)
									{
										throw new SfSystemException(e);
									}
									ListIterator j = itemRankList.listIterator();
									while(j.hasNext())
									{
										ItemRankRow currentRankRow = (ItemRankRow) j.next();
										// Items already handled or already ranked here are skipped,
										// so their rank is not offset again or overwritten.
										if ( !this.mProcessedIds.contains(currentRankRow.getItemId().getGuid())
											&& !this.mArtifacIdToRank.containsKey(currentRankRow.getItemId().getGuid()))
										{
											//if we have processed a PF, we will find the same items several times.
											//since we are resetting here one by one we could end up with ranks that are too
											//high and that overflow. 
											long rankLongOldPF, newRank;
											// here we got a PF that has an artifact with a rank. That rank was set in the other PF
											//so we need to adjust it for the current planning folder.
		
											rankLongOldPF = currentRankRow.getRank();
											// Places carried-over ranks after everything already
											// ranked here. For example, highest rank 40 and old
											// rank 3 give 43.
											newRank = this.mHighestNumber + rankLongOldPF;
										
											if(currentRankRow.getItemId().equals(artifactRow.getId()))
											{
												//the artf is in the row and needs a new rank
												artifactRow.setRank(newRank);
											}
										
											// A null planning folder id marks a missing relation.
											// It is rebuilt from the assigned planning folder
											// before the new rank is written.
											if (currentRankRow.getPlanningFolderId() == null)
											{//we are missing the relation because of some previously broken data
												PlanningFolderKey assignedPlanningFolderId = currentRankRow.getAssignedPlanningFolderId(); 
												try
												{
													FolderPath assignedPlanningFolderPath = this.mCoreService.getFolderPath(new PlanningFolderKey(assignedPlanningFolderId));
												
													rankHelper.replaceSemiUniversalRank(new ArtifactKey(currentRankRow
														.getItemId()), assignedPlanningFolderPath, 
														assignedPlanningFolderId.getGuid() );
													
												}
												catch (NoSuchObjectException e)
												{
													throw new SfSystemException(e);
												}
											}
											// Caches the new rank so later rows for this item take
											// the direct path above.
											this.mArtifacIdToRank.put(currentRankRow.getItemId().getGuid(),
													newRank );
											if (smLogger.isDebugEnabled())	smLogger.debug("setting rank " + newRank + "  for " 
												+ currentRankRow.getItemId().getGuid() 
												+ " in pf " + mPlanningFolderId);
											rankHelper.setRankNumber(currentRankRow.getItemId(), newRank, this.mPlanningFolderId, 
												this.mProjectId, currentRankRow.getAssignedPlanningFolderId().getGuid(), true);
										}
										
									}
									// at the end we mark the mHandled Pfs so that we don't go over them several times
									this.mHandledPfs.add(pfId);
								}
							}	
							// 0 means no rank was carried over. A new rank is assigned from the
							// range for the artifact's own planning folder.
							if (artifactRow.getRank()== 0)
							{ //default value, that means it was not set,
								/**the case above was not found.
								   then we set a rank that is in a range assigned to the artifact's provenance
								   and avoids to break the order of the project and its subprojects
								*/
								if (smLogger.isDebugEnabled())smLogger.debug("couldn't set the rank for arft " +id + " :will set it as the last element");
								try
								{
									long number = rankHelper.setSemiUniversalNumber(this.mPlanningFolderId, id, new PlanningFolderKey(artifactRow.getPlanningFolderId().getGuid()), this.mProjectId);
									this.mArtifacIdToRank.put(id,new Long(number));
									artifactRow.setRank(number );
								}
								catch (NoSuchObjectException e)
								{
									throw new SfSystemException(e);
								}
							}
						}
						finally
						{
							involvementHelperInstance.destroy(rankHelper);
						}
					}
					else
					{ // for the case the artf is in a different project or the planningfolderId is null
						//we flag those rows with rank == -1
						artifactRow.setRank(-1);
					}	
				}
				
				// Recorded after every detail row, ranked or not, so later re-ranking skips it.
				mProcessedIds.add(id);
			}
		}
		catch (OverflowRankException e)
		{
			throw new SfSystemException(e);
		}
		// Always true. Non-detail rows are left untouched.
		return true;
	
	}
	
	
}
