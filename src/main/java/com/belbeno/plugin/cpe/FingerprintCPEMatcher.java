package com.belbeno.plugin.cpe;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.system.ISystemFingerprint;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper static class used to formally match system fingerprint data
 * with associated CPE data. Examples of CPE data:
 * 
 *		<cpe-item name="cpe:/o:microsoft:windows_server_2008::x64">
 *		<cpe-item name="cpe:/o:redhat:enterprise_linux">
 */
public class FingerprintCPEMatcher
{
	/**
	 * Returns true only when the CPE ID is an "/o" item whose vendor and product agree with the
	 * fingerprint through the canonicalization maps, and whose version or update field, when
	 * present, agrees too. A null fingerprint never matches: its vendor is null and the vendor map
	 * holds no null key. A null cpeID throws NullPointerException.
	 */
	public static boolean matches(ISystemFingerprint fingerprint, String cpeID)
	{
		// split drops trailing empty fields but keeps inner ones.
		// "cpe:/o:microsoft:windows_server_2008::x64" gives six tokens with an empty version.
		// "cpe:/o:redhat:enterprise_linux" gives four, so version and update fall back to "".
		String[] cpeTokens = cpeID.split(":");
		
		/**
		 * Check that the CPE ID is valid. CPE items must satisfy these requirements:
		 * 
		 * 	1.	The first token must be "cpe"
		 * 	2.	The second token must be "/o"
		 * 	3.	The third token must map to a canonical vendor
		 * 	4.	The fourth token must map to a canonical product
		 */
		
		String nextToken = cpeTokens.length > 0 ? cpeTokens[0] : "";
		// The comparison is case sensitive, so "CPE:/o:..." is rejected.
		if("cpe".equals(nextToken) == false)
		{
			//Invalid CPE item; first token must be "cpe", case sensitive
			return false;
		}
	
		String cpePart = cpeTokens.length > 1 ? cpeTokens[1] : "";
		if("/o".equals(cpePart))
		{
			//Valid CPE item
		}
		else
		{
			//Invalid CPE part field; ignore
			return false;
		}
		
		String cpeVendor = cpeTokens.length > 2 ? cpeTokens[2] : "";
		String cpeProduct = cpeTokens.length > 3 ? cpeTokens[3] : "";
		String cpeVersion = cpeTokens.length > 4 ? cpeTokens[4] : "";
		String cpeUpdate = cpeTokens.length > 5 ? cpeTokens[5] : "";
		
		String fingerprintVendor = fingerprint == null ? null : fingerprint.getVendor();
		// When the CPE vendor is empty, a null vendor passes this check but still fails the map
		// lookup below.
		if(fingerprintVendor == null && cpeVendor.isEmpty() == false)
		{
			//Invalid CPE vendor field; ignore
			return false;
		}
		
		if(ms_vendorCanonicalizationMap.containsKey(fingerprintVendor))
		{
			String fingerprintVendorCanonicalized = ms_vendorCanonicalizationMap.get(fingerprintVendor);
			// This is an exact, case-sensitive comparison: "Red Hat" only matches a CPE vendor
			// token of exactly "redhat".
			if(fingerprintVendorCanonicalized.equals(cpeVendor) == false)
			{
				//Vendor mismatch; ignore
				return false;
			}

			String fingerprintProduct = fingerprint.getProduct();
			if(fingerprintProduct == null && cpeProduct.isEmpty() == false)
			{
				//Invalid CPE product field; ignore
				return false;
			}

			if(ms_productCanonicalizationMap.containsKey(fingerprintProduct))
			{
				String fingerprintProductCanonicalized = ms_productCanonicalizationMap.get(fingerprintProduct);
				// This is a prefix test, not equality. An empty CPE product, or "windows", matches
				// every Windows entry, and "windows_server_2008" matches every product mapped to
				// it.
				if(fingerprintProductCanonicalized.startsWith(cpeProduct) == false)
				{
					//Product mismatch; ignore
					return false;
				}
				
				// The update field is only checked when the version field is empty; when a version
				// is present the update is ignored.
				if(cpeVersion.isEmpty() == false)
				{
					// fingerprintProduct is non-null here because the product map has no null key.
					switch(fingerprintProduct)
					{
						// For 2008 R2 products the CPE version token must be "r2" in any case, and
						// the fingerprint's own version is not consulted. These cases must list
						// the same names as the R2 keys of the product map.
						case "Windows Server 2008 R2":
						case "Windows Server 2008 R2, Standard Edition":
						case "Windows Server 2008 R2, Enterprise Edition":
						case "Windows Server 2008 R2, Datacenter Edition":
						case "Windows Server 2008 R2, Web Edition":
						{
							if(cpeVersion.equalsIgnoreCase("r2") == false)
							{
								//Mismatch
								return false;
							}
							
							break;
						}
						default:
						{
							IVersion fingerprintVersion = fingerprint.getVersion();
							if(fingerprintVersion == null)
							{
								//Mismatch
								return false;
							}
							
							String fingerprintVersionString = fingerprintVersion.getVersionString();
							if(fingerprintVersionString != null)
							{
								String fingerprintVersionStringCanonicalized = fingerprintVersionString.toLowerCase();
								String cpeVersionCanonicalized = cpeVersion.toLowerCase();
								
								// Case-insensitive prefix test: fingerprint version "6.1.7601"
								// matches CPE version "6.1" and also "6", and a version "6.10"
								// would also match "6.1".
								if(fingerprintVersionStringCanonicalized.startsWith(cpeVersionCanonicalized) == false)
								{
									//Mismatch
									return false;
								}
							}
							else
							{
								//Mismatch
								return false;
							}
						}
						break;
					}
				}
				else if(cpeUpdate.isEmpty() == false)
				{
					/**
					 * In this case, the version field from the CPE item is empty but the update
					 * field is non empty. The CPE might look like this, note the update field, x64:
					 * 
					 *  	<cpe-item name="cpe:/o:microsoft:windows_server_2008::x64">
					 */

					IVersion fingerprintVersion = fingerprint.getVersion();
					if(fingerprintVersion == null)
					{
						//Mismatch
						return false;
					}

					String fingerprintVersionString = fingerprintVersion.getVersionString();
					if(fingerprintVersionString == null)
					{
						//Mismatch
						return false;
					}

					String fingerprintVersionStringCanonicalized = fingerprintVersionString.toLowerCase();
					String cpeUpdateCanonicalized = cpeUpdate.toLowerCase();

					// The update token is compared against the start of the version string, so
					// "x64" matches only a version string beginning with "x64".
					if(fingerprintVersionStringCanonicalized.startsWith(cpeUpdateCanonicalized) == false)
					{
						//Mismatch
						return false;
					}
				}
			}
			else
			{
				//Invalid CPE product field; ignore
				return false;
			}
		}
		else
		{
			//Invalid CPE vendor field; ignore
			return false;
		}
		
		return true;
	}
	
