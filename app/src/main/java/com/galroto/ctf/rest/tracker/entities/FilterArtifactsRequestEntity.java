/*
 * Request body for filtering artifacts: the containers to search, filters keyed by name, extra
 * detail fields to return, and a sort order. Alongside these JSON properties it carries
 * server-side state that Jackson ignores: which fields have already been loaded, the resolved
 * project and tracker keys, and flex-field filters grouped by tracker id. The include methods
 * report only whether the client asked for a field in details. The fetch methods report whether it
 * was asked for and is not yet marked as loaded. Calling setFieldFetched once a field is loaded
 * therefore switches its fetch method to false for later callers.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ApiModel(value = "Filter request",
  description = "Model that describes the filter request")
@EntityVersion(1)
public class FilterArtifactsRequestEntity extends Entity {

    private List<String> containerIds;
    private boolean includeSubprojects;
    private List<String> detailFields;      // Fields to fetch in addition to basic fields (what will include detailed fields in response)
    private String sortBy;
    /**
     * Keyed by filter name; every lookup by name goes through getFilterEntity.
     */
    private Map<String, FilterArtifactsFilterEntity> filters;

    /**
     * Null until the first setFieldFetched(field, true). Entries are unique because
     * setFieldFetched checks contains before adding.
     */
    private List<String> fetchedFields;                          // Fields that have been fetched
    /**
     * Not mapped from JSON; stays null until setProjectKeys is called.
     */
    private ProjectKey[] projectKeys;
    private TrackerKey[] trackerKeys;
    private Map<String, Map<String, FilterArtifactsFilterEntity>> trackerIdFlexFilterMap;       // Tracker id / Map<Flex field name, filter>

    @JsonCreator
    public FilterArtifactsRequestEntity() {   }

    @ApiModelProperty(value = "Filters",  required = false)
    @JsonProperty("filters")
    public Map<String, FilterArtifactsFilterEntity> getFilters() {
        return this.filters;
    }

    @JsonProperty("filters")
    public void setFilters(Map<String, FilterArtifactsFilterEntity> filters) {
        this.filters = filters;
    }


    @ApiModelProperty(value = "Container ids (project/tracker ids)",  required = false)
    @JsonProperty("containerIds")
    public List<String> getContainerIds() {
        return this.containerIds;
    }

    @JsonProperty("containerIds")
    public void setContainerIds(List<String> containers) {
        this.containerIds = containers;
    }


    @ApiModelProperty(value = "Detail fields to fetch in addition to basic fields",  required = false)
    @JsonProperty("details")
    public List<String> getDetails() {
        return this.detailFields;
    }

    @JsonProperty("details")
    public void setDetails(List<String> details) {
    	this.detailFields = details;
    }

    @ApiModelProperty(value = "Include sub-projects",  required = false)
    @JsonProperty("includeSubprojects")
    public boolean getIncludeSubprojects() {
        return this.includeSubprojects;
    }

    @JsonProperty("includeSubprojects")
    public void setIncludeSubprojects(boolean includeDescendents) {
        this.includeSubprojects = includeDescendents;
    }

    @ApiModelProperty(value = "Sort by",
    		required = false,
    		allowableValues = "priority,-priority,lastModifiedDate,-lastModifiedDate,submittedDate,-submittedDate,id,-id")
    @JsonProperty("sortBy")
    public String getSortBy() {
        return this.sortBy;
    }

    @JsonProperty("sortBy")
    public void setSortBy(String sortBy) {
    	this.sortBy = sortBy;
    }

    @JsonIgnore
    public String getRangeSeparator(String filterName) {
     	FilterArtifactsFilterEntity filter = getFilterEntity(filterName);
     	return (filter == null) ? FilterArtifactsFilterEntity.DEFAULT_RANGE_SEPARATOR : filter.getRangeSeparator();
     }

    @JsonIgnore
    public String getFilterValue(String filterName) {
    	FilterArtifactsFilterEntity filter = getFilterEntity(filterName);
    	return (filter == null) ? null : filter.getFilterValue();
    }

    @JsonIgnore
    public String[] getFilterValues(String filterName) {
    	FilterArtifactsFilterEntity filter = getFilterEntity(filterName);
    	return (filter == null) ? null : filter.getFilterValues();
    }

    /**
     * Returns null for an empty name, a null or empty filter map, an unknown name, or a name
     * mapped to null.
     */
    @JsonIgnore
    private FilterArtifactsFilterEntity getFilterEntity(String filterName) {
    	return (StringUtil.isEmpty(filterName) || filters == null || filters.isEmpty() || !filters.containsKey(filterName))
 				                                                            ? null
 				                                                            : filters.get(filterName);
    }

    @JsonIgnore
    public boolean includeDetails() {
    	// Only the dependency, release, flexFields and tags details count; trackerIcon, teamTitle
    	// and planningFolderTitle do not make this true.
    	return (this.includeDependencies() ||
    			this.includeReleases() ||
    			this.includeUserDefinedFields() ||
    			this.includeTags());
    }

    @JsonIgnore
    public boolean includeTrackerIcon() {
    	return this.includeDetail("trackerIcon");
    }

    @JsonIgnore
    public boolean includeDependencies() {
    	// Either dependency field alone is enough to request dependencies.
    	return (this.includeDetail("dependencyChildren") ||
    			this.includeDetail("dependencyParent"));
    }

    @JsonIgnore
    public boolean includeReleases() {
    	return (this.includeDetail("reportedInReleaseId") ||
    			this.includeDetail("reportedInReleaseTitle") ||
    			this.includeDetail("resolvedInReleaseId") ||
    			this.includeDetail("resolvedInReleaseTitle"));
    }

    @JsonIgnore
    public boolean includeTags() {
    	return this.includeDetail("tags");
    }

    @JsonIgnore
    public boolean includeTeamTitle() {
    	return this.includeDetail("teamTitle");
    }

    @JsonIgnore
    public boolean includePlanningFolderTitle() {
    	return this.includeDetail("planningFolderTitle");
    }

    @JsonIgnore
    public boolean includeUserDefinedFields() {
    	return this.includeDetail("flexFields");
    }

    @JsonIgnore
    public boolean includeDetail(String field) {
    	// Matching uses List.contains, so it is exact and case-sensitive. A null details list
    	// always yields false.
    	return (!StringUtil.isEmpty(field)
    			&& this.detailFields != null
    			&& this.detailFields.contains(field));
    }

    public boolean fetchDetails() {
    	// True when any of the four detail groups is requested and not yet marked fetched.
    	return (this.fetchDependencies() ||
    			this.fetchReleases() ||
    			this.fetchDetail("flexFields") ||
    			this.fetchDetail("tags"));
    }

    @JsonIgnore
    public boolean fetchDependencies() {
    	// Both dependency fields must be marked fetched to suppress fetching. With fetchedFields =
    	// [dependencyParent], areFieldsFetched is false, so this still returns true.
    	return (this.includeDependencies() && !areFieldsFetched(new String[]{"dependencyChildren", "dependencyParent"}));
    }

    @JsonIgnore
    public boolean fetchReleases() {
    	// All four release fields must be marked fetched before this turns false.
    	return (this.includeReleases() && !areFieldsFetched(new String[]{"reportedInReleaseId",
    																	"reportedInReleaseTitle",
    																	"resolvedInReleaseId",
    																	"resolvedInReleaseTitle"}));
    }

    @JsonIgnore
    public boolean fetchUserDefinedFields() {
    	// Same result as fetchDetail("flexFields").
    	return this.fetchDetail("flexFields");
    }

    @JsonIgnore
    public boolean fetchTrackerIcon() {
    	return (this.includeTrackerIcon() && !isFieldFetched("trackerIcon"));
    }

    @JsonIgnore
    public boolean fetchTeamTitle() {
    	return (this.includeTeamTitle() && !isFieldFetched("teamTitle"));
    }

    @JsonIgnore
    public boolean fetchPlanningFolderTitle() {
    	return (this.includePlanningFolderTitle() && !isFieldFetched("planningFolderTitle"));
    }

    @JsonIgnore
    public boolean fetchTags() {
    	return (includeTags() && !isFieldFetched("tags"));
    }

    @JsonIgnore
    public boolean fetchDetail(String field) {
    	// General form of the fetch checks, for any single detail name.
    	return (includeDetail(field) && !isFieldFetched(field));
    }

    @JsonIgnore
    public boolean isFlexFieldsFetched() {
    	return isFieldFetched("flexFields");
    }

    @JsonIgnore
    public boolean isFieldFetched(String field) {
    	return areFieldsFetched(new String[]{field});
    }

    @JsonIgnore
    public boolean areDetailsFetched() {
    	// True only when all eight detail fields are marked fetched; trackerIcon, teamTitle and
    	// planningFolderTitle are not checked.
    	return areFieldsFetched(new String[]{"dependencyChildren",
    										 "dependencyParent",
    										 "reportedInReleaseId",
    										 "reportedInReleaseTitle",
    										 "resolvedInReleaseId",
    										 "resolvedInReleaseTitle",
    										 "flexFields",
    										 "tags"});
    }

    /**
     * True only when every given field is in fetchedFields. A null list, null array or empty array
     * gives false, so nothing counts as fetched before the first setFieldFetched.
     */
    @JsonIgnore
    public boolean areFieldsFetched(String[] fields) {
    	boolean result = false;
    	if (this.fetchedFields == null || fields == null || fields.length <= 0) {
    		result = false;
    	}
    	else {
    		result = true;
    		// Stops at the first field not found. For ["tags","flexFields"] with fetchedFields =
    		// [tags], the result stays true after "tags", turns false at "flexFields", and the
    		// loop breaks.
    		for (String field : fields) {
    			result &= this.fetchedFields.contains(field);
    			if (!result) {
    				break;
    			}
    		}
    	}
    	return result;
    }

    @JsonIgnore
    public void setFlexFieldsFetched(boolean fetched) {
    	setFieldFetched("flexFields", fetched);
    }

    /**
     * Marking creates the list on first use and skips duplicates. Unmarking removes the entry and
     * does nothing when the list is null or lacks the field.
     */
    @JsonIgnore
    public void setFieldFetched(String field, boolean fetched) {
    	if (fetched) {
    		if (this.fetchedFields == null) {
    			this.fetchedFields = new ArrayList<String>();
    		}
    		if (!this.fetchedFields.contains(field)) {
    			this.fetchedFields.add(field);
    		}
    	}
    	// not fetched
    	else if (this.fetchedFields != null && this.fetchedFields.contains(field))  {
			this.fetchedFields.remove(field);
		}
    }

    @JsonIgnore
    public void setFieldsFetched(List<String> fields, boolean fetched) {
    	// fields must not be null, because the for-each loop throws NullPointerException on a null
    	// list.
    	for (String field : fields) {
    		setFieldFetched(field, fetched);
    	}
    }

    @JsonIgnore
    public ProjectKey getSingleProjectKey() {
        // Gives a key only when exactly one was set. A null array, an empty array or several keys
        // all give null.
        return (this.projectKeys != null && this.projectKeys.length == 1) ? this.projectKeys[0] : null;
    }

    @JsonIgnore
    public ProjectKey[] getProjectKeys() {
        return this.projectKeys;
    }

    @JsonIgnore
    public void setProjectKeys(ProjectKey[] prjKeys) {
        this.projectKeys = prjKeys;
    }

    @JsonIgnore
    public TrackerKey getSingleTrackerKey() {
        // Same rule as getSingleProjectKey: a key comes back only when exactly one tracker key is
        // set.
        return (this.trackerKeys != null && this.trackerKeys.length == 1) ? this.trackerKeys[0] : null;
    }

    @JsonIgnore
    public TrackerKey[] getTrackerKeys() {
        return this.trackerKeys;
    }

    @JsonIgnore
    public void setTrackerKeys(TrackerKey[] trKeys) {
        this.trackerKeys = trKeys;
    }

    @JsonIgnore
    public void setTrackerFlexFilters(String trackerId, Map<String, FilterArtifactsFilterEntity> filters) {
    	// The map is created on first use.
    	if (this.trackerIdFlexFilterMap == null) {
    		this.trackerIdFlexFilterMap = new HashMap<String, Map<String,FilterArtifactsFilterEntity>>();
    	}

    	// Replaces any filters stored earlier for the same tracker id.
    	this.trackerIdFlexFilterMap.put(trackerId, filters);
    }

    @JsonIgnore
    public Map<String, FilterArtifactsFilterEntity> getTrackerFlexFilters(String trackerId) {
        // Returns null when no flex filters were stored for this tracker id.
        return (this.trackerIdFlexFilterMap != null && this.trackerIdFlexFilterMap.containsKey(trackerId))
        																	? this.trackerIdFlexFilterMap.get(trackerId)
        																	: null;
    }

    @JsonIgnore
    public FilterArtifactsFilterEntity getTrackerFlexFilter(String trackerId, String filterName) {
    	Map<String, FilterArtifactsFilterEntity> trFlexFilters = this.getTrackerFlexFilters(trackerId);
    	// Returns null when the tracker has no flex filters or none under this name.
    	return (trFlexFilters == null || !trFlexFilters.containsKey(filterName)) ? null : trFlexFilters.get(filterName);
    }
}
