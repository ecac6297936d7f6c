package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.common.filter.FilterableCollection;

// H12-WIP
public class ArtifactDetailListFilter {
}
