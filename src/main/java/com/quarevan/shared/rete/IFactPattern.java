/*
 * Contract for fact patterns: grouping key, dependency test, group equality and debug text.
 */
package com.quarevan.shared.rete;

public interface IFactPattern {
	public ObjectFactParamKey getParameterKey();
	public boolean dependsOnChangesOf(IFactPattern pattern);
	public boolean groupEquals(IFactPattern pattern);
	public String toDebugString();
}
