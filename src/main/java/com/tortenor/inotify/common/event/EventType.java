package com.tortenor.inotify.common.event;

/**
 * Series of generic interfaces that provide an easy way to create
 * generic event notification module
 *
 * This interface class provides type information about event
 */
public interface EventType {
	//no method declarations
}
