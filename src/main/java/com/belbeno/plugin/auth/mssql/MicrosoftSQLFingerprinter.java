package com.belbeno.plugin.auth.mssql;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fingerprints Microsoft SQL Server from the registry. The Setup keys are tried first. The
 * CurrentVersion keys used by 2000 and 7.0 are read only when the Setup keys yield no accepted
 * fingerprint.
 */
public class MicrosoftSQLFingerprinter
{
   /**
    * Constructor that takes in required fields.
    * @param reg The windows registry service needed to interact with the registry.
    * @param node The network node of the SQL server.
    * @param source Source file that is currently being used.
    * @param scanLog For client logging purposes.
    * @param dataCollector Input data collector for plugin data to be stored to.
    */
   public MicrosoftSQLFingerprinter( IWindowsRegistryService reg, INetworkNode node, String source, ILogSink scanLog, IDataCollector dataCollector )
   {
      m_regService = Objects.requireNonNull( reg, "Registry service can't be null." );
      m_node = Objects.requireNonNull( node, "Node can't be null.");
      m_source = Objects.requireNonNull( source, "Source can't be null.");
      m_logSink = Objects.requireNonNull( scanLog, "Log sink can't be null.");
      m_collector = Objects.requireNonNull( dataCollector, "Data collector can't be null.");
   }
   
   /**
    * Tries to fingerprint using the version and patch level from the windows registry, and falls back
    * to the build number of older versions if that finds nothing.
    * 
    * @return True if either of these asserts a fingerprint, false otherwise.
    */
   public boolean fingerprint()
   {
      m_logSink.log( 524288L, "Fingerprinting SQL Server version via the registry" );
      boolean foundAFingerprint = false;
      // A RegistryException from either pass stops all remaining keys and is only logged. The
      // method then returns false.
      try
      {
         foundAFingerprint = tryToFingerprintUsingMinorVersion();
         // The build-number pass runs only when no Setup key produced an accepted fingerprint.
         if ( !foundAFingerprint )
         {
            foundAFingerprint = tryToFingerprintUsingBuildNumber();
         }
      }
      catch ( RegistryException e )
      {
         m_logSink.log( 131072L, "MS SQL fingerprinting failed due to: " + e.getLocalizedMessage() );
      }

      return foundAFingerprint;
   }
   
   /**
    * Gets the version and patch level of the installed SQL Server and creates a software fingerprint with this information.
    * 
    * @return True if the software fingerprint is asserted, false otherwise.
    * @throws RegistryException
    */
   private boolean tryToFingerprintUsingMinorVersion() throws RegistryException
   {
      boolean foundAFingerprint = false;
      // |= keeps the result true once any key is accepted, and every listed key is still checked.
      // Several installed versions therefore each get a fingerprint.
      for ( IRegistryKey key : getRegistryKeys() )
      {
         if ( doKeyAndValuesExist( key ) )
         {
            m_logSink.log( 1048576L, "Located " + key.getFullName() + " in the registry." );
            IRegistryValue versionValue = m_regService.getValue( key, VERSION_VALUE );
            IRegistryValue patchLevelValue = m_regService.getValue( key, PATCH_LEVEL_VALUE );
            foundAFingerprint |= parseVersionAndAssertFingerprint( versionValue, patchLevelValue );
         }
      }
      
      return foundAFingerprint;
   }
   
