/*
 * Carries the list of other applications built by GetOtherAppsList; its serializer writes the bare
 * list, so this wrapper adds no JSON level.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize(using = GetOtherAppsListResponseSerializer.class)
public class GetOtherAppsListResponse {

    List<OtherApplicationInfo> mOtherApplicationList;

    public List<OtherApplicationInfo> getOtherApplicationList() {
        return mOtherApplicationList;
    }

    public void setOtherApplicationList(
            List<OtherApplicationInfo> otherApplicationList) {
        mOtherApplicationList = otherApplicationList;
    }
}
