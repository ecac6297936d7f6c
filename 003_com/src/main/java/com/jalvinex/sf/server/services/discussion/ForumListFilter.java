package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.common.filter.FilterableCollection;

// H12-WIP
public class ForumListFilter {
}
