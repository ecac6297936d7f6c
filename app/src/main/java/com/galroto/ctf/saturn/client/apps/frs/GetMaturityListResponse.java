/*
 * Output of GetMaturityList: the ordered label and value pairs of the maturity field, set once per
 * request.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import java.util.List;

public class GetMaturityListResponse {
	private List<GetMaturityListResponseList> mMaturityList;

	public List<GetMaturityListResponseList> getMaturityList() {
		return mMaturityList;
	}

	public void setMaturityList(List<GetMaturityListResponseList> maturityList) {
		this.mMaturityList = maturityList;
	}
}
