package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.SDOType;

/**
 * This class is used by Entity Definition deployers for determining the best
 * course of action for changing entity definition database schemas.
 */
public class EntityChangeAnalyser
{
	/**
	 * Analysis report.
	 */
	public static class AnalysisReport
	{
		/**
		 * Contains AlteredColumn entries. Column and index collections otherwise hold column or
		 * attribute names as Strings.
		 */
		public Collection m_alteredColumns = new Vector();
		public Collection m_droppedColumns = new Vector();
		public Collection m_addedColumns = new Vector();
		/**
		 * This mixes element types: EntityAttribute objects for primitive indexes and String names
		 * such as "owner_RID" for reference indexes, so consumers must check each element's type.
		 */
		public Collection m_addedIndexes = new Vector();
		public Collection m_droppedIndexes = new Vector();
		// Reference lists
		public Collection m_droppedRefLists = new Vector();
		public Collection m_addedRefLists = new Vector();
		/**
		 * Human-readable messages for the user, one per attribute whose data may be lost or
		 * truncated.
		 */
		public Collection m_dataLossReport = new Vector(); // for user
		public Collection m_deletedMRefs = new Vector(); // EntityAttribute's
		/**
		 * m_renamedMRefs and m_madeMultipleRefs hold AlteredAttribute entries.
		 */
		public Collection m_renamedMRefs = new Vector(); // AlteredAttribute's
		public Collection m_madeMultipleRefs = new Vector(); // AlteredAttribute's
		// Auto-increment
		public Collection m_droppedAutoIncremented = new Vector();
		public Collection m_addedAutoIncremented = new Vector();
		/**
		 * When true, the other collections may be partial and should not drive incremental column
		 * changes.
		 */
		public boolean m_recreateTable;
		// Cached from old definition
		public boolean m_oldHasRefTable;
		// Autoincrement
		public boolean m_oldHasAutoIncremented;
	}

	/**
	 * A table column has been altered.
	 */
	public static class AlteredColumn
	{
		public String m_oldName;
		public String m_newName;
		public boolean m_renameOnly;

		/**
		 * Constructor.
		 *
		 * @param oldName table column old name
		 * @param newName table column new name
		 * @param renameOnly true if can perform a rename only
		 */
		public AlteredColumn(String oldName, String newName, boolean renameOnly)
		{
			m_oldName = oldName;
			m_newName = newName;
			m_renameOnly = renameOnly;
		}
	}

	/**
	 * An attribute has been altered.
	 */
	public static class AlteredAttribute
	{
		public EntityAttribute m_oldAttr;
		public EntityAttribute m_newAttr;

		/**
		 * Constructor.
		 *
		 * @param newAttr new attribute
		 * @param oldAttr old attribute
		 */
		public AlteredAttribute(EntityAttribute newAttr, EntityAttribute oldAttr)
		{
			// The constructor takes the new attribute first and the old one second, the reverse of
			// the field order, so callers must pass (newAttr, oldAttr).
			m_oldAttr = oldAttr;
			m_newAttr = newAttr;
		}
	}

	/** Database interface related to the analysed entity definition */
	private IDatabaseClientInterface m_dbInterface;

	/**
	 * Constructor.
	 *
	 * @param di database interface related to the analysed entity definition
	 */
	public EntityChangeAnalyser(IDatabaseClientInterface di)
	{
		m_dbInterface = di;
	}


