package com.ixtero.rhapsody.configuration.variables.spi;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.ConfigurationParser;
import com.ixtero.rhapsody.configuration.variables.VariablesProvider;
import com.ixtero.rhapsody.configuration.variables.spi.ConfigurationPropertyMetaData.PropertyType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The <tt>ConfigurationVariableReplacer</tt> service provider.
 */
public class ConfigurationVariableReplacer {
    // ------------------------------------------------------------------ Data Members

    /**
     * The <tt>VariableEvaluator</tt>
     */
    private VariablesEvaluator m_evaluator;

    // ------------------------------------------------------------------ Constructors

    /**
     * Construct a new <tt>ConfigurationVariableReplacer</tt> instance.
     */
    public ConfigurationVariableReplacer() {
        this(new VariablesEvaluatorImpl());
    }

    /**
     * Construct a new <tt>ConfigurationVariableReplacer</tt> instance.
     *
     * @param evaluator The {@link VariablesEvaluator}.
     */
    public ConfigurationVariableReplacer(VariablesEvaluator evaluator) {
        m_evaluator = evaluator;
    }

    // ------------------------------------------------------------------ Public and Protected Methods

    /**
     * Evaluate <tt>ConfigurationImpl</tt> property variables using the supplied {@link VariablesProvider}.
     *
     * @param config                 The configuration with the properties to evaluate.
     * @param propertyMetaDataHolder The list of property meta data definitions, from which
     *                               {@link ConfigurationPropertyMetaData} instances are created.
     * @param variablesProvider      The {@link VariablesProvider} to access variable
     *                               values.
     * @return A new {@link ConfigurationImpl} instance or the supplied {@link ConfigurationImpl} instance.
     * If no property variables were evaluated then the supplied {@link ConfigurationImpl}
     * instance will be returned, otherwise a new {@link ConfigurationImpl}
     * instance is returned with evaluated properties.
     */
    public ConfigurationImpl evaluate(ConfigurationImpl config, List<String> propertyMetaDataHolder,
                                      VariablesProvider variablesProvider) throws ParseException {
        ConfigurationImpl result = null;

        // Iterate through list of properties and evaluate any variable values
        for (String progressItem : propertyMetaDataHolder) {
            // Skip if not a property name (progress item)
            if ("-".equals(progressItem)) {
                continue;
            }

            // Evaluate property
            ConfigurationPropertyMetaData property = new ConfigurationPropertyMetaData(progressItem);
            if (!isAllowedToEvaluate(property)) {
                continue;
            }

            String propertyName = property.getName();
            Object originalPropertyValue = config.getProperties().get(propertyName);

            // Parse variables (recursive)
            Object resultPropertyValue = evaluate(originalPropertyValue, property, variablesProvider);

            // Set property if evaluated
            if ((resultPropertyValue != null) && !resultPropertyValue.equals(originalPropertyValue)) {
                // Clone instance, if necessary
                if (null == result) {
                    result = new ConfigurationImpl(config);
                }

                result.setProperty(propertyName, resultPropertyValue);
            }
        }

        // Return result
        return ((result == null) ? config : result);
    }

    /**
     * Check whether the property data type allows variable evaluation.
     *
     * @param propertyInfo The {@link ConfigurationPropertyMetaData} instance.
     * @return <tt>true</tt> if the property value may contain variables.
     */
    protected boolean isAllowedToEvaluate(ConfigurationPropertyMetaData propertyInfo) {
        int propertyType = propertyInfo.getPropertyDataType();

        switch (propertyType) {
            case PropertyType.ptArray:
            case PropertyType.ptComplex:
            case PropertyType.ptBoolean:
            case PropertyType.ptString:
            case PropertyType.ptInteger:
            case PropertyType.ptEnum:
            case PropertyType.ptDir:
            case PropertyType.ptProperty:
            case PropertyType.ptField:
            case PropertyType.ptRegExp:
            case PropertyType.ptPassword:
            case PropertyType.ptCount:
            case PropertyType.ptWsdlParameter:
            case PropertyType.ptWsdlConfig:
                return true;

            default:
        }

        return false;
    }

