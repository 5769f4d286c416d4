// Stand-in for the scan engine's load-state step interface (host code, not part of the plug-ins).
package com.belbeno.framework.load;

public interface ILoadState
{
	void load(LoadStateContext ctx);
}
