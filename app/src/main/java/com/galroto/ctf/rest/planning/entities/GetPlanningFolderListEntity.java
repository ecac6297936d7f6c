package com.galroto.ctf.rest.planning.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.galroto.ctf.rest.planning.controller.ProjectPlanningFolderController;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * Data entity structure for the Planning folder list.
 */
@ApiModel(description = "Model for showing list of planning folders in a project",
value="GetPlanningFolderList")
@EntityVersion(1)
public class GetPlanningFolderListEntity extends PagedEntityCollection<GetPlanningFolderEntity> {


	/**
	 * Constructor.
	 *
	 * @param items   collection of planning folders
	 * @param offset  Start position of the Reported entity
	 * @param count   the limit of the set of entities to be returned
	 * @param total   Total size of items not limited by count
	 */
	
	public GetPlanningFolderListEntity(Collection<GetPlanningFolderEntity> items,int offset,  int count, int total) {
		super(items, offset,  count, total);
	}


	/**
	 * This method is used to encapsulate the actual PlanningFolderList into Pagination facility and uses navigation using links
	 *
	 * @param list    the actual PlanningFolderList
	 * @param projectId The ProjectId for the search
	 * @param offset  start position
	 * @param count   No. of planning folder items from offset position
	 * @param version the entity version
	 * @return The paginated PlanningFolderList object is returned.
	 */
	public static GetPlanningFolderListEntity fromPlanningFolderList(PlanningFolderList list, String projectId,  int offset,  int count, int version) {
		final Collection<GetPlanningFolderEntity> planningFolder = new ArrayList<GetPlanningFolderEntity>();
		// Total counts every folder in the list, not just the page returned.
		final int total = list.size();

        // A negative count means every folder from the offset onward.
        if (count < 0) {
            count = total;
        }

        // The offset is clamped to the range 0 to total, and the count is cut to what remains.
        // With total 30, offset 25 and count 10, the page covers 25 to 29 with useCount 5. With
        // offset 40, useOffset is 30 and useCount is 0, so the page is empty.
        final int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        final int useCount = count > total - useOffset ? total - useOffset : count;

        if (useCount > 0) {

            final int startIndex = useOffset;
            final int endIndex = useOffset + useCount;

            for (int i = startIndex; i < endIndex; i++) {
                
            	// Each list element is cast to PlanningFolderRow before conversion.
            	PlanningFolderRow planningFolderRow = (PlanningFolderRow) list.get(i);
                final GetPlanningFolderEntity entity = GetPlanningFolderEntity.fromPlanningFolderRow(planningFolderRow, version);
                planningFolder.add(entity);
            }
        }

        GetPlanningFolderListEntity result = new GetPlanningFolderListEntity(planningFolder, useOffset, useCount, total);
        final UriBuilder uriBuilder = UriBuilder.fromResource(ProjectPlanningFolderController.class);

        // add the self link
        Link selfLink = getLink(uriBuilder, projectId, useOffset, useCount);
        result.getLinks().addSelf(selfLink);

        // The create link posts to this project's planning folder collection.
        result.getLinks().add("create",new Link("~" + UriBuilder.fromResource(ProjectPlanningFolderController.class).build(projectId).toString()).getHref(),"POST");

        //compute and add the next link
        boolean hasNextLink = (useCount > 0) && (useOffset + useCount < total);
        if (hasNextLink) {
            // A next link exists only while items remain after this page, and it keeps the current
            // page size.
            final int nextOffset = useOffset + useCount;
            final int nextCount = useCount;
            final Link nextLink = getLink(uriBuilder, projectId, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }

        // compute and add the prev link
        boolean hasPrevLink = (useOffset > 0);
        if (hasPrevLink) {
            // The previous page uses the requested count, not the trimmed one, and is clamped at
            // offset 0. With useOffset 10 and count 25, the previous link is offset 0 with count
            // 10.
            int prevCount = count;
            int prevOffset = useOffset - prevCount;
            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }
            final Link prevLink = getLink(uriBuilder, projectId, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }
        return result;
	}

   /**
    * Returns the link for the specified arguments
    * @param pathBuilder		The Base path for the planning folder {@link javax.ws.rs.core.UriBuilder} 
    * @param projectId The Project to which the planning folder belongs to
    * @param offset Start point for list of planningFolder
    * @param count    No. of planningFolder
    * @return The {@link Link} constructed out of the base path and specified attributes.
    */
    private static Link getLink(UriBuilder pathBuilder, String projectId, int offset, int count) {
        // The path comes from the controller's path template filled in with the project id. Offset
        // and count are always added as query parameters.
        final UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build(projectId).getPath())
                                .queryParam("offset", offset)
                                .queryParam("count", count);
        return new Link ("~" + uriBuilder.build().toString());
    }
}
