/*
 * Reads a file from a readable filesystem into memory, parses it as XML and returns the value of a
 * named attribute on the first element, in depth-first document order, that has a matching local
 * name and a non-empty value.
 */
package com.belbeno.plugin.auth.windows.windows10;

import com.mchange.v1.io.InputStreamUtils;
import com.belbeno.io.IFile;
import com.belbeno.io.IReadableFileSystem;
import com.belbeno.log.ILogSink;
import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.XMLStreamReaderHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

public final class Windows10AppManifestReader {
	
	
	/**
	 * The whole file is buffered before parsing; IO and XML errors propagate to the caller, and
	 * the stream is closed either way.
	 */
	public static String  getAttributeFromManifest(final String filePath, final String elementTag, final String attributeName, final IReadableFileSystem filesystem, final ILogSink scanlog) throws IOException, XMLStreamException {
		InputStream input = null;
        String attrValue = null;
        try{
        		final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final IFile file = filesystem.getFileIdentifier(null, filePath);
			filesystem.getFile(file, out);
            input = new ByteArrayInputStream(out.toByteArray());
            final XMLStreamReaderHelper streamReader  = new XMLStreamReaderHelper(input);
            attrValue = getAttributeValue(streamReader, attributeName, elementTag);
        } finally {
            InputStreamUtils.attemptClose(input);
        }
        return attrValue;
	}
	
	/**
	 * Walks children, then siblings; a matching element's own children are not searched, and with
	 * no non-empty match the result is null or an empty string.
	 */
	static String getAttributeValue(XMLStreamReaderHelper streamReader, String attributeName, String elementTag) throws XMLStreamException {
		 String value = null;
		 if (streamReader.getNextChildElement()){
			do {
		        final String elementName = streamReader.getLocalName();
		        if (elementTag.equals(elementName)) {
		            value = streamReader.getElementAttribute(attributeName, "", Converters.TO_STRING);
		        } else{
		        	value = getAttributeValue(streamReader,  attributeName, elementTag);
		        }
		        // Returns as soon as a non-empty value turns up, so later siblings are skipped.
		        if(value != null && value.length() > 0) return value;
			 } while (streamReader.getNextSiblingElement());
		 }
		return value;
	}
	
	
	
	private Windows10AppManifestReader() {
		// Prevent instantiation
	}
}
