/*
 * Represents a rule action that changes an entity attribute in one of four modes: plain
 * assignment, increase or reduce by an amount, import a file as a document, or rename a document.
 * The node keeps the modified attribute and the value expression as its two children, and
 * getAttributeIdentifier and getExpression find the ASTModifiedAttribute at either position.
 * validate checks the action against a domain version, and the pattern methods report which facts
 * the action reads. calculate picks a path from the mode fields; increase or reduce is applied to
 * each matching fact, and several results are gathered in a MultiValue keyed by fact id.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Represents a modify action in a business rule, for example,
 * Quantity = Quantity*0.8 
 * Name = "ABC"
 */
public class ASTModifyActionStatement extends SimpleNode implements IActionNode
{
    /**
     * The function name is compared with these constants ignoring case; any other non-null name
     * takes the reduce branch in getIncrAttrValue and toTableForm.
     */
    public static final String INCREASE_BY = "INCREASE";
    public static final String REDUCE_BY = "REDUCE";

    /**
     * When non-null, this takes precedence over both document flags in toFullForm and calculate.
     */
    public String m_incrFuncName;
    /**
     * No constructor sets this or m_renameDocument; they are assigned directly through the public
     * fields.
     */
    public boolean m_importDocument;
    public boolean m_renameDocument;

    public ASTModifyActionStatement(int id) {super(id);}

    public ASTModifyActionStatement(RuleParser p, int id) {super(p, id);}

    /**
     * Child 0 holds the modified attribute and child 1 the value expression.
     */
    public ASTModifyActionStatement(ASTModifiedAttribute attrId, Node arNode, int id)
    {
        super(id);
        jjtAddChild(attrId, 0);
        jjtAddChild(arNode, 1);
    }

    /**
     * Same child layout as the two-child constructor, with an increase or reduce function name as
     * well.
     */
    public ASTModifyActionStatement(
        ASTModifiedAttribute attrId, String incrFuncName, Node arNode, int id)
    {
        super(id);
        jjtAddChild(attrId, 0);
        jjtAddChild(arNode, 1);
        m_incrFuncName = incrFuncName;
    }

