/*
 * Holds the presentation settings shared by style types: name, description, panel toolbars and
 * operations, header, size, resizing options, and a CSS class and inline style. The accessors
 * store and return the given objects and vectors directly, so callers share them with the style.
 * FormStyle reads these protected fields when writing XML and fills them directly while parsing.
 */
package com.quarevan.shared.domain.configuration.styles;

import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.ResizingOptions;

import java.util.Comparator;
import java.util.Vector;

public class AbstractStyle 
{
	protected String m_name;
	protected String m_description;

	protected Vector m_panelToolbars;
	protected Vector m_panelOpers;
	protected PanelHeader m_header;
	/**
	 * Width and height are kept as strings; null means not set, and FormStyle then leaves the
	 * attribute out of its XML.
	 */
	protected String m_width;
	protected String m_height;
	protected ResizingOptions m_resizingOpts;
	protected String m_cssClass;
	protected String m_cssStyle;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}
	
	public String getDescription() {
		return m_description;
	}

	public void setDescription(String descr) {
		this.m_description = descr;
	}

	public Vector getPanelToolbars()
	{
		return m_panelToolbars;
	}

	public void setPanelToolbars(Vector panelToolbars)
	{
		this.m_panelToolbars = panelToolbars;
	}

	public Vector getPanelOperations()
	{
		return m_panelOpers;
	}

	public void setPanelOperations(Vector panelOperations)
	{
		this.m_panelOpers = panelOperations;
	}

	public PanelHeader getPanelHeader() {
		return m_header;
	}

	public void setPanelHeader(PanelHeader header) {
		m_header = header;
	}

	public String getWidth() {
		return m_width;
	}

	public void setWidth(String width) {
		this.m_width = width;
	}

	public String getHeight() {
		return m_height;
	}

	public void setHeight(String height) {
		this.m_height = height;
	}

	public ResizingOptions getResizingOptions() {
		return m_resizingOpts;
	}

	public void setResizingOptions(ResizingOptions options) {
		this.m_resizingOpts = options;
	}
	
	public String getCssClass() {
		return m_cssClass;
	}

	public void setCssClass(String cssClass) {
		this.m_cssClass = cssClass;
	}

	public String getCssStyle() {
		return m_cssStyle;
	}

	public void setCssStyle(String cssStyle) {
		this.m_cssStyle = cssStyle;
	}
	
	public static class StylesComparator implements Comparator<Object>
	{
		/**
		 * Orders styles by name in ascending String order. If either argument is not an
		 * AbstractStyle, the pair counts as equal, so comparing a style with a plain String
		 * returns 0.
		 */
		public int compare(Object o1, Object o2) 
		{
			if(o1 instanceof AbstractStyle && o2 instanceof AbstractStyle) {
				AbstractStyle s1 = (AbstractStyle) o1;
				AbstractStyle s2 = (AbstractStyle) o2;
				return s1.getName().compareTo(s2.getName());
			}
			return 0;
		}
	}
	
}
