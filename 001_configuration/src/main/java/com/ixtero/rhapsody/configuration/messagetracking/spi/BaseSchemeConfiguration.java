/*
 * Holds the settings of one message-tracking scheme: its ids, its tracked and response message
 * definitions, its message configurations, its resend and timeout numbers, its response code
 * actions and one action for each error type. Callers build it with an id, guid and non-null name,
 * then fill it through setters. Each list setter turns null into an empty list and stores the rest
 * as a read-only view. Each error-action getter falls back to a shared NO_OPERATION default while
 * its field is null. The copy constructor backs clone, and equals compares every setting except
 * the guid through the getters, so a default action and an equal explicitly set action count as
 * the same.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.definition.DefinitionReference;
import com.ixtero.rhapsody.configuration.messagetracking.ActionType;
import com.ixtero.rhapsody.configuration.messagetracking.ErrorAction;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseCodeActionConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.TrackedMessageConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base configuration model for the scheme.
 */
public class BaseSchemeConfiguration implements SchemeConfiguration {

    /**
     * The configuration element id.
     */
    private int id;

    /**
     * The globally unique identifier.
     */
    private String guid;

    /**
     * The configuration name.
     */
    private String name;

    /**
     * The outgoing tracked message definition.
     */
    private DefinitionReference trackedMessageDefinition;

    /**
     * The response message definition.
     */
    private DefinitionReference responseMessageDefinition;

    /**
     * The set of outgoing message configurations.
     */
    private List<TrackedMessageConfiguration> trackedMessageConfigurations = Collections.emptyList();

    /**
     * The list of response message configurations.
     */
    private List<ResponseMessageConfiguration> responseMessageConfigurations = Collections.emptyList();

    /**
     * Flag indicating that we should route the response messages.
     */
    private boolean routeResponseMessages;

    /**
     * The timeout configuration.
     */
    private int noResponseTimeout;
    /**
     * Read back through getMaxTimeoutResends, and compared in equals along with the other counts.
     */
    private int maxTimeoutResends;
    private int maxResponseCodeActionResends;
    /**
     * Read back through getDelayBetweenResponseCodeActionResends, so its setter and getter names
     * differ.
     */
    private int delayBetweenResends;

    /**
     * The list of response code actions.
     */
    private List<ResponseCodeActionConfiguration> responseCodeActions = Collections.emptyList();

    /**
     * Duplicate response action.
     */
    private ErrorAction duplicateResponseAction;

    /**
     * The late response action.
     */
    private ErrorAction lateResponseAction;

    /**
     * The max timeout resends action.
     */
    private ErrorAction maxTimeoutResendsAction;

    /**
     * The unrecognised message action.
     */
    private ErrorAction unrecognizedMessageAction;

    /**
     * The unsolicited response action.
     */
    private ErrorAction unsolicitedResponseAction;

    /**
     * Default error actions, returned when no action has been set.
     */
    private static final ErrorAction DUPLICATE_RESPONSE_ACTION
            = new ErrorAction(ErrorAction.ErrorType.DUPLICATE_RESPONSE, ActionType.NO_OPERATION);

    /**
     * Like the duplicate default above, each of these constants is shared by every instance. It
     * pairs its own error type with NO_OPERATION, so a getter's fallback still reports the type
     * that was asked for.
     */
    private static final ErrorAction LATE_RESPONSE_ACTION
            = new ErrorAction(ErrorAction.ErrorType.LATE_RESPONSE, ActionType.NO_OPERATION);

    private static final ErrorAction MAX_TIMEOUT_RESENDS_ACTION
            = new ErrorAction(ErrorAction.ErrorType.MAX_TIMEOUT_RESENDS, ActionType.NO_OPERATION);

    private static final ErrorAction UNRECOGNIZED_MESSAGE_ACTION
            = new ErrorAction(ErrorAction.ErrorType.UNRECOGNIZED_MESSAGE, ActionType.NO_OPERATION);

    private static final ErrorAction UNSOLICITED_RESPONSE_ACTION
            = new ErrorAction(ErrorAction.ErrorType.UNSOLICITED_RESPONSE, ActionType.NO_OPERATION);

