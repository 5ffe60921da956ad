package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.FactsTuple;

import java.util.HashSet;

/**
 * Simple interface for the <code>TokenCreatorNode</code>s to gain access to the entity facts.
 */
public interface IFactsProvider {
    /**
     * Returns the facts that match the given patterns.
     */
    FactsTuple getFacts(HashSet factPatterns);
}
