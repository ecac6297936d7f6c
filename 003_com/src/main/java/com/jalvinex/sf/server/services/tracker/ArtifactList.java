package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.DataList;

// H12-WIP
public class ArtifactList extends DataList<ArtifactRow> {
}
