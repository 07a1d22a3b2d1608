package com.ixtero.rhapsody.configuration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationPropertyType {
  
  private final String name;
  private boolean required;
  private boolean propertyName;
  private int arrayDimensions;
  private final int columnCount;
  private final String columnNames[];
  private final String enumerationValues[][];

  /* Supported property element type characters */
  private static final String TYPES;
  
  private static final String ERROR_MESSAGES[];

  static {
    TYPES = decode("");
    ERROR_MESSAGES = new String[] {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
    };
  }

  /* Encoded strings are restored by XOR with a repeating five-value key */
  private static String decode(final String encoded) {
    final char chars[] = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      final int key;
      switch (i % 5) {
        case 0:
          key = 121;
          break;
        case 1:
          key = 102;
          break;
        case 2:
          key = 44;
          break;
        case 3:
          key = 88;
          break;
        default:
          key = 35;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  /**
   * Creates an instance of ConfigurationPropertyType to represent a 
   * configuration property type.
   * @throws ParseException the specified <code>definition</code> is a 
   * configuration property type is malformed.
   */
  public ConfigurationPropertyType (final String definition) throws ParseException {
    final char defc[] = definition.toCharArray();
    /* Variables for processing */
    List<List<String>> enumerationAsList = new ArrayList<List<String>>();
    List<String> columnNamesAsList = new ArrayList<String>();
    List<String> enumerationValuesAsList = null;
    boolean inColumnNames = false;
    boolean inEnumeration = false;
    int start = 0;
    int columnCount = 0;
    StringBuilder dataTypeBuilder = new StringBuilder();
    char c = 0;
    char p = 0;
    loop: for (int i = 0; i < defc.length; i++) {
      c = defc[i];
      if(p != '\0' && (c < '0' || c > '9')){
        p = '\0';
      }
      
      /* Inside braces only the separators and the closing brace are handled */
      if(inEnumeration == true || inColumnNames == true){
        if(c == '}'){
          final String value = new String(defc, start, i - start);
          if(inEnumeration == true){
            inEnumeration = false;
            enumerationValuesAsList.add(value);
            enumerationAsList.add(enumerationValuesAsList);
          } else {
            inColumnNames = false;
            columnNamesAsList.add(value);
          }
        } else if(c == ';'){
          final String value = new String(defc, start, i - start);
          if(inEnumeration == true){
            enumerationValuesAsList.add(value);
          } else {
            columnNamesAsList.add(value);
          }
          start = i + 1;
        }
        continue loop;
      }
      
      if(c == '*') {               
        if(required == false) {
          required = true;
          continue loop;
        } else {
          throw new ParseException(createErrorMessage(ERROR_MESSAGES[9], definition, i), i);
        }
      } else if(c == '$') {
        if(propertyName == false) {
          propertyName =  true;
          continue loop;
        } else {
          throw new ParseException(createErrorMessage(ERROR_MESSAGES[7], definition, i), i);
        }
      } else if(c == '[') {
        if(arrayDimensions == 0 || defc[i - 1] == '[') {
          arrayDimensions++;
          continue loop;
        } else {
          throw new ParseException(createErrorMessage(ERROR_MESSAGES[0], definition, i), i);
        }
      } else if(c >= '0' && c <= '9') {
        if(i != 0 && defc[i - 1] >= '0' && defc[i - 1] <= '9'){
          columnCount = columnCount * 10 + (c - '0');
        } else if(i != 0 && defc[i - 1] == '['){
          if(columnCount > 0) {
            throw new ParseException(createErrorMessage(ERROR_MESSAGES[6], definition, i), i);
          }
          columnCount = c - '0';
        } else {
          throw new ParseException(createErrorMessage(ERROR_MESSAGES[1], definition, i), i);
        }
        continue loop;
      } else if(c == '{') {
        if(i != 0 && defc[i - 1] == 'e') {
          inEnumeration = true;
          enumerationValuesAsList = new ArrayList<String>();
        } else if(i != 0 && defc[i - 1] >= '0' && defc[i - 1] <= '9') {
          if(columnNamesAsList.size() != 0){
            throw new ParseException(createErrorMessage(ERROR_MESSAGES[8], definition, i), i);
          }
          inColumnNames = true;
          columnNamesAsList = new ArrayList<String>();
        } else {
          throw new ParseException(createErrorMessage(ERROR_MESSAGES[5], definition, i), i);
        }
        start = i + 1;
        continue loop;
      } else {
        if(TYPES.indexOf(c) != -1){
          if(c == 'e' && (i == defc.length - 1 || defc[i + 1] != '{')){
            throw new ParseException(createErrorMessage(ERROR_MESSAGES[10], definition, i), i);
          } 
          dataTypeBuilder.append(c);
        } else {
          throw new ParseException(createErrorMessage(ERROR_MESSAGES[2] + c + "", definition, i), i);
        }
      }
    }
    if(inEnumeration == true || inColumnNames == true){
      throw new ParseException(createErrorMessage(ERROR_MESSAGES[5], definition, -1), -1);
    }
    if(columnCount == 0){
      columnCount = dataTypeBuilder.length();
    }
    if(columnCount != dataTypeBuilder.length()){
      throw new ParseException(
        createErrorMessage(ERROR_MESSAGES[4] +
          columnCount + ERROR_MESSAGES[11] + dataTypeBuilder.length() + "", 
              definition, -1), -1);
    }
    if(columnNamesAsList.size() > 0){
      if(columnNamesAsList.size() != columnCount){
        throw new ParseException(createErrorMessage(
          ERROR_MESSAGES[3] + columnNamesAsList.size() + ERROR_MESSAGES[11] +
          columnCount + "", definition, -1), -1);
      }
      this.columnNames = columnNamesAsList.toArray(new String[columnCount]);
    } else {
      this.columnNames = new String[0];
    }

    if(enumerationAsList.size() == 0){
      this.enumerationValues = new String[0][0];
    } else {
      enumerationValues = new String[enumerationAsList.size()][];
      int index = 0;
      for (final List<String> element : enumerationAsList) {
        this.enumerationValues[index] = new String[element.size()];
        element.toArray(this.enumerationValues[index]);
        index++;
      }
    }
    
    /* Store some of the values to the appropriate variables */
    this.name = dataTypeBuilder.toString();
    this.columnCount = columnCount;
  }
  
  /**
   * Returns the property element data type for the property element type.
   * @return the data type.
   */
  public String getName() {
    return this.name;
  }
  
  /**
   * Returns whether the property element type is required or optional.
   * @return <code>true</code> if the property element type is required;
   *         <code>false</code> otherwise.
   */
  public boolean isRequired() {
    return this.required;
  }
  
  /**
   * Updates whether the property element type is required.
   */
  public final synchronized void setRequired(final boolean required){
    this.required = required;
  }
  
  /**
   * Returns whether this property element type has been defined as the property
   * name.
   * @return <code>true</code> if the property element type is used as the
   *         property name; <code>false</code> otherwise.
   */
  public boolean isPropertyName(){
    return this.propertyName;
  }

  /**
   * Returns whether this property element type is an array and the number of 
   * dimensions if so. This will return 0 if this property type is not an array.
   * @return the number of dimensions in the array.
   */
  public int getArrayDimensions(){
    return this.arrayDimensions;
  }

  /**
   * Returns the column count for this property element type. If this type is an
   * array then this will be the column count for each entry in the array. If
   * this type is not an array then this will be the column count for the value
   * represented by this property element type.
   * @return the column count for this property element type.
   */
  public int getColumnCount(){
    return this.columnCount;
  }
  
  /**
   * Returns the names of each column as a defined by this property element 
   * type. If this returned array is equal in length to the column count then
   * every column within the property element should be named.
   * @return the names of the columns defined by this property element
   */
  public String[] getColumnNames(){
    return this.columnNames.clone();
  }
  
  /**
   * Returns the enumeration for this property element type.
   * @return the enumeration for this property element type.
   */
  public String[] getEnumerationValues(){
    return getEnumerationValues(0);
  }
  
  /**
   * Returns the enumeration at the specified <code>index</code> in the array of
   * enumerations for this property element type.
   * @return the enumeration at the specified <code>index</code> in the array of 
   * enumerations for this property element type.
   */
  public String[] getEnumerationValues(final int index){
    return this.enumerationValues[index];
  }
  
  @Override
  public String toString(){
    final StringBuilder propertyElementTypeBuilder = new StringBuilder();
    if(this.required == true){
      propertyElementTypeBuilder.append('*');
    }
    
    if(propertyName == true){
      propertyElementTypeBuilder.append('$');
    }
    
    for (int i = 0; i < this.arrayDimensions; i++) {
      propertyElementTypeBuilder.append('[');
    }
    
    if(columnNames.length != 0){
      propertyElementTypeBuilder.append(columnNames.length);
      propertyElementTypeBuilder.append('{');
      propertyElementTypeBuilder.append(columnNames[0]);
      for (int i = 1; i < columnNames.length; i++) {
        propertyElementTypeBuilder.append(';');
        propertyElementTypeBuilder.append(columnNames[i]);
      }
      propertyElementTypeBuilder.append('}');
    }
    
    int enumerationIndex = 0;
    final char name[] = this.name.toCharArray();
    for (int i = 0; i < name.length; i++) {
      propertyElementTypeBuilder.append(name[i]);
      if(name[i] == 'e'){
        final String enums[] = enumerationValues[enumerationIndex++];
        propertyElementTypeBuilder.append('{');
        propertyElementTypeBuilder.append(enums[0]);
        for (int j = 1; j < enums.length; j++) {
          propertyElementTypeBuilder.append(';');
          propertyElementTypeBuilder.append(enums[j]);
        }
        propertyElementTypeBuilder.append('}');
      }
    }
    
    return propertyElementTypeBuilder.toString();
  }
  
  private String createErrorMessage(final String errorMessage, final String typeDefinition, final int position){
    StringBuilder errorMessageBuilder = new StringBuilder();
    errorMessageBuilder.append(errorMessage).append(ERROR_MESSAGES[12]);
    if(position > 0 && position <= typeDefinition.length()){
      errorMessageBuilder.append(System.getProperty(ERROR_MESSAGES[13]));
      errorMessageBuilder.append("\t").append(typeDefinition).append(System.getProperty(ERROR_MESSAGES[13]));
      char positionArr[] = new char[position];
      for (int i = 0; i < positionArr.length; i++) {
        positionArr[i] = ' ';
      }
      errorMessageBuilder.append("\t");
      errorMessageBuilder.append(new String(positionArr)).append('^');
    } else {
      errorMessageBuilder.append(typeDefinition);
    }
    return errorMessageBuilder.toString();
  }

}