	/**
	 * Compares old and new definitions' attributes and reports the schema changes needed.
	 *
	 * @param newEntityDef new entity definition
	 * @param oldEntityDef old entity definition
	 *
	 * @return report with changes
	 */
	public AnalysisReport analyse(IEntityDefinition newEntityDef, IEntityDefinition oldEntityDef)
	{
		AnalysisReport report = new AnalysisReport();

		// Check if name was changed
		boolean wasRenamed = !newEntityDef.getName().equals(oldEntityDef.getName());

		// When the table cannot be renamed, the report carries only m_recreateTable and every list
		// stays empty.
		if (wasRenamed && !m_dbInterface.renameTableSupported())
		{
			// no analysis needed
			report.m_recreateTable = true;
			return report;
		}

		Collection newAttrs = newEntityDef.getAttributes();
		Collection oldAttrs = oldEntityDef.getAttributes();

		// Go through old attributes to determine which were dropped and which
		// were altered
		for (Iterator iter = oldAttrs.iterator(); iter.hasNext(); )
		{
			EntityAttribute oldAttr = (EntityAttribute) iter.next();

			// Non-persistable old attributes have no columns, so they are ignored, including for
			// the reference table and auto-increment flags.
			if (!oldAttr.isPersistable())
			{
				continue;
			}

			String attrName = oldAttr.getName();

			if (oldAttr.isReference() && oldAttr.isArray())
			{
				// Any persistable reference list means the old definition owns a reference table.
				report.m_oldHasRefTable = true;
			}

			if (oldAttr.isAutoIncremented())
			{
				report.m_oldHasAutoIncremented = true;
			}

			// Find a corresponding new attribute
			EntityAttribute newAttr = (EntityAttribute) ConfigurationModelUtils.findElementById(newAttrs, oldAttr.getId());

			// If does not exist any more?
			if (newAttr == null)
			{
				if (m_dbInterface.dropColumnsSupported())
				{
					// collect attribute removal details
					if (oldAttr.isReference() && oldAttr.isArray())
					{
						// Reference lists have no column in the entity table, so they go to
						// m_droppedRefLists rather than m_droppedColumns, and the attribute itself
						// is kept for the reference table cleanup.
						report.m_droppedRefLists.add(attrName);
						report.m_dataLossReport.add("Any existing data for attribute " + attrName + " will be lost");
						report.m_deletedMRefs.add(oldAttr);
					}
					else
					{
						dropAttribute(oldAttr, report);
					}
				}
				else
				{
					// do full or incremental upgrade but with table re-creation
					report.m_recreateTable = true;
					// Stopping here leaves the remaining old attributes unvisited, so the lists
					// and the m_oldHasRefTable and m_oldHasAutoIncremented flags may be incomplete
					// once m_recreateTable is set.
					break;
				}
			}
			else
			{
				// perform change analysis
				analyseChange(oldAttr, newAttr, oldEntityDef, newEntityDef, wasRenamed, report);

				if (report.m_recreateTable)
				{
					break;
				}
			}
		}

		// Added attributes are collected only when no table re-creation was decided, since
		// re-creation rebuilds every column anyway.
		if (!report.m_recreateTable)
		{
			// Go through new attributes to determine which were added
			for (Iterator iter = newAttrs.iterator(); iter.hasNext(); )
			{
				EntityAttribute newAttr = (EntityAttribute) iter.next();
				String attrName = newAttr.getName();

				// Find corresponding old attribute
				EntityAttribute oldAttr = (EntityAttribute) ConfigurationModelUtils.findElementById(oldAttrs, newAttr.getId());

				// If new attribute was not present before?
				if ((oldAttr == null) && newAttr.isPersistable())
				{
					if (newAttr.isReference() && newAttr.isArray())
					{
						report.m_addedRefLists.add(attrName);
					}
					else
					{
						addAttribute(newAttr, report);
					}
				}
			}
		}

		return report;
	}

	/**
	 * Checks whether primary key was changed or not between old and new definitions.
	 *
	 * @param oldDef old entity definition
	 * @param newDef new entity definition
	 *
	 * @return true if primary key has been changed, otherwise false
	 */
	public static boolean primaryKeyChanged(IEntityDefinition oldDef, IEntityDefinition newDef)
	{
		PersistenceInfo oldInfo = oldDef.getPersistenceInfo();
		PersistenceInfo newInfo = newDef.getPersistenceInfo();
		// A missing persistence info or foreign info on either side counts as no change.
		if (oldInfo != null && newInfo != null && oldInfo.m_foreignInfo != null && newInfo.m_foreignInfo != null)
		{
			if (oldInfo.m_foreignInfo.m_pkAttrNames == null)
			{
				// Both lists null means no key on either side, which is unchanged.
				if (newInfo.m_foreignInfo.m_pkAttrNames != null) return true;
				else return false;
			}
			else if (newInfo.m_foreignInfo.m_pkAttrNames == null)
			{
				if (oldInfo.m_foreignInfo.m_pkAttrNames != null) return true;
				else return false;
			}

			// Both lists are non-null here. The comparison is positional, so the same names in a
			// different order count as a changed key.
			int sz = oldInfo.m_foreignInfo.m_pkAttrNames.size();
			if (sz != newInfo.m_foreignInfo.m_pkAttrNames.size()) return true;
			for (int i=0; i < sz; i++)
			{
				String oldPkAttr = oldInfo.m_foreignInfo.m_pkAttrNames.get(i);
				String newPkAttr = newInfo.m_foreignInfo.m_pkAttrNames.get(i);
				if (!oldPkAttr.equals(newPkAttr))
				{
					return true;
				}
			}
			return false;
		}
		else return false;
	}

