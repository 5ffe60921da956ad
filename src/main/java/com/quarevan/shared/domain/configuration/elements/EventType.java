package com.quarevan.shared.domain.configuration.elements;

/**
 * <p>
 * Definitions of key types of Entity and Process events.
 * </p>
 */
public class EventType
{
	/**
	 * Entity is about to be deleted.
	 */
	public final static int EVENT_BEFORE_ENTITY_DELETED = 2;

	/**
	 * Entity has been deleted.
	 */
	public final static int EVENT_AFTER_ENTITY_DELETED = 3;

	/**
	 * Entity has been modified.
	 */
	public final static int EVENT_AFTER_ENTITY_MODIFIED = 5;

	// //////Process types
	/**
	 * A process is about to be started.
	 */
	public final static int EVENT_BEFORE_PROCESS_STARTED = 10;

	/**
	 * A process has ended.
	 */
	public final static int EVENT_AFTER_PROCESS_ENDED = 11;

	/**
	 * A process has been cancelled.
	 */
	public final static int EVENT_PROCESS_CANCELLED = 12;

	/**
	 * Process failed.
	 */
	public final static int EVENT_PROCESS_FAILED = 13;

	// ////WF Types

	/**
	 * A notification message has been received.
	 */
	public final static int EVENT_NOTIFICATION_RECEIVED = 16;

	/**
	 * A notification message has been created locally.
	 */
	public final static int EVENT_NOTIFICATION_CREATED = 17;

	/**
	 * A time event.
	 */
	public final static int EVENT_TIMER = 18;

	/**
	 * Only EVENT_AFTER_ENTITY_MODIFIED and EVENT_BEFORE_ENTITY_DELETED give true. Every other
	 * code, including EVENT_AFTER_ENTITY_DELETED and unknown values, gives false.
	 */
	public static boolean isEntityType(int eventType)
	{
		switch(eventType){
			case EVENT_AFTER_ENTITY_MODIFIED:
			case EVENT_BEFORE_ENTITY_DELETED:
				return true;
		}
		return false;
	}
	
	
	/**
	 * Only the two notification codes give true. EVENT_TIMER and all other codes give false.
	 */
	public static boolean isNotificationType(int eventType)
	{
		switch(eventType){
			case EVENT_NOTIFICATION_RECEIVED:
			case EVENT_NOTIFICATION_CREATED:
				return true;
		}
		return false;
	}
}
