/*
 * Orders tracker artifacts by ascending rank id, placing artifacts without a rank after all ranked
 * ones, so ranks 5, null, 2 sort as 2, 5, null. An element that is not a simple artifact makes the
 * comparison throw ClassCastException.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;

import java.util.Comparator;

/**
 * A Comparator for Artifact Ranks
 */
public class ArtifactRankComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        Long r1 = getArtifactRank(o1);
        Long r2 = getArtifactRank(o2);
        if (r1 != null && r2 != null)
            return r1.compareTo(r2);
        if (r1 == null && r2 == null)
            return 0;
        return r1 == null ? 1 : -1;
    }

    private final Long getArtifactRank(Object o) throws ClassCastException {
      if (o instanceof SimpleArtifact)
        return ((SimpleArtifact) o).getRankId();
      else
        throw new ClassCastException("Not a SimpleArtifact Object: " + o);
    }

}
