/*
 * Holds a user's collection of Query objects and converts it to and from a data object with one
 * "Queries" attribute. That attribute is typed from Query's own SDO type. asDataObject writes each
 * query's data object into an array, and initialiseFromDataObject rebuilds Query instances from
 * that array in the same order.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.domain.configuration.elements.Query;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class PersonalSettings  implements Serializable{

   private Collection m_queries;

   private SDOType m_type = null;
   private static final String ATTR_QUERIES= "Queries";

   /**
    * Constructor
    */
   public PersonalSettings() {
      // The type is built for each new instance. If adding the attribute fails, the exception is
      // ignored and the type has no Queries attribute.
      if (m_type == null) {
         m_type = new SDOType("PersonalSettings");
         try {
            Query q = new Query();
            //a query for this class
            m_type.addAttribute(ATTR_QUERIES, q.getSDOType());
         } catch (Exception e ) {
         }
      }
   }

   /**
    * @return Queries in a Collection
    */
   public Collection getQueries() {
      return m_queries;
   }

   /**
    * @param queries
    */
   public void setQueries(Collection queries) {
      m_queries = queries;
   }

   public Query getQuery(String queryName) {

      // Returns the first query whose name equals queryName exactly, or null when there is no list
      // or no match. Queries with a null name are skipped.
      if (m_queries == null)
         return null;

      Iterator iter = m_queries.iterator();
      while (iter.hasNext()) {
         Query query = (Query) iter.next();
         String name = query.getName();

         if (name != null && name.equals(queryName))
            return query;
      }
      return null;
   }

   public DataObject asDataObject() {

      DataObject dob = new SimpleDataObject(m_type);
      try {
         // A null or empty collection is stored as null. initialiseFromDataObject turns null or
         // empty back into a null collection, so an empty list comes back as null.
         if (m_queries ==  null || m_queries.size() == 0) {
            dob.setAttributeValue(ATTR_QUERIES, null);
         }
         else
         {
      // Array order follows the collection's iterator.
      DataObject[] d = new DataObject[m_queries.size()];
         int i = 0;
         Iterator iter = m_queries.iterator();
         while (iter.hasNext()) {
            Query q = (Query) iter.next();
            d[i] = q.asDataObject();
            i++;
         }
            dob.setAttributeValue(ATTR_QUERIES, d);

         }
      } catch (InvalidParameterException e ) {
      }
         return dob;
   }

   public void initialiseFromDataObject(DataObject dob)
      throws DataObjectException {

      try {
         DataObject[] d = ( DataObject[] )dob.getAttributeValue(ATTR_QUERIES);
         if (d == null || d.length == 0) {
            m_queries = null;
            return;
         }
         // The Vector keeps the array's order, so the rebuilt list matches the order asDataObject
         // wrote.
         m_queries = new Vector(d.length);

         for (int i = 0; i < d.length; i++) {
            Query q = new Query();
            q.initialiseFromDataObject(d[i]);
            m_queries.add(q);
         }
      } catch (InvalidParameterException ipe) {
         // On InvalidParameterException the partly built list is discarded, the queries become
         // null and the failure is reported to the caller.
         m_queries = null;
         throw new DataObjectException(ipe.getMessage());
      }
   }
}
