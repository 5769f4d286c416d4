// Stand-in for the Jess rule engine that backs the scan engine's data collector; the engine is not rebuilt here.
package jess;

public class Rete
{
}
