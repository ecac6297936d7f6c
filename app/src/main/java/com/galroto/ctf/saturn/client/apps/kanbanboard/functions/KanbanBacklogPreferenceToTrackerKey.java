/*
 * Maps a Kanban board backlog configuration to the tracker id it holds, as a singleton enum usable
 * wherever a java.util.function.Function is expected.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard.functions;

import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardBacklogConfig;

import java.util.function.Function;

public enum KanbanBacklogPreferenceToTrackerKey
        implements Function<KanbanboardBacklogConfig, String> {
    INSTANCE;

    @Override
    public String apply(KanbanboardBacklogConfig backlogConfig) {
        return backlogConfig.getBacklogTrackerId();
    }
}
