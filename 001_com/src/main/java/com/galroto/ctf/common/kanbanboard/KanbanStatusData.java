package com.galroto.ctf.common.kanbanboard;

public class KanbanStatusData implements java.io.Serializable {
}
