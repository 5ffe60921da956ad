/*
 * Builds the XML description of one form section of a business object and appends it to a
 * caller-supplied StringBuffer. The result is a form_section_data element holding one layout_row
 * per layout row, one layout_cell_data per cell and one attribute_data per attribute in a cell,
 * followed by tour, badge and section scripts. The constructor captures the section, entity
 * definition, access level, rule collection and locale provider, and parses the not-present
 * conditions of separator cells across the whole parent form once. encode then walks layout, rows,
 * cells and attributes in that order. Reference attributes are dispatched by presentation type to
 * select, multiselect, tree, grid or embedded-form output. An embedded form is written by a nested
 * instance whose m_parentRefAttrInfo switches titles, attribute names and section attributes to
 * reference mode.
 */
package com.quarevan.shared.xml;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.BadgeData;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.FormSectionLayout;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DatePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DocPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.InputMaskData;
import com.quarevan.shared.domain.configuration.elements.attrpres.NumberPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PicturePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PresentationRule;
import com.quarevan.shared.domain.configuration.elements.attrpres.RadioInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.StaticChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.StyleString;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.YNPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.TimeZoneUtils;

/**
 * Implements IEncodeAttributeHelper so that encodeStandardAttribute can pass this instance to the
 * static encodeAttributesOfStandardAttribute, which then asks it for the input mask and the
 * attribute format.
 */
public class FormSectionEncoder implements IEncodeAttributeHelper {

    /**
     * Prefix used by generateReferenceAttributeName for attributes shown inside a dependent
     * reference section; for example, reference "Owner" and attribute "Name" give
     * "BAS_REF_ATTR_Owner_Name".
     */
    public static final String REF_ATTR_NAME_PREFIX = "BAS_REF_ATTR_";

	// Section being encoded
	protected EntityFormSection m_section;
	// Wizard-style navigation is used if this flag is true
	protected boolean m_wizardNavigation;
	// Entity that owns the section
	protected IEntityDefinition m_def;
	// Business space version to which the business object belongs
	protected IDomainVersion m_domainVersion;
	// User's access level
	protected AccessLevel m_acl;
	// If this flag is true, all the form's attributes are read-only
	protected boolean m_readOnly;
	// Form name
	protected String m_formName;
	// UI rules
	protected RuleCollection m_ruleCol;
	// True when the object actually has dynamic presentation/format rules
	protected boolean m_hasDynamicRules;
	// Source of localization strings
	protected ILocaleProvider m_localeProvider;
	// Info about the reference if this is a dependant reference section, null otherwise
	protected RefAttrInfo m_parentRefAttrInfo;
	
	// Business object name
	protected transient String m_entityName;
	// Conditions of column separators
	protected transient Vector m_separatorConditions;
	/**
	 * When true, encodeAttribute skips the has_dependants and has_dependant_separators checks
	 * entirely. It defaults to false and only has an effect if setIsPreview is called before
	 * encode.
	 */
	private boolean m_isPreview;
	/**
	 * Lazily created list of column-group hash codes already emitted through shouldEncodeGroup, so
	 * a shared column group's XML is normally written once per encoder instance.
	 */
	private Vector m_columnGroups;

	/***************************************************************************
	* Constructor.
	* @param formName form name.
	* @param section form section data.
	* @param wizardNavigation true if wizard-style navigation should be generated,
    *            displayed only for wizards.
	* @param readOnly true if all the section attributes should be read-only.
	* @param def business object definition.
	* @param ruleCol rule collection of the object (may be null).
	* @param hasDynamicRules true if the object has dynamic presentation/format rules.
	* @param domainVersion business space version.
	***************************************************************************/
	public FormSectionEncoder(String formName, EntityFormSection section, boolean wizardNavigation, 
			boolean readOnly, IEntityDefinition def, RuleCollection ruleCol, boolean hasDynamicRules, 
			IDomainVersion domainVersion, AccessLevel acl, ILocaleProvider localeProvider) {
		// def must not be null, because its name is read below to fill m_entityName; ruleCol may
		// be null, which hasDependants treats as having no rules.
		m_section = section;
		m_def = def;
		m_wizardNavigation = wizardNavigation;
		m_domainVersion = domainVersion;
		m_acl = acl;
		m_readOnly = readOnly;
		m_formName = formName;
		m_ruleCol = ruleCol;
		m_hasDynamicRules = hasDynamicRules;
		m_localeProvider = localeProvider;
		// Cache the business object name
		m_entityName = def.getName();
        // Separator conditions are gathered from every section of the parent form, not only this
        // one, so that hasDependantSeparators can tell whether changing an attribute here affects
        // a separator anywhere on the form. If the section has no EntityForm parent,
        // m_separatorConditions stays null and has_dependant_separators is never written.
        EntityForm form = (EntityForm) ConfigurationModelUtils.getParentByClass(m_section, EntityForm.class);
		if (form != null) {
		    determineSeparatorConditions(form, domainVersion);
        }
	}
	
	/**
	 * Must be called before encode; it only suppresses the dependency flags on each attribute_data
	 * element.
	 */
	public void setIsPreview(boolean v) {
	    m_isPreview = v;
	}

	/***************************************************************************
	* Encode the section into XML data structures.
	* @param buffer buffer where generated XML is placed.
	***************************************************************************/
	public void encode(StringBuffer buffer) throws Exception {
		// Get layout of the section
		FormSectionLayout layout = m_section.getLayout();
		// The opening tag is built one attribute at a time, and postEncodeSectionAttributes runs
		// before the tag is closed, so anything an override appends there must be an XML attribute
		// rather than a child element.
		buffer.append("<form_section_data title=\"");
		encodeTitle(layout, buffer);
		buffer.append("\"");
		buffer.append(" name=\"");
		buffer.append(m_section.getName());
		buffer.append("\"");
        String id = m_section.getElementId();
        if (id != null) {
            buffer.append(" elem_id=\"");
            buffer.append(ParserUtils.toXMLString(id));
            buffer.append("\"");
        }
		String lcw = layout.getLabelColumnWidth();
		if (lcw != null) {
			buffer.append(" label_column_width=\"");
			buffer.append(lcw);
			buffer.append("\"");
		}
		String anchor = layout.getAnchor();
		if (anchor != null) {
			buffer.append(" anchor=\"");
			buffer.append(anchor);
			buffer.append("\"");
		}
		// Only the presence of a not-present condition is flagged; the condition text itself is
		// not written to the XML.
		if (m_section.getNotPresentCondition() != null) {
			buffer.append(" has_condition=\"true\"");
		}
		postEncodeSectionAttributes(buffer);
		buffer.append("> \r\n");
		
		// Child order is fixed: layout rows first, then tour, badge and the init and render
		// scripts from postEncodeLayout, then the closing tag.
		encodeSectionLayout(layout, buffer);
		postEncodeLayout(buffer);

		buffer.append("</form_section_data> \r\n");
	}
	
	/**
	 * In a dependent reference section the title is the localized label of the parent reference
	 * attribute's presentation, looked up for this form and section. Otherwise the layout caption
	 * is localized, or, when there is no caption, the section name is passed through
	 * Utils.insertSpacesBeforeCapitals. The cast assumes the presentation handler of the parent
	 * attribute is a reference handler.
	 */
	protected void encodeTitle(FormSectionLayout layout, StringBuffer buffer) {
		if (m_parentRefAttrInfo != null) {
			ReferencePresentationInfoHandler rpih = (ReferencePresentationInfoHandler)
				(new DomainVersionHelper(m_domainVersion)).getPresentationHandler(m_entityName,
				m_parentRefAttrInfo.m_refAttr, m_formName, m_section.getName());
			encodeString(m_localeProvider.getString(null, rpih.m_label), buffer);
		}
		else {
			String caption = layout.getCaption();
			if (caption == null)
				encodeString(Utils.insertSpacesBeforeCapitals(m_section.getName(), true), buffer);
			else
				encodeString(m_localeProvider.getString(null, caption), buffer);
		}
	}
	
	/**
	 * Every title and script string in this class passes through here and ParserUtils.toXMLString,
	 * so a subclass can change how these strings are written by overriding this one method.
	 */
	protected void encodeString(String s, StringBuffer buffer) {
		buffer.append(ParserUtils.toXMLString(s));
	}

	/**
	 * Only dependent reference sections, which generateEmbeddedForm marks by setting
	 * m_parentRefAttrInfo, get extra attributes here. They are the parent reference attribute
	 * name, this entity as referred_object, and add_ref_button when the access level allows adding
	 * to the owner's reference list.
	 */
	protected void postEncodeSectionAttributes(StringBuffer buffer) {
		if (m_parentRefAttrInfo != null) {
			buffer.append(" ref_attr_name=\"");
			buffer.append(m_parentRefAttrInfo.m_refAttr.getName());
			buffer.append("\"");
			buffer.append(" referred_object=\"");
			buffer.append(m_entityName);
			buffer.append("\"");
			if (DomainVersionHelper.canGenerateAddButtonForReferenceList(
				m_parentRefAttrInfo.m_refOwnerName, m_parentRefAttrInfo.m_refAttr, m_acl)) {
				buffer.append(" add_ref_button=\"true\"");
			}
		}
	}

	/**
	 * Tour and badge are written before the scripts, and each script element appears only when its
	 * script text is non-null.
	 */
	protected void postEncodeLayout(StringBuffer buffer) {
		encodeTour(buffer);
        encodeBadge(buffer);
		// Init and render scripts
		String initScript = m_section.getInitScript();
		if (initScript != null) {		
			buffer.append("<init_script>");
			encodeString(initScript, buffer);
			buffer.append("</init_script> \r\n");
		}

		String renderScript = m_section.getRenderScript();
		if (renderScript != null) {		
			buffer.append("<render_script>");
			encodeString(renderScript, buffer);
			buffer.append("</render_script> \r\n");
		}
	}
	
