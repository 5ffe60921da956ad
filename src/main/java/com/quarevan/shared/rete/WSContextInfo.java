/*
 * Tracks the workflow context of a rule action as a bit set of CONTEXT_ flags, an optional event
 * sequence number and, for each change type, the set of reference owners whose list attribute
 * changed. Contexts are built by the constructors or addListChange, combined with merge, and
 * queried with isCompatible or getRefAttrNames. The static helpers translate between single flags
 * and the name prefixes This, That, Other, Added, Changed, Removed, LoggedIn and Failed. Instances
 * are mutable, and after merge or the prototype constructor two instances can share list change
 * data.
 */
package com.quarevan.shared.rete;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Holds context information in which certain action within the workflow needs
 * to take the place. The context type is a bit set of the CONTEXT_XXX constants;
 * list changes are kept per context type as the owner class name, the owner
 * object id and the name of the list attribute.
 *
 * <b>Important</b>
 * This class does not provide for
 * thread safety.
 */

public class WSContextInfo implements Serializable {

  /**
   * Each flag is a distinct power of two, so several flags can be ORed into m_type; for example
   * THIS plus ADDED_REFERENCE gives 18.
   */
  public  static final int CONTEXT_NONE = 1;
  public  static final int CONTEXT_THIS = 2;
  public  static final int CONTEXT_THAT = 4;
  public static final int CONTEXT_LOGGED_IN_USER = 8;
  public  static final int CONTEXT_ADDED_REFERENCE  = 16;
  public  static final int CONTEXT_REMOVED_REFERENCE = 32;
  public  static final int CONTEXT_CHANGED_ENTITY    = 64;
  public  static final int CONTEXT_FAILED    = 128;
  public  static final int CONTEXT_OTHER = 256;
  
  
  private int m_type;
  /**
   * Stays -1 unless a sequence number is given to the constructor or taken over by merge.
   */
  private int m_seqNo = -1;
  /**
   * Maps an Integer change type, as passed to addListChange, to a HashSet of RefOwnerInfo; it is
   * null until the first list change is recorded.
   */
  private Hashtable m_listChanges;
  
  public WSContextInfo(int type){
    m_type = type;
  }
  
  /**
   *
   * @param type Event type
   * @param seqNo Sequence no of the event of this type
   */
  public WSContextInfo(int type, int seqNo){
    m_type = type;
    m_seqNo = seqNo;
  }

  public WSContextInfo(int type, String refOwnerName, long refOwnerId, String refOwnerAttrName){
    m_type = type;
    m_listChanges = new Hashtable();
    HashSet set = new HashSet(1);
    set.add(new RefOwnerInfo(refOwnerName, refOwnerId, refOwnerAttrName));
    m_listChanges.put(new Integer(type), set);
  }
    
  public WSContextInfo(int type, WSContextInfo prototype){
    m_type = type;
    m_seqNo = prototype.m_seqNo;
    // Shares the prototype's table rather than copying it, so later list changes through either
    // instance are seen by both; deepCopy is the way to get an independent table.
    m_listChanges = prototype.m_listChanges;
  }

  public int getType(){
    return m_type;
  }

  public int getSequenceNo(){
    return m_seqNo;
  }

  /**
   * Builds new sets and new RefOwnerInfo entries for every type, so the copy's list changes can be
   * altered without touching this instance; the Integer keys are reused because they are
   * immutable.
   */
  public WSContextInfo deepCopy(){
    WSContextInfo copy = new WSContextInfo(m_type, m_seqNo);
    if(m_listChanges != null){
      copy.m_listChanges = new Hashtable();
      Iterator iter = m_listChanges.entrySet().iterator();
      while(iter.hasNext()){
        Map.Entry entry = (Map.Entry)iter.next();
        HashSet set = (HashSet)entry.getValue();
        HashSet copySet = new HashSet();
        Iterator it = set.iterator();
        while(it.hasNext()){
          RefOwnerInfo info = (RefOwnerInfo)it.next();
          copySet.add(info.deepCopy());
        }
        copy.m_listChanges.put(entry.getKey(), copySet);
      }
      return copy;
    }
    return copy;
  }
  
  /**
   * Adds the type bit to the context and records the owner under that type key; the set absorbs a
   * repeated owner, id and attribute. Example: a CONTEXT_THIS context after addListChange(16,
   * name, 5, attr) has type 18 and one entry under key 16.
   */
  public void addListChange(int type, String refOwnerName, long refOwnerId, String refOwnerAttrName){
    m_type |= type;
    if(m_listChanges == null) m_listChanges = new Hashtable();
    HashSet set = (HashSet)m_listChanges.get(new Integer(type));
    if(set == null) set = new HashSet();
    set.add(new RefOwnerInfo(refOwnerName, refOwnerId, refOwnerAttrName));
    m_listChanges.put(new Integer(type), set);
  }

