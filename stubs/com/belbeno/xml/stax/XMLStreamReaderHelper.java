// Stand-in for the scan engine's element-by-element StAX navigation helper.
package com.belbeno.xml.stax;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLStreamReaderHelper
{
	private final XMLStreamReader m_reader;

	/** The cursor starts before the root element. */
	public XMLStreamReaderHelper(InputStream in) throws XMLStreamException
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		m_reader = factory.createXMLStreamReader(in);
	}

	public String getLocalName()
	{
		return m_reader.getLocalName();
	}

	/** The attribute of the current element, or the default when it is absent. */
	public <T> T getElementAttribute(String name, T defaultValue, Converters.Converter<T> converter)
	{
		String text = m_reader.getAttributeValue(null, name);
		return text == null ? defaultValue : converter.convert(text);
	}

	/**
	 * Moves to the first child element of the current element (to the root at the start); false,
	 * with the cursor at the end of the current element, when it has none.
	 */
	public boolean getNextChildElement() throws XMLStreamException
	{
		return nextElement();
	}

	/** Skips the rest of the current element and moves to its next sibling; false at the parent's end. */
	public boolean getNextSiblingElement() throws XMLStreamException
	{
		if (m_reader.isStartElement())
		{
			for (int depth = 1; depth > 0; )
			{
				int event = m_reader.next();
				if (event == XMLStreamReader.START_ELEMENT)
					depth++;
				else if (event == XMLStreamReader.END_ELEMENT)
					depth--;
			}
		}
		return nextElement();
	}

	private boolean nextElement() throws XMLStreamException
	{
		while (m_reader.hasNext())
		{
			int event = m_reader.next();
			if (event == XMLStreamReader.START_ELEMENT)
				return true;
			if (event == XMLStreamReader.END_ELEMENT)
				return false;
		}
		return false;
	}
}
