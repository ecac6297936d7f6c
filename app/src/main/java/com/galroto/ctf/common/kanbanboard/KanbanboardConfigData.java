package com.galroto.ctf.common.kanbanboard;

import java.io.Serializable;

/**
 * One kanban board of a project: its id, its name and whether it is the default board.
 */
public class KanbanboardConfigData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int boardConfigId;
    private String boardName;
    private boolean isDefault;

    public KanbanboardConfigData() {
    }

    public int getBoardConfigId() {
        return boardConfigId;
    }

    public String getBoardName() {
        return boardName;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setBoardConfigId(int boardConfigId) {
        this.boardConfigId = boardConfigId;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
