/*
 * Extends ObjectIdRequest with three optional filters used by GetAssociations: exact ids to skip,
 * id prefixes to skip, and a maximum number of generic relationships. A null value turns its
 * filter off.
 */
package com.galroto.ctf.saturn.client.apps.main;

import java.util.List;

public class GetAssociationsRequest extends ObjectIdRequest
{
    private List<String> mIgnoreIds;
    private List<String> mIgnoreIdPrefices;
    /**
     * Boxed so that absence is null; GetAssociations treats null, zero and negative values alike
     * as no limit.
     */
    private Integer maxResults;

    public Integer getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}

    public List<String> getIgnoreIds()
    {
        return mIgnoreIds;
    }

    public void setIgnoreIds( List<String> ignoreIds )
    {
        mIgnoreIds = ignoreIds;
    }

    public List<String> getIgnoreIdPrefices()
    {
        return mIgnoreIdPrefices;
    }

    public void setIgnoreIdPrefices( List<String> ignoreIdPrefices )
    {
        mIgnoreIdPrefices = ignoreIdPrefices;
    }


}