  /**
   * Returns false when no bit of type is present. With a null owner name only the bits are
   * checked; otherwise the owner must be recorded under exactly this type key. With type 18 and an
   * entry under 16, type 16 and the same owner give true, while type 32 fails the bit test.
   */
  public boolean isCompatible(int type, String refOwnerName, long refOwnerId, String refOwnerAttrName){
    if((m_type & type) == 0) return false;
    if(refOwnerName == null) return true;
    if(m_listChanges == null) return false;
    HashSet set = (HashSet)m_listChanges.get(new Integer(type));
    if(set == null) return false;
    RefOwnerInfo info = new RefOwnerInfo(refOwnerName, refOwnerId, refOwnerAttrName);

    for (Iterator iter = set.iterator(); iter.hasNext();) {
      RefOwnerInfo ri = (RefOwnerInfo) iter.next();
      if(ri.equals(info)) return true;
    }

    return false;
  }

  /**
   * Adds information about context from an instance of this class.
   *
   * Two instances of this class are not compatible if one of them
   * contains CONTEXT_THIS and the other contains CONTEXT_THAT or
   * CONTEXT_OTHER. In that case the method returns false and nothing
   * is merged.
   *
   * @param that context info to merge into this one
   * @return false if the instances are not compatible, true otherwise
   */

  public boolean merge(WSContextInfo that){
    // The check runs both ways, so a THIS context can neither absorb nor be absorbed by a THAT or
    // OTHER context; for example, type 2 merging type 256 returns false and leaves this instance
    // unchanged.
    if((m_type & CONTEXT_THIS) != 0 && ((that.m_type & CONTEXT_THAT) != 0 || (that.m_type & CONTEXT_OTHER) != 0 )) return false;
    if((that.m_type & CONTEXT_THIS) != 0 && ((m_type & CONTEXT_THAT) != 0 || (m_type & CONTEXT_OTHER) != 0 )) return false;
    m_type |= that.m_type;
    // The incoming sequence number replaces this one even when it is -1.
    m_seqNo = that.m_seqNo;
    if(that.m_listChanges != null){
      if(m_listChanges == null) m_listChanges = new Hashtable();
      Iterator iter = that.m_listChanges.entrySet().iterator();
      while(iter.hasNext()){
        Map.Entry entry = (Map.Entry)iter.next();
        Integer key = (Integer)entry.getKey();
        HashSet value = (HashSet)entry.getValue();
        HashSet set = (HashSet)m_listChanges.get(key);
        if(set == null){
          // When this type is new here, the incoming set itself is stored, so both instances then
          // hold the same set.
          set = value;
        } else{
          set.addAll(value);
        }
        m_listChanges.put(key, set);
      }
    }
    return true;
  }

  /**
   * Collects the attribute name of every entry, across all change types, whose owner name and id
   * match; a name recorded under several types appears once for each type.
   */
  public Collection getRefAttrNames(String refOwnerName, long refOwnerId){
    if(m_listChanges == null) return null;
    Vector results = new Vector();
    Iterator iter = m_listChanges.values().iterator();
    while (iter.hasNext()) {
      HashSet value = (HashSet)iter.next();
      Iterator it = value.iterator();
      while (it.hasNext()) {
        RefOwnerInfo ri = (RefOwnerInfo)it.next();
        if(ri.m_refOwnerName.equals(refOwnerName) && ri.m_refOwnerId == refOwnerId){
          results.add(ri.m_refOwnerAttrName);
        }
      }
    }
    // Returns null rather than an empty collection when nothing matches or no list change was
    // recorded.
    return (results.size() > 0)?results:null;
  }

  /**
   * Compares the whole value, so a combined value such as 48 (ADDED plus REMOVED) does not count
   * as list info.
   */
  public static boolean isListInfo(int contextInfo){
    if(contextInfo == CONTEXT_ADDED_REFERENCE ||
       contextInfo == CONTEXT_REMOVED_REFERENCE ||
       contextInfo == CONTEXT_CHANGED_ENTITY) return true;
    return false;
  }
  /**
   * Maps only single flags; CONTEXT_NONE and any combined value give the empty string.
   */
  public static String toContextString(int contextInfo) {
    if (contextInfo == CONTEXT_ADDED_REFERENCE) {
      return "Added";
    }
    if (contextInfo == CONTEXT_CHANGED_ENTITY) {
      return "Changed";
    }
    if (contextInfo == CONTEXT_LOGGED_IN_USER) {
      return "LoggedIn";
    }
    if (contextInfo == CONTEXT_REMOVED_REFERENCE) {
      return "Removed";
    }
    if (contextInfo == CONTEXT_THAT) {
      return "That";
    }
    if (contextInfo == CONTEXT_THIS) {
      return "This";
    }
    if (contextInfo == CONTEXT_OTHER) {
      return "Other";
    }
    if (contextInfo == CONTEXT_FAILED) {
      return "Failed";
    }
    return "";
  }

