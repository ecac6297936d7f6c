/*
 * Result of GetFrsFileList: the outcome type and the converted file rows. The list is set only
 * when the outcome is Ok, and otherwise it stays null.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import java.util.List;

public class GetFrsFileListResponse {
	List<GetFrsFileResponse> fileList;
	GetFrsFileListResponseType responseType;

	public GetFrsFileListResponseType getResType() {
		return responseType;
	}

	public void setResType(GetFrsFileListResponseType resType) {
		this.responseType = resType;
	}

	public List<GetFrsFileResponse> getList() {
		return fileList;
	}

	public void setList(List<GetFrsFileResponse> list) {
		this.fileList = list;
	}
}
