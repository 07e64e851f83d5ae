/*
 * Integer codes for a VisitPoint's type field.
 */
package com.tallavex.x220.main;

public interface VisitPointTypes {
	public static final int START_POINT = 0;
	public static final int HALFWAY_POINT = 1;
	public static final int END_POINT = 2;

}
