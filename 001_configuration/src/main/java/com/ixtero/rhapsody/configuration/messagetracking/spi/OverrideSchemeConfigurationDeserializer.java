/*
 * Builds a scheme configuration that overrides a base scheme, using flat string values from a
 * Configuration. deserialize reads the base scheme id, looks it up in the SchemeConfigurationsMap,
 * and returns null, the base itself, or an OverrideSchemeConfiguration wrapping it. Which it
 * returns depends on whether an overrides blob or an error-destinations value is present. The
 * wrapper then receives scalar settings, an optional rebuilt list of response code actions, and
 * error actions, in that order. All key names and error texts are static constants built once at
 * class load by decode.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.ConfigurationParser;
import com.ixtero.rhapsody.configuration.messagetracking.ActionType;
import com.ixtero.rhapsody.configuration.messagetracking.ErrorAction;
import com.ixtero.rhapsody.configuration.messagetracking.ExplicitResponseCodeActionConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseCodeActionConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationsMap;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.module.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverrideSchemeConfigurationDeserializer {
    public SchemeConfiguration deserialize(Configuration values, SchemeConfigurationsMap schemeConfigurationsMap, IdConverter idConverter) throws SchemeSerializationException, IOException {
        // A missing id falls back to -1, so any negative or absent id makes the method return null
        // rather than fail.
        final int baseSchemeId = values.getAsInt(BASE_SCHEME_ID, -1);
        if(baseSchemeId < 0) {
            return null;
        }
        final SchemeConfiguration baseConfiguration = schemeConfigurationsMap.getSchemeConfiguration(baseSchemeId);
        if(baseConfiguration == null) {
            // MESSAGES[0] and MESSAGES[1] wrap the id, so the text reads as prefix, id, suffix.
            throw new SchemeSerializationException(MESSAGES[0] + baseSchemeId + MESSAGES[1]);
        }

        final OverrideSchemeConfiguration retVal;

        final String rawOverrides = values.get(SCHEME_OVERRIDES_KEY);
        // Only the presence of this value matters here. Its content is carried along unparsed.
        final boolean hasErrorDestinations = values.get(ERROR_DESTINATIONS_KEY) != null;
        Map overrides = null;
        if(rawOverrides != null) {
            // If the decoded object is not a Map, the cast fails with ClassCastException when
            // assertions are off, and the assert fails first when they are on.
            final Object decodedOverrides = ConfigurationParser.decodeObject(rawOverrides);
            assert decodedOverrides instanceof Map;
            overrides = (Map) decodedOverrides;
        } else {
            if (!hasErrorDestinations) {
                // simple bypass case.
                return baseConfiguration;
            }
            // With no overrides blob, a one-entry map holding just the error-destinations value
            // stands in. Every scalar and action lookup below then finds nothing, and the wrapper
            // keeps the base settings.
            overrides = new HashMap();
            overrides.put(ERROR_DESTINATIONS_KEY, values.get(ERROR_DESTINATIONS_KEY));
        }

        if(rawOverrides == null && !hasErrorDestinations) {
            return baseConfiguration;
        }

        retVal = new OverrideSchemeConfiguration(baseConfiguration);

        // The (String) casts require each decoded value to be text. Boolean.valueOf yields true
        // only for "true" in any case, so "yes" or "1" count as false.
        String temp = (String) overrides.get(ROUTE_RESPONSE_MESSAGES_KEY);
        if(temp != null) {
            retVal.setRouteResponseMessages(Boolean.valueOf(temp));
        }

        temp = (String) overrides.get(NO_RESPONSE_TIMEOUT_KEY);
        if(temp != null) {
            // Integer.parseInt throws NumberFormatException on non-numeric text such as "10s". The
            // error is not caught, so it leaves deserialize.
            retVal.setNoResponseTimeout(Integer.parseInt(temp));
        }

        temp = (String) overrides.get(MAX_TIMEOUT_RESENDS_KEY);
        if(temp != null) {
            retVal.setMaxTimeoutResends(Integer.parseInt(temp));
        }

        temp = (String) overrides.get(MAX_RESPONSE_CODE_ACTION_RESENDS_KEY);
        if(temp != null) {
            retVal.setMaxResponseCodeActionResends(Integer.parseInt(temp));
        }

        final Object rawResponseCodeActions = overrides.get(RESPONSE_CODE_ACTIONS_KEY);
        if(rawResponseCodeActions != null) {
            assert rawResponseCodeActions instanceof Map;
            configureResponseCodeActions((Map) rawResponseCodeActions, retVal, baseConfiguration);
        }

        // This runs even when no response code actions were given. Error actions are independent
        // of them.
        configureErrorActions(idConverter, overrides, retVal);

        return retVal;
    }

    /**
     * Applies up to five error actions to the wrapper. The three arrays below are parallel: index
     * i of each must name the same error type, or actions would be filed under the wrong type or
     * read the wrong destination.
     */
    private void configureErrorActions(IdConverter idConverter, Map<String, Object> overrides, OverrideSchemeConfiguration retVal) {
        final ErrorAction.ErrorType[] errorTypes = {
                ErrorAction.ErrorType.DUPLICATE_RESPONSE,
                ErrorAction.ErrorType.LATE_RESPONSE,
                ErrorAction.ErrorType.MAX_TIMEOUT_RESENDS,
                ErrorAction.ErrorType.UNRECOGNIZED_MESSAGE,
                ErrorAction.ErrorType.UNSOLICITED_RESPONSE
        };
        final String[] actionKeys = {
            DUPLICATE_RESPONSE_ACTION_KEY,
            LATE_RESPONSE_ACTION_KEY,
            MAX_TIMEOUT_RESENDS_ACTION_KEY,
            UNRECOGNIZED_ORIGINAL_ACTION_KEY,
            UNSOLICITED_RESPONSE_ACTION_KEY
        };
        final String[] destinationKeys = {
                DUPLICATE_RESPONSE_ACTION_DESTINATION_KEY,
                LATE_RESPONSE_ACTION_DESTINATION_KEY,
                MAX_TIMEOUT_RESENDS_ACTION_DESTINATION_KEY,
                UNRECOGNIZED_ORIGINAL_ACTION_DESTINATION_KEY,
                UNSOLICITED_RESPONSE_ACTION_DESTINATION_KEY
        };

        ErrorAction temp;
        // The bound comes from actionKeys, so all three arrays must keep the same length.
        for(int i = 0; i < actionKeys.length; i++) {
            temp = createErrorAction(idConverter, overrides, errorTypes[i], actionKeys[i], destinationKeys[i]);
            // An absent action key yields null, and the wrapper is left untouched for that type.
            if(temp != null) {
                retVal.setErrorAction(temp);
            }
        }
    }

    private ErrorAction createErrorAction(IdConverter idConverter, Map<String, Object> overrides, ErrorAction.ErrorType errorType, String key, String destinationKey) {
        final String actionToken = (String) overrides.get(key);
        if(actionToken == null) {
            return null;
        }
        // The action text is decoded before the destination is read, because the destination
        // matters only for a reroute.
        final ActionType actionType = ActionType.decodeValue(actionToken);
        // For any other action type a stored destination is ignored. For example, a destination
        // set next to a non-reroute action is dropped.
        final String destination = (actionType == ActionType.REROUTE_TO_COMM_POINT) ?
            (String) overrides.get(destinationKey) : null;
        // A reroute with no destination still builds an action through the two-argument
        // constructor, without the IdConverter.
        return (destination != null) ?
                new ErrorAction(idConverter, errorType, actionType, destination) :
                new ErrorAction(errorType, actionType);
    }

    /**
     * Rebuilds the whole list of response code actions by index, mixing entries from the overrides
     * with entries copied from the base.
     */
    private void configureResponseCodeActions(Map rawResponseCodeActions, OverrideSchemeConfiguration retVal, SchemeConfiguration baseConfiguration) {
        String temp = (String) rawResponseCodeActions.get(RESPONSE_CODE_ACTIONS_LENGTH_KEY);
        final int length;
        final List responseCodeActions = new ArrayList();
        final List baseResponseCodeActions = baseConfiguration.getResponseCodeActions();
        // Without an explicit length the new list has the base list's size. A given length may
        // make the list shorter or longer than the base.
        if(temp == null) {
            length = baseResponseCodeActions.size();
        } else {
            length = Integer.parseInt(temp);
        }

        Map currentActionMap;
        String rawResponseCode;
        for(int i = 0; i < length; i++) {
            // Entries are stored under their index as a decimal string, "0", "1" and so on.
            currentActionMap = (Map) rawResponseCodeActions.get(Integer.toString(i));
            rawResponseCode = (currentActionMap != null) ?
                    (String) currentActionMap.get(RESPONSE_CODE_ACTION_RESPONSE_CODE_KEY) :
                    null;
            // A missing entry inherits the base entry at the same index. For example, with 3 base
            // actions and length "4", gaps at 1 and 2 copy base entries 1 and 2. A gap at 3
            // throws, because no base entry 3 exists.
            if(currentActionMap == null) {
                if(i < baseResponseCodeActions.size()) {
                    responseCodeActions.add(baseResponseCodeActions.get(i));
                    continue;
                } else {
                    // MESSAGES[3] and MESSAGES[2] wrap the index, so the message reads as prefix,
                    // index, suffix.
                    throw new IllegalArgumentException(MESSAGES[3] + i + MESSAGES[2]);
                }
            }
            final String acceptAnyResponseCode =  (String) currentActionMap.get(RESPONSE_CODE_ACTION_ACCEPT_ANY_RESPONSE_CODE_KEY);
            final String ackType = (String) currentActionMap.get(RESPONSE_CODE_ACTION_ACK_TYPE_KEY);
            final String resendOriginal = (String) currentActionMap.get(RESPONSE_CODE_ACTION_RESEND_ORIGINAL_KEY);
            final String actionName = (String) currentActionMap.get(RESPONSE_CODE_ACTION_ACTION_KEY);
            final String notify = (String) currentActionMap.get(RESPONSE_CODE_ACTION_NOTIFY_KEY);

            // An absent flag means the entry matches only an explicit response code.
            final boolean acceptAny = acceptAnyResponseCode == null ? false : Boolean.valueOf(acceptAnyResponseCode);

            // Only the explicit variant carries a code, hence the cast below when acceptAny is
            // false.
            ResponseCodeActionConfiguration currentConfiguration = acceptAny ?
                    new BaseResponseCodeActionConfiguration() :
                    new BaseExplicitResponseCodeActionConfiguration();

            // The ack type and action names go to the decodeValue methods even when absent, so
            // null handling rests with those methods.
            currentConfiguration.setAcknowledgementType(ResponseCodeActionConfiguration.AcknowledgmentType.decodeValue(ackType));
            currentConfiguration.setAction(ActionType.decodeValue(actionName));
            // Missing notify or resend-original text gives false.
            currentConfiguration.setNotify(Boolean.valueOf(notify));
            currentConfiguration.setResendOriginal(Boolean.valueOf(resendOriginal));

            if(!acceptAny) {
                ((ExplicitResponseCodeActionConfiguration)currentConfiguration).setCode(rawResponseCode);
            }
            responseCodeActions.add(currentConfiguration);
        }
        // The list replaces the base list on the wrapper as a whole, not entry by entry.
        retVal.setResponseCodeActions(responseCodeActions);
    }

    /**
     * Key names looked up in the Configuration, the decoded overrides map and each response code
     * action map. Each is filled once in the static block.
     */
    private static final String SCHEME_OVERRIDES_KEY;
    private static final String BASE_SCHEME_ID;
    private static final String ROUTE_RESPONSE_MESSAGES_KEY;
    private static final String NO_RESPONSE_TIMEOUT_KEY;
    private static final String MAX_TIMEOUT_RESENDS_KEY;
    private static final String MAX_RESPONSE_CODE_ACTION_RESENDS_KEY;
    private static final String RESPONSE_CODE_ACTIONS_KEY;
    private static final String DUPLICATE_RESPONSE_ACTION_KEY;
    private static final String LATE_RESPONSE_ACTION_KEY;
    private static final String MAX_TIMEOUT_RESENDS_ACTION_KEY;
    private static final String UNRECOGNIZED_ORIGINAL_ACTION_KEY;
    private static final String UNSOLICITED_RESPONSE_ACTION_KEY;
    private static final String DUPLICATE_RESPONSE_ACTION_DESTINATION_KEY;
    private static final String LATE_RESPONSE_ACTION_DESTINATION_KEY;
    private static final String MAX_TIMEOUT_RESENDS_ACTION_DESTINATION_KEY;
    private static final String UNRECOGNIZED_ORIGINAL_ACTION_DESTINATION_KEY;
    private static final String UNSOLICITED_RESPONSE_ACTION_DESTINATION_KEY;
    private static final String RESPONSE_CODE_ACTIONS_LENGTH_KEY;
    private static final String RESPONSE_CODE_ACTION_RESPONSE_CODE_KEY;
    private static final String RESPONSE_CODE_ACTION_ACCEPT_ANY_RESPONSE_CODE_KEY;
    private static final String RESPONSE_CODE_ACTION_ACK_TYPE_KEY;
    private static final String RESPONSE_CODE_ACTION_RESEND_ORIGINAL_KEY;
    private static final String RESPONSE_CODE_ACTION_ACTION_KEY;
    private static final String RESPONSE_CODE_ACTION_NOTIFY_KEY;
    private static final String ERROR_DESTINATIONS_KEY;
    /**
     * Error text fragments. Indices 0 and 1 surround a base scheme id, and indices 3 and 2
     * surround a response code action index.
     */
    private static final String[] MESSAGES;

    static {
        // The assignment order here differs from the declaration order. As static finals, each
        // field must be assigned exactly once in this block.
        LATE_RESPONSE_ACTION_KEY = decode("");
        UNRECOGNIZED_ORIGINAL_ACTION_DESTINATION_KEY = decode("");
        MAX_RESPONSE_CODE_ACTION_RESENDS_KEY = decode("");
        RESPONSE_CODE_ACTIONS_KEY = decode("");
        UNSOLICITED_RESPONSE_ACTION_KEY = decode("");
        RESPONSE_CODE_ACTION_ACTION_KEY = decode("");
        ERROR_DESTINATIONS_KEY = decode("");
        RESPONSE_CODE_ACTION_RESPONSE_CODE_KEY = decode("");
        DUPLICATE_RESPONSE_ACTION_KEY = decode("");
        BASE_SCHEME_ID = decode("");
        UNSOLICITED_RESPONSE_ACTION_DESTINATION_KEY = decode("");
        NO_RESPONSE_TIMEOUT_KEY = decode("");
        RESPONSE_CODE_ACTION_RESEND_ORIGINAL_KEY = decode("");
        RESPONSE_CODE_ACTION_ACCEPT_ANY_RESPONSE_CODE_KEY = decode("");
        MAX_TIMEOUT_RESENDS_ACTION_DESTINATION_KEY = decode("");
        MAX_TIMEOUT_RESENDS_KEY = decode("");
        DUPLICATE_RESPONSE_ACTION_DESTINATION_KEY = decode("");
        RESPONSE_CODE_ACTION_ACK_TYPE_KEY = decode("");
        UNRECOGNIZED_ORIGINAL_ACTION_KEY = decode("");
        ROUTE_RESPONSE_MESSAGES_KEY = decode("");
        LATE_RESPONSE_ACTION_DESTINATION_KEY = decode("");
        RESPONSE_CODE_ACTIONS_LENGTH_KEY = decode("");
        SCHEME_OVERRIDES_KEY = decode("");
        MAX_TIMEOUT_RESENDS_ACTION_KEY = decode("");
        RESPONSE_CODE_ACTION_NOTIFY_KEY = decode("");
        // All four slots are used by the two error messages above.
        MESSAGES = new String[] {decode(""), decode(""), decode(""), decode("")};
    }

    // Reverses the position-dependent XOR applied to the stored string constants.
    private static String decode(String encoded) {
        // toCharArray returns a new array, so the argument string is not changed.
        final char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends on the position modulo 5, so the pattern repeats every five
            // characters. For example, index 7 uses the case 2 mask, as index 2 does.
            switch (i % 5) {
                case 0:
                    mask = 61;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 29;
                    break;
                default:
                    mask = 22;
                    break;
            }
            // XOR with the same mask twice restores the character, so this routine also reverses
            // itself. All masks fit in seven bits, so only low bits change.
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern returns the canonical instance, so equal keys share one String object.
        return new String(chars).intern();
    }
}