	/**
	 * Analyse schema change.
	 * If the encryption key has been added or removed, the column is dropped and added again.
	 * Otherwise the column type change is analysed by <code>analyseTypeChange</code>.
	 * Index and auto-increment changes of primitive attributes are collected afterwards.
	 *
	 * @param oldAttr old attribute to be analysed
	 * @param newAttr new attribute to be analysed
	 * @param oldDef old entity definition main context
	 * @param newDef new entity definition main context
	 * @param entityWasRenamed true if entity was renamed
	 * @param report report with analysis
	 */
	private void analyseChange(EntityAttribute oldAttr, EntityAttribute newAttr, IEntityDefinition oldDef, IEntityDefinition newDef, boolean entityWasRenamed, AnalysisReport report)
	{
		DOType oldType = oldAttr.getType();
		DOType newType = newAttr.getType();
		String oldName = oldAttr.getName();
		String newName = newAttr.getName();

		String oldEncKey = oldAttr.getEncryptionKeyId();
		String newEncKey = newAttr.getEncryptionKeyId();

		// Only adding or removing a key forces drop and add; switching from one non-null key to
		// another falls through to the type analysis.
		if ((oldEncKey == null && newEncKey != null) || (oldEncKey != null && newEncKey == null))
		{
			// We cannot alter columns if encryption key has been added or removed.
			// Drop and add the column again
			// (source data may get destroyed in the process)
			dropAndAdd(oldAttr, newAttr, report);
			report.m_dataLossReport.add("Any existing data for attribute " + oldName + " will be lost");
		}
		else
		{
			// analyse new and old column types and decide on best course of action
			analyseTypeChange(oldAttr, newAttr, oldDef, newDef, report);
		}

		// Indexes
		if (oldType.isPrimitive() && newType.isPrimitive())
		{
			if (oldAttr.isIndexed() && !newAttr.isIndexed())
			{
				// For a primitive attribute the column name equals the attribute name, so this
				// finds a column already dropped by dropAndAdd, whose dropAttribute also queued
				// the index drop.
				if (!report.m_droppedColumns.contains(oldName))
				{
					// no need to drop the index if it already dropped with the column
					report.m_droppedIndexes.add(oldName);
				}
			}
			else if (!oldAttr.isIndexed() && newAttr.isIndexed())
			{
				report.m_addedIndexes.add(newAttr);
			}
			else if (oldAttr.isIndexed() && newAttr.isIndexed() && (!oldName.equals(newName) || entityWasRenamed))
			{
				// if it got renamed
				if (!report.m_droppedColumns.contains(oldName))
				{
					// no need to drop the index if it already dropped with the column
					report.m_droppedIndexes.add(oldName);
				}
				report.m_addedIndexes.add(newAttr);
			}
			// autoincrement
			if (oldAttr.isAutoIncremented() && !newAttr.isAutoIncremented())
			{
				report.m_droppedAutoIncremented.add(oldName);
			}
			// The add and drop checks are independent of the index branches above, so a change in
			// both index and auto-increment is reported in both.
			if (!oldAttr.isAutoIncremented() && newAttr.isAutoIncremented())
			{
				report.m_addedAutoIncremented.add(newName);
			}
		}
	}

