package com.EvraRia;

/**
 * The module's parameter table, filled by NETLH_E.CmdReadParaTable.
 */
public class PARA_TABLE {
	public int dwFingerNum;
	public String cproductModel;
	public String cSWVersion;
	public String cManuFacture;
}