  /**
   * Removes only the first matching prefix. No prefix starts another, so the order of the checks
   * does not change the result; for example, AddedItems becomes Items.
   */
  public static String stripPrefix(String str) {
    if(str == null) return null;  
    if (str.startsWith("Added")) {
      return str.substring("Added".length());
    }
    if (str.startsWith("Changed")) {
      return str.substring("Changed".length());
    }
    if (str.startsWith("LoggedIn")) {
      return str.substring("LoggedIn".length());
    }
    if (str.startsWith("Removed")) {
      return str.substring("Removed".length());
    }
    if (str.startsWith("That")) {
      return str.substring("That".length());
    }
    if (str.startsWith("Other")) {
      return str.substring("Other".length());
    }
    if (str.startsWith("This")) {
      return str.substring("This".length());
    }
    if (str.startsWith("Failed")) {
      return str.substring("Failed".length());
    }
    return str;
  }


  public static String getPrefix(String str){
    if(str == null) return null;
    if (str.startsWith("This")) {
       return "This";
     }
    if (str.startsWith("That")) {
       return "That";
     }
    if (str.startsWith("Other")) {
       return "Other";
     }
    if (str.startsWith("Added")) {
      return "Added";
    }
    if (str.startsWith("Changed")) {
      return "Changed";
    }
    if (str.startsWith("Removed")) {
      return "Removed";
    }
    if (str.startsWith("LoggedIn")) {
      return "LoggedIn";
    }
    if (str.startsWith("Failed")) {
      return "Failed";
    }
    return null;
  }
  
  /**
   * A null or unprefixed string gives CONTEXT_NONE; ThisOrder gives CONTEXT_THIS, which is 2.
   */
  public static int toContextInfo(String str){
    if(str == null) return WSContextInfo.CONTEXT_NONE;
    if (str.startsWith("This")) {
       return WSContextInfo.CONTEXT_THIS;
     }
     if (str.startsWith("That")) {
       return WSContextInfo.CONTEXT_THAT;
     }
     if (str.startsWith("Other")) {
      return WSContextInfo.CONTEXT_OTHER;
     }
     if (str.startsWith("Added")) {
      return WSContextInfo.CONTEXT_ADDED_REFERENCE;
     }
     if (str.startsWith("Changed")) {
       return WSContextInfo.CONTEXT_CHANGED_ENTITY;
     }
     if (str.startsWith("Removed")) {
       return WSContextInfo.CONTEXT_REMOVED_REFERENCE;
     }
     if (str.startsWith("LoggedIn")) {
        return WSContextInfo.CONTEXT_LOGGED_IN_USER;
      }
     if (str.startsWith("Failed")) {
      return WSContextInfo.CONTEXT_FAILED;
     }
     return WSContextInfo.CONTEXT_NONE;
  }

  /**
   * Identifies one changed list by owner name, owner id and attribute name.
   */
  private static class RefOwnerInfo implements Serializable{
    public String m_refOwnerName;
    public long m_refOwnerId;
    public String m_refOwnerAttrName;

    public RefOwnerInfo(String refOwnerName, long refOwnerId, String refAttrName) {
      m_refOwnerName = refOwnerName;
      m_refOwnerId = refOwnerId;
      m_refOwnerAttrName = refAttrName;
    }

    public boolean equals(Object o){
      if(!(o instanceof RefOwnerInfo)) return false;
      RefOwnerInfo other = (RefOwnerInfo)o;
      // String.valueOf lets null names be compared, and two null names count as equal.
      if(String.valueOf(m_refOwnerName).equals(String.valueOf(other.m_refOwnerName)) &&
         m_refOwnerId == other.m_refOwnerId && String.valueOf(m_refOwnerAttrName).equals(String.valueOf(other.m_refOwnerAttrName))) return true;
      return false;
    }

    public int hashCode(){
      // Hashes on the id only, truncated to int; equal entries share the id and therefore the
      // hash.
      return (int)m_refOwnerId;
    }

    public RefOwnerInfo deepCopy(){
      return new RefOwnerInfo(m_refOwnerName, m_refOwnerId, m_refOwnerAttrName);
    }
  }

}
