/*
 * Helpers for document engines: loading engine classes by name, collecting or renaming the
 * attribute references inside tag expressions, wrapping tag texts in delimiters, making a working
 * directory, and finding table values among tag values. Tag expressions are parsed through
 * RuleUtils, either as conditional show expressions or as plain tag statements.
 */
package com.quarevan.shared.docengines;

import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTShowActionStatement;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class DocumentEngineUtils {

	/**
	 * Instantiates each named class through its no-argument constructor and keeps only
	 * IDocEngineClient instances; classes that fail to load or construct are skipped silently. A
	 * null array gives null, and an empty one gives an empty Vector.
	 */
	public static Vector getDocEngines(String[] allEngines) {
		if (allEngines == null) return null;
		Vector docEngines = new Vector();
		for (int i = 0; i < allEngines.length; i++) {
			try {
				Class clazz = Class.forName(allEngines[i]);
				Object o = clazz.newInstance();
				if (o instanceof IDocEngineClient) {
					docEngines.add(o);
				}
			} catch (Exception e) {
				// no engine
			}
		}
		return docEngines;
	}

	/**
	 * Conditional expressions contribute the identifiers of both their condition and their
	 * expression; plain ones contribute those of their arithmetic node. Paths go into a HashSet,
	 * so duplicates collapse and the array order is not defined. If no path is found,
	 * setAttributePaths is not called and the template keeps its existing paths. A parse failure
	 * is rethrown naming the expression and the template.
	 */
	public static void setAttributePaths(Vector taggedParams, DataPresentationTemplate tdef) throws Exception {

		HashSet attrPaths = new HashSet();

		Iterator iter = taggedParams.iterator();
		while (iter.hasNext()) {
			String expr = (String) iter.next();
			Vector attrIds = new Vector();
			ASTTagStatement tagStmt = null;

			try {
				if (RuleUtils.isConditionalExpression(expr)) {
					ASTShowActionStatement.ShowExpression typeExpr = RuleUtils.getShowExpression(expr);
					if (typeExpr != null) {
						if (typeExpr.m_condition != null) {
							Collection c = typeExpr.m_condition.getAttributeIdentifiers();
							if (c != null) {
								attrIds.addAll(c);
							}
						}
						tagStmt = typeExpr.m_expression;
					}
				}
				else {
					tagStmt = RuleUtils.getTagStatement(expr);
				}
			} catch (Exception e) {
				throw new Exception("Invalid tag expression " + expr + " in document " + tdef.getName());
			}

			if (tagStmt != null) {
				IArithmeticNode arNode = tagStmt.getArithmeticNode();
				if (arNode != null) {
					Collection c = arNode.getAttributeIdentifiers();
					if (c != null) {
						attrIds.addAll(c);
					}
				}
			}

			if (attrIds.size() > 0) {
				Iterator it = attrIds.iterator();
				while (it.hasNext()) {
					ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) it.next();
					attrPaths.add(attrId.getAttributePath());
				}
			}
		}

		if (attrPaths.size() > 0) {
			String[] results = new String[attrPaths.size()];
			int i = 0;
			Iterator iter1 = attrPaths.iterator();
			while (iter1.hasNext()) {
				results[i] = (String) iter1.next();
				i++;
			}
			tdef.setAttributePaths(results);
		}

	}

	/**
	 * Returns one entry per input in the same order. Each parsed expression is renamed through
	 * renamedElements and helper and printed back, conditional ones by toRuleForm and plain ones
	 * by toFullForm. An expression that fails to parse becomes an empty string, so positions still
	 * line up with the input.
	 */
	public static Vector getModifiedParameters(Vector taggedParams, RenamedElements renamedElements, INodeChangeHelper helper) {

		Vector modified = new Vector(taggedParams.size());

		Iterator iter = taggedParams.iterator();
		while (iter.hasNext()) {
			String tagContents = (String) iter.next();
			if (RuleUtils.isConditionalExpression(tagContents)) {
				ASTShowActionStatement.ShowExpression typeExpr = null;
				try {
					typeExpr = RuleUtils.getShowExpression(tagContents);
				} catch (Exception e) {
          			// should not be here
				} 
				if (typeExpr == null) {
					modified.add("");
				} else {
					if (typeExpr.m_condition != null) {
						typeExpr.m_condition.elementsRenamed(renamedElements, helper);
					}
					typeExpr.m_expression.elementsRenamed(renamedElements, helper);
					modified.add(typeExpr.toRuleForm());
				}
			}
			else {
				ASTTagStatement tagStmt = null;
				try {
					tagStmt = RuleUtils.getTagStatement(tagContents);
				} catch (Exception e) {
          			// should not be here
				}
				if (tagStmt == null) {
					modified.add("");
				}
				else {
					tagStmt.elementsRenamed(renamedElements, helper);
					modified.add(tagStmt.toFullForm());
				}
			}
		}

		return modified;
	}

	/**
	 * For example, elements a and b with tags [ and ] give [a] and [b].
	 */
	public static Vector appendTags(Vector elements, String startingTag, String endingTag) {
		Vector results = new Vector(elements.size());
		Iterator iter = elements.iterator();
		while (iter.hasNext()) {
			String elem = (String) iter.next();
			results.add(startingTag + elem + endingTag);
		}
		return results;
	}

	
	/**
	 * Names the folder after the current time to the millisecond, under
	 * FileUtils.getTempDirectory. mkdir fails, and an exception follows, if the folder already
	 * exists or the temp directory is missing. The MMM month name follows the default locale.
	 */
	public static String createDocumentDirectory() throws Exception {
        String tempDir = FileUtils.getTempDirectory();
        Date d = new Date();
        String dateStr = (new SimpleDateFormat("ddMMMyyyy HH-mm-ss-SSS")).format(d);
        String docDir = tempDir + "/" + "DOCS_" + dateStr;
        File f = new File(docDir);
        if (!f.mkdir()) {
        	throw new Exception("Unable to create directory " + docDir);
        }
        return docDir;
	}

	/**
	 * Scans from startIdx and returns the first Vector found, looking inside
	 * MSWordEngineClient.WordTagValue wrappers, or null if there is none. A startIdx at or past
	 * the size returns null at once.
	 */
	public static Vector getTableValues(Vector tagValues, int startIdx) {
    	int sz = tagValues.size();
    	for (int i = startIdx; i < sz; i++) {
    		Object o = tagValues.get(i);
    		if (o instanceof MSWordEngineClient.WordTagValue) {
    			o = ((MSWordEngineClient.WordTagValue) o).m_tagValue;
    		}
    		if (o instanceof Vector) return (Vector) o;
    	}
    	return null;
    }

}
