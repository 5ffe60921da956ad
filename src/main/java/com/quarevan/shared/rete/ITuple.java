/*
 * Declares no methods; FactsTuple implements it as a marker type.
 */
package com.quarevan.shared.rete;

public interface ITuple {
}
