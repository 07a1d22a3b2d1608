/*
 * Answers variable lookups, text substitution and requests for the variable list, each through the
 * variables map of the repository taken from the configuration service. The repository is set and
 * cleared only through the protected set and unset methods, so before set or after unset the field
 * is null.
 */
package com.ixtero.rhapsody.configuration.variables.spi;

import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.ConfigurationService;
import com.ixtero.rhapsody.configuration.variables.VariablesMap;
import com.ixtero.rhapsody.configuration.variables.VariablesService;

import java.util.Collections;
import java.util.Map;

public class VariablesServiceImpl implements VariablesService {

    private final VariablesEvaluator variablesEvaluator = new VariablesEvaluatorImpl();
    private Repository repository;

    protected void setConfigurationService(ConfigurationService configurationService) {
        repository = configurationService.getRepository();

    }

    protected void unsetConfigurationService(ConfigurationService configurationService) {
        repository = null;
    }

    @Override
    public String getValue(String name) {
        VariablesMap variablesMap = repository.getVariablesMap();

        return variablesMap.getValue(name);
    }

    @Override
    public String replaceVariables(String text) {
        // Substitution is done by one VariablesEvaluatorImpl held by this service.
        return variablesEvaluator.evaluate(text, repository.getVariablesMap());
    }

    @Override
    public Map<String, String> getVariables() {

        VariablesMap variablesMap = repository.getVariablesMap();
        // The read-only view covers the map from getVariables, so encrypted names carry their
        // suffix and their values stay encrypted.
        return Collections.unmodifiableMap(variablesMap.getVariables());
    }

}
