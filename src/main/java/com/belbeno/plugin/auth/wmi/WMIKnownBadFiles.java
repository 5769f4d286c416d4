package com.belbeno.plugin.auth.wmi;

import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.log.ILogSink;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Process-wide holder of the regex patterns read from the pattern attribute of each
 * /WMIKnownBadFiles/badfile element.
 */
public class WMIKnownBadFiles {
	private final static String ms_xpathBadfiles = "/WMIKnownBadFiles/badfile";
	
	private static WMIKnownBadFiles ms_instance = null;
  
  private final List<Pattern> m_regex = new ArrayList<Pattern>(20);
	
  /**
   * These describe the file the current instance was built from and are compared on each load
   * request.
   */
  private static long ms_regexFileLastModified;
  private static long ms_regexFileLength;
	
	/**
	 * @return the instance
	 */
	public synchronized static WMIKnownBadFiles getInstance() {
		// Null until one of the loading overloads has run.
		return ms_instance;
	}

	/**
	 * @param regexFile file containing regular expressions
	 * @param logSink log message to send logs to
	 * @return the instance
	 */
	public synchronized static WMIKnownBadFiles getInstance(File regexFile, ILogSink logSink) {
	  // Easy way to check if file has changed is to check the size of the file and the last modified value.
		if (ms_instance == null || regexFile.length() != ms_regexFileLength || regexFile.lastModified() != ms_regexFileLastModified) {
		  // A missing file reports length 0 and lastModified 0, so the empty instance built for it
		  // stays cached until the file appears.
		  ms_regexFileLastModified = regexFile.lastModified();
		  ms_regexFileLength = regexFile.length();
		  // Callers already holding the old instance keep its old patterns.
		  ms_instance = new WMIKnownBadFiles(regexFile, logSink);
		}
		return ms_instance;
	}

	/**
	 * @param regexFile file containing regular expressions
	 * @return the instance
	 */
	public synchronized static WMIKnownBadFiles getInstance(File regexFile) {
		return getInstance(regexFile, null);
	}
	
	/**
	 * @param file to check
	 * @return true if the file could give us bad results
	 */
	public boolean isBadFile(String file) {
	  // Lowercases, collapses doubled backslashes and drops a three-character drive prefix, e.g.
	  // "C:\\Windows\\x.dll" becomes "windows\x.dll"; names shorter than three characters throw
	  // StringIndexOutOfBoundsException.
	  file = file.toLowerCase().replace("\\\\", "\\").substring(3);
		
		// Check if the file is in Program Files or Windows
		if (file.startsWith("program files\\") || file.startsWith("program files (x86)\\") || file.startsWith("windows\\") || file.startsWith("winnt\\")) {
  		 // Remove first directory (program files or windows)
  		file = file.substring(file.indexOf("\\") + 1);

  		// Each pattern must match the whole path left after the top folder, e.g.
  		// "system32\foo.dll".
  		for (Pattern pat : m_regex) {
  			Matcher mat = pat.matcher(file);

  			if (mat.matches())
  				return true;
  		}
  		return false;
		}
		// Files outside Program Files, Windows or WINNT are never reported as bad.
		return false;
	}
	
