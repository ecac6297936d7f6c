package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.common.filter.FilterableCollection;

// H12-WIP
public class CreatedReviewListFilter {
}
