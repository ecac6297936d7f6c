/*
 * Creates Transition entities between two values of a field and queries them. Most lookups are
 * typed named queries on the entity manager. findByFieldIdAndFromValue instead assembles a native
 * SQL query, splices in the from-value filter only when a from value is given, and maps the rows
 * to TransitionData through a named result set mapping.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.field.repository.TransitionRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.TransitionKey;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;

@Dependent
public class TransitionRepositoryImpl extends BaseRepositoryImpl<Transition> implements TransitionRepository {


	public TransitionRepositoryImpl() {
		super(Transition.class);
	}



	@Override
	public Transition create(Field field, String fromValue, String toValue) {

		Transition transition = new Transition();
		transition.setId(TfKeyGenerator.generate(TransitionKey.class).getGuid());
		transition.setFromValue(fromValue);
		transition.setToValue(toValue);
		transition.setField(field);

		super.create(transition);

		return transition;

	}



	@Override
	public List<TransitionData> findByFieldIdAndFromValue(String fieldId,
			String fromValue) {

		// The left join on field_value by to_value_id means a transition whose target value has no
		// field_value row still appears, with toValueName and displayOrder null. The comma join to
		// field keeps only transitions whose field_id exists in field.
		String queryString = " select " +
				"        transition.id as id, " +
				"        transition.from_value_id as fromValue, " +
				"        transition.to_value_id as toValue, " +
				"        transition.field_id as fieldId, " +
				"        fieldValue.value as toValueName, " +
				"        fieldValue.display_order as displayOrder " +
				"from " +
				"  field field, " +
				"        transition transition " +
				"            left join field_value fieldValue on " +
				"            fieldValue.id = transition.to_value_id " +
				" where " +
				" transition.field_id = field.id and " +
				"        transition.field_id = :fieldId " +
				"        FROM_VALUE_CONDITION";

		// the from value filter is only added when a from value is given
		String fromValueString = " ";

		// When StringUtil.isEmpty reports fromValue empty, the placeholder becomes a single space,
		// and every transition of the field is returned whatever its from value.
		if (!StringUtil.isEmpty(fromValue)) {
			fromValueString = "AND transition.from_value_id = :fromValue";
		}

		Query query = getEntityManager().createNativeQuery(queryString.replace(
				"FROM_VALUE_CONDITION", fromValueString), "Transition.transitionData");
		query.setParameter("fieldId", fieldId);

		// This check must mirror the one above: binding fromValue after the placeholder was
		// replaced by a space would name a parameter the query does not have, and JPA rejects that
		// with IllegalArgumentException.
		if (!StringUtil.isEmpty(fromValue)) {
			query.setParameter("fromValue", fromValue);
		}

		return query.getResultList();

	}



	@Override
	public Collection findByEitherValue(String value) {

		// The single value argument is bound to both the fromValue and toValue parameters.
		return getEntityManager().createNamedQuery("Transition.findByEitherValue", Transition.class)
				.setParameter("fromValue", value)
				.setParameter("toValue", value)
				.getResultList();

	}



	@Override
	public Collection findByToValue(String toValue) {

		return getEntityManager().createNamedQuery("Transition.findByToValue", Transition.class)
				.setParameter("toValue", toValue)
				.getResultList();

	}



	@Override
	public Transition findByFieldAndValues(Field field, String fromValue, String toValue) throws NoResultException {

		// Single-result lookup: no transition for this field and value pair throws
		// NoResultException, and more than one throws NonUniqueResultException.
		return getEntityManager().createNamedQuery("Transition.findByFieldAndValues", Transition.class)
				.setParameter("field", field)
				.setParameter("fromValue", fromValue)
				.setParameter("toValue", toValue)
				.getSingleResult();

	}



	@Override
	public Collection findByFieldAndFromValue(Field field, String fromValue) {
		return getEntityManager().createNamedQuery("Transition.findByFieldAndFromValue", Transition.class)
				.setParameter("field", field)
				.setParameter("fromValue", fromValue)
				.getResultList();


	}


}
