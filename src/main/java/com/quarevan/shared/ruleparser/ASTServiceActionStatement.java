/*
 * Models a rule action that requests a named service, built from its child nodes: an ASTId naming
 * the service, an optional ASTServiceProvider naming the object that offers it, and arithmetic
 * nodes passed as parameters. Each query method finds its piece by scanning the children in order,
 * so only the first id or provider child counts. These pieces are turned back into rule text, or
 * into a JavaScript alert for the error-reporting service. Renames are applied to the parameters,
 * the service name and the provider. The channel type and asynchronous flag are plain fields set
 * outside this class.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ASTServiceActionStatement extends SimpleNode implements IActionNode
{
  public final static String JS_ACTION_STR = "alert";

  public String m_channelType;
  public boolean m_asynchronous;

  public ASTServiceActionStatement(int id)
  {
    super(id);
  }

  public ASTServiceActionStatement(RuleParser p, int id)
  {
    super(p, id);
  }

  @Override
  public Node deepCopy()
  {
    // The two statement-specific fields are copied separately after copyMembers, so they survive a
    // deep copy.
    ASTServiceActionStatement copyNode = new ASTServiceActionStatement(parser, id);
    copyMembers(copyNode);
    copyNode.m_channelType = m_channelType;
    copyNode.m_asynchronous = m_asynchronous;
    return copyNode;
  }

  public ObjectFactParamKey getServiceProviderParamKey()
  {
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof ASTServiceProvider)
      {
        ASTServiceProvider sp = (ASTServiceProvider) child;
        // Only the first provider child is read; if its attribute has no fact pattern the key is
        // null, as it is when there is no provider at all.
        AttributeFactPattern afp = sp.getAttributeIdentifier().getAttributeFactPattern();
        if (afp == null)
          return null;
        return afp.getParameterKey();
      }
    }
    return null;
  }

  public String getServiceName()
  {
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof ASTId)
        return ((ASTId) child).name;
    }
    return null;
  }

  public String getChannelTypeName()
  {
    return m_channelType;
  }

  public void validate(IDomainVersion domainVersion) throws IntegrityException
  {
  }

  // Arithmetic children other than the service provider; null when there are none
  public Collection getServiceParams()
  {
    Vector v = new Vector();
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      // The provider is itself an IArithmeticNode, so it must be skipped here or it would be
      // listed as a parameter.
      if (child instanceof ASTServiceProvider)
        continue;
      {
        if (child instanceof IArithmeticNode)
          v.add(child);
      }
    }
    // An empty result is returned as null, so every caller must check for null before iterating.
    return v.size() != 0 ? ((Collection) (v)) : null;
  }

  public ASTId getServiceId()
  {
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof ASTId)
        return (ASTId) child;
    }
    return null;
  }

  /**
   * Unlike getServiceParams, this also takes in the provider's attribute, because the provider is
   * an IArithmeticNode; an empty result gives null.
   */
  public Collection getAttributeIdentifiers()
  {
    Vector results = new Vector();
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof IArithmeticNode)
      {
        IArithmeticNode arNode = (IArithmeticNode) child;
        Collection c = arNode.getAttributeIdentifiers();
        if (c != null)
          results.addAll(c);
      }
    }

    return results.size() <= 0 ? null : results;
  }

  /**
   * For a service Notify offered by Customer.Agent with parameters a and b, this gives "REQUEST
   * SERVICE Notify OF Customer.Agent USING a, b"; with no provider it gives "Notify USING a, b".
   */
  public String toFullForm()
  {
    ASTServiceProvider serviceProvider = getServiceProvider();
    String serviceName = getServiceName();
    Collection params = getServiceParams();
    StringBuffer output = new StringBuffer();
    if (serviceProvider != null)
    {
      output.append("REQUEST SERVICE");
      output.append(" ");
      output.append(serviceName);
      output.append(" OF ");
      output.append(serviceProvider.toFullForm());
    } else
    {
      output.append(serviceName);
    }
    if (params != null)
    {
      int i = 0;
      for (Iterator iter = params.iterator(); iter.hasNext();)
      {
        IArithmeticNode param = (IArithmeticNode) iter.next();
        if (i == 0)
          output.append(" USING ");
        else
          output.append(", ");
        output.append(param.toFullForm());
        i++;
      }

    }
    return output.toString();
  }

  public TableForm toTableForm()
  {
    return new TableForm(null, toFullForm());
  }

  public String toJavaScriptString()
  {
    String serviceName = getServiceName();
    // Only the REPORT ERROR service, matched without regard to case, has a JavaScript form; every
    // other service yields null.
    if (!serviceName.equalsIgnoreCase("REPORT ERROR"))
      return null;
    String message = null;
    Collection params = getServiceParams();
    // A message is taken only when there is exactly one parameter and it is a literal; any other
    // shape falls back to the default text.
    if (params != null && params.size() == 1)
    {
      for (Iterator iter = params.iterator(); iter.hasNext();)
      {
        SimpleNode node = (SimpleNode) iter.next();
        if (node instanceof ASTLiteral)
        {
          message = node.toJavaScriptString();
          break;
        }
      }

    }
    if (message == null)
    {
      message = "'Validation failure'";
    }
    return (new StringBuilder()).append("alert(").append(message).append(");").toString();
  }

  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    boolean changed = false;
    // The loop runs at most once because of the break, so it only guards the parameter pass
    // against a null collection.
    for (Collection params = getServiceParams(); params != null;)
    {
      for (Iterator iter = params.iterator(); iter.hasNext();)
      {
        IArithmeticNode param = (IArithmeticNode) iter.next();
        if (param.elementsRenamed(renamedElements, helper))
          changed = true;
      }

      break;
    }

    ASTId serviceId = getServiceId();
    ASTServiceProvider sp = getServiceProvider();
    if (sp != null)
    {
      // The provider's object name is read before the provider itself is renamed below, so it
      // still matches the old parent name stored in the rename entries.
      String provider = Utils.getObjectName(sp.getAttributeIdentifier().getAttributePath());
      RenamedElements.RenamedElement re;
      for (Iterator iter = renamedElements.m_entityServices.iterator(); iter.hasNext(); )
      {
        re = (RenamedElements.RenamedElement) iter.next();
        if (re.m_oldName.equals(serviceId.name) && re.m_oldParent != null && re.m_oldParent.equals(provider))
        {
          serviceId.name = re.m_newName;
          changed = true;
        }
      }
      if (sp.elementsRenamed(renamedElements, helper))
        changed = true;
    } else
    {
      // With no provider the service name is treated as a process name and matched on its old name
      // alone.
      for (Iterator iter = renamedElements.m_processes.iterator(); iter.hasNext(); )
      {
        RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
        if (re.m_oldName.equals(serviceId.name))
        {
          serviceId.name = re.m_newName;
          changed = true;
        }
      }

    }
    return changed;
  }

  /**
   * Returns the first provider child, or null when the statement names no provider.
   */
  public ASTServiceProvider getServiceProvider()
  {
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof ASTServiceProvider)
        return (ASTServiceProvider) child;
    }
    return null;
  }
}
