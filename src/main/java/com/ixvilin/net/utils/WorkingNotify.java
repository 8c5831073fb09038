/*
 * Counts the calls that are running and notifies listeners as each starts and ends. objects and
 * listeners are parallel lists, so index i of one pairs with index i of the other, and every add
 * or remove changes both at once. The first startWorking sends onStartWorking and the later ones
 * send onChangeWorkingCount(true); endWorking sends onChangeWorkingCount(false) until the count
 * reaches zero, and then onEndWorking. Every call carries notifierObject as the source.
 */
package com.ixvilin.net.utils;

import java.util.ArrayList;

/**
 * Counts the running calls and tells its listeners, each paired with a key object as in
 * ArrayListNotify, when the first one starts, when the count changes and when the last one ends.
 */
public class WorkingNotify {

	public interface OnWorkingNotify {
		public void onStartWorking(WorkingNotify workingNotify, Object source);
		public void onEndWorking(WorkingNotify workingNotify, Object source);
		public void onChangeWorkingCount(WorkingNotify workingNotify, Boolean increased, Object source);
	}

	private ArrayList<Object> objects = new ArrayList<Object>();
	private ArrayList<OnWorkingNotify> listeners = new ArrayList<OnWorkingNotify>();
	private Object notifierObject;
	private Boolean allowDuplicateObjects;
	private int workingCount = 0;

	public WorkingNotify(Object notifierObject, Boolean allowDuplicateObjects) {
		this.notifierObject = notifierObject;
		this.allowDuplicateObjects = allowDuplicateObjects;
	}

	public Boolean addNotificationObject(Object object, OnWorkingNotify notify) {
		// Duplicates are found with equals; when allowed, the same object can hold several
		// listeners. ArrayList.add always returns true, so the result is false only for a refused
		// duplicate.
		if (!allowDuplicateObjects && objects.contains(object))
			return false;
		objects.add(object);
		return listeners.add(notify);
	}

	public void removeNotificationObject(Object object) {
		// Walks backwards so removing index i does not shift entries not yet checked; every pair
		// whose object is this exact instance is removed.
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i) == object) {
				objects.remove(i);
				listeners.remove(i);
			}
		}
	}

	public void startWorking() {
		workingCount++;
		for (int i = 0; i < listeners.size(); i++) {
			// Example: start, start, end, end sends onStartWorking, change(true), change(false),
			// onEndWorking.
			if (workingCount == 1)
				listeners.get(i).onStartWorking(this, notifierObject);
			else
				listeners.get(i).onChangeWorkingCount(this, true, notifierObject);
		}
	}

	/**
	 * An extra call at zero still sends onEndWorking to every listener again.
	 */
	public void endWorking() {
		// Extra calls clamp the count at zero, as ArrayListNotify.enable() does.
		workingCount = Math.max(0, workingCount - 1);
		for (int i = 0; i < listeners.size(); i++) {
			if (workingCount == 0)
				listeners.get(i).onEndWorking(this, notifierObject);
			else
				listeners.get(i).onChangeWorkingCount(this, false, notifierObject);
		}
	}
}
