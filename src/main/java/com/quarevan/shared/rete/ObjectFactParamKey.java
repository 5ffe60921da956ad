package com.quarevan.shared.rete;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * @com.quarevan.core.compiler.codegen.javadoc.BusinessRules.shared
 *  This class is data class used as a parameter key in a fact parameter.
 */
public class ObjectFactParamKey implements Serializable {
 

  /**
   * Holds either a single String, for a one-element path, or a Vector of Strings; every reader
   * branches on which form it is.
   */
  private Object m_pathNames; 
  private Vector m_objectNames;
  private int m_contextInfo;

  /**
   * @param pathNames the names of the attributes along the referenced path.
   * @param objectNames the names of the objects being referenced. Usually an object name is just a String, but it can also be an aggregate
   *   of some String if this fact parameter is for links.
   * @param contextInfo context information of the rule.
   */
  public ObjectFactParamKey(Vector pathNames, Vector objectNames, int contextInfo) {
    // If reference list of empty, there is no fact parameter.
    // This should only happen on 'instance of' fact.
    if (pathNames==null || pathNames.size()==0)
      m_objectNames = null;
    // A one-element path is stored unwrapped as its String. Longer or empty paths keep the
    // caller's Vector itself, not a copy.
    if (pathNames!=null && pathNames.size()==1) {
      Iterator iter = pathNames.iterator();
      m_pathNames = (String)iter.next();
    }
    else {
      m_pathNames = pathNames;
    }
    m_objectNames = objectNames;
    m_contextInfo = contextInfo;
  }
  
  /**
   * @param name the name of the attribute being referenced.
   * @param objNames the name of object being referenced. Usually an object name is just a String, but it can also be an aggregate
   *   of some String if this fact parameter is for links.
   * @param contextInfo context information of the rule.
   */
  public ObjectFactParamKey(String name, Object objNames, int contextInfo) {
    // objNames may itself be a Vector for links; it becomes the only element of m_objectNames.
    m_pathNames = name;
    m_objectNames = new Vector(1);
    m_objectNames.add(objNames);
    m_contextInfo = contextInfo;
  }
  
  /**
   * Should not really be used, but is a handy shortcut for simple formulas.
   */
  public Object getObjectName() {
    if (m_objectNames!=null && m_objectNames.size()!=0) 
      return m_objectNames.firstElement();
    else return null;
  }
  
  /**
   * The String form gets a fresh one-element Vector, so changes to it do not reach this key; the
   * Vector form returns the stored Vector.
   */
  public Vector getPathNames() {
    if (m_pathNames==null) return null;
    if (m_pathNames instanceof String) {
      Vector v = new Vector(1);
      v.add(m_pathNames);
      return v;
    }
    else return (Vector)m_pathNames;
  }

  public Vector getObjectNames() {
    return m_objectNames;
  }
  
  /**
   * Last attribute of the path, e.g. path {a,b,c} gives "c"; an empty path gives null.
   */
  public String getRefAttrName() {
    if (m_pathNames==null) return null;
    if (m_pathNames instanceof String) 
      return (String)m_pathNames;
    Vector col = (Vector)m_pathNames;
    return col.size()>0 ? (String)col.lastElement() : null;
  }
  
  /**
   * @return context information corresponding to the rule being executed.
   */
  public int getContextInfo() {
    return m_contextInfo;
  }
  
  /**
   * Used to set context information when creating a fact once we know what it is.
   */
  public void setContextInfo(int contextInfo) {
    m_contextInfo = contextInfo;
  }

  /**
   * Indicates whether that fact parameter is a composite parameter, such as aggregation link or simple composition chain. 
   */
  public boolean isComposite() {
    // A one-element Vector counts as non-composite, the same as the String form.
    if (m_pathNames==null) return false;
    if (m_pathNames instanceof String) return false;
    if (((Collection)m_pathNames).size()>1) return true;
    return false;
  }

  /**
   * The String "a" and a Vector holding only "a" compare equal; context info must also match.
   */
  public boolean equals(Object t) {
    // BE REALLY CAREFUL ABOUT THIS FUNCTION!
    if (t instanceof ObjectFactParamKey)  {
      ObjectFactParamKey that = (ObjectFactParamKey)t;
      return equalsCommon(that, false);    
    }
    else return false;
  }
  
  /**
   * The difference between this method and equals() is that contents of context info are not checked for equality.
   */
  public boolean equalsIgnoreContextInfo(ObjectFactParamKey that) {
    return equalsCommon(that, true);    
  }

  /**
   * Examine if that.m_pathNames is fully contained in this.m_pathNames.
   * @param that key to be examined.
   * @return true if that.m_pathNames is fully contained in this.m_pathNames, false otherwise.
   * see method checkTail for more detailed documentation.
   */
  public boolean contains(ObjectFactParamKey that){
    // getContainmentIdx matches on object names, then checkTail compares path names from that
    // index on.
    int i = getContainmentIdx(that);    
    if (i == -1) return false;  
    
    return checkTail(i, that);
  } 
  
