// Stand-in for the scan engine's attribute text converters used with XMLStreamReaderHelper.
package com.belbeno.xml.stax;

public final class Converters
{
	public interface Converter<T>
	{
		T convert(String text);
	}

	public static final Converter<String> TO_STRING = text -> text;

	private Converters()
	{
	}
}
