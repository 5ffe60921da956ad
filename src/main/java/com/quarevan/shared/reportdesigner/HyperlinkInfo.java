/*
 * Describes a hyperlink in a report cell as a type code, a static parameter, a dynamic parameter,
 * a target and a name, and converts it between three forms. The first is a '#'-separated string
 * written by toString and read by fromString. The second is an openadaptor DataObject written by
 * asDataObject and read by initialiseFromDataObject. The third is a JasperReports expression that
 * calls one of the URL_* functions. fromOperationWithEntity builds a hyperlink from a panel
 * operation, and accept and elementsRenamed let report-wide searches and renames reach the
 * parameters. For START_PROCESS the dynamic parameter packs several attribute paths joined by '@'.
 * Every instance shares one static SDOType, which the first constructor call builds.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import net.sf.jasperreports.engine.design.JRDesignExpression;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class HyperlinkInfo implements Serializable
{
	/**
	 * Type codes kept in m_hyperlinkType and written as plain numbers by toString and
	 * asDataObject. toJasperExpression maps the first seven codes to the function names below and
	 * throws for any other value.
	 */
	public static final int VIEW_PRESENTATION = 0;
	public static final int EDIT_ENTITY = 1;
	public static final int START_PROCESS = 2;
	public static final int RUN_QUERY = 3;
	public static final int VIEW_DOCUMENT = 4;
	public static final int URL = 5;
	public static final int DELETE_ENTITY = 6;
	public static final int GET_DIRECTIONS = 7;

	public static final String URL_VIEW_PRESENTATION_FUNCTION = "URL_VIEW_PRESENTATION";
	public static final String URL_EDIT_ENTITY_FUNCTION = "URL_EDIT_ENTITY";
	public static final String URL_START_PROCESS_FUNCTION = "URL_START_PROCESS";
	public static final String URL_RUN_QUERY_FUNCTION = "URL_RUN_QUERY";
	public static final String URL_VIEW_DOCUMENT_FUNCTION = "URL_VIEW_DOCUMENT";
	public static final String URL_STATIC_URL_FUNCTION = "URL_STATIC_URL";
	public static final String URL_DELETE_ENTITY_FUNCTION = "URL_DELETE_ENTITY";

	/**
	 * Target codes; toTargetString writes them as "default", "new_tab" or "popup" in the string
	 * form, while asDataObject and the Jasper expression keep the number.
	 */
	public static final int TARGET_DEFAULT = 0;
	public static final int TARGET_NEW_TAB = 1;
	public static final int TARGET_POPUP_WINDOW = 2;

	/**
	 * elementsRenamed leaves a dynamic parameter equal to this text untouched.
	 */
	public static final String THIS_TAG = "THIS_TAG";

	/**
	 * Starts at -1, which matches no type code, so toJasperExpression throws until a type is set.
	 */
	private int m_hyperlinkType = -1;
	private String m_name;

	//can be:
	//	1. Static plain URL (if type == URL)
	// 	2. Name of a defined query to run (if type == RUN_QUERY)
	// 	3. Name of a defined process to run (if type == START_PROCESS)
	// 	4. Name of document to view (if type == VIEW_DOCUMENT)
	// 	5. Name of a presentation
	private String m_staticParam;

	//can be
	// 1. Name of the attribute which holds ID of the object to view
	// 2. Name of the entity or group for which to view the list of objects
	// 3. References to the arguments of a process - iRegDate@dtMesuredDate 
	private String m_dynamicParam;

    private int m_target = TARGET_DEFAULT;

	//Some static metadata to support metadata parser
	private static SDOType m_type = null;

	/**
	 * Attribute keys of the DataObject form; initType, asDataObject and initialiseFromDataObject
	 * must all use the same five keys.
	 */
	private static final String ATTR_TYPE = "Type";
	private static final String ATTR_STATIC_PARAM = "Param";
	private static final String ATTR_DYNAMIC_PARAM = "DParam";
	private static final String ATTR_TARGET = "Target";
	private static final String ATTR_NAME = "Name";

	public HyperlinkInfo()
	{
		// The SDOType is shared by all instances and is built on the first construction.
		if(m_type == null)
			initType();
	}

	/**
	 * This constructor also builds the shared SDOType if it is not built yet. The
	 * name stays null.
	 */
	public HyperlinkInfo(int type, String param, String dynParam, int target)
	{
		if(m_type == null)
			initType();
		m_hyperlinkType = type;
		m_staticParam = param;
		m_dynamicParam = dynParam;
		m_target = target;
	}

	//maps the panel operation type codes to hyperlink types; returns null for unsupported operations
	public static HyperlinkInfo fromOperationWithEntity(PanelOperation oper)
	{
		// The dynamic parameter stays null and the target stays TARGET_DEFAULT unless the
		// operation below asks for a new tab or a popup.
		HyperlinkInfo result = new HyperlinkInfo();

		int operType = oper.getType();

		// Only operations that carry a name (document, query, process, presentation) copy the
		// operand into the static parameter; delete and edit links carry none.
		if(operType == PanelOperation.CREATE_DOCUMENT)
		{
			result.m_hyperlinkType = VIEW_DOCUMENT;
			result.m_staticParam = oper.getOperand();
		}
		else if(operType == PanelOperation.DELETE_OBJECT)
		{
			result.m_hyperlinkType = DELETE_ENTITY;
		}
		else if(operType == PanelOperation.EDIT_OBJECT)
		{
			result.m_hyperlinkType = EDIT_ENTITY;
		}
		else if(operType == PanelOperation.RUN_QUERY)
		{
			result.m_hyperlinkType = RUN_QUERY;
			result.m_staticParam = oper.getOperand();
		}
		else if(operType == PanelOperation.START_PROCESS)
		{
			result.m_hyperlinkType = START_PROCESS;
			result.m_staticParam = oper.getOperand();
		}
		else if(operType == PanelOperation.VIEW_OBJECT)
		{
			result.m_hyperlinkType = VIEW_PRESENTATION;
			result.m_staticParam = oper.getOperand();
		}
		else
			return null;

		// The new-tab check comes first, so an operation that reports both a new tab and a popup
		// gets TARGET_NEW_TAB.
		if(oper.opensNewTab())
			result.m_target = TARGET_NEW_TAB;
		else if(oper.opensPopupWindow())
			result.m_target = TARGET_POPUP_WINDOW;

		result.m_name = oper.getName();

		return result;
	}

	public int getType()
	{
		return m_hyperlinkType;
	}

	public String getStaticParameter()
	{
		return m_staticParam;
	}

	public String getDynamicParameter()
	{
		return m_dynamicParam;
	}
	
	public int getTarget()
	{
		return m_target;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	/**
	 * Each static-parameter check fires only when the search kind fits the link type:
	 * presentations for DOCUMENT_USED, processes for PROCESS_USED and queries for QUERY_USED. The
	 * static parameters of VIEW_DOCUMENT and URL links are never matched here.
	 */
	public boolean accept(CellSearchCriteria criteria)
	{
		int searchType = criteria.getType();

		if(m_hyperlinkType == VIEW_PRESENTATION &&
			searchType == CellSearchCriteria.DOCUMENT_USED &&
			m_staticParam != null)
		{
			return RDCell.acceptText(m_staticParam, criteria);
		}

		if(m_hyperlinkType == START_PROCESS &&
			searchType == CellSearchCriteria.PROCESS_USED &&
			m_staticParam != null)
		{
			return RDCell.acceptText(m_staticParam, criteria);
		}

		if(m_hyperlinkType == RUN_QUERY &&
			searchType == CellSearchCriteria.QUERY_USED &&
			m_staticParam != null)
		{
			return RDCell.acceptText(m_staticParam, criteria);
		}

		// Attribute-path searches look at the dynamic parameter of any link type. For a process
		// link, each '@'-separated path is tested on its own, so a search does not have to match
		// the joined text.
		if(searchType == CellSearchCriteria.ATTRIBUTE_PATH_USED &&
			m_dynamicParam != null)
		{
			if(m_hyperlinkType != START_PROCESS)
			{
				return RDCell.acceptText(m_dynamicParam, criteria);
			}
			else
			{
				Collection procInputPaths = getProcessInputPaths();
				if(procInputPaths != null)
				{
					Iterator iter = procInputPaths.iterator();
					while(iter.hasNext())
					{
						String attrPath = (String)iter.next();
						if(RDCell.acceptText(attrPath, criteria))
							return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Builds the copy through the no-arg constructor rather than Object.clone and copies all five
	 * fields; the strings are shared between the copy and the original.
	 */
	public Object clone()
	{
		HyperlinkInfo clone = new HyperlinkInfo();
		clone.m_hyperlinkType = this.m_hyperlinkType;
		clone.m_staticParam = this.m_staticParam;
		clone.m_dynamicParam = this.m_dynamicParam;
		clone.m_target = this.m_target;
		clone.m_name = this.m_name;
		return clone;
	}

	/**
	 * Writes type#static#dynamic#target#name. A null parameter is written as the word null. For
	 * example, RUN_QUERY for "Orders" with no dynamic parameter and the default target gives
	 * "3#Orders#null#default#" followed by the name's token form.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(new Integer(m_hyperlinkType).toString());
		sb.append("#");
		sb.append(m_staticParam == null ? "null" : m_staticParam);
		sb.append("#");
		sb.append(m_dynamicParam == null ? "null" : m_dynamicParam);
		sb.append("#");
		sb.append(toTargetString(m_target));
		sb.append("#");
		sb.append(Utils.toTokenString(m_name));
		return sb.toString();
	}

	/**
	 * Any code other than the two named targets, including TARGET_DEFAULT, gives "default".
	 */
	public static String toTargetString(int target)
	{
		String result = "default";
		if(target == TARGET_NEW_TAB)
			result = "new_tab";
		else if(target == TARGET_POPUP_WINDOW)
			result = "popup";

		return result;
	}

	public Vector getProcessInputPaths()
	{
		if(m_hyperlinkType == START_PROCESS && m_dynamicParam != null)
		{
			Vector results = new Vector();
			StringTokenizer tokenizer = new StringTokenizer(m_dynamicParam,"@",false);
			while(tokenizer.hasMoreTokens())
			{
				String nextPath = tokenizer.nextToken();
				results.add(nextPath);
			}
			return results;
		}
		return null;
	}

	/**
	 * Joins the paths with '@' and puts no separator before the first, so [a.b, c] becomes "a.b@c"
	 * and an empty vector becomes "". The type is not checked. A path that holds '@' reads back as
	 * two paths through getProcessInputPaths.
	 */
	public void setProcessInputPaths(Vector paths)
	{
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		Iterator iter = paths.iterator();
		while(iter.hasNext())
		{
			String path = (String)iter.next();
			if(i != 0)
				buffer.append("@");
			buffer.append(path);
			i++;
		}
		m_dynamicParam = buffer.toString();
	}

	/**
	 * Returns null when the text holds no '#'. With fewer than five pieces the later fields keep
	 * their defaults; for example "2#Proc" gives type 2 and static "Proc", with the dynamic
	 * parameter, target and name left unset.
	 */
	public static HyperlinkInfo fromString(String str)
	{
		int idx = str.indexOf("#");
		if(idx == -1)
			return null;

		HyperlinkInfo info = new HyperlinkInfo();		
		// Empty fields are kept, so an empty parameter reads back as "". Only the static
		// parameter, e.g. a URL with a fragment, and the name hold '#': the first target text
		// from the fourth piece on marks where the target is, the pieces before it beyond the
		// third are joined back into the static parameter and those after the fifth into the
		// name.
		String[] tokens = str.split("#",-1);
		int extra = 0;
		for(int t = 3; t < tokens.length - 1; t++)
		{
			if(tokens[t].equals("default") || tokens[t].equals("new_tab") || tokens[t].equals("popup"))
			{
				extra = t - 3;
				break;
			}
		}
		int i = 0;
		for(int k = 0; k < tokens.length; k++)
		{
			String token = tokens[k];
			if(i == 0)
			{
				// Integer.parseInt throws NumberFormatException when the first piece is not a
				// number.
				info.m_hyperlinkType = Integer.parseInt(token);
			}
			else if(i == 1)
			{
				for(; extra > 0; extra--)
					token += "#" + tokens[++k];
				info.m_staticParam = Utils.fromTokenString(token);
			}
			else if(i == 2)
			{
				info.m_dynamicParam = Utils.fromTokenString(token);
			}
			else if(i == 3)
			{
				// "default" and any unrecognised text both leave TARGET_DEFAULT.
				String theToken = Utils.fromTokenString(token);
				if(theToken != null)
				{
					if(theToken.equals("new_tab"))
						info.m_target = TARGET_NEW_TAB;
					else if(theToken.equals("popup"))
						info.m_target = TARGET_POPUP_WINDOW;
				}
			}
			else if(i == 4)
			{
				// Everything after the target is joined back with '#', so a name that holds '#'
				// survives the round trip.
				while(k + 1 < tokens.length)
					token += "#" + tokens[++k];
				info.m_name = Utils.fromTokenString(token);
			}
			i++;
        }

		return info;
	}

	/**
	 * Registers the names and attribute paths the link uses with the helper, then builds the
	 * function call text. A process, query or document link with a null or empty static parameter
	 * throws, as does an unknown type. A presentation link registers its presentation name only
	 * when it has no dynamic parameter.
	 */
	public JRDesignExpression toJasperExpression(IJasperBuilderHelper jHelper) throws Exception
	{
		String func = null;

		if(m_hyperlinkType == VIEW_PRESENTATION)
		{
			func = URL_VIEW_PRESENTATION_FUNCTION;
			if(m_staticParam != null && m_dynamicParam == null)
				jHelper.registerPresentationName(m_staticParam);
			if(m_dynamicParam != null)
				jHelper.registerAttributePath(m_dynamicParam);
		}
		else if(m_hyperlinkType == EDIT_ENTITY)
		{
			func = URL_EDIT_ENTITY_FUNCTION;
			if(m_dynamicParam != null)
				jHelper.registerAttributePath(m_dynamicParam);
		}
		else if(m_hyperlinkType == START_PROCESS)
		{
			if(m_staticParam == null || m_staticParam.length() == 0)
				throw new Exception("Name of the process to start is not defined in the hyperlink");

			func = URL_START_PROCESS_FUNCTION;
			jHelper.registerProcessName(m_staticParam);
			Collection procInputPaths = getProcessInputPaths();
			if(procInputPaths != null)
			{
				Iterator iter = procInputPaths.iterator();
				while(iter.hasNext())
				{
					String attrPath = (String)iter.next();
					jHelper.registerAttributePath(attrPath);
				}
			}
		}
		else if(m_hyperlinkType == RUN_QUERY)
		{
			if(m_staticParam == null || m_staticParam.length() == 0)
				throw new Exception("Name of the query to run is not defined in the hyperlink");

			func = URL_RUN_QUERY_FUNCTION;
			jHelper.registerQueryName(m_staticParam);
		}
		else if(m_hyperlinkType == VIEW_DOCUMENT)
		{
			if(m_staticParam == null || m_staticParam.length() == 0)
				throw new Exception("Name of the document to view is not defined in the hyperlink");

			func = URL_VIEW_DOCUMENT_FUNCTION;
		}
		else if(m_hyperlinkType == URL)
		{
			func = URL_STATIC_URL_FUNCTION;
		}
		else if(m_hyperlinkType == DELETE_ENTITY)
		{
			func = URL_DELETE_ENTITY_FUNCTION;
			if(m_dynamicParam != null)
				jHelper.registerAttributePath(m_dynamicParam);
		}

		if(func == null)
			throw new Exception("Invalid type of the hyperlink");

		// A null parameter goes into the expression as the word null, matching the toString form.
		String sp = m_staticParam == null ? "null" : m_staticParam;
		String dp = m_dynamicParam == null ? "null" : m_dynamicParam;
		// The target goes in as its number, not the toString name, e.g.
		// URL_RUN_QUERY('Orders','null','0'). A value holding an apostrophe is quoted with
		// backquotes instead.
		String exprText = func + "(" + Utils.addApostrophe(sp, true, false) + "," + Utils.addApostrophe(dp, true, false) + "," + "'" + m_target + "'" + ")";

		// Only the JasperReports expression is kept from the helper's result; its format and name
		// are dropped.
		IJasperBuilderHelper.RDFormattedExpression finalExpr = jHelper.getDesignExpression(exprText,null,null,false);
		return finalExpr.m_jrExpression;
	}

	/**
	 * Returns true if any parameter was rewritten. The rename loops do not break on a match, so
	 * after one rename a later entry whose old name equals the new name also applies, and chained
	 * renames take effect in list order.
	 */
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		boolean changed = false;
		if(m_hyperlinkType == VIEW_PRESENTATION)
		{
			//if dynamic param is defined then you're accessing properties of some attribute,
			//and this attribute makes changes to the oldTemplateOwner
			if(m_staticParam != null && m_dynamicParam == null)
			{
				String templateOwner = helper.getOldTemplateOwner();
				if(templateOwner != null)
				{
					Vector v = new Vector(renamedElements.m_entityPresentations);
					v.addAll(renamedElements.m_groupPresentations);
					Iterator iter = v.iterator();
					while (iter.hasNext())
					{
						RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
						if(re.m_oldName.equals(m_staticParam) && re.m_oldParent != null && re.m_oldParent.equals(templateOwner))
						{
							changed = true;
							m_staticParam = re.m_newName;
						}
					}
				}
			}
		}
		else if(m_hyperlinkType == START_PROCESS)
		{
			if(m_staticParam != null)
			{
				Iterator iter = renamedElements.m_processes.iterator();
				while (iter.hasNext())
				{
					RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
					if(re.m_oldName.equals(m_staticParam))
					{
						changed = true;
						m_staticParam = re.m_newName;
					}
				}
			}

			// changed may already be true from the process rename above. In that case the paths
			// are written back even if none of them changed, and that rewrite drops any empty
			// pieces.
			Collection procInputPaths = getProcessInputPaths();
			if(procInputPaths != null)
			{
				Vector modifiedPaths = new Vector();
				Iterator iter = procInputPaths.iterator();
				while (iter.hasNext())
				{
					String path = (String) iter.next();
					String newPath = helper.checkAttributePath(path,renamedElements);
					if(newPath != null)
					{
						changed = true;
						modifiedPaths.add(newPath);
					}
					else
						modifiedPaths.add(path);
				}
				if(changed)
					setProcessInputPaths(modifiedPaths);
			}
		}
		else if(m_hyperlinkType == RUN_QUERY)
		{
			if(m_staticParam != null)
			{
				Iterator iter = renamedElements.m_queries.iterator();
				while (iter.hasNext())
				{
					RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
					if(re.m_oldName.equals(m_staticParam))
					{
						changed = true;
						m_staticParam = re.m_newName;
					}
				}
			}
		}
		else if(m_hyperlinkType == VIEW_DOCUMENT)
		{
			if(m_staticParam != null)
			{
				Iterator iter = renamedElements.m_docTemplates.iterator();
				while (iter.hasNext())
				{
					RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
					if(re.m_oldName.equals(m_staticParam))
					{
						changed = true;
						m_staticParam = re.m_newName;
					}
				}
			}
		}

		// This runs for every link type after the branches above, so a process link's whole
		// '@'-joined text is also passed to checkTagAfterRename.
		if(m_dynamicParam != null && !m_dynamicParam.equals(THIS_TAG))
		{
			String newAttrName = ModelControllerUtils.checkTagAfterRename(m_dynamicParam,renamedElements,helper);
			if(newAttrName != null)
			{
				changed = true;
				m_dynamicParam = newAttrName;
			}
		}

		return changed;
	}

	/**
	 * Any exception from setting an attribute is ignored, leaving that attribute and the ones
	 * after it unset. The shared m_type must already have been built by a constructor.
	 */
	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(m_type);
		try {
			dob.setAttributeValue(ATTR_TYPE,new Integer(m_hyperlinkType));
			dob.setAttributeValue(ATTR_STATIC_PARAM,m_staticParam);
			dob.setAttributeValue(ATTR_DYNAMIC_PARAM,m_dynamicParam);
			dob.setAttributeValue(ATTR_TARGET,new Integer(m_target));
			dob.setAttributeValue(ATTR_NAME,m_name);
		} catch(Exception e)
		{
		}
		return dob;
	}

	/**
	 * Only the type is required. For the other four attributes, a missing value or an
	 * InvalidParameterException from the lookup gives null, or TARGET_DEFAULT for the target.
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		Integer i = (Integer)(dob.getAttributeValue(ATTR_TYPE));
		if(i == null)
			throw new DataObjectException("Type of the hyperlink is not defined in the data object");

		m_hyperlinkType = i.intValue();

		try {
			this.m_staticParam = (String)(dob.getAttributeValue(ATTR_STATIC_PARAM));
		} catch(InvalidParameterException ipe)
		{
			this.m_staticParam = null;	
		}

		try {
			this.m_dynamicParam = (String)(dob.getAttributeValue(ATTR_DYNAMIC_PARAM));
		} catch(InvalidParameterException ipe)
		{
			this.m_dynamicParam = null;
		}

		try {
			Integer t = (Integer)(dob.getAttributeValue(ATTR_TARGET));
			this.m_target = t == null ? TARGET_DEFAULT : t.intValue();
		} catch(InvalidParameterException ipe)
		{
			this.m_target = TARGET_DEFAULT;
		}

		try {
			this.m_name = (String)(dob.getAttributeValue(ATTR_NAME));
		} catch(InvalidParameterException ipe)
		{
			this.m_name = null;
		}
	}

	public DOType getSDOType()
	{
		return m_type;
	}

	/**
	 * Declares the five attributes in the order asDataObject fills them; failures from
	 * addAttribute are ignored.
	 */
	private void initType()
	{
		m_type = new SDOType("HyperlinkInfo");
		try {
			m_type.addAttribute(ATTR_TYPE,SDOType.INT32);
			m_type.addAttribute(ATTR_STATIC_PARAM,SDOType.STRING);
			m_type.addAttribute(ATTR_DYNAMIC_PARAM,SDOType.STRING);
			m_type.addAttribute(ATTR_TARGET,SDOType.INT32);
			m_type.addAttribute(ATTR_NAME,SDOType.STRING);
		} catch (Exception e) {}
	}

}
