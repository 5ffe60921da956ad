/*
 * Pattern that reuses an attribute pattern's key and related pattern, passes null for the second
 * superclass argument, and group-matches only patterns of its own type.
 */
package com.quarevan.shared.rete;

public class RefListFactPattern extends AttributeFactPattern {
  
  public RefListFactPattern(ObjectFactParamKey objectKey) {
    super(objectKey, null, null);
  }
  
  public RefListFactPattern(AttributeFactPattern afp) {
    super(afp.getParameterKey(), null, afp.getRelatedPattern());
    
  }
  
  public boolean groupEquals(IFactPattern pattern) {
    if (!(pattern instanceof RefListFactPattern)) return false;
    return super.groupEquals(pattern);
  }

}
