/*
 * Checks that an override view over a base scheme returns its own value for each setting once that
 * setting is set on it, and the base's value otherwise. The first test sets every setting and
 * every error type on the view and confirms the base keeps its own values. The second sets one
 * value on the view and then changes the base. It confirms that unset settings follow the base at
 * the time of reading instead of being fixed when the view was made.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixtero.rhapsody.configuration.messagetracking.ActionType;
import com.ixtero.rhapsody.configuration.messagetracking.ErrorAction;
import com.ixtero.rhapsody.configuration.messagetracking.ErrorAction.ErrorType;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseCodeActionConfiguration;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class OverrideSchemeConfigurationTest
{
	@Test
	public void eachSettingSetOnTheViewShowsOverTheBaseWhichKeepsItsOwn()
	{
		// Id 3 with a null GUID; the base is never set in this test, so the last asserts read its
		// starting values: route-response off, zero resend delay, no-operation error actions.
		BaseSchemeConfiguration base = new BaseSchemeConfiguration(3, null, "base");
		OverrideSchemeConfiguration view = new OverrideSchemeConfiguration(base);
		List<ResponseCodeActionConfiguration> actions = Collections.<ResponseCodeActionConfiguration>singletonList(new BaseResponseCodeActionConfiguration());
		IdConverter idConverter = new IdConverter(null);
		// Indexed by ordinal, so each error type's action can be found again to check that the
		// view returns that very object.
		ErrorAction[] errorActions = new ErrorAction[ErrorType.values().length];
		for (ErrorType type : ErrorType.values())
		{
			// Each type gets its own action object rerouting to destination 9, so assertSame can
			// tell the actions apart.
			errorActions[type.ordinal()] = new ErrorAction(idConverter, type, ActionType.REROUTE_TO_COMM_POINT, "9");
			// No type argument is passed: the view picks the slot from the action's own error
			// type.
			view.setErrorAction(errorActions[type.ordinal()]);
		}

		view.setRouteResponseMessages(true);
		view.setNoResponseTimeout(30);
		view.setMaxTimeoutResends(3);
		view.setMaxResponseCodeActionResends(2);
		view.setDelayBetweenResends(5);
		view.setResponseCodeActions(actions);

		assertTrue(view.isRouteResponseMessages());
		assertEquals(30, view.getNoResponseTimeout());
		assertEquals(3, view.getMaxTimeoutResends());
		assertEquals(2, view.getMaxResponseCodeActionResends());
		// setDelayBetweenResends is read back through getDelayBetweenResponseCodeActionResends;
		// the test treats both as one setting.
		assertEquals(5, view.getDelayBetweenResponseCodeActionResends());
		assertEquals(actions, view.getResponseCodeActions());
		// assertSame, not assertEquals: the view must return the exact action it was given.
		assertSame(errorActions[ErrorType.DUPLICATE_RESPONSE.ordinal()], view.getDuplicateResponseAction());
		assertSame(errorActions[ErrorType.LATE_RESPONSE.ordinal()], view.getLateResponseAction());
		assertSame(errorActions[ErrorType.MAX_TIMEOUT_RESENDS.ordinal()], view.getMaxTimeoutResendsAction());
		assertSame(errorActions[ErrorType.UNRECOGNIZED_MESSAGE.ordinal()], view.getUnrecognizedMessageAction());
		assertSame(errorActions[ErrorType.UNSOLICITED_RESPONSE.ordinal()], view.getUnsolicitedResponseAction());
		// The base still holds its starting values, so setters on the view do not write through to
		// it.
		assertFalse(base.isRouteResponseMessages());
		assertEquals(0, base.getDelayBetweenResponseCodeActionResends());
		assertEquals(ActionType.NO_OPERATION, base.getLateResponseAction().getActionType());
	}

	@Test
	public void settingsNotSetFollowTheBaseAsItChanges()
	{
		// A GUID is given here so the last assert can show that the view's GUID also comes from
		// the base.
		BaseSchemeConfiguration base = new BaseSchemeConfiguration(3, "guid", "base");
		OverrideSchemeConfiguration view = new OverrideSchemeConfiguration(base);
		// Only the timeout is overridden; every other setting should follow the base.
		view.setNoResponseTimeout(30);

		base.setNoResponseTimeout(10);
		base.setMaxTimeoutResends(4);
		base.setLateResponseAction(new ErrorAction(ErrorType.LATE_RESPONSE, ActionType.REROUTE_TO_COMM_POINT));

		// The view's 30 wins over the base's later 10.
		assertEquals(30, view.getNoResponseTimeout());
		// Never set on the view, so the base's later value of 4 shows through.
		assertEquals(4, view.getMaxTimeoutResends());
		// The base's new action object is returned as is, so the view reads the base when asked.
		assertSame(base.getLateResponseAction(), view.getLateResponseAction());
		assertEquals("guid", view.getGuid());
	}
}
