/*
 * Holds an explicit list of tracked message names on top of the inherited tracked-message
 * settings, and renders both the list and those settings in toString.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.ExplicitTrackedMessageConfiguration;

import java.util.Collections;
import java.util.List;

public class BaseExplicitTrackedMessageConfiguration
	extends BaseTrackedMessageConfiguration
	implements ExplicitTrackedMessageConfiguration
{
	/**
	 * Starts as an immutable empty list so getTrackedMessages never returns null, even before any
	 * setter call.
	 */
	private List<String> trackedMessages = Collections.emptyList();

	@Override
	public void setTrackedMessages(List<String> trackedMessages)
	{
		if (trackedMessages == null)
		{
			this.trackedMessages = Collections.emptyList();
		}
		else
		{
			// Stores a read-only view, not a copy: later changes to the caller's list still show
			// through, and writes through the getter's result throw UnsupportedOperationException.
			this.trackedMessages = Collections.unmodifiableList(trackedMessages);
		}
	}
	
	@Override
	public List<String> getTrackedMessages()
	{
		return trackedMessages;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(strings[3]).append(getTrackedMessages());
		buffer.append(strings[2]).append(getMessageControlIdFields());
		buffer.append(strings[0]).append(isAcceptAnyResponseMessage());
		buffer.append(strings[1]).append(getValidResponseMessages()).append("");
		return buffer.toString();
	}

	/**
	 * Static, so these labels are built once at class load, before toString can run on any
	 * instance.
	 */
	private static final String[] strings = {
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	// Reverses the XOR encoding applied to the stored label strings
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length)
		{
			int mask;
			switch (index % 5)
			{
				case 0:  mask = 125; break;
				case 1:  mask = 61;  break;
				case 2:  mask = 29;  break;
				case 3:  mask = 86;  break;
				default: mask = 80;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		return new String(chars).intern();
	}
}
