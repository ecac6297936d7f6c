package com.jalvinex.sf.common.util;

import static org.junit.Assert.assertEquals;

import com.jalvinex.sf.server.services.tracker.ArtifactDO;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * A column looked up by one import keeps that import's maps when another thread looks up the same
 * column in between.
 */
public class ArtifactFieldTest {

    private static ArtifactField team(Map<String, String> teamMap) {
        return ArtifactField.getInstance("Team", null, teamMap, null, null, null, null, null, null);
    }

    @Test
    public void setValueUsesTheMapsOfItsOwnThreadsLookup() throws Exception {
        ArtifactField field = team(Collections.singletonMap("Alpha", "team1001"));
        Thread other = new Thread(() -> team(Collections.singletonMap("Alpha", "team2002")));
        other.start();
        other.join();
        ArtifactDO artifactDO = new ArtifactDO();
        field.setValue(artifactDO, "Alpha", null);
        assertEquals("team1001", artifactDO.getTeamId().getGuid());
    }
}
