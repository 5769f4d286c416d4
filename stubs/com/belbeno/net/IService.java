// Stand-in for the scan engine's node service, closed by the engine when the scan ends.
package com.belbeno.net;

public interface IService
{
	long getServiceType();

	void close() throws Exception;
}
