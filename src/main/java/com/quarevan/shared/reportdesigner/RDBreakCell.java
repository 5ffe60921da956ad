package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.design.JRDesignBreak;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Page Break
 */
public class RDBreakCell extends RDCell {
	
	/**
	 * Shared by all instances and built by whichever constructor runs first.
	 */
	private static SDOType s_type = null;
	
	/** Create new cell */
	public RDBreakCell(String bandName) {
		super(bandName);
		if (s_type == null) {
			initType();
		}
	}
	
	/** Create a default instance */
	public RDBreakCell() {
		if (s_type == null) {
			initType();
		}
	}

	/** Set multiple properties in one go. Ensures they are set together for undo/redo */
	public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent) {
		return new BreakEdit(this, props, leaveUnchangedIfAbsent);
	}

	/** Convert to the native elements representing this Element in JasperReports */
	public Collection toJasperElements(IJasperBuilderHelper jHelper) {
		Vector results = new Vector(1);
		// The break type is not set, so the JRDesignBreak default applies. Only the generic
		// attributes are copied onto it.
		JRDesignBreak br = new JRDesignBreak();
		setGenericJasperAttributes(br);
		
		results.add(br);

		return results;
	}
	
	/**
	 * Get external resource paths, such as image containers. null if none exist.
	 */
	public Collection getExternalResourcePaths() {
		return null;
	}

	/** Set an external resource */
	public void setExternalResourcePath(String path) throws Exception {
		// Nothing here
	}
	
	/**
	 * Notify the cell of renamed elements. Return true if the cell has changed.
	 */
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		return false;
	}
	
	/** Does this cell match the supplied search criteria */
	public boolean accept(CellSearchCriteria criteria) {
		return acceptByName(criteria);
	}
	
	// ============= Persistence ===================================

	/** Get this object represented as a DataObject */
	public DataObject asDataObject() {
		// A break has no state of its own, so only the generic values are stored and read back.
		DataObject dob = new SimpleDataObject(s_type);
		setGenericValues(dob);
		return dob;
	}

	/** Initialise this object based on state represented in the supplied DataObject */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		getGenericValues(dob);
	}
	
	// =============== Non-public Methods =========================
	
	/** Init the properties of this type */
	private void initType() {
		// The type holds only the generic attributes; there are no break-specific ones.
		s_type = new SDOType("RDBreakCell");
		setGenericAttributes(s_type);
	}
	
	/** Provides undo/redo functionality */
	private static class BreakEdit extends RDCellEdit {

		/** Create an instance */
		public BreakEdit(RDBreakCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent) {
			super(cell, newProps, leaveUnchangedIfAbsent);
		}

		/** Affect the change */
		public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent) {
			// Only the generic properties are applied, because a break has none of its own.
			executeDefaultEdit(newProps, leaveUnchangedIfAbsent);
		}

		/** Get an up to date version of the supported properties */
		public Hashtable getProperties() {
			// Empty because a break has no properties of its own to report.
			return new Hashtable();
		}
	}
}
