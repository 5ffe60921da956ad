/*
 * Specialises SQLQueryStringBuilder for entities held in foreign tables that are described by the
 * foreign persistence info of each entity definition. Table and column names come from that info,
 * and the select list is extended with the entity's primary key attributes. References resolve
 * through the ForeignKey entries that findForeignKey locates, giving one join per key with one
 * column equality per key column pair. Reference-owner joins, array references, multi-column keys
 * where one field is needed, and reference queries in delete mode all end in BuildQueryException.
 * The nested FSQLHelper rewrites dynamic values naming an external object, or its ID, onto that
 * object's single primary key attribute.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.persistence.ForeignKey;
import com.quarevan.shared.domain.configuration.elements.persistence.ForeignPersistenceInfo;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class ForeignSQLStringBuilder
    extends SQLQueryStringBuilder
{
    public ForeignSQLStringBuilder(Query query,
                                   AttributeDisplayOptions[] attrsToReturn,
                                   boolean lockEntities,
                                   IDocumentDataSource dynamicValues,
                                   IDatabaseClientInterface dbInterface,
                                   INodeHelper nodeHelper, IDomainVersion domainVersion)
    {

        // Passes false for the superclass flag between lockEntities and dynamicValues. Like every
        // constructor here, it supplies domainVersion.getDomainName() as the domain name, so
        // domainVersion must not be null.
        super(query,attrsToReturn,lockEntities, false, dynamicValues, dbInterface, nodeHelper, domainVersion,
              domainVersion.getDomainName());
    }

    public ForeignSQLStringBuilder(Query query, boolean lockEntities, IDocumentDataSource dynamicValues,
                                   IDatabaseClientInterface dbInterface,
                                   INodeHelper nodeHelper, IDomainVersion domainVersion)
    {
            super(query, lockEntities, dynamicValues, dbInterface, nodeHelper, domainVersion, domainVersion.getDomainName());
    }

    public ForeignSQLStringBuilder(Query query, IDocumentDataSource dynamicValues,
                                   IDatabaseClientInterface dbInterface, INodeHelper nodeHelper, IDomainVersion domainVersion)
    {
            super(query, dynamicValues, dbInterface, nodeHelper, domainVersion, domainVersion.getDomainName());
    }

    public ForeignSQLStringBuilder(String aggregateOperation, String aggregateOwner,
                                   String aggregateOwnerAttrName,
                                   IPredicateNode aggregateCondition, IDocumentDataSource dynamicValues,
                                   IDatabaseClientInterface dbInterface,
                                   INodeHelper nodeHelper, IDomainVersion domainVersion)
    {
        // Aggregate variant: the operation, owner, owner attribute and condition are forwarded
        // unchanged.
        super(aggregateOperation, aggregateOwner, aggregateOwnerAttrName, aggregateCondition, dynamicValues, dbInterface,
              nodeHelper,
              domainVersion, domainVersion.getDomainName());
    }

    /**
     * Retrieves the table name for the entity
     */
    protected String getTableName(IDomainVersion domainVersion, String entityName)
    {
        IEntityDefinition def = domainVersion.getEntityDefinition(entityName);
        // An unknown entity, or one with no foreign table name, yields an empty string rather than
        // null; the superclass mapping is not consulted.
        if (def == null)
            return "";
        
            PersistenceInfo pInfo = def.getPersistenceInfo();
            if (pInfo != null && pInfo.m_foreignInfo != null && pInfo.m_foreignInfo.m_tableName != null)
            {
                return pInfo.m_foreignInfo.m_tableName;
            }
            else
                return "";
    }

    protected SQLHelper createSQLHelper()
    {
        return new FSQLHelper();
    }

    protected String getColumnName(String ownerName, String attrName)
    {
        // Maps the owner name to an entity name through DomainVersionHelper first, then looks
        // attrName up in the foreign column-definition map. A missing definition, foreign info,
        // column map, entry or column name each give "".
        String entityName = new DomainVersionHelper(m_domainVersion).getEntityName(ownerName);
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if (def == null)
            return "";
        
            PersistenceInfo pInfo = def.getPersistenceInfo();
            if (pInfo != null && pInfo.m_foreignInfo != null && pInfo.m_foreignInfo.m_columnDefs != null)
            {
                ForeignPersistenceInfo.ColumnDefinition cd =
                    (ForeignPersistenceInfo.ColumnDefinition) pInfo.m_foreignInfo.m_columnDefs.get(attrName);
                if (cd != null && cd.m_columnName != null)
                    return cd.m_columnName;
                else
                    return "";
            }
            else
                return "";
    }

    protected String buildSelectString(HashSet colNames, HashSet orderColNamesForGroups)
        throws BuildQueryException, UnresolvedQueryException
    {
        // Before delegating, appends one AttributeDisplayOptions per primary key attribute to
        // m_attrsToReturn. For example, two requested attributes and key attributes [A, B] give a
        // four-entry array ending in A and B. Keys that were already requested are not
        // de-duplicated, and because the field itself is replaced, each call appends the keys once
        // more.
        IEntityDefinition def = m_domainVersion.getEntityDefinition(getQueryOnName());
        if (def != null)
        {
            PersistenceInfo pInfo = def.getPersistenceInfo();
            // Without foreign info, a key list or a requested attribute list, the column choice is
            // left entirely to the superclass.
            if (pInfo == null || pInfo.m_foreignInfo == null || pInfo.m_foreignInfo.m_pkAttrNames == null ||
                m_attrsToReturn == null)
            {}// nothing to do
            else
            {
                // add primary keys
                Vector<String> additional = new Vector<String>();
                for (Iterator iter = pInfo.m_foreignInfo.m_pkAttrNames.iterator(); iter.hasNext();)
                {
                    String pkAttr = (String) iter.next();
                    additional.add(pkAttr);
                }
                AttributeDisplayOptions[] newAdo =
                    new AttributeDisplayOptions[m_attrsToReturn.length + additional.size()];
                for (int i = 0; i < m_attrsToReturn.length; i++)
                    newAdo[i] = m_attrsToReturn[i];
                for (int j = 0; j < additional.size(); j++)
                    newAdo[m_attrsToReturn.length + j] =
                        new AttributeDisplayOptions(additional.get(j));
                m_attrsToReturn = newAdo;
            }
        }

        return super.buildSelectString(colNames, orderColNamesForGroups);
    }

    /**
     * Emits every foreign key column of the reference, qualified by queryOnName, and records each
     * one in colNames. For example, columns [C1, C2] on owner O with first false append
     * ",O.C1,O.C2". When no key is found, nothing is appended, not even the separator.
     */
    protected void buildSelectStrForSingleRef(String queryOnName, String refAttrName, boolean first,
                                              HashSet colNames, StringBuffer selectStr)
    {

        // add all columns of foreign key
        ForeignKey fk = findForeignKey(queryOnName, refAttrName);
        if (fk == null)
            return;
        
            if (!first)
                selectStr.append(",");
            String prefix = queryOnName + ".";
            int i = 0;
            for (Iterator iter = fk.m_foreignColNames.iterator(); iter.hasNext(); i++)
            {
                if (i != 0)
                    selectStr.append(",");
                String fkColName = (String) iter.next();
                selectStr.append(prefix + fkColName);
                colNames.add(prefix + fkColName);
            }
    }

    /**
     * Normalises refEntities and refOwner, each either a single name or a collection of names,
     * into collections. It then emits one join for each entity/owner pair, with entities in the
     * outer loop. Every pair needs a foreign key on the owner for this attribute, otherwise the
     * whole build fails.
     */
    protected String createReferenceString(java.lang.String domainName, Object refOwner,
                                           com.quarevan.shared.domain.configuration.elements.EntityAttribute refAttr,
                                           Object refEntities, String joinWithAlias, String curAttrName,
                                           String matchingAttrInReferred, boolean backRefJoin)
        throws BuildQueryException
    {

        // Checked before anything else, so a delete-mode query registers no aliases and produces
        // no text.
        if (m_deleteMode)
            throw new BuildQueryException("This query is not supported for delete operations");

        String refAttrName = refAttr.getName();
        Collection refEntitiesCol = null;
        if (refEntities instanceof String)
        {
            refEntitiesCol = new Vector<String>(1);
            refEntitiesCol.add(refEntities);
        }
        else
            refEntitiesCol = (Collection) refEntities;

        Collection refOwnerCol = null;
        if (refOwner instanceof String)
        {
            refOwnerCol = new Vector<String>(1);
            refOwnerCol.add(refOwner);
        }
        else
            refOwnerCol = (Collection) refOwner;

        // Array references are rejected after normalisation but before any join text or alias is
        // produced.
        if (refAttr.isArray())
        {
            throw new BuildQueryException("Multiple references are not supported for queries on external objects");
        }

        StringBuffer buffer = new StringBuffer();
        // Read once, so all joins built in this call use the same join keyword.
        String joinSpec = getJoin();

        // find matching foreign keys
        for (Iterator iter = refEntitiesCol.iterator(); iter.hasNext();)
        {
            String refEntity = (String) iter.next();

            for (Iterator rIter = refOwnerCol.iterator(); rIter.hasNext();)
            {
                String refOwnerName = (String) rIter.next();
                ForeignKey fk = findForeignKey(refOwnerName, refAttrName);
                // The message shows the original refOwner argument, which may be a whole
                // collection, not just the name that failed.
                if (fk == null)
                    throw new BuildQueryException("Unable to find foreign key for object " + refOwner +
                                                  " and reference attribute " + refAttrName);

                // Backward join: joins the owner's own table, named by getTableName, under a new
                // alias, and matches the primary key columns of the joined-with alias to the
                // owner's foreign key columns. For example, pk [ID] and fk [PARENT_ID] give
                // "jwa.ID=alias.PARENT_ID".
                if (backRefJoin)
                {
                    // join table to referred object "backward"
                    String joinTable = getTableName(m_domainVersion, refOwnerName);
                    String jwa = getJoinWithAlias(joinWithAlias, refEntitiesCol, refEntity);
                    String tableToJoinAlias =
                        getTableToJoinAlias(jwa, curAttrName, refOwner, refOwnerName);
                    m_aliases.add(jwa);
                    m_aliases.add(tableToJoinAlias);
                    buffer.append(" ");
                    buffer.append(joinSpec);
                    buffer.append(" ");
                    buffer.append(joinTable);
                    buffer.append(getTableAlias());
                    buffer.append(tableToJoinAlias);
                    buffer.append(" ON ");
                    int i = 0;
                    // Pairs pk and fk columns by position. The loop is driven by the foreign
                    // column list, so both lists must be the same length.
                    for (Iterator pkIter = fk.m_pkColNames.iterator(), fkIter =
                        fk.m_foreignColNames.iterator(); fkIter.hasNext(); i++)
                    {
                        String fkColName = (String) fkIter.next();
                        String pkColName = (String) pkIter.next();

                        if (i != 0)
                            buffer.append(" AND ");
                        buffer.append(jwa);
                        buffer.append(".");
                        buffer.append(pkColName);
                        buffer.append("=");
                        buffer.append(tableToJoinAlias);
                        buffer.append(".");
                        buffer.append(fkColName);
                    }

                }
                else
                {
                    // normal join direction
                    String joinTable = fk.m_refTableName;
                    String jwa = getJoinWithAlias(joinWithAlias, refOwnerCol, refOwnerName);
                    String tableToJoinAlias = getTableToJoinAlias(jwa, curAttrName,
                                                                  refEntities, refEntity);
                    m_aliases.add(jwa);
                    m_aliases.add(tableToJoinAlias);
                    buffer.append(" ");
                    buffer.append(joinSpec);
                    buffer.append(" ");
                    buffer.append(joinTable);
                    buffer.append(getTableAlias());
                    buffer.append(tableToJoinAlias);
                    buffer.append(" ON ");
                    int i = 0;
                    for (Iterator pkIter = fk.m_pkColNames.iterator(), fkIter =
                        fk.m_foreignColNames.iterator(); fkIter.hasNext(); i++)
                    {
                        String fkColName = (String) fkIter.next();
                        String pkColName = (String) pkIter.next();

                        if (i != 0)
                            buffer.append(" AND ");
                        buffer.append(jwa);
                        buffer.append(".");
                        buffer.append(fkColName);
                        buffer.append("=");
                        buffer.append(tableToJoinAlias);
                        buffer.append(".");
                        buffer.append(pkColName);
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Retrieves the database field for the reference
     */
    protected String getDatabaseFieldForReference(EntityAttribute refAttr)
        throws BuildQueryException
    {
        // Finds the owning entity definition by walking up from the attribute with
        // getParentByClass, then requires that entity's foreign key for the attribute to have
        // exactly one column, whose name is returned.
        IEntityDefinition def =
            (IEntityDefinition) ConfigurationModelUtils.getParentByClass(refAttr,
                                                                         IEntityDefinition.class);
        if (def == null)
            throw new BuildQueryException("Unable to find owner for reference attribute " + refAttr.getName());
        
        ForeignKey fk = findForeignKey(def.getName(), refAttr.getName());
        if (fk == null)
            throw new BuildQueryException("Unable to find foreign key for reference attribute " + refAttr.getName());
        
            // A null column list is treated like a multi-column key and throws as well.
            if (fk.m_foreignColNames == null || fk.m_foreignColNames.size() != 1)
                throw new BuildQueryException("Multi-column foreign keys are not supported in the query for attribute " +
                                              refAttr.getName());
            else
                return fk.m_foreignColNames.firstElement();
    }

    /**
     * Joins for fetching the reference owners are not supported for external objects
     *
     * @throws BuildQueryException always
     */
    protected String addReferenceOwnerJoins()
        throws BuildQueryException, UnresolvedQueryException
    {

        // must not do this.
        throw new BuildQueryException("Query " + m_query.toRuleLanguageString() +
                                      " is not supported for external objects");
    }

    /**
     * Linear search that returns the first ForeignKey whose m_refAttrName equals refAttrName. It
     * returns null when the entity, its persistence or foreign info, or its key list is missing,
     * or when nothing matches. Callers turn null into a BuildQueryException or, in
     * buildSelectStrForSingleRef, into no output.
     */
    private ForeignKey findForeignKey(String refOwnerName, String refAttrName)
    {

        // find the foreign key for the given attribute
        IEntityDefinition def = m_domainVersion.getEntityDefinition(refOwnerName);
        if (def == null)
            return null;
        
            PersistenceInfo pInfo = def.getPersistenceInfo();
            if (pInfo == null || pInfo.m_foreignInfo == null || pInfo.m_foreignInfo.m_foreignKeys == null)
                return null;
        
            for (Iterator iter = pInfo.m_foreignInfo.m_foreignKeys.iterator(); iter.hasNext();)
            {
                ForeignKey fk = (ForeignKey) iter.next();
                if (fk.m_refAttrName.equals(refAttrName))
                    return fk;
            }
            return null;
    }

    /**
     * Returned by createSQLHelper, so every SQL helper this builder creates applies the rewriting
     * below.
     */
    protected class FSQLHelper
        extends SQLQueryStringBuilder.SQLHelper
    {
        protected FSQLHelper()
        {
            super();
        }

        /**
         * When the last object on the path is a named entity with foreign info, and the path stops
         * at that object or at its "ID", the path is redirected to the single primary key
         * attribute. For example, with key attribute CUSTNO, a prefixed path P becomes P.CUSTNO
         * and P.ID also becomes P.CUSTNO.
         */
        protected java.lang.String resolveFromDynamicValues(ASTAttributeIdentifier attrId)
            throws Exception
        {

            // a dynamic value that reads a foreign object without an attribute name (or its ID)
            // must be resolved to the primary key if the base entity is an external object
            DomainVersionHelper.ObjectDescription od = new DomainVersionHelper(m_domainVersion).analysePath(attrId.getAttributePath(),
                                                                                        null, null);
            // Only String owners are considered; any other kind of last element goes straight to
            // the default resolution.
            Object owner = od.m_objectNames.lastElement();
            if (owner instanceof String)
            {
                // ownerDef and its persistence info are used without null checks, so an owner name
                // reached here must resolve to a definition that has persistence info.
                IEntityDefinition ownerDef = m_domainVersion.getEntityDefinition((String) owner);
                PersistenceInfo pi = ownerDef.getPersistenceInfo();

                // A key list that is null, empty or longer than one raises a plain Exception
                // rather than a BuildQueryException.
                if (pi.m_foreignInfo != null && (od.m_attrName == null || od.m_attrName.equals("ID")))
                {
                    // we need to replace with primary key in this case
                    if (pi.m_foreignInfo.m_pkAttrNames != null && pi.m_foreignInfo.m_pkAttrNames.size() == 1)
                    {
                        // one primary key
                        String pkAttrName = pi.m_foreignInfo.m_pkAttrNames.firstElement();

                        String attrPath = attrId.getAttributePathWithPrefix();
                        if (od.m_attrName == null)
                            attrPath += "." + pkAttrName;
                        else
                        {
                            // replace attr name
                            int idx = attrPath.lastIndexOf(".");
                            // Replaces the text after the last dot, which is the "ID" segment,
                            // with the key attribute name.
                            attrPath = attrPath.substring(0, idx) + "." + pkAttrName;
                        }
                        // The rewritten identifier is created with id 0 and resolved by the
                        // superclass, so the value lookup itself is not changed here.
                        return super.resolveFromDynamicValues(new ASTAttributeIdentifier(0, attrPath));
                    }

                    else
                        // multi primary key
                        throw new Exception("Multi-column primary keys are not supported in this query");
                }
            }
            // Paths to ordinary attributes, non-foreign owners and non-String owners all reach the
            // base resolution unchanged.
            return super.resolveFromDynamicValues(attrId);
        }
    }
}