	/**
	 * The tour's toXML output is appended as is; a section without a tour adds nothing.
	 */
	protected void encodeTour(StringBuffer buffer) {
		Tour t = m_section.getTour();
		if (t != null)
			buffer.append(t.toXML(0));
	}

    protected void encodeBadge(StringBuffer buffer) {
        BadgeData bd = m_section.getBadge();
        if (bd != null)
            buffer.append(bd.toXML(0, getXMLGenerationHelper()));
    }

    /**
     * A new XMLHelperImpl is created on every call, bound to this domain version and locale
     * provider. Badge, choice and image encoding therefore each use their own helper instance.
     */
    protected IXMLHelper getXMLGenerationHelper() {
        return new XMLHelperImpl(m_domainVersion, true, false, false, m_localeProvider);
    }

	/**
	 * The layout's cells are a Vector of row Vectors. Row numbers start at 1 and are incremented
	 * in the loop header, so the third row is encoded with row_nmb 3. An empty layout yields a
	 * section element with no rows.
	 */
	protected void encodeSectionLayout(FormSectionLayout layout, StringBuffer buffer) throws Exception {
		// Encode attributes
		Vector allCells = layout.getCells();
		int rowNmb = 1;
		for (Iterator iter = allCells.iterator(); iter.hasNext(); ++rowNmb) {
			Vector row = (Vector)iter.next();
			encodeRow(row, rowNmb, buffer);
		}
	}

	/**
	 * The default writes every separator with visible="true"; a subclass can override this to
	 * evaluate the separator's condition.
	 */
	protected boolean shouldEncodeSeparator(FormSectionLayout.LayoutCell separatorCell) {
        return(true);
	}

	/**
	 * Column numbers restart at 1 for each row and count cells, not spanned columns. A row of
	 * cells with spans 2 and 1 therefore gives col_nmb 1 and 2.
	 */
	protected void encodeRow(Vector row, int rowNmb, StringBuffer buffer) throws Exception {
		buffer.append("<layout_row> \r\n");
		int colNmb = 1;
		for (Iterator iter = row.iterator(); iter.hasNext(); ++colNmb) {
			FormSectionLayout.LayoutCell cell = 
                    (FormSectionLayout.LayoutCell)iter.next();
			Vector attrsInfo = cell.getAttributesInfo();
			encodeLayoutCellData(cell, attrsInfo, rowNmb, colNmb, buffer);
		}

		buffer.append("</layout_row> \r\n");
	}

	/**
	 * The tag always carries the cell type, row and column numbers. Separator cells also carry a
	 * server_id, cells spanning more than one column a colspan, and identified cells an elem_id.
	 * Cells without attributes (attrsInfo null) then get key, extra key and separator visibility,
	 * while attribute cells only get the hide-label or reorderable-tabs flags.
	 */
	protected void encodeLayoutCellData(FormSectionLayout.LayoutCell cell, Vector attrsInfo, 
			int rowNmb, int colNmb, StringBuffer buffer) throws Exception {
		buffer.append("<layout_cell_data type=\"");
		buffer.append(cell.toXMLType());
		buffer.append("\" row_nmb=\"");
		buffer.append(rowNmb);
		buffer.append("\" col_nmb=\"");
		buffer.append(colNmb);
		buffer.append("\"");
		if (cell.getType() == FormSectionLayout.LayoutCell.SEPARATOR_CELL) {
			buffer.append(" server_id=\"");
			// server_id is the cell object's hashCode, so it identifies the cell only as far as
			// that method distinguishes cells.
			buffer.append(cell.hashCode());
			buffer.append("\"");
		}
		int colSpan = cell.getColumnSpan();
		// A span of 1 or less writes nothing; a span of 3 writes colspan="3".
		if (colSpan > 1) {
			buffer.append(" colspan=\"");
			buffer.append(colSpan);
			buffer.append("\"");
		}
        String id = cell.getElementId();
        if (id != null) {
            buffer.append(" elem_id=\"");
            buffer.append(ParserUtils.toXMLString(id));
            buffer.append("\"");
        }
		if (attrsInfo == null) {
			String key = cell.getKey();
			if (key != null) {
				buffer.append(" key=\"");
				buffer.append(encodeCellKey(key, cell));
				buffer.append("\"");
			}
			String extraKey = cell.getExtraKey();
			// Blank extra keys are ignored. The BAS_HIDE_LABEL marker becomes hide_label="true"
			// and is never written as an extra_key value.
			if (extraKey != null && extraKey.trim().length() > 0) {
				// Special case for hiding labels
				if (extraKey.equals("BAS_HIDE_LABEL"))
					buffer.append(" hide_label=\"true\"");
				else
					encodeCellExtraKey(extraKey, cell, buffer);
			}
			if (cell.getType() == FormSectionLayout.LayoutCell.SEPARATOR_CELL) {
				buffer.append(" visible=\"");
				// StringBuffer.append(boolean) writes the literal "true" or "false", so the
				// visibility attribute comes straight from shouldEncodeSeparator.
				buffer.append(shouldEncodeSeparator(cell));
				buffer.append("\"");
				// Does the separator have a condition?
				FormSectionLayout.LayoutGroup group = cell.getGroupProperties();
				// As with the section, only the presence of the separator's not-present condition
				// is flagged here.
				if (group != null && group.getNotPresentCondition() != null)
					buffer.append(" has_condition=\"true\"");
			}
		}
		else {
			// For attribute cells the extra key is compared untrimmed, and only these two markers
			// are recognized; any other value writes nothing.
			String extraKey = cell.getExtraKey();
			if (extraKey != null) {
				if (extraKey.equals("BAS_HIDE_LABEL"))
					buffer.append(" hide_label=\"true\"");
				else if (extraKey.equals("BAS_RE_TABS"))
					buffer.append(" reorderable_tabs=\"true\"");
			}
		}
		buffer.append("> \r\n");

		// Attribute cells get one attribute_data child per attribute; other cells only get an
		// init_script child when the cell has one.
		if (attrsInfo != null)
			encodeAttributes(attrsInfo, buffer);
		else {
			// See if there is a script attached
			String initScript = cell.getInitScript();
			if (initScript != null) {
				buffer.append("<init_script>");
				encodeString(initScript, buffer);
				buffer.append("</init_script> \r\n");
			}
		}

		// Column properties are written for separators, for cells with more than one attribute, or
		// when shouldEncodeGroup sees the group for the first time. Because of short-circuit
		// evaluation, shouldEncodeGroup only runs, and only records the group, when the first two
		// conditions are false.
		FormSectionLayout.LayoutGroup group = cell.getColumnProperties();
		if (group != null) {
			int type = cell.getType();
			if (type == FormSectionLayout.LayoutCell.SEPARATOR_CELL || 
                    (attrsInfo != null && attrsInfo.size() > 1) ||
					shouldEncodeGroup(group))
				buffer.append(group.toXML(0, null/*omitAttributes*/, true/*isForColumn*/));
		}

		// Group properties, unlike column properties, are written whenever the cell has them.
		group = cell.getGroupProperties();
		if (group != null)
			buffer.append(group.toXML(0, null/*omitAttributes*/, false/*isForColumn*/));

		buffer.append("</layout_cell_data> \r\n");
	}

	/**
	 * Separator keys are labels and are localized before conversion; keys of other cell types are
	 * converted unchanged.
	 */
	protected String encodeCellKey(String key, FormSectionLayout.LayoutCell cell) {
		// For separators cell key is the separator label
		if (cell.getType() == FormSectionLayout.LayoutCell.SEPARATOR_CELL)
			return(ParserUtils.toXMLString(m_localeProvider.getString(null, key)));

		return(ParserUtils.toXMLString(key));
	}

	/**
	 * Writes the extra_key attribute after the value has gone through ParserUtils.toXMLString.
	 * Localization is applied only for HTML cells, so extra keys of other cell types are written
	 * in their stored form.
	 */
	protected void encodeCellExtraKey(String key, FormSectionLayout.LayoutCell cell, 
			StringBuffer buffer) {
		// Extra keys of type 2 cells are translated, except the hide-label marker
		String extraKey = key;
		if (cell.getType() == FormSectionLayout.LayoutCell.HTML_CELL)
			if (!key.equals("BAS_HIDE_LABEL"))
				extraKey = m_localeProvider.getString(null, key);

		buffer.append(" extra_key=\"");
		buffer.append(ParserUtils.toXMLString(extraKey));
		buffer.append("\"");
	}

	/**
	 * Attributes are written in their layout order. Any exception, such as an unknown attribute
	 * name, aborts the whole section encoding.
	 */
	protected void encodeAttributes(Vector attributesInfo, StringBuffer buffer) throws Exception {
		// Encode attributes contained in the cell
		for (Iterator iter = attributesInfo.iterator(); iter.hasNext();) {
			FormSectionLayout.AttributeAndPresentation attrPres = 
                    (FormSectionLayout.AttributeAndPresentation)iter.next();
			encodeAttribute(attrPres, buffer);
		}
	}

