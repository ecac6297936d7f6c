/*
 * Contract for the fields required on a Transition, each kept as a transition plus a field id,
 * with the same lookups as the hidden-field repository. In addition, it can find entries by
 * required field id together with a from value. Data can be loaded in bulk as
 * TransitionRequiredFieldData for a set of transition ids.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.field.TransitionRequiredFieldData;
import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.field.model.TransitionRequiredField;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface TransitionRequiredFieldRepository extends BaseRepository<TransitionRequiredField> {

    TransitionRequiredField create(Transition transition, String fieldId);

    Collection findByTransitionId(String transitionId);

    Collection findByFieldId(String fieldId);

    Collection findByRequiredFieldAndFromValue(String requiredFieldId, String fromValue);

    TransitionRequiredField findByTransitionIdAndFieldId(String transitionId, String fieldId) throws NoSuchObjectException;

    List<TransitionRequiredFieldData> findByTransitionIds(Set<String> transitionIds);
}
