/*
 * Lets an object carry a numeric session id that can be read and replaced.
 */
package com.quarevan.shared.domain.operation;

public interface ISessionObject
{
    long getSessionId();

    void setSessionId(long sessionId);
}
