/*
 * Exception for a property that cannot be written. Its message is assembled from three strings
 * prepared once by buildStrings at class load, with the property name placed between the third and
 * second and the first appended.
 */
package com.ixtero.rhapsody.configuration;

public final class ReadOnlyPropertyException extends ConfigurationException {

	private static final long serialVersionUID = 3619332342324233356L;
	private static final String[] strings = buildStrings();
	private static String[] buildStrings() {
		String[] strings = new String[3];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		return strings;
	}

	/*
	 * Strings are stored XOR-masked with a five value key.
	 */
	private static String decode(final String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 95;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 8;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
    /**
     *
     * @param propName property that is read-only.
     */
    public ReadOnlyPropertyException(final String propName) {
        // A null propName shows up as "null" through string concatenation.
        super(strings[2] + propName + strings[1] +
                strings[0]);
    }
}
