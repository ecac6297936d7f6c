package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an artifact is given a team that the rules of teams do not allow (violation type
 * "type_invalid_team").
 */
public class TeamAssignmentRuleViolationException extends SfApplicationException {

    private static final long serialVersionUID = -508158823970017189L;

    private static final String CODE_TEAM_RULE = "Team assignment rule violation: ";

    /**
     * @param violationType the rule that is broken
     */
    public TeamAssignmentRuleViolationException(String violationType) {
        super(CODE_TEAM_RULE + violationType);
    }
}
