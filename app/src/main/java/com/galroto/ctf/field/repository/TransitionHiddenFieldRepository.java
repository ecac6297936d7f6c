/*
 * Contract for the fields hidden on a Transition, each stored as a transition plus a field id.
 * Entries can be found by transition, by field, or by the pair, which throws NoSuchObjectException
 * when absent. They can also be loaded in bulk as TransitionHiddenFieldData for a set of
 * transition ids.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.field.TransitionHiddenFieldData;
import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.field.model.TransitionHiddenField;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface TransitionHiddenFieldRepository extends BaseRepository<TransitionHiddenField> {

    TransitionHiddenField create(Transition transition, String fieldId);

    Collection findByTransitionId(String transitionId);

    Collection findByFieldId(String fieldId);

    TransitionHiddenField findByTransitionIdAndFieldId(String transitionId, String fieldId) throws NoSuchObjectException;
    
    List<TransitionHiddenFieldData> findByTransitionIds(Set<String> transitionIds);

}
