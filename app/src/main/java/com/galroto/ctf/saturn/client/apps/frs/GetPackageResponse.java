/*
 * Result of GetPackageList: a status taken from the shared reports response types and, on success,
 * the list of package details. After a permission refusal only the status is set.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.List;

public class GetPackageResponse {
	private List<PackageDetail> mPackageDetailList;
	private ReportsResponseType mResponseType;

	public List<PackageDetail> getPackageDetailList() {
		return mPackageDetailList;
	}

	public void setPackageDetailList(List<PackageDetail> packageDetailList) {
		this.mPackageDetailList = packageDetailList;
	}

	public ReportsResponseType getResponseType() {
		return mResponseType;
	}

	public void setResponseType(ReportsResponseType responseType) {
		this.mResponseType = responseType;
	}
}
