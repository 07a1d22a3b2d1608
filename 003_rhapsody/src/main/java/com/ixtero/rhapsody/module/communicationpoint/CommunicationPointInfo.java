package com.ixtero.rhapsody.module.communicationpoint;

import org.apache.log4j.Logger;

public interface CommunicationPointInfo {

	int getId();

	String getName();

	Logger getLogger();

	Logger getLogger(String category);

}