	/**
	 * Analyse column type change.
	 * <ul>
	 * <li>Same type, reference changed to reference list: the column is dropped and a reference list added,
	 *     or the table is re-created if columns cannot be dropped.
	 * <li>Same type, reference list changed to reference: the reference list is dropped and the column added.
	 * <li>Same type, renamed reference list: the rename is recorded.
	 * <li>Same type, different SQL types: primitive columns are altered if supported, otherwise dropped and added.
	 * <li>Same type, string or opaque with different lengths: the column is altered if the database allows it,
	 *     otherwise dropped and added, or the table is re-created.
	 * <li>Same type and length, renamed: the columns are renamed if supported, otherwise dropped and added.
	 * <li>Type changed to a reference: the old column is dropped and the new reference added.
	 * <li>Type changed from a reference: the new column is added and the old reference dropped.
	 * <li>Type changed between primitives: the column is altered if compatible, otherwise dropped and added.
	 * <li>Any other type change: the column is dropped and added.
	 * </ul>
	 *
	 * @param oldAttr old attribute to be analysed
	 * @param newAttr new attribute to be analysed
	 * @param oldDef old entity definition main context
	 * @param newDef new entity definition main context
	 * @param report report with analysis
	 */
	private void analyseTypeChange(EntityAttribute oldAttr, EntityAttribute newAttr, IEntityDefinition oldDef, IEntityDefinition newDef, AnalysisReport report)
	{
		DOType oldType = oldAttr.getType();
		DOType newType = newAttr.getType();
		String oldName = oldAttr.getName();
		String newName = newAttr.getName();
		boolean renamed = !oldName.equals(newName);

		// Same type
		if (oldType.getName().equals(newType.getName()))
		{
			if (newAttr.isReference() && !oldAttr.isArray() && newAttr.isArray())
			{
				// Reference to reference list
				if (newAttr.isPersistable())
				{
					if (newAttr.isReference() && m_dbInterface.dropColumnsSupported())
					{
						// drop and change aggregation to have new reference list
						report.m_madeMultipleRefs.add(new AlteredAttribute(newAttr, oldAttr));
						// A reference becoming a reference list is recorded three ways: as a
						// changed attribute, as a new reference list, and as a drop of the old
						// scalar column.
						report.m_addedRefLists.add(newAttr.getName());
						dropAttribute(oldAttr, report);
					}
					else
					{
						// do full or incremental upgrade but with table re-creation
						report.m_recreateTable = true;
					}
				}
			}
			else if (newAttr.isReference() && oldAttr.isArray() && !newAttr.isArray())
			{
				// Reference list to reference
				// include this actual attribute in add list
				if (newAttr.isPersistable())
				{
					// The old list is dropped without a column drop because it has no column in
					// the entity table. The new scalar reference gets its column and _RID index.
					report.m_droppedRefLists.add(oldName);
					report.m_dataLossReport.add("Any existing data for attribute " + oldName + " will be lost");
					addAttribute(newAttr, report);
				}
			}
			else if (renamed && newAttr.isReference() && newAttr.isArray() && newAttr.isPersistable() && oldAttr.isReference() && oldAttr.isArray())
			{
				// Reference list renamed
				report.m_renamedMRefs.add(new AlteredAttribute(newAttr, oldAttr));
				// No reference tables dropped
			}
			else
			{
				// If the underlying SQL types are different, we cannot just rename the column
				String oldSqlType = oldAttr.getSQLType();
				String newSqlType = newAttr.getSQLType();
				// String.valueOf makes two null SQL types compare equal ("null" equals "null") and
				// a null against a non-null type compare as different, without a null check.
				if (!String.valueOf(oldSqlType).equals(String.valueOf(newSqlType)))
				{
					if (!m_dbInterface.alterColumnsSupported() || !oldType.isPrimitive() || !newType.isPrimitive())
					{
						// no primitive types
						dropAndAdd(oldAttr, newAttr, report);
					}
					else
					{
						// attributes of primitive types
						report.m_alteredColumns.add(new AlteredColumn(oldName, newName, false));
					}
				}
				// String or opaque types with different lengths
				else if ((oldType.getName().equals(SDOType.STRING.getName()) || oldType.getName().equals(SDOType.OPAQUE.getName()))
					&& oldAttr.getLength() != newAttr.getLength())
				{
					// check if old column could be altered to the new size,
					// and if renamed, whether the rename is supported
					boolean canBeAltered = m_dbInterface.canAlterTextOrBinary(oldAttr, newAttr);

					if (!canBeAltered || (renamed && !m_dbInterface.renameColumnsSupported()))
					{
						if (m_dbInterface.dropColumnsSupported())
						{
							dropAndAdd(oldAttr, newAttr, report);
						}
						else
						{
							// do full or incremental upgrade but with table re-creation
							report.m_recreateTable = true;
						}
					}
					else
					{
						report.m_alteredColumns.add(new AlteredColumn(oldName, newName, false));
						// There may be data truncation.
						if (newAttr.getLength() < oldAttr.getLength())
						{
							report.m_dataLossReport.add("Some existing operation data for attribute " + oldName + " may be truncated.");
						}
					}
				}
				// Same type and length, only a rename may be needed
				else if (renamed)
				{
					// if it was just renamed we have to check if we can rename the column
					if (m_dbInterface.renameColumnsSupported())
					{
						if (oldType.isPrimitive())
						{
							// renameOnly is true because type, SQL type and length are unchanged,
							// so only the name differs.
							report.m_alteredColumns.add(new AlteredColumn(oldName, newName, true));
						}
						else
						{
							// rename all columns for nested attributes
							String mcOldName = oldName;
							String mcNewName = newName;
							String mcPath = "";
							// The recursion starts with an empty path. For example, renaming
							// "addr" to "address" with nested fields "city" and "geo.lat" gives
							// "addr_city" to "address_city" and "addr_geo_lat" to
							// "address_geo_lat", the same names getColumnNames produces.
							renameRec(newType, mcOldName, mcNewName, mcPath, report);
						}
					}
					else
					{
						if (m_dbInterface.dropColumnsSupported())
						{
							dropAndAdd(oldAttr, newAttr, report);
						}
						else
						{
							// do full or incremental upgrade but with table re-creation
							report.m_recreateTable = true;
						}
					}
				}
			}
		}
		else
		{
			// Type changed to a reference: drop the old column and add the new one
			if (newAttr.isReference())
			{
				if (m_dbInterface.dropColumnsSupported())
				{
					dropAttribute(oldAttr, report);
					report.m_dataLossReport.add("Any existing data for attribute " + oldName + " will be lost");
					if (newAttr.isPersistable())
					{
						// include this actual attribute in add list
						if (newAttr.isArray())
						{
							report.m_addedRefLists.add(newName);
						}
						else
						{
							addAttribute(newAttr, report);
						}
					}
				}
				else
				{
					// do full or incremental upgrade but with table re-creation
					report.m_recreateTable = true;
				}
			}
			else if (oldAttr.isReference())
			{
				// old attr is reference, but the new attr is local (implied by the changing types)
				// create the new column and drop the old reference
				addAttribute(newAttr, report);
				// Only a persistable old reference has storage to drop.
				if (oldAttr.isPersistable())
				{
					report.m_dataLossReport.add("Any existing data for attribute " + oldName + " will be lost");
					if (oldAttr.isArray())
					{
						report.m_droppedRefLists.add(oldName);
					}
					else
					{
						dropAttribute(oldAttr, report);
					}
				}
			}
			// Both primitive: alter the column if compatible
			else if (oldType.isPrimitive() && newType.isPrimitive())
			{
				// Drops and adds unless the database can alter columns, the two attributes are
				// compatible, and a required rename is supported.
				if (!m_dbInterface.alterColumnsSupported() || !m_dbInterface.checkCompatible(oldAttr, newAttr, report) || (renamed && !m_dbInterface.renameColumnsSupported()))
				{
					dropAndAdd(oldAttr, newAttr, report);
				}
				else
				{
					report.m_alteredColumns.add(new AlteredColumn(oldName, newName, false));
				}
			}
			else
			{
				dropAndAdd(oldAttr, newAttr, report);
			}
		}
	}

