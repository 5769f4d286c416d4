/*
 * IOException reporting that a file's version is known invalid over this protocol.
 */
package com.belbeno.plugin.auth.wmi;

import java.io.IOException;

public class WMIKnownBadVersionException extends IOException {

	public WMIKnownBadVersionException(String description) {
		super(description + " is known to return invalid version information via this protocol");
	}

}
