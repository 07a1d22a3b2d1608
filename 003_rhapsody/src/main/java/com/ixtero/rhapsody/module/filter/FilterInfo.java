/*
 * ComponentInfo for filters, adding the route that the filter runs in.
 */
package com.ixtero.rhapsody.module.filter;

import com.ixtero.rhapsody.module.ComponentInfo;

public interface FilterInfo extends ComponentInfo {

	RouteInfo getRoute();

}