	/**
	 * Add a column.
	 *
	 * @param attr attribute to be added as a column
	 * @param report report to store all the information
	 */
	private void addAttribute(EntityAttribute attr, AnalysisReport report)
	{
		Collection colNames = getColumnNames(attr);
		report.m_addedColumns.addAll(colNames);

		if (attr.getType().isPrimitive())
		{
			if (attr.isIndexed())
			{
				report.m_addedIndexes.add(attr);
			}

			if (attr.isAutoIncremented())
			{
				report.m_addedAutoIncremented.add(attr.getName());
			}
		}
		// If the attribute is a scalar non multi-valued reference, an index needs being added to the RID column
		else if (indexableReference(attr))
		{
			// Scalar references keep their index on the "<name>_RID" column, for example "owner"
			// gives "owner_RID". dropAttribute must build the same name to drop it.
			report.m_addedIndexes.add(attr.getName() + "_" + "RID");
		}
	}

	/**
	 * Drops the old column and adds the new one, or marks the table for re-creation
	 * if columns cannot be dropped.
	 *
	 * @param oldAttr attribute to be dropped
	 * @param newAttr attribute to be added
	 * @param report report to store all the information
	 */
	private void dropAndAdd(EntityAttribute oldAttr, EntityAttribute newAttr, AnalysisReport report)
	{
		if (m_dbInterface.dropColumnsSupported())
		{
			dropAttribute(oldAttr, report);
			// This wording differs from the other data loss messages, which begin with "Any
			// existing data".
			report.m_dataLossReport.add("Data for attribute " + oldAttr.getName() + " will be lost");
			addAttribute(newAttr, report);
		}
		else
		{
			// do full or incremental upgrade but with table re-creation
			report.m_recreateTable = true;
		}
	}

