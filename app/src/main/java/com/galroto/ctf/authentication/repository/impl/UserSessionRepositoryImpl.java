/*
 * Stores and removes UserSession rows through the entity manager that BaseRepositoryImpl provides,
 * with the entity class passed to its constructor. Clearing every session tries a truncate named
 * query first and falls back to a delete named query. Deleting selected sessions builds a native
 * SQL delete whose where clause QueryUtil fills in from the given client session ids.
 */
package com.galroto.ctf.authentication.repository.impl;

import com.galroto.ctf.authentication.model.UserSession;
import com.galroto.ctf.authentication.repository.UserSessionRepository;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.query.QueryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;

@Dependent
public class UserSessionRepositoryImpl extends BaseRepositoryImpl<UserSession> implements UserSessionRepository {

    public UserSessionRepositoryImpl() {
        super(UserSession.class);
    }

    @Override
    public void deleteAllUserSessions() {

        try{
            // Any exception from the truncate is caught, so the delete-all named query below runs
            // in its place.
            getEntityManager().createNamedQuery("UserSession.truncateSessions").executeUpdate();
        }
        catch(Exception e){
            getEntityManager().createNamedQuery("UserSession.deleteAllSessions").executeUpdate();        }
    }


    @Override
    public List<String> findAllUserSessionClientId() {

        return getEntityManager().createNamedQuery("UserSession.findAllUserSessionClientId").getResultList();
    }

    @Override
    public void deleteUserSessions(Set<String> clientSessionIds) {
        StringBuilder sb = new StringBuilder(" delete from user_session us where CLIENT-IDS-QUERY-STRING ");

        // If the joiner receives two elements A and B, it yields " us.client_session_id in ( A )
        // or us.client_session_id in ( B ) ". The ids can therefore be split across several IN
        // groups joined by OR.
        StringJoiner sj = new StringJoiner(" ) or us.client_session_id in ( ", " us.client_session_id in ( ", " ) ");
        QueryUtil.processInClauseInSQLQuery(sb, "CLIENT-IDS-QUERY-STRING", sj,  new ArrayList<>(clientSessionIds));
        Query query = getEntityManager().createNativeQuery(sb.toString());
        query.executeUpdate();
    }

}
