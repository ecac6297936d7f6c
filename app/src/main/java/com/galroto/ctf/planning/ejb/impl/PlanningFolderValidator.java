package com.galroto.ctf.planning.ejb.impl;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.ejb.validator.AbstractValidator;
import com.jalvinex.sf.common.InvalidValueException;
import com.jalvinex.sf.server.services.planning.PlanningConstants;

import java.util.Date;

import javax.enterprise.context.Dependent;

@Dependent
public class PlanningFolderValidator extends AbstractValidator
{
	/**
	 * Validates the start and end dates, optionally against the parent planning folder dates.
	 * 
	 * @param startDate
	 * @param endDate
	 * @param validateParentDate : Check against the parent dates ?
	 * @param parentStartDate
	 * @param parentEndDate
	 * @param pfType
	 */
	public void validateDates(Date startDate, Date endDate, boolean validateParentDate, Date parentStartDate, Date parentEndDate, EnumPlanningFolderType pfType)
	{
		// Only both dates missing is rejected here. A single missing date falls through to the
		// checks below.
		if (EnumPlanningFolderType.Iteration.equals(pfType) && (startDate == null && endDate == null))
		{
			throw new InvalidValueException("Start and End dates are mandatory for Iterations.");
		}

		// With parent checking, three cases return early: no dates at all; no own dates under any
		// parent; own ordered dates under an undated parent. Every
		// other case reaches the checks below.
		if (validateParentDate)
		{
			// It's okay if no dates are entered.
			if (startDate == null && endDate == null &&
					parentStartDate == null && parentEndDate == null)
			{
				return;
			}

			// It's also okay if no dates are entered, whatever the parent dates are.
			if (startDate == null && endDate == null)
			{
				return;	
			}

			// Or parent dates aren't entered, but dates are. 
			if (startDate != null && endDate != null &&
					parentStartDate == null && parentEndDate == null &&
					startDate.before(endDate))
			{
				return;
			}
		}
		else if (startDate == null && endDate == null)
		{
			return;
		}

		if (endDate == null)
		{
			throw new InvalidValueException("You must specify an end date if you have specified a start date.");
		}

		if (startDate == null)
		{
			throw new InvalidValueException("You must specify a start date if you have specified an end date.");
		}

		// Equal start and end dates pass, because before() is strict. The parent checks below also
		// allow equal bounds.
		if (endDate.before(startDate))
		{
			throw new InvalidValueException("The end date must be later than the start date.");
		}

		if (validateParentDate)
		{
			if (parentStartDate != null && startDate.before(parentStartDate))
			{
				throw new InvalidValueException("The start date cannot be earlier than the parent planning folder start date.");
			}

			if (parentEndDate != null && endDate.after(parentEndDate))
			{
				throw new InvalidValueException("The end date cannot be later than the parent planning folder end date.");
			}
		}
	}

	public void validateDates(Date startDate, Date endDate, EnumPlanningFolderType pfType)
	{
		if (EnumPlanningFolderType.Iteration.equals(pfType) && (startDate == null && endDate == null))
		{
			throw new InvalidValueException("The startDate and endDate are mandatory for iterations.");
		}

		if (startDate == null && endDate == null)
		{
			return;
		}
		else if (endDate == null || startDate == null)
		{
			throw new InvalidValueException("Either zero or both dates must be entered");
		}
		else if (endDate.before(startDate))
		{
			throw new InvalidValueException("endDate must be greater than or equal to startDate");
		}
	}

	public boolean validateCapacity(int capacity)
	{
		// The accepted range is -1 to 999999 inclusive. The method returns true or throws, never
		// false.
		if (capacity < -1 || capacity > 999999)
		{
			throw new InvalidValueException("Invalid planning folder capacity value:" + capacity);
		}
		return true;
	}

	public boolean validatePointsCapacity(int pointsCapacity)
	{
		// Same rule with a narrower upper bound: -1 to 9999.
		if (pointsCapacity < -1 || pointsCapacity > 9999)
		{
			throw new InvalidValueException("Invalid planning folder point capacity value:" + pointsCapacity);
		}
		return true;
	}

	public void validateBurndownViewMode(String burndownViewMode)
	{
		// Empty contents are accepted. Otherwise the value must exactly equal, case included, the
		// toString of EFFORT or POINTS.
		if (!StringUtil.isEmptyContents(burndownViewMode)
					&& !PlanningConstants.BurndownViewMode.EFFORT.toString().equals(burndownViewMode)
					&& !PlanningConstants.BurndownViewMode.POINTS.toString().equals(burndownViewMode))
		{
			throw new InvalidValueException("Invalid planning folder burndownViewMode value:" + burndownViewMode);
		}
	}
}
