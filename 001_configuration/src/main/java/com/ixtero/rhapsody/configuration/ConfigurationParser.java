/*
 * Converts values to and from a bracketed text form in which maps are written as {key=value,...},
 * collections as [item,...] and other values as escaped text, plus helpers for hex digits and for
 * backslash-escaped lists of strings. encodeObject recurses through encodeMap and
 * encodeCollection, prefixing each special character with '%'. decodeObject picks parseMap,
 * parseStringToCollection or decode by the outer brackets. The two parsers split only on top-level
 * commas by tracking bracket depth and skipping escaped characters, then send each piece back
 * through decodeObject. A three-entry string table, filled once by the static initializer,
 * supplies the byte-array encoding and the hex error message.
 */
package com.ixtero.rhapsody.configuration;

import com.ixtero.rhapsody.module.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Configuration Parser class.
 *
 * @ingroup Configuration
 */
public class ConfigurationParser {

    /**
     * Encode an object
     *
     * @param object The object to be encoded
     * @return encoded string
     */
    public static String encodeObject(Object object) {
        // Null encodes to the empty string, which decode turns back into null, so null survives a
        // round trip.
        if (object == null) {
            return "";
        } else if (object instanceof Map) {
            return encodeMap((Map) object);
        } else if (object instanceof Collection) {
            return encodeCollection((Collection) object);
        } else if (object instanceof byte[]) {
            // Every byte array encodes to the same table entry, so its contents never appear in
            // the output.
            return __s[2];
        } else if (object instanceof Configuration) {
            // Configuration values are emitted through toString without escaping, so special
            // characters in them are not protected.
            return object.toString();
        }

        // Scalars are escaped one character at a time: "a=b" becomes "a%=b", and "50%" becomes
        // "50%%".
        String text = object.toString();
        StringBuilder encodedString = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isSpecial(c)) {
                encodedString.append('%');
            }
            encodedString.append(c);
        }
        return encodedString.toString();
    }

    /**
     * Test to see if character is a special character that needs to be
     * escaped
     *
     * @param c The subject character
     * @return true if is special
     */
    private static boolean isSpecial(char c) {
        // These seven characters are the structural ones that the parsers below react to, so any
        // that stay unescaped would be misread as separators or brackets.
        return c == '[' ||
                c == ']' ||
                c == '{' ||
                c == '}' ||
                c == '=' ||
                c == '%' ||
                c == ',';
    }

    /**
     * Encode Map
     *
     * @param map subject map
     * @return encoded string
     */
    private static String encodeMap(Map map) {
        // Entries appear in the map's iteration order, each as escaped key '=' encoded value, so
        // {a=1, b=[x,y]} gives "{a=1,b=[x,y]}".
        StringBuilder encodedString = new StringBuilder();
        encodedString.append('{');
        for (Iterator<Map.Entry> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = it.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            encodedString.append(encodeObject(key));
            encodedString.append('=');
            encodedString.append(encodeObject(value));
            // The comma goes only between entries, so an empty map encodes as "{}".
            if (it.hasNext()) {
                encodedString.append(',');
            }
        }
        encodedString.append('}');
        return encodedString.toString();
    }

    /**
     * Encode collection
     *
     * @param col subject collection
     * @return encoded string
     */
    private static String encodeCollection(Collection col) {
        // Elements are encoded recursively and joined by commas, so an empty collection gives "[]"
        // and a null element gives an empty slot, as in "[a,]".
        StringBuilder encodedString = new StringBuilder();
        encodedString.append('[');
        for (Iterator it = col.iterator(); it.hasNext(); ) {
            Object value = it.next();
            encodedString.append(encodeObject(value));
            if (it.hasNext()) {
                encodedString.append(',');
            }
        }
        encodedString.append(']');
        return encodedString.toString();
    }

    /**
     * Decode object
     *
     * @param s Encoded string
     * @return decoded object
     */
    public static Object decodeObject(String s) {
        // The bracket tests come before plain decoding, so an unescaped leading '{' or '[' with a
        // matching final bracket is always read as a structure.
        if (s == null) {
            return null;
        } else if (isMapString(s)) {
            return parseMap(s);
        } else if (isCollectionString(s)) {
            return parseStringToCollection(s);
        } else {
            return decode(s);
        }
    }

    /**
     * Test to see if encoded string is an encoded map
     *
     * @param query the string
     * @return true if encoded map
     */
    private static boolean isMapString(String query) {
        // A length above one is needed so that a lone "{" is treated as plain text rather than an
        // empty map.
        return query.length() > 1 && query.charAt(0) == '{' && query.charAt(query.length() - 1) == '}';
    }

    /**
     * Test to see if encoded string is an encoded collection
     *
     * @param query the string
     * @return true if encoded collection
     */
    private static boolean isCollectionString(String query) {
        return query.length() > 1 && query.charAt(0) == '[' && query.charAt(query.length() - 1) == ']';
    }

    /**
     * Decode an encoded string
     *
     * @param encoded encoded string
     * @return decoded string
     */
    private static String decode(String encoded) {
        // The empty string maps back to null, the mirror of encodeObject's handling of null.
        if (encoded.equals("")) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        int i = 0;
        while (i < encoded.length()) {
            int c = encoded.charAt(i);

            // Each '%' is dropped and the character after it is kept literally, so "a%=b" gives
            // "a=b" and "%%" gives "%".
            if (c == '%') {
                i++;
                // a trailing escape character is dropped
                if (i == encoded.length()) {
                    break;
                }
            }

            builder.append(encoded.charAt(i));
            i++;
        }


        return builder.toString();
    }

    /**
     * Parses encoded query string into map
     *
     * @param res res map
     * @param query encoded query string
     */
    private static void parseStringIntoMap(Map<String, Object> res, String query) {
        // Removes the outer braces without checking them, so the caller must already have
        // confirmed the braces are there.
        String q = query.substring(1, query.length() - 1);
        // Depth counts the open nested brackets, and a comma splits entries only at depth zero, so
        // "b=[x,y]" stays one entry.
        int nestLevel = 0;

        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < q.length(); i++) {
            // An escaped character is copied with its '%' still in place, so "%," does not split
            // and "%{" does not change the depth; decode removes the '%' later.
            if (q.charAt(i) == '%') {
                temp.append(q.charAt(i));
                i++;
                if (i < q.length()) {
                    temp.append(q.charAt(i));
                }
            } else if (q.charAt(i) == '{') {
                temp.append(q.charAt(i));
                nestLevel++;
            } else if (q.charAt(i) == '[') {
                temp.append(q.charAt(i));
                nestLevel++;
            } else if (q.charAt(i) == '}') {
                temp.append(q.charAt(i));
                nestLevel--;
            } else if (q.charAt(i) == ']') {
                temp.append(q.charAt(i));
                nestLevel--;
            } else if (q.charAt(i) == ',') {
                if (nestLevel == 0) {
                    String s = temp.toString();
                    // Only the key is unescaped here, while the value goes through decodeObject so
                    // that nested maps and lists are rebuilt; a repeated key overwrites the
                    // earlier value.
                    res.put(decode(getKeyString(s)), decodeObject(getValueString(s)));
                    temp.setLength(0);
                } else {
                    temp.append(q.charAt(i));
                }
            } else {
                temp.append(q.charAt(i));
            }

            // Clamping stops a stray closing bracket from pushing depth below zero, which would
            // keep every later comma from splitting; "a=x],b=y" still gives two entries.
            if (nestLevel < 0) {
                nestLevel = 0;
            }
        }

        // The last entry has no trailing comma and is flushed here; an empty body such as "{}"
        // adds nothing.
        if (temp.length() > 0) {
            String s = temp.toString();
            res.put(decode(getKeyString(s)), decodeObject(getValueString(s)));
        }
    }

    /**
     * Parses encoded query string into collection
     *
     * @param query encoded query string
     * @return a collection of objects
     */
    private static Collection<Object> parseStringToCollection(String query) {
        String q = query.substring(1, query.length() - 1);
        int qlen = q.length();
        int nestLevel = 0;
        Collection c = new ArrayList();

        // "[]" yields an empty list; without this early return, the final add would insert one
        // null element.
        if (qlen == 0) {
            return c;
        }

        StringBuilder temp = new StringBuilder();

        for (int i = 0; i < qlen; i++) {
            if (q.charAt(i) == '%') {
                temp.append(q.charAt(i));
                i++;
                if (i < q.length()) {
                    temp.append(q.charAt(i));
                }
            } else if (q.charAt(i) == '{') {
                temp.append(q.charAt(i));
                nestLevel++;
            } else if (q.charAt(i) == '[') {
                temp.append(q.charAt(i));
                nestLevel++;
            } else if (q.charAt(i) == '}') {
                temp.append(q.charAt(i));
                nestLevel--;
            } else if (q.charAt(i) == ']') {
                temp.append(q.charAt(i));
                nestLevel--;
            } else if (q.charAt(i) == ',') {
                if (nestLevel == 0) {
                    c.add(decodeObject(temp.toString()));
                    temp.setLength(0);
                } else {
                    temp.append(q.charAt(i));
                }
            } else {
                temp.append(q.charAt(i));
            }

            if (nestLevel < 0) {
                nestLevel = 0;
            }
        }

        // The last element is always added, so "[a,]" decodes to "a" followed by null.
        c.add(decodeObject(temp.toString()));
        return c;
    }

    /**
     * This method gets the key string of an encoded entry like
     * "param1=value1%%%,%=" => "param1")
     *
     * @param entry entry
     * @return key string on success,
     * null on error
     */
    private static String getKeyString(String entry) {
        // The character after '%' is skipped, so an escaped '=' is never taken as the separator:
        // "k%=x=v" gives the key "k%=x", which decode turns into "k=x".
        for (int i = 0; i < entry.length(); i++) {
            if ((entry.charAt(i) == '%')) {
                i++;
            } else if (entry.charAt(i) == '=') {
                return entry.substring(0, i);
            }
        }
        return null;
    }

    /**
     * This method gets the value string of an encoded entry, i.e.
     * "param1=value1%%%,%=" => "value1%%%,%=")
     *
     * @param entry entry
     * @return value string on success,
     * null on error
     */
    private static String getValueString(String entry) {
        // Uses the same scan as getKeyString, so both split at the same unescaped '=', and
        // everything after it, including further '=' signs, is the value.
        for (int i = 0; i < entry.length(); i++) {
            if ((entry.charAt(i) == '%')) {
                i++;
            } else if (entry.charAt(i) == '=') {
                return entry.substring(i + 1);
            }
        }
        return null;
    }

    /**
     * Convert hexadecimal string to byte array
     *
     * @param hexString hexadecimal digits, two per byte
     * @return the bytes
     */
    public static byte[] hexToBytes(String hexString) {
        // Two digits make one byte, so an odd final digit is ignored.
        byte[] res = new byte[hexString.length() / 2];

        for (int i = 0; i < res.length; i++) {
            // The high digit is shifted into the top four bits: for "FF", (byte) 240 is -16, and
            // adding 15 gives -1, which is the bit pattern 0xFF.
            res[i] = (byte) (charToBits(hexString.charAt(2 * i)) << 4);
            res[i] += charToBits(hexString.charAt(2 * i + 1));
        }

        return res;
    }

    /**
     * Convert a character to binary bits
     *
     * @param c a hexadecimal digit
     * @return the value of the digit
     */
    private static byte charToBits(char c) {
        // Both letter cases are accepted, so "ab" and "AB" give the same byte.
        if (c >= '0' && c <= '9') {
            return (byte) (c - '0');
        }

        if (c >= 'A' && c <= 'F') {
            return (byte) (c - 'A' + 10);
        }

        if (c >= 'a' && c <= 'f') {
            return (byte) (c - 'a' + 10);
        }

        // Any other character aborts the conversion, with a message built from the first two table
        // entries around that character.
        throw new RuntimeException(__s[0] + c + __s[1]);
    }

    /**
     * Renders each inner collection with listToString, joins them with commas and closes with ']';
     * the result starts with no opening bracket.
     */
    public static String listOfListsToString(Collection<? extends Collection<?>> v) {
        StringBuilder res = new StringBuilder("");

        for (Iterator i = v.iterator(); i.hasNext(); ) {
            res.append(listToString((Collection) i.next())).append(',');
        }

        // chop off last comma if there is more than one character
        if (res.length() > 1) {
            res.deleteCharAt(res.length() - 1);
        }

        res.append(']');
        return res.toString();
    }

    /**
     * Elements are rendered through toString with backslash escaping, so ["a", "b,c"] becomes
     * "a,b\,c]"; a null element would fail at toString.
     */
    public static String listToString(Collection<?> v) {
        StringBuilder res = new StringBuilder("");

        for (Iterator<?> i = v.iterator(); i.hasNext(); ) {
            // The trailing comma is removed only when the builder holds more than one character,
            // so a single empty element leaves its comma in place.
            res.append(escapeString(i.next().toString())).append(',');
        }

        // chop off last comma if there is more than one character
        if (res.length() > 1) {
            res.deleteCharAt(res.length() - 1);
        }

        res.append(']');
        return res.toString();
    }

    /**
     * Unlike encodeObject, this escapes with a backslash and escapes the backslash itself, so
     * "a\b" becomes "a\\b".
     */
    private static String escapeString(String str) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (isSpecial(c) || (c == '\\')) {
                res.append('\\');
            }
            res.append(c);
        }
        return res.toString();
    }

    /**
     * Reads the backslash-escaped list form: "[a,b\,c]" gives "a" and "b,c", and null gives an
     * empty immutable list.
     */
    public static List<String> parseListOfStrings(String spec) {
        if (spec == null) {
            return Collections.emptyList();
        }

        assert (spec.startsWith("") && spec.endsWith(""));

        // The first and last characters are dropped as the enclosing brackets, whatever they
        // actually are.
        spec = spec.substring(1, spec.length() - 1);
        int specLen = spec.length();
        int nestLevel = 0;
        List<String> ret = new ArrayList<String>();

        if (specLen == 0) {
            return ret;
        }

        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < specLen; i++) {
            if (spec.charAt(i) == '%') {
                temp.append(spec.charAt(i));
                i++;
                if (i < specLen) {
                    temp.append(spec.charAt(i));
                }
            } else if (spec.charAt(i) == '\\') {
                i++;
                if (i < specLen) {
                    temp.append(spec.charAt(i));
                }
            } else if (spec.charAt(i) == '{') {
                temp.append(spec.charAt(i));
                nestLevel++;
            } else if (spec.charAt(i) == '[') {
                temp.append(spec.charAt(i));
                nestLevel++;
            } else if (spec.charAt(i) == '}') {
                temp.append(spec.charAt(i));
                nestLevel--;
            } else if (spec.charAt(i) == ']') {
                temp.append(spec.charAt(i));
                nestLevel--;
            } else if (spec.charAt(i) == ',') {
                if (nestLevel == 0) {
                    ret.add(temp.toString());
                    temp.setLength(0);
                } else {
                    temp.append(spec.charAt(i));
                }
            } else {
                temp.append(spec.charAt(i));
            }

            if (nestLevel < 0) {
                nestLevel = 0;
            }
        }

        // As with collections, the last piece is always added, so "[a,]" gives "a" and an empty
        // string.
        ret.add(temp.toString());

        return ret;
    }

    /**
     * Splits the outer list at depth-zero commas and parses each piece as its own bracketed list:
     * "[[a,b],[c]]" gives [[a,b],[c]].
     */
    public static List<List<String>> parseListOfListOfStrings(
            String spec) {
        if (spec == null) {
            return Collections.emptyList();
        }

        assert (spec.startsWith("") && spec.endsWith(""));
        spec = spec.substring(1, spec.length() - 1);

        int specLen = spec.length();
        int nestLevel = 0;
        List<List<String>> ret = new ArrayList<List<String>>();

        if (specLen == 0) {
            return ret;
        }

        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < specLen; i++) {
            // Unlike parseListOfStrings, backslash pairs are kept with the backslash still in
            // place, so the inner call can still unescape them and split correctly.
            if (spec.charAt(i) == '%' || spec.charAt(i) == '\\') {
                temp.append(spec.charAt(i));
                i++;
                if (i < specLen) {
                    temp.append(spec.charAt(i));
                }
            } else if (spec.charAt(i) == '{') {
                temp.append(spec.charAt(i));
                nestLevel++;
            } else if (spec.charAt(i) == '[') {
                temp.append(spec.charAt(i));
                nestLevel++;
            } else if (spec.charAt(i) == '}') {
                temp.append(spec.charAt(i));
                nestLevel--;
            } else if (spec.charAt(i) == ']') {
                temp.append(spec.charAt(i));
                nestLevel--;
            } else if (spec.charAt(i) == ',') {
                if (nestLevel == 0) {
                    // Each piece loses its own first and last characters inside
                    // parseListOfStrings, so inner items are expected to carry their brackets.
                    ret.add(parseListOfStrings(temp.toString()));
                    temp.setLength(0);
                } else {
                    temp.append(spec.charAt(i));
                }
            } else {
                temp.append(spec.charAt(i));
            }

            if (nestLevel < 0) {
                nestLevel = 0;
            }
        }

        ret.add(parseListOfStrings(temp.toString()));

        return ret;
    }

    /**
     * parseMap takes a name = value pair list and parses it into a map class with equivalent keys and values.
     *
     * @param str the string that is the name = value parameter list as one large string.
     * @return map a map of the name value pair list passed in by str.
     */
    public static Map<String, Object> parseMap(String str) {
        // A HashMap is used, so the order of the input entries is not kept, and str must include
        // the outer braces.
        Map<String, Object> map = new HashMap<String, Object>();
        parseStringIntoMap(map, str);
        return map;
    }

    /**
     * Three strings filled in order by the static initializer: entry 2 is the byte-array encoding,
     * and entries 0 and 1 frame the hex-digit error message.
     */
    private static final String[] __s;

    static {
        String[] s;

        s = new String[3];

        {
            String ss = "";
            // i is the slot being written and x the step: -1 writes slot 0, 0 writes slot 1 and 1
            // writes slot 2.
            int i = 0, x = -1;
            String[] w = s;
            decoding:
            while (true) {
                // each character is XOR-ed with a key rotating over five values
                char[] chars = ss.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int key;
                    switch (k % 5) {
                        case 0:
                            key = 63;
                            break;
                        case 1:
                            key = 98;
                            break;
                        case 2:
                            key = 2;
                            break;
                        case 3:
                            key = 31;
                            break;
                        default:
                            key = 25;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ key);
                }
                // Interning makes the stored strings the canonical instances, so equal literals
                // elsewhere are the same objects.
                String decoded = new String(chars).intern();
                // Each step stores the decoded text, resets ss and moves to the next slot; step 1
                // ends the labelled loop, so the loop runs exactly three times.
                switch (x) {
                    case 0:
                        w[i] = decoded;
                        w = s;
                        i = 2;
                        ss = "";
                        x = 1;
                        continue;
                    case 1:
                        w[i] = decoded;
                        break decoding;
                    default:
                        w[i] = decoded;
                        w = s;
                        i = 1;
                        ss = "";
                        x = 0;
                        continue;
                }
            }
        }

        // The table is published to the final field only after all three slots are filled.
        __s = s;
    }

}
