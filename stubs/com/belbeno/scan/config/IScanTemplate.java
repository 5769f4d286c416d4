// Stand-in for the scan engine's scan template settings (the name is this stand-in's own).
package com.belbeno.scan.config;

public interface IScanTemplate
{
	boolean isWindowsServiceEditorEnabled();
}