   /**
    * Tries to find a numerical build version of the installed Microsoft SQL Server.
    * @return True if the software fingerprint is asserted, false otherwise.
    * @throws RegistryException
    */
   private boolean tryToFingerprintUsingBuildNumber() throws RegistryException
   {
      boolean foundAFingerprint = false;
      // |= keeps the result true once any key's fingerprint was saved.
      for ( IRegistryKey key : OLD_KEYS )
      {
         if ( m_regService.doesKeyExist( key ) && m_regService.doesValueExist( key, CURRENT_VERSION_VALUE ) )
         {
            IRegistryValue currentVersionVal = m_regService.getValue( key, CURRENT_VERSION_VALUE );
            int [] versionArray = getSQLVersionFromKeyValue( currentVersionVal );
            // An unparseable CurrentVersion skips this key and moves to the next.
            if ( versionArray == null )
            {
               continue;
            }
            MSSQL prod = MSSQL.getSQLEnum( versionArray[ MAJOR_VERSION ], versionArray[ MINOR_VERSION ] );
            
            // A major version with no enum entry is ignored.
            if ( prod != null )
            {
               // Only located 4 build numbers for SP level for old version of MS SQL.
               String spStr = determineSPVersionFromBuildNumber( prod, versionArray[ BUILD_NUMBER ] ); 
               // Example: CurrentVersion "8.00.760" maps to SQL Server 2000 with version SP3.
               foundAFingerprint |= m_collector.saveSoftwareFingerprint( m_node, generateFP( prod.productName, new Version( spStr ) ), m_source, m_logSink );
            }
         }
      }
      return foundAFingerprint;
   }
   
   /**
    * Checks to see if the passed in key and its version and patch level values exist in the registry.
    * 
    * @return True if they exist & false if they don't.
    * @throws RegistryException
    */
   private boolean doKeyAndValuesExist( IRegistryKey key ) throws RegistryException
   {
      // All three must exist before any value is read.
      return m_regService.doesKeyExist( key ) && m_regService.doesValueExist( key, VERSION_VALUE ) && m_regService.doesValueExist( key, PATCH_LEVEL_VALUE );
   }
   
   /**
    * Determines the service pack version from the integer build number of the MS SQL server. NOTE this
    * method is only for versions 2000 & 7.0 (the registry values pre-2005).
    * @param prod The version of the MS SQL server that generated the key.
    * @param buildNumber The integer build version.
    * @return The service pack version in the form 'SP1', '7.0 SP2', etc.
    */
   private String determineSPVersionFromBuildNumber( MSSQL prod, int buildNumber )
   {
      String version = "";
      // Build numbers fall into half-open ranges, e.g. 2000 builds 534 to 759 are SP2. A 2000
      // build below 384, and any product other than 2000 or 7.0, give an empty string. A 7.0 build
      // below 699 gives plain "7.0".
      if( prod == MSSQL.SQL2k ) // Checks to see what service pack 2000 is using its build number (7.0 won't be included here).
      {
         if ( buildNumber < 534 && buildNumber >= 384 )
         {
            version += "SP1";
         }
         else if ( buildNumber < 760 && buildNumber >= 534 )
         {
            version += "SP2";
         }
         else if ( buildNumber < 2039 && buildNumber >= 760 )
         {
            version += "SP3";
         }
         else if ( buildNumber >= 2039 )
         {
            version += "SP4";
         }
      }
      else if ( prod == MSSQL.SQL7 ) // Checks to see for 7.0.
      {
         if ( buildNumber < 842 && buildNumber >= 699 ) 
         {
            version += "7.0 SP1";
         }
         else if ( buildNumber < 961 && buildNumber >= 842 )
         {
            version += "7.0 SP2";
         }
         else if ( buildNumber < 1063 && buildNumber >= 961 )
         {
            version += "7.0 SP3";
         }
         else if ( buildNumber >= 1063 )
         {
            version += "7.0 SP4";
         }
         else
         {
            version += "7.0";
         }
      }
      return version;
   }

   /**
    * Generates a software fingerprint from the given product name and version.
    * @param productName The name of the product in the form 'SQL Server x****'.
    * @param version The {@link Version} object which has all the parts of the services pack version.
    * @return The generated software fingerprint.
    */
   private SoftwareFingerprint generateFP( String productName, Version version )
   {
      return new SoftwareFingerprint( 1.0, "Microsoft", "Database Server", "SQL Server", productName, version );
   }
   
