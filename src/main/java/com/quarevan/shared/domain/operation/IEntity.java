/*
 * Extends IObject with a version number, a last-modified time, a lookup by attribute type and
 * per-attribute read-only, not-available and protected queries. The constants name the ID, version
 * and timestamp attributes.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;

import org.openadaptor.util.DateTimeHolder;

public interface IEntity
    extends IObject
{
    public static final String ENTITY_ID_NAME = "ID";
    public static final String ENTITY_VERSION = "BASVERSION";
    public static final String ENTITY_TIMESTAMP = "BASTIMESTAMP";

    public int getVersionNo();

    public DateTimeHolder getLastModified();

    public Object getAttributeTypeValue(EntityAttributeType attrType);

    public boolean isReadOnly(String attrName);

    public boolean isNotAvailable(String attrName);

    public boolean isProtected(String attrName);
}
