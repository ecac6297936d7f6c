package com.jalvinex.sf.server.services.frs;

// H13 WORK IN PROGRESS
public class PackageList extends com.jalvinex.sf.server.services.core.DataList<PackageRow> {
}