  /**
   * Examine if that.m_pathNames is fully contained from the end in this.m_pathNames.
   * @param that key to be searched in.
   * @return true if that.m_pathNames is fully contained from the end in this.m_pathNames, false otherwise.
   * see method checkTail for more detailed documentation.
   */
  public boolean containsFromEnd(ObjectFactParamKey that) {
    int i = getContainmentIdx(that);
    if (i == -1) return false;

    if (!checkTail(i, that)) return false;   // recall that checkTail checks if all tail
                                             // entries of that.m_pathNames are contained 
                                             // in this.m_pathNames

    // We need "this.m_pathNames" to have exactly "that.m_pathNames" at its end.
    // We have established that the next size-i of the "this.m_pathNames" are equal to "that.m_pathNames" ones
    // so the second condition below is required.

    Vector thisPathNames = getPathNames();      
    Vector thatPathNames = that.getPathNames();
    int thisSz = thisPathNames.size();      
    int thatSz = thatPathNames.size();      
    // Example: this {a,b,c,d,e} and that {d,e} give i=3 and 3+2=5, so true; that {c,d} gives
    // 2+2=4, so false.
    if (i + thatSz == thisSz)
      return true;
    else 
      return false;      
  }
  
  /**
   * Examine if that.m_pathNames is fully contained from the first element in this.m_pathNames.
   * @param that key to be searched in.
   * @return true if that.m_pathNames is fully contained from the first element in this.m_pathNames, false otherwise.
   */
  public boolean containsFromStart(ObjectFactParamKey that) {
    int i = getContainmentIdx(that);    
    // Only a match at the very first object name counts.
    if (i != 0) return false;  
    
    return checkTail(i, that);
  }
  
  /**
   * Examine if that.m_pathNames is equal from the first element to this.m_pathNames.
   * @param that key to be compared.
   * @return true this.m_pathNames is equal from the first element of that.m_pathNames, false otherwise.
   */
  public boolean groupEquals(ObjectFactParamKey that) {
    
    if (m_contextInfo != that.m_contextInfo)
      return false;
    
    Object thisObjectName = getObjectName();
    Object thatObjectName = that.getObjectName();
    
    // With no object name on this key, the result depends only on that key also having none; path
    // names are not compared.
    if (thisObjectName == null) {
      
      // this assumes that if first pathname is null, entire thing is null.
      if (thatObjectName == null)
        return true;
      else
        return false;
    }
    
    Vector thisPathNames = getPathNames();
    Vector thatPathNames = that.getPathNames();
    
    // Equal sizes plus a match at index 0 make the paths equal from index 1 on; index 0 is covered
    // only by the object-name match.
    if (thisPathNames.size() != thatPathNames.size())
      return false;
    
    int i = getContainmentIdx(that);
    if (i != 0) 
      return false;  
    
    return checkTail(i, that);
  }
  
  /**
   * Creates a new ObjectFactParamKey and truncates its path names
   * @param truncationLevel desired number of truncated pathnames 
   * @return the truncated pathnames for this key
   */
  public ObjectFactParamKey truncate(int truncationLevel){
    
    if (m_pathNames == null)
      return null;
    
    Vector pathNames = getPathNames();
    Vector copyPathNames = new Vector(pathNames.size());
    Vector copyObjNames = new Vector(m_objectNames.size());
    
    // Keeps the first size-truncationLevel entries, e.g. {a,b,c,d} at level 1 keeps {a,b,c}.
    // Object names are taken at the same positions, so there must be at least that many. A level
    // at or above the path size gives an empty path.
    for (int i = 0; i < pathNames.size() - truncationLevel; i++){
      copyPathNames.add(pathNames.get(i));
      copyObjNames.add(m_objectNames.get(i));
    }
        
    // Going through the Vector constructor stores a single kept name back in String form.
    return new ObjectFactParamKey(copyPathNames, copyObjNames, m_contextInfo);
  }
  
  /**
   * Returns a ParamKey made of the last path name and the last object name of this key.
   * @return ObjectFactParamKey related to the owner of the reference attribute.
   */
  public ObjectFactParamKey getRefOwnerKey() {
    // The result always has one path name and a one-element object-name Vector.
    if (m_pathNames instanceof String)
      return new ObjectFactParamKey((String)m_pathNames, m_objectNames.lastElement(), m_contextInfo);	
    else 
      return new ObjectFactParamKey((String)((Vector)m_pathNames).lastElement(), m_objectNames.lastElement(), m_contextInfo);

  }
  
