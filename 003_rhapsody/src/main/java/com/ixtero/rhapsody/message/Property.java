/*
 * A named string-valued message property that can be marked as indexed.
 */
package com.ixtero.rhapsody.message;

public interface Property {

	public String getName();

	public String getValue();

	public void setValue(String value);

	public boolean isIndexed();

	public void setIndexed();

}
