/*
 * Links transitions to the fields hidden on them and queries those links by transition, by field,
 * by both, or in bulk for a set of transitions. create stores only the transition's id string, not
 * the Transition entity, next to the hidden field id. The bulk lookup inlines the ids as quoted
 * literals into a native SQL statement and maps each row to TransitionHiddenFieldData through a
 * named result set mapping.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.field.TransitionHiddenFieldData;
import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.field.model.TransitionHiddenField;
import com.galroto.ctf.field.repository.TransitionHiddenFieldRepository;
import com.google.common.collect.Lists;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.TransitionHiddenFieldKey;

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
public class TransitionHiddenFieldRepositoryImpl
		extends BaseRepositoryImpl<TransitionHiddenField> implements TransitionHiddenFieldRepository {


	public TransitionHiddenFieldRepositoryImpl() {
		super(TransitionHiddenField.class);
	}



	@Override
	public TransitionHiddenField create(Transition transition, String hiddenField) {

		TransitionHiddenField transitionHiddenField = new TransitionHiddenField();
		transitionHiddenField.setId(TfKeyGenerator.generate(TransitionHiddenFieldKey.class).getGuid());
		// Only the id is copied, so the transition must be non-null and already carry its id when
		// this is called.
		transitionHiddenField.setTransition(transition.getId());
		transitionHiddenField.setHiddenField(hiddenField);

		super.create(transitionHiddenField);

		return transitionHiddenField;

	}



	@Override
	public Collection findByTransitionId(String transitionId) {

		return getEntityManager().createNamedQuery("TransitionHiddenField.findByTransitionId", TransitionHiddenField.class)
				.setParameter("transition", transitionId)
				.getResultList();

	}



	@Override
	public Collection findByFieldId(String fieldId) {

		return getEntityManager().createNamedQuery("TransitionHiddenField.findByFieldId", TransitionHiddenField.class)
				.setParameter("hiddenField", fieldId)
				.getResultList();

	}



	@Override
	public TransitionHiddenField findByTransitionIdAndFieldId(
			String transitionId, String fieldId) throws NoSuchObjectException {

		try {

			return getEntityManager().createNamedQuery("TransitionHiddenField.findByTransitionIdAndFieldId", TransitionHiddenField.class)
					.setParameter("transition", transitionId)
					.setParameter("hiddenField", fieldId)
					.getSingleResult();
		} catch (NoResultException e) {
			// A missing link becomes NoSuchObjectException with both ids in the message;
			// NonUniqueResultException is not caught and still propagates.
			throw new NoSuchObjectException("transitionId : " + transitionId + " fieldId : " + fieldId);
		}

	}



	@Override
	public List<TransitionHiddenFieldData> findByTransitionIds(Set<String> transitionIds) {

		// The early return matters because with no ids the joiner would still emit its prefix and
		// suffix, giving an empty in ( ) list that is not valid SQL. The returned list is
		// immutable.
		if (transitionIds == null || transitionIds.size() == 0) {
			return Collections.emptyList();
		}

		// The LEFT JOIN keeps a link even when its hidden field id matches no field row, and in
		// that case isRequired comes back null.
		String queryString = "SELECT "
				+ "      transition_hidden_field.transition_id AS transitionId, "
				+ "       transition_hidden_field.hidden_field AS hiddenField, "
				+ "       field.is_required AS isRequired "
				+ " FROM "
				+ "      transition_hidden_field transition_hidden_field LEFT JOIN "
				+ "               field field ON field.id=transition_hidden_field.hidden_field WHERE (TRANSITION_IDS)";

		// ids are split into IN lists of at most 1000 entries, joined with OR
		List<List<String>> parts = Lists.partition(new ArrayList<String>(transitionIds), 1000);
		// Example: ids a and b'c fit in one part and produce transition_hidden_field.transition_id
		// in ( 'a', 'b''c' ). 1500 ids give two parts of 1000 and 500, joined as in ( ...1000... )
		// or transition_hidden_field.transition_id in ( ...500... ), and the whole result replaces
		// TRANSITION_IDS inside the WHERE parentheses.
		StringJoiner sj = new StringJoiner(" ) or transition_hidden_field.transition_id in ( ", " transition_hidden_field.transition_id in ( ", " ) ");

		parts.forEach(part->{
			StringJoiner pathsString = new StringJoiner("', '", "'", "'");
			// Doubling each single quote keeps an id that contains a quote inside its own SQL
			// string literal.
			part.forEach(s->pathsString.add(s.replace("'", "''")));
			sj.add(pathsString.toString());
		});

		Query query = getEntityManager().createNativeQuery(
				queryString.replace("TRANSITION_IDS", sj.toString()),
				"TransitionHiddenField.transitionHiddenFieldData");


		return query.getResultList();
	}

}
