/*
 * Routes a node's message data through a local store while replicating creation, writes and closes
 * of new data to other nodes through a Replicator created for this component. Data created on this
 * node is read straight from the delegate store. Identifiers whose source is another node are
 * first looked up in one of two on-disk B-tree indexes, one for body data and one for metadata,
 * which map the foreign identifier to the index of the local copy. Incoming actions are rebuilt
 * from their serialised form by deserialise, and the writers handed out by the create methods send
 * their own write and close actions.
 */
package com.ixtero.rhapsody.messagedata.replicated;

import com.ixtero.rhapsody.btree.BTreeConfiguration;
import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.BTreeServiceException;
import com.ixtero.rhapsody.messagedata.MessageDataCreationException;
import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.MessageDataNotFoundException;
import com.ixtero.rhapsody.messagedata.MessageDataStore;
import com.ixtero.rhapsody.messagedata.MessageDataStoreException;
import com.ixtero.rhapsody.messagedata.ReadableMessageData;
import com.ixtero.rhapsody.messagedata.WritableMessageData;
import com.ixtero.rhapsody.node.NodeService;
import com.ixtero.rhapsody.replication.Action;
import com.ixtero.rhapsody.replication.ComponentType;
import com.ixtero.rhapsody.replication.Replicable;
import com.ixtero.rhapsody.replication.ReplicationException;
import com.ixtero.rhapsody.replication.Replicator;
import com.ixtero.rhapsody.replication.ReplicatorService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.openrdf.sesame.sailimpl.nativerdf.btree.BTree;
import org.openrdf.sesame.sailimpl.nativerdf.btree.BTreeValueComparator;
import org.openrdf.util.ByteArrayUtil;

