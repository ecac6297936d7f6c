/*
 * Builds a JPQL query over ReplicaCommandExecution rows from optional filters that callers set
 * through the setters before calling buildQuery. The replica server id is always applied; each
 * other filter adds a WHERE clause only when set. The same conditions are checked a second time to
 * bind the matching named parameters, so the two passes must stay in step. The same criteria can
 * yield either a count query or a paged row select.
 */
package com.galroto.tf.server.apps.replication.dao;

import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Class that represents the criteria for querying replica command executions.
 */
public class ReplicaCommandExecutionQueryCriteria {

	/**
	 * A null or ALL type adds no repository filter.
	 */
	public static enum CommandType {
		ALL, 
		REPOSITORY,
		SERVER
	};
	
	/**
	 * A null or ALL status adds no result filter, while PENDING matches executions with no result
	 * recorded yet.
	 */
	public static enum CommandStatus { 
		ALL,
		PENDING,
		FAILED,
		SUCCEEDED
	};
	
	private String mReplicaServerId;
	private String mRepositoryId;
	private CommandType mCommandType;
	private CommandStatus mCommandStatus;
	private Date mDateRangeStart;
	private Date mDateRangeEnd;		
	/**
	 * Paging bounds, applied only when rows are selected; a null value leaves the query unbounded
	 * on that side.
	 */
	private Integer mStartIndex;
	private Integer mNumberOfRows;	
	
	
	/**
	 * Appends clauses in a fixed order, then binds parameters; JPA rejects setting a parameter
	 * name absent from the query, so each clause and its binding sit under the same condition.
	 * Example: status FAILED, type REPOSITORY and a start date give "SELECT c FROM
	 * ReplicaCommandExecution c WHERE c.replicaServer.id = :replicaServerId AND c.createdAt >=
	 * :dateStart AND c.result = :result AND c.repositoryId = :repositoryId".
	 */
	public Query buildQuery(EntityManager em, boolean countOnly) {
		StringBuilder sb = new StringBuilder();
		
		if (countOnly) {
			sb.append("SELECT count(c) ");
		}
		else {
			sb.append("SELECT c ");
		}
		
		sb.append("FROM ReplicaCommandExecution c ");
		sb.append("WHERE c.replicaServer.id = :replicaServerId ");
		
		// Both date bounds are inclusive.
		if (this.getDateRangeStart() != null) {
			sb.append("AND c.createdAt >= :dateStart ");
		}
		if (this.getDateRangeEnd() != null) {
			sb.append("AND c.createdAt <= :dateEnd ");
		}
		if (this.getCommandStatus() != null) {
			switch(this.getCommandStatus()) {
				case FAILED:
				case SUCCEEDED:
					sb.append("AND c.result = :result ");
				break;
				case PENDING:
					sb.append("AND c.result IS NULL ");
				break;
			}
		}
		// server commands have no repository; comparing to a null parameter never matches
		if (this.getCommandType() == CommandType.SERVER) {
			sb.append("AND c.repositoryId IS NULL ");
		} else if (this.getCommandType() == CommandType.REPOSITORY) {
			sb.append("AND c.repositoryId = :repositoryId ");
		}
		
		Query q = em.createQuery(sb.toString());
		q.setParameter("replicaServerId", this.getReplicaServerId());
		
		// PENDING and ALL bind nothing here because their clauses carry no parameter.
		if (this.getCommandStatus() != null) {
			switch(this.getCommandStatus()) {
				case FAILED:
					q.setParameter("result", ReplicaCommandExecution.CommandExecutionResult.FAILED);
				break;
				case SUCCEEDED:
					q.setParameter("result", ReplicaCommandExecution.CommandExecutionResult.SUCCEEDED);
				break;
			}
		}
		
		if (this.getCommandType() != null) {
			switch(this.getCommandType()) {					
				case REPOSITORY:
					q.setParameter("repositoryId", this.getRepositoryId());
				break;
			}
		}
		
		if (this.getDateRangeStart() != null) {
			q.setParameter("dateStart", this.getDateRangeStart());
		}
		if (this.getDateRangeEnd() != null) {
			q.setParameter("dateEnd", this.getDateRangeEnd());
		}
		
		// Paging is skipped for counts, which return a single row.
		if (!countOnly) {
			if (this.getStartIndex() != null) {
				q.setFirstResult(this.getStartIndex());
			}
			if (this.getNumberOfRows() != null) {
				q.setMaxResults(this.getNumberOfRows());
			}
		}
		
		return q;
	}
	
	
	public String getReplicaServerId() {
		return mReplicaServerId;
	}

	public void setReplicaServerId(String replicaServerId) {
		this.mReplicaServerId = replicaServerId;
	}

	public String getRepositoryId() {
		return mRepositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.mRepositoryId = repositoryId;
	}

	public ReplicaCommandExecutionQueryCriteria.CommandType getCommandType() {
		return mCommandType;
	}

	public void setCommandType(ReplicaCommandExecutionQueryCriteria.CommandType commandType) {
		this.mCommandType = commandType;
	}

	public ReplicaCommandExecutionQueryCriteria.CommandStatus getCommandStatus() {
		return mCommandStatus;
	}

	public void setCommandStatus(ReplicaCommandExecutionQueryCriteria.CommandStatus commandStatus) {
		this.mCommandStatus = commandStatus;
	}

	public Date getDateRangeStart() {
		return mDateRangeStart;
	}

	public void setDateRangeStart(Date dateRangeStart) {
		this.mDateRangeStart = dateRangeStart;
	}

	public Date getDateRangeEnd() {
		return mDateRangeEnd;
	}

	public void setDateRangeEnd(Date dateRangeEnd) {
		this.mDateRangeEnd = dateRangeEnd;
	}

	public Integer getStartIndex() {
		return mStartIndex;
	}

	public void setStartIndex(Integer startIndex) {
		this.mStartIndex = startIndex;
	}

	public Integer getNumberOfRows() {
		return mNumberOfRows;
	}

	public void setNumberOfRows(Integer numberOfRows) {
		this.mNumberOfRows = numberOfRows;
	}
}
