/*
 * Builds a ConfigurationException message for a property whose stored type differs from the
 * expected type. A static block fills four message fragments once at class load. The constructor
 * then puts those fragments between the class name, property name, actual type and expected type.
 */
package com.ixtero.rhapsody.configuration;

public class IncorrectPropertyTypeException extends ConfigurationException
{
  private static final long serialVersionUID = 8521968972343473845L;
  /**
   * Filled only by the static block below; the constructor indexes entries 0 to 3.
   */
  private static final String[] MESSAGE_PARTS;

  // Decoding of obfuscated strings
  static
  {
    String[] parts = new String[4];
    String[] target = parts;
    int index = 0;
    String encoded = "";
    // The state chooses which slot the current string fills: -1 writes slot 0, then states 0, 1
    // and 2 write slots 1, 2 and 3. After state 2, the array is published and the outer loop ends.
    int state = -1;

    decoding:
    while (true)
    {
      int currentState = state;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int limit = length;
      char[] original = chars;

      boolean checkEnd;

      // A one-character string starts straight in XOR mode. Any other length first checks whether
      // characters remain, so an empty string is interned without changes.
      if (length == 1)
      {
        checkEnd = false;
      }
      else
      {
        checkEnd = true;
      }

      int key = 27;

      while (true)
      {
        if (!checkEnd)
        {
          // Each character is XORed with a key picked by pos % 5, cycling 18, 97, 31, 7 and 27.
          // For example, pos 6 uses key 97.
          switch (pos % 5)
          {
            case 0: key = 18; break;
            case 1: key = 97; break;
            case 2: key = 31; break;
            case 3: key = 7; break;
            default: key = 27; break;
          }
  
          chars[pos] = (char) (chars[pos] ^ key);
          pos++;

          if ((length = limit) == 0)
          {
            chars = original;
            pos = length;
          }
          else
          {
            checkEnd = true;
          }
        }
        else
        {
          // XOR steps and end checks take turns until pos reaches the length. Then the chars
          // become an interned String for the current slot.
          if ((length = limit) > pos)
          {
            checkEnd = false;
            continue;
          }
          else
          {
            String decoded = new String(chars).intern();

            switch (currentState)
            {
              case 0:
                target[index] = decoded;
                target = parts;
                index = 2;
                encoded = "";
                state = 1;
                break;
              case 1:
                target[index] = decoded;
                target = parts;
                index = 3;
                encoded = "";
                state = 2;
                break;
              case 2:
                target[index] = decoded;
                MESSAGE_PARTS = parts;
                break decoding;
              default:
                target[index] = decoded;
                target = parts;
                index = 1;
                encoded = "";
                state = 0;
                break;
            }

            break;
          }
        }
      }
    }
  }

  public IncorrectPropertyTypeException(String clazz, String propName, String expectedType, String actualType)
  {
    // The message order is part 2, propName, part 0, clazz, part 3, actualType, part 1,
    // expectedType.
    super(MESSAGE_PARTS[2] + propName +
          MESSAGE_PARTS[0] + clazz +
          MESSAGE_PARTS[3] + actualType +
          MESSAGE_PARTS[1] + expectedType + "");
  }
}
