package com.galroto.ctf.rest.reports.handlers;

import java.util.Date;

/**
 * A date range read from the report parameters: the DateRangeEnum id it was given by and its
 * start and end dates. Any of them may be null.
 */
public class DateRange {

	private String id;
	private Date startDate;
	private Date endDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
