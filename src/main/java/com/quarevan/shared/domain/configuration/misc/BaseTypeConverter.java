/*
 * Maps attribute data types to the display names used for base types, and reports which names can
 * be sorted, searched or edited. getName picks a name for an entity attribute from its shortcut
 * path, its Java class or its SDO type. The two static arrays are read as pairs by index when the
 * base-type list is built.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.utils.Duration;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

//--------------------------------------------------------------------------------------------------
public class BaseTypeConverter
{

// Types:
public static final String YESNO = "Yes/No";
public static final String NUMBER = "Number";
public static final String PLAINTEXT = "Plain Text";
public static final String DATE = "Date";
public static final String DATE_TIME = "Timestamp";
public static final String DURATION = "Duration";
public static final String BINARY = "Binary Data";
public static final String DOCUMENT = "Document";
public static final String PICTURE = "Picture";
public static final String SHORTCUT = "Shortcut";

/**
 * Pairs by index with s_allowedNames. SDOType.STRING appears twice, once for Plain Text and once
 * for Shortcut, and JAVAOBJECT stands at Duration's place. Inserting or reordering an entry in
 * only one of the two arrays breaks that pairing.
 */
private static final SDOType[] s_allowedTypes =
{
	SDOType.STRING,
	SDOType.DOUBLE,
	SDOType.BOOLEAN,
	SDOType.DATE,
	SDOType.DATETIME,
	SDOType.JAVAOBJECT,
	EntityAttributeType.DOCUMENT_TYPE,
	EntityAttributeType.PICTURE_TYPE,
	SDOType.STRING,
	SDOType.OPAQUE
};

private static final String[] s_allowedNames =
{
	PLAINTEXT,
	NUMBER,
	YESNO,
	DATE,
	DATE_TIME,
	DURATION,
	DOCUMENT,
	PICTURE,
	SHORTCUT,
	BINARY
};
//------------------------------------------------------------------------------------------------
public static SDOType[] getAllowedTypes()
	{
	// Returns the static array itself, in the order that CombinedAttributeType.buildDomainTypeList
	// pairs with getAllowedTypeNames.
	return s_allowedTypes;
	} 
//------------------------------------------------------------------------------------------------
public static String[] getAllowedTypeNames()
	{
	return s_allowedNames;
	} 
//------------------------------------------------------------------------------------------------
public static boolean isAllowedTypeName( String name )
	{
	for ( int i = 0; i < s_allowedNames.length; i++ )
		{
		// The match is exact and case-sensitive, and a null name throws NullPointerException.
		if ( name.equals( s_allowedNames[ i ] ) )
			return true;
		} 

	return false;
	} 
//------------------------------------------------------------------------------------------------
public static String getName( EntityAttribute eAttr )
	{
	// The checks run in priority order: shortcut path, then Java class, then document or picture
	// type, then the raw SDO type name. Example: an attribute with a shortcut path and class
	// String gives "Shortcut", not "Plain Text".
	String ret = null;

	// First check for shortcut path (takes priority)
	if ( eAttr.getShortcutPath() != null )
		return SHORTCUT;

	// Try to determine the type based on the class
	Class typeClass = eAttr.classForType();
	// A null class, or one not listed in typeForClass, falls through to the SDO type checks. The
	// last branch can return a name that is not in s_allowedNames.
	if ( typeClass != null )
		{
		ret = typeForClass( typeClass );
		if ( ret != null )
			return ret;
		} 

	// Default to type name
	DOType type = eAttr.getType();
	if ( EntityAttributeType.isDocumentType( type ) )
		return DOCUMENT;
	else if ( EntityAttributeType.isPictureType( type ) )
		return PICTURE;
	else
		return type.getName();
	} 
//------------------------------------------------------------------------------------------------
public static String typeForClass( Class typeClass )
	{
	// Compares classes by exact equality, so subclasses and primitive classes such as int.class
	// give null. Integer, Long, Float and Double all map to Number.
	String ret = null;

	if ( typeClass == null )
		ret = null;
	else if ( typeClass.equals( String.class ) )
		ret = PLAINTEXT;
	else if ( typeClass.equals( Integer.class ) || typeClass.equals( Long.class ) ||
	          typeClass.equals( Float.class ) || typeClass.equals( Double.class ) )
		ret = NUMBER;
	else if ( typeClass.equals( Boolean.class ) )
		ret = YESNO;
	else if ( typeClass.equals( DateTimeHolder.class ) )
		ret = DATE_TIME;
	else if ( typeClass.equals( DateHolder.class ) )
		ret = DATE;
	else if ( typeClass.equals( byte[].class ) )
		ret = BINARY;
	else if ( typeClass.equals( Duration.class ) )
		ret = DURATION;

	return ret;
	} 
//------------------------------------------------------------------------------------------------
public static boolean isSortable( String type )
	{
	// Only Binary, Document and Picture, plus any name not listed here, are reported as not
	// sortable.
	if ( type.equals( DATE ) ||
	     type.equals( DATE_TIME ) ||
	     type.equals( DURATION ) ||
	     type.equals( NUMBER ) ||
	     type.equals( PLAINTEXT ) ||
	     type.equals( SHORTCUT ) ||
	     type.equals( YESNO ) )
		return true;
	else
		return false;
	} 
//------------------------------------------------------------------------------------------------
public static boolean isSearchable( String type )
	{
	// Any name other than these three is searchable, including names outside the allowed list.
	if ( type.equals( BINARY ) ||
	     type.equals( DOCUMENT ) ||
	     type.equals( PICTURE ) )
		return false;
	else
		return true;
	} 
//------------------------------------------------------------------------------------------------
public static boolean isEditable( String type )
	{
	// Document is editable though not searchable. Only Binary and Picture are blocked.
	if ( type.equals( BINARY ) ||
	     type.equals( PICTURE ) )
		return false;
	else
		return true;
	} 
//------------------------------------------------------------------------------------------------
}
