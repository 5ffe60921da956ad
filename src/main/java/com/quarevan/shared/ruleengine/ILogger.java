package com.quarevan.shared.ruleengine;

/**
 * An interface to allow the Rete system to log messages.
 */
public interface ILogger {
    
    /**
     * Records one message; the meaning of each level is set by the implementation.
     */
    void logMessage(int level, String message);
    void pushContext();
    void popContext();

}
