package com.galroto.ctf.orchestrate;

/**
 * Enum for the event sources sent to Orchestrate
 */
public enum OrchestrateSource {
    /**
     * Both names end with an underscore, and getName returns them unchanged.
     */
    TRACKER("tracker_"), COMMIT("commit_");

    private String name;

    private OrchestrateSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
