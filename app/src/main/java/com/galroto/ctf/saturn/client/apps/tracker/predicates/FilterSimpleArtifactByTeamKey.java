/*
 * Guava predicate accepting a SimpleArtifact whose team id equals the team key given at
 * construction.
 */
package com.galroto.ctf.saturn.client.apps.tracker.predicates;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;
import com.google.common.base.Predicate;

import org.apache.commons.lang.Validate;

public class FilterSimpleArtifactByTeamKey<T extends SimpleArtifact> implements Predicate<T>
{

    private String mTeamKey;

    public FilterSimpleArtifactByTeamKey(String teamKey)
    {
        Validate.notEmpty(teamKey, "team keys can't be empty");
        mTeamKey = teamKey;
    }

    @Override
    public boolean apply(T row)
    {
        // Equals is called on the validated key, so a row with a null team id yields false rather
        // than throwing.
        return mTeamKey.equals(row.getTeamId());
    }

}