	/**
	 * Resolves the attribute (getEntityAttribute synthesizes "ID" when undefined), writes
	 * presentation, visibility, dependency, error-message and width attributes on the opening tag,
	 * then the type-specific body, the description and the scripts.
	 */
	protected void encodeAttribute(FormSectionLayout.AttributeAndPresentation attrPres, 
			StringBuffer buffer) throws Exception {
		// Get attribute
		EntityAttribute ea = getEntityAttribute(m_def, attrPres.m_attrName);
		if (ea == null)
			throw new Exception("Unable to find attribute " + attrPres.m_attrName + 
				" in object " + m_entityName);

		buffer.append("<attribute_data attribute_name=\"");
		// Attribute name
		buffer.append(getAttributeName(attrPres));
		buffer.append("\"");

		// Attribute presentation info
		AbstractPresentationInfoHandler apih = getAttributePresentation(ea, attrPres);
		// The cast requires every presentation handler used on a form to extend
		// GeneralPresentationInfoHandler; any other handler raises ClassCastException.
		GeneralPresentationInfoHandler gpih = (GeneralPresentationInfoHandler)apih;

		encodePresentationAttributes(ea, gpih, buffer);

		// An inaccessible attribute gets visible="false" and no read_only flag. The computed
		// readOnly value is still passed to the body encoders below either way.
		boolean readOnly = !canModifyAttribute(ea);
		if (!shouldDisplayAttribute(attrPres.m_attrName))
			buffer.append(" visible=\"false\"");
		else if (readOnly)
			buffer.append(" read_only=\"true\"");

        // has_dependants takes precedence: dependent separators are only checked when no dependant
        // attribute was found, so at most one of the two flags is written.
        if (!m_isPreview) {
            if (hasDependants(ea, m_entityName, m_def, m_ruleCol, m_hasDynamicRules,
                m_section.getAttributeNames(), m_formName, m_section.getName(),
                m_domainVersion)) {
                buffer.append(" has_dependants=\"true\"");
            }
            else if (hasDependantSeparators(m_entityName, ea, m_domainVersion))
                buffer.append(" has_dependant_separators=\"true\"");
        }

		// Error messages
		String reqErrorMsg = ea.getRequiredErrorMsg();
		if (reqErrorMsg != null) {
			buffer.append(" required_error_msg=\"");
			buffer.append(ParserUtils.toXMLString(reqErrorMsg));
			buffer.append("\"");
		}
		
		String formatErrorMsg = ea.getInvalidFormatErrorMsg();
		if (formatErrorMsg != null) {
			buffer.append(" format_error_msg=\"");
			buffer.append(ParserUtils.toXMLString(formatErrorMsg));
			buffer.append("\"");
		}
		
		// A column width replaces the plain width, so the two are never written together;
		// label_col_width is independent of both.
		if (attrPres.m_colWidth != null) {
			buffer.append(" col_width=\"");
			buffer.append(attrPres.m_colWidth);
			buffer.append("\"");
		}
		else if (attrPres.m_width != null) {
			buffer.append(" width=\"");
			buffer.append(attrPres.m_width);
			buffer.append("\"");
		}
		
		if (attrPres.m_labelColWidth != null) {
			buffer.append(" label_col_width=\"");
			buffer.append(attrPres.m_labelColWidth);
			buffer.append("\"");
		}
        if (attrPres.m_elemId != null) {
            buffer.append(" elem_id=\"");
            buffer.append(ParserUtils.toXMLString(attrPres.m_elemId));
            buffer.append("\"");
        }
		buffer.append("> \r\n");

		// Reference attributes are cast to ReferencePresentationInfoHandler and dispatched by
		// presentation type; all others go through the standard encoder with the same handler.
		if (ea.isReference())
			encodeReferenceAttribute(ea, (ReferencePresentationInfoHandler)apih,
				readOnly, attrPres.m_tabOrder, buffer);
		else 
			encodeStandardAttribute(ea, apih, attrPres.m_tabOrder, readOnly, buffer);
		
		// The description element uses the same non-blank test as description_loc in
		// encodePresentationAttributes, so the location attribute and the description element
		// always appear together.
		if (gpih.m_descr != null && gpih.m_descr.trim().length() > 0)
            encodeAttributeDescription(gpih.m_descr, buffer);

		// Scripts are written last, after the description, inside attribute_data.
		gpih.appendScriptXML(buffer);

		buffer.append("</attribute_data> \r\n");
	}

    protected void encodeAttributeDescription(String description, StringBuffer buffer) {
        buffer.append("<attribute_data_description>");
        buffer.append(ParserUtils.toXMLString(
            m_localeProvider.getString(null, description)));
        buffer.append("</attribute_data_description> \r\n");
    }

    /**
     * Outside reference sections the layout name is used unchanged. Inside one it is prefixed, for
     * example "BAS_REF_ATTR_Owner_Name" for attribute "Name" under reference "Owner", so it cannot
     * clash with the owner's own attributes.
     */
    protected String getAttributeName(FormSectionLayout.AttributeAndPresentation attrPres) {
		return(m_parentRefAttrInfo == null ? attrPres.m_attrName : 
			generateReferenceAttributeName(m_parentRefAttrInfo.m_refAttr.getName(), attrPres.m_attrName));
	}

	protected static String generateReferenceAttributeName(String refAttrName, String attrName) {
		return(REF_ATTR_NAME_PREFIX + refAttrName + "_" + attrName);
	}

	/**
	 * An explicit label is localized and converted for XML. A reference attribute without a label
	 * falls back to its name split before capitals, which is appended without localization or
	 * conversion. A non-reference attribute without a label gets no label attribute.
	 */
	protected void encodePresentationAttributes(EntityAttribute ea, GeneralPresentationInfoHandler gpih, 
			StringBuffer buffer) {
		if (gpih.m_label != null) {
			buffer.append(" label=\"");
			buffer.append(ParserUtils.toXMLString(
                m_localeProvider.getString(null, gpih.m_label)));
			buffer.append("\"");
		}
		// For reference attributes set a label if not already set
		else if (ea.isReference()) {
			buffer.append(" label=\"");
			buffer.append(Utils.insertSpacesBeforeCapitals(ea.getName(), true));
			buffer.append("\"");
		}
		if (gpih.m_descr != null && gpih.m_descr.trim().length() > 0) {
			// Any description location other than underneath or right is written as popup.
			if (gpih.m_descrLocation == GeneralPresentationInfoHandler.DESCR_UNDERNEATH)
				buffer.append(" description_loc=\"under\"");
			else if (gpih.m_descrLocation == GeneralPresentationInfoHandler.DESCR_RIGHT)
				buffer.append(" description_loc=\"right\"");
			else
				buffer.append(" description_loc=\"popup\"");
		}
		// Style
		if (gpih.m_presRules != null && gpih.m_presRules.size() > 0) {
			for (Iterator iterator = gpih.m_presRules.iterator(); iterator.hasNext();) {
				PresentationRule pr = (PresentationRule)iterator.next();
				if (pr.getElementType() == PresentationRule.ELEM_TYPE_STYLE) {
					StyleString styleStr = (StyleString)pr.getElementData();
					if (styleStr != null && styleStr.m_styleStr != null && 
							styleStr.m_styleStr.trim().length() > 0) {
						encodeStyle(styleStr, buffer);
                    }
					break;
				}
			}
		}
	}
	
	/**
	 * The style string is converted for XML. The target falls back to input_only for any value
	 * other than input-and-label or label-only.
	 */
	protected void encodeStyle(StyleString styleStr, StringBuffer buffer) {
		buffer.append(" style_str=\"");
		buffer.append(ParserUtils.toXMLString(styleStr.m_styleStr));
		buffer.append("\"");
		
		buffer.append(" style_applicable_to=\"");
		if (styleStr.m_applicableTo == StyleString.INPUT_AND_LABEL)
			buffer.append("input_label");
		else if (styleStr.m_applicableTo == StyleString.LABEL_ONLY)
			buffer.append("label_only");
		else
			buffer.append("input_only");
		buffer.append("\"");
	}
	
	/**
	 * Opening-tag attributes come from the static encoder with rules enabled, no width override,
	 * preferLine false and this instance as helper. The tag is then closed before choices and the
	 * subclass hook add children.
	 */
	protected void encodeStandardAttribute(EntityAttribute ea, AbstractPresentationInfoHandler apih, 
			String tabOrder, boolean readOnly, StringBuffer buffer) {
		buffer.append("<standard_attribute_data");
		
		encodeAttributesOfStandardAttribute(m_entityName, ea, apih, tabOrder, true/*encodeRules*/,
			null, false/*preferLine*/, m_localeProvider, this, m_domainVersion, buffer);

		buffer.append("> \r\n");

		encodeAttributeChoices(ea, apih, buffer);
		postEncodeStandardAttribute(ea, apih, readOnly, buffer);

		buffer.append("</standard_attribute_data> \r\n");
	}

    /**
     * Returns the handler's own mask data; the static encoder calls this only when a helper is
     * supplied, so a subclass can substitute another mask here.
     */
    @Override
	public InputMaskData getInputMask(TextPresentationInfoHandler tpih) {
    	return tpih.m_maskData;
	}

    /**
     * Format lookup is left to the locale provider; the static encoder calls this instead of the
     * provider directly whenever a helper is given.
     */
    @Override
	public String getAttributeFormat(EntityAttribute ea, ILocaleProvider localeProvider) {
		return localeProvider.getAttributeFormat(ea);
	}
	
	protected void encodeAttributeChoices(EntityAttribute ea, AbstractPresentationInfoHandler apih, 
			StringBuffer buffer) {
		// Forwards with this encoder's entity, domain version, a fresh XML helper and the locale
		// provider.
		encodeAttributeChoices(ea, apih, m_entityName, m_domainVersion, 
            getXMLGenerationHelper(), m_localeProvider, buffer);
	}

