/*
 * Builds the list of types an attribute can take in a domain version. The base types from
 * BaseTypeConverter come first, then the entity definitions and entity groups, and each part is
 * sorted by name, ignoring case. Each entry records its name, an SDO type (null for references)
 * and which of the four sources it came from.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.SDOType;

public class CombinedAttributeType
{

/**
 * These constants are the source codes stored in m_typeSource. Entity and group sources count as
 * references.
 */
public static final int SOURCE_BASE_TYPE = 1;
public static final int SOURCE_USER_TYPE = 2;
public static final int SOURCE_ENTITY = 3;
public static final int SOURCE_ENTITY_GROUP = 4;

private String m_name;
private SDOType m_type;
private int m_typeSource;
//------------------------------------------------------------------------------------------------
public static Vector buildDomainTypeList( IDomainVersion ver, boolean refsOnly, boolean noRefs )
	{
	Vector allTypes = new Vector();
	// Base types and references are sorted in separate lists, so that every base type comes before
	// every entity or group.
	Vector nonBaseTypes = new Vector();

	CombinedAttributeType t = null;

	// First base types
	if ( !refsOnly )
		{
		SDOType[] baseTypes = BaseTypeConverter.getAllowedTypes();
		String[] baseNames = BaseTypeConverter.getAllowedTypeNames();

		// Reads both arrays by the same index, so their pairing in BaseTypeConverter decides each
		// entry's SDO type.
		for ( int i = 0; i < baseTypes.length; i++ )
			{
			// Don't add shortcut if noRefs option is true
			if ( noRefs && baseNames[ i ].equals( BaseTypeConverter.SHORTCUT ) )
				continue;

			t = new CombinedAttributeType( baseNames[ i ], baseTypes[ i ], SOURCE_BASE_TYPE );
			addToTypeList( allTypes, t );
			} 
		} 

	// Then add in entities and groups
	if ( !noRefs )
		{
		Collection entityDefs = ver.getEntityDefinitions().values();
		Iterator it = entityDefs.iterator();
		while ( it.hasNext() )
			{
			IEntityDefinition eDef = (IEntityDefinition) it.next();

			// Stop external definitions without persistence info from being included in type list
			boolean allowed = true;
			if ( DomainVersionHelper.isExternalEntity( eDef ) )
				{
				PersistenceInfo pInfo = eDef.getPersistenceInfo();
				// An external entity is listed only if it has LDAP info, or foreign info with
				// primary key attribute names. The code reads getPersistenceInfo() without a null
				// check.
				if ( pInfo.m_ldapInfo == null &&
				     ( pInfo.m_foreignInfo == null || pInfo.m_foreignInfo.m_pkAttrNames == null ) )
					{
					allowed = false;
					} 
				} 
			// Stop temporary definitions from being included too
			else if ( DomainVersionHelper.isTemporaryEntity( eDef ) )
				allowed = false;

			if ( allowed )
				{
				// References carry no SDO type, so getType() returns null for them.
				t = new CombinedAttributeType( eDef.getName(), null, SOURCE_ENTITY );
				addToTypeList( nonBaseTypes, t );
				} 
			}

		Collection groups = ver.getEntityGroups().values();
		Iterator it1 = groups.iterator();
		while ( it1.hasNext() )
			{
			EntityGroup group = (EntityGroup) it1.next();

			t = new CombinedAttributeType( group.getName(), null, SOURCE_ENTITY_GROUP );
			addToTypeList( nonBaseTypes, t );
			} 
		} 

	// Add entities and groups in order into allTypes
	allTypes.addAll( nonBaseTypes );

	return allTypes;
	} 
//------------------------------------------------------------------------------------------------
// Add caType to the list in order of name, ignoring case
private static void addToTypeList( Vector list, CombinedAttributeType caType )
	{
	for ( int i = 0; i < list.size(); i++ )
		{
		CombinedAttributeType iType = (CombinedAttributeType) list.get( i );
		if ( caType.getName().compareToIgnoreCase( iType.getName() ) < 0 )
			{
			list.add( i, caType );
			return;
			} 
		} 

	list.add( caType );
	} 
//------------------------------------------------------------------------------------------------
public CombinedAttributeType( String name, SDOType type, int source )
	{
	m_name = name;
	m_type = type;
	m_typeSource = source;
	} 
//------------------------------------------------------------------------------------------------
@Override
public String toString()
	{
	return m_name;
	} 
//------------------------------------------------------------------------------------------------
public String getName()
	{
	return m_name;
	} 
//------------------------------------------------------------------------------------------------
public SDOType getType()
	{
	return m_type;
	} 
//------------------------------------------------------------------------------------------------
public int getTypeSource()
	{
	return m_typeSource;
	} 
//------------------------------------------------------------------------------------------------
public boolean isBaseType()
	{
	if ( m_typeSource == CombinedAttributeType.SOURCE_BASE_TYPE )
		return true;

	return false;
	} 
//------------------------------------------------------------------------------------------------
public boolean isReferenceType()
	{
	// Both entity and entity-group sources count as references.
	if ( ( m_typeSource == CombinedAttributeType.SOURCE_ENTITY ) ||
	     ( m_typeSource == CombinedAttributeType.SOURCE_ENTITY_GROUP ) )
		return true;

	return false;
	} 
//------------------------------------------------------------------------------------------------
}
