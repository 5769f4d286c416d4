// Stand-in for the scan engine's per-row WMI query callback.
package com.belbeno.net.wmi;

import com.belbeno.net.wmi.cim.codec.CimWbemClassObject;
import com.belbeno.net.wmi.exception.CimException;

public abstract class WMIQueryLanguageServiceCallback
{
	/** Called once a row: true to go on, false to stop. */
	public abstract boolean handle(CimWbemClassObject row) throws CimException;
}
