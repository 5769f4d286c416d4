// Stand-in for the scan engine's scan configuration.
package com.belbeno.scan.config;

public interface IReteConfig
{
	IScanTemplate getScanTemplate();
}