   /**
    * Finds the product and service pack version from the registry version value and outputs a {@link SoftwareFingerprint}.
    * @param version The registry value with the version value.
    * @param patchLevel The registry value for the product's patch level.
    * @return If the finding was a success.
    */
   private boolean parseVersionAndAssertFingerprint( IRegistryValue version, IRegistryValue patchLevel ) throws RegistryException
   {
      boolean assertedFingerprint = false;
      int[] versionArray = getSQLVersionFromKeyValue( version );
      if ( versionArray == null )
      {
         return false;
      }
      
      MSSQL prod = MSSQL.getSQLEnum( versionArray[ MAJOR_VERSION ], versionArray[ MINOR_VERSION ] );

      if ( prod != null )
      {
         // The service pack is how far the minor version is above the product's base minor. For
         // example, "10.52.4000.0" maps to 2008 R2 (base 50) and gives SP2.
         Version spVersion = determineSPVersion( prod, versionArray[ MINOR_VERSION ] );
         SoftwareFingerprint fp = generateFP( prod.productName, spVersion );
         assertedFingerprint = m_collector.saveSoftwareFingerprint( m_node, fp, m_source, m_logSink );
         if (assertedFingerprint)
         {
            // The patch level is stored as the raw registry string, and only against a fingerprint
            // the collector accepted.
            m_collector.saveSoftwareProperty(m_node, fp, MSSQL_PATCHLEVEL_KEY, patchLevel.getStringValue(), m_logSink);
         }
      }

      return assertedFingerprint;
   }
   
   /**
    * Determines the integer service SP pack version number from the given version.
    * @param prod The version of the MS SQL server that generated the key.
    * @param minorVersion The minor version of the installed version of MS SQL server.
    * @return The integer representing the current service pack version (if default service pack installed ie: service pack 0, SP0 will not be output)
    */
   private Version determineSPVersion( MSSQL prod, int minorVersion )
   {
      Version version = new Version( "" );
      // A minor version at or below the base gives an empty version, so SP0 is never written.
      if ( minorVersion > prod.minorVersion )
      {
         version = new Version( "SP" + String.valueOf( minorVersion - prod.minorVersion ) );
      }
      return version;
   }
   
   /**
    * Parses and gets the major/minor/build version from the given value.
    * @param value The value containing the version in the form of a string containing version numbers separated by decimals.
    * @return An int array with the major version at index 0, minor at 1 and build at 2, or null if it can't be parsed.
    * @throws RegistryException
    */
   private int[] getSQLVersionFromKeyValue( IRegistryValue value ) throws RegistryException
   {
      // Three or four dot-separated parts are accepted, and only the first three are parsed.
      // "10.50.1600.1" gives {10, 50, 1600}, and the fourth part is never checked. "10.50" is
      // logged and gives null.
      String[] strVersions = value.getStringValue().split( "\\." );
      if ( strVersions.length < 3 || strVersions.length > 4 )
      {  
         m_logSink.log( 131072L, "Incorrect version format found." );
         return null;
      }
      try
      {
         int [] version = new int[ 3 ];
         for ( int i = 0; i < 3; i++ )
         {
            version[ i ] = Integer.parseInt( strVersions[ i ] );
         }
         
         return version;
      }
      catch ( NumberFormatException e )
      {
         m_logSink.log( 131072L, "Could not parse string to an integer: " + e.getLocalizedMessage());
         return null;
      }
   }
   