public class ReplicatedMessageDataStore implements MessageDataStore<ReplicatedMessageDataStore>,Replicable<ReplicatedMessageDataStore>{
	/**
	 * Each index record is 20 bytes: a 12-byte key holding the foreign identifier's bytes, which
	 * is the part the comparator matches on, then an 8-byte value holding the local index as a
	 * long.
	 */
	static final int GLOBAL_ID_INDEX_KEY_SIZE=12;
	private static final int GLOBAL_ID_INDEX_VALUE_SIZE=8;
	static final int GLOBAL_ID_INDEX_RECORD_SIZE=20;
	private final int localNodeId;
	final Replicator<ReplicatedMessageDataStore> replicator;
	final MessageDataStore<?> delegate;
	final int maximumWritePayload;
	final BTree bodyExternalIdLUT;
	final BTree metaExternalIdLUT;
	final Map<MessageDataIdentifier,WritableMessageData<?>> openBodyTransactions;
	final Map<MessageDataIdentifier,WritableMessageData<?>> openMetaTransactions;
	public ReplicatedMessageDataStore(NodeService nodeService, ReplicatorService replicatorService, BTreeService bTreeService, MessageDataStore<?> delegate, final File bodyIndexFile, final File metaIndexFile)throws BTreeServiceException{
		super();
		this.localNodeId=nodeService.getLocalNode().getId();
		// The replicator must exist before the next statement, which sizes write payloads from its
		// maximum serialised action size.
		this.replicator=replicatorService.createReplicator(this);
		this.delegate=delegate;
		// room left in a serialised action after the write action header
		this.maximumWritePayload=replicator.getMaximumSerialisedActionSize()-MessageDataAction.SERIALISED_ACTION_HEADER_SIZE;
		// Each tree gets its own configuration and comparator instance, and the two differ only in
		// their backing file.
		this.bodyExternalIdLUT=bTreeService.getBTree(new BTreeConfiguration(){
			private final BTreeValueComparator comparator=new IndexValueComparator();
			public BTreeValueComparator getComparator(){
				return comparator;
			}
			public File getFile(){
				return bodyIndexFile;
			}
			public int getRecordSize(){
				return GLOBAL_ID_INDEX_RECORD_SIZE;
			}
		});
		this.metaExternalIdLUT=bTreeService.getBTree(new BTreeConfiguration(){
			private final BTreeValueComparator comparator=new IndexValueComparator();
			public BTreeValueComparator getComparator(){
				return comparator;
			}
			public File getFile(){
				return metaIndexFile;
			}
			public int getRecordSize(){
				return GLOBAL_ID_INDEX_RECORD_SIZE;
			}
		});
		this.openBodyTransactions=new HashMap<MessageDataIdentifier,WritableMessageData<?>>();
		this.openMetaTransactions=new HashMap<MessageDataIdentifier,WritableMessageData<?>>();
	}
	@Override
	public boolean hasMetaDataFile(int metaDataFileIdentifier){
		return this.delegate.hasMetaDataFile(metaDataFileIdentifier);
	}
	@Override
	public ReadableMessageData getMetaData(MessageDataIdentifier messageDataIdentifier)throws MessageDataNotFoundException{
		// Identifiers issued by this node need no index lookup.
		if(messageDataIdentifier.getSource()==this.localNodeId)return this.delegate.getMetaData(messageDataIdentifier);
		// identifiers from other nodes are mapped to the local copy through the index
		try{
			// The key is the full identifier byte array; the comparator limits the match to at
			// most the first 12 bytes.
			byte[] originalMessageDataIndex=this.metaExternalIdLUT.get(messageDataIdentifier.getBytes());
			// A foreign identifier with no index entry is reported as not found, and so is any
			// IOException raised while reading the index.
			if(originalMessageDataIndex==null)throw new MessageDataNotFoundException(messageDataIdentifier,messages[2]);
			// The local index is read from byte offset 12 of the returned record, the start of its
			// value part, and is paired with the local node id to address the copy in the
			// delegate.
			final MessageDataIdentifier originalMessageDataIdentifier=new MessageDataIdentifier(this.localNodeId,ByteArrayUtil.getLong(originalMessageDataIndex,GLOBAL_ID_INDEX_KEY_SIZE));
			return this.delegate.getMetaData(originalMessageDataIdentifier);
		}catch(IOException x){
			throw new MessageDataNotFoundException(messageDataIdentifier,messages[2],x);
		}
	}
	@Override
	public WritableMessageData<ReplicatedMessageDataStore> createMetaData()throws MessageDataCreationException{
		// The delegate creates the data first so that its identifier is available to the create
		// action sent to the other nodes.
		WritableMessageData<?> metaData=this.delegate.createMetaData();
		ReplicatedWritableMessageData replicatedWritableMessageData=new ReplicatedWritableMessageData(this,metaData,ActionTarget.META);
		try{
			// Callers receive the writer only after the create action has been replicated.
			this.replicator.replicate(new CreateMessageDataAction(replicatedWritableMessageData.getIdentifier(),ActionTarget.META));
			return replicatedWritableMessageData;
		}catch(ReplicationException x){
			try{
				try{
					metaData.close();
					throw x;
				}catch(MessageDataException closeFailure){
					throw new MessageDataCreationException(messages[0],x);
				}
			}catch(Exception failure){
				throw new MessageDataCreationException(messages[1],failure);
			}
		}
	}
	@Override
	public ReadableMessageData getBodyData(MessageDataIdentifier messageDataIdentifier)throws MessageDataNotFoundException{
		if(messageDataIdentifier.getSource()==this.localNodeId)return this.delegate.getBodyData(messageDataIdentifier);
		// identifiers from other nodes are mapped to the local copy through the index
		try{
			byte[] originalMessageDataIndex=this.bodyExternalIdLUT.get(messageDataIdentifier.getBytes());
			if(originalMessageDataIndex==null)throw new MessageDataNotFoundException(messageDataIdentifier,messages[2]);
			final MessageDataIdentifier originalMessageDataIdentifier=new MessageDataIdentifier(this.localNodeId,ByteArrayUtil.getLong(originalMessageDataIndex,GLOBAL_ID_INDEX_KEY_SIZE));
			return this.delegate.getBodyData(originalMessageDataIdentifier);
		}catch(IOException x){
			throw new MessageDataNotFoundException(messageDataIdentifier,messages[2],x);
		}
	}
	@Override
	public WritableMessageData<ReplicatedMessageDataStore> createBodyData()throws MessageDataCreationException{
		WritableMessageData<?> bodyData=this.delegate.createBodyData();
		ReplicatedWritableMessageData replicatedWritableMessageData=new ReplicatedWritableMessageData(this,bodyData,ActionTarget.BODY);
		try{
			// Same sequence as createMetaData, but for body data and tagged with the BODY target.
			this.replicator.replicate(new CreateMessageDataAction(replicatedWritableMessageData.getIdentifier(),ActionTarget.BODY));
			return replicatedWritableMessageData;
		}catch(ReplicationException x){
			try{
				try{
					bodyData.close();
					throw x;
				}catch(MessageDataException closeFailure){
					throw new MessageDataCreationException(messages[0],x);
				}
			}catch(Exception failure){
				throw new MessageDataCreationException(messages[1],failure);
			}
		}
	}
	@Override
	public void close()throws MessageDataStoreException{
		// The delegate is closed before the two indexes. An IOException from either index is
		// rethrown as a MessageDataStoreException with the same message.
		this.delegate.close();
		try{
			this.bodyExternalIdLUT.close();
			this.metaExternalIdLUT.close();
		}catch(IOException x){
			throw new MessageDataStoreException(x.getMessage(),x);
		}
	}
	public ComponentType getComponentType(){
		return ComponentType.REPLICATED_MESSAGE_DATA_STORE;
	}
	public int getInstanceIdentifier(){
		// Returns a fixed value of 0 for every instance.
		return 0;
	}
	@Override
	public ReplicatedMessageDataStore getComponent(){
		return this;
	}
	public Action<ReplicatedMessageDataStore> deserialise(ByteBuffer buffer){
		// The buffer is read in a fixed order: one byte indexing ActionType.ACTION_TYPES, one byte
		// used as an ActionTarget ordinal, then the identifier, which the MessageDataIdentifier
		// constructor reads from the buffer.
		ActionType actionType=ActionType.ACTION_TYPES[buffer.get()];
		ActionTarget actionTarget=ActionTarget.values()[buffer.get()];
		MessageDataIdentifier messageDataIdentifier=new MessageDataIdentifier(buffer);
		switch(actionType){
		case CREATE_MESSAGE_DATA:
			return new CreateMessageDataAction(messageDataIdentifier,actionTarget);
		case CLOSE_MESSAGE_DATA:
			return new CloseMessageDataAction(messageDataIdentifier,actionTarget);
		case WRITE_MESSAGE_DATA:
			// Only a write action is given the buffer, positioned just past the identifier, so its
			// payload is read from what remains.
			return new WriteMessageDataAction(messageDataIdentifier,actionTarget,buffer);
		default:
			assert false;
			throw new AssertionError();
		}
	}
	private static final class IndexValueComparator implements BTreeValueComparator{
		IndexValueComparator(){
			super();
		}
		/**
		 * Only the first min(key.length, 12) bytes of the key are compared with the record
		 * starting at offset, so the 8-byte value never affects ordering or lookup.
		 */
		public int compareBTreeValues(byte[] key,byte[] data,int offset,int length){
			return ByteArrayUtil.compareRegion(key,0,data,offset,Math.min(key.length,GLOBAL_ID_INDEX_KEY_SIZE));
		}
	}
	// messages are kept XOR-encoded and decoded when the class loads
	private static final String[] messages={decode(""),decode(""),decode("")};
	/**
	 * Each character is XORed with one of five fixed values, chosen by its index modulo 5, and the
	 * result is interned.
	 */
	private static String decode(String encoded){
		char[] chars=encoded.toCharArray();
		for(int i=0;i<chars.length;i++){
			switch(i%5){
			case 0:
				chars[i]^=6;
				break;
			case 1:
				chars[i]^=9;
				break;
			case 2:
				chars[i]^=70;
				break;
			case 3:
				chars[i]^=8;
				break;
			default:
				chars[i]^=21;
				break;
			}
		}
		return new String(chars).intern();
	}
}
