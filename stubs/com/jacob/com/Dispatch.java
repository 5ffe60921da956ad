// Stand-in for the Windows COM bridge (JACOB), which needs Windows and a native library: a plain
// stand-in, not a rebuild of COM. A Dispatch is a COM object: by default a property bag, where a
// property never set reads as a new empty object, a property named as one of the collections the
// document engines walk reads as an empty collection, and a method does nothing. The objects of
// an application (see ActiveXComponent) override getProperty, setProperty and invoke.
package com.jacob.com;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Dispatch {

   public static final int Method = 1;
   public static final int Get = 2;

   private static final List s_collections = Arrays.asList(new String[] {
      "StoryRanges", "Sections", "Headers", "Footers", "Tables", "InlineShapes", "Cells"});
   private static int s_lastId = 0;

   /** Non-zero for a live object; 0 is the null object that a search with no match gives. */
   public int m_pDispatch;
   private HashMap m_properties = new HashMap();

   public Dispatch() {
      m_pDispatch = ++s_lastId;
   }

   public static Variant get(Dispatch dispatch, String name) {
      return dispatch.getProperty(name);
   }

   public static void put(Dispatch dispatch, String name, Object value) {
      dispatch.setProperty(name, value instanceof Variant ? (Variant) value : new Variant(value));
   }

   public static Variant call(Dispatch dispatch, String name) {
      return dispatch.invoke(name, new Object[0]);
   }

   /**
    * Methods and indexed property reads (flags Get with arguments) both go to invoke; the error
    * array is left as given.
    */
   public static Variant invoke(Dispatch dispatch, String name, int flags, Object[] args, int[] errors) {
      return dispatch.invoke(name, args);
   }

   public Variant getProperty(String name) {
      Variant value = (Variant) m_properties.get(name);
      if (value == null) {
         value = new Variant(s_collections.contains(name) ? new EmptyCollection() : new Dispatch());
         m_properties.put(name, value);
      }
      return value;
   }

   public void setProperty(String name, Variant value) {
      m_properties.put(name, value);
   }

   public Variant invoke(String name, Object[] args) {
      return new Variant(null);
   }

   /**
    * The value of argument i, whether it was passed as a Variant or as a plain object.
    */
   protected static Object argument(Object[] args, int i) {
      Object arg = args[i];
      return arg instanceof Variant ? ((Variant) arg).getValue() : arg;
   }

   /**
    * A collection with no members: Count is 0 and Item fails, as COM does for a missing member.
    */
   private static class EmptyCollection extends Dispatch {

      public Variant getProperty(String name) {
         return name.equals("Count") ? new Variant(Integer.valueOf(0)) : super.getProperty(name);
      }

      public Variant invoke(String name, Object[] args) {
         if (name.equals("Item")) {
            throw new IllegalStateException("The requested member of the collection does not exist");
         }
         return super.invoke(name, args);
      }
   }
}
