// Stand-in for the scan engine's credentials type (host code, not part of the plug-ins).
package com.belbeno.auth;

public interface ICredentials
{
}
