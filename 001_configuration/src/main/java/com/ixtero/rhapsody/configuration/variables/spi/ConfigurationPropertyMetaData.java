/*
 * Parses a '|'-separated property specification into a name, default value, display name,
 * description and a typed DataType, and exposes them through getters. The public constructor
 * splits the text with Tokenize, copies the plain fields and hands the type token to ParseType.
 * ParseType fills a DataType and recursively builds nested ConfigurationPropertyMetaData objects
 * for array elements and complex members. Error texts come from the messages table, which the
 * static initializer fills once at class load by running decode on each stored string.
 */
package com.ixtero.rhapsody.configuration.variables.spi;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationPropertyMetaData {
    /**
     * Type codes are consecutive ints starting at zero, each one more than the constant above it,
     * so inserting a constant in the middle shifts every code after it. ParseType stores these
     * codes in DataType.ptType.
     */
    public static class PropertyType {
        public static final int ptNoType			= 0;
        public static final int ptArray				= ptNoType + 1;
        public static final int ptComplex			= ptArray + 1;
        public static final int ptBoolean			= ptComplex + 1;
        public static final int ptString			= ptBoolean + 1;
        public static final int ptInteger			= ptString + 1;
        public static final int ptEnum				= ptInteger + 1;
        public static final int ptFile				= ptEnum + 1;
        public static final int ptDir				= ptFile + 1;
        public static final int ptMsgDefn			= ptDir + 1;
        public static final int ptMapperDefn		= ptMsgDefn + 1;
        public static final int ptProperty			= ptMapperDefn + 1;
        public static final int ptField				= ptProperty + 1;
        public static final int ptRegExp			= ptField + 1;
        public static final int ptDestination		= ptRegExp + 1;
        public static final int ptEvent				= ptDestination + 1;
        public static final int ptPassword			= ptEvent + 1;
        public static final int ptCount				= ptPassword + 1;
        public static final int ptJScript			= ptCount + 1;
        public static final int ptKey				= ptJScript + 1;
        public static final int ptSecretKey			= ptKey + 1;
        public static final int ptCertificate		= ptSecretKey + 1;
        public static final int ptMessageTitle      = ptCertificate + 1;
        public static final int ptACK               = ptMessageTitle + 1;
        public static final int ptOrderedInputList  = ptACK + 1;
        public static final int ptResponseFor       = ptOrderedInputList + 1;
        public static final int ptGroupOfEnum       = ptResponseFor + 1;
		public static final int ptWsdlParameter     = ptGroupOfEnum + 1;
		public static final int ptWsdlConfig        = ptWsdlParameter + 1;
    };

    /**
     * Entries are used by index: 1 for too few tokens, 0 for an unconsumed type token, 3 for an
     * index error, 5 for a missing type letter, 2 as the joiner inside those texts, and 4 as the
     * set of characters that separate names in a brace list.
     */
    private static final String[] messages;

    static {
        String[] encoded = { "", "", "", "", "", "" };
        messages = new String[encoded.length];
        // Decoding runs once here, so every later lookup reads the decoded text.
        for (int i = 0; i < encoded.length; i++)
            messages[i] = decode(encoded[i]);
    }

    // Message texts are stored masked with a repeating five-value XOR key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character position, so one character encodes differently at
            // positions 0 and 1. Because XOR undoes itself, running decode on its own output gives
            // back the stored text.
            switch (i % 5) {
                case 0:  key = 27; break;
                case 1:  key = 51; break;
                case 2:  key = 39; break;
                case 3:  key = 52; break;
                default: key = 50; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * At most one of lstComplexMembers or ptrArrayType is set, and only after a '[' prefix.
     * lstSuggestionValues is set only when a brace list follows the type letter. Fields not
     * touched stay null or false, and ptType stays 0, which is ptNoType.
     */
    public static class DataType {
        public int	ptType;
        public boolean bRequired = false;
        public boolean bCanHaveMsgProperty = false;
        public List<String> lstSuggestionValues;
        public List<ConfigurationPropertyMetaData> lstComplexMembers;
        public ConfigurationPropertyMetaData ptrArrayType;

        /**
         * Returns the field itself, so changes made through the returned object are seen by this
         * DataType.
         */
        public ConfigurationPropertyMetaData getArrayTypeMetaData() {
            return ptrArrayType;
        }
        public List<ConfigurationPropertyMetaData> getComplexMembers() {
            return lstComplexMembers;
        }
    };

    /**
     * The no-argument constructor keeps these empty defaults; ParseType uses it for array elements
     * and complex members, which get at most a name and a type.
     */
    String m_strName = "";
    String m_strDefaultValue = "";
    String m_strDisplayName = "";
    String m_strDescription = "";
    DataType m_Type = new DataType();

    public ConfigurationPropertyMetaData() {
    }
    
    /**
     * Expects at least six fields: name, type spec, default, display name, an ignored fifth field
     * and description; fields beyond the sixth are ignored. For example "port|*i|80|Port||Listen
     * port" yields a required integer property with default 80.
     */
    public ConfigurationPropertyMetaData(String strSpec) throws ParseException {
        int	nResult;
        String[] tokens;

        tokens = Tokenize(strSpec, '|');

        if(tokens.length < 6)
            throw new ParseException(messages[1] +
                    tokens.length + messages[2] + strSpec, strSpec.length());

        m_strName			= tokens[0];
        m_strDefaultValue	= tokens[2];
        m_strDisplayName	= tokens[3];
        m_strDescription	= tokens[5];
        m_Type = new DataType();

        nResult = ParseType(tokens[1], m_Type);
        // ParseType returns how many characters it consumed, so leftover text fails here. For
        // "iz", 'i' consumes 1 of 2 characters and the error position is 1.
        if (nResult != tokens[1].length())
            throw new ParseException(messages[0] +
                    nResult + messages[2] + tokens[1], nResult);
    }

    public String getName() {
        return m_strName;
    }
    
    public String getDisplayName() {
    	return m_strDisplayName;
    }
    
    public String getDefaultValue() {
    	return m_strDefaultValue;
    }
    
    public String getDescription() {
    	return m_strDescription;
    }

    public int getPropertyDataType() {
        return m_Type.ptType;
    }

    public boolean isRequired() {
        return m_Type.bRequired;
    }

    public boolean canHaveMsgProperty() {
        return m_Type.bCanHaveMsgProperty;
    }

    public List<String> getSuggestionValues() {
        return m_Type.lstSuggestionValues;
    }

    public DataType getDataType() {
        return m_Type;
    }

    /**
     * Splits on every separator and treats the end of the text as one more separator, so empty
     * fields survive. "a||b" gives "a", "", "b"; "a|" gives "a", ""; an empty text gives one empty
     * token.
     */
    static String[] Tokenize(String src, char chSep) {
        List<String> allTokens = new ArrayList<String>();
        int s = 0, i = 0;

        do {
            boolean bSep = false;

            // i runs up to src.length() inclusive, and the i == length test comes first so charAt
            // is never called past the end.
            if (i == src.length() || (bSep = (src.charAt(i) == chSep)) == true) {
                if (bSep == false && s == i)
                    allTokens.add("");
                else
                    allTokens.add(src.substring(s, i));

                s = i + 1;
            }
        } while(++i <= src.length());

        return allTokens.toArray(new String[allTokens.size()]);
    }

    // Parses a type specification into the given DataType and returns the number of characters consumed.
    static int ParseType(String strSpec, DataType type) throws ParseException {
        int	n, m, k, ptr;

        // The body runs at most once, since every path ends in return, throw or the break below.
        // An empty spec skips it and returns 0, leaving ptType as ptNoType. Parts are read in this
        // order: optional '*', then either '[' with nested types, or optional '$', one type letter
        // and an optional brace list.
        for(ptr = 0; ptr != strSpec.length();) {
            try {
                if (strSpec.charAt(ptr) == '*') {
                    type.bRequired = true;
                    ++ptr;
                }

                if (ptr < strSpec.length() && strSpec.charAt(ptr) == '[') {
                ++ptr;
                // A digit or '{' after '[' starts a complex type; anything else starts an array.
                // If '[' is the last character, charAt throws and the catch reports it as a
                // ParseException.
                if('{' == strSpec.charAt(ptr) || Character.isDigit(strSpec.charAt(ptr)))
                {
                   type.ptType = ConfigurationPropertyMetaData.PropertyType.ptComplex;
                   type.lstComplexMembers = new ArrayList<ConfigurationPropertyMetaData>();

                   // n stays -1 when no count is given, so the padding loop below adds nothing.
                   n = -1;
                   if (ptr < strSpec.length() && Character.isDigit(strSpec.charAt(ptr))) {
                       // strToInt reads only the leading digits, and the loop after it moves ptr
                       // past them.
                       n = strToInt(strSpec.substring(ptr));
                       for(; ptr < strSpec.length() && Character.isDigit(strSpec.charAt(ptr)); ++ptr);
                   }

                   if ((ptr < strSpec.length()) && '{' == strSpec.charAt(ptr)) {
                       // k from strSpan marks where the member list ends. Each name runs from ptr
                       // to the next character found in messages[4], and ptr then steps over that
                       // separator.
                       for (k = strSpan(strSpec, ++ptr, ""); ptr < k; ) {
                           m = strSpan(strSpec, ptr, messages[4]);

                           ConfigurationPropertyMetaData ppParamDesc = new ConfigurationPropertyMetaData();
                           ppParamDesc.m_strName = strSpec.substring(ptr, m);

                           type.lstComplexMembers.add(ppParamDesc);

                           ptr = m;
                           if (ptr < k)
                               ++ptr;
                       }
                       ptr = k;
                       if (ptr < strSpec.length())
                           ++ptr;
                       // Taking the maximum means a count smaller than the number of listed names
                       // never drops names; a larger count is filled with unnamed members below.
                       n = Math.max(n, type.lstComplexMembers.size());
                   }

                   for(n -= type.lstComplexMembers.size(); n-- > 0;)
                       type.lstComplexMembers.add(new ConfigurationPropertyMetaData());
                   
                   // Members take their types in order from the rest of the spec, each call
                   // consuming its own characters. For "[2zs", two unnamed members are added, the
                   // first parses "zs" as boolean consuming 1, the second parses "s" as string,
                   // and 4 is returned.
                   for (ConfigurationPropertyMetaData ppParamDesc : type.lstComplexMembers)
                       ptr += ParseType(strSpec.substring(ptr), ppParamDesc.m_Type);            

                   // Returns at once, so a container type takes no '$' flag, type letter or
                   // suggestion list of its own.
                   return ptr;
                }
                else
                {
                   type.ptType = ConfigurationPropertyMetaData.PropertyType.ptArray;
                   type.ptrArrayType = new ConfigurationPropertyMetaData();
                   // For "[i" the element parse consumes 1 character, giving an array of integer
                   // and a total of 2.
                   ptr += ParseType(strSpec.substring(ptr), type.ptrArrayType.m_Type);
                   return ptr;
                }
                }

                if (ptr < strSpec.length() && '$' == strSpec.charAt(ptr)) {
                    type.bCanHaveMsgProperty = true;
                    ++ptr;
                }

                // A spec made only of prefixes, such as "*" or "$", has no type letter left and is
                // rejected here.
                if (ptr == strSpec.length())
                    throw new ParseException(messages[5] + strSpec, ptr);

                // Some letter pairs differ only by case yet map to different types, such as m and
                // M, k and K, t and T, b and B. An unknown letter still consumes its character and
                // yields ptNoType, so the constructor accepts it.
                switch(strSpec.charAt(ptr++)) {
                	case 'z' :
                	case 'Z' :  type.ptType = ConfigurationPropertyMetaData.PropertyType.ptBoolean; break;
                	case 's' :
                	case 'S' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptString; break;
                	case 'i' :
                	case 'I' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptInteger; break;
                	case 'e' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptEnum; break;
                	case 'f' :
                	case 'F' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptFile; break;
                	case 'd' :
                	case 'D' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptDir; break;
                	case 'm' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptMsgDefn; break;
                	case 'M' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptMapperDefn; break;
                	case 'p' :
                	case 'P' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptProperty; break;
                	case 'l' :
                	case 'L' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptField; break;
                	case 'r' :
                	case 'R' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptRegExp; break;
                	case 'n' :
                	case 'N' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptDestination; break;
                	case 'v' :
                	case 'V' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptEvent; break;
                	case 'w' :
                	case 'W' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptPassword; break;
                	case 'j' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptJScript; break;
                	case 'k' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptKey; break;
                	case 'K' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptSecretKey; break;
                	case 'c' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptCertificate; break;
                	case 't' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptMessageTitle; break;
                	case 'a' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptACK; break;
                	case 'o' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptOrderedInputList; break;
                	case 'T' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptResponseFor; break;
                	case 'g' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptGroupOfEnum; break;
                	case 'b' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptWsdlParameter; break;
                	case 'B' :	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptWsdlConfig; break;
                	default:	type.ptType = ConfigurationPropertyMetaData.PropertyType.ptNoType;
                }

                // A brace list after the type letter becomes lstSuggestionValues, split the same
                // way as complex member names.
                if(ptr < strSpec.length() && '{' == strSpec.charAt(ptr)) {

                    type.lstSuggestionValues = new ArrayList<String>();

                    for (k = strSpan(strSpec, ++ptr, ""); ptr < k; ) {
                        m = strSpan(strSpec, ptr, messages[4]);
                        type.lstSuggestionValues.add(strSpec.substring(ptr, m));
                        ptr = m;

                        if (ptr < k)
                            ++ptr;
                    }

                    // ptr jumps to the end marker k, then past one more character if any remains.
                    ptr = k;
                    if (ptr < strSpec.length())
                        ++ptr;
                }
            }
            catch(IndexOutOfBoundsException e) {
                // Any out-of-range index in the body, from charAt or substring, is reported with
                // the position reached so far.
                throw new ParseException(messages[3] + ptr + messages[2] + strSpec, ptr);
            }
            break;
        }
        return ptr;
    }

    /**
     * Returns the index of the first character at or after p that appears in strSet, or s.length()
     * if none does.
     */
    static int strSpan(String s, int p, String strSet) {
        int k;
        for (k = p; k < s.length(); ++k) {
            if (strSet.indexOf(s.charAt(k)) >= 0)
                break;
        }
        return k;
    }

    /**
     * Parses only the leading digits, so "12{" gives 12. A digit run too large for an int makes
     * parseInt throw, and the result is then 0.
     */
    static int strToInt(String s) {
        try {
            int m;
            for(m = 0; m < s.length() && Character.isDigit(s.charAt(m)); ++m);

            return Integer.parseInt(s.substring(0, m));
        }
        catch(NumberFormatException e) {
            return 0;
        }
    }
}
