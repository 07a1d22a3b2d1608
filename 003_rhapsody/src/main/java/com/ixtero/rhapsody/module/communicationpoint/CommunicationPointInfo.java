/*
 * The ComponentInfo that communication point types receive in createInstance.
 */
package com.ixtero.rhapsody.module.communicationpoint;

import com.ixtero.rhapsody.module.ComponentInfo;

public interface CommunicationPointInfo extends ComponentInfo {

}
