package com.galroto.ctf.saturn.client.apps.main;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

/**
 * Holds the menu entries. The list stays null when the command returns early for an anonymous
 * caller, and is empty otherwise when nothing matched.
 */
@JsonSerialize(using = GetProjectIntegratedAppMenuResponseSerializer.class)
public class GetProjectIntegratedAppMenuResponse
{
    private List<SimpleProjectMenu> integratedAppMenuList;

    /**
     * A Method to Get the integratedAppMenuList
     *
     * @return List<SimpleProjectMenu>
     */
    public List<SimpleProjectMenu> getIntegratedAppMenuList()
    {
        return integratedAppMenuList;
    }

    /**
     * A Method to Set the integratedAppMenuList
     *
     * @param appMenuList - List<SimpleProjectMenu>
     */
    public void setIntegratedAppMenuList(List<SimpleProjectMenu> appMenuList)
    {
        this.integratedAppMenuList = appMenuList;
    }
}
