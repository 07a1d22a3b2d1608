/*
 * Stand-in, not the original library class: the B-tree that the engine's code was written against,
 * rebuilt from its callers. It hands the work on to the served Sesame 2.7.16 B-tree
 * (org.openrdf.sail.nativerdf.btree.BTree) and adds the sync() and backup(File) that the code calls.
 */
package org.openrdf.sesame.sailimpl.nativerdf.btree;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.openrdf.sail.nativerdf.btree.RecordIterator;

public class BTree {

	private static final String[] SUFFIXES = { ".dat", ".alloc" };

	private final File file;

	private final org.openrdf.sail.nativerdf.btree.BTree delegate;

	public BTree(File file, int blockSize, int valueSize, BTreeValueComparator comparator) throws IOException {
		this.file = file;
		this.delegate = new org.openrdf.sail.nativerdf.btree.BTree(file.getAbsoluteFile().getParentFile(), file.getName(), blockSize,
				valueSize, comparator::compareBTreeValues);
	}

	public synchronized byte[] get(byte[] key) throws IOException {
		return delegate.get(key);
	}

	public synchronized byte[] insert(byte[] value) throws IOException {
		return delegate.insert(value.clone());
	}

	public synchronized byte[] remove(byte[] key) throws IOException {
		return delegate.remove(key);
	}

	public synchronized BTreeIterator iterateAll() {
		RecordIterator iterator = delegate.iterateAll();
		return new BTreeIterator() {
			@Override
			public byte[] next() throws IOException {
				synchronized (BTree.this) {
					return iterator.next();
				}
			}

			@Override
			public void close() throws IOException {
				iterator.close();
			}
		};
	}

	public synchronized void sync() throws IOException {
		delegate.sync();
	}

	public synchronized void close() throws IOException {
		delegate.sync();
		delegate.close();
	}

	/** Syncs, then copies the B-tree's files into target when it is a directory, else to target as the file name base. */
	public synchronized void backup(File target) throws IOException {
		delegate.sync();
		File base = target.isDirectory() ? new File(target, file.getName()) : target;
		for (String suffix : SUFFIXES) {
			File source = new File(file.getPath() + suffix);
			if (source.exists()) {
				Files.copy(source.toPath(), new File(base.getPath() + suffix).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
