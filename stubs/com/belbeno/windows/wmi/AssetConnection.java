// Stand-in for the scan engine's open connection to a Windows host's service control manager.
package com.belbeno.windows.wmi;

public interface AssetConnection
{
}
