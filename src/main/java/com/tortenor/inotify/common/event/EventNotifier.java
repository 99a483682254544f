/*
 * Keeps weakly held observers and passes each event to every observer that is still reachable.
 * Observers that have been collected are pruned lazily during notification.
 */
package com.tortenor.inotify.common.event;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class EventNotifier<T extends BaseEvent> implements IObservable<T> {

	/**
	 * Weak references let observers be garbage-collected without unregistering, so a notifier
	 * never keeps them alive.
	 */
	protected Vector<WeakReference<IObserver>> observers = new Vector<WeakReference<IObserver>>(1);

	public void registerObserver(IObserver observer) {
		WeakReference<IObserver> entry;
		IObserver obs;
		// Compares by identity, so registering the same observer twice adds only one entry.
		for (int i = this.observers.size() - 1; i >= 0; i--) {
			entry = this.observers.get(i);
			obs = entry.get();
			if (obs == observer) {
				return;
			}
		}
		this.observers.add(new WeakReference<IObserver>(observer));
	}

	public void unRegisterObserver(IObserver observer) {
		WeakReference<IObserver> entry;
		IObserver obs;
		for (int i = this.observers.size() - 1; i >= 0; i--) {
			entry = this.observers.get(i);
			obs = entry.get();
			if (obs == observer) {
				// WeakReference does not override equals, so this removes exactly this entry and
				// not some other one.
				this.observers.remove(entry);
				break;
			}
		}
	}

	public void notifyObservers(BaseEvent event) {
		if (event == null) {
			return;
		}
		WeakReference<IObserver> entry;
		IObserver observer;
		// Walking backwards lets dead entries be removed inside the loop without skipping the next
		// index; observers are called in reverse registration order.
		for (int i = this.observers.size() - 1; i >= 0; i--) {
			entry = this.observers.get(i);
			observer = entry.get();
			if (observer == null) {
				this.observers.remove(entry);
			} else {
				observer.handleEvent(event);
			}
		}
	}
}