  /**
   * Retuns position of That Key's object name in the This ParamKey's object names.
   * @param that ObjectFactParamKey
   * @return the index of the object name being searched in this key.
   * 	-1 in case the object name is not found.
   */
  public int getContainmentIdx(ObjectFactParamKey that){
    // Only that key's first object name is searched for. Either side may be a String or a Vector
    // of Strings; a Vector matches when it shares any String with the other side. The first
    // matching index wins.
    Object firstName = that.getObjectName();
    if (firstName == null || m_objectNames == null) {
      return -1;
    }
    for(int i = 0; i < m_objectNames.size(); i++) {
      
      Object name = m_objectNames.get(i);
      if (name instanceof String) {
        if (firstName instanceof String) {
          String s = (String) name;
          if (s.equals((String) firstName)) return i;
        }
        else if (firstName instanceof Vector) {
          Vector v = (Vector) firstName;
          if (v.contains(name)) return i;
        }
      }
      else {
        Vector nameVector = (Vector) name;
        if (firstName instanceof String) {
          if (nameVector.contains((String) firstName)) return i;
        }
        else if (firstName instanceof Vector) {
          Iterator iter = ((Vector)firstName).iterator();
          while (iter.hasNext()) {
            String s = (String)iter.next();
            if (nameVector.contains(s)) return i;
          }
        }
      }
    }
    return -1;
  }
  
  public int hashCode() {
    if (m_pathNames==null) return m_contextInfo;
    if (m_pathNames instanceof String) 
      return ((String)m_pathNames).hashCode();
    // A plain sum, so reordering the path names leaves the hash unchanged.
    int hc = 0;
    Iterator iter = ((Vector)m_pathNames).iterator();
    while (iter.hasNext()) {
      String str = (String)iter.next();
      hc+=str.hashCode();
    }
    // Accounts for context info in the hash code of composite keys.
    hc+=m_contextInfo;
    return hc;
  }
  
  /**
   * This method is for debugging only. It can only be used in outputing parameter names on the fly but cannot
   * be used for anything else.
   */
  public String toString() {
    if (m_pathNames instanceof String)
      return (String)m_pathNames;
    // Joins with dots, e.g. {a,b,c} gives "a.b.c".
    StringBuffer buffer = new StringBuffer();
    int i=0;
    Iterator iter = ((Vector)m_pathNames).iterator();
    while (iter.hasNext()) {
      if (i!=0) buffer.append(".");
      String str = (String)iter.next();
      buffer.append(str);
      i++;
    }
    return buffer.toString();
  }

  /**
   * Examine if the path names of that key are equal to the path names of this key.
   * @param that to be checked.
   * @param ignoreContextInfo whether context info is left out of the comparison.
   * @return true if both keys have equal path names, false otherwise.
   */
  private boolean equalsCommon(ObjectFactParamKey that, boolean ignoreContextInfo) {
    if (!ignoreContextInfo && m_contextInfo!=that.m_contextInfo) return false;   
    
    // m_pathNames of either key can be a single String or a Vector.
    if (m_pathNames==null || that.m_pathNames==null) return m_pathNames==that.m_pathNames;
    if (m_pathNames instanceof String) {
      String thisName = (String)m_pathNames;
      if (that.m_pathNames instanceof String) return thisName.equals((String)that.m_pathNames);
      Vector thatCol = (Vector)that.m_pathNames;
      // A Vector equals a String only when it has exactly one element.
      if (thatCol.size() != 1) return false;
      return thisName.equals((String)thatCol.elementAt(0));
    }
    else {
      Vector thisCol = (Vector)m_pathNames;
      if (that.m_pathNames instanceof String) {
        if (thisCol.size() != 1) return false;
        String thatString = (String)that.m_pathNames;
        return thatString.equals((String)thisCol.elementAt(0));
      }
      else {
        Vector thatCol = (Vector)that.m_pathNames;
        if (thisCol.size()!=thatCol.size()) return false;
        for (int i=0; i<thisCol.size(); i++) {
          String thisName = (String)thisCol.get(i);
          if (!thisName.equals((String)thatCol.get(i))) return false;
        }
        return true;
      }
    }
  }
  
  /*
   * -Assumes that this key contains that key.
   * -Checks  whether all tail entries of that.m_pathNames are contained in this.m_pathNames.
   *  It starts conparison in this.m_pathNames with the element idx positions away from first element.
   *    Consider example below:
   *     this.m_pathNames : {a, b, c, d, e}
   *     that.m_pathNames : {..., d, e}
   *  idx would be 3 (index of d in this.m_pathNames) and checkTail would return true. 
   */
  private boolean checkTail(int idx, ObjectFactParamKey that){
    // Position 0 of that path is never compared; the match found at idx stands in for it.
    Vector thisRefAttrNames = getPathNames();
    
    // Are there enough entries in 'this' to match the entries in the 'that'?
    if (idx >= thisRefAttrNames.size())
      return false;
    
    String thatRefAttrName, thisRefAttrName;
    Vector thatRefAttrNames = that.getPathNames();
    
    // If that key has just one element (the first one) which is equal to first element in this key
    // and since this key contains that key then we do not need to check other match.
    if(thatRefAttrNames.size() == 1)
      return true;
    
    // start comparing with next element on that key.
    // we do not need to compare first element as this is 'contains'.
    for(int  j = 1; j < thatRefAttrNames.size(); j++){
      
      // if reached end of this but still elements in that.
      if (idx+j>= thisRefAttrNames.size())
        return false;
      
      thatRefAttrName = (String) thatRefAttrNames.get(j);
      thisRefAttrName = (String) thisRefAttrNames.get(idx+j);
      if (!thisRefAttrName.equals(thatRefAttrName))
        return false;
    }
    return true;
  }

    
}
