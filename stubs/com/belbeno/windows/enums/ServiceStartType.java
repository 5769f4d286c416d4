// Stand-in for the scan engine's Windows service start types.
package com.belbeno.windows.enums;

public enum ServiceStartType
{
	BOOT_START, SYSTEM_START, AUTO_START, DEMAND_START, DISABLED
}
