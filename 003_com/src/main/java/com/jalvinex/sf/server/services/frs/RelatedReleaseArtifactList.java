package com.jalvinex.sf.server.services.frs;

// H13 WORK IN PROGRESS
public class RelatedReleaseArtifactList extends com.jalvinex.sf.server.services.core.DataList<RelatedReleaseArtifactRow> {
}
