package com.ibm.di.connector;

import com.ibm.di.entry.Entry;
import java.util.*;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import javax.naming.NamingEnumeration;
import javax.naming.directory.*;

// Stand-in for the integration server's Active Directory changelog connector.
public class ADChangelogConnector extends LDAPConnector {
	private static final String USN = "uSNChanged";
	/**
	 * This stub keeps the last uSNChanged value in Java user preferences under the
	 * iteratorStateKey parameter, whereas the product's changelog connectors keep that iterator
	 * state in the server's System Store.
	 */
	private static final Preferences STORE = Preferences.userNodeForPackage(ADChangelogConnector.class);

	private long mUsn;
	private PriorityQueue<Entry> mChanges;

	public void initialize(Object o) throws Exception {
		super.initialize(o);
		mUsn = STORE.getLong(key(), Long.parseLong(Objects.toString(getParam("startAt"), "0")));
	}

	public void selectEntries() throws Exception {
		getLog().debug("selecting the changes after " + USN + " " + mUsn);
		SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[] {"*", USN}, false, false);
		mChanges = new PriorityQueue<>(Comparator.comparingLong(ADChangelogConnector::usn));
		NamingEnumeration<SearchResult> results = getLdapContext().search((String) getParam("ldapSearchBase"), USN + ">=" + (mUsn + 1), controls);
		while (results.hasMore()) {
			SearchResult result = results.next();
			Entry entry = new Entry();
			entry.setAttribute("dn", result.getNameInNamespace());
			for (Attribute attribute : Collections.list(result.getAttributes().getAll()))
				entry.setAttribute(attribute.getID(), attribute.size() == 1 ? attribute.get() : Collections.list(attribute.getAll()));
			mChanges.add(entry);
		}
	}

	public Entry getNextEntry() {
		Entry entry = mChanges.poll();
		if (entry != null)
			mUsn = usn(entry);
		return entry;
	}

	public void terminate() {
		try {
			save();
		} catch (BackingStoreException e) {
			getLog().logmsg(e.toString());
		}
		super.terminate();
	}

	public Entry getUsnValues() {
		Entry values = new Entry();
		values.setAttribute(USN, Long.toString(mUsn));
		return values;
	}

	public void setUsnValues(Entry values) throws Exception {
		mUsn = usn(values);
		save();
	}

	private void save() throws BackingStoreException {
		STORE.putLong(key(), mUsn);
		STORE.flush();
	}

	private String key() {
		return (String) getParam("iteratorStateKey");
	}

	private static long usn(Entry entry) {
		return Long.parseLong((String) entry.getAttribute(USN));
	}
}