	/**
	 * Only the first matching rule below applies; an empty result throws
	 * UndefinedFileVersionException.
	 */
	public static String normalizeFileVersionString(String originalVersion, String filename) throws UndefinedFileVersionException {
		String normalizedVersion = "";
		
		// Spaces(" ") signify the start of extra information (example Service Pack x)
		// Strip off that information for now so we can normalize at a more global level.
		int indexOfSpaceCharacter = originalVersion.indexOf(' ');
		if (indexOfSpaceCharacter != -1)
			normalizedVersion = originalVersion.substring(0, indexOfSpaceCharacter);
		else
			normalizedVersion = originalVersion;

		// "6,0,2900,2180" becomes "6.0.2900.2180".
		normalizedVersion = normalizedVersion.replace(",", ".");

		// A version that starts with a space also ends up empty here.
		if (normalizedVersion.length() == 0)
			throw new UndefinedFileVersionException(filename);

		String[] versionSplit = normalizedVersion.split("\\.");
		String[] arrayToJoin = null;

		if (versionSplit.length == 3 && versionSplit[1].equals("01")) { //filters "0.01.3" but keeps "2.0.3"
			arrayToJoin = new String[]{versionSplit[0], "1", "0", versionSplit[2]}; // "x.01.y" -> "x.1.0.y"
		}
		else if (versionSplit.length == 3 && (filename.endsWith("messenger\\msgsc.dll") || filename.endsWith("messenger\\msmsgs.exe"))) {
			// Messenger files: "4.7.3001" becomes "4.7.0.3001".
			arrayToJoin = new String[]{versionSplit[0], versionSplit[1], "0", versionSplit[2]};
		}
		else if (versionSplit.length == 1 && normalizedVersion.matches("99(0\\d{1,2}){3}")) {
			// Zero-separated parts after "99" become dotted parts of a "199x" version
			normalizedVersion = normalizedVersion.replace("000", "Z.Z").replace("00", ".Z");
			// "99050102" becomes "1999.5.1.2"; this result skips padding and zero collapsing.
			normalizedVersion = "19" + normalizedVersion.replace("0", ".").replace("Z", "0");
		}
		else if (versionSplit.length == 1 && normalizedVersion.matches("20\\d{8}")) { // "20yymmddnn" -> "20yy.mm.dd.nn"
			// "2008010200" ends as "2008.01.02.0" after the zero collapse below.
			arrayToJoin = new String[]{versionSplit[0].substring(0, 4), versionSplit[0].substring(4, 6), versionSplit[0].substring(6, 8), versionSplit[0].substring(8, 10)};
		}
		else if (filename.endsWith("\\vbe6.dll") && versionSplit.length == 3 && versionSplit[2].matches("\\d{4}")) {
			arrayToJoin = new String[]{versionSplit[0], versionSplit[1], versionSplit[2].substring(0, 2), versionSplit[2].substring(2, 4)};
		}
		else if (filename.endsWith("\\iedkcs32.dll") && versionSplit.length == 4 && versionSplit[0].matches("[56]")) {
			// "5.0.2919.6307" becomes "15.0.2919.6307".
			arrayToJoin = new String[]{"1" + versionSplit[0], versionSplit[1], versionSplit[2], versionSplit[3]};
		}
		else if (filename.matches(".*\\\\mfc40u?\\.dll$") && versionSplit.length == 3 && versionSplit[0].equals("4") && versionSplit[1].equals("1")) {
			// "4.1.6140" becomes "4.1.0.6140".
			arrayToJoin = new String[]{versionSplit[0], versionSplit[1], "0", versionSplit[2]};
		}
		else if (filename.matches(".*\\\\mfc42u?\\.dll$") && versionSplit.length == 4 && versionSplit[0].equals("6") && versionSplit[1].equals("50")) {
			arrayToJoin = new String[]{versionSplit[0], "5", versionSplit[2], versionSplit[3]}; // 6.50.Binversion.SvcPack -> 6.5.Binversion.SvcPack
		}
		else if (versionSplit.length < 4) { // shorter bin version n.n => n.n.0.0 or n.n.n => n.n.n.0
			arrayToJoin = Arrays.copyOf(versionSplit, 4);
			Arrays.fill(arrayToJoin, versionSplit.length, 4, "0");
		}
		
		// Null for versions of four or more parts that no rule matched, and for the 199x rule;
		// those are returned unchanged.
		if (arrayToJoin != null) {
			for (int i=0; i < arrayToJoin.length; i++)
				if (arrayToJoin[i].matches("^0{2,}")) // all-zero parts such as 00 or 0000 are normalized to 0
					arrayToJoin[i] = "0";
			normalizedVersion = StringUtils.join(arrayToJoin, ".");
		}
		
		return normalizedVersion;
	}

	/**
	 * Load failures are only logged and leave the pattern list empty, so isBadFile then returns
	 * false for every file.
	 */
	protected WMIKnownBadFiles(File regexFile, ILogSink logSink) {
		try (FileReader wkbf = new FileReader(regexFile)) {
		    XPath xpath = XPathFactory.newInstance().newXPath();
		    
		    InputSource source = new InputSource(wkbf);
		    // Parse without resolving external entities or DTDs
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    factory.setXIncludeAware(false);
		    factory.setExpandEntityReferences(false);
		    Document document = factory.newDocumentBuilder().parse(source);
		    NodeList patternElements = (NodeList) xpath.evaluate(ms_xpathBadfiles, document, XPathConstants.NODESET);
		    for (int patternN = 0; patternN < patternElements.getLength(); patternN++) {
		    	Element patternElement = (Element) patternElements.item(patternN);
		    	String patternText = patternElement.getAttribute("pattern");
		        // Compiled without flags, so matching is case-sensitive; because paths are
		        // lowercased first, patterns must be lowercase with backslashes escaped. An
		        // invalid pattern throws PatternSyntaxException, which is not caught here.
		        Pattern pattern = Pattern.compile(patternText);
		        m_regex.add(pattern);
		    }
		} catch (FileNotFoundException e) {
		    log(logSink, "Failed to load WMI known bad files from " + regexFile.getAbsolutePath());
		} catch (XPathExpressionException e) {
		    log(logSink, "XPath to find WMI known bad file patterns failed: " + e.getMessage());
		} catch (ParserConfigurationException | SAXException | IOException e) {
		    log(logSink, "XPath to find WMI known bad file patterns failed: " + e.getMessage());
		}
	}
	private void log(ILogSink logSink, String msg) {
	  // With a null sink, messages are dropped.
	  if (logSink != null)
		  logSink.log(msg);
	}
}
