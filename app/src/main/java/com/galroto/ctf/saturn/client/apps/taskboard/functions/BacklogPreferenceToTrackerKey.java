/*
 * Maps a taskboard backlog preference to its backlog tracker id, as a stateless singleton usable
 * wherever a java.util.function.Function is expected.
 */
package com.galroto.ctf.saturn.client.apps.taskboard.functions;

import com.galroto.ctf.common.server.taskboard.domain.TaskboardBacklogPreference;

import java.util.function.Function;

public enum BacklogPreferenceToTrackerKey implements Function<TaskboardBacklogPreference, String> {

    INSTANCE;

    @Override
    public String apply(TaskboardBacklogPreference preference) {
        return preference.getBacklogTrackerId();
    }

}
