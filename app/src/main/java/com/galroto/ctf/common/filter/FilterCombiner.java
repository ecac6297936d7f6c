package com.galroto.ctf.common.filter;

/**
 * How a filter is joined with the filters before it.
 */
public enum FilterCombiner {
    /** Both conditions must hold. */
    AND,
    /** Either condition must hold. */
    OR
}
