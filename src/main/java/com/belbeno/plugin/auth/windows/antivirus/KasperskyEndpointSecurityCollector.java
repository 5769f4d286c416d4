package com.belbeno.plugin.auth.windows.antivirus;

import com.belbeno.io.IReadableFileSystem;
import com.belbeno.io.LineInputStream;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kaspersky Endpoint Security (KES) release dates/definitions are stored in program data in an XML file.
 */
public final class KasperskyEndpointSecurityCollector {

    private static final String KASPERSKY_REG_KEY = "HKEY_LOCAL_MACHINE\\Software\\KasperskyLab\\protected";

    /**
     * Returns the last update timestamp for Kaspersky Endpoint Security (KES).
     * 
     * @param regSvc
     *            the registry service
     * @param fsSvc
     *            the file system service
     * @return the KES last updated timestamp value
     * @throws IllegalArgumentException
     *             if a parameter is null, the update file is not found or holds no update timestamp
     * @throws IOException
     *             if the xml file couldn't be read
     * @throws ParseException
     *             if the timestamp format could not be parsed
     */
    public static long getUpdateTimestamp(IWindowsRegistryService regSvc, IReadableFileSystem fsSvc)
            throws RegistryException, IOException, ParseException {
        // Both services are needed: the registry gives the data directory and the file system
        // reads the file under it.
        if (null == regSvc || null == fsSvc) {
            throw new IllegalArgumentException("Parameters must be not be null!");
        }

        // Null means no matching registry entry was found, which ends at the "not found" exception
        // below.
        String updateFile = getUpdateFilePath(regSvc);
        if (null != updateFile) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is copied into memory before any line is read.
            fsSvc.getFile(fsSvc.getFileIdentifier(null, updateFile), out);
            LineInputStream in = new LineInputStream(new ByteArrayInputStream(out.toByteArray()));

            String currentLine;
            Matcher timestampMatcher = PATTERN_TIMESTAMP.matcher("");
            // Lines are scanned in order and the first line holding a match wins. Later UpdateDate
            // entries are ignored.
            while ((currentLine = in.readLine()) != null) {
                timestampMatcher.reset(currentLine);
                if (timestampMatcher.matches()) {
                    // The pattern captures 8 digits, a space and 4 digits. The parse uses the JVM
                    // default time zone, and the result is epoch milliseconds. The shared format
                    // is not thread-safe, so one parse runs at a time.
                    synchronized (TIMESTAMP_FORMAT) {
                        return TIMESTAMP_FORMAT.parse(timestampMatcher.group(1)).getTime();
                    }
                }
            }
            throw new IllegalArgumentException("Failed to parse update timestamp from update file: " + updateFile);
        }

        throw new IllegalArgumentException("The Kaspersky Endpoint Security update file is not found on this system");
    }

    private KasperskyEndpointSecurityCollector() {

    }

    /**
     * Returns the DataRoot of the first existing base key with a subkey whose name starts with
     * "kes", plus the data file suffix. Returns null if no such key exists.
     */
    protected static String getUpdateFilePath(IWindowsRegistryService regSvc) throws RegistryException {

        for (IRegistryKey baseKey : RegistryUtils.getSoftwareKeys(KASPERSKY_REG_KEY)) {
            if (regSvc.doesKeyExist(baseKey)) {
                Iterator<String> subkeys = regSvc.getSubKeyNames(baseKey);
                while (subkeys.hasNext()) {
                    String keyName = subkeys.next();
                    // This check ignores case, using the default locale's lowercasing.
                    if (keyName.toLowerCase().startsWith("kes")) {
                        IRegistryKey subkey = RegistryUtils.parseRegistryKey(baseKey, keyName + "\\environment");
                        if (regSvc.doesValueExist(subkey, "DataRoot")) {
                            return regSvc.getValue(subkey, "DataRoot").getStringValue() + UPDATE_FILE_PATH;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * matches() must cover the whole line, so the leading and trailing .* let the attribute sit
     * anywhere in it.
     */
    private static final Pattern PATTERN_TIMESTAMP = Pattern.compile(".*UpdateDate=\\\"(\\d{8} \\d{4}).*");
    /**
     * kk is the hour in the range 1 to 24, not 0 to 23. No lenient setting is changed, so
     * out-of-range fields roll over instead of failing.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("ddMMyyyy kkmm");

    private static final String UPDATE_FILE_PATH = "\\Data\\u0607g.xml";

}
