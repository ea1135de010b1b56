/*
 * Defines the ten named command-line parameters, each with an explicit index and the prefix
 * matched against raw arguments; the parser relies on their declaration order to place values
 * positionally.
 */
package com.meltetra.ecommerce.tools.build_system_releaser;

public enum ARG {
	//IMPORTAN to keep order here !!!
	BUILD_SYSTEM_LOGIN(0,"bslogin"),
	BUILD_SYSTEM_PWD(1,"bspassword"),
	PROJECT_NAME(2,"project"),
	ORACLE_URL(3, "oracleurl"),
	ORACLE_LOGIN(4, "oraclelogin"),
	ORACLE_PWD(5, "oraclepwd"),
	GENERATION(6, "generation"),
	SITE_ID(7, "siteId"),
	SVN_LABEL(8,"svn"),
	INSTALLATION(9,"env");
	
	/**
	 * Explicit index; only Argument.compareTo reads it, while TreeMap keys use the declaration
	 * order.
	 */
	private int order = 0;
	private String paramName = "";
	public String getParamName(){
		return paramName;
	}
	private ARG(int order, String paramName){
		this.order = order;
		this.paramName = paramName;
	}
	public int getValue(){
		return order;
	}


}