    /**
     * Constructor.
     *
     * @param id The configuration element id.
     * @param guid The globally unique identifier.
     * @param name The configuration display name.
     */
    public BaseSchemeConfiguration(int id, String guid, String name) {
        // Only the name is checked. equals calls getName().equals(...) without a null test, so a
        // null name would fail there, while a null guid is allowed.
        if (name == null) {
            throw new NullPointerException("");
        }

        this.id = id;
        this.guid = guid;
        this.name = name;
    }

    /**
     * Copy constructor.
     *
     * @param source The source object to copy.
     */
    protected BaseSchemeConfiguration(BaseSchemeConfiguration source) {
        // Ids.
        id = source.getId();
        // These three fields are assigned directly because the class has no setters for them.
        guid = source.getGuid();
        name = source.getName();

        // Message definitions.
        setTrackedMessageDefinition(source.getTrackedMessageDefinition());
        // Definition references are copied as references, so the copy and its source point to the
        // same definition objects.
        setResponseMessageDefinition(source.getResponseMessageDefinition());

        // Message configurations.
        setTrackedMessageConfigurations(new ArrayList<TrackedMessageConfiguration>(
                source.getTrackedMessageConfigurations()
        ));
        // Each list is first copied into a new ArrayList, so later changes to the source's backing
        // list do not reach the copy. The elements themselves stay shared.
        setResponseMessageConfigurations(new ArrayList<ResponseMessageConfiguration>(
                source.getResponseMessageConfigurations()
        ));

        // The settings below are set on the fields: a subclass's setters may use its own fields,
        // which are not yet set while this constructor runs.

        // Boolean.
        routeResponseMessages = source.isRouteResponseMessages();

        // Timeouts.
        noResponseTimeout = source.getNoResponseTimeout();
        maxTimeoutResends = source.getMaxTimeoutResends();
        maxResponseCodeActionResends = source.getMaxResponseCodeActionResends();
        delayBetweenResends = source.getDelayBetweenResponseCodeActionResends();

        // Response actions.
        responseCodeActions = Collections.unmodifiableList(new ArrayList<ResponseCodeActionConfiguration>(
                source.getResponseCodeActions()
        ));

        // Error actions.
        duplicateResponseAction = source.getDuplicateResponseAction();
        // These read through the getters, so a null field in the source arrives here as the
        // matching NO_OPERATION default rather than null. The copy's getters still return the same
        // value as the source's.
        lateResponseAction = source.getLateResponseAction();
        maxTimeoutResendsAction = source.getMaxTimeoutResendsAction();
        unrecognizedMessageAction = source.getUnrecognizedMessageAction();
        unsolicitedResponseAction = source.getUnsolicitedResponseAction();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        // This always builds a BaseSchemeConfiguration, so a subclass that wants clone to return
        // its own type has to override it.
        return new BaseSchemeConfiguration(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId() {
        return this.id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGuid() {
        return this.guid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    public void setTrackedMessageDefinition(DefinitionReference value) {
        // A null value is kept as null. equals then treats it as unequal to any non-null
        // definition.
        trackedMessageDefinition = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DefinitionReference getTrackedMessageDefinition() {
        return trackedMessageDefinition;
    }

    public void setResponseMessageDefinition(DefinitionReference value) {
        responseMessageDefinition = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DefinitionReference getResponseMessageDefinition() {
        return responseMessageDefinition;
    }

    /**
     * Null becomes the shared empty list, so getTrackedMessageConfigurations never returns null. A
     * non-null list is wrapped without copying, so changes the caller makes to it later still show
     * through the getter.
     */
    public void setTrackedMessageConfigurations(List<TrackedMessageConfiguration> value) {
        if (value == null) {
            trackedMessageConfigurations = Collections.emptyList();
            return;
        }
        trackedMessageConfigurations = Collections.unmodifiableList(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TrackedMessageConfiguration> getTrackedMessageConfigurations() {
        return trackedMessageConfigurations;
    }

    /**
     * Follows the same rule as the tracked list: null becomes empty, and anything else becomes a
     * read-only view of the caller's list.
     */
    public void setResponseMessageConfigurations(List<ResponseMessageConfiguration> value) {
        if (value == null) {
            responseMessageConfigurations = Collections.emptyList();
            return;
        }
        responseMessageConfigurations = Collections.unmodifiableList(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResponseMessageConfiguration> getResponseMessageConfigurations() {
        return responseMessageConfigurations;
    }

    public void setRouteResponseMessages(boolean value) {
        routeResponseMessages = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRouteResponseMessages() {
        return routeResponseMessages;
    }

    public void setNoResponseTimeout(int value) {
        // The value is stored as given, with no range check; zero and negative numbers are
        // accepted.
        noResponseTimeout = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNoResponseTimeout() {
        return noResponseTimeout;
    }

    public void setMaxTimeoutResends(int value) {
        maxTimeoutResends = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxTimeoutResends() {
        return maxTimeoutResends;
    }

    public void setMaxResponseCodeActionResends(int value) {
        maxResponseCodeActionResends = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxResponseCodeActionResends() {
        return maxResponseCodeActionResends;
    }

    public void setDelayBetweenResends(int value) {
        delayBetweenResends = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDelayBetweenResponseCodeActionResends() {
        return delayBetweenResends;
    }

    /**
     * Null clears the actions to an empty list. The copy constructor, by contrast, makes its own
     * copy before wrapping.
     */
    public void setResponseCodeActions(List<ResponseCodeActionConfiguration> value) {
        if (value == null) {
            responseCodeActions = Collections.emptyList();
            return;
        }
        responseCodeActions = Collections.unmodifiableList(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResponseCodeActionConfiguration> getResponseCodeActions() {
        return responseCodeActions;
    }

    /**
     * Passing null restores the default: getDuplicateResponseAction then returns the shared
     * NO_OPERATION action.
     */
    public void setDuplicateResponseAction(ErrorAction value) {
        duplicateResponseAction = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorAction getDuplicateResponseAction() {
        // The fallback happens on each read, so the field itself stays null until a real action is
        // set.
        return duplicateResponseAction == null
                ? DUPLICATE_RESPONSE_ACTION
                : duplicateResponseAction;
    }

    public void setLateResponseAction(ErrorAction value) {
        lateResponseAction = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorAction getLateResponseAction() {
        return lateResponseAction == null
                ? LATE_RESPONSE_ACTION
                : lateResponseAction;
    }

    public void setMaxTimeoutResendsAction(ErrorAction value) {
        maxTimeoutResendsAction = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorAction getMaxTimeoutResendsAction() {
        return maxTimeoutResendsAction == null
                ? MAX_TIMEOUT_RESENDS_ACTION
                : maxTimeoutResendsAction;
    }

    public void setUnrecognizedMessageAction(ErrorAction value) {
        unrecognizedMessageAction = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorAction getUnrecognizedMessageAction() {
        return unrecognizedMessageAction == null
                ? UNRECOGNIZED_MESSAGE_ACTION
                : unrecognizedMessageAction;
    }

    public void setUnsolicitedResponseAction(ErrorAction value) {
        unsolicitedResponseAction = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorAction getUnsolicitedResponseAction() {
        return unsolicitedResponseAction == null
                ? UNSOLICITED_RESPONSE_ACTION
                : unsolicitedResponseAction;
    }

    /**
     * Stores the given action under the setter matching its error type.
     */
    public void setErrorAction(ErrorAction errorAction) {
        // A null argument fails here with a NullPointerException. The checks below are
        // independent, and at most one can match the single type. A type none of them names
        // changes nothing.
        ErrorAction.ErrorType errorType = errorAction.getErrorType();
        if (errorType == ErrorAction.ErrorType.UNRECOGNIZED_MESSAGE) {
            setUnrecognizedMessageAction(errorAction);
        }
        if (errorType == ErrorAction.ErrorType.UNSOLICITED_RESPONSE) {
            setUnsolicitedResponseAction(errorAction);
        }
        if (errorType == ErrorAction.ErrorType.LATE_RESPONSE) {
            setLateResponseAction(errorAction);
        }
        if (errorType == ErrorAction.ErrorType.DUPLICATE_RESPONSE) {
            setDuplicateResponseAction(errorAction);
        }
        if (errorType == ErrorAction.ErrorType.MAX_TIMEOUT_RESENDS) {
            setMaxTimeoutResendsAction(errorAction);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Any SchemeConfiguration implementation can be equal to this one, and a null argument
        // returns false. Every value is read through the getters on both sides, so the
        // null-to-default rules apply to both objects.
        if (!(o instanceof SchemeConfiguration)) return false;
        
        SchemeConfiguration other = (SchemeConfiguration)o;

        // The guid is not compared, so two configurations with the same id, name and settings but
        // different guids are equal.
        return getId() == other.getId()
                && getName().equals(other.getName())
                && equal(getTrackedMessageDefinition(), other.getTrackedMessageDefinition())
                && equal(getResponseMessageDefinition(), other.getResponseMessageDefinition())
                && equal(getTrackedMessageConfigurations(),
                        other.getTrackedMessageConfigurations())
                && equal(getResponseMessageConfigurations(), 
                        other.getResponseMessageConfigurations())
                && isRouteResponseMessages() == other.isRouteResponseMessages()
                && getNoResponseTimeout() == other.getNoResponseTimeout()
                && getMaxTimeoutResends() == other.getMaxTimeoutResends()
                && getMaxResponseCodeActionResends() == other.getMaxResponseCodeActionResends()
                && getDelayBetweenResponseCodeActionResends() == other.getDelayBetweenResponseCodeActionResends()
                && equal(getResponseCodeActions(), other.getResponseCodeActions())
                && equal(getUnrecognizedMessageAction(), other.getUnrecognizedMessageAction())
                && equal(getMaxTimeoutResendsAction(), other.getMaxTimeoutResendsAction())
                && equal(getDuplicateResponseAction(), other.getDuplicateResponseAction())
                && equal(getLateResponseAction(), other.getLateResponseAction())
                && equal(getUnsolicitedResponseAction(), other.getUnsolicitedResponseAction());
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int hashCode() {
        assert (false) : "";
        return 42;
    }

    /**
     * Helper method for comparing string values.
     */
    private boolean equal(String value1, String value2) {
        // Two nulls are equal, and a null never equals a non-null string.
        if (value1 == null) {
            return value2 == null;
        }
        return value1.equals(value2);
    }

    /**
     * Helper method for comparing definitions by name.
     */
    private boolean equal(DefinitionReference value1, DefinitionReference value2) {
        // Two null references are equal. If only one is null, the reference comparison returns
        // false.
        if (value1 == null || value2 == null) {
            return value1 == value2;
        }
        // Definitions are matched by name alone. Two references named "A" are equal even if their
        // other properties differ.
        return equal(value1.getDefinitionName(), value2.getDefinitionName());
    }

    /**
     * Helper method for comparing objects.
     */
    private boolean equal(ErrorAction value1, ErrorAction value2) {
        // ErrorAction.equals decides the comparison once value1 is known to be non-null.
        if (value1 == null) {
            return value2 == null;
        }
        return value1.equals(value2);
    }

    /**
     * Helper method for comparing collections.
     */
    private boolean equal(List value1, List value2) {
        // Quick check on null scenarios.
        if (value1 == null) {
            // Two nulls are equal. When value1 is null and value2 is not, neither quick check
            // returns, and the combined null test below returns false.
            if (value2 == null) return true;
        } else {
            // With both lists present, the size test and containsAll in both directions ignore
            // order. For example, [a, b] equals [b, a], and [a, a, b] also equals [a, b, b], since
            // the sizes match and each list contains every element of the other.
            if (value2 == null) return false;
        }

        // Complete compare scenarios.
        if (value1 == null || value2 == null) return false;

        // Size check.
        if (value1.size() != value2.size()) return false;

        // Collection checks.
        return value1.containsAll(value2) && value2.containsAll(value1);
    }
}
