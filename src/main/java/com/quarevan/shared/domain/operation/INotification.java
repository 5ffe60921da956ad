/*
 * Extends IObject with a notification kind, a service status, process and process-group ids, a
 * process user name and a message. The first six constants number kinds 0 to 5 and the last three
 * number statuses 0 to 2, so the two groups overlap in value.
 */
package com.quarevan.shared.domain.operation;

public interface INotification extends IObject {

    public static final int SYSTEM_NOTIFICATION = 0;
    public static final int SERVICE_REPLY_NOTIFICATION = 1;
    public static final int STANDARD_NOTIFICATION = 2;
    public static final int BROADCAST_NOTIFICATION = 3;
    public static final int MESSAGE_NOTIFICATION = 4;

    public static final int TIMER_NOTIFICATION = 5;

    public static final int SERVICE_STATUS_SUCCESS = 0;
    public static final int SERVICE_STATUS_WAITING = 1;
    public static final int SERVICE_STATUS_FAILURE = 2;

    public int getType();

    public int getServiceStatus();

    public long getProcessId();

    public long getProcessGroupId();

    public String getProcessUserName();

    public String getMessage();
}
