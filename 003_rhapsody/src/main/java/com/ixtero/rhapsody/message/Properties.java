/*
 * Packs a list of strings into one property value and unpacks it again. toPropertyValue wraps the
 * elements in the characters with codes 91 and 93 and joins them with SEPARATOR, after rewriting
 * each element with the SEPARATOR_REGEX and SEPARATOR_REPLACEMENT pair. toStringList splits on
 * unescaped SEPARATOR characters and turns ESCAPE_CHARACTER followed by SEPARATOR back into
 * SEPARATOR. addPropertyValue chains the two to append one element to a property.
 */
package com.ixtero.rhapsody.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Properties {

	private static final char SEPARATOR = (char) 44;
	private static final char ESCAPE_CHARACTER = (char) 92;

	/**
	 * Both strings are built once at class initialization by unscramble and serve as the pattern
	 * and the replacement for String.replaceAll.
	 */
	private static final String SEPARATOR_REGEX = unscramble("\u001a.");
	private static final String SEPARATOR_REPLACEMENT = unscramble("\u001a^8");

	private Properties() {
	}

	// XORs each character with a repeating five-value key
	private static String unscramble(final String value) {

		final char[] chars = value.toCharArray();

		for (int i = 0; i < chars.length; i++) {

			final int key;

			switch (i % 5) {
			case 0:
				key = 70;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 122;
				break;
			default:
				key = 101;
				break;
			}

			chars[i] = (char) (chars[i] ^ key);

		}

		return new String(chars).intern();

	}

	public static String toPropertyValue(final List<String> list) {

		// An empty list gives null rather than an empty pair of markers; toStringList maps null
		// back to an empty list.
		if (list.size() == 0) {

			return null;

		}

		final StringBuilder builder = new StringBuilder();
		builder.append((char) 91);

		final Iterator<String> iterator = list.iterator();

		while (iterator.hasNext()) {

			builder.append(escapeValue(iterator.next()));

			if (iterator.hasNext()) {

				builder.append(SEPARATOR);

			}

		}

		builder.append((char) 93);

		return builder.toString();

	}

	private static String escapeValue(final String value) {

		return value.replaceAll(SEPARATOR_REGEX, SEPARATOR_REPLACEMENT);

	}

	public static ArrayList<String> toStringList(final String value) {

		if (null == value || value.length() == 0) {

			return new ArrayList<String>();

		}

		final ArrayList<String> ret = new ArrayList<String>();
		final char[] chars = value.toCharArray();

		final StringBuilder builder = new StringBuilder();

		for (int i = 0; i < chars.length; i++) {

			final char ch = chars[i];

			// A marker is dropped only in the first or last position, so a value without markers
			// still parses.
			if (i == 0 && ch == 91) {

				continue;

			} else if (i == chars.length - 1 && ch == 93) {

				continue;

			} else if (ch == SEPARATOR) {

				ret.add(builder.toString());
				builder.setLength(0);
				continue;

			} else if (ch == ESCAPE_CHARACTER && i + 1 < chars.length && chars[i + 1] == SEPARATOR) {

				builder.append(SEPARATOR);
				i++;
				continue;

			}

			builder.append(ch);

		}

		// The last element is always added, so text with two unescaped separators yields three
		// elements, some possibly empty.
		ret.add(builder.toString());

		return ret;

	}

	public static void addPropertyValue(final Property property, final String value) {

		// A null value starts an empty list, so the first added value yields a one-element list.
		final ArrayList<String> list = toStringList(property.getValue());
		list.add(value);
		property.setValue(toPropertyValue(list));

	}

}