	/**
	 * Drop a column.
	 *
	 * @param attr attribute to be dropped as a column
	 * @param report report to store all the information
	 */
	private void dropAttribute(EntityAttribute attr, AnalysisReport report)
	{
		Collection colNames = getColumnNames(attr);
		// Complex attributes contribute all their nested column names, matching the names
		// addAttribute would create.
		report.m_droppedColumns.addAll(colNames);

		if (attr.getType().isPrimitive())
		{
			if (attr.isAutoIncremented())
			{
				report.m_droppedAutoIncremented.add(attr.getName());
			}
			// remove indexes for dropped
			if (attr.isIndexed())
			{
				report.m_droppedIndexes.add(attr.getName());
			}
		}
		// If the column being dropped is a scalar non multi-valued reference, the index needs being dropped
		else if (indexableReference(attr))
		{
			report.m_droppedIndexes.add(attr.getName() + "_" + "RID");
		}
	}

	private static boolean indexableReference(EntityAttribute attr)
	{
		// If the attribute is a scalar non multi-valued reference, an index needs being added or dropped
		if (attr.isReference() && !attr.isArray() && attr.isPersistable())
		{
			return true;
		}
		return false;
	}

	/**
	 * Finds all column names prepared for given attribute. For primitive types,
	 * and documents when docPath is set, it will return one column name; for
	 * complex types it will return one per nested primitive attribute.
	 *
	 * @param eAttr entity attribute to be analysed.
	 * 
	 * @return Collection collection of String
	 */
	private static Collection getColumnNames(EntityAttribute eAttr)
	{
		Vector colNames = new Vector();
		DOType type = eAttr.getType();
		if (type.isPrimitive())
		{
			colNames.add(eAttr.getName());
		}
		else if (EntityAttributeType.isDocumentOrPictureType(type) && (eAttr.getDocPathAttribute() != null))
		{
			// this is the only embedded case
			colNames.add(eAttr.getName() + "_" + "DOCTYPE");
		}
		else
		{
			// Complex types expand to one column per nested primitive, for example "addr" with
			// "city" and "geo.lat" gives "addr_city" and "addr_geo_lat".
			String newPath = eAttr.getName() + "_";
			getColumnNamesRec(colNames, newPath, type);
		}

		return colNames;
	}

	/**
	 * Recursive method to find column names for scalar attributes.
	 *
	 * @param colNames list of column names
	 * @param path path column names
	 * @param type DO type
	 */
	private static void getColumnNamesRec(Vector colNames, String path, DOType type)
	{
		DOAttribute[] attrs = type.getAttributes();
		for (int i = 0; i < attrs.length; i++)
		{
			DOType attrType = attrs[i].getType();
			if (attrType.isPrimitive())
			{
				colNames.add(path + attrs[i].getName());
			}
			else
			{
				String newPath = path + attrs[i].getName() + "_";
				getColumnNamesRec(colNames, newPath, attrType);
			}
		}
	}

