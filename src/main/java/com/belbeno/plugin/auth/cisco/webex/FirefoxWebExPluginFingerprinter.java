/*
 * Finds the Cisco WebEx Firefox plugin version for one user's home folder and reports it as a
 * software fingerprint. findProfiles reads profiles.ini from two possible Firefox data folders and
 * builds a list of profile paths. assertFingerprint then reads each profile's pluginreg.dat, scans
 * it for the plugin container version line, and hands any version it finds to the collector. Each
 * file is read fully into memory through the readable file system before parsing. I/O failures are
 * logged per folder or per profile, so one failing file does not stop the others.
 */
package com.belbeno.plugin.auth.cisco.webex;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IFile;
import com.belbeno.io.IReadableFileSystem;
import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class FirefoxWebExPluginFingerprinter {

    private final INetworkNode m_node;
    private final IReadableFileSystem m_fsRead;
    private final IDataCollector m_collector;
    private final ILogSink m_log;
    private final String m_source;

    public FirefoxWebExPluginFingerprinter(INetworkNode node, IReadableFileSystem fsread, IDataCollector dataCollector, ILogSink logSink, String source) {
        m_collector = Objects.requireNonNull(dataCollector, "dataCollector can't be null.");
        m_fsRead = Objects.requireNonNull(fsread, "fsread can't be null.");
        m_log = Objects.requireNonNull(logSink, "logSink can't be null.");
        m_node = Objects.requireNonNull(node, "node can't be null.");
        m_source = Objects.requireNonNull(source, "source can't be null.");
    }

    public void assertFingerprint(String userPath) {
        List<String> profileFolders = findProfiles(userPath);

        // Each profile has its own try block, so an unreadable pluginreg.dat is logged and the
        // loop moves on to the next profile; a profile with no matching line reports nothing.
        for (String profile :profileFolders) {
            try (LineInputStream in = fileToInStream(profile + FF_PLUGREG)) {
                if (in != null) {
                    String version = searchRegFileForVersion(in);

                    if (version != null) {
                        assertVersion(version);
                    }
                }
            } catch (IOException e) {
                m_log.log(1048576L,
                        "Error when trying to fingerprinting WebEx: "
                                + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Builds a fingerprint with confidence 1.0 and fixed vendor and product strings, so only the
     * version varies; for example, a captured "105" becomes new Version("105").
     */
    private void assertVersion(String version) {
        SoftwareFingerprint fp = new SoftwareFingerprint(1.0d, "Cisco", "Internet Client",
                "Cisco WebEx", "WebEx Browser Extension for Firefox",
                new Version(version));

        m_collector.saveSoftwareFingerprint(m_node, fp, m_source, m_log);
    }

    private String searchRegFileForVersion(final LineInputStream in) throws IOException {
        String line;
        String version = null;

        // Only the first match counts: once version is set the loop ends, so later version lines
        // in the same file are ignored, and null is returned if the file ends without a match.
        while ((line = in.readLine()) != null && version == null) {
            Matcher match = ms_fpPattern.matcher(line);
            if (match.find()) {
                version = match.group(1);
            }
        }

        return version;
    }

    private List<String> findProfiles(String userPath) {
        List<String> paths = new ArrayList<>();
        // Both the newer AppData\Roaming layout and the older Application Data layout are tried,
        // and profiles found under either one go into the same list.
        String[] folders =  {userPath + FF_PATH, userPath + FF_XP_PATH};

        for (String firefoxFolder : folders) {
            try (LineInputStream in = fileToInStream(firefoxFolder + FF_PROFILE)) {
                if (in != null) {
                    parseProfiles(paths, in, firefoxFolder);
                }
            } catch (IOException e) {
                m_log.log(1048576L,
                        "Error when accessing " + firefoxFolder + FF_PROFILE + ": "
                                + e.getLocalizedMessage());
            }
        }

        return paths;
    }

    /**
     * Copies the whole file into a byte buffer and wraps it for line reading; the file is looked
     * up with a null parent identifier and the full path fp.
     */
    private LineInputStream fileToInStream(String fp) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            IFile f = m_fsRead.getFileIdentifier(null, fp);
            m_fsRead.getFile(f, out);

            return new LineInputStream(new ByteArrayInputStream(out.toByteArray()));
        }
    }

    private void parseProfiles(List<String> paths, LineInputStream in, String root) throws IOException {
        String line;
        // isRelative starts as true. Once an IsRelative= line sets it, it applies to every Path=
        // line after it until the next IsRelative= line.
        boolean isRelative = true;

        while ( (line = in.readLine()) != null) {
            Matcher match = ms_relativePattern.matcher(line);
            if(match.find()) {
                isRelative = "1".equals(match.group(1));
                continue;
            }

            Matcher pathMatch = ms_pathPattern.matcher(line);
            if(pathMatch.find()) {
                // With IsRelative=1 and Path=Profiles/ab.default under root R, the entry becomes
                // R\Profiles\ab.default; with any other digit the Path value is kept exactly as
                // written.
                if (isRelative) {
                    paths.add(root + fixRelativePath(pathMatch.group(1)));
                } else {
                    paths.add(pathMatch.group(1));
                }
            }
        }
    }

    /**
     * Turns the forward slashes used in profiles.ini into backslashes and adds a leading
     * backslash, because root has no trailing separator.
     */
    private String fixRelativePath(String path) {
        return "\\" + StringUtils.replace(path, "/", "\\");
    }

    /**
     * Only the single digit after IsRelative= is captured, and only "1" marks a relative path.
     */
    private static final Pattern ms_relativePattern = Pattern.compile( "^IsRelative=(\\d)"); //$NON-NLS-1$
    private static final Pattern ms_pathPattern = Pattern.compile( "^Path=(.+$)"); //$NON-NLS-1$
    /**
     * find() is used, so this text may appear anywhere in a line; only the run of digits after
     * "Version " is captured.
     */
    private static final Pattern ms_fpPattern = Pattern.compile( "ActiveTouch General Plugin Container Version ([\\d]+)"); //$NON-NLS-1$
    private static final String FF_PATH = "\\AppData\\Roaming\\Mozilla\\Firefox";
    private static final String FF_XP_PATH = "\\Application Data\\Mozilla\\Firefox";
    private static final String FF_PLUGREG = "\\pluginreg.dat";
    private static final String FF_PROFILE = "\\profiles.ini";
}
