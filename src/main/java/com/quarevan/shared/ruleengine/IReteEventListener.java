package com.quarevan.shared.ruleengine;

/**
 * Receives a callback whenever propagation adds an item to the agenda.
 */
public interface IReteEventListener {
    
    /**
     * Indicates to the listener that an item has been added to the agenda.
     */
    void notifyActionAdded();
}
