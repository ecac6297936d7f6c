/*
 * Links transitions to roles and queries those links by transition, by role, by a field's from and
 * to values, or in bulk for a set of transitions. create stores the transition's id string
 * together with the role id. The bulk lookup builds native SQL with the ids inlined as literals
 * and returns TransitionRoleData rows ordered by role title.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.field.TransitionRoleData;
import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.field.model.TransitionRole;
import com.galroto.ctf.field.repository.TransitionRoleRepository;
import com.google.common.collect.Lists;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.TransitionRoleKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;

@Dependent
public class TransitionRoleRepositoryImpl
		extends BaseRepositoryImpl<TransitionRole> implements TransitionRoleRepository {


	public TransitionRoleRepositoryImpl() {
		super(TransitionRole.class);
	}



	@Override
	public TransitionRole create(Transition transition, String roleId) {

		TransitionRole transitionRole = new TransitionRole();
		transitionRole.setId(TfKeyGenerator.generate(TransitionRoleKey.class).getGuid());
		// The transition must be non-null and already have an id, since only that id is stored.
		transitionRole.setTransition(transition.getId());
		transitionRole.setRoleId(roleId);

		super.create(transitionRole);

		return transitionRole;

	}



	@Override
	public Collection findByTransitionId(String transitionId) {

		return getEntityManager().createNamedQuery("TransitionRole.findByTransitionId", TransitionRole.class)
				.setParameter("transition", transitionId)
				.getResultList();

	}



	@Override
	public Collection findByRoleId(String roleId) {

		return getEntityManager().createNamedQuery("TransitionRole.findByRoleId", TransitionRole.class)
				.setParameter("roleId", roleId)
				.getResultList();

	}



	@Override
	public List<TransitionRoleData> findByFromAndToValue(String fromValue,
			String toValue, String fieldId) {

		// The named query used here is TransitionRole.findByTransitionFieldValue; it is untyped,
		// so its raw result list is returned unchecked as List<TransitionRoleData>.
		Query query = getEntityManager().createNamedQuery("TransitionRole.findByTransitionFieldValue");
		query.setParameter("fromValue", fromValue);
		query.setParameter("toValue", toValue);
		query.setParameter("fieldId", fieldId);

		return query.getResultList();

	}


	@Override
	public List<TransitionRoleData> findByTransitionIds(Set<String> transitionIds) {

		// With no ids the joiner would still emit an empty in ( ) list, so the method returns an
		// immutable empty list before any SQL is built.
		if (transitionIds == null || transitionIds.size() == 0) {
			return Collections.emptyList();
		}

		// role is left joined, so a link whose role id has no role row still appears, with
		// roleName null. The ordering by role.title applies across all the in ( ) lists at once.
		String queryString = "select " +
				"        transitionRole.transition_id as transitionId, " +
				"        transitionRole.role_id as roleId, " +
				"        role.title as roleName " +
				" from " +
				"  transition_role transitionRole " +
				"            left join role role on " +
				"            role.id = transitionRole.role_id where " +
				" (TRANSITION_IDS)" +
				"        order by role.title asc ";

		// ids are split into IN lists of at most 1000 entries, joined with OR
		List<List<String>> parts = Lists.partition(new ArrayList<String>(transitionIds), 1000);

		// Example: ids r1 and r2 become transitionRole.transition_id in ( 'r1', 'r2' ), placed in
		// the parentheses after where and before the order by.
		StringJoiner sj = new StringJoiner(" ) or transitionRole.transition_id in ( ", " transitionRole.transition_id in ( ", " ) ");
		parts.forEach(part->{
			StringJoiner pathsString = new StringJoiner("', '", "'", "'");
			part.forEach(s->pathsString.add(s.replace("'", "''")));
			sj.add(pathsString.toString());
		});

		Query query = getEntityManager().createNativeQuery(
				queryString.replace("TRANSITION_IDS", sj.toString()),
				"TransitionRole.transitionRoleData");


		return query.getResultList();
	}

}
