/*
 * Contract for Transitions of a Field from one value to another, with the from and to values
 * passed as strings. Lookups go by field and from value, by to value, by either value, or by the
 * exact field, from and to triple, which throws NoResultException when absent.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.Transition;

import java.util.Collection;
import java.util.List;

import javax.persistence.NoResultException;

public interface TransitionRepository extends BaseRepository<Transition> {

    Transition create(Field field, String from, String to);

    List<TransitionData> findByFieldIdAndFromValue(String fieldId, String from);

    Collection findByEitherValue(String value);

    Collection findByToValue(String to);

    Transition findByFieldAndValues(Field field, String from, String to) throws NoResultException;

    Collection findByFieldAndFromValue(Field field, String from);

}
