/*
 * Pairs a raw argument value with its parameter type, and orders instances by that parameter's
 * explicit index.
 */
package com.meltetra.ecommerce.tools.build_system_releaser;

public class Argument implements Comparable<Argument>{
	private String value = null;
	private ARG argType = null;
	public Argument(String value,ARG argType){
		this.value = value;
		this.argType = argType;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @return the argType
	 */
	public ARG getArgType() {
		return argType;
	}
	/**
	 * Compares by ARG.getValue rather than ordinal; a null argType on either side throws
	 * NullPointerException.
	 */
	public int compareTo(Argument o) {		
		return Integer.compare(this.argType.getValue(), o.getArgType().getValue()); 
	}
}
