package com.galroto.ctf.common.report;

public class GridConfig implements java.io.Serializable {
}
