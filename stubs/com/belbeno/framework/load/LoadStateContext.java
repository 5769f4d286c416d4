// Stand-in for the scan engine's load-state runner: each state is loaded at once, in the order given.
package com.belbeno.framework.load;

public class LoadStateContext
{
	public void loadState(ILoadState state)
	{
		state.load(this);
	}
}
