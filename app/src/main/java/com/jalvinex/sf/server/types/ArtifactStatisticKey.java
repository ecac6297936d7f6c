package com.jalvinex.sf.server.types;

/**
 * Key of an artifact statistic.
 */
public class ArtifactStatisticKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ArtifactStatisticKey(String guid) {
        super(guid);
    }
}