	/**
	 * A "TimeZone" attribute on an entity in the SystemUser group gets the list of available time
	 * zones as non-editable choices. Every other attribute goes to the general choice encoder,
	 * which may write nothing at all.
	 */
	public static void encodeAttributeChoices(EntityAttribute ea, AbstractPresentationInfoHandler apih, 
            String entityName, IDomainVersion domainVersion, 
            IXMLHelper helper, ILocaleProvider localeProvider, StringBuffer buffer) {
		// Special case for TimeZone attribute if this is encoding for SystemUser
		if (ea.getName().equals("TimeZone") && 
				(new DomainVersionHelper(domainVersion)).isGroupMember("SystemUser", entityName)) {
			// Get available time zones
			Vector names = new Vector();
			Vector values = new Vector();
			// TimeZoneUtils fills the two vectors in parallel: display names and their matching
			// values.
			TimeZoneUtils.getAvailableTimezones(names, values);
			encodeChoices(names, values, false/*otherValuesAllowed*/,
                        false/*userDefinedChoices*/, helper, localeProvider, buffer);
			return;
		}

        // Encode rest of the choices
		encodeAttributeChoices(entityName, ea, helper, localeProvider, domainVersion, buffer);
	}
		
	/**
	 * Writes the attributes of a standard_attribute_data tag without opening or closing it. The
	 * order is type, required flag, format, presentation-specific settings, width or size and max
	 * length, tab order, radio settings, and finally shortcut settings. A null helper makes the
	 * format and input mask come directly from the locale provider and handler.
	 */
	public static void encodeAttributesOfStandardAttribute(String entityName, EntityAttribute ea, 
			AbstractPresentationInfoHandler apih, String tabOrder, boolean encodeRules, String width, 
			boolean preferLine, ILocaleProvider localeProvider, IEncodeAttributeHelper helper, 
			IDomainVersion domainVersion, StringBuffer buffer) {
		String type = BaseTypeConverter.getName(ea);
		buffer.append(" type=\"");
		// toAttributeType maps the converter's type name to the XML token and writes an empty type
		// for names it does not recognize.
		buffer.append(toAttributeType(type));
		buffer.append("\"");
		
		String attrName = ea.getName();

		if (encodeRules) {
			// The required rule is only consulted when encodeRules is true; without it allow_blank
			// is never written here.
			boolean isRequired = RuleUtils.isRequired(entityName, attrName, domainVersion);
			if (isRequired)
				buffer.append(" allow_blank=\"false\"");
		}
		
		// The "ID" attribute always gets the fixed "#" format, regardless of locale.
		if (attrName.equals("ID")) {
			buffer.append(" format=\"");
			buffer.append(ParserUtils.toXMLString("#"));
			buffer.append("\"");
		}
		else {
			String format = helper == null ? localeProvider.getAttributeFormat(ea) :
				helper.getAttributeFormat(ea, localeProvider);
			if (format != null) {
				buffer.append(" format=\"");
				buffer.append(ParserUtils.toXMLString(format));
				buffer.append("\"");
			
				// For timestamps the combined format is also split by Utils.splitDateTimeFormat,
				// and date_format and time_format are each written only when that part is present.
				if (type.equals("Timestamp")) {
					Utils.DateTimeFormat df = Utils.splitDateTimeFormat(format);
					if (df.m_dateFormat != null) {
						buffer.append(" date_format=\"");
						buffer.append(ParserUtils.toXMLString(df.m_dateFormat));
						buffer.append("\"");
					}
					if (df.m_timeFormat != null) {
						buffer.append(" time_format=\"");
						buffer.append(ParserUtils.toXMLString(df.m_timeFormat));
						buffer.append("\"");
					}
				}
			}
		}

		// Define what we encode
		RadioInfo radio = null;
		TextPresentationInfoHandler tpih = null;
		NumberPresentationInfoHandler npih = null;
		PicturePresentationInfoHandler ppih = null;
		DatePresentationInfoHandler dpih = null;
		YNPresentationInfoHandler ypih = null;
		DocPresentationInfoHandler docpih = null;

		// Only the first matching instanceof branch applies. A handler of none of these types,
		// such as a reference handler, gets no presentation-specific attributes and leaves radio
		// null.
		if (apih instanceof TextPresentationInfoHandler)
			tpih = (TextPresentationInfoHandler)apih;
		else if (apih instanceof NumberPresentationInfoHandler)
			npih = (NumberPresentationInfoHandler)apih;
		else if (apih instanceof DatePresentationInfoHandler)
			dpih = (DatePresentationInfoHandler)apih;
		else if (apih instanceof PicturePresentationInfoHandler)
			ppih = (PicturePresentationInfoHandler)apih;
		else if (apih instanceof YNPresentationInfoHandler)
			ypih = (YNPresentationInfoHandler)apih;
		else if (apih instanceof DocPresentationInfoHandler)
			docpih = (DocPresentationInfoHandler)apih;
		
		// Encode presentation-specific attributes
		if (tpih != null) {
			radio = tpih.m_radio;
			
			int textType = ea.getTextType();
			// html_editor needs both the HTML text type and the editor option. is_color is only
			// considered when the editor case does not apply.
			if (textType == EntityAttribute.TEXT_TYPE_HTML && tpih.m_htmlEditingOption == TextPresentationInfoHandler.HTML_EDITING_EDITOR) 
				buffer.append(" html_editor=\"true\"");
			else if (textType == EntityAttribute.TEXT_TYPE_COLOR)
				buffer.append(" is_color=\"true\"");

			// An encrypted password attribute is always shown as a password with confirmation,
			// even when its presentation does not ask for a password field.
			if (tpih.m_isPassword) {
				buffer.append(" is_password=\"true\"");
				if (tpih.m_confirmPassword)
					buffer.append(" confirm_password=\"true\"");
			}
            else if (ea.isPwdEncrypted()) {
                // Impossible to display this field as clear text
                buffer.append(" is_password=\"true\"");
                buffer.append(" confirm_password=\"true\"");
            }
			// A height is only written when it is positive and preferLine is false;
			// encodeStandardAttribute always passes false.
			if (tpih.m_heightPx > 0 && !preferLine)
				buffer.append(" height=\"" + tpih.m_heightPx + "\"");
			if (tpih.m_saveOnSelect)
				buffer.append(" save_on_select=\"true\"");
			if (tpih.m_inlineMode)
				buffer.append(" html_inline_mode=\"true\"");
			if (tpih.m_mobilePopup)
				buffer.append(" mobile_popup=\"true\"");
			if (tpih.m_displayCounter)
				buffer.append(" display_counter=\"true\"");
			if (tpih.m_emptyText != null) {
				buffer.append(" empty_text=\"");
				buffer.append(ParserUtils.toXMLString(localeProvider.getString(null, 
						tpih.m_emptyText)));
				buffer.append("\"");
				if (tpih.m_includeEmptyTextInChoices)
					buffer.append(" include_empty_in_choices=\"true\"");
			}

            // With a helper, the mask comes from getInputMask, which this class answers with the
            // handler's own mask data. A null mask writes nothing.
            InputMaskData inputMaskData =
                helper == null ? tpih.m_maskData : helper.getInputMask(tpih);
			if(inputMaskData != null)
				inputMaskData.toXML(buffer);

			if (tpih.m_tagFieldInfo != null) {
				buffer.append(" tag_field=\"true\"");
				if (tpih.m_tagFieldInfo.m_stacked)
					buffer.append(" tag_field_stacked=\"true\"");
				if (tpih.m_tagFieldInfo.m_filterPickList)
					buffer.append(" tag_field_filter_list=\"true\"");
			}
		}
		else if (npih != null) {
			radio = npih.m_radio;
			// Minimum/maximum values come from the value range rules
			if (encodeRules) {
				RuleUtils.ValueRange range = RuleUtils.hasValueRange(entityName, attrName, domainVersion);
				if (range != null) {
					if (range.m_from != null) {
						buffer.append(" min_value=\"");
						buffer.append(range.m_from.doubleValue());
						buffer.append("\"");
					}
					if (range.m_to != null) {
						buffer.append(" max_value=\"");
						buffer.append(range.m_to.doubleValue());
						buffer.append("\"");
					}
				}
			}
			if (npih.m_saveOnSelect)
				buffer.append(" save_on_select=\"true\"");
			if (npih.m_spinner)
				buffer.append(" spinner=\"true\"");
			// An input type equal to INPUT_TYPE_NONE writes no input_type attribute.
			if (npih.m_inputType != GeneralPresentationInfoHandler.INPUT_TYPE_NONE) {
				buffer.append(" input_type=\""); 
				buffer.append(GeneralPresentationInfoHandler.toXMLInputType(npih.m_inputType));
				buffer.append("\"");
			}
			if (npih.m_slider) {
				buffer.append(" slider=\"true\"");
				if (npih.m_vertical)
					buffer.append(" vertical=\"true\"");
				if (npih.m_tipText != null) {
					buffer.append(" slider_tip=\"");
					buffer.append(ParserUtils.toXMLString(npih.m_tipText));
					buffer.append("\"");
				}
				// An increment of -1 means none is set; any other value, including 0, is written.
				if (npih.m_increment != -1) {
					buffer.append(" slider_increment=\"");
					buffer.append(npih.m_increment);
					buffer.append("\"");
				}
			}
			if (npih.m_emptyText != null) {
				buffer.append(" empty_text=\"");
				buffer.append(ParserUtils.toXMLString(localeProvider.getString(null, 
					npih.m_emptyText)));
				buffer.append("\"");
			}
		}
		else if (dpih != null) {
			radio = dpih.m_radio;
			if (dpih.m_saveOnSelect)
				buffer.append(" save_on_select=\"true\"");
			// At most one of these widget flags is written; any other widget type writes none.
			if (dpih.m_widgetType == DatePresentationInfoHandler.WIDGET_TYPE_NATIVE)
				buffer.append(" use_native=\"true\"");
			else if (dpih.m_widgetType == DatePresentationInfoHandler.WIDGET_TYPE_MASKED_ONLY)
				buffer.append(" masked_input=\"true\"");
			else if (dpih.m_widgetType == DatePresentationInfoHandler.WIDGET_TYPE_PICKER_MASKED)
				buffer.append(" masked_input=\"picker\"");
			// Increment and width are always written when time settings exist; maximum and minimum
			// only when non-null.
			if (dpih.m_timeSettings != null) {
				buffer.append(" time_increment=\"");
				buffer.append(dpih.m_timeSettings.m_minutesIncrement);
				buffer.append("\"");
				buffer.append(" time_width=\"");
				buffer.append(dpih.m_timeSettings.m_width);
				buffer.append("\"");
				if (dpih.m_timeSettings.m_maxValue != null) {
					buffer.append(" time_max_value=\"");
					buffer.append(dpih.m_timeSettings.m_maxValue);
					buffer.append("\"");
				}
				if (dpih.m_timeSettings.m_minValue != null) {
					buffer.append(" time_min_value=\"");
					buffer.append(dpih.m_timeSettings.m_minValue);
					buffer.append("\"");
				}
			}
			if (dpih.m_emptyText != null) {
				buffer.append(" empty_text=\"");
				buffer.append(ParserUtils.toXMLString(localeProvider.getString(null, 
					dpih.m_emptyText)));
				buffer.append("\"");
			}
		}
		else if (ppih != null) {
			if (ppih.m_heightInForm > 0) {
				buffer.append(" picture_height=\"");
				buffer.append(ppih.m_heightInForm);
				buffer.append("\"");
			}
			if (ppih.m_widthInForm > 0) {
				buffer.append(" picture_width=\"");
				buffer.append(ppih.m_widthInForm);
				buffer.append("\"");
			}
			if (ppih.m_showLargeOnClick)
				buffer.append(" create_picture_link=\"true\"");
			if (ppih.m_isCircleInForm)
				buffer.append(" circle=\"true\"");
            if (ea.isSignature())
                buffer.append(" signature=\"true\"");
			// The attribute length is used as the maximum file size; a length of 0 or less writes
			// no limit.
			int maxFileSize = ea.getLength();
			if (maxFileSize > 0) {
				buffer.append(" max_file_size=\"");
				buffer.append(maxFileSize);
				buffer.append("\"");
			}
		}
		else if (ypih != null) {
			if (ypih.m_saveOnSelect)
				buffer.append(" save_on_select=\"true\"");
			if (ypih.m_isSwitch)
				buffer.append(" is_switch=\"true\"");
		}
		else if (docpih != null) {
			// Each document-editing option and the width is written only when it is set; the
			// maximum file size is taken from the attribute length as for pictures.
			if (docpih.m_zohoSupport)
				buffer.append(" zoho=\"true\"");
			if (docpih.m_officeOnlineSupport)
				buffer.append(" office_online=\"true\"");
			if (docpih.m_width != null) {
				buffer.append(" width=\"");
				buffer.append(docpih.m_width);
				buffer.append("\"");
			}
			int maxFileSize = ea.getLength();
			if (maxFileSize > 0) {
				buffer.append(" max_file_size=\"");
				buffer.append(maxFileSize);
				buffer.append("\"");
			}
		}

		// For a shortcut attribute, width and length are computed from the target attribute the
		// path resolves to. When the path does not resolve, the shortcut attribute itself is used.
		EntityAttribute sa = null;
		String shortcutPath = ea.getShortcutPath();
		if (shortcutPath != null) {
			sa = (new DomainVersionHelper(domainVersion)).getShortcutAttribute(entityName, shortcutPath);
		}
		GeneralPresentationInfoHandler.TextWidthAndLength twl = 
            GeneralPresentationInfoHandler.getTextWidthAndLength(sa == null ? ea : sa, 
            (GeneralPresentationInfoHandler)apih);

		// Width has a fixed precedence: an explicit width argument, then a pixel width, then a
		// character size, so only one of width and size is written. max_length is written
		// independently.
		if (width != null) {
			buffer.append(" width=\"");
			buffer.append(width);
			buffer.append("\"");
		}
		else if (twl.m_widthPx > 0) {
			buffer.append(" width=\"");
			buffer.append(twl.m_widthPx);
			buffer.append("\"");
		}
		else if (twl.m_size > 0) {
			buffer.append(" size=\"");
			buffer.append(twl.m_size);
			buffer.append("\"");
		}
		if (twl.m_maxLength > 0) {
			buffer.append(" max_length=\"");
			buffer.append(twl.m_maxLength);
			buffer.append("\"");
		}
		if (tabOrder != null && tabOrder.trim().length() > 0) {
			buffer.append(" tab_order=\"");
			buffer.append(tabOrder);
			buffer.append("\"");
		}
		// Append radio attributes if necessary
		if (radio != null) {
			buffer.append(" radio=\"true\"");
			if (radio.m_isNewVersion)
				buffer.append(" new_version=\"true\"");
			if (radio.m_checkboxes)
				buffer.append(" radio_checkboxes=\"true\"");
			// If the first column entry is non-null, all entries are joined with "@", so [100,
			// 150, 80] gives radio_col_widths="100@150@80". If the first entry is null, the vector
			// only counts columns, so three null entries give radio_col_nmb="3".
			if (radio.m_colWidths != null && radio.m_colWidths.size() > 0) {
				// Check to see if it's defined as a vector of values or a vector with a 
				// single value that's just number of columns in radio buttons
				Object first = radio.m_colWidths.firstElement();
				if (first != null) {
					StringBuffer s = new StringBuffer();
					Object o;
					for (Iterator iter = radio.m_colWidths.iterator(); iter.hasNext();) { 
						o = iter.next();
						if (s.length() > 0)
							s.append("@");
						s.append(o.toString());
					}
					buffer.append(" radio_col_widths=\"");
					buffer.append(s.toString());
					buffer.append("\"");
				}
				else {
					buffer.append(" radio_col_nmb=\"");
					buffer.append(radio.m_colWidths.size());
					buffer.append("\"");
				}
			}
		}
		// Append shortcut attributes if necessary
		if (shortcutPath != null) {
			buffer.append(" shortcut_path=\"");
			buffer.append(ParserUtils.toXMLString(shortcutPath));
			buffer.append("\"");
			// When the shortcut points to a picture, height and width come from a new handler
			// built on the target attribute and are written even when zero. This differs from
			// direct picture attributes, which omit non-positive sizes.
			if (sa != null && EntityAttributeType.isPictureType(sa.getType())) {
				PicturePresentationInfoHandler spih = new PicturePresentationInfoHandler(sa);
				buffer.append(" picture_height=\"");
				buffer.append(spih.m_heightInForm);
				buffer.append("\"");
				buffer.append(" picture_width=\"");
				buffer.append(spih.m_widthInForm);
				buffer.append("\"");
				if (spih.m_showLargeOnClick)
					buffer.append(" create_picture_link=\"true\"");
				if (spih.m_isCircleInForm)
					buffer.append(" circle=\"true\"");
			}
		}
	}
	
