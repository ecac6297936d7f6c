/*
 * JPA entity holding document counters (created, downloaded, edited) per context and statistic
 * date in the document_statistic table. Unlike the other statistic entities here, it extends Base.
 * Its id comes from a Hibernate generator backed by a database sequence, so persist can assign it.
 * The named queries fetch the row for one exact date or every row from a date onward.
 */
package com.galroto.ctf.statistic.model;

import com.galroto.ctf.domain.Base;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "document_statistic")
@NamedQueries( {
		// An exact statDate match, so the parameter must carry the same time part as the stored
		// value.
		@NamedQuery(name = "DocumentStatistic.findByContextAndDate", query = "SELECT s FROM DocumentStatistic s WHERE s.context = "
				+ ":context AND s.statDate = :statDate"),
		@NamedQuery(name = "DocumentStatistic.findByContextAndMinDate", query = "SELECT s FROM DocumentStatistic s WHERE s.context = "
				+ ":context AND (s.statDate > :statDate OR s.statDate = :statDate)") })
public class DocumentStatistic extends Base implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String DOCUMENT_STATISTIC_PREFIX = "docs";

	// The generator runs the StringSequenceGenerator class against document_statistic_key_seq, so
	// an id is assigned on persist; the column allows at most 32 characters, is unique and not
	// null.
	@Id
	@GenericGenerator(name = "DOCUMENT_STATISTIC_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = {
			@Parameter(name = "sequence", value = "document_statistic_key_seq")
	}
	)
	@GeneratedValue(generator = "DOCUMENT_STATISTIC_SEQ")
	@Column(name = "id", unique = true, nullable = false, length = 32)
	private String id;

	private String context;

	private int created;

	private int downloaded;

	private int edited;

	@Column(name = "stat_date")
	private Date statDate;

	// Overrides the Base accessor so code that works with Base reads this mapped id field.
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public int getCreated() {
		return created;
	}

	public void setCreated(int created) {
		this.created = created;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	public int getEdited() {
		return edited;
	}

	public void setEdited(int edited) {
		this.edited = edited;
	}

	public Date getStatDate() {
		return statDate;
	}

	public void setStatDate(Date statDate) {
		this.statDate = statDate;
	}

	// Returns the fixed "docs" constant and does not depend on instance state.
	public String getPrefix() {
		return DOCUMENT_STATISTIC_PREFIX;
	}
}
