/*
 * Integer identifiers for four kinds of card access code, numbered one to four.
 */
package com.taltavia.isd.sks.security.consts;

public final class PIN_NUMBER	{
	public static final int PIN_CODE = 1;
	public static final int PUK_CODE = 2;
	public static final int USER_CODE = 3;
	public static final int ADMIN_CODE = 4;
}