	/**
	 * The map keys are the canonical vendor names we are using
	 * for all vendors across all sources, while the values are
	 * the canonical vendor names as contained in CPE dictionary.
	 */
	private static final Map<String, String> ms_vendorCanonicalizationMap = new HashMap<>();
	private static final Map<String, String> ms_productCanonicalizationMap = new HashMap<>();
	
	/**
	 * Runs once at class initialization, after the map fields above are created. The maps are
	 * filled only here and are only read afterwards.
	 */
	static
	{
		{
			ms_vendorCanonicalizationMap.put(
					"Microsoft",
					"microsoft");
			
			ms_vendorCanonicalizationMap.put(
					"Red Hat",
					"redhat");
			
			ms_vendorCanonicalizationMap.put(
					"Cisco",
					"cisco");
		}
		
		{
			/**
			 * ms_productCanonicalizationMap. The map keys are the canonical 
			 * product names we are using for all products from all sources,
			 * while the values are the canonical product names as contained
			 * in the CPE dictionary.
			 */
			
			final String windows_server_2008 = "windows_server_2008";
			// Keys must equal the fingerprint's product name exactly, commas and "Edition"
			// included. Every 2008 R2 key here also appears as a case in the switch in matches();
			// an R2 key added only here is checked against its version string instead of "r2".
			ms_productCanonicalizationMap.put("Windows Server 2008", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 Datacenter Edition", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 R2, Datacenter Edition", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Essential Business Server 2008", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 Enterprise Edition", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 R2, Enterprise Edition", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 HPC Edition", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 R2", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Small Business Server 2008", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 Storage Edition", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 Standard Edition", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 R2, Standard Edition", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 Web Edition", windows_server_2008);
			ms_productCanonicalizationMap.put("Windows Server 2008 R2, Web Edition", windows_server_2008);

			final String windows_2003_server = "windows_2003_server";
			ms_productCanonicalizationMap.put("Windows Server 2003", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003, Datacenter Edition", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003 R2, Datacenter Edition", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003, Enterprise Edition", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003 R2, Enterprise Edition", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003 R2, Express Edition", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003 R2", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Small Business Server 2003", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Small Business Server 2003 R2", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003, Standard Edition", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003 R2, Standard Edition", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003, Web Edition", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003 R2, Web Edition", windows_2003_server);
			ms_productCanonicalizationMap.put("Windows Server 2003 R2, Workgroup Edition", windows_2003_server);

			final String windows_7 = "windows_7";
			ms_productCanonicalizationMap.put("Windows 7", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Home, Basic Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Home, Basic N Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Enterprise Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Enterprise N Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Home, Premium Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Home, Premium N Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Professional Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Starter Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Starter N Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Ultimate Edition", windows_7);
			ms_productCanonicalizationMap.put("Windows 7 Ultimate N Edition", windows_7);
			
			final String windows_vista = "windows_vista";
			ms_productCanonicalizationMap.put("Windows Vista", windows_vista);
			ms_productCanonicalizationMap.put("Windows Vista Business Edition", windows_vista);
			ms_productCanonicalizationMap.put("Windows Vista Home, Basic Edition", windows_vista);
			ms_productCanonicalizationMap.put("Windows Vista Home, Basic N Edition", windows_vista);
			ms_productCanonicalizationMap.put("Windows Vista Business N Edition", windows_vista);
			ms_productCanonicalizationMap.put("Windows Vista Enterprise Edition", windows_vista);
			ms_productCanonicalizationMap.put("Windows Vista Home, Premium Edition", windows_vista);
			ms_productCanonicalizationMap.put("Windows Vista Starter Edition", windows_vista);
			ms_productCanonicalizationMap.put("Windows Vista Ultimate Edition", windows_vista);
			
			final String windows_xp = "windows_xp";
			ms_productCanonicalizationMap.put("Windows XP", windows_xp);
			ms_productCanonicalizationMap.put("Windows XP Home", windows_xp);
			ms_productCanonicalizationMap.put("Windows XP Professional", windows_xp);
			ms_productCanonicalizationMap.put("Windows XP Tablet PC Edition", windows_xp);
			
			final String enterprise_linux = "enterprise_linux";
			ms_productCanonicalizationMap.put("Enterprise Linux", enterprise_linux);
			ms_productCanonicalizationMap.put("Enterprise Linux AS", enterprise_linux);
			ms_productCanonicalizationMap.put("Enterprise Linux ES", enterprise_linux);
			ms_productCanonicalizationMap.put("Enterprise Linux WS", enterprise_linux);
			
			// Entries with vendor "Cisco" match only when the fingerprint product is exactly
			// "IOS", which maps to the CPE token "ios".
			final String cisco_ios = "ios";
			ms_productCanonicalizationMap.put("IOS", cisco_ios);
		}
	}
}
