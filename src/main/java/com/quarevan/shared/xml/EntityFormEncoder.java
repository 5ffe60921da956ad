package com.quarevan.shared.xml;

import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.PanelToolbar;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.FormSectionLayout;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Encode/Decode the Form portion of XML that is used to represent an 'Entity Viewer'. This will include/handle
 * rules etc.
 */
public class EntityFormEncoder implements IStringEncoder 
{
	/**
	 * Constructor
	 * @param form 		the form being encoded
	 * @param formContext context for function
	 * @param def object being viewed
	 * @param acl the access control
	 * @param domainVersion domain to which this object belongs
	 */
	public EntityFormEncoder(EntityForm form, String formContext, IEntityDefinition def, AccessLevel acl, IDomainVersion domainVersion, ILocaleProvider localeProvider, IResourceProvider resourceProvider)
	{
		m_domainVersion = domainVersion;
		m_acl = acl;
		m_def = def;
		m_form = form;
		// def and domainVersion must be non-null. Both are dereferenced here.
		m_entityName = m_def.getName();
		m_formContext = formContext;
		m_localeProvider = localeProvider;
		m_resourceProvider = resourceProvider;
        // m_hasDynamicRules stays false when no rule collection exists for this key.
        m_ruleCol = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, m_entityName));
        if (m_ruleCol != null)
            m_hasDynamicRules = m_ruleCol.hasDynamicRules();
	}
	
	/**
	 * Indicate to the encoder that the output is required for preview of a form section
	 * @param preview   whether the output is for preview
	 */
	public void setFormSectionPreview(boolean preview)
	{
		m_isFormSectionPreview = preview;
	}
	
	/**
	 * Indicate that the output is for preview
	 * @param preview whether the output is for preview
	 */
	public void setIsPreview(boolean preview)
	{
		m_isPreview = preview;
	}

	/**
	 * Get the helper that indicates how the XML is generated for this page. This could be used to/should be used to
	 * make the XML smaller since if similar information is encoded in many parts there will be clients of the
	 * XML that will know enough about the format/struture to interpret it without having to maintain a copy of all
	 * the information. Basically the client maintains a reference 'configuration'.
	 *
	 * @return the XML generation helper
	 */
	protected IXMLHelper getXMLGenerationHelper()
	{
		// A new helper is built on every call; nothing is cached.
		return new XMLHelperImpl(m_domainVersion, false, false, false, m_localeProvider);
	}
	
	/**
	 * Encode the form portion of the XML document
	 * @param buffer the buffer to which the XML should be appended
	 */
	public void encode(StringBuffer buffer) throws Exception
	{
		// getFormSections may be overridden to filter sections. A null result still produces the
		// form attributes and the post-section content.
		Collection sections = getFormSections();
		// The start tag is left open here. encodeFormData appends the remaining attributes and
		// closes it with ">".
		buffer.append("<form_data");
		if (m_isFormSectionPreview)
		{
			buffer.append(" form_section_preview=\"true\"");
		}
		encodeFormData(sections, buffer);
		if (sections != null)
		{
			Iterator iter = sections.iterator();
			while(iter.hasNext())
			{
				EntityFormSection efs = (EntityFormSection)iter.next();
				FormSectionEncoder fse = createFormSectionEncoder(efs);
				fse.setIsPreview(m_isPreview);
				fse.encode(buffer);
			} 
		}
		// Resizing options, tour, scripts, toolbars, operations, header and responsive conditions
		// must come after all sections and before the closing tag.
		postFormSectionsEncode(buffer);
		buffer.append("</form_data> \r\n");
	}
	
	/**
	 * Create an encoder for this type of, the form section
	 * @param efs  		the 'form section'
	 * @return          the created encoder
	 */
	protected FormSectionEncoder createFormSectionEncoder(EntityFormSection efs)
	{
		return new FormSectionEncoder(m_form.getName(), efs, m_form.getWizardStyleNavigation(), isReadOnly(), 
			m_def, m_ruleCol, m_hasDynamicRules, m_domainVersion, m_acl, m_localeProvider);
	}
	
	/**
	 * Post encode any required information
	 * @param buffer the buffer to which the information should be appended
	 */
	protected void postFormSectionsEncode(StringBuffer buffer) throws Exception
	{
		// Encode the resizing options
		ResizingOptions rso = m_form.getResizingOptions();
		if (rso != null)
			buffer.append(rso.toXML(0));

		// Encode the tour (if any)
		encodeTour(buffer);

		// Init & render scripts
		String initScript = m_form.getInitScript();
		if (initScript != null)
		{
			buffer.append("<init_script>");
			encodeString(initScript, buffer);
			buffer.append("</init_script> \r\n");
		}
			
		String renderScript = m_form.getRenderScript();
		if (renderScript != null)
		{
			buffer.append("<render_script>");
			encodeString(renderScript, buffer);
			buffer.append("</render_script> \r\n");
		}

		// Toolbars
		IXMLHelper helper = getXMLGenerationHelper();
		Vector toolbars = m_form.getToolbars();
		if (toolbars != null)
		{
			Iterator iter = toolbars.iterator();
			while (iter.hasNext())
			{
				PanelToolbar tb = (PanelToolbar)iter.next();
				buffer.append(tb.toXML(0, helper));
			}
		}

		encodeOperations(m_form.getPanelOperations(), buffer);
		encodePanelHeader(buffer);
		encodeResponsiveConditions(m_form, buffer);
	}
	
	/**
	 * Is this an operation that might result in the data in the form being changed or saved
	 * @return is the form being displayed in a state where the data might be changed
	 */
	private boolean isSaveContext()
	{
		// A null context counts as a save context. Comparisons ignore case.
		if (m_formContext == null || m_formContext.equalsIgnoreCase("edit") ||
			m_formContext.equalsIgnoreCase("view") || m_formContext.equalsIgnoreCase("user_details"))
			return true;
		return false;
	}

	/**
	 * Encode the panel header for the encoding
	 *
	 * @param buffer the buffer to which the information should be appended
	 */
	protected void encodePanelHeader(StringBuffer buffer)
	{
		// A form with custom HTML gets no panel header.
		if (m_form.getCustomHTML() != null)
			return;
		
		String oldCaption = null;
		PanelHeader header = m_form.getPanelHeader();
		if (header != null)
		{
			oldCaption = header.getCaption();
		}
		else
		{
			header = new PanelHeader();
		}
		
		// The default caption is set on the form's own header object only for this encoding. It is
		// put back to the old value afterwards, so the default never stays on the form.
		if (oldCaption == null)
		{
			header.setCaption(getDefaultFormCaption());
		}
		buffer.append(header.toXML(0, getXMLGenerationHelper()));
		header.setCaption(oldCaption);
	}
	
	/**
	 * Encode the tour for a 'manager'
	 * @param buffer	the buffer to which the tour information should be added
	 */
	protected void encodeTour(StringBuffer buffer)
	{
		// Encode the tour (if any)
		Tour t = m_form.getTour();
		if (t != null)
		{
			buffer.append(t.toXML(0));
		}
	}

	/**
	 * Encode the details for the form
	 * @param sections the form sections
	 * @param buffer the buffer to which the information should be appended
	 */
	protected void encodeFormData(Collection sections, StringBuffer buffer)
	{
		buffer.append(" form_name=\"");
		buffer.append(m_form.getName());
		buffer.append("\"");
		buffer.append(" object_name=\"");
		buffer.append(m_entityName);
		buffer.append("\"");
		if (m_formContext != null)
		{
			buffer.append(" form_context=\"");
			buffer.append(m_formContext);
			buffer.append("\"");
		}
		if (isReadOnly())
		{
			buffer.append(" read_only=\"true\"");
		}
		if (m_form.getWizardStyleNavigation())
		{
			buffer.append(" is_wizard=\"true\"");
		}
        // Boolean flags are only written when they differ from the defaults the reader assumes.
        // display_executing is the one written as false.
        boolean reorderable = m_form.sectionsReorderable();
        if (reorderable)
        {
            buffer.append(" tabs_reorderable=\"true\"");
        }
        if (m_form.mobileStyleTabs())
        {
            buffer.append(" mobile_tabs=\"true\"");
        }
        int width = m_form.getWidth();
		if (width > 0)
		{
			buffer.append(" width=\"");
			buffer.append(width);
			buffer.append("\"");
		}
		int height = m_form.getHeight();
		if (height > 0)
		{
			buffer.append(" height=\"");
			buffer.append(height);
			buffer.append("\"");
		}
		if (m_form.isCentreAligned())
		{
			buffer.append(" centre_aligned=\"true\"");
		}
		if (m_form.noConfirmForSave())
		{
			buffer.append(" no_confirm_save=\"true\"");
		}
        if (!m_form.displayExecuting())
        {
            buffer.append(" display_executing=\"false\"");
        }
		String cssStyle = m_form.getCSSStyle();
		if (cssStyle != null)
		{
			buffer.append(" css_style=\"");
			buffer.append(ParserUtils.toXMLString(cssStyle));
			buffer.append("\"");
		}
		
		String cssClass  = m_form.getCSSClass();
		if (cssClass != null)
		{
			buffer.append(" css_class=\"");
			buffer.append(cssClass);
			buffer.append("\"");
		}
		
		// Tab positions
		int tabPos = m_form.getTabPosition();
		// Positions are written only when they differ from the implicit values: 0 for tab_position
		// and 2 for tab_icons_position.
		if (tabPos != EntityForm.POS_TOP)
		{
			EntityForm.encodePosition(tabPos, "tab_position", buffer);
		}

		int tabIconsPos = m_form.getTabIconsPosition();
		if (tabIconsPos != EntityForm.POS_LEFT)
		{
			EntityForm.encodePosition(tabIconsPos, "tab_icons_position", buffer);
		}

		// Rotation
		int textRotation = m_form.getTextRotation();
		// 3 gives ccw, 2 gives cw and 1 gives no. Any other non-zero value writes an empty
		// text_rotation value.
		if (textRotation != EntityForm.TEXT_ROTATION_DEFAULT)
		{
			buffer.append(" text_rotation=\"");
			if (textRotation == EntityForm.TEXT_ROTATION_CCW)
			{
				buffer.append("ccw");
			}
			else if (textRotation == EntityForm.TEXT_ROTATION_CW)
			{
				buffer.append("cw");
			}
			else if (textRotation == EntityForm.TEXT_ROTATION_NO_ROTATION)
			{
				buffer.append("no");
			}
			buffer.append("\"");
		}

		// Button alignment
		int ba = m_form.getButtonAlignment();
		if (ba != EntityForm.ALIGN_CENTRE)
		{
			buffer.append(" button_alignment=\"");
			// Any non-zero value other than 2 is encoded as right.
			buffer.append(ba == EntityForm.ALIGN_LEFT ? "left" : "right");
			buffer.append("\"");
		}
		
		encodeRefresh(buffer);
		postFormAttributesEncode(buffer);
		// This closes the form_data start tag. postFormAttributesEncode may therefore only append
		// attributes, each starting with a space.
		buffer.append("> \r\n"); 
	}

	/**
	 * Get the default caption if none is set
	 * @return the default caption
	 */
	protected String getDefaultFormCaption()
	{
		Collection sections = m_form.getFormSections();
		// Caption order: the new_user_registration context, then user_details, then the layout
		// caption of a single section, else the entity name. This reads m_form.getFormSections,
		// not the overridable getFormSections, and that result must be non-null.
		if (m_formContext != null && m_formContext.equalsIgnoreCase("new_user_registration"))
			return m_localeProvider.getString("S_NU_Form_Caption", "New User");
		else if (m_formContext != null && m_formContext.equalsIgnoreCase("user_details"))
			return m_localeProvider.getString("S_UD_Form_Caption", "My Profile");
		else if (sections.size() == 1)
		{
			Iterator iter = sections.iterator();
			EntityFormSection firstSection = (EntityFormSection)iter.next();
			FormSectionLayout fsl = firstSection.getLayout();
			String caption = fsl.getCaption();
			if (caption == null)
				return Utils.insertSpacesBeforeCapitals(m_entityName, true);
			else
				return m_localeProvider.getString(null, caption);
		}
		return Utils.insertSpacesBeforeCapitals(m_entityName, true);
	}
	
	/**
	 * Encode the refresh attributes of the form
	 * @param buffer the buffer to which the information should be appended
	 */
	protected void encodeRefresh(StringBuffer buffer)
	{
		// If there is a refresh trigger we add the attribute
		String refreshProcs = m_form.getRefreshProcesses();
		if (refreshProcs != null)
		{
			buffer.append(" refresh_procs=\"");
			buffer.append(refreshProcs);
			buffer.append("\"");
		}
		
		String refreshObjs = m_form.getRefreshObjects();
		if (refreshObjs != null)
		{
			buffer.append(" refresh_objs=\"");
			buffer.append(refreshObjs);
			buffer.append("\"");
		}
		long interval = m_form.getAutoRefreshInterval();
		// refresh_interval is only written when it is positive; 0 or negative omits it.
		if (interval > 0)
		{
			buffer.append(" refresh_interval=\"");
			buffer.append(interval);
			buffer.append("\"");
		}
		
		String procName = m_form.getRefreshImplementationProcess();
		if (procName != null)
		{
			buffer.append(" refresh_impl_proc=\"");
			buffer.append(procName);
			buffer.append("\"");
		}
	}
	
	/**
	 * Encode any operation information
	 * @param opers 	the operations for the form (may be null to use defaults)
	 * @param buffer	the buffer to which the information should be appended
	 */
	protected void encodeOperations(Vector opers, StringBuffer buffer)
	{
		if (m_form.getCustomHTML() != null)
			return;
		
		Vector ops = opers;
		// A null list falls back to the defaults for wizard or normal navigation. If those are
		// also null, no panel_operations element is written. An empty list writes an empty
		// element.
		if (ops == null)
		{
			ops = EntityForm.getDefaultOperations(m_form.getWizardStyleNavigation());
		}

		if (ops != null)
		{
			// Worked out once, since the context cannot change during the loop.
			boolean saveContext = isSaveContext();
			buffer.append("<panel_operations>\r\n");
			Iterator iter = ops.iterator();
			while (iter.hasNext())
			{
				PanelOperation oper = (PanelOperation)iter.next();
				if (isOperationAllowed(oper, saveContext))
				{
					encodeOperation(oper, buffer);
				}
			}
			buffer.append("</panel_operations>\r\n");
		}
	}
	
	/**
	 * Encode operation information
	 * @param oper 		the operation to encode
	 * @param buffer 	the buffer to which the information should be appended
	 */
	protected void encodeOperation(PanelOperation oper, StringBuffer buffer)
	{
		BaseGridLayoutEncoder.encodeOperation(oper, m_entityName, getXMLGenerationHelper(), m_domainVersion, buffer);
	}

	/**
	 * Is an operation allowed in this form
	 * @param oper 			the operation that needs encoding
	 * @param saveContext	whether the encoding is in the context of save
	 */
	protected boolean isOperationAllowed(PanelOperation oper, boolean saveContext)
	{
		// Outside a save context only operation types 8 to 11 are kept. In a save context every
		// operation is kept.
		if (!saveContext)
		{
			int type = oper.getType();
			return (type == PanelOperation.SAVE_FORM || type == PanelOperation.CLOSE_FORM ||
				type == PanelOperation.FORM_NEXT || type == PanelOperation.FORM_PREV);
		}
		return true;
	}
	
	/**
	 * Encode a specific string for presentation to the xml buffer
	 * @param s 		the string to be encoded
	 * @param buffer	the buffer to which the string should be added
	 */
	public void encodeString(String s, StringBuffer buffer)
	{
		buffer.append(ParserUtils.toXMLString(s));
	}
	
	/**
	 * This method will be called after the form attributes have been encoded. The method can be used
	 * by other encoders to encode the specific <> at the main level
	 *
	 * @param buffer the buffer to which the information should be appended
	 */
	protected void postFormAttributesEncode(StringBuffer buffer)
	{
	}

	/**
	 * Encode the responsive conditions for a form
	 * @param form      the form being encoded
	 * @param buffer    the buffer to which the conditions will be encoded
	 */
	public static void encodeResponsiveConditions(EntityForm form, StringBuffer buffer)
	{
		// A null list writes nothing. An empty list writes only the default condition. Each
		// condition is converted from rule-language format and collected, so the default condition
		// can be derived from all of them.
		Vector conditions = form.getResponsiveConditions();
		if (conditions != null)
		{
			Vector conditionStrings = new Vector();
			Iterator iter = conditions.iterator();
			while (iter.hasNext())
			{
				FormResponsiveCondition frc = (FormResponsiveCondition)iter.next();
				String conditionRL = frc.getCondition();
				String condition = FormResponsiveCondition.fromRuleLanguageFormat(conditionRL);
				conditionStrings.add(condition);
				FormResponsiveCondition frc2 = new FormResponsiveCondition(condition, frc.getFormName());
				buffer.append(frc2.toXML(0));
			}

			// Add in the default condition. This is the main form without any conditions
			FormResponsiveCondition defaultCondition = new FormResponsiveCondition();
			defaultCondition.setCondition(FormResponsiveCondition.getDefaultCondition(conditionStrings));
			String mainFormName = form.getResponsiveFormName();
			// The default condition targets the responsive form name when one is set, otherwise
			// the form's own name.
			defaultCondition.setFormName(mainFormName == null ? form.getName() : mainFormName);
			buffer.append(defaultCondition.toXML(0));
		}
	}

	/**
	 * Determine whether this form would be viewed in 'read only' mode
	 * @return  		is the form to be viewed in 'read only' mode
	 */
	protected boolean isReadOnly()
	{
		// Read-only when the entity is not modifiable or the context is view. A view context is
		// still a save context, so all operations stay allowed.
		return !m_acl.isEntityModifiable(m_entityName) || (m_formContext != null && m_formContext.equalsIgnoreCase("view"));
	}
	
	/**
	 * Get the form sections required for this form. Provide a mechanism for sub-classes to
	 * filer out what is actually required in the encoding
	 *
	 * @return  		the form sections
	 */
	protected Collection getFormSections() throws Exception
	{
		return m_form.getFormSections();
	}
	
    protected boolean 					m_hasDynamicRules;
	protected RuleCollection 			m_ruleCol;
	protected AccessLevel 				m_acl;
	protected EntityForm 				m_form;
	protected IEntityDefinition 		m_def;
	protected IDomainVersion			m_domainVersion;
	protected String 					m_formContext;
	protected ILocaleProvider			m_localeProvider;
	protected IResourceProvider 		m_resourceProvider;
	private boolean						m_isPreview;
	private boolean						m_isFormSectionPreview;
	protected transient String 			m_entityName;
}
