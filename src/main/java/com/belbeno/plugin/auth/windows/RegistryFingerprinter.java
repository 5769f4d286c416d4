package com.belbeno.plugin.auth.windows;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This is a common utility for performing service fingerprinting from the registry using regular expressions.
 */
public abstract class RegistryFingerprinter
{	
	/** The place where the registry keeps the listing of "Add/Remove Programs" */
	public static final String UNINSTALL_KEY = "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
	
	/** Perform fingerprint and assertions. Looks through the uninstall entries for the newest
	 * product whose display name matches the given pattern.
	 * @param dataCollector the data collector
	 * @param service
	 * @param logsink
	 * @param node
	 * @param source
	 * @param productNamePatternString
	 * @param productNameNegativePatternString OPT. Pattern that should not appear in product name. This is to avoid cases like "test-1.0". Note: This is in "pattern" form so use | separator rather than ^.
	 * @return success
	 */
	public boolean fingerprintAndAssert( IDataCollector dataCollector, IWindowsRegistryService service, ILogSink logsink, INetworkNode node, String source, String productNamePatternString, String productNameNegativePatternString ) {
		// Patterns are compiled on every call, so an invalid pattern string throws
		// PatternSyntaxException before any registry access.
		Pattern productNamePattern = Pattern.compile( productNamePatternString );
		Pattern productNameNegativePattern = null;
		
		if ( productNameNegativePatternString != null ) {
			productNameNegativePattern = Pattern.compile( productNameNegativePatternString );
		}
		
		// Every root returned here is searched. Across all of them, only the single newest
		// matching version is kept.
		List<IRegistryKey> uninstKeys = RegistryUtils.getSoftwareKeys( UNINSTALL_KEY );
		
		IVersion newestVer = null;
		String product = null;
		
		for( final IRegistryKey key : uninstKeys )
		{
			// A missing or unreadable root is skipped so the remaining roots are still searched.
			if( !winregKeyExists( service, key, logsink ) )
			{
				continue;
			}
			Iterator<?> iterator = null;
			try
			{
				// A failure listing subkeys skips only this root.
				iterator = service.getSubKeyNames( key );
			}
			catch ( final RegistryException e )
			{
				// There may be more registry keys to search,
				// so just fall through.
				continue;
			}
			if( iterator == null )
			{
				continue;
			}
			while( iterator.hasNext() )
			{
				final Object subKeyString = iterator.next();
				
				final IRegistryKey productSubKey = RegistryUtils.parseRegistryKey( key + "\\" + subKeyString );
				
				String productSubKeyName = null;
				String versionStr = null;
				try
				{
					final IRegistryValue displayNameValue = service.getValue( productSubKey, "DisplayName" );
					final IRegistryValue displayVersionValue = service.getValue( productSubKey, "DisplayVersion" );
					// Entries lacking either DisplayName or DisplayVersion are not products for
					// this purpose and are skipped.
					if( ( displayNameValue == null ) || ( displayVersionValue == null ) )
					{
						continue;
					}
					productSubKeyName = displayNameValue.getStringValue();
					versionStr = displayVersionValue.getStringValue();
				}
				catch ( final RegistryException e1 )
				{
					// There may be other regkeys to look at, so just fall through
					// this time.
					continue;
				}
				
				IVersion version = new Version( versionStr );
				
				if ( ( productSubKeyName != null ) && ( versionStr != null ) ) {
					// find() matches anywhere in the display name, so an unanchored pattern also
					// matches longer names.
					final Matcher matcher = productNamePattern.matcher( productSubKeyName );
					if ( !matcher.find() ) {
						continue;
					}
					if ( productNameNegativePattern != null ) {
						final Matcher negativeMatcher = productNameNegativePattern.matcher( productSubKeyName );
						// Any negative match excludes the entry, even when the positive pattern
						// matched.
						if ( negativeMatcher.find() ) {
							continue;
						}
					}
					// Strict comparison keeps the first entry seen when versions tie. The product
					// name is derived from the winning version, not from the display name.
					if ( ( newestVer == null || newestVer.compareTo( version ) < 0 ) && version != null )
				{
						product = getProductFromVersion( version.toString(), logsink );
						newestVer = version;
					}
				}
			}
		}

		// Save the data to the data collector.
		if ( newestVer != null && product != null ) {
			// Family and product both come from the newest version's string.
			final SoftwareFingerprint fp = new SoftwareFingerprint( 1.0, getVendor(), getSoftwareClass(),
					getFamily( newestVer.toString(), logsink ), product,
					newestVer );
			
			// The result reflects whether the collector stored the fingerprint. false is also
			// returned when nothing matched.
			return dataCollector.saveSoftwareFingerprint( node, fp, source, logsink );
		}
		
		return false;
	}

	/** Safe checks if the key exists. It's up to the implementer of this method to check if the other values exist.
	 *  @param key the key to check
	 *  @return true if it exists, otherwise false
	 */
	public static boolean winregKeyExists( IWindowsRegistryService service, IRegistryKey key, ILogSink logSink )
	{
		try {
			// Registry errors are logged and treated as the key being absent, so callers need no
			// exception handling.
			return service.doesKeyExist( key );
		}
		catch ( final RegistryException e ) {
			// This is a problem in general, so log it.
			logSink.log( 1048576L, "Exception checking if the key " + key + " exists." );
			return false;
		}
	}	
	
	/**
	 * The vendor
	 * @return a non-null string representing the vendor
	 */
	protected abstract String getVendor();
	
	/** For products where we have ambiguous definitions like "MySQL Server 5", we can use this method
	 * to determine the family.
	 * @param majorVersionStr the version string of the product
	 * @return the family of software this product belongs to
	 */
	protected abstract String getFamily( String majorVersionStr, ILogSink logSink );
	
	/** The actual software class.
	 * @return the software class
	 */
	protected abstract String getSoftwareClass();
	
	/** Obtain the product from the product version
	 * @param majorVersion the product version string
	 * @return the name of the product
	 */
	protected abstract String getProductFromVersion( String majorVersion, ILogSink logSink );
}
