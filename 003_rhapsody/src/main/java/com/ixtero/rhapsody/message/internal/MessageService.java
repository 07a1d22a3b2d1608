/*
 * Creates messages, looks them up by identifier, checks message files by file id, picks and
 * confirms file ids for cleanup, and backs up into a folder.
 */
package com.ixtero.rhapsody.message.internal;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface MessageService {

	public MessageInternal createMessage();

	public MessageInternal getMessage(MessageIdentifier messageIdentifier) throws MessageNotFoundException;

	public boolean hasMessageFile(int fileId);

	public Set<Integer> getCleanupCandidates();

	public List<File> confirmCleanupCandidates(Set<Integer> candidates) throws MessageServiceException;

	public void backup(File backupFolder) throws IOException;

}
