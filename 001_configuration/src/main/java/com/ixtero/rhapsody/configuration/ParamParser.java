/*
 * Turns a configuration value held as text into a typed object chosen by a type name.
 * parseTypedParam walks one if-else chain that compares the type name both to entries of the
 * STRINGS table and to Java class names, then parses numbers through the wrapper decode or valueOf
 * methods, builds ConfigurationImpl, or passes list types to ConfigurationParser.decodeObject with
 * the two older list parsers as fallback. Any other type name is loaded by reflection and built
 * from its String constructor. STRINGS is filled once in the static initializer and shared by
 * every lookup and error message, and reflection failures are rethrown as ConfigurationException.
 */
package com.ixtero.rhapsody.configuration;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

final public class ParamParser {

    private static final String[] STRINGS;

    static {
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // STRINGS keeps the order of the literal array, so each index used in parseTypedParam
        // depends on that order.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /*
     * Strings are stored XOR-masked with a five value key.
     */
    private static String decode(final String encoded) {
        // Each character is XORed with one of five keys picked by its position mod 5, so the
        // character at index 7 uses the case 2 key; the result is interned so equal strings share
        // one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private ParamParser() {
    }

    /**
     * Parse an construct a parameter. No error checking is provided to make sure that
     * the string AND the parameter are valid.
     *
     * @param type  Java Class name of the parameter
     * @param param  string representation of the object to construct.
     *
     * @return Object representation of param
     *
     * @throws ConfigurationException    Unable to construct class
     */
    public static Object parseTypedParam(final String type, final String param)
	throws ConfigurationException {
        try {
            // The null checks come first so that no later branch calls a method on a null type or
            // param; a null param is returned as null whatever the type.
            if ((param == null) || (type == null) || type.equalsIgnoreCase(STRINGS[16])) {
                return param;
            }
            else if (type.equals(String.class.getName())) {
                return param;
            }
            else if (type.equals(STRINGS[17]) || type.equals(Integer.class.getName())) {
                // Integer.decode also accepts radix prefixes, so "0x1F" gives 31 and "010" gives
                // 8; NumberFormatException is not among the caught exceptions and reaches the
                // caller as is.
                return Integer.decode(param);
            }
            else if (type.equals(STRINGS[14]) || type.equals(Boolean.class.getName())) {
                // Only "true", in any case, gives true; any other text such as "yes" gives false
                // without an error.
                return Boolean.valueOf(param);
            }
            else if (type.equals(STRINGS[10]) || type.equals(Class.class.getName())) {
                return Class.forName(param);
            }
            else if (type.equals(STRINGS[6]) || type.equals(Double.class.getName())) {
                return Double.valueOf(param);
            }
            // Character
            else if (type.equals(STRINGS[9]) || type.equals(Character.class.getName())) {
                // Exactly one character is required, so "" or "ab" raises ConfigurationException;
                // the char is autoboxed to Character.
                if (param.length() == 1) {
                    return param.charAt(0);
                }
                else {
                    throw new ConfigurationException(STRINGS[13]);
                }
            }
            else if (type.equals(STRINGS[12]) || type.equals(Float.class.getName())) {
                return Float.valueOf(param);
            }
            // Long.
            else if (type.equals(STRINGS[8]) || type.equals(Long.class.getName())) {
                return Long.decode(param);
            }
            else if (type.equals(STRINGS[1]) || type.equals(Byte.class.getName())) {
                // Byte.decode rejects values outside -128..127, so "0x80", which is 128, throws
                // NumberFormatException.
                return Byte.decode(param);
            }
            else if (type.equals(STRINGS[7]) || type.equals(Short.class.getName())) {
                return Short.decode(param);
            }
            else if (type.equals(STRINGS[3]) ||
                     type.equals(ConfigurationImpl.class.getName())) {
	            return new ConfigurationImpl(param);
            }
            else {
                // Encoded lists; values that fail to decode fall back to the older list formats.
                if (type.equals(STRINGS[2])
                    || type.equals(STRINGS[4])) {
                    // The current decoder is tried first, and any Exception sends the value to the
                    // flat list parser for STRINGS[2] or to the two-dimensional parser for
                    // STRINGS[4].
                    try {
                        return ConfigurationParser.decodeObject(param);
                    }
                    catch (Exception e) {
                        if (type.equals(STRINGS[2])) {
                            return oldParseParamList(param);
                        }
                        return oldParseParam2DList(param);
                    }
                }
                else if (type.equals(STRINGS[11])) {
                    // This list type has no fallback, so decoding errors are not caught here.
                    return ConfigurationParser.decodeObject(param);
                }
                // Any other class is built through its String constructor.
                return Class.forName(type).getConstructor(Constant.CLASS_STRING_ARRAY).newInstance(new Object[] {param});
            }
        }
        catch (ClassNotFoundException e) {
            // Every reflection failure builds the same message from param and type and keeps the
            // original exception as the cause.
            throw new ConfigurationException(STRINGS[5]
                                             + param + STRINGS[15] + type
                                             + STRINGS[0], e);
        }
        catch (InstantiationException e) {
            throw new ConfigurationException(STRINGS[5]
                                             + param + STRINGS[15] + type
                                             + STRINGS[0], e);
        }
        catch (NoSuchMethodException e) {
            throw new ConfigurationException(STRINGS[5]
                                             + param + STRINGS[15] + type
                                             + STRINGS[0], e);
        }
        catch (IllegalAccessException e) {
            throw new ConfigurationException(STRINGS[5]
                                             + param + STRINGS[15] + type
                                             + STRINGS[0], e);
        }
        catch (InvocationTargetException e) {
            throw new ConfigurationException(STRINGS[5]
                                             + param + STRINGS[15] + type
                                             + STRINGS[0], e);
        }
    }

    /*
     * Split a comma separated string into a list of strings.
     */
    private static Object oldParseParamList(final String param) {
        // Cuts at the last comma on each pass and inserts the tail at the front, so order is kept:
        // "a,b,c" gives c, then b, then a at the front, so [a, b, c]; "a,,b" keeps an empty middle
        // item, giving [a, "", b].
        List<String> params = new ArrayList<String>();
        String working = param;
        int index = working.lastIndexOf(',');
        // A comma at position 0 ends the loop, so ",a" comes back as the single item ",a".
        while (index > 0) {
            if (index < (working.length())) {
                params.add(0, working.substring(index + 1));
            }
            working = working.substring(0, index);
            index = working.lastIndexOf(',');
        }
        // An empty input or an empty leading piece adds nothing, so "" gives an empty list.
        if (working.length() > 0) {
            params.add(0, working);
        }
        return params;
    }

    private static Object oldParseParam2DList(final String param)
    throws ConfigurationException {
        // '{' starts a row, ',' ends a field and '}' ends the last field and the row, so
        // "{a,b}{c}" gives [[a, b], [c]].
        List<List<String>> list = new ArrayList<List<String>>();
        char[] buf = param.toCharArray();
        int start = 0;
        List<String> row = new ArrayList<String>();
        for (int i = 0; i < buf.length; i++) {
            switch (buf[i]) {
                case '{':
                    start = i + 1;
                    break;
                case '}':
	            row.add(new String(buf, start, i - start));
	            list.add(row);
	            row = new ArrayList<String>();
	                /*
	                 * If there is any more data after the end element and the next
	                 * element isn't another row, throw a ConfigurationException.
	                 */
	            if (((i + 1) < buf.length)
	            && (buf[i + 1] != '{')) {
	                // Anything but '{' right after '}' is rejected, so "{a},{b}" and "{a}x" both
	                // throw.
	                throw new ConfigurationException(STRINGS[18]);
	            }
	            break;
                case ',':
                    row.add(new String(buf, start, i - start));
                    start = i + 1;
                    break;
            }

        }
        /*
         * A trailing row without a closing bracket is still added.
         */
        if (buf.length > 0 && buf[buf.length - 1] != '}') {
            row.add(new String(buf, start, buf.length - start));
            list.add(row);
        }
        return list;
    }

	/**
	 * Holds the parameter-type list for getConstructor: a single String.
	 */
	private interface Constant {
        Class[] CLASS_STRING_ARRAY = new Class[] {String.class};
	}
}
