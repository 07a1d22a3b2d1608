/*
 * Maps, for one property name, sets of message definition names to the fields to extract. Each
 * lookup scans the entries in order and uses the first match, with "#" and "*" treated as message
 * names like any other.
 */
package com.ixtero.rhapsody.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RouteExtractedPropertyConfiguration {

    private final String propName;
    private final List<Entry> entries;

    public RouteExtractedPropertyConfiguration(String propName, List<Entry> entries) {
        this.propName = propName;
        this.entries = Collections.unmodifiableList(entries);
    }

    public String getPropertyName() {
        return propName;
    }

    public List<String> getFieldsToExtractForMessage(String defnName) {
        // The first entry listing defnName wins and later ones are ignored; no match gives an
        // immutable empty list.
        for(Entry entry: entries) {
            if(entry.getMessages().contains(defnName)) {
                return entry.getFields();
            }
        }

        return Collections.emptyList();
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * Returns the list to extract for # ("<b>all</b>" message definitions that don't have already matched a message).
     */
    public List<String> getFieldsToExtractForRemainingMessage() {
        return getFieldsToExtractForMessage("#");
    }

    /**
     * Returns the list to extract for * ("<b>all</b>" message definitions), plus the fields of the
     * first entry that names no messages.
     */
    public List<String> getFieldsToExtractForAllMessages() {
        // A new ArrayList is used so that adding fields never touches the unmodifiable entry
        // lists; entries {*}->[a], {}->[b], {}->[c] give [a, b].
        List<String> allMsgFields = new ArrayList<String>(getFieldsToExtractForMessage("*"));
        for(Entry entry: entries) {
            // Only the first entry with an empty message set contributes.
            if(entry.getMessages().size() != 0) {
                continue;
            }
            allMsgFields.addAll(entry.getFields());
            return allMsgFields;
        }

        return allMsgFields;
    }


    public static final class Entry {

        private final Set<String> msgNames;
        private final List<String> fieldNames;

        public Entry(Set<String> msgNames, List<String> fieldNames) {
            // The sets and lists are wrapped as read-only views of the caller's collections.
            this.msgNames = Collections.unmodifiableSet(msgNames);
            this.fieldNames = Collections.unmodifiableList(fieldNames);
        }

        public Set<String> getMessages() {
            return msgNames;
        }
        
        public List<String> getFields(){
        	return fieldNames;
        }

    }

}