   /**
    * Gets the registry keys holding product and version information. Versions newer than 2005 get an
    * instance key per version (2008 R2 also by its minor version), followed by the MSSQL.1 and MSSQL.2 setup keys.
    * @return A list of {@link IRegistryKey} containing the requested registry keys.
    */
   private List< IRegistryKey > getRegistryKeys()
   {
      List< IRegistryKey > keys = new ArrayList< IRegistryKey >();
      
      // Only majors above 2005's get instance keys, all for the default MSSQLSERVER instance. 2008
      // R2 is the one whose folder carries its minor: it gets "MSSQL10_50.MSSQLSERVER", while 2008
      // gets "MSSQL10.MSSQLSERVER".
      for ( MSSQL mssql : MSSQL.values() )
      {
         if ( mssql.majorVersion > MSSQL.SQL2k5.majorVersion )
         {
            String key;
            if ( mssql.minorVersion == MSSQL.SQL2k8R2.minorVersion && mssql.majorVersion == MSSQL.SQL2k8R2.majorVersion )
            {
               key = String.format( "%s\\MSSQL%d_%d.MSSQLSERVER\\%s", PARENT_KEY, mssql.majorVersion, mssql.minorVersion, SUB_KEY );
            }
            else
            {
               key = String.format( "%s\\MSSQL%d.MSSQLSERVER\\%s", PARENT_KEY, mssql.majorVersion, SUB_KEY );
            }
            keys.add( RegistryUtils.parseRegistryKey( key ) );
         }
      }
      // The MSSQL.1 and MSSQL.2 Setup keys are checked after all the versioned ones.
      keys.add( RegistryUtils.parseRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL.1\\Setup"));
      keys.add( RegistryUtils.parseRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL.2\\Setup"));

      return keys;
   }

   /**
    * Enum to keep track of major and minor versions of microsoft SQL servers.
    */
   private enum MSSQL
   {
      SQL2k16( "SQL Server 2016", 13, 0 ),
      SQL2k14( "SQL Server 2014", 12, 0 ),
      SQL2k12( "SQL Server 2012", 11, 0 ),
      SQL2k8R2( "SQL Server 2008 R2", 10, 50 ), // 2008 and 2008 R2 share a major version and are told apart by the minor version.
      SQL2k8( "SQL Server 2008", 10, 0 ),
      SQL2k5( "SQL Server 2005", 9, 0 ),
      SQL2k( "SQL Server 2000", 8, 0 ),
      SQL7( "SQL Server", 7, 0 );
      
      MSSQL( String productName, int majorVersion, int minorVersion )
      {
         this.productName = productName;
         this.majorVersion = majorVersion;
         this.minorVersion = minorVersion;
      }
      
      /**
       * Finds the sql enum using the major version.
       * @param majorVersion The major version to use in the search.
       * @param minorVersion The minor version to use in the reverse search for a minor version case.
       * @return The SQL enum if it's found, null otherwise.
       */
      public static MSSQL getSQLEnum( int majorVersion, int minorVersion )
      {
         // The two 2008 checks do not depend on the loop variable, so for major 10 the minor alone
         // decides. A minor of 50 or more gives 2008 R2, and 0 to 49 gives 2008. A negative minor
         // falls through to the last major-10 entry in declaration order, which is 2008. Any other
         // major matches its single entry, and an unknown major, e.g. 6, returns null.
         MSSQL entry = null;
         for ( MSSQL e : MSSQL.values() )
         {
            // Check for minor version for 2008 & 2008 R2.
            if ( majorVersion == SQL2k8R2.majorVersion && minorVersion >= SQL2k8R2.minorVersion )
            {
               entry = SQL2k8R2;
            }
            else if ( majorVersion == SQL2k8.majorVersion && minorVersion < SQL2k8R2.minorVersion && minorVersion >= SQL2k8.minorVersion )
            {
               entry = SQL2k8;
            }
            else if ( e.majorVersion == majorVersion )
            {
               entry = e;
            }
         }
         return entry;
      }
      
      final String productName;
      final int majorVersion;
      final int minorVersion;
   }
   
   /**
    * Older locations for the default instance and a SQLEXPRESS instance. Only the build-number
    * pass reads them.
    */
   private static final IRegistryKey[] OLD_KEYS = 
   {
      RegistryUtils.parseRegistryKey( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\MSSQLServer\\MSSQLServer\\CurrentVersion" ),
      RegistryUtils.parseRegistryKey( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\SQLEXPRESS\\MSSQLServer\\CurrentVersion" ),
   };
      
   private static final String PARENT_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server";
   private static final String SUB_KEY = "Setup\\SQL_Engine_Core_Inst";
   private static final String VERSION_VALUE = "Version";
   private static final String PATCH_LEVEL_VALUE = "PatchLevel";
   private static final String CURRENT_VERSION_VALUE = "CurrentVersion";
   
   /**
    * Property name under which the raw PatchLevel string is saved.
    */
   public static final String MSSQL_PATCHLEVEL_KEY = "patchLevel";
   /**
    * Indices into the array returned by getSQLVersionFromKeyValue.
    */
   private static final int MAJOR_VERSION = 0, MINOR_VERSION = 1, BUILD_NUMBER = 2;
   
   private final IWindowsRegistryService m_regService;
   private final INetworkNode m_node;
   private final String m_source;
   private final ILogSink m_logSink;
   private final IDataCollector m_collector;
   
}
