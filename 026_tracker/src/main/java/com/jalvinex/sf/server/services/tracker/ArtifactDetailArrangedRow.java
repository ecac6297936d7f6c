package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.DataRow;

// H12-WIP
public class ArtifactDetailArrangedRow extends DataRow {
}
