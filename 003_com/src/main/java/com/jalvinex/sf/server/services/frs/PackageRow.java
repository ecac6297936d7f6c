package com.jalvinex.sf.server.services.frs;

// H13 WORK IN PROGRESS
public class PackageRow extends com.jalvinex.sf.server.services.core.DataRow {
}
