package com.galroto.ctf.common.kanbanboard;

public class KanbanboardConfigData implements java.io.Serializable {
}