    /**
     * Parse a value for variables.
     *
     * @param value        The value to parse.
     * @param propertyInfo The {@link ConfigurationPropertyMetaData} instance.
     * @param provider     The {@link VariablesProvider} reference.
     * @return The fully evaluated object.
     */
    protected Object evaluate(Object value, ConfigurationPropertyMetaData propertyInfo, VariablesProvider provider) {
        // Return directly if cannot evaluate
        if (!isAllowedToEvaluate(propertyInfo)) {
            return value;
        }

        // Get type
        int propertyDataType = propertyInfo.getPropertyDataType();

        // Update complex array
        if (PropertyType.ptArray == propertyDataType) {
            return evaluateAsProbableList(value, propertyInfo, provider);
        }

        // Update complex value
        if (PropertyType.ptComplex == propertyDataType) {
            return evaluateAsProbableList(value, propertyInfo, provider);
        }

        // Evaluate unknown
        if (value instanceof String) {
            // Perform variable evaluation and return result
            return m_evaluator.evaluate((String) value, provider);
        }

        // Just return value
        return value;
    }

    /**
     * Evaluate a value that may be an encoded list or a list.
     *
     * @param value        The raw value to parse.
     * @param propertyInfo The {@link ConfigurationPropertyMetaData} instance.
     * @param provider     The {@link VariablesProvider} reference used to retrieve
     *                     the value of a variable.
     * @return The updated value.
     */
    private Object evaluateAsProbableList(Object value, ConfigurationPropertyMetaData propertyInfo,
                                          VariablesProvider provider) {
        if (value instanceof String) {
            String list = (String) value;

            // We have something so lets see if we need to decode
            if ((list.length() > 0) && (list.charAt(0) == '[') && (list.charAt(list.length() - 1) == ']')) {
                // Evaluate list
                try {
                    return ConfigurationParser.encodeObject(evaluate((List<Object>) ConfigurationParser
                            .decodeObject(list), propertyInfo, provider, false));
                } catch (ClassCastException e) {
                    // Not a list, return unchanged
                    return value;
                }
            }

            // Just evaluate with variable evaluator
            return m_evaluator.evaluate((String) value, provider);
        } else if (value instanceof List) {
            return evaluate((List<Object>) value, propertyInfo, provider, true);
        }

        // Just return value
        return value;
    }

    /**
     * Evaluate the elements of a list against the child property meta data.
     *
     * @param values       The list values.
     * @param propertyInfo The {@link ConfigurationPropertyMetaData} instance.
     * @param provider     The {@link VariablesProvider} reference.
     * @param clone        Whether to copy the list before the first change.
     * @return The supplied list or an updated list.
     */
    private List<Object> evaluate(List<Object> values, ConfigurationPropertyMetaData propertyInfo,
                                  VariablesProvider provider, boolean clone) {
        // Get type - complex array
        Iterator<ConfigurationPropertyMetaData> childProperties = null;
        ConfigurationPropertyMetaData arrayChild = null;

        if (PropertyType.ptArray == propertyInfo.getPropertyDataType()) {
            arrayChild = propertyInfo.getDataType().getArrayTypeMetaData();
        } else if (PropertyType.ptComplex == propertyInfo.getPropertyDataType()) {
            childProperties = propertyInfo.getDataType().getComplexMembers().iterator();
        }

        // Did find child elements?
        if ((null == childProperties) && (arrayChild == null)) {
            return values;
        }

        // Iterate through elements and fill in references
        int index = 0;
        for (Object arrayValue : values) {
            Object value;

            // Evaluate value
            if (null != arrayChild) {
                value = evaluate(arrayValue, arrayChild, provider);
            } else if (null != childProperties) {
                // Just check the next child
                ConfigurationPropertyMetaData nestedChild = childProperties.next();

                // Evaluate nested item
                value = evaluate(arrayValue, nestedChild, provider);
            } else {
                value = null;
            }

            // Set to array
            if ((arrayValue != null) && !arrayValue.equals(value)) {
                // Check if need to clone
                if (clone) {
                    values = new ArrayList<Object>(values);
                    clone = false;
                }

                // Replace object in location
                values.set(index, value);
            }

            // Go to next property
            ++index;
        }

        // Return what was provided
        return values;
    }
}