	/**
	 * Does nothing here; subclasses can override it to add children inside standard_attribute_data
	 * after the choices.
	 */
	protected void postEncodeStandardAttribute(EntityAttribute ea, AbstractPresentationInfoHandler apih, 
			boolean readOnly, StringBuffer buffer) {
	}
	
	/**
	 * Writes a static_choices element whose choices are paired with values by index, so values
	 * needs at least as many entries as choices. With a helper, both strings go through
	 * encodeStringWithTags and are written as returned; without one, they are converted with
	 * ParserUtils.toXMLString. Only the label is localized, after tag encoding. A null choices
	 * vector gives an empty element.
	 */
	public static void encodeChoices(Vector<String> choices, Vector<String> values, 
            boolean otherValuesAllowed, boolean userDefinedChoices, IXMLHelper helper, 
            ILocaleProvider lp, StringBuffer buffer) {
		buffer.append("<static_choices choices_editable=\"");
		buffer.append(otherValuesAllowed);
		buffer.append("\" user_defined=\"");
		buffer.append(userDefinedChoices);
		buffer.append("\" > \r\n");

		if (choices != null) {
            int i = 0;
			for (Iterator<String> iter = choices.iterator(); iter.hasNext(); ) {
				String choice = iter.next();
                String value = values.get(i);
				if (helper != null) {
					choice = helper.encodeStringWithTags(choice);
                    value = helper.encodeStringWithTags(value);
                }
                if (lp != null)
                    choice = lp.getString(null, choice);
				buffer.append("<static_choice value=\"");
				buffer.append(helper == null ? ParserUtils.toXMLString(value) : value);
                buffer.append("\" >");
				buffer.append(helper == null ? ParserUtils.toXMLString(choice) : choice);
				buffer.append("</static_choice> \r\n");
                i++;
			}
		}

		buffer.append("</static_choices> \r\n");
	}

	/**
	 * Static choices win: a choice without a value uses its label as the value. Without static
	 * choices, the SystemUser standard choices are tried. When no choice results, nothing at all
	 * is written, not even an empty static_choices element.
	 */
	public static void encodeAttributeChoices(String entityName, EntityAttribute ea, IXMLHelper helper, 
			ILocaleProvider lp, IDomainVersion domainVersion, StringBuffer buffer) {
		Vector<String> choices = new Vector<String>();
		Vector<String> values = new Vector<String>();
		boolean othersAllowed = false;
		// Possible attribute values
		StaticChoicesInfo staticChoices = ea.getStaticChoices();
		if (staticChoices != null) {
			othersAllowed = staticChoices.m_othersAllowed;
			for (StaticChoicesInfo.AttributeChoice ac : staticChoices.m_choices) {
				choices.add(ac.m_choice);
				values.add(ac.m_value == null ? ac.m_choice : ac.m_value);
			}
		}
		// Special case for system users if this is encoding for this system object 
		else if (entityName != null)
			addStandardChoices(ea.getName(), entityName, choices, values, lp, domainVersion);
		if (choices.size() > 0) 
            encodeChoices(choices, values, othersAllowed, false, helper, lp, buffer);
	}

