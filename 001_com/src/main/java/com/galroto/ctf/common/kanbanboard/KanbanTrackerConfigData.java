package com.galroto.ctf.common.kanbanboard;

public class KanbanTrackerConfigData implements java.io.Serializable {
}
