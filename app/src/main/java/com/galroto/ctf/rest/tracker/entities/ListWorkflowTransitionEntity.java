/*
 * Builds an unpaged collection of transition mapping entities for one status field. The field
 * value array is first turned into a map from value guid to display value. Each transition is then
 * converted by GetTransitionMappingEntity.fromTransitionRow with that map and without links,
 * following the iteration order of the given collection.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.field.FieldValueDO;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@ApiModel(value = "ListTrackerWorkflowTransitions", description = "Model to describe about list of tracker workflow transitions")
@EntityVersion(1)
public class ListWorkflowTransitionEntity extends UnpagedEntityCollection<GetTransitionMappingEntity> {

    public ListWorkflowTransitionEntity(Collection<GetTransitionMappingEntity> items) {
        super(items);
    }

    public static ListWorkflowTransitionEntity fromTransitionList(Collection<Transition> list, String fieldId,
            String trackerId, FieldValueDO[] fieldValues) {
        Map<String, String> fieldValueMap = new HashMap<String, String>();
        // If two values share a guid, HashMap.put keeps the value of the later one.
        for (FieldValueDO fieldValue : fieldValues) {
            fieldValueMap.put(fieldValue.getId().getGuid(), fieldValue.getValue());
        }
        Collection<GetTransitionMappingEntity> transitions = new ArrayList<GetTransitionMappingEntity>();
        for (Transition transition : list) {
            GetTransitionMappingEntity entity = GetTransitionMappingEntity.fromTransitionRow(transition, trackerId,
                    fieldId, fieldValueMap, false);
            transitions.add(entity);
        }
        return new ListWorkflowTransitionEntity(transitions);
    }

}
