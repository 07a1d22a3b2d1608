/*
 * Keeps named configuration variables, each with a system value and an optional override, and
 * returns a variable's effective value, where the override wins. setVariables rebuilds the whole
 * map from a name-to-value map; a name ending in a marker suffix marks the variable as encrypted,
 * and the name is stored without that suffix. setVariableOverrides first clears every override,
 * then sets overrides only for names that already exist. Encrypted variables keep their values in
 * encrypted form through one shared encryptor and are decrypted on each read. Every public method
 * is synchronized on the instance.
 */
package com.ixtero.rhapsody.configuration.variables.spi;

import com.ixtero.rhapsody.configuration.temp.persistence.spi.ConfigurationServiceImpl;
import com.ixtero.rhapsody.configuration.variables.VariablesMap;
import com.ixtero.rhapsody.security.internal.Encryptor;
import com.ixtero.rhapsody.security.internal.EncryptorException;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public class VariablesMapImpl implements VariablesMap {

    /**
     * One entry of the map. Its system value and its override are both kept in the form given by
     * isEncrypted: encrypted text when the flag is set, plain text otherwise.
     */
    private class Variable {

        private String name;

        private String systemValue;
        private String configValue;
        private boolean isEncrypted;

        /**
         * Constructor
         */
        public Variable(final String name) {
            this.name = name;
            this.isEncrypted = false;
            this.systemValue = null;
            this.configValue = null;
        }

        /**
         * @return the value
         */
        public String getValue() {
            // Reading an encrypted variable decrypts it each time. A variable with neither value
            // gives the empty string, and so does a failed decryption.
            if (configValue != null) {
                if (isEncrypted) {
                    return decrypt(name, configValue);
                }
                return configValue;
            }

            if (systemValue == null) {
                return "";
            }

            if (isEncrypted) {
                return decrypt(name, systemValue);
            }

            return systemValue;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @param systemValue
         *            the systemValue to set
         */
        public void setSystemValue(String systemValue, boolean encrypted) {
            // The flag says which form the incoming value is in. When that form differs from the
            // variable's stored form, the value is converted. For example, a plain value passed to
            // an encrypted variable is encrypted before it is stored.
            if (isEncrypted() != encrypted) {
                if (encrypted) {
                    this.systemValue = decrypt(name, systemValue);
                } else {
                    this.systemValue = encrypt(name, systemValue);
                }
            } else {
                this.systemValue = systemValue;
            }

        }

        public String getSystemValue() {
            return systemValue;
        }

        public void setConfigValue(String configValue, boolean encrypted) {
            if (isEncrypted() != encrypted) {
                if (encrypted) {
                    this.configValue = decrypt(name, configValue);
                } else {
                    this.configValue = encrypt(name, configValue);
                }
            } else {
                this.configValue = configValue;
            }
        }

        public String getConfigValue() {
            return configValue;
        }

        /**
         * @param isEncrypted
         *            the isEncrypted to set
         */
        public void setEncrypted(boolean isEncrypted) {

            // Returning early when the flag does not change stops a second encryption of values
            // that are already encrypted.
            if (isEncrypted == this.isEncrypted) {
                return;
            }

            this.isEncrypted = isEncrypted;

            // encrypt and decrypt pass null through unchanged, so a missing value stays null after
            // the conversion.
            if (isEncrypted) {
                systemValue = encrypt(name, systemValue);
                configValue = encrypt(name, configValue);
            } else {
                systemValue = decrypt(name, systemValue);
                configValue = decrypt(name, configValue);
            }

        }

        /**
         * @return the isEncrypted
         */
        public boolean isEncrypted() {
            return isEncrypted;
        }

        public void clear() {
            systemValue = null;
            configValue = null;

        }
    }

    /**
     * Keys are variable names without the encrypted suffix.
     */
    private final Map<String, Variable> variables = new HashMap<String, VariablesMapImpl.Variable>();
    private final static String ENCRYPTED_SUFFIX = decode("");

    /**
     * The encryptor is obtained once for each instance, when the instance is created.
     */
    private final Encryptor encryptor = ConfigurationServiceImpl.getPasswordEncryptor();

    private static final String[] STRINGS = { decode(""), decode(""), decode("") };

    private static final Logger LOG = Logger.getLogger(VariablesMapImpl.class);

    @Override
    public synchronized void setVariables(Map<String, String> variables) {

        // The map is replaced, not merged, so variables missing from the input are dropped
        // together with their overrides.
        this.variables.clear();

        for (Entry<String, String> entry : variables.entrySet()) {

            String name = entry.getKey();
            String value = entry.getValue();

            boolean encrypted = false;

            // For example, a key of "db" plus the suffix becomes the variable "db" with its
            // encrypted flag set.
            if (name.endsWith(ENCRYPTED_SUFFIX)) {
                encrypted = true;
                name = name.substring(0, name.length() - ENCRYPTED_SUFFIX.length());
            }

            Variable variable = createVariable(name);
            // On a new variable, setEncrypted converts only nulls. setSystemValue then gets a flag
            // that matches, so the value is stored as given: encrypted input stays encrypted text.
            variable.setEncrypted(encrypted);
            variable.setSystemValue(value, encrypted);
        }
    }

    @Override
    public synchronized void setVariableOverrides(Map<String, String> overrides) {

        // Clearing every override first means that any override missing from the new map is
        // removed.
        for (Variable variable : this.variables.values()) {
            variable.setConfigValue(null, false);
        }

        for (Entry<String, String> entry : overrides.entrySet()) {
            Variable variable = getVariable(entry.getKey());

            if (variable != null) {
                // Overrides for unknown names are skipped. Passing the variable's own flag stores
                // the value unchanged, so the override for an encrypted variable is expected to be
                // encrypted already.
                variable.setConfigValue(entry.getValue(), variable.isEncrypted());
            }
        }
    }

    @Override
    public synchronized Map<String, String> getVariables() {
        Map<String, String> variables = new HashMap<String, String>();

        // Reverses setVariables: the suffix is added back to encrypted names, values are returned
        // in stored form, and variables without a system value are left out.
        for (Variable variable : this.variables.values()) {
            String value = variable.getSystemValue();
            if (value != null) {
                String name = variable.getName();

                if (variable.isEncrypted()) {
                    name = name + ENCRYPTED_SUFFIX;
                }

                variables.put(name, value);
            }
        }

        return variables;
    }

    @Override
    public synchronized Map<String, String> getVariableOverrides() {
        Map<String, String> variables = new HashMap<String, String>();

        // Overrides are returned under their plain names, without the encrypted suffix, and in
        // stored form.
        for (Variable variable : this.variables.values()) {
            String value = variable.getConfigValue();
            if (value != null) {

                String name = variable.getName();

                variables.put(name, value);
            }
        }

        return variables;
    }

    /**
     * Null passes through as null. On an EncryptorException the method logs a warning with the
     * variable name and returns the empty string instead of throwing.
     */
    private String encrypt(String name, String textToEncrypt) {
        try {
            if (textToEncrypt == null) {
                return null;
            }
            return encryptor.encrypt(textToEncrypt);
        } catch (EncryptorException e) {
            LOG.warn(STRINGS[2] + name + STRINGS[1], e);
        }
        return "";
    }

    private String decrypt(String name, String textToDecrypt) {
        try {
            if (textToDecrypt == null) {
                return null;
            }

            return encryptor.decrypt(textToDecrypt);
        } catch (EncryptorException e) {
            LOG.warn(STRINGS[0] + name + "", e);
        }
        return "";
    }

    /**
     * Replaces any variable that already has this name.
     */
    private synchronized Variable createVariable(String name) {
        Variable var = new Variable(name);
        variables.put(name, var);
        return var;
    }

    protected synchronized Variable getVariable(String name) {
        return variables.get(name);
    }

    /**
     * Creates the variable if it is missing. setEncrypted runs first, so existing values are
     * converted to the new form; the new value is then treated as plain text and encrypted when
     * the variable is flagged.
     */
    public synchronized void setSystemValue(String name, String value, boolean encrypted) {
        Variable var = getVariable(name);

        if (var == null) {
            var = createVariable(name);
        }

        var.setEncrypted(encrypted);
        var.setSystemValue(value, false);
    }

    /**
     * Names not in the map are ignored. The value is taken as plain text and is encrypted if the
     * variable is flagged as encrypted.
     */
    public synchronized void setConfigValue(String name, String value) {
        Variable var = getVariable(name);

        if (var == null) {
            return;
        }

        var.setConfigValue(value, false);
    }

    public synchronized void deleteVariable(String name) {
        variables.remove(name);
    }

    @Override
    public synchronized String getValue(String key) {
        // An unknown key gives the empty string, not null.
        Variable variable = variables.get(key);

        if (variable == null) {
            return "";
        }

        return variable.getValue();
    }

    // XORs each character with a repeating five-value sequence and interns the result
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 73;
                break;
            case 1:
                mask = 84;
                break;
            case 2:
                mask = 14;
                break;
            case 3:
                mask = 114;
                break;
            default:
                mask = 96;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
