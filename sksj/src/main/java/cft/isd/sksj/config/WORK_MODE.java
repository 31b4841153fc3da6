/*
 * Two build modes, tested by Worker.isDebug.
 */
package cft.isd.sksj.config;

public enum WORK_MODE
{
	DEBUG, RELEASE
};
