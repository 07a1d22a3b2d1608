/*
 * Checks registering a filter type and finding it by id, and that an unknown id is refused. Every
 * method of the proxy returns example.filter, so that is the id it reports.
 */
package com.ixtero.rhapsody.module.spi;

import static org.junit.Assert.assertSame;

import com.ixtero.rhapsody.module.ComponentTypeNotFoundException;
import com.ixtero.rhapsody.module.FilterType;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ComponentTypeRegistryImplTest {

	@Test
	public void findsARegisteredTypeByItsIdAndRefusesAnUnknownId() throws Exception {

		final FilterType type = (FilterType) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FilterType.class},
				(proxy, method, args) -> "example.filter");
		final ComponentTypeRegistryImpl registry = new ComponentTypeRegistryImpl();
		registry.registerFilterType(type);
		assertSame(type, registry.getFilterType("example.filter"));
		try {
			registry.getFilterType("unknown.filter");
		} catch (ComponentTypeNotFoundException e) {
			return;
		}
		// Reached only if the unknown id was found without an exception.
		throw new AssertionError("unknown id found");

	}

}
