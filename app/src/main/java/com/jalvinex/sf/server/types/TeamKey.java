package com.jalvinex.sf.server.types;

/**
 * Key of a team.
 */
public class TeamKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public TeamKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a team
     */
    public TeamKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return TeamType.getType();
    }
}
