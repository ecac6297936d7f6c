/*
 * Response body for an association query. associations maps an object id to its
 * AssociationsEntity, objectSummaries maps ids to summaries, and levels maps a level name to the
 * ids at that level. The constructor turns null maps into empty LinkedHashMaps, so the helpers can
 * read and add entries without null checks on the maps. The helpers get or create per-object
 * groups, gather associated ids, find summaries by key or by alternate ids, and search levels for
 * the first generic association under a key.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.rest.ErrorEntity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

@ApiModel(value = "Associations", description = "Association collection")
@EntityVersion(1)
@JsonTypeName("collection")
public class GetAssociationsEntity extends AbstractEntity {

    private final Map<String, AssociationsEntity> associations;
    private final Map<String, ObjectSummaryEntity> objectSummaries;
    /**
     * When the constructor creates it from null, it is a LinkedHashMap, so levels are walked in
     * the order they were added.
     */
    private final Map<String, String[]> levels;

    /**
     * Not derived from the maps; it stays 0 until setAssociationCount is called, so whoever fills
     * the maps must also set it.
     */
    private int associationCount;
    /**
     * Null until setErrors is called; NON_EMPTY inclusion drops it from the output while it is
     * null or empty.
     */
    private Collection<ErrorEntity> errors = null;

    @JsonCreator
    public GetAssociationsEntity(
            @JsonProperty("associations") Map<String, AssociationsEntity> associations
            , @JsonProperty("objectSummaries") Map<String, ObjectSummaryEntity> objectSummaries
            , @JsonProperty("levels") Map<String, String[]> levels
            , @JsonProperty("_links") LinkMap links) {
        super(links);
        this.associations = associations == null ? new LinkedHashMap<String, AssociationsEntity>() : associations;
        this.objectSummaries = objectSummaries == null ? new LinkedHashMap<String, ObjectSummaryEntity>() : objectSummaries;
        this.levels = levels == null ? new LinkedHashMap<String, String[]>() : levels;
    }

    @JsonProperty("associations")
    public Map<String, AssociationsEntity> getAssociations() {
        return this.associations;
    }

    @JsonProperty("objectSummaries")
    public Map<String, ObjectSummaryEntity> getObjectSummaries() {
        return this.objectSummaries;
    }

    @JsonProperty("levels")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public Map<String, String[]> getLevels(){ return this.levels; }

    @ApiModelProperty("Total number of associations in the response")
    @JsonProperty("associationCount")
    public int getAssociationCount() {
        return this.associationCount;
    }

    public void setAssociationCount(int count) {
        this.associationCount = count;
    }

    @ApiModelProperty("Collection of entities representing the errors that are ignored")
    @JsonProperty("errors")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Collection<ErrorEntity> getErrors() {
        return this.errors;
    }

    @ApiModelProperty("Collection of entities representing the errors that are ignored")
    @JsonProperty("errors")
    public void setErrors(Collection<ErrorEntity> ignoredErrors) {
        this.errors = ignoredErrors;
    }

    /**
     * Get-or-create: returns the existing group for key, or stores and returns a new group with
     * three empty maps when the key is absent or mapped to null. Associations that callers add to
     * the result therefore land in this entity.
     */
    public AssociationsEntity supplyAssociationsEntity(String key) {
        AssociationsEntity result = null;
        if (getAssociations().containsKey(key)) {
            result = getAssociations().get(key);
        }
        if (result == null) {
            result = new AssociationsEntity(null, null, null);
            getAssociations().put(key, result);
        }
        return result;
    }

    /**
     * Collects the distinct keys of the generic, parent and child maps for key, in that order,
     * using list contains to skip repeats. Example: generic {A, B} and parent {B, C} give [A, B,
     * C]. An unknown key gives an empty list.
     */
    public Collection<String> getAssociatedToIds(String key){
        Collection<String> result = new ArrayList<String>();
        if(this.associations.containsKey(key)){
            AssociationsEntity asscsEntity = this.associations.get(key);
            if(!asscsEntity.getGenericAssociations().isEmpty()){
                for(String asscId : asscsEntity.getGenericAssociations().keySet()){
                    if(!result.contains(asscId)){result.add(asscId);}
                }
            }
            if(!asscsEntity.getParentAssociations().isEmpty()){
                for(String asscId : asscsEntity.getParentAssociations().keySet()){
                    if(!result.contains(asscId)){result.add(asscId);}
                }
            }
            if(!asscsEntity.getChildAssociations().isEmpty()){
                for(String asscId : asscsEntity.getChildAssociations().keySet()){
                    if(!result.contains(asscId)){result.add(asscId);}
                }
            }
        }
        return result;
    }

    /**
     * Tries a direct key lookup first. Only if that fails and at least one flag is set does it
     * scan the summaries in map order, testing the event id before getTeamForgeId on each entity;
     * the first entity that matches either enabled id wins. With both flags false, a missing key
     * returns null.
     */
    public ObjectSummaryEntity getSummaryById(String id, boolean compareTfId, boolean compareEventId) {
        ObjectSummaryEntity result = null;
        if (getObjectSummaries().containsKey(id)) {
            result = getObjectSummaries().get(id);
        }
        if (result == null && (compareEventId || compareTfId)) {
            for (ObjectSummaryEntity entity : getObjectSummaries().values()) {
                if (compareEventId && id.equals(entity.getEventId())) {
                    result = entity;
                    break;
                } else if (compareTfId && id.equals(entity.getTeamForgeId())) {
                    result = entity;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The warning is suppressed because the loop reads each level through keySet and get rather
     * than entrySet.
     */
    @SuppressFBWarnings("WMI_WRONG_MAP_ITERATOR")
    public AssociationInfoEntity findFirstAssociationInfoFor(String key) {
        if(this.levels == null || this.associations == null){return null;}
        // Walks levels in map order and each level's ids in array order, returning the generic
        // association stored under key for the first id that has one; parent and child maps are
        // not searched, and null means no match.
        for(String level : this.levels.keySet()){
            String[] levelIds = this.levels.get(level);
            if(levelIds != null){
                for(String anId: levelIds){
                    if(this.associations.containsKey(anId)){
                        AssociationsEntity asscsEntity = this.associations.get(anId);
                        Map<String,AssociationInfoEntity> aMap = asscsEntity.getGenericAssociations();
                        if(aMap != null && aMap.containsKey(key)){
                            return aMap.get(key);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 both when the id has no group and when it is mapped to null; only generic
     * associations are counted.
     */
    public int getCurrentNumberOfGenericAssociations(String objectSummaryId) {
        int result = 0;
        AssociationsEntity asscs = getAssociations().containsKey(objectSummaryId)
                ? getAssociations().get(objectSummaryId) : null;
        if (asscs != null) {
            result = asscs.getGenericAssociations().size();
        }
        return result;
    }

}
