package com.belbeno.plugin.auth.mozilla;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IReadableFileSystem;
import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Builds and saves software fingerprints for Mozilla products. The product name is marked as ESR
 * when the display name or the install's channel-prefs.js says so. Each instance is bound to one
 * node, source and log sink.
 */
public class MozillaFingerprinter
{
   /**
    * Constructor.
    * @param node The {@link INetworkNode} which provides details about the node
    * the query is being performed against.
    * @param dataCollector The {@link IDataCollector} responsible for saving the data
    * to the scan session repository.
    * @param fileReadService The {@link IReadableFileSystem} used to access
    * the Mozilla product files.
    * @param source The data source file to associate all of the results with.
    * @param sink The {@link ILogSink} which provides a backchannel to the central
    * nexpose engine, for recording log messages that are tagged as to their
    * intended visibility.
    */
   public MozillaFingerprinter( INetworkNode node, IDataCollector dataCollector, IReadableFileSystem fileReadService, final String source, ILogSink sink )
   {
      // All collaborators are required, so a null fails here with NullPointerException rather than
      // during fingerprinting.
      m_node = Objects.requireNonNull( node, "node cannot be null." );
      m_dataCollector = Objects.requireNonNull( dataCollector, "dataCollector cannot be null." );
      m_service = Objects.requireNonNull( fileReadService, "service cannot be null." );
      m_source = Objects.requireNonNull( source, "source cannot be null." );
      m_sink = Objects.requireNonNull( sink, "sink cannot be null." );
   }

   /**
    * Constructs a fingerprint from the parameters provided.
    * @param displayName Name of the product, i.e. Mozilla Firefox 29.0.1 (x86 en-US))
    * @param version Version string, i.e. 29.0.1
    * @param installLocation Directory the product is installed in
    * @return true if the fingerprint was accepted by the data collector, false otherwise.
    */
   public boolean fingerprint( String displayName, final String version, String installLocation )
   {
      Objects.requireNonNull( displayName, "displayName cannot be null." );
      Objects.requireNonNull( version, "version cannot be null." );
      Objects.requireNonNull( installLocation, "installLocation cannot be null." );

      // Example: display name "Mozilla Firefox 31.0 ESR (x86 en-US)" with version "31.0" gives
      // product "Firefox ESR" and version 31.0.
      SoftwareFingerprint fp = new SoftwareFingerprint( 1.0, "Mozilla", "Internet Client", "Mozilla", sanitiseDisplayName( displayName, installLocation ), sanitiseVersion( version ) );
      return m_dataCollector.saveSoftwareFingerprint( m_node, fp, m_source, m_sink );
   }

   /**
    * Parses the friendly name of the product and returns just the product's name.
    * @param displayName The display name of the detected product
    * @param installLocation The location on disk on which the installation was detected
    * @return The product name of the detected product
    */
   private String sanitiseDisplayName( String displayName, String installLocation )
   {
      // Remove the "Mozilla" or "FrontMotion" prefix from the display name
      String product = displayName.replaceFirst( MOZILLA_NAME_PREFIX, "" );
      // Splice the display name - just want the product name, version comes from versionInfo method.
      product = product.split( MOZILLA_POSTFIX )[ 0 ];

      // The original display name is passed because product has already been cut to its first
      // word, which drops any " ESR " marker.
      if( isESRInstallation( displayName, product, installLocation ) )
      {
         product += ESR;
      }

      return product;
   }

   /**
    * Determines if the installation is an ESR version of the product, either from the display name
    * or from the update channel preferences. SeaMonkey is never treated as ESR.
    * @param displayName Display name of the product installed
    * @param product Name of the product installed
    * @param installLocation Location on disk where the product is detected
    * @return Boolean indicating if the installation is ESR
    */
   private boolean isESRInstallation( String displayName, String product, String installLocation )
   {
      boolean isESR = false;
      // Because of short-circuiting, channel-prefs.js is read only for non-SeaMonkey products
      // whose display name lacks " ESR " with a space on each side.
      if( !product.equals( SEAMONKEY ) && ( displayName.contains( ESR_POSTFIX ) || isESRChannelEnabled( installLocation )))
      {
         m_sink.log( 524288L, "ESR installation detected" );
         isESR = true;
      }
      return isESR;
   }

   /**
    * Determines if the installation uses the ESR update channel.
    * The channel-prefs.js file includes instructions for updaters, e.g.
    * pref("app.update.channel", "esr");
    * @param installLocation Location on disk where the product is detected
    * @return Boolean indicating whether the product is using ESR channel prefs
    */
   private boolean isESRChannelEnabled( String installLocation )
   {
      boolean enabled = false;
      try
      {
         // The relative path begins with a backslash, so installLocation is joined as given. A
         // trailing separator on it would double the backslash.
         String filePath = installLocation + RELATIVE_FILE_PATH;
         ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
         // The whole file is buffered in memory before its lines are scanned.
         m_service.getFile( m_service.getFileIdentifier( null, filePath ), fileContent );

         String line;
         LineInputStream in = new LineInputStream( new ByteArrayInputStream( fileContent.toByteArray() ) );
         while( ( line = in.readLine() ) != null )
         {
            // matches() needs the entire line to equal the pref call exactly. Extra whitespace,
            // single quotes or a trailing comment mean no match. The first match ends the scan.
            if( line.matches( ESR_CHANNEL_REGEX ) )
            {
               m_sink.log( 1048576L, "ESR channel is enabled" );
               enabled = true;
               break;
            }
         }
      }
      catch( IOException e )
      {
         // A read failure is logged and counts as not ESR, so the fingerprint is still saved.
         m_sink.log( 1048576L, null, "Failed to check channel-prefs.js file for ESR channel", e );
      }

      return enabled;
   }

   /**
    * Parses the version string and returns just the product's version.
    * @param version Version string, i.e. 29.0.1
    * @return Version component
    */
   private IVersion sanitiseVersion( final String version )
   {
      // Only the text before the first space is kept, e.g. "29.0.1 ESR" gives 29.0.1. A version
      // with no space passes whole, and one starting with a space gives an empty version.
      return new Version( version.split( MOZILLA_POSTFIX )[ 0 ] ); // Splice the version, isn't present in all strings.
   }

   /**
    * Not anchored: replaceFirst removes the first "Mozilla " or "FrontMotion " wherever it
    * appears. Names without either are kept as they are.
    */
   private static final String MOZILLA_NAME_PREFIX = "(?:Mozilla|FrontMotion)\\s";
   /*
   Post fix is a space to avoid cases where the string SeaMonkey would be part of the
   version extracted from the display name, e.g. Mozilla SeaMonkey 2.31.3 SeaMonkey's name is short
   enough that the SeaMonkey name could be considered the "version" and not the name.
    */
   private static final String MOZILLA_POSTFIX = " ";
   /**
    * ESR_POSTFIX is searched for inside the display name. ESR is what gets appended to the
    * product, e.g. "Firefox" becomes "Firefox ESR".
    */
   private static final String ESR_POSTFIX = " ESR ";
   private static final String ESR = " ESR";
   private static final String SEAMONKEY = "SeaMonkey";
   private static final String RELATIVE_FILE_PATH = "\\defaults\\pref\\channel-prefs.js";
   private static final String ESR_CHANNEL_REGEX = "pref\\(\"app\\.update\\.channel\", \"esr\"\\);";
   private final INetworkNode m_node;
   private final IDataCollector m_dataCollector;
   private final IReadableFileSystem m_service;
   private final String m_source;
   private final ILogSink m_sink;
}
