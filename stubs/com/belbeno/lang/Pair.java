// Stand-in for the scan engine's pair of values (host code, not part of the plug-ins).
package com.belbeno.lang;

public class Pair<A, B>
{
	private final A m_a;
	private final B m_b;

	public Pair(A a, B b)
	{
		m_a = a;
		m_b = b;
	}

	public A getA()
	{
		return m_a;
	}

	public B getB()
	{
		return m_b;
	}
}
