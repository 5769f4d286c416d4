// Stand-in for the scan engine's Windows service states.
package com.belbeno.windows.enums;

public enum ServiceStatusType
{
	SERVICE_STOPPED, SERVICE_START_PENDING, SERVICE_STOP_PENDING, SERVICE_RUNNING, SERVICE_CONTINUE_PENDING, SERVICE_PAUSE_PENDING, SERVICE_PAUSED
}
