/*
 * Builds and runs a query that returns authorized keys only for users whose status is active.
 * getQuery extends the base authorized-keys query with the user table's username and status, joins
 * the two on username, and filters on the active status value. executeQuery runs that query into a
 * new AuthorizedKeysList and then sets the list's column names.
 */
package com.jalvinex.sf.server.apps.scm;

import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.scm.AuthorizedKeysFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.scm.AuthorizedKeysList;

/**
 * Class for getting the list of authorized keys of all active users
 */
public class AuthorizedKeysListQuery {

	private static Query getQuery() {
		AuthorizedKeysFields authorizedKeysFields = new AuthorizedKeysFields();
		UserFields userFields = new UserFields();
		
		//add fields we want 
		Query query = AuthorizedKeysList.getBaseQuery(authorizedKeysFields);
		
		//add join clause for username in AuthorizedKeys against the username 
		//in the User table .
		FieldElement userName = query.getFieldElement("username");
		// The user fields get sf_-prefixed aliases, which keeps them apart from the "username"
		// member of the key table looked up just above.
		FieldElement sfUsername = query.addMember(userFields.username(),"sf_username");
		FieldElement sfStatus = query.addMember(userFields.status(),"sf_status");
		
		// Joining on username ties each key row to its owner, so the status condition that follows
		// applies to the key's owner.
		query.addWhere(new JoinClause (userName,sfUsername));
		query.addWhere(new EqualityClause(sfStatus,EqualityClause.EQUALS,UserStatus.ACTIVE.getValue()));
		 
		return query;
	}

	public static AuthorizedKeysList executeQuery() {
		Query query = getQuery();
		AuthorizedKeysList result =
				(AuthorizedKeysList)query.execute(new AuthorizedKeysList());
		result.setColumnNames(new String[]{"id","username","authorizedKeys"});
        return result;
	}

	
	
}