	/**
	 * Appends column renames recursively.
	 *
	 * @param type DO type to be analysed
	 * @param oldPrefix old prefix
	 * @param newPrefix new prefix
	 * @param pathWithoutPrefix path without prefix
	 * @param report report where to put all changes
	 */
	private void renameRec(DOType type, String oldPrefix, String newPrefix, String pathWithoutPrefix, AnalysisReport report)
	{
		DOAttribute[] attrs = type.getAttributes();
		for (int i = 0; i < attrs.length; i++)
		{
			DOType attrType = attrs[i].getType();
			if (attrType.isPrimitive())
			{
				// Each nested name is joined with "_" while the prefix is attached directly, so
				// the empty starting path still yields "prefix_field".
				report.m_alteredColumns.add(new AlteredColumn(oldPrefix + pathWithoutPrefix + "_" + attrs[i].getName(), newPrefix + pathWithoutPrefix + "_" + attrs[i].getName(), true));
			}
			else
			{
				String newPath = pathWithoutPrefix + "_" + attrs[i].getName();
				renameRec(attrType, oldPrefix, newPrefix, newPath, report);
			}
		}
	}

	/**
	 * This will only return true if a reference list is being dropped.
	 *
	 * @param report report with the analysed schema changes
	 * @param newDef new entity definition
	 *
	 * @return true if reference table has to be dropped after analysis
	 */
	public static boolean shouldDropReferenceTable(AnalysisReport report, IEntityDefinition newDef)
	{
		// If reference lists are being deleted, no reference lists are being added
		// and the new definition has none, remove the reference list table for this entity definition.
		if (report.m_droppedRefLists != null && report.m_droppedRefLists.size() > 0
			&& (report.m_addedRefLists == null || report.m_addedRefLists.size() == 0) && !hasPersistableRefLists(newDef))
		{
			return true;
		}
		return false;
	}

	/**
	 * This will only return true if a reference list is being added.
	 *
	 * @param report report with the analysed schema changes
	 * @param oldDef old entity definition
	 *
	 * @return true if reference table has to be added after the analysis
	 */
	public static boolean shouldAddReferenceTable(AnalysisReport report, IEntityDefinition oldDef)
	{
		// If reference lists are being added and old definition doesn't have a reference table then create it.
		if (report.m_addedRefLists != null && report.m_addedRefLists.size() > 0 && !hasPersistableRefLists(oldDef))
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks if the simple attribute is a reference list.
	 *
	 * @param eAttr attribute to be checked
	 *
	 * @return true if attribute is a reference list, otherwise <code>false</code>
	 */
	public static boolean isReferenceList(EntityAttribute eAttr)
	{
		if (eAttr.isReference() && eAttr.isArray())
		{
			return true;
		}
		return false;
	}

	/**
	 * Return true if the specified entity contains any persistable reference lists.
	 *
	 * @param def entity definition to analyse
	 *
	 * @return true if entity definition has a reference list, otherwise <code>false</code>
	 */
	public static boolean hasPersistableRefLists(IEntityDefinition def)
	{
		Collection attrs = def.getAttributes();
		for (Iterator iter = attrs.iterator(); iter.hasNext(); )
		{
			EntityAttribute eAttr = (EntityAttribute) iter.next();
			if (isReferenceList(eAttr) && eAttr.isPersistable())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Get definitions for persistence type.
	 *
	 * @param persistenceType persistence type
	 * @param entityDefinitions map with all the existing entity definitions
	 *
	 * @return a vector with all the definitions for persistence type
	 */
	public static Vector getDefinitionsForPersistenceType(String persistenceType, Map entityDefinitions)
	{
		Vector defs = new Vector();
		for (Iterator it = entityDefinitions.values().iterator(); it.hasNext();)
		{
			IEntityDefinition ie = (IEntityDefinition)it.next();
			PersistenceInfo pInfo = ie.getPersistenceInfo();
			// m_storageName is dereferenced for every non-null persistence info, so each one needs
			// a storage name.
			if (pInfo != null && pInfo.m_storageName.equals(persistenceType))
			{
				defs.add(ie);
			}
		}
		return defs;
	}
}
