/*
 * Groups string constants for use as shared key names, so every user of them reads the same text.
 */
package com.dortevex.life.customer;

public class CustomerMetaData {
	public final static String CURRENTTYPE = "currentType";
	public final static String COMMENT = "comment";
	public final static String LEVEL = "LEVEL";
	public final static String POSITION = "position";
	public final static String ADDRESS = "address";
	public final static String PROCESSINSTANCEID = "processInstanceId";
}
