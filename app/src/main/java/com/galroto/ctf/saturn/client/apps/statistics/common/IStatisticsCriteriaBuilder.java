/*
 * Contract for turning a list of form fields into a criteria string.
 */
package com.galroto.ctf.saturn.client.apps.statistics.common;

import java.util.List;

/**
 * IStatisticsCriteriaBuilder 
 *
 */
public interface IStatisticsCriteriaBuilder {
	public String buildCriteria(List<FormField> statisticsFormField);
}