	// Add choices if any
	public static boolean addStandardChoices(String fullAttrName, String entityName, Vector<String> choices, 
			Vector<String> values, ILocaleProvider lp, IDomainVersion domainVersion) {
		// Returns true for the "AccessLevel" and "Locale" attributes of a SystemUser group member,
		// even when no locales exist and nothing is added, and false otherwise. Access-level
		// labels are localized while the values keep the raw keys. Locale keys serve as both label
		// and value. The order follows the maps' key iteration.
		DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
		if (dvh.isGroupMember("SystemUser", entityName)) {
			if (fullAttrName.equals("AccessLevel")) {
				// Get access levels
				Map acls = domainVersion.getAccessLevels();
				Iterator iter = acls.keySet().iterator();
				while (iter.hasNext()) {
					String acl = (String)iter.next();
					String translated = acl;
					if (lp != null)
						translated = lp.getString(null, acl);
					choices.add(translated);
					values.add(acl);
				}
				return(true);
			}
			else  if (fullAttrName.equals("Locale")) {
				// Get available locales
				Map locales = domainVersion.getLocales();
				if (locales == null || locales.size() == 0)
					return(true);
				Iterator iter = locales.keySet().iterator();
				while (iter.hasNext()) {
					String l = (String)iter.next();
					choices.add(l);
					values.add(l);
				}
				return(true);
			}
		}

		return(false);
	}
	
	/**
	 * Listbox references become a multiselect for arrays and a select for single references.
	 * Table, kanban and calendar share the grid or embedded-form path, the two checkbox types
	 * share the checkbox grid, and tag fields reuse the multiselect without swap-select. Any other
	 * type writes no body.
	 */
	protected void encodeReferenceAttribute(EntityAttribute ea, ReferencePresentationInfoHandler rpih, 
			boolean readOnly, String tabOrder, StringBuffer buffer) throws Exception {
		if (rpih.m_type == ReferencePresentationInfoHandler.TYPE_LISTBOX) {
			if (ea.isArray())
				encodeMultiselectReference(ea, rpih, readOnly, false/*isSwapSelect*/, buffer);
			else
				encodeSelectReferences(ea, rpih, readOnly, tabOrder, buffer);
		}
		else if (rpih.m_type == ReferencePresentationInfoHandler.TYPE_TABLE ||
				rpih.m_type == ReferencePresentationInfoHandler.TYPE_KANBAN || 
				rpih.m_type == ReferencePresentationInfoHandler.TYPE_CALENDAR) 
			encodeReferenceTable(ea, rpih, readOnly, buffer);
		else if (rpih.m_type == ReferencePresentationInfoHandler.TYPE_CHECKBOX_LIST ||
				rpih.m_type == ReferencePresentationInfoHandler.TYPE_CUSTOM_CHECKBOX_LIST) 
			encodeCheckboxList(ea, rpih, readOnly, buffer);
		else if (rpih.m_type == ReferencePresentationInfoHandler.TYPE_TREE)
			encodeReferenceTree(ea, rpih, readOnly, buffer);
        else if (rpih.m_type == ReferencePresentationInfoHandler.TYPE_SWAP_SELECT)
			encodeMultiselectReference(ea, rpih, readOnly, true/*isSwapSelect*/, buffer);
        else if (rpih.m_type == ReferencePresentationInfoHandler.TYPE_TAG_FIELD)
            encodeMultiselectReference(ea, rpih, readOnly, false/*isSwapSelect*/, buffer);
	}
	
