package com.jalvinex.sf.server.services.core;

/**
 * The versions of the items of a folder, one generic row per item.
 */
public class VersionInformationList extends GenericDataList {

    private static final long serialVersionUID = 5595582732980750569L;
}
