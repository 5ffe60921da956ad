// Stand-in for the Windows COM bridge (JACOB), which needs Windows and a native library: a plain
// stand-in, not a rebuild of COM. A Variant wraps one value: a boxed number or boolean, a string, a
// COM object (a Dispatch), or nothing.
package com.jacob.com;

public class Variant {

   private Object m_value;

   public Variant(Object value) {
      m_value = value;
   }

   /**
    * Holding no object gives the null object, whose m_pDispatch is 0.
    */
   public Dispatch toDispatch() {
      if (m_value instanceof Dispatch) {
         return (Dispatch) m_value;
      }
      Dispatch nothing = new Dispatch();
      nothing.m_pDispatch = 0;
      return nothing;
   }

   public boolean getBoolean() {
      return ((Boolean) m_value).booleanValue();
   }

   public int getInt() {
      return ((Number) m_value).intValue();
   }

   public String getString() {
      return m_value == null ? null : m_value.toString();
   }

   Object getValue() {
      return m_value;
   }
}