	protected void encodeReferenceTable(EntityAttribute refAttr, ReferencePresentationInfoHandler rpih, 
			boolean readOnly, StringBuffer buffer) throws Exception {
		// Nothing is written for tables inside a dependent reference section, so embedded forms
		// stop one level deep.
		if (m_parentRefAttrInfo != null)
			return;

		if (rpih.m_formInfo != null && !refAttr.isArray()) {
			// A missing definition, form or section makes generateEmbeddedForm throw. The error is
			// printed and swallowed, so this attribute gets no body and the rest of the section is
			// still encoded.
			try {
				generateEmbeddedForm(refAttr, rpih, readOnly, buffer);
			}
			catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		else {
			// The grid queries the referred objects of this owner's attribute. No owner object id
			// is supplied (-1), and the grid is built in preview mode with no selection.
			Query query = new Query(refAttr.getReferredName(), m_entityName, refAttr.getName());
			query.setDefaultPresentation(rpih.m_embeddedPresentation == null ? 
					new QueryPresentationInfo() : rpih.m_embeddedPresentation);
			BaseGridLayoutEncoder encoder = new BaseGridLayoutEncoder(query/*query*/,
					BaseGridLayoutEncoder.SELECTION_NONE/*selection*/, m_entityName/*refOwnerName*/,
					refAttr/*refAttr*/, -1L/*refOwnerId*/, m_formName/*formName*/, 
					m_section.getName()/*sectionName*/, false/*forAddReferences*/, false/*refAttrIsReadOnly*/,
					false/*excludeOperations*/, true/*previewMode*/, m_domainVersion, 
					m_acl, m_localeProvider);
			encoder.encode(buffer);
		}
	}
	
	protected void encodeCheckboxList(EntityAttribute refAttr, ReferencePresentationInfoHandler rpih, 
			boolean readOnly, StringBuffer buffer) throws Exception {
		if (m_parentRefAttrInfo != null)
			return;

		// Unlike the reference table, the query covers all objects of the referred type, not only
		// those linked through this owner's attribute.
		Query query = new Query(refAttr.getReferredName());
		query.setDefaultPresentation(rpih.m_embeddedPresentation == null ?
				new QueryPresentationInfo() : rpih.m_embeddedPresentation);
		
		// Arrays use multiple selection, single references single selection.
		BaseGridLayoutEncoder encoder = new BaseGridLayoutEncoder(query/*query*/,
				refAttr.isArray() ? BaseGridLayoutEncoder.SELECTION_MULTI : BaseGridLayoutEncoder.SELECTION_SINGLE, m_entityName/*refOwnerName*/,
				refAttr/*refAttr*/, -1L/*refOwnerId*/, m_formName/*formName*/, 
				m_section.getName()/*sectionName*/, false/*forAddReferences*/, false/*refAttrIsReadOnly*/,
				false/*excludeOperations*/, true/*previewMode*/, m_domainVersion, 
				m_acl, m_localeProvider);
		encoder.encode(buffer);
	}
	
	protected void generateEmbeddedForm(EntityAttribute refAttr, ReferencePresentationInfoHandler rpih, 
			boolean readOnly, StringBuffer buffer) throws Exception {
		// The target entity comes from the form info when given, otherwise from the attribute's
		// referred name via DomainVersionHelper. The definition, form and section are then looked
		// up in turn, and each missing one throws with the names involved.
		String refEntityName = rpih.m_formInfo.m_entityName == null ?
			(new DomainVersionHelper(m_domainVersion)).getEntityName(
			refAttr.getReferredName()) : 
			rpih.m_formInfo.m_entityName;
		// Get business object definition
		IEntityDefinition refDef = m_domainVersion.getEntityDefinition(refEntityName);
		if (refDef == null)
			throw new Exception("Business object " + refEntityName + 
				" not found in business space version");

		EntityForm refForm = 
            (EntityForm)ConfigurationModelUtils.findElementByName(
			refDef.getForms(), rpih.m_formInfo.m_formName);
		if (refForm == null)
			throw new Exception("Form " + rpih.m_formInfo.m_formName + 
				" not found in object " + refEntityName);

		EntityFormSection section = 
            refForm.getSection(rpih.m_formInfo.m_sectionName);
		if (section == null)
			throw new Exception("Form section " + rpih.m_formInfo.m_sectionName + 
				" not found in form " + rpih.m_formInfo.m_formName + " of object " + 
				refEntityName);

		boolean hasDynamicRules = false;
		// Dynamic rules are read from the referred entity's after-modified rule collection; with
		// no collection, the nested encoder sees no dynamic rules.
		RuleCollection rc = m_domainVersion.getRuleCollection(new BusinessRuleKey(
			EventType.EVENT_AFTER_ENTITY_MODIFIED, refEntityName));
		if (rc != null)
			hasDynamicRules = rc.hasDynamicRules();
		
		// The embedded section is read-only when the parent attribute is read-only or inline
		// editing is off. The nested constructor also gathers separator conditions from the
		// referred form.
		FormSectionEncoder encoder = new FormSectionEncoder(rpih.m_formInfo.m_formName, section, false/*wizardNavigation*/, 
				readOnly || !rpih.getInlineEditing(), refDef, rc/*ruleCol*/, 
				hasDynamicRules/*hasDynamicRules*/, m_domainVersion, m_acl, m_localeProvider);
		// Must be set before encode, because the title, section attributes and attribute names of
		// the nested output all switch on it.
		encoder.m_parentRefAttrInfo = new RefAttrInfo(m_entityName, refAttr, rpih);

		encoder.encode(buffer);
	}

	/**
	 * Writes an empty select_ref element whose attributes carry the data; the choices themselves
	 * are not written here.
	 */
	protected void encodeSelectReferences(EntityAttribute ea, ReferencePresentationInfoHandler rpih,
			boolean readOnly, String tabOrder, StringBuffer buffer) throws Exception {
		buffer.append("<select_ref");
		
		encodeSelectRefAttributes(ea, rpih, readOnly, tabOrder, m_localeProvider, m_domainVersion, buffer);

		// Set allow blank
		if (RuleUtils.isRequired(m_entityName, ea.getName(), m_domainVersion))
			buffer.append(" allow_blank=\"false\"");

		// The new-reference button needs both access-level permission and an ADD_NEW_REF panel
		// operation. Its image is encoded while the tag is still open.
		if (DomainVersionHelper.canGenerateCreateButtonForReferenceList(m_entityName, ea, m_acl)) {
			PanelOperation addNew = 
                PanelOperation.findOperation(rpih.getPanelOperations(), PanelOperation.ADD_NEW_REF);
			if (addNew != null) {
				buffer.append(" new_ref_button=\"true\"");
				String imageName = addNew.getImageName();
				if (imageName != null)
					getXMLGenerationHelper().encodeImage(imageName, "", buffer);
			}
		}

		buffer.append("> \r\n");
		
		buffer.append("</select_ref> \r\n");
	}

	/**
	 * Writes a self-closing tree_stub with optional width and height, appended without a line
	 * break, unlike the other elements.
	 */
	protected void encodeReferenceTree(EntityAttribute refAttr, ReferencePresentationInfoHandler rpih,
			boolean readOnly, StringBuffer buffer) throws Exception {
		buffer.append("<tree_stub");
		
		if (rpih.m_width != null) {
			buffer.append(" width=\"");
			buffer.append(rpih.m_width);
			buffer.append("\"");
		}

		if (rpih.m_height != null) {
			buffer.append(" height=\"");
			buffer.append(rpih.m_height);
			buffer.append("\"");
		}
		
		buffer.append(" />");
	}

	/**
	 * Writes an empty multiselect_ref element. Width and height are written in their original
	 * string form, and only when they parse as positive integers: "250" is kept, while "50%", "0"
	 * or "abc" are dropped.
	 */
	protected void encodeMultiselectReference(EntityAttribute refAttr, ReferencePresentationInfoHandler rpih,
			boolean readOnly, boolean isSwapSelect, StringBuffer buffer) throws Exception {
		buffer.append("<multiselect_ref is_swap_select=\"");
		buffer.append(isSwapSelect);
		buffer.append("\"");

		if (readOnly)
			buffer.append(" read_only=\"true\"");
		
		if (rpih.m_width != null) {
			int w = -1;
			try {
				w = Integer.parseInt(rpih.m_width);
			}
			catch (NumberFormatException e) {
			}
			if (w > 0) {
				buffer.append(" width=\"");
				buffer.append(rpih.m_width);
				buffer.append("\"");
			}
		}

		if (rpih.m_height != null) {
			int h = -1;
			try {
				h = Integer.parseInt(rpih.m_height);
			}
			catch (NumberFormatException e) {
			}
			if (h > 0) {
				buffer.append(" height=\"");
				buffer.append(rpih.m_height);
				buffer.append("\"");
			}
		}

		if (rpih.m_pageSize > 0) {
			buffer.append(" page_size=\"");
			buffer.append(rpih.m_pageSize);
			buffer.append("\"");
		}

		String referredName = refAttr.getReferredName();
		buffer.append(" query_on_name=\"");
		buffer.append(referredName);
		buffer.append("\"");

		// Marks the referred name as an entity group rather than a single entity, using the same
		// test as encodeSelectRefAttributes.
		if (m_domainVersion.getEntityGroup(referredName) != null)
			buffer.append(" is_group_name=\"true\"");

		// Set allow blank
		if (RuleUtils.isRequired(m_entityName, refAttr.getName(), m_domainVersion))
			buffer.append(" allow_blank=\"false\"");

		if (rpih.m_tagInfo != null) {
			buffer.append(" tag_field=\"true\"");
			if (rpih.m_tagInfo.m_stacked)
				buffer.append(" tag_field_stacked=\"true\"");
			if (rpih.m_tagInfo.m_filterPickList)
				buffer.append(" tag_field_filter_list=\"true\"");
		}

		if (rpih.m_ssLabels != null) {
			buffer.append(" ss_labels=\"");
			buffer.append(rpih.m_ssLabels);
			buffer.append("\"");
		}
		
		buffer.append("> \r\n");
		
		buffer.append("</multiselect_ref> \r\n");
	}

	/**
	 * Visibility depends only on the access level; the form's read-only flag does not hide
	 * attributes.
	 */
	protected boolean shouldDisplayAttribute(String attrName) {
		// No permissions, return false
		if (!m_acl.isAttributeAccessible(m_entityName, attrName))
			return(false);

		return(true);
	}

	protected boolean canModifyAttribute(EntityAttribute ea) {
		return canModifyAttribute(ea, m_entityName, m_readOnly, m_acl, m_domainVersion);
	}

	/**
	 * An attribute is not modifiable when the form is read-only, the access level forbids it, or
	 * its value is calculated. References use the attribute's own calculated flag, and other
	 * attributes use the rules. "Locale" is also not modifiable when the domain version defines no
	 * locales.
	 */
	public static boolean canModifyAttribute(EntityAttribute ea, String entityName, 
		boolean readOnly, AccessLevel acl, IDomainVersion domainVersion) {
		String attrName = ea.getName();
		if (readOnly || !acl.isAttributeModifiable(entityName, attrName) ||
			(ea.isReference() && ea.isCalculatedReference()) ||
			(!ea.isReference() && RuleUtils.isCalculated(entityName, ea, domainVersion)))
			return(false);

		if (attrName.equals("Locale")) {
			// Get available locales
			Map locales = domainVersion.getLocales();
			if (locales == null || locales.size() == 0)
				return(false);
		}

		return(true);
	}

	/**
	 * Returns true as soon as one dependency is found. Checked first are dynamic change actions on
	 * the current attribute. Then, for each other attribute: a reference whose content depends on
	 * the current one, a non-reference changed by modify actions that depend on it, or, when the
	 * current attribute is a single reference, a shortcut through it present in this section. For
	 * example, current "Customer" and a section attribute with path "Customer.Phone" gives true.
	 */
	public static boolean hasDependants(EntityAttribute curAttr, String entityName, 
			IEntityDefinition def, RuleCollection ruleCol,  
			boolean hasDynamicRules, Collection sectionAttrNames, String formName, 
			String sectionName, IDomainVersion domainVersion) {
		// Rule-based checks on non-reference attributes are skipped when there is no rule
		// collection, it is empty, or the object has no dynamic rules.
		boolean ignoreNonReference = 
            (ruleCol == null || ruleCol.getAllElements().size() == 0 || !hasDynamicRules);

		Collection attrs = def.getAttributes();
		if (attrs == null)
			return(false);

		// Check dynamic change actions
		if (ruleCol != null && 
			RuleUtils.hasDynamicChangeActions(entityName, curAttr, ruleCol, domainVersion) != null)
			return(true);

		String curAttrName = curAttr.getName();
		DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);

		for (Iterator iter = attrs.iterator(); iter.hasNext();) {
			EntityAttribute ea = (EntityAttribute)iter.next();
			// The attribute never counts as its own dependant.
			if (ea.getName().equals(curAttrName))
				continue;
			// See if the attribute is reference and depends on current
			if (ea.isReference() && RuleUtils.dependsOnChanges(entityName, formName, sectionName, 
				ea, curAttrName, dvh))
				return(true);
			// Check normal attribute if necessary
			if (!ignoreNonReference && 
				RuleUtils.hasModifyActionsThatChangeAttributeAndDependOnChangesOf(entityName, 
				ea.getName(), curAttr, ruleCol/*ruleCol*/, domainVersion) != null)
				return(true);
			// Check for shortcut attribute
			if (curAttr.isReference() && !curAttr.isArray()) {
			    String shortcutPath = ea.getShortcutPath();
			    if (shortcutPath != null) {
			        // Only the first path segment is compared. A path without a dot, or one
			        // starting with a dot, never matches.
			        int idx = shortcutPath.indexOf(".");
			        if (idx > 0) {
			            String sAttrName = shortcutPath.substring(0, idx);
			            if (sAttrName.equals(curAttrName)) {
			                if (sectionAttrNames.contains(ea.getName()))
			                    return(true);
			            }
			        }
			    }
			}
		}

		return(false);
	}

	/**
	 * Groups are identified by hashCode, so two distinct groups with equal hash codes count as one
	 * and only the first is written.
	 */
	protected boolean shouldEncodeGroup(FormSectionLayout.LayoutGroup group) {
		if (m_columnGroups == null)
			m_columnGroups = new Vector();
		Integer key = new Integer(group.hashCode());
		if (m_columnGroups.contains(key)) 
			return(false);
		m_columnGroups.add(key);
		return(true);
	}

	public static EntityAttribute getEntityAttribute(IEntityDefinition def, String attrName) {
		EntityAttribute ea = 
			(EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(), attrName);
        // An undefined "ID" attribute is created as a 64-bit integer attribute. If that
        // construction throws, null is returned, and encodeAttribute then reports the attribute as
        // not found.
        if (ea == null && attrName.equals("ID")) {
            // Create attribute on fly
            try {
                ea = new EntityAttribute("ID", SDOType.INT64);
            }
            catch (Exception e) {
            }
        }
        return(ea);
	}

	/**
	 * A layout-level presentation override is applied by temporarily setting it on the shared
	 * attribute, building the handler, and restoring the previous presentation string in finally,
	 * so the attribute keeps its own presentation even when building fails.
	 */
	public static AbstractPresentationInfoHandler getAttributePresentation(EntityAttribute ea, 
			FormSectionLayout.AttributeAndPresentation attrPres)  {
		AbstractPresentationInfoHandler apih = null;
		if (attrPres.m_presentation != null) {
			String oldPres = ea.getPresentationString();
			try {
				ea.setPresentationInfo(attrPres.m_presentation);
				apih = ea.getPresentationHandler();
			}
			finally {
				ea.setPresentationInfo(oldPres);
			}
		}
		else
			apih = ea.getPresentationHandler();

		return(apih);
	}

