package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;

import java.util.Comparator;

/**
 * A Comparator for Artifact Ranks
 */
public class ArtifactRankComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        if (getArtifactRank(o1) != null && getArtifactRank(o2) != null)
            return getArtifactRank(o1).compareTo(getArtifactRank(o2));
        return 1;
    }

    /**
     * Any argument that is not a SimpleArtifact throws ClassCastException, which Comparator
     * permits for incomparable types.
     */
    private final Long getArtifactRank(Object o) throws ClassCastException {
      if (o instanceof SimpleArtifact)
        return ((SimpleArtifact) o).getRankId();
      else
        throw new ClassCastException("Not a SimpleArtifact Object: " + o);
    }

}
