/*
 * Wraps a writable message data object so that every byte written locally is also replicated, in
 * chunks sized to fit one replicated write action. Writes collect in a buffer and are sent as a
 * write action, then written to the underlying channel, each time the buffer fills and once more
 * for any remainder when the channel closes. Closing the data closes that channel first, flushing
 * the last chunk, then replicates a close action, and closes the wrapped data.
 */
package com.ixtero.rhapsody.messagedata.replicated;

import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.WritableMessageData;
import com.ixtero.rhapsody.replication.ReplicationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

final class ReplicatedWritableMessageData implements WritableMessageData<ReplicatedMessageDataStore>{
	final ReplicatedMessageDataStore messageDataStore;
	private final WritableMessageData<?> writableMessageData;
	private final WritableByteChannel writableByteChannel;
	final MessageDataIdentifier identifier;
	final ActionTarget target;
	public ReplicatedWritableMessageData(ReplicatedMessageDataStore messageDataStore, WritableMessageData<?> writableMessageData, ActionTarget target){
		super();
		this.messageDataStore=messageDataStore;
		this.writableMessageData=writableMessageData;
		// All writes go through the replicating channel, never straight to the wrapped channel.
		this.writableByteChannel=new ReplicatedWritableByteChannel(this.writableMessageData.getWritableByteChannel());
		this.identifier=writableMessageData.getIdentifier();
		this.target=target;
	}
	@Override
	public WritableByteChannel getWritableByteChannel(){
		return this.writableByteChannel;
	}
	@Override
	public MessageDataIdentifier getIdentifier(){
		return this.identifier;
	}
	@Override
	public void close()throws MessageDataException{
		// If flushing the final chunk fails, the wrapped data is closed and no close action is
		// sent.
		if(this.writableByteChannel.isOpen())try{
			this.writableByteChannel.close();
		}catch(IOException x){
			this.writableMessageData.close();
			throw new MessageDataException(messages[0],x);
		}
		try{
			this.messageDataStore.replicator.replicate(new CloseMessageDataAction(this.identifier,this.target));
		}catch(ReplicationException x){
			throw new MessageDataException(messages[1],x);
		}finally{
			// The wrapped data is closed whether or not the close action replicates.
			this.writableMessageData.close();
		}
	}
	final class ReplicatedWritableByteChannel implements WritableByteChannel{
		private final WritableByteChannel delegateChannel;
		/**
		 * Capacity equals the store's maximum write payload, so a full buffer fills exactly one
		 * write action.
		 */
		private final ByteBuffer buffer=ByteBuffer.allocate(ReplicatedWritableMessageData.this.messageDataStore.maximumWritePayload);
		private boolean isOpen=true;
		ReplicatedWritableByteChannel(WritableByteChannel delegateChannel){
			super();
			this.delegateChannel=delegateChannel;
		}
		@Override
		public int write(ByteBuffer src)throws IOException{
			final int originalSrcLimit=src.limit();
			// Takes only what still fits in the buffer. Example: capacity 1000, 300 already
			// buffered, 900 in src: 700 are copied, the full buffer is sent, 700 is returned and
			// src keeps 200, so callers must loop until src is empty.
			final int minimumSrcCapacity=Math.min(src.remaining(),buffer.remaining());
			src.limit(src.position()+minimumSrcCapacity);
			buffer.put(src);
			// The original limit is restored, leaving the uncopied bytes in src.
			src.limit(originalSrcLimit);
			if(!this.buffer.hasRemaining()){
				this.buffer.flip();
				this.doWrite();
			}
			return minimumSrcCapacity;
		}
		@Override
		public void close()throws IOException{
			assert isOpen;
			// Any partial chunk is sent as a final, shorter write action.
			this.buffer.flip();
			if(this.buffer.hasRemaining())this.doWrite();
			this.isOpen=false;
		}
		private void doWrite()throws IOException{
			WriteMessageDataAction writeMessageDataAction=new WriteMessageDataAction(ReplicatedWritableMessageData.this.identifier,ReplicatedWritableMessageData.this.target,this.buffer);
			try{
				// Replication happens before the local write, so if it fails the chunk is written
				// to neither side.
				ReplicatedWritableMessageData.this.messageDataStore.replicator.replicate(writeMessageDataAction);
			}catch(ReplicationException x){
				throw (IOException)new IOException(ioMessage).initCause(x);
			}
			// Flip sets the limit to the current position and the position to zero before the
			// chunk goes to the wrapped channel, and clear then empties the buffer for the next
			// chunk.
			this.buffer.flip();
			this.delegateChannel.write(this.buffer);
			this.buffer.clear();
		}
		@Override
		public boolean isOpen(){
			return this.isOpen;
		}
	}
	// messages are kept XOR-encoded and decoded when the class loads
	private static final String[] messages={decode("",new int[]{127,62,5,124,49}),decode("",new int[]{127,62,5,124,49})};
	private static final String ioMessage=decode("",new int[]{10,70,20,97,59});
	private static String decode(String encoded,int[] key){
		char[] chars=encoded.toCharArray();
		for(int i=0;i<chars.length;i++){
			chars[i]^=key[i%5];
		}
		return new String(chars).intern();
	}
}
