// Stand-in for the scan engine's CIFS (SMB) connection to a Windows host.
package com.belbeno.net.cifs;

public interface ICifsConnection
{
}
