package com.ixtero.rhapsody.configuration;

/**
 * Represents a general configuration property
 *
 * @param <T> the type of value this property represents
 */
public class ConfigurableProperty<T> {

  private T property;
  
  private boolean changed;

  /**
   * Instantiates a new configurable property with the specified value
   * @param property the value
   */
  public ConfigurableProperty(T property) {
    this.property = property;
    changed = true;
  }
  
  /**
   * Returns the value of this property
   * @return the value of this property
   */
  public T getValue() {
    return property;
  }
  
  /**
   * Sets the value of this property
   * @param property the value of this property
   */
  public void setValue(T property) {
    if(property == null) {
      if(this.property == null) {
        return;
      }
      this.changed = true;
      this.property = property;
    } else if(!property.equals(this.property)) {
      this.changed = true;
      this.property = property;
    }
  }
  
  /**
   * Returns the value of this object and marks this property as having changed
   * @return the value of this object
   */
  public T edit() {
    changed = true;
    return property;
  }
  
  /**
   * Clears the flag indicating that this property has changed
   */
  public void resetChanged() {
    changed = false;
  }
  
  /**
   * Returns <code>true</code> if the property has changed since the changed flag was last reset
   * @return <code>true</code> if the property has changed
   */
  public boolean isChanged() {
    return changed;
  }
  
}
