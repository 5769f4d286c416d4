package com.belbeno.plugin.vmware;

import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.software.SoftwareFingerprint;

/**
 * VMware utility methods.
 */
public class VMwareUtils {

	
	/**
	 * Creates a new VMware Player/Workstation fingerprint.
	 * 
	 * @param product The fingerprint product. Must be either "Player" or "Workstation"
	 * @param version The fingerprint version. May be null.
	 * @return A new fingerprint with the specified values.
	 */
	public static ISoftwareFingerprint makeFingerprint(String product, String version)
					throws IllegalArgumentException {
		// Validate arguments
		if (null == product) {
			// Product is required, but version may be null when only the installation, not its
			// version, is known.
			throw new IllegalArgumentException("product cannot by null");
		}
		
		// Only the product argument varies between calls; a null version is passed straight into
		// Version.
		return new SoftwareFingerprint(1.0, "VMware", "Virtualization", "Workstation", product, 
						new Version(version));
	} // end makeFingerprint
	
}
