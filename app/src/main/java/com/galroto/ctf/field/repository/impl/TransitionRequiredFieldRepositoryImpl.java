/*
 * Records which fields are required on a transition. It queries those records by transition, by
 * field, by field and from value, by transition and field, or in bulk for a set of transitions.
 * Each record holds the transition's id string and the required field id. The bulk lookup inlines
 * the ids as quoted literals into a native SQL statement and maps the rows to
 * TransitionRequiredFieldData through a named result set mapping.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.field.TransitionRequiredFieldData;
import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.field.model.TransitionRequiredField;
import com.galroto.ctf.field.repository.TransitionRequiredFieldRepository;
import com.google.common.collect.Lists;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.TransitionRequiredFieldKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;

@Dependent
public class TransitionRequiredFieldRepositoryImpl
		extends BaseRepositoryImpl<TransitionRequiredField> implements TransitionRequiredFieldRepository {


	public TransitionRequiredFieldRepositoryImpl() {
		super(TransitionRequiredField.class);
	}


	@Override
	public TransitionRequiredField create(Transition transition, String requiredField) {

		TransitionRequiredField transitionRequiredField = new TransitionRequiredField();
		transitionRequiredField.setId(TfKeyGenerator.generate(TransitionRequiredFieldKey.class).getGuid());
		// Only the id is copied from the transition, so the transition must be non-null and
		// already have its id assigned.
		transitionRequiredField.setTransition(transition.getId());
		transitionRequiredField.setRequiredField(requiredField);

		super.create(transitionRequiredField);

		return transitionRequiredField;

	}



	@Override
	public Collection findByTransitionId(String transitionId) {

		return getEntityManager().createNamedQuery("TransitionRequiredField.findByTransitionId",TransitionRequiredField.class)
				.setParameter("transition", transitionId)
				.getResultList();

	}



	@Override
	public Collection findByFieldId(String fieldId) {

		return getEntityManager().createNamedQuery("TransitionRequiredField.findByFieldId", TransitionRequiredField.class)
				.setParameter("requiredField", fieldId)
				.getResultList();

	}



	@Override
	public Collection findByRequiredFieldAndFromValue(String field, String fromValue) {

		// The field argument is an id string, not a Field entity, and is bound to the
		// requiredField parameter.
		return getEntityManager().createNamedQuery("TransitionRequiredField.findByRequiredFieldAndFromValue", TransitionRequiredField.class)
				.setParameter("requiredField", field)
				.setParameter("fromValue", fromValue)
				.getResultList();

	}



	@Override
	public TransitionRequiredField findByTransitionIdAndFieldId(
			String transitionId, String fieldId)throws NoSuchObjectException {

		try{

			return getEntityManager().createNamedQuery("TransitionRequiredField.findByTransitionIdAndFieldId",TransitionRequiredField.class)
			.setParameter("transition", transitionId)
			.setParameter("requiredField", fieldId)
			.getSingleResult();

		} catch(NoResultException e) {
			// No match becomes NoSuchObjectException naming both ids; NonUniqueResultException is
			// left to propagate.
			throw new NoSuchObjectException("transitionId : " + transitionId + " fieldId : " + fieldId);
		}

	}

	@Override
	public List<TransitionRequiredFieldData> findByTransitionIds(Set<String> transitionIds) {

		// Returning early avoids an empty in ( ) list, which the joiner would still emit from its
		// prefix and suffix and which is not valid SQL. The returned list is immutable.
		if (transitionIds == null || transitionIds.size() == 0) {
			return Collections.emptyList();
		}

		// The LEFT JOIN on field keeps a record whose required field id has no field row, and
		// isRequired is then null.
		String queryString = "SELECT "
				+ "      transition_required_field.transition_id AS transitionId, "
				+ "       transition_required_field.required_field AS requiredField, "
				+ "       field.is_required AS isRequired "
				+ " FROM "
				+ "      transition_required_field transition_required_field LEFT JOIN "
				+ "               field field ON field.id=transition_required_field.required_field WHERE (TRANSITION_IDS)";

		// ids are split into IN lists of at most 1000 entries, joined with OR
		List<List<String>> parts = Lists.partition(new ArrayList<String>(transitionIds), 1000);
		// Example: ids x and y give transition_required_field.transition_id in ( 'x', 'y' ). 2001
		// ids give three parts of 1000, 1000 and 1, each in its own in ( ) list, joined by or.
		StringJoiner sj = new StringJoiner(" ) or transition_required_field.transition_id in ( ", " transition_required_field.transition_id in ( ", " ) ");

		parts.forEach(part->{
			StringJoiner pathsString = new StringJoiner("', '", "'", "'");
			// Single quotes inside an id are doubled so the id cannot end its SQL literal early.
			part.forEach(s->pathsString.add(s.replace("'", "''")));
			sj.add(pathsString.toString());
		});

		Query query = getEntityManager().createNativeQuery(
				queryString.replace("TRANSITION_IDS", sj.toString()),
				"TransitionRequiredField.transitionRequiredFieldData");


		return query.getResultList();
	}

}
