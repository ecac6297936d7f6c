/*
 * JPA entity for the user_session table, one row per login session. The id holds the GUID of the
 * session key handed to the client, current_user_id holds the logged-in user's key GUID, and
 * client_session_id links the row to a client-side session. Named queries find sessions by client
 * session id, delete all sessions, and list every client session id; a native query truncates the
 * table.
 */
package com.galroto.ctf.authentication.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "user_session")
@NamedQueries({
		@NamedQuery(name = UserSession.BY_CLIENT_SESSION_ID, 
				query = " select s "
				+ " from   UserSession s "
				+ " where  s.clientSessionId = :clientSessionId "),
		@NamedQuery(name = "UserSession.deleteAllSessions", query = " delete from UserSession"),
		@NamedQuery(name = "UserSession.findAllUserSessionClientId", query = " select us.clientSessionId from UserSession us")})
@NamedNativeQueries({@NamedNativeQuery(name = "UserSession.truncateSessions", query = "truncate table user_session")})
public class UserSession implements Serializable {

	private static final long serialVersionUID = -1418180782992000637L;

	// Exposed as a constant so callers can name the find-by-client-session-id query without
	// repeating the string.
	public static final String BY_CLIENT_SESSION_ID = "UserSession.findByClientSessionId"; 
	
	// Primary key; must be set before persisting, since no generation strategy is declared.
	@Id
	@NotNull
	@Column(name = "id")
	private String id;
	
	@Column(name = "current_user_id")
	private String currentUser;
	
	@Column(name = "client_session_id")
	private String clientSessionId;

	@Column(name = "date_created")
	private Date dateCreated;
	
	public UserSession() {
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	public String getClientSessionId() {
		return clientSessionId;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	
}
