/*
 * Represents a dotted attribute reference as an arithmetic node whose children are ASTId nodes,
 * one per path segment, and rebuilds the path text from those children on each request. A
 * WSContextInfo prefix on the first segment is either stripped or kept, depending on the caller.
 * Renaming and setAttributePath rewrite the child names in place, but only when the new segment
 * count matches the current one. Semantic analysis must set the fact pattern, and optionally the
 * EntityAttribute, before calculate is called. calculate reads a fact's value from a tuple and
 * expands any <<...>> tags in string values by evaluating the embedded expressions against further
 * facts fetched through the helper.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;

public class ASTAttributeIdentifier extends SimpleNode implements IArithmeticNode
{
  /**
   * Set by semantic analysis. While it is null, calculate throws and getRequiredFactPatterns
   * returns null.
   */
  protected AttributeFactPattern m_attrFactPattern;
  /**
   * Domain metadata for the attribute. When it is null, getTypeClass reports String and the log
   * line is written without a format.
   */
  protected EntityAttribute      m_attribute;
  
  public ASTAttributeIdentifier(int id) 
  {
    super(id);
  }

  public ASTAttributeIdentifier(RuleParser p, int id) 
  {
    super(p, id);
  }
  
  public ASTAttributeIdentifier(TableCellParser p, int id) 
  {
    super(p, id);
  }
  
  /**
   * Compares only the stripped paths, so two identifiers that differ only in the first-segment
   * prefix, fact pattern or attribute are equal.
   */
  public boolean equals(Object o)
  {
    if ( !(o instanceof ASTAttributeIdentifier) )
      return false;

    ASTAttributeIdentifier that = (ASTAttributeIdentifier)o;
    
    return this.getAttributePath().equals(that.getAttributePath());
  }
  
  /**
   * Builds the children from the pattern's parameter key path names followed by the attribute
   * name. For example, path names [Order, Customer] with attribute Name give three children Order,
   * Customer and Name. Either part may be null and is then skipped.
   */
  public ASTAttributeIdentifier(int id, AttributeFactPattern afp)
  {
    super(id);
    m_attrFactPattern = afp;
    ObjectFactParamKey pKey = afp.getParameterKey();
    Collection pathNames = pKey.getPathNames();
    Vector names = new Vector();
    if ( pathNames != null )
      names.addAll(pathNames);
    String attrName = afp.getAttributeName();
    if ( attrName != null )
      names.add(attrName);
    int i=0;
    for (Iterator iter = names.iterator(); iter.hasNext(); )
    {
      String name = (String)iter.next();
      // The running index keeps the children in the same order as the names, which
      // getAttributePath relies on.
      this.jjtAddChild(new ASTId(0, name), i++);
    }
  }
  
  public ASTAttributeIdentifier(int id, String attrPath)
  {
    super(id);
    // Empty tokens are dropped, so "a..b" gives two children. No fact pattern is set here, so
    // semantic analysis is still needed before calculate.
    StringTokenizer tokenizer = new StringTokenizer(attrPath, ".", false);
    int i = 0;
    while ( tokenizer.hasMoreTokens() )
    {
      String token = tokenizer.nextToken();
      ASTId idNode = new ASTId(0, token);
      this.jjtAddChild(idNode, i++);
    }
  }
  
  public Node deepCopy()
  {
    // copyMembers copies the children; the fact pattern and attribute objects are then shared with
    // the copy through the setters rather than rebuilt.
    ASTAttributeIdentifier copyNode = new ASTAttributeIdentifier(parser, id);
    copyMembers(copyNode);
    copyNode.setAttributeFactPattern(m_attrFactPattern);
    copyNode.setEntityAttribute(m_attribute);
    return copyNode;
  }

  /**
   * Returns a one-element set holding the resolved pattern, or null before resolution.
   */
  public HashSet getRequiredFactPatterns(INodeHelper helper)
  {
    if ( m_attrFactPattern != null )
    {
      HashSet v = new HashSet();
      v.add(m_attrFactPattern);
      return v;
    }
    return null;
  }
  
  
  public AttributeFactPattern getAttributeFactPattern()
  {
    return m_attrFactPattern;
  }
  
  public void setAttributeFactPattern(AttributeFactPattern factPattern)
  {
    m_attrFactPattern = factPattern;
  }
  
  public EntityAttribute getEntityAttribute()
  {
    return m_attribute;
  }
  
  public void setEntityAttribute(EntityAttribute attr)
  {
    m_attribute = attr;
  }
  
  public String getAttributePath()
  {
    return getAttributePath(true);
  }
  
  public String getAttributePathWithPrefix()
  {
    return getAttributePath(false);
  }
  
  public boolean pathHasPrefix()
  {
    // Uses the unstripped path, because the stripped one would never carry a prefix.
    String prefix = WSContextInfo.getPrefix(getAttributePathWithPrefix());
    if ( prefix != null )
      return true;
    return false;
  }
  
  /**
   * Renames the segments in place and silently does nothing when the token count differs; for
   * example, "A.B.C" on a two-child node leaves it unchanged.
   */
  public void setAttributePath(String path)
  {
    int numChildren = this.jjtGetNumChildren();
    StringTokenizer tokenizer = new StringTokenizer(path, ".", false);
    if ( tokenizer.countTokens() != numChildren )
      return;
    
    int i = 0;
    while ( tokenizer.hasMoreTokens() )
    {
      String token = tokenizer.nextToken();
      ASTId idNode = (ASTId)this.jjtGetChild(i++);
      idNode.name = token;
    }
  }
  
  public void changeAttributePath(String path)
  {
    StringTokenizer tokenizer = new StringTokenizer(path, ".", false);
    // Unlike setAttributePath, this discards every child and rebuilds them, so the segment count
    // may change. The fact pattern and attribute are left as they are and may no longer match the
    // new path.
    children = null;
    int i = 0;
    while ( tokenizer.hasMoreTokens() )
    {
      String token = tokenizer.nextToken();
      ASTId idNode = new ASTId(0, token);
      this.jjtAddChild(idNode, i++);
    }
  }
  
  public Object calculate(FactsTuple tuple,
                          StringBuffer logBuffer, 
                          INodeHelper helper)
    throws ParseException
  {
    // A null tuple, or a pattern with no facts in it, gives null rather than an error.
    if ( tuple == null )
      return null;
    
    if ( m_attrFactPattern == null )
      throw new ParseException("Semantic analysis for the attribute " + this.getAttributePath() + " has not been performed.");

    Collection facts = tuple.getFacts(m_attrFactPattern);
    if ( facts == null || facts.size() == 0 )
      return null;

    Fact fact = null;
    // With several matching facts, the helper may choose one. If there is no helper, or it returns
    // null, the first fact from the iterator is used.
    if ( facts.size() > 1 && helper != null )
      fact = helper.resolveMultipleAttributeFacts(facts);
    if ( fact == null )
      fact = (Fact)facts.iterator().next();
    
    Object value = fact.getValue();
    if ( value instanceof String )
    {
      String s = (String)value;
      String startTag = null;
      String endTag = null;
      // The plain << form is checked first, so a string holding both forms is parsed with << and
      // >> only.
      if ( s.indexOf("<<") >= 0 )
      {
        startTag = "<<";
        endTag = ">>";
      }
      else
        if ( s.indexOf("&lt;&lt;") >= 0 )
        {
          startTag = "&lt;&lt;";
          endTag = "&gt;&gt;";
        }
      if ( startTag != null && endTag != null )
      {
        // This is a tagged string, so need to resolve the tags.
        Vector tagExpr = ASTLiteral.determineTagLiterals(s, startTag, endTag);
        if ( tagExpr != null )
          value = calculateTaggedString(s, tagExpr, startTag, endTag, logBuffer, helper);
      }
    }
    if ( logBuffer != null )
    {
      // Identity values log through their own format; other values go through Utils with the
      // attribute's format, if one is known.
      if ( value instanceof EntityIdAndName )
      {
        logBuffer.append(((EntityIdAndName)value).toLogString());
      }
      else
        logBuffer.append(Utils.logAttributeValue(m_attrFactPattern.getAttributeName(), value,
                                                 m_attribute == null ? null : m_attribute.getFormat()));
    }
    return value;
  }
  
  public Collection getAttributeIdentifiers()
  {
    Vector results = new Vector(1);
    results.add(this);
    return results;
  }

  public String toString()
  { 
    return getAttributePath();
  }
  
  public Class getTypeClass(INodeHelper helper)
  {
    if ( m_attribute == null )
      return String.class;
    
    DOType type = m_attribute.getType();
    // A non-primitive DOType maps to an array of DataObject; primitive types use the attribute's
    // own class.
    if ( !type.isPrimitive() )
      return DataObject[].class;
    return m_attribute.classForType();
  }
  
  public String toTableForm() { return toFullForm(); }
  public String toFullForm() { return getAttributePathWithPrefix(); }
  public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
  { 
    return sqlHelper.getAttributeAlias(this);
  }

  public String toLDAP(ILDAPBuilderHelper helper) throws Exception {
    return helper.getAttributeAlias(this);
  }
  
  public String toJavaScriptString()
  {
    String path = getAttributePath();
    String objName = Utils.getObjectName(path);
    // Only the Screen width, height and orientation, matched case-insensitively, have a JavaScript
    // mapping; every other path returns null.
    if ( objName.equalsIgnoreCase("Screen") )
    {
      // Screen properties have special mapping.
      String attrName = Utils.getAttributeName(path);
      if ( attrName.equalsIgnoreCase("Width") )
        return "width";
      else
        if ( attrName.equalsIgnoreCase("Height") )
          return "height";
        else
          if ( attrName.equalsIgnoreCase("Orientation") )
            return "Screen.Orientation";
    }
    return null;
  }

  public Collection getChildArithmeticNodes()
  {
    return null;
  }
  
  public Collection getChildPredicates()
  {
    return null;
  }
  
  public void validate(IDomainVersion domainVersion) throws IntegrityException
  {
    // No validation
  }
  
  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    // The helper is given the stripped path and returns null when nothing was renamed.
    String newPath = helper.checkAttributePath(this.getAttributePath(), renamedElements);
    if ( newPath != null )
    {
      // Replace path, maintaining the prefix, if applicable:
      String prefix = WSContextInfo.getPrefix(this.getAttributePath(false));
      if ( prefix != null )
        newPath = prefix + newPath;
      StringTokenizer tokenizer = new StringTokenizer(newPath, ".", false);
      int numChildren = this.jjtGetNumChildren();
      if ( tokenizer.countTokens() != numChildren )
        return false;
      int i = 0;
      while ( tokenizer.hasMoreTokens() )
      {
        String token = tokenizer.nextToken();
        ASTId idNode = (ASTId)this.jjtGetChild(i);
        idNode.name = token;
        i++;
      }
      return true;
    }
    return false;
  }
  
  
  // Private methods:
  
  private String getAttributePath(boolean stripPrefix)
  {
    StringBuffer path = new StringBuffer();
    int numChildren = this.jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      ASTId idNode = (ASTId)this.jjtGetChild(i);
      // Only the first segment can carry a prefix, so only child 0 is passed through stripPrefix.
      path.append(( i == 0 && stripPrefix ) ? 
                    WSContextInfo.stripPrefix(idNode.name) : idNode.name);
      if ( i != numChildren - 1 )
        path.append(".");
    }
    return path.toString();
  }
  
  private Object calculateTaggedString(String strValue,
                                       Vector tagExpressions,
                                       String startingTag,
                                       String endingTag,
                                       StringBuffer logBuffer,
                                       INodeHelper helper)
    throws ParseException
  {
    // Retrieve the facts that are required by the expressions:
    IDomainVersion domainVersion = helper == null ? null : helper.getDomainVersion();
    if ( domainVersion == null )
      return strValue;
    HashSet reqPatterns = new HashSet();
    for (Iterator iter = tagExpressions.iterator(); iter.hasNext(); )
    {
      ASTShowActionStatement.ShowExpression expr = (ASTShowActionStatement.ShowExpression)iter.next();
      if ( expr.m_condition != null )
      {
        Collection condAttrIds = expr.m_condition.getAttributeIdentifiers();
        if ( condAttrIds != null && condAttrIds.size() > 0 )
        {
          try
          {
            // Identifiers inside the tag come from a freshly parsed expression, so they must be
            // resolved here before getRequiredFactPatterns can return their patterns.
            SemanticRuleAnalysis.resolveAttributeIdentifiers(condAttrIds, null, domainVersion, null);
          }
          catch (Exception e)
          {
            System.err.println("Unable to resolve attributes when evaluating condition " + expr.m_condition.toFullForm());
            return null;
          }
        }
        HashSet s = expr.m_condition.getRequiredFactPatterns(helper);
        if ( s != null )
          reqPatterns.addAll(s);
      }
      
      IArithmeticNode node = expr.m_expression.getArithmeticNode();
      if ( node == null )
        continue;
      
      // Resolve the attribute identifiers for the node:
      Collection attrIds = node.getAttributeIdentifiers();
      if ( attrIds != null && attrIds.size() > 0 )
      {
        // Need to resolve the attributes using the domain model:
        try
        {
          SemanticRuleAnalysis.resolveAttributeIdentifiers(attrIds, 
                                                           null,
                                                           domainVersion,
                                                           null);
        }
        catch (Exception e)
        {
          System.err.println("Unable to resolve attributes when calculating expression " + node.toFullForm());
          return null;
        }
      }
      HashSet s = node.getRequiredFactPatterns(helper);
      if ( s != null )
        reqPatterns.addAll(s);
    }

    // Passing one combined set means every tag is evaluated against the same tuple.
    FactsTuple tuple = helper.getFacts(reqPatterns);
    if ( tuple == null )
      return strValue;

    // Holds one entry per tag expression, in order, so that replaceParameters can substitute them
    // by position.
    Vector tagValues = new Vector(tagExpressions.size());
    for (Iterator iter = tagExpressions.iterator(); iter.hasNext(); )
    {
      ASTShowActionStatement.ShowExpression expr = (ASTShowActionStatement.ShowExpression)iter.next();
      
      ASTTagStatement stmt = null;
      if ( expr.m_condition != null )
      {
        // The tag statement has a condition, which must be evaluated first:
        if ( !expr.m_condition.evaluate(tuple, logBuffer, helper ) )
        {
          // A false condition replaces its tag with an empty string.
          tagValues.add("");
          continue;
        }
        else
          stmt = expr.m_expression;  
      }
      else
        stmt = expr.m_expression;
      
      IArithmeticNode node = stmt.getArithmeticNode();
      if ( node == null )
      {
        if ( logBuffer != null )
          logBuffer.append("Invalid expression used inside the tag " + stmt.toFullForm());
        // When a tag cannot be evaluated (no arithmetic node, a null value or an exception), its
        // original text is put back between the same delimiters, so it stays visible in the
        // result.
        tagValues.add(startingTag + stmt.toFullForm() + endingTag);
        continue;
      }
      
      // Calculate result and substitute in expression.
      try
      {
        Object value = node.calculate(tuple, logBuffer, helper);
        if ( value == null )
        {
          tagValues.add(startingTag + stmt.toFullForm() + endingTag);
        }
        else
        {
          Object result = ASTLiteral.formatCalculationResult(value, stmt.getFormat(), node, helper);
          tagValues.add(result);
        }
      }
      catch (Exception pe)
      {
        if ( logBuffer != null )
          logBuffer.append("Exception when resolving tag value " + pe.getMessage());
        tagValues.add(startingTag + stmt.toFullForm() + endingTag);
      }
    }

    // Only the first pass's domain version is needed here; the formatted values are substituted
    // between startingTag and endingTag.
    Object newStr = Utils.replaceParameters(strValue, 
                                            tagValues,
                                            startingTag,
                                            endingTag);

    // Return the result after stripping of any apostrophes:
    return Utils.stripApostrophe((String)newStr);
  }
}
