/*
 * Reports whether the fixed compile-time MODE is DEBUG; with RELEASE, isDebug returns false.
 */
package cft.isd.sksj.config;

public class Worker
{
	private static final WORK_MODE MODE = WORK_MODE.RELEASE;

	public static final String debugVersion = "003";
	
	public static boolean isDebug()
	{
		return MODE == WORK_MODE.DEBUG;
	}
}
