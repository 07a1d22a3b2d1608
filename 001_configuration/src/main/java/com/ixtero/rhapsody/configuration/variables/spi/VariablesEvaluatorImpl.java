package com.ixtero.rhapsody.configuration.variables.spi;

import com.ixtero.rhapsody.configuration.variables.VariablesProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A property variable evaluator for configuration property value variables.
 */
public class VariablesEvaluatorImpl implements VariablesEvaluator {
    // ------------------------------------------------------------------ Constants
    /**
     * The variable prefix
     */
    private static final String VARIABLE_PREFIX;

    /**
     * The variable suffix
     */
    private static final String VARIABLE_SUFFIX = ")";

    // ------------------------------------------------------------------ Constructors

    /**
     * Construct a new <tt>VariablesEvaluatorImpl</tt> instance.
     */
    public VariablesEvaluatorImpl() {
    }

    // ------------------------------------------------------------------ Private Methods

    final InputStringPart[] split(String input) {
        // Split the whole string
        List<InputStringPart> stringParts = new ArrayList<InputStringPart>();

        boolean inVariable = false;
        StringBuilder tempBuffer = new StringBuilder();

        for (int index = 0; index < input.length(); index++) {
            char c = input.charAt(index);

            // Handle in and out variable differently
            if (!inVariable) {
                // Handle entering into variable mode
                if (input.substring(index).startsWith(VARIABLE_PREFIX)) {
                    inVariable = true;
                    index += VARIABLE_PREFIX.length() - 1;

                    // save last buffer
                    if (tempBuffer.length() > 0) {
                        stringParts.add(new InputStringPart(tempBuffer.toString(), false));
                    }

                    tempBuffer.delete(0, tempBuffer.length());
                    tempBuffer.append(VARIABLE_PREFIX);
                    continue;
                }
            } else {
                if (input.substring(index).startsWith(VARIABLE_SUFFIX)) {
                    inVariable = false;
                    index += VARIABLE_SUFFIX.length() - 1;

                    // Remove prefix
                    tempBuffer.delete(0, VARIABLE_PREFIX.length());

                    // Save last buffer
                    if (tempBuffer.length() > 0) {
                        stringParts.add(new InputStringPart(tempBuffer.toString(), true));
                    }

                    // Clear temp buffer
                    tempBuffer.delete(0, tempBuffer.length());
                    continue;
                }

                // Perform variable validity char test
                if (Character.isLetterOrDigit(c) || ('_' == c)) {
                    tempBuffer.append(c);
                    continue;
                }

                // Just return the variable part as a string and strip off the partial vars
                inVariable = false;
                if (stringParts.size() > 0) {
                    InputStringPart lastPart = stringParts.get(stringParts.size() - 1);
                    if (!lastPart.isVariable) {
                        stringParts.remove(stringParts.size() - 1);
                        tempBuffer.insert(0, lastPart.value);
                    }

                    tempBuffer.append(c);
                } else {
                    tempBuffer.append(c);
                }
                continue;
            }

            // Just add on
            tempBuffer.append(c);
        }

        if (tempBuffer.length() > 0) {
            stringParts.add(new InputStringPart(tempBuffer.toString(), false));
        }

        // Return values
        return stringParts.toArray(new InputStringPart[stringParts.size()]);
    }

    // ------------------------------------------------------------------ Public and Protected Methods

    /**
     * Evaluate the variables in the supplied string.
     *
     * @param input           The value to evaluate against.
     * @param variableHandler The {@link VariablesProvider} reference
     * @return The evaluated result.
     */
    @Override
    public String evaluate(String input, VariablesProvider variableHandler) {
        // Check for valid input
        if ((null == input) || (input.length() == 0)) {
            return input;
        }

        // Split into components
        InputStringPart[] stringParts = split(input);

        StringBuilder result = new StringBuilder();

        for (int index = 0; index < stringParts.length; index++) {
            if (stringParts[index].isVariable) {
                result.append(variableHandler.getValue(stringParts[index].value));
            } else {
                // Just output the value as it is normal text
                result.append(stringParts[index].value);
            }
        }

        // Return string value
        return result.toString();
    }

    /**
     * Check for the variables for the supplied input string.
     *
     * @param input The input string.
     * @return The results
     */
    @Override
    public CheckResult checkForVariables(String input) {
        if (null == input) {
            return CheckResult.NO_VARIABLES;
        }

        // Check for empty strings
        if (input.length() == 0) {
            return CheckResult.NO_VARIABLES;
        }

        // Split the whole string
        InputStringPart[] stringParts = split(input);
        assert stringParts.length > 0;

        if (stringParts.length == 1) {
            return stringParts[0].isVariable ? CheckResult.ONE_SINGLE_VARIABLE : CheckResult.NO_VARIABLES;
        }

        // Find a variable
        for (int index = 0; index < stringParts.length; index++) {
            if (stringParts[index].isVariable) {
                return CheckResult.MIXED_VARIABLES;
            }
        }

        return CheckResult.NO_VARIABLES;
    }

    // ------------------------------------------------------------------ Nested Classes

    /**
     * Input string parts.
     */
    final static class InputStringPart {
        /**
         * The value
         */
        public String value;

        /**
         * If variable or not
         */
        public boolean isVariable;

        /**
         * Construct a new <tt>InputStringPart</tt> instance.
         *
         * @param value      The value.
         * @param isVariable The variable state.
         */
        public InputStringPart(String value, boolean isVariable) {
            this.value = value;
            this.isVariable = isVariable;
        }
    }

    static {
        String v = "";
        char[] data = v.toCharArray();

        // Decode the prefix
        for (int index = 0; index < data.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 102;
                    break;
            }
            data[index] ^= key;
        }

        VARIABLE_PREFIX = new String(data).intern();
    }
}