	public static void encodeSelectRefAttributes(EntityAttribute ea, ReferencePresentationInfoHandler rpih, 
		boolean readOnly, String tabOrder, ILocaleProvider localeProvider, IDomainVersion domainVersion,
		StringBuffer buffer) {
		
		// Writes the select-reference attributes without opening or closing the tag, so
		// encodeSelectReferences can add its own attributes afterwards.
		if (readOnly)
			buffer.append(" read_only=\"true\"");
		
		// fetch_filter is appended directly, without conversion.
		buffer.append(" fetch_filter=\"");
		buffer.append(rpih.m_fetchFilter);
		buffer.append("\"");

		// As in encodeMultiselectReference, the width is written only when it parses as a positive
		// integer.
		if (rpih.m_width != null) {
			int w = -1;
			try {
				w = Integer.parseInt(rpih.m_width);
			}
			catch (NumberFormatException e) {
			}
			if (w > 0) {
				buffer.append(" width=\"");
				buffer.append(rpih.m_width);
				buffer.append("\"");
			}
		}

		String referredName = ea.getReferredName();
		buffer.append(" query_on_name=\"");
		buffer.append(referredName);
		buffer.append("\"");

		if (domainVersion.getEntityGroup(referredName) != null)
			buffer.append(" is_group_name=\"true\"");

		buffer.append(" choices_editable=\"");
		// Choices are editable exactly when not all records are fetched.
		buffer.append(rpih.m_fetchAllRecords ? "false" : "true");
		buffer.append("\"");

		if (rpih.m_pageSize > 0) {
			buffer.append(" page_size=\"");
			buffer.append(rpih.m_pageSize);
			buffer.append("\"");
		}
		if (tabOrder != null && tabOrder.trim().length() > 0) {
			buffer.append(" tab_order=\"");
			buffer.append(tabOrder);
			buffer.append("\"");
		}

		// Only the description of the ADD_NEW_REF operation is written here, localized; the button
		// itself is decided by the caller.
		PanelOperation addNew = PanelOperation.findOperation(rpih.getPanelOperations(), PanelOperation.ADD_NEW_REF);
		if (addNew != null) {
			String descr = addNew.getDescription();
			if (descr != null) {
				buffer.append(" new_ref_descr=\"");
				buffer.append(ParserUtils.toXMLString(
					localeProvider.getString(null, descr)));
				buffer.append("\"");
			}
		}

		// See if has undefined text
		if (rpih.m_undefinedText != null) {
			buffer.append(" undefined_text=\"");
			buffer.append(ParserUtils.toXMLString(
				localeProvider.getString(null, rpih.m_undefinedText)));
			buffer.append("\"");
		}
	}

	/**
	 * Walks every cell of every section of the form. Each separator whose group has a not-present
	 * condition is parsed with RuleUtils.validatePredicateExpression, and every non-null result is
	 * kept. A parse failure is printed and that condition is skipped, so one bad condition does
	 * not stop the constructor.
	 */
	private void determineSeparatorConditions(EntityForm form, IDomainVersion domainVersion) {
		// Get all the form's sections
		Collection sections = form.getFormSections();
		for (Iterator iter = sections.iterator(); iter.hasNext();) {
			EntityFormSection efs = (EntityFormSection)iter.next();
			// Loop for all the cells
			Vector cells = efs.getLayout().getCells();
			for (Iterator it = cells.iterator(); it.hasNext();) {
				Vector row = (Vector)it.next();
				for (Iterator rIter = row.iterator(); rIter.hasNext();) {
					FormSectionLayout.LayoutCell lc = (FormSectionLayout.LayoutCell)rIter.next();				    
					if (lc.getType() == FormSectionLayout.LayoutCell.SEPARATOR_CELL) {
                        FormSectionLayout.LayoutGroup group = lc.getGroupProperties();
                        if (group != null) {
                            String condition = group.getNotPresentCondition();
                            if (condition != null) {
                                try {
                                    IPredicateNode pNode = RuleUtils.validatePredicateExpression(
                                            condition, domainVersion);
                                    if (pNode != null) {
                                        if (m_separatorConditions == null)
                                            m_separatorConditions = new Vector();
                                        m_separatorConditions.add(pNode);
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
					}
				}
			}
		}
	}
	
	/**
	 * Describes the changed attribute as a fact pattern: a reference key for references, or the
	 * entity and attribute name with no context otherwise. It returns true for the first separator
	 * predicate whose required fact patterns depend on that pattern. Errors on one predicate are
	 * printed and the remaining ones are still checked.
	 */
	private boolean hasDependantSeparators(String entityName, EntityAttribute changedAttr, 
            IDomainVersion domainVersion) {
		if (m_separatorConditions == null)
			return(false);

		AttributeFactPattern changedAttrPattern = null;
		if (changedAttr.isReference()) {
			ObjectFactParamKey pKey = (new DomainVersionHelper(domainVersion)).createReferenceKey(
					entityName, changedAttr);
			changedAttrPattern = new AttributeFactPattern(pKey, null/*attrName*/, null/*alias*/);
		}
		else {
			ObjectFactParamKey pKey = new ObjectFactParamKey(entityName, entityName, WSContextInfo.CONTEXT_NONE);
			changedAttrPattern = new AttributeFactPattern(pKey, changedAttr.getName(), null/*alias*/);
		}

		for (Iterator iter = m_separatorConditions.iterator(); iter.hasNext();) {
            IPredicateNode pNode =(IPredicateNode)iter.next();
            try {
                if (RuleUtils.dependsOnChangesOf(changedAttrPattern, 
                        pNode.getRequiredFactPatterns(null)))
                    return(true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

		return(false);
	}

	public static String convertTemplateBodyToKendo(String body) {
		StringBuffer b = new StringBuffer();
		char[] c = body.toCharArray();
		for (int i = 0; i < c.length; ++i) {
			if (c[i] == '#') {
                 // The end-of-text tests come before the neighbour tests, so c[i-1] and c[i+1] are
                 // only read when both exist.
                 if (i == 0 || i == c.length - 1 || c[i+1] == ' '
                     || c[i-1] == ' '  || c[i-1] == '{' || c[i+1] == '{'
                     || c[i-1] == '}'  || c[i+1] == '}'
                     || c[i+1] == '\n' || c[i+1] == '\r')
                 	b.append("@");
                 else
                 	b.append("\\@");
			}
			else {
				if (c[i] == '{') {
					// See if the brace opens an attribute name
					boolean isAttribute = false;
					// Scans forward from the brace: a space ends the scan as plain text, and a
					// closing brace first marks an attribute name. An opening brace with no
					// closing brace after it stays as is.
					if (i < c.length - 1) {
						for (int j = i + 1; j < c.length; ++j) {
							if (c[j] == ' ') 
								break;
							if (c[j] == '}') {
								isAttribute = true;
								break;
							}
						}
					}
					if (isAttribute) {
						b.append("@=");
						continue;
					}
				}
				else if (c[i] == '}') {
					// See if the brace closes an attribute name
					boolean isAttribute = false;
					// Mirrors the forward scan backwards, so a closing brace is converted only
					// when its matching opening brace is reached without crossing a space.
					for (int j = i - 1; j >= 0; --j) {
						if (c[j] == ' ') 
							break;
						if (c[j] == '{') {
							isAttribute = true;
							break;
						}
					}
					if (isAttribute) {
						b.append("@");
						continue;
					}
				}
				b.append(c[i]);
			}
		}
		return(b.toString());
	}

	/**
	 * Maps BaseTypeConverter type names to the XML type tokens. Any other name, such as a
	 * reference type, gives an empty string and so an empty type attribute.
	 */
	public static String toAttributeType(String type) {
		if (type.equals("Binary Data"))
			return("binary");
		if (type.equals("Date"))
			return("date");
		if (type.equals("Timestamp"))
			return("datetime");
        if (type.equals("Document"))
            return("document");		
        if (type.equals("Duration"))
			return("duration");		
        if (type.equals("Number"))
            return("number");
		if (type.equals("Picture"))
			return("picture");
		if (type.equals("Plain Text"))
			return("text");
		if (type.equals("Shortcut"))
			return("shortcut");
		if (type.equals("Yes/No"))
			return("yesno");
		return("");
	}
	
	/**
	 * Same mapping for calculated-value types: integer and double both become "number", and
	 * unknown codes give an empty string.
	 */
	public static String toAttributeType(int calcType) {
		if (calcType == AttributeDisplayOptions.CALC_TYPE_DATE)
			return("date");
		if (calcType == AttributeDisplayOptions.CALC_TYPE_DATE_TIME)
			return("datetime");
		if (calcType == AttributeDisplayOptions.CALC_TYPE_INT || 
			calcType == AttributeDisplayOptions.CALC_TYPE_DOUBLE)
			return("number");
        if (calcType == AttributeDisplayOptions.CALC_TYPE_STRING)
			return("text");
		if (calcType == AttributeDisplayOptions.CALC_TYPE_YES_NO)
			return("yesno");
		return("");
	}

	/**
	 * Describes the parent reference of a dependent section. generateEmbeddedForm fills it with
	 * the owning entity name, the reference attribute and its presentation handler. The title,
	 * section attributes and attribute-name prefix then read the owner and attribute from it.
	 */
	public static class RefAttrInfo {
		public String m_refOwnerName;
		public EntityAttribute m_refAttr;
		public ReferencePresentationInfoHandler m_rpih;
		
		public RefAttrInfo(String refOwnerName, EntityAttribute refAttr, 
			ReferencePresentationInfoHandler rpih) {
			m_refOwnerName = refOwnerName;
			m_refAttr = refAttr;
			m_rpih = rpih;
		}
	}
}
