package com.tortenor.inotify.common.event;

/**
 * Series of generic interfaces that provide an easy way to create
 * generic event notification module
 *
 * This interface class provides methods that any objects implementing this interface
 * should override to handle application observers
 *
 * @param <T> event type that any observers interested in this object should comply with
 */
public interface IObservable<T extends BaseEvent> {

	/**
	 * Implementations may ignore a second registration of the same observer.
	 */
	public void registerObserver(IObserver observer);

	public void unRegisterObserver(IObserver observer);

	/**
	 * Delivers the event to every registered observer that is still alive.
	 */
	public void notifyObservers(T event);
}
