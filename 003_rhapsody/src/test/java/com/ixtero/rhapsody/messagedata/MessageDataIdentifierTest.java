/*
 * Checks that identifiers sort by node first and that two equal identifiers collapse into one
 * entry.
 */
package com.ixtero.rhapsody.messagedata;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class MessageDataIdentifierTest {

	@Test
	public void identifiersOfTwoNodesWithTheSameMessageIdStayApartInASortedSet() {
		MessageDataIdentifier first = new MessageDataIdentifier(1, 7);
		MessageDataIdentifier second = new MessageDataIdentifier(2, 7);
		// The third identifier equals the first, so the set must end with two entries, node 1
		// before node 2.
		TreeSet<MessageDataIdentifier> set = new TreeSet<MessageDataIdentifier>(Arrays.asList(second, first, new MessageDataIdentifier(1, 7)));
		assertEquals(Arrays.asList(first, second), Arrays.asList(set.toArray()));
	}
}
