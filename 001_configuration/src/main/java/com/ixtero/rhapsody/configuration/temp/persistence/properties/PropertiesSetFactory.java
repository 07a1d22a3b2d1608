/*
 * Builds component property sets from a configuration directory tree whose subdirectories hold
 * meta files named by a number followed by the meta extension. The public methods list and filter
 * those files with MetaFilesFilter, load each one through ConfigurationUtils and tag it with the
 * number taken from its name. The type property of a loaded file decides what gets built. In a
 * folder directory, the first non-filter file becomes a folder, route or communication point set,
 * and a route set also receives the remaining entries. A single filter file becomes a
 * FilterPropertiesSet tied to its parent directory's numeric name.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class PropertiesSetFactory {

	// Encoded message texts, decoded once when the class is loaded
	private static final String[] STRINGS = {
		decode("", 109, 47, 3, 17, 102),
		decode("", 109, 47, 3, 17, 102),
		decode("", 109, 47, 3, 17, 102),
		decode("", 109, 47, 3, 17, 102),
		decode("", 109, 47, 3, 17, 102),
		decode("", 109, 47, 3, 17, 102),
		decode("", 109, 47, 3, 17, 102),
		decode("", 109, 47, 3, 17, 102),
		decode("", 109, 47, 3, 17, 102),
		decode("", 109, 47, 3, 17, 102)
	};

	// Encoded message texts used by MetaFilesFilter
	private static final String[] FILTER_STRINGS = {
		decode("", 97, 31, 87, 43, 3),
		decode("", 97, 31, 87, 43, 3)
	};

	private static final Logger LOG = Logger.getLogger(PropertiesSetFactory.class);

	// XORs each character with the key value selected by its position modulo 5
	private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
			case 0: key = key0; break;
			case 1: key = key1; break;
			case 2: key = key2; break;
			case 3: key = key3; break;
			default: key = key4; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * A name is accepted only if the text before its first dot parses as an int and the rest
	 * equals the meta extension. Names without a dot are rejected silently, while a non-numeric
	 * prefix is logged as a warning along with the directory path.
	 */
	private class MetaFilesFilter implements FilenameFilter {

		private final File directory;

		private MetaFilesFilter(File directory) {
			this.directory = directory;
		}

		@Override
		public boolean accept(File dir, String name) {
			int index = name.indexOf('.');
			if (index == -1) return false;
			String prefix = name.substring(0, index);
			// The suffix keeps the dot, so it is compared against the whole extension string.
			String suffix = name.substring(index);
			try{
				Integer.parseInt(prefix);
			}catch(NumberFormatException e){
				LOG.warn(FILTER_STRINGS[1]+name+FILTER_STRINGS[0]+directory.getPath()+"");
				return false;
			}
			return suffix.equals(ConfigurationPropertiesType.META.getExtension());
		}
	}

	/**
	 * Compares by the numeric value of the name prefix, so "10" sorts after "9", unlike plain
	 * string order. It depends on the filter having already guaranteed a dot and an int prefix.
	 */
	private class NumericOrderFileComparator implements Comparator<File> {

		@Override
		public int compare(File o1, File o2) {
			String name1 = o1.getName();
			name1 = name1.substring(0, name1.indexOf('.'));

			String name2 = o2.getName();
			name2 = name2.substring(0, name2.indexOf('.'));

			return Integer.parseInt(name1) - Integer.parseInt(name2);
		}
	}

	public FolderComponentPropertiesSet createFolderComponentPropertiesSet(File foldersConfDir) throws ConfigurationException {
		// The files are sorted before the emptiness check. The lowest-numbered non-filter file
		// later becomes the folder's main configuration.
		File[] confFiles = foldersConfDir.listFiles(new MetaFilesFilter(foldersConfDir));
		Arrays.sort(confFiles, new NumericOrderFileComparator());
		if(confFiles.length == 0) {
			throw new ConfigurationException(STRINGS[6]+foldersConfDir+STRINGS[7]);
		}
		return createFolderComponentPropertiesSet(foldersConfDir, confFiles, true);
	}

	public PropertiesSet createPropertiesSet(File foldersConfDir, final int id) throws ConfigurationException {
		// This subclass narrows the parent filter to the single number id. The parse below cannot
		// fail because super.accept has already parsed the same prefix.
		File[] confFiles = foldersConfDir.listFiles(new MetaFilesFilter(foldersConfDir){
			@Override
			public boolean accept(File dir, String name) {
				boolean fromSuper = super.accept(dir, name);
				if(!fromSuper) return false;

				int nameID = Integer.parseInt(name.substring(0, name.indexOf('.')));
				return nameID == id;
			}
		});

		// Zero matches is an error, since exactly one file for id must exist.
		if(confFiles.length != 1) {
			throw new ConfigurationException(STRINGS[6]+foldersConfDir+STRINGS[8]+id);
		}

		// When the directory is named after id, the file describes the directory's own component,
		// so it is built as a folder-level set with ignoreOnMultipleConfs false. Any other id is
		// treated as a filter inside the folder whose number is the directory name.
		if(foldersConfDir.getName().equals(Integer.toString(id))) return createFolderComponentPropertiesSet(foldersConfDir, confFiles, false);

		try {
			File confFile = confFiles[0];
			ConfigurationProperties confProps = ConfigurationUtils.loadProperties(confFile);
			assert getType(confProps, id) == ComponentType.FILTER_TYPE;

			int folderID = Integer.parseInt(foldersConfDir.getName());
			return new FilterPropertiesSet(new IdentifiedConfigurationProperties(confProps, id), folderID, foldersConfDir);
		} catch (IOException e) {
			throw new ConfigurationException(STRINGS[9], e);
		}
	}

	public Set<FolderComponentPropertiesSet> createComponentsPropertiesSets(File configurationDir) throws ConfigurationException {
		Set<FolderComponentPropertiesSet> folderComponentPropertiesSets = new HashSet<FolderComponentPropertiesSet>();
		File[] foldersConfDirs = configurationDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		// Each subdirectory yields one set, and the first directory that fails aborts the whole
		// call with its exception.
		for(File folderConfDir : foldersConfDirs) folderComponentPropertiesSets.add(createFolderComponentPropertiesSet(folderConfDir));
		return folderComponentPropertiesSets;
	}

	/**
	 * Files are loaded in the order given, each tagged with its name prefix, and an IOException is
	 * wrapped in a ConfigurationException.
	 */
	private FolderComponentPropertiesSet createFolderComponentPropertiesSet(File foldersConfDir, File[] foldersConfFiles, boolean ignoreOnMultipleConfs) throws ConfigurationException {
		try{
			List<IdentifiedConfigurationProperties> confPropsList =	new ArrayList<IdentifiedConfigurationProperties>(foldersConfFiles.length);
			for(File confFile : foldersConfFiles){
				ConfigurationProperties confProps = ConfigurationUtils.loadProperties(confFile);
				confPropsList.add(new IdentifiedConfigurationProperties(confProps, getID(confFile)));
			}
			return createFolderComponentPropertiesSet(confPropsList, foldersConfDir, ignoreOnMultipleConfs);
		}catch (IOException e) {
			throw new ConfigurationException(STRINGS[0], e);
		}
	}

	private FolderComponentPropertiesSet createFolderComponentPropertiesSet(List<IdentifiedConfigurationProperties> confPropsList,	File foldersConfDir, boolean ignoreOnMultipleConfs) throws IOException, ConfigurationException {
		IdentifiedConfigurationProperties confProps = null;
		// The first non-filter entry is taken and removed, so confPropsList then holds only the
		// other entries for the route case.
		for(Iterator<IdentifiedConfigurationProperties> it = confPropsList.iterator(); it.hasNext();){
			IdentifiedConfigurationProperties next = it.next();
			if(getType(next.getProperties(), next.getID()) != ComponentType.FILTER_TYPE){
				confProps = next;
				it.remove();
				break;
			}
		}
		assert confProps != null : STRINGS[2];

		int confPropsID = confProps.getID();
		ComponentType confPropsType = getType(confProps.getProperties(), confPropsID);
		switch(confPropsType){
		case FOLDER_TYPE: return new FolderPropertiesSet(confProps, foldersConfDir, ignoreOnMultipleConfs);
		case FILTER_TYPE: assert false; break;
		case ROUTE_TYPE:	return new RoutePropertiesSet(confProps, confPropsList, foldersConfDir);
		case COMMUNICATION_POINT_TYPE:	return new CommunicationPointPropertiesSet(confProps, foldersConfDir);
		default: break;
		}
		// This is reached for a filter type when assertions are off, and for any type the switch
		// does not return on.
		throw new ConfigurationException(STRINGS[3]+confPropsID+STRINGS[1]);
	}

	private ComponentType getType(ConfigurationProperties confProps, int dataID) throws ConfigurationException {
		// A type value that ComponentType.parse rejects becomes a ConfigurationException naming
		// dataID.
		String mainConfType = confProps.getProperty(STRINGS[4]);
		try{
			return ComponentType.parse(mainConfType);
		}catch(IllegalArgumentException e){
			throw new ConfigurationException(STRINGS[3]+dataID+STRINGS[5], e);
		}
	}

	private int getID(File confFile) {
		String name = confFile.getName();
		int index = name.indexOf('.');
		return Integer.parseInt(name.substring(0, index));
	}
}
