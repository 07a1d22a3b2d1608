/*
 * Carries a payload buffer and, when executed against a ReplicatedMessageDataStore, writes those
 * bytes into the open meta or body transaction for its identifier. The buffer's remaining bytes
 * serve as the data written by execute and the payload appended after the inherited header by
 * serialise, and allocateBuffer sizes the serialised form from the same count. Both execute and
 * serialise advance the buffer's position as they consume it.
 */
package com.ixtero.rhapsody.messagedata.replicated;

import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.WritableMessageData;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.apache.log4j.Logger;

final class WriteMessageDataAction extends MessageDataAction {

	private static final long serialVersionUID = 1900115968256772466L;

	private static final Logger LOG = Logger.getLogger(WriteMessageDataAction.class);

	private static final String[] strings;

	/**
	 * Computed once, so getOrdinal does not recompute it; the value shifts if ActionType constants
	 * are reordered.
	 */
	private static final byte ACTION_TYPE_ORDINAL = (byte) ActionType.WRITE_MESSAGE_DATA.ordinal();

	static {
		// Message texts are stored XOR-encoded and decoded once at class load.
		final String[] encoded = { "", "", "", "" };
		final String[] strings2 = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			final char[] array = encoded[n].toCharArray();
			for (int i = 0; i < array.length; i++) {
				final int key;
				switch (i % 5) {
					case 0: {
						key = 5;
						break;
					}
					case 1: {
						key = 43;
						break;
					}
					case 2: {
						key = 107;
						break;
					}
					case 3: {
						key = 70;
						break;
					}
					default: {
						key = 52;
						break;
					}
				}
				array[i] = (char)(array[i] ^ key);
			}
			strings2[n] = new String(array).intern();
		}
		strings = strings2;
	}

	/**
	 * Payload from position to limit; the constructor keeps the caller's buffer rather than a
	 * copy.
	 */
	private ByteBuffer buffer;

	WriteMessageDataAction(final MessageDataIdentifier identifier, final ActionTarget target, final ByteBuffer buffer) {
		super(identifier, target);
		this.buffer = buffer;
	}

	@Override
	public void execute(final ReplicatedMessageDataStore messageDataStore) throws InvocationTargetException {
		WritableMessageData messageData = null;
		// A target other than META or BODY leaves messageData null and takes the error path below.
		switch (this.target) {
		case META: {
			messageData = messageDataStore.openMetaTransactions.get(this.identifier);
			break;
		}
		case BODY: {
			messageData = messageDataStore.openBodyTransactions.get(this.identifier);
			break;
		}
		}
		if (messageData == null) {
			WriteMessageDataAction.LOG.error(WriteMessageDataAction.strings[1]);
			return;
		}
		try {
			final WritableByteChannel channel = messageData.getWritableByteChannel();
			// Counted first because write advances the position; a single write may transfer fewer
			// bytes than requested, so the loop repeats until the count reaches zero.
			int remaining = this.buffer.remaining();
			if (WriteMessageDataAction.LOG.isDebugEnabled()) {
				WriteMessageDataAction.LOG.debug(WriteMessageDataAction.strings[2] + messageData.getIdentifier() +
						WriteMessageDataAction.strings[0] + remaining + WriteMessageDataAction.strings[3]);
			}
			do {
				remaining -= channel.write(this.buffer);
			} while (remaining > 0);
		}
		catch (IOException e) {
			// Reports the I/O failure through the exception type that execute declares.
			throw new InvocationTargetException(e);
		}
	}

	@Override
	protected ByteBuffer allocateBuffer() {
		// Header plus payload, so a 100-byte payload gives SERIALISED_ACTION_HEADER_SIZE + 100.
		return ByteBuffer.allocate(SERIALISED_ACTION_HEADER_SIZE + this.buffer.remaining());
	}

	@Override
	protected byte getOrdinal() {
		return WriteMessageDataAction.ACTION_TYPE_ORDINAL;
	}

	@Override
	public ByteBuffer serialise() {
		final ByteBuffer serialised = super.serialise();
		serialised.put(this.buffer);
		return serialised;
	}
}
