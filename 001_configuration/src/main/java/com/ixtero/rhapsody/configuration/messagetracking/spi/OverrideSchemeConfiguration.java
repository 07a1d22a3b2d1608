/*
 * Layers per-setting overrides on top of another scheme configuration. Each setter marks a flag in
 * a boolean array and stores its value through the base class. The matching getter returns that
 * stored value once its flag is set, and otherwise asks the delegate at call time. Definitions and
 * the tracked and response message lists always come from the delegate and cannot be overridden
 * here. Cloning copies the flags and clones the delegate, so the copy reads from its own delegate
 * instance.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.definition.DefinitionReference;
import com.ixtero.rhapsody.configuration.messagetracking.ErrorAction;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseCodeActionConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.TrackedMessageConfiguration;

import java.util.List;

public class OverrideSchemeConfiguration
	extends BaseSchemeConfiguration
{
	/**
	 * The wrapped configuration that answers for every setting not overridden locally; it is fixed
	 * at construction.
	 */
	private final SchemeConfiguration delegate;
	// Flags marking which settings were set locally; unset ones are read from the delegate
	private final boolean [] overrides = new boolean[OVERRIDES_SIZE];

	/**
	 * Each index ties one setter to its getter through the overrides array.
	 */
	private static final int ROUTE_RESPONSE_MESSAGES_OVERRIDE = 1;
	private static final int NO_RESPONSE_TIMEOUT_OVERRIDE = 2;
	private static final int MAX_TIMEOUT_RESENDS_OVERRIDE = 3;
	private static final int MAX_RESPONSE_CODE_ACTIONS_RESENDS_OVERRIDE = 4;
	private static final int DELAY_BETWEEN_RESENDS_OVERRIDE = 5;
	private static final int RESPONSE_CODE_ACTIONS_OVERRIDE = 6;
	private static final int DUPLICATE_RESPONSE_ACTION_OVERRIDE = 7;
	private static final int LATE_RESPONSE_ACTION_OVERRIDE = 8;
	private static final int MAX_TIMEOUT_RESENDS_ACTION_OVERRIDE = 9;
	private static final int UNRECOGNIZED_ORIGINAL_ACTION_OVERRIDE = 10;
	private static final int UNSOLICITED_RESPONSE_ACTION_OVERRIDE = 11;
	private static final int ERROR_DESTINATIONS_OVERRIDE = 12;

	/**
	 * Must stay larger than the highest index above; a new index at or past this size would make
	 * its setter throw ArrayIndexOutOfBoundsException.
	 */
	private static final int OVERRIDES_SIZE = 13;

	public OverrideSchemeConfiguration(SchemeConfiguration delegate)
	{
		// Id, guid and name are copied from the delegate once, here, rather than read through it
		// on each call like the overridable settings.
		super(delegate.getId(), delegate.getGuid(), delegate.getName());
		this.delegate = delegate;
	}

	private OverrideSchemeConfiguration(OverrideSchemeConfiguration configuration)
	{
		super(configuration);

		// Cloning the delegate keeps the copy independent, so later changes to the original's
		// delegate do not show up in the copy's non-overridden settings.
		this.delegate = (SchemeConfiguration) configuration.delegate.clone();
		// Copying the flags keeps overridden settings overridden in the copy; without it the copy
		// would read every setting from its delegate again.
		System.arraycopy(configuration.overrides, 0, overrides, 0, configuration.overrides.length);
	}

	public Object clone()
	{
		return new OverrideSchemeConfiguration(this);
	}

	/**
	 * Not overridable: always answered by the delegate, with no flag or locally stored value.
	 */
	public DefinitionReference getTrackedMessageDefinition()
	{
		return this.delegate.getTrackedMessageDefinition();
	}

	public DefinitionReference getResponseMessageDefinition()
	{
		return this.delegate.getResponseMessageDefinition();
	}

	public List<TrackedMessageConfiguration> getTrackedMessageConfigurations()
	{
		return this.delegate.getTrackedMessageConfigurations();
	}

	public List<ResponseMessageConfiguration> getResponseMessageConfigurations()
	{
		return this.delegate.getResponseMessageConfigurations();
	}

	public void setRouteResponseMessages(boolean routeResponseMessages)
	{
		// The flag is set on every call, even when the value equals the delegate's. It is never
		// cleared, so from then on this setting no longer follows the delegate.
		this.overrides[ROUTE_RESPONSE_MESSAGES_OVERRIDE] = true;
		super.setRouteResponseMessages(routeResponseMessages);
	}

	public boolean isRouteResponseMessages()
	{
		return this.overrides[ROUTE_RESPONSE_MESSAGES_OVERRIDE] ? super.isRouteResponseMessages() : this.delegate.isRouteResponseMessages();
	}

	public void setNoResponseTimeout(int noResponseTimeout)
	{
		this.overrides[NO_RESPONSE_TIMEOUT_OVERRIDE] = true;
		super.setNoResponseTimeout(noResponseTimeout);
	}

	public int getNoResponseTimeout()
	{
		// Example: if the delegate's timeout is 30 and this was never set, this returns 30. After
		// setNoResponseTimeout(60) it returns 60, and still 60 if the delegate later changes to
		// 45.
		return this.overrides[NO_RESPONSE_TIMEOUT_OVERRIDE] ? super.getNoResponseTimeout() : this.delegate.getNoResponseTimeout();
	}

	public void setMaxTimeoutResends(int maxTimeoutResends)
	{
		this.overrides[MAX_TIMEOUT_RESENDS_OVERRIDE] = true;
		super.setMaxTimeoutResends(maxTimeoutResends);
	}

	public int getMaxTimeoutResends()
	{
		return this.overrides[MAX_TIMEOUT_RESENDS_OVERRIDE] ? super.getMaxTimeoutResends() : this.delegate.getMaxTimeoutResends();
	}

	public void setMaxResponseCodeActionResends(int maxResponseCodeActionResends)
	{
		this.overrides[MAX_RESPONSE_CODE_ACTIONS_RESENDS_OVERRIDE] = true;
		super.setMaxResponseCodeActionResends(maxResponseCodeActionResends);
	}

	public int getMaxResponseCodeActionResends()
	{
		return this.overrides[MAX_RESPONSE_CODE_ACTIONS_RESENDS_OVERRIDE] ? super.getMaxResponseCodeActionResends() : this.delegate.getMaxResponseCodeActionResends();
	}

	public void setDelayBetweenResends(int delayBetweenResends)
	{
		// getDelayBetweenResponseCodeActionResends checks this same flag, so this setter and that
		// getter form a pair despite their differing names.
		this.overrides[DELAY_BETWEEN_RESENDS_OVERRIDE] = true;
		super.setDelayBetweenResends(delayBetweenResends);
	}

	public int getDelayBetweenResponseCodeActionResends()
	{
		return this.overrides[DELAY_BETWEEN_RESENDS_OVERRIDE] ? super.getDelayBetweenResponseCodeActionResends() : this.delegate.getDelayBetweenResponseCodeActionResends();
	}

	public void setResponseCodeActions(List<ResponseCodeActionConfiguration> responseCodeAction)
	{
		// Once flagged, the locally stored list is returned in place of the delegate's; the two
		// lists are never merged.
		this.overrides[RESPONSE_CODE_ACTIONS_OVERRIDE] = true;
		super.setResponseCodeActions(responseCodeAction);
	}

	public List<ResponseCodeActionConfiguration> getResponseCodeActions()
	{
		return this.overrides[RESPONSE_CODE_ACTIONS_OVERRIDE] ? super.getResponseCodeActions() : this.delegate.getResponseCodeActions();
	}

	public void setDuplicateResponseAction(ErrorAction duplicateResponseAction)
	{
		this.overrides[DUPLICATE_RESPONSE_ACTION_OVERRIDE] = true;
		super.setDuplicateResponseAction(duplicateResponseAction);
	}

	public ErrorAction getDuplicateResponseAction()
	{
		return this.overrides[DUPLICATE_RESPONSE_ACTION_OVERRIDE] ? super.getDuplicateResponseAction() : this.delegate.getDuplicateResponseAction();
	}

	public void setLateResponseAction(ErrorAction lateResponseAction)
	{
		this.overrides[LATE_RESPONSE_ACTION_OVERRIDE] = true;
		super.setLateResponseAction(lateResponseAction);
	}

	public ErrorAction getLateResponseAction()
	{
		return this.overrides[LATE_RESPONSE_ACTION_OVERRIDE] ? super.getLateResponseAction() : this.delegate.getLateResponseAction();
	}

	public void setMaxTimeoutResendsAction(ErrorAction maxTimeoutResendsAction)
	{
		this.overrides[MAX_TIMEOUT_RESENDS_ACTION_OVERRIDE] = true;
		super.setMaxTimeoutResendsAction(maxTimeoutResendsAction);
	}

	public ErrorAction getMaxTimeoutResendsAction()
	{
		return this.overrides[MAX_TIMEOUT_RESENDS_ACTION_OVERRIDE] ? super.getMaxTimeoutResendsAction() : this.delegate.getMaxTimeoutResendsAction();
	}

	public void setUnrecognizedMessageAction(ErrorAction unrecognizedOriginalAction)
	{
		// This setter is tracked under UNRECOGNIZED_ORIGINAL_ACTION_OVERRIDE, which is the index
		// getUnrecognizedMessageAction reads.
		this.overrides[UNRECOGNIZED_ORIGINAL_ACTION_OVERRIDE] = true;
		super.setUnrecognizedMessageAction(unrecognizedOriginalAction);
	}

	public ErrorAction getUnrecognizedMessageAction()
	{
		return this.overrides[UNRECOGNIZED_ORIGINAL_ACTION_OVERRIDE] ? super.getUnrecognizedMessageAction() : this.delegate.getUnrecognizedMessageAction();
	}

	public void setUnsolicitedResponseAction(ErrorAction unsolicitedResponseAction)
	{
		this.overrides[UNSOLICITED_RESPONSE_ACTION_OVERRIDE] = true;
		super.setUnsolicitedResponseAction(unsolicitedResponseAction);
	}

	public ErrorAction getUnsolicitedResponseAction()
	{
		// As with the other overridable getters, an unflagged setting returns the delegate's
		// current value, not the value it had when this wrapper was built.
		return this.overrides[UNSOLICITED_RESPONSE_ACTION_OVERRIDE] ? super.getUnsolicitedResponseAction() : this.delegate.getUnsolicitedResponseAction();
	}
}
