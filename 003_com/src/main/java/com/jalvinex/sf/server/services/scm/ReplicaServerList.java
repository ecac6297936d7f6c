package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class ReplicaServerList extends com.jalvinex.sf.server.services.core.DataList<ReplicaServerRow> {
}