    /**
     * The three mode fields are copied here in addition to copyMembers, so a new field added to
     * this class must also be copied here or copies will lose it.
     */
    public Node deepCopy()
    {
        ASTModifyActionStatement copyNode = new ASTModifyActionStatement(parser, id);
        copyMembers(copyNode);
        copyNode.m_incrFuncName = m_incrFuncName;
        copyNode.m_importDocument = m_importDocument;
        copyNode.m_renameDocument = m_renameDocument;
        return copyNode;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ASTModifyActionStatement)) return false;
        ASTModifyActionStatement that = (ASTModifyActionStatement) o;

        // Null-safe name check: a null name matches only a null name, and a non-null name matches
        // ignoring case, so "increase" equals "INCREASE".
        if (m_incrFuncName == null && that.m_incrFuncName != null ||
            m_incrFuncName != null && !m_incrFuncName.equalsIgnoreCase(that.m_incrFuncName))
            return false;

        // Both children and both document flags must match as well as the function name.
        if (getAttributeIdentifier().equals(that.getAttributeIdentifier()) &&
            getExpression().equals(that.getExpression()) &&
            m_importDocument == that.m_importDocument &&
            m_renameDocument == that.m_renameDocument
        )
            return true;
        else return false;
    }

    /**
     * Return the function name
     * @return one of the strings
     *  com.quarevan.shared.ruleparser.ASTModifyActionStatement.INCREASE_BY
     * or
     *  com.quarevan.shared.ruleparser.ASTModifyActionStatement.REDUCE_BY
     * or null if none;
     */
    public String getIncrementalFunction() {return m_incrFuncName;}
    
    /**
     * Get expression of this assignment
     */
    public IArithmeticNode getExpression()
    {
        // Child 0 is held in right and child 1 in left; whichever one is the ASTModifiedAttribute,
        // the other is returned if it is an arithmetic node.
        Node right = jjtGetChild(0);
        Node left = jjtGetChild(1);
        if (right instanceof ASTModifiedAttribute)
        {
            if (left instanceof IArithmeticNode)
                return (IArithmeticNode) left;
        }

        else if (left instanceof ASTModifiedAttribute && right instanceof IArithmeticNode)
            return (IArithmeticNode) right;

        // Null means neither child is a modified attribute or the other child is not arithmetic;
        // calculate turns this into a ParseException.
        return null;
    }

    /**
     * Validate a modify action expression.
     */
    public void validate(IDomainVersion domainVersion) throws IntegrityException
    {
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        String attrPath = attrId.getAttributePath();
        // The path must be qualified by an owner, so "Order.Quantity" passes while "Quantity" is
        // rejected.
        if (attrPath.indexOf(".") == -1)
            throw new IntegrityException("Invalid specification of the attribute to modify in action " +
                toFullForm());

        // Skip further checks if the attribute cannot be resolved
        EntityAttribute ea = attrId.getEntityAttribute();
        // An unresolved attribute ends validation without error, so the checks below can rely on
        // ea.
        if (ea == null)
            return;

        // Semantic check
        if (m_incrFuncName != null)                // Increase or reduce by
        {
            // Increase and reduce need an attribute whose type adds and subtracts, so a String
            // attribute is rejected here.
            String type = BaseTypeConverter.getName(ea);
            if (!type.equals("Number") && !type.equals("Date") && !type.equals("Timestamp") &&
                    !type.equals("Duration"))
                throw new IntegrityException("Attribute " + attrPath + " in action " +
                    toFullForm() + " has invalid type.");
        }

        else
        {
            IArithmeticNode expr = getExpression();         
            // Only literal values are checked against choice lists; computed expressions are not
            // known until rules run.
            if (expr instanceof ASTLiteral)        // Choices Validation
            {
                Object value = ((ASTLiteral) expr).getValue();           
                // Null and UndefinedValue literals are not checked against choices.
                if (value != null && !(value instanceof UndefinedValue))
                    validateChoices(value, attrId, domainVersion);      
            }
        }                                                               
    }

    /**
     * Get identifier of the modified attribute.
     */
    public ASTAttributeIdentifier getAttributeIdentifier()
    {
        // Uses the same either-position lookup as getExpression.
        Node right = jjtGetChild(0);
        Node left = jjtGetChild(1);
        if (right instanceof ASTModifiedAttribute)        
            return ((ASTModifiedAttribute) right).getAttributeIdentifier();

        if (left instanceof ASTModifiedAttribute)
            return ((ASTModifiedAttribute) left).getAttributeIdentifier();

        return null;
    }

    /**
     * Get attribute identifiers used in this action. Including attributes (facts)
     * that are modified.
     */
    public Collection getAttributeIdentifiers()
    {
        Vector results = new Vector();
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        if (attrId != null)
            results.add(attrId);

        IArithmeticNode node = getExpression();
        // A missing expression makes the whole result null, even when the attribute itself was
        // found.
        if (node == null)
            return null;      // Error

        Collection c = node.getAttributeIdentifiers();
        if (c != null)
            results.addAll(c);
        // An empty result is reported as null, not as an empty collection.
        return results.size() > 0 ? results : null;
    }

    /**
     * Get fact patterns that this action will depend upon. This set
     * includes the fact pattern for the modified attribute itself when its
     * value is used by an increase or reduce function.  This set also
     * includes the pattern for the owner of the modified attribute.
     */
    public HashSet getFactPatternsForCalcs(INodeHelper helper)
    {
        IArithmeticNode expr = getExpression();
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        if (expr == null || attrId == null)
            return null;

        HashSet results = new HashSet();

        // Pattern for the modified attribute itself
        AttributeFactPattern afp = attrId.getAttributeFactPattern();
        // The owner pattern is added whenever the attribute pattern resolves, whatever the mode.
        if (afp != null)
        {
            // A plain assignment does not read the old value, so the attribute's own pattern is
            // needed only for increase or reduce.
            if (m_incrFuncName != null)         // Such as increase by or reduce by
                results.add(afp);        // Need value of the attribute to calculate

            // Pattern for owner
            results.add(afp.createAttrOwnerPattern());
        }

        // Patterns for non-subject attributes used in calculation
        HashSet set = expr.getRequiredFactPatterns(helper);
        // Adding to a HashSet drops duplicates, so a pattern that the expression also needs
        // appears once.
        if (set != null)
            results.addAll(set);

        return results;
    }

    /**
     * Get all fact patterns that the operands needed to calculate this action
     * will depend on, excluding the pattern of the modified attribute.
     * This set does not contain patterns of other owners of the subject attribute.
     */
    public HashSet getDependentFactPatterns(INodeHelper helper)
    {
        // Make sure source expression exists
        IArithmeticNode expr = getExpression();
        // With no expression there is nothing to depend on, so null is returned.
        if (expr == null)
            return null;

        // Get all patterns on which the expression depends on.
        String modifiedAttrPath = getAttributeIdentifier().getAttributePath();
        HashSet patterns = expr.getRequiredFactPatterns(helper);
        if (patterns != null)
        {
            for (Iterator iter = patterns.iterator(); iter.hasNext();)
            {
                IFactPattern pattern = (IFactPattern) iter.next();

                // Only the first pattern whose path equals the modified path is removed before the
                // loop stops; for Quantity = Quantity*0.8 the Quantity pattern is dropped and the
                // others stay.
                if (pattern instanceof AttributeFactPattern &&
                    ((AttributeFactPattern) pattern).getAttributePath().equals(modifiedAttrPath))
                {
                    iter.remove();
                    break;
                }
            }
        }
        return patterns;
    }

    /**
     * Get set of fact patterns required for calculation of the expression for this assignment.
     * This set of patterns does not need to include patterns of the attribute being assigned
     * and its new owners.
     */
    public HashSet getModifyExpressionPatterns(INodeHelper helper)
    {
        IArithmeticNode expr = getExpression();
        if (expr == null)
            return null;

        HashSet set = expr.getRequiredFactPatterns(helper);
        // A plain assignment needs only what the expression reads.
        if (m_incrFuncName == null)
            return set;

        // Increase by or Reduce by, add potential attribute Id, not owner specific
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        // Increase or reduce also reads the current value, so the attribute's own patterns are
        // added.
        HashSet s = attrId.getRequiredFactPatterns(helper);
        // If the expression needs no patterns, the attribute's patterns are the whole result.
        if (set != null)
        {
            set.addAll(s);
        }
        else
            set = s;

        return set;
    }

    // Implement TreeNode interfaces
    public String toFullForm()
    {
        IArithmeticNode expr = getExpression();
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        // Either part missing makes the text form null.
        if (expr == null || attrId == null)
            return null;

        StringBuffer buffer = new StringBuffer();
        // Precedence is increase/reduce, then import, then rename, then plain; with "INCREASE" the
        // text is the name, the attribute's full form, " BY ", and the expression's full form.
        if (m_incrFuncName != null)            // Such as increase by or reduce by
        {
            buffer.append(m_incrFuncName);
            buffer.append(" ");
            buffer.append(attrId.toFullForm());
            buffer.append(" BY ");
            buffer.append(expr.toFullForm());
            return buffer.toString();
        }

        else if (m_importDocument)
        {
            buffer.append("IMPORT DOCUMENT ");
            buffer.append(attrId.toFullForm());
            buffer.append(" FROM ");
            buffer.append(expr.toFullForm());
            return buffer.toString();
        }

        else if (m_renameDocument)
        {
            buffer.append("RENAME DOCUMENT ");
            buffer.append(attrId.toFullForm());
            buffer.append(" TO ");
            buffer.append(expr.toFullForm());
            return buffer.toString();
        }

        buffer.append(attrId.toFullForm());
        buffer.append("=");
        buffer.append(expr.toFullForm());
        return buffer.toString();
    }

    // Implement TreeNode interface
    public TableForm toTableForm()
    {
        IArithmeticNode expr = getExpression();
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        if (expr == null || attrId == null)
            return null;

        // Document actions have no attribute column, so their full text fills one cell.
        if (m_importDocument || m_renameDocument)
            return new TableForm(null, toFullForm());

        // Increase by or reduce by
        String cellStr = null;
        if (m_incrFuncName != null)
        {
            StringBuffer buffer = new StringBuffer();
            // A percent amount is shown with a sign, "+" for increase and "-" otherwise; any other
            // amount gets the "INCREASE BY " or "REDUCE BY " wording.
            if (expr instanceof ASTPercentExpression)
            {
                if (m_incrFuncName.equalsIgnoreCase(INCREASE_BY))
                    buffer.append("+");
                else
                    buffer.append("-");
            }

            else if (m_incrFuncName.equalsIgnoreCase(INCREASE_BY))
                buffer.append("INCREASE BY ");
            else
                buffer.append("REDUCE BY ");

            buffer.append(expr.toTableForm());
            cellStr = buffer.toString();
        }
        else
            cellStr = expr.toTableForm();
        // The attribute heads the column and cellStr fills the cell.
        return new TableForm(attrId, cellStr);
    }

    /**
     * Calculate this action using values of the given facts.
     */
    public Object calculate(FactsTuple facts, StringBuffer logBuffer, INodeHelper helper)
        throws ParseException
    {
        IArithmeticNode arNode = getExpression();
        if (arNode == null)
            throw new ParseException("Expression not defined for modify action " + toFullForm());

        // Only increase/reduce and import take special paths; a rename action, like a plain
        // assignment, returns the expression's value.
        if (m_incrFuncName != null)
            return calculateIncreaseReduce(arNode, facts, logBuffer, helper);
        else if (m_importDocument)
            return importDocument(arNode, facts, helper);
        else
            return arNode.calculate(facts, logBuffer, helper);
    }

    public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
    {
        boolean changed = false;
        // Separate ifs rather than || make sure the attribute identifier is visited even when the
        // expression already reported a change.
        if (getExpression().elementsRenamed(renamedElements, helper))
            changed = true;
        if (getAttributeIdentifier().elementsRenamed(renamedElements, helper))
            changed = true;

        return changed;
    }

    public boolean isImportDocument() {return m_importDocument;}
    public boolean isRenameDocument() {return m_renameDocument;}

    /**
     * Calculate increment by or reduce by.
     */
   private Object calculateIncreaseReduce(
        IArithmeticNode arNode, FactsTuple facts, StringBuffer logBuffer, INodeHelper helper)
        throws ParseException
    {
        // With no facts nothing can be read, so the result is null rather than an error.
        if (facts == null)
            return null;

        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        if (attrId == null)
            throw new ParseException("Attribute not defined for modify action " + toFullForm());

        // The amount is computed once and applied to every matching fact.
        Object incrValue = arNode.calculate(facts, logBuffer, helper);
        if (incrValue == null)
            return null;

        // Find the fact pattern
        AttributeFactPattern afp = attrId.getAttributeFactPattern();
        // The pattern is filled in by semantic analysis, which must run before calculation.
        if (afp == null)
            throw new ParseException("Semantic analysis for the attribute " + attrId.getAttributePath() +
                " has not been performed.");

        // Find match for the fact pattern by looking up returned fact tuple
        Collection incrFacts = facts.getFacts(afp);
        // No matching fact means there is no current value to change, so the result is null.
        if (incrFacts == null || incrFacts.size() == 0)
            return null;

        // Increase/Reduce by a single fact
        int sz = incrFacts.size();
        // A single match returns the new value itself, not a MultiValue.
        if (sz == 1)
        {
            Fact fact = (Fact) incrFacts.iterator().next();
            return getIncrAttrValue(arNode, fact, incrValue);
        }

        // Increase/Reduce by multiple facts
        MultiValue iv = new MultiValue();
        for (Iterator iter = incrFacts.iterator(); iter.hasNext();)
        {
            Fact f = (Fact) iter.next();
            iv.add(f.getParamValue(), getIncrAttrValue(arNode, f, incrValue));
        }

        return iv;
    }

    private Object getIncrAttrValue(IArithmeticNode arNode, Fact fact, Object incrValue)
    {
        Object attrValue = fact.getValue();

        Object exprValue = incrValue;
        // A percent amount is scaled by the current value; with a value of 200 and a percent node
        // that evaluates to 0.1, the amount is 20, so increase gives 220; a plain amount of 10
        // gives 210.
        if (arNode instanceof ASTPercentExpression)
            exprValue = TypeUtils.multiply(attrValue, incrValue);

        // Any name other than INCREASE, ignoring case, subtracts.
        return m_incrFuncName.equalsIgnoreCase(INCREASE_BY) ?
            TypeUtils.add(attrValue, exprValue) :
            TypeUtils.subtract(attrValue, exprValue);
    }

    /**
     * Import a specified file into a document data object.
     * @return data object representing the file.
     */
    private Object importDocument(IArithmeticNode fileNode, FactsTuple facts, INodeHelper helper)
        throws ParseException
    {
        // A null log buffer is passed, so the path evaluation is not logged.
        Object o = fileNode.calculate(facts, null, helper);
        // The expression must evaluate to a String path; any other value is an error.
        if (!(o instanceof String))
            throw new ParseException("Invalid expression for file in action " + toFullForm());

        String filePath = (String) o;
        try
        {
            DataObject dob = readFileIntoDob(new File(filePath));
            // The document is returned as a one-element array.
            return new DataObject[] {dob};
        }
        catch (Exception e)
        {
            // Every failure, including a missing file, becomes a ParseException that carries only
            // the cause's message.
            throw new ParseException("Unable to import document in action " +
                toFullForm() + " due to system error " + e.getMessage());
        }
    }

    /**
     * Validate assigned value given a list of value choices associated with the attribute.
     */
    private void validateChoices(Object value, ASTAttributeIdentifier attrId,
        IDomainVersion domainVersion) throws IntegrityException
    {
        AttributeFactPattern afp = attrId.getAttributeFactPattern();
        // Each missing piece below ends the check quietly, so a value is rejected only when a real
        // choice list lacks it.
        if (afp == null)
            return;

        String attrName = afp.getAttributeName();
        if (attrName == null)
            return;

        // The owner entity is found from the pattern's parameter key.
        String ownerName = new DomainVersionHelper(domainVersion).getOwnerName(afp.getParameterKey());
        if (domainVersion.getEntityDefinition(ownerName) == null)
            return;

        // Choice lists come from the owner's after-entity-modified rules.
        RuleCollection rc = domainVersion.getRuleCollection(new BusinessRuleKey(
            EventType.EVENT_AFTER_ENTITY_MODIFIED, ownerName));
        if (rc == null)
            return;

        // Find the dynamicly generated rule with specified have conditions for the owner
        String path = ownerName + "." + attrName;
        for (Iterator iter = rc.getAllElements().iterator(); iter.hasNext();)
        {
            Rule rule = (Rule) iter.next();
            if (!rule.isAutoGenerated())
                continue;

            // Validate the value
            RuleUtils.ChoiceListResult cResult = RuleUtils.getChoiceList(rule, path, null, null);
            // Rules with no choice list for this path are skipped.
            if (cResult == null)
                continue;
            boolean found = false;
            for (RuleUtils.RuleValue rv : cResult.m_choices)
            {
                // The value is compared with each choice's display form using "=".
                if (TypeUtils.compare(value, rv.displayForm, "="))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                throw new IntegrityException("Value " + value.toString() + " is not found in" +
                    " choices of the attribute " + attrId.toFullForm() + " in action " + toFullForm());
        }
    }

    public static DataObject readFileIntoDob(File file) throws Exception
    {
        String filePath = file.getPath();
        // Checking first gives a clear not-found message before the read.
        if (!file.exists())
            throw new Exception("File " + filePath + " is not found");
        // The whole file is read into memory as one byte array.
        byte[] fileData = FileUtils.readFile(filePath);

        // Create a document instance as value of the attribute
        DataObject dob = new SimpleDataObject(EntityAttributeType.DOCUMENT_TYPE);
        // DOCTYPE takes the file name, including any extension, and DOCDATA takes the raw bytes.
        dob.setAttributeValue("DOCTYPE", file.getName());
        dob.setAttributeValue("DOCDATA", fileData);
        return dob;
    }

    /**
     * Holds one increase/reduce result per fact, keyed by the single id of the fact's parameter
     * value.
     */
    public static class MultiValue
    {
        private Hashtable m_table = new Hashtable();

        public void add(ObjectFactParamValue pv, Object value)
        {
            // Null parameters and null results are not stored.
            if (pv == null || value == null)
                return;
            Collection ids = pv.getIds();
            // A parameter with no id or with several ids cannot key one fact, so it is skipped.
            if (ids == null || ids.size() != 1)
                return;

            // A later value for the same id replaces the earlier one.
            m_table.put(ids.iterator().next(), value);
        }

        public Object getValue(long id)
        {
            // The id is boxed as a Long, so only keys equal to a Long of the same value are found;
            // a missing id returns null.
            return m_table.get(new Long(id));
        }
    }
}
