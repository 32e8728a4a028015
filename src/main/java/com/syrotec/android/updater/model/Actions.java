/*
 * Wraps the list of Action elements parsed from an Actions root and lets callers iterate over it
 * without null checks.
 */
package com.syrotec.android.updater.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Actions")
public class Actions implements Iterable<Action> {
    /**
     * Shared empty instance returned by empty(); it is backed by an immutable list.
     */
    private static final Actions EMPTY = new Actions(Collections.<Action>emptyList());

    /**
     * Inline means Action elements sit directly under Actions, with no wrapper element.
     */
    @ElementList(inline = true)
    private List<Action> actions;

	// keep this constructor for simple xml
	public Actions() {
		
	}
	
	public Actions(List<Action> actions) {
		this.actions = actions;
	}

	public int size() {
		// The no-argument constructor leaves actions null, so null counts as zero.
		return actions == null ? 0 : actions.size();
	}
	
	@Override
	public Iterator<Action> iterator() {	
		return (actions == null ? Collections.<Action>emptyList() : actions).iterator();
	}

    public static Actions empty() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return String.valueOf(actions);
    }
}
