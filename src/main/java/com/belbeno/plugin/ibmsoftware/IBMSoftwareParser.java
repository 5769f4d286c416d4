package com.belbeno.plugin.ibmsoftware;

/**
 * This class manages parsing of information from the IBM software enumeration utility for
 * the purpose of generating IBM software fingerprints.
 * 
 * Each line of output of "imcl listInstalledPackages -long" is expected to consist of
 * four colon separated components (installation directory, package id, package name and
 * version), for example:
 * 
 * 		/opt/IBM/HTTPServer : com.ibm.websphere.IHS.v85_8.5.5011.20161206_1434 : IBM HTTP Server : 8.5.5.11
 */
public class IBMSoftwareParser
{
	/**
	 * Helper parsing method used to parse raw feature strings into IBM feature objects
	 * @param rawString
	 * @return
	 * @throws IllegalArgumentException if the raw feature string is not in a parseable format.
	 */
	public static IBMFeature parseIBMFeatureString(String rawString) throws IllegalArgumentException
	{
		//Tokenize
		String[] components = rawString.split(":");
		
		// split(":") drops trailing empty fields, so a line ending in ":" yields fewer than four
		// components, and a value containing a colon yields more; both are rejected. Components
		// are trimmed. For the sample line above, index 2 "IBM HTTP Server" becomes the name and
		// index 3 gives version "8.5.5.11".
		if(components.length == ms_expectedFeatureComponents)
		{
			//Determine version 
			String version = components[ms_versionIndex].trim();
			// Accepts digit or underscore groups separated by dots, with an optional trailing dot,
			// e.g. "6.1.0". Letters, hyphens, empty strings and doubled dots fail.
			if(version.matches(ms_versionCheck))
			{
				//Determine display name
				String displayName = components[ms_displayNameIndex].trim();
				
				//Build final object
				return new IBMFeature(displayName, version);
			}
			else
			{
				// IllegalArgumentException is unchecked; IBMSoftwareEnumeration catches it as a
				// general Exception.
				throw new IllegalArgumentException("Cannot parse version for IBM software feature string: " + rawString);
			}
		}
		else
		{
			throw new IllegalArgumentException("Cannot parse IBM software feature string: " + rawString);
		}
	}
	
	/**
	 * The number of components expected in every IBM feature string
	 */
	private static final int ms_expectedFeatureComponents = 4;
	
	/**
	 * Index of the component used as the feature's display name
	 */
	private static final int ms_displayNameIndex = 2;
	
	/**
	 * Index of the component holding the feature's version
	 */
	private static final int ms_versionIndex = 3;
	
	/**
	 * Regex expression used to check versions: digit/underscore groups separated by dots
	 */
	private static final String ms_versionCheck = "^([\\d_]+\\.?)+$";
}
