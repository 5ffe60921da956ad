/*
 * Turns a Query into one string of the form "attr1,attr2#filter" and splits such strings back
 * apart. The constructor finds the LDAP persistence info of the entity being queried.
 * buildQueryString writes the comma-separated attributes to return, then a '#', then the filter
 * that the search condition renders through toLDAP with this object as its helper. During that
 * rendering, getAttributeAlias maps each attribute identifier either to an LDAP attribute name or,
 * for prefixed paths, to a value from the dynamic data source. The static parseQueryString splits
 * a string at its first '#'.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.QueryString;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.LDAPPersistenceInfo;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ILDAPBuilderHelper;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;

import java.util.HashSet;
import java.util.StringTokenizer;

public class LDAPQueryStringBuilder implements ILDAPBuilderHelper{


   /**
    * Stays null when the entity has no definition or no persistence info; getAttributeAlias then
    * uses stripped names unchanged.
    */
   private LDAPPersistenceInfo m_ldapInfo;

   /**
    * @param query
    * @param attrsToReturn
    * @param dynamicValues
    * @param nodeHelper
    * @param domainVersion
    */
   public LDAPQueryStringBuilder
                    (Query query, AttributeDisplayOptions[] attrsToReturn, IDocumentDataSource dynamicValues
                , INodeHelper nodeHelper,   IDomainVersion domainVersion)
   {
      m_query = query;
      m_helper = nodeHelper;
      m_attrsToReturn = attrsToReturn;
      m_domainVersion = domainVersion;
      m_dynamicValues = dynamicValues;
      // The fields must be set first, because the entity name is derived from the query's on-name
      // within m_domainVersion.
      DomainVersionHelper helper = new DomainVersionHelper(m_domainVersion);
      String entityName = helper.getEntityName(m_query.getQueryOnName());
      IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);

      if (def != null) {
         PersistenceInfo pInfo = def.getPersistenceInfo();
         if (pInfo != null) {
            m_ldapInfo = pInfo.m_ldapInfo;
         }
      }
   }

   /**
    * Builds a query string from the parameters supplied
    *
    * @return
    * @exception BuildQueryException
    */
   public QueryString buildQueryString() throws
                BuildQueryException, UnresolvedQueryException
   {
      StringBuffer buffer = new StringBuffer();
      HashSet colNames = null;

      // colNames stays null when there is nothing to return, so the QueryString carries no column
      // set.
      if (m_attrsToReturn != null && m_attrsToReturn.length > 0) {
         colNames = new HashSet();
         for (int i = 0; i < m_attrsToReturn.length; i++) {
            String attrName = m_attrsToReturn[i].m_attrName;
            // Reserved attributes and the distinguished name are left out of both the buffer and
            // colNames. A comma is added only before a name that is not the first one kept, so
            // ["LDAP_DistinguishedName","cn","mail"] gives "cn,mail" with no leading comma.
            if (!EntityImpl.getReservedAttributes().containsKey(attrName)
                && !attrName.equals("LDAP_DistinguishedName")) {
            if (buffer.length() > 0) {
               buffer.append(",");
            }
         buffer.append(attrName);
          colNames.add(attrName);
         }
         }
      }
      // The '#' is always written, so parseQueryString never splits inside the filter.
      buffer.append("#");

      String filter = null;
      IPredicateNode pNode = m_query.getSearchCondition();
      if (pNode != null) {
         try {
            // An UnresolvedQueryException passes through; any other exception while rendering
            // becomes a BuildQueryException that carries only the message. A non-empty filter
            // gets one more pair of parentheses.
            filter = pNode.toLDAP(this);
            if (filter != null && filter.length() > 0) {
               filter = "(" + filter + ")";
            }
         } catch (UnresolvedQueryException e) {
            throw e;
         } catch (Exception e) {
//exception from query String
            throw new BuildQueryException(e.getMessage());
         }
      }
      // With no search condition or a null filter, the string ends at the '#'.
      if (filter != null) {
         buffer.append(filter);
      }
      // Example: with attributes cn and mail and toLDAP returning "cn=bob", the result is
      // "cn,mail#(cn=bob)".
      return new QueryString(buffer.toString(), colNames, null, false);

   }
   /**
    * @see com.quarevan.shared.ruleparser.ILDAPBuilderHelper#getAttributeAlias(com.quarevan.shared.ruleparser.ASTAttributeIdentifier)
    */
   public String getAttributeAlias(ASTAttributeIdentifier attrId)
       throws Exception {
        // A null path means the identifier has a prefix, so its value is taken from the dynamic
        // data. A dot left after stripping marks a nested path, which is rejected;
        // buildQueryString turns that exception into a BuildQueryException.
        String stripped = getAttributePath(attrId);
        if (stripped == null)
        {
            return resolveFromDynamicValues(attrId);
        }
        if (stripped.indexOf(".") != -1)
        {
            throw new Exception("Invalid attribute path " + stripped + " in query " + m_query.toRuleLanguageString());
        }
        String rv = stripped;
        // Unmapped names pass through. If m_ldapAttrs maps "email" to "mail", "email" becomes
        // "mail", while "uid", which has no entry, stays "uid".
        if (m_ldapInfo != null && m_ldapInfo.m_ldapAttrs != null) {
            rv = (String)m_ldapInfo.m_ldapAttrs.get(stripped);
            if (rv == null) {
               rv = stripped;
            }
        }
        return rv;
    }

   private String getAttributePath(ASTAttributeIdentifier attrId) {
      // A null return tells getAttributeAlias to resolve the identifier from the dynamic values.
      if (attrId.pathHasPrefix())
         return null;

//we must strip the on name or the group name but not the parent name !
      String path =  attrId.getAttributePath();
      return SQLQueryStringBuilder.stripEntityOrGroupName(path, m_query.getQueryOnName(), m_domainVersion);
    }

   private String resolveFromDynamicValues(ASTAttributeIdentifier attrId) throws Exception {

      // Both the missing-source case and the null-value case throw UnresolvedQueryException, which
      // buildQueryString passes on unwrapped.
      if (m_dynamicValues == null)
      {
            System.err.println("Unable to find " + attrId.getAttributePathWithPrefix()+
                               " in query " + m_query.toRuleLanguageString());
            throw new UnresolvedQueryException("Unable to find " + attrId.getAttributePathWithPrefix()+
                               "in query " + m_query.toRuleLanguageString());
      }

      Object value  = m_dynamicValues.getExpressionValue(attrId, false, null);
      if (value == null) {
            System.err.println("Unable to find " + attrId.getAttributePathWithPrefix()+
                               " in query " + m_query.toRuleLanguageString());
            throw new UnresolvedQueryException("Unable to find " + attrId.getAttributePathWithPrefix()+
                               "in query " + m_query.toRuleLanguageString());
      }
      // An empty string is rejected only when the identifier has a fact pattern whose attribute
      // name is null. Otherwise the empty string becomes the alias.
      if (value instanceof String && ((String)value).length() == 0)
      {
         AttributeFactPattern afp = attrId.getAttributeFactPattern();
         if (afp != null && afp.getAttributeName() == null) {
            throw new UnresolvedQueryException("Unable to find " + attrId.getAttributePathWithPrefix()+
                               "in query " + m_query.toRuleLanguageString());
         }
      }
      // The value's toString is the text placed into the filter.
      return  value == null ? "" : value.toString();
   }


   /**
    * Parses a Query String into LDAPSearchParameters
    *
    * @param queryStr
    * @return LDAPSearchParameters
    */
   public static LDAPSearchParameters parseQueryString(String queryStr) {
      LDAPSearchParameters params = new  LDAPSearchParameters();
      // Only the first '#' splits, so any '#' inside the filter stays part of it.
      int idx = queryStr.indexOf("#");
      if (idx != -1) {
         String selAttrs = queryStr.substring(0, idx);
         StringTokenizer tokenizer = new StringTokenizer(selAttrs, ",", false);
         // An empty attribute part gives a null array. StringTokenizer skips empty tokens, so
         // "a,,b" gives two names and "," gives an empty array. Example: "cn,mail#(cn=bob)" yields
         // ["cn","mail"] and the filter "(cn=bob)".
         params.m_attrsToReturn = selAttrs.length() == 0 ? null : new String[tokenizer.countTokens()];
         int i = 0;
         while(tokenizer.hasMoreTokens()) {
            params.m_attrsToReturn[i] = tokenizer.nextToken();
            i++;
         }
         params.m_filter = queryStr.substring(idx+1);
         return params;
      }
      // Without a '#', the whole string is the filter and m_attrsToReturn is left null.
      params.m_filter = queryStr;
      return params;
   }

  //fields
   private AttributeDisplayOptions[] m_attrsToReturn;
   private Query m_query;
   private IDomainVersion m_domainVersion;
   private INodeHelper m_helper;
   private IDocumentDataSource m_dynamicValues;

   /**
    * Holds the result of parseQueryString; a null m_attrsToReturn means no attribute list was
    * given.
    */
   public static class LDAPSearchParameters {
      public String m_filter;
      public String []m_attrsToReturn;
   }
}
