/*
 * Orders entities by a list of order-by expressions, comparing attribute values key by key.
 * sortEntities feeds the entities into a TreeSet that uses this comparator and copies them back
 * out in sorted order.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.openadaptor.dataobjects.InvalidParameterException;

public class EntitiesSorter implements Comparator
{

private ASTOrderByExpression[] m_sortList;

public EntitiesSorter( ASTOrderByExpression[] sortList )
	{
	m_sortList = sortList;
	} 

/**
 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
 * Never returns 0, so entities that compare equal are all kept.
 */
@Override
public int compare( Object arg0, Object arg1 )
	{
	// The first key whose values differ decides the order, and m_descendingOrder flips the sign.
	// Example: ascending by age with 30 against 25, "<" is false and ">" is true, so the result is
	// 1 and arg0 sorts after arg1.
	Object value1, value2;
	String attrName;

	// Non-entity arguments are not compared, and arg0 is simply placed first.
	if ( ( !( arg0 instanceof IEntity ) ) || ( !( arg1 instanceof IEntity ) ) )
		return -1;

	IEntity entity1 = (IEntity) arg0;
	IEntity entity2 = (IEntity) arg1;

	try
		{
		for ( int i = 0; i < m_sortList.length; i++ )
			{
			attrName = m_sortList[ i ].getStrippedAttributePath();
			value1 = entity1.getAttributeValue( attrName );
			value2 = entity2.getAttributeValue( attrName );

			if ( TypeUtils.compare( value1, value2, "<" ) )
				return m_sortList[ i ].m_descendingOrder ? 1 : -1;

			if ( TypeUtils.compare( value1, value2, ">" ) )
				return m_sortList[ i ].m_descendingOrder ? -1 : 1;
			} 

		// Equal keys, or a comparison that throws, still return -1. Because the result is never 0,
		// the TreeSet keeps every entity, including ones that tie.
		return -1;
		} 
	catch (InvalidParameterException e)
		{
		return -1;
		} 

	}
//------------------------------------------------------------------------------------------------
@Override
public boolean equals( Object o )
	{
	// No comparator is reported equal to any other object, itself included.
	return false;
	} 
//------------------------------------------------------------------------------------------------
public static IEntity[] sortEntities( IEntity[] ents, ASTOrderByExpression[] sortList )
	{
	TreeSet entitiesSet = new TreeSet( new EntitiesSorter( sortList ) );

	for ( int i = 0; i < ents.length; i++ )
		entitiesSet.add( ents[ i ] );

	// Since compare never reports equality, the set holds one element for each array entry, so the
	// result has the same length as ents.
	IEntity[] result = new IEntity[ entitiesSet.size() ];
	int k = 0;
	Iterator it = entitiesSet.iterator();

	while ( it.hasNext() )
		{
		result[ k ] = (IEntity) it.next();
		k++;
		} 

	return result;
	} 
//------------------------------------------------------------------------------------------------
}
