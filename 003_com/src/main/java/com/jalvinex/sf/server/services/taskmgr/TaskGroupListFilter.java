package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.common.filter.FilterableCollection;

// H12-WIP
public class TaskGroupListFilter {
}
