/*
 * Plain holder of one cell tower's identifiers and radio type, with no logic of its own.
 */
package com.sohu.store.location;

/**
 * 获得该集群ID的基站信息 
 *
 */
public class CellIdInfo {
	public String mobileCountryCode;
	public String mobileNetworkCode;
	public int cellId;
	public int locationAreaCode;
	public String radioType;
}
