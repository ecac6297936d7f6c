package com.galroto.ctf.common.report;

public class ReportStoreData implements java.io.Serializable {
}
