package com.tortenor.inotify.common.event;

/**
* Series of generic interfaces that provide an easy way to create
* generic event notification module
*
* This interface class provides methods that any listener/observer (controller)
* should override to handle application specific event
*/
public interface IObserver {

   /**
    * Called for every event from any observable this observer registered with.
    */
   public void handleEvent(BaseEvent event);
}
