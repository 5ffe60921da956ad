/*
 * Models a PRINT service action whose first child names the element to print and whose remaining
 * children are alternating parameter-name and literal-value pairs. getParams turns those pairs
 * into a table keyed by name, and buildPrintAction renders element and table back into canonical
 * statement text, which toFullForm and equals rely on. After model elements are renamed,
 * elementsRenamed rewrites hyperlink, tag and tagged-text literals in place for IMAGE, TAG and
 * TEXT elements. The constants give the element names, parameter keys and value codes used in
 * those tables.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.reportdesigner.HyperlinkInfo;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class ASTPrintActionStatement extends ASTServiceActionStatement implements IActionNode
{
      /**
       * Element names, matched against the name of the first ASTId child returned by
       * getPrintElement.
       */
      public static final String TEXT_ELEM = "TEXT";
      public static final String IMAGE_ELEM = "IMAGE";
      public static final String LINE_ELEM = "LINE";
      public static final String RECTANGLE_ELEM = "RECTANGLE";
      public static final String ELLIPSE_ELEM = "ELLIPSE";
      public static final String TAG_ELEM = "TAG";
      public static final String REPORT_ELEM = "REPORT";
      public static final String GM_ELEM = "GOOGLE_MAP";
      public static final String PAGE_BREAK_ELEM = "PAGE_BREAK";
      public static final String BARCODE_ELEM = "BARCODE";
      
      /**
       * Parameter names used as keys of the table built by getParams and rendered by
       * buildPrintAction.
       */
      public static final String X_PARAM = "X";
      public static final String Y_PARAM = "Y";
      public static final String X1_PARAM = "X1";
      public static final String Y1_PARAM = "Y1";
      public static final String X2_PARAM = "X2";
      public static final String Y2_PARAM = "Y2";
      public static final String LINE_COLOR_PARAM = "LINE_COLOR";
      public static final String FILL_COLOR_PARAM = "FILL_COLOR";
      public static final String FORE_COLOR_PARAM = "FORE_COLOR";
      public static final String STYLE_STRING_PARAM = "STYLE_STR";
      public static final String PS_BAR_STYLE_PARAM = "PS_BAR_STYLE";
      public static final String LSTYLE_PARAM = "LSTYLE";
      public static final String LWIDTH_PARAM = "LWIDTH";
      public static final String WIDTH_PARAM = "WIDTH";
      public static final String HEIGHT_PARAM = "HEIGHT";
      public static final String TRANSPARENT_PARAM = "TRANSPARENT";
      public static final String IMAGE_SRC_PARAM = "SOURCE";
      public static final String TEXT_PARAM = "TEXT";
      public static final String FONT_PARAM = "FONT";
      public static final String FONT_STYLE_PARAM = "FONT_STYLE";
      public static final String FONT_SIZE_PARAM = "FONT_SIZE";
      public static final String ALIGNMENT_PARAM = "ALIGNMENT";
      public static final String VERT_ALIGNMENT_PARAM = "VERT_ALIGNMENT";
      public static final String LINE_SPACING_TYPE_PARAM = "LSPACING";
      public static final String LINE_SPACING_SIZE_PARAM = "LSPACING_SIZE";
      public static final String HYPERLINK_PARAM = "HYPERLINK";
      public static final String SYSTEM_CALC_PARAM = "SYSTEM_CALC";
      public static final String EVAL_TIME_PARAM = "EVAL_TIME";
      public static final String EVAL_DB_PARAM = "EVAL_DB";
      public static final String EVAL_GROUP_PARAM = "EVAL_GROUP";
      public static final String STRETCH_PARAM = "STRETCH";
      public static final String POSTYPE_PARAM = "POSTYPE";
      public static final String REPORT_INFO_PARAM = "REPORT_INFO";
      public static final String GM_INFO_PARAM = "GM_INFO";
      public static final String GM_OPER_PARAM = "GM_OPER";
      public static final String GM_CC_PARAM = "GM_CC";
      public static final String BC_TYPE_PARAM = "BC_TYPE";
      public static final String BC_EXPR_PARAM = "BC_EXPR";
      public static final String NAME_PARAM = "NAME";

      public static final String LSTYLE_SOLID = "SOLID";
      public static final String LSTYLE_DOTTED = "DOTTED";
      public static final String LSTYLE_DASHED = "DASHED";

      public static final String ALIGNMENT_LEFT = "LEFT";
      public static final String ALIGNMENT_RIGHT = "RIGHT";
      public static final String ALIGNMENT_CENTER = "CENTER";
      public static final String ALIGNMENT_JUSTIFIED = "JUSTIFIED";

      public static final String VERT_ALIGNMENT_TOP = "TOP";
      public static final String VERT_ALIGNMENT_MIDDLE = "MIDDLE";
      public static final String VERT_ALIGNMENT_BOTTOM = "BOTTOM";

      /**
       * Font styles are bit flags that can be combined, e.g. BOLD | ITALIC = 0x03.
       */
      public static final int FONT_STYLE_PLAIN = 0;
      public static final int FONT_STYLE_BOLD = 0x01;
      public static final int FONT_STYLE_ITALIC = 0x02;
      public static final int FONT_STYLE_UNDERLINE = 0x04;
      public static final int FONT_STYLE_STRIKETHROUGH = 0x08;

      public static final int LINE_SPACING_SINGLE = 1;
      public static final int LINE_SPACING_MEDIUM = 2;
      public static final int LINE_SPACING_DOUBLE = 3;
      public static final int LINE_SPACING_FIXED = 4;

      public ASTPrintActionStatement(int id)
      {
            super(id);
      }

      public ASTPrintActionStatement(RuleParser p, int id)
      {
            super(p, id);
      }

      public Node deepCopy()
      {
          // The class adds no fields of its own, so copying the generic node members is enough.
          ASTPrintActionStatement copyNode = new ASTPrintActionStatement(parser, id);
          copyMembers(copyNode);
          return(copyNode);
      }

      public boolean equals(Object o)
      {
          if (!(o instanceof ASTPrintActionStatement))
                return(false);
          
          // Equality is by canonical text, so parameter order, NAME parameters and parameters with
          // empty values do not affect it.
          return toFullForm().equals(((ASTPrintActionStatement)o).toFullForm());
      }

      public Collection getAttributeIdentifiers()
      {
            return null;
      }

      public String getPrintElement()
      {
            // Returns null if the first child is not an identifier; a node with no children is not
            // guarded here.
            Node node = jjtGetChild(0);
            if (!(node instanceof ASTId))
                  return null;

            return((ASTId)node).name;
      }

      public Hashtable getParams()
      {
            int numChildren = jjtGetNumChildren();
            if (numChildren < 2)
                  return null;

            Hashtable params = new Hashtable();
            // Starting after the element child, each step reads a name and a value, e.g. with 5
            // children the pairs are (1,2) and (3,4); with 4 children child 3 has no partner and
            // is ignored.
            for (int i=1; i<numChildren-1; i+=2)
            {
                  Node child1 = jjtGetChild(i);
                  Node child2 = jjtGetChild(i+1);
                  if (!(child1 instanceof ASTId) || !(child2 instanceof ASTLiteral))
                  {
                        // A single malformed pair invalidates the whole table rather than being
                        // skipped.
                        return null;
                  }
                  // A repeated parameter name keeps the last value, since put replaces the earlier
                  // entry.
                  params.put(((ASTId)child1).name, child2);
            }
            return(params);
      }

      /**
       * Primary intended to be used for operators and functions to convert all their operands to their fully qualified
       * declarations with attribute paths (a.b.c.name)
       * @return String
       */
      public String toFullForm()
      {
            Hashtable params = getParams();
            // A missing table is rendered as empty, giving only "PRINT <element> WITH ".
            return(buildPrintAction(getPrintElement(), params == null ? new Hashtable() : params));
      }

      public String getServiceName()
      {
            return("PRINT");
      }

      public Collection getServiceParams()
      {
        Hashtable params = getParams();
        // Service parameters are the literal value nodes only, without their names.
        return(params == null ? null : params.values());
      }

      // --== IActionNode implementation ==--
      public String toJavaScriptString()
      {
            // Print actions have no JavaScript form.
            return(null);
      }
      
      public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
      {
          String elemType = getPrintElement();
          // Only IMAGE, TAG and TEXT elements carry values that can refer to renamed elements;
          // every other element reports no change.
          if (elemType.equals(IMAGE_ELEM))
          {
              Hashtable params = getParams();
              if (params == null)
                  return(false);

              // Images can only refer to model elements through a hyperlink.
              return checkHyperlinkAfterRename(params, renamedElements, helper);
          }
          else if (elemType.equals(TAG_ELEM))
          {
              Hashtable params = getParams();
              if (params == null)
                  return(false);

              boolean changed = false;
              if (checkHyperlinkAfterRename(params, renamedElements, helper))
                  changed = true;
              
              ASTLiteral tagLit = (ASTLiteral)params.get(TEXT_PARAM);
              if (tagLit != null)
              {
                  // The tag text is rewritten in place; a null result means the tag needed no
                  // change.
                  String newTag = ModelControllerUtils.checkTagAfterRename((String)tagLit.getValue(),
                                                                           renamedElements, helper);
                  if (newTag != null)
                  {
                      changed = true;
                      tagLit.setValue(newTag);
                  }
              }
              
              return(changed);
          }
          else if (elemType.equals(TEXT_ELEM))
          {
              Hashtable params = getParams();
              if (params == null)
                  return(false);

              boolean changed = false;
              if (checkHyperlinkAfterRename(params, renamedElements, helper))
                  changed = true;

              ASTLiteral textLit = (ASTLiteral)params.get(TEXT_PARAM);
              if (textLit != null)
              {
                  String text = (String)textLit.getValue();
                  // Free text may embed tags, so the whole text is rescanned and replaced in place
                  // when any embedded reference changed.
                  String newText = ModelControllerUtils.checkTaggedTextAfterRename(text, renamedElements,
                                                                                   helper);
                  if (newText != null)
                  {
                      changed = true;
                      textLit.setValue(newText);
                  }
              }

              return(changed);
          }
          return(false);
      }

      /**
       * params must not be null. Parameters come out in name order rather than source order, so
       * that the same parameters always give the same text.
       */
      public static String buildPrintAction(String elemType, Hashtable params)
      {
            // Produces text such as "PRINT TEXT WITH X=5,Y=10" from a table holding X and Y,
            // whatever order they were inserted in.
            StringBuffer buffer = new StringBuffer();

            buffer.append("PRINT ");
            buffer.append(elemType);
            buffer.append(" WITH ");
            int i = 0;
            // Sorting keys through a TreeSet makes the output independent of Hashtable iteration
            // order, which equals depends on.
            for (Iterator iter = new java.util.TreeSet(params.keySet()).iterator(); iter.hasNext();)
            {
                  String key = (String)iter.next();
                  // special treatment of TAG text here
                  
                  if (!key.equals(NAME_PARAM))
                  {
                      // NAME is never written out; other values are taken as their raw literal
                      // characters, quotes included.
                      String value = ((ASTLiteral)params.get(key)).getChars();
                      
                      // skip empty string params
                      String valueStripped = Utils.stripApostrophe(value);
                      // A parameter whose value is empty once its apostrophes are stripped is left
                      // out entirely.
                      if (valueStripped.length() > 0)
                      {
                          // i counts only emitted parameters, so commas go between written pairs
                          // and never before the first or after a skipped one.
                          if (i != 0)
                              buffer.append(",");

                          buffer.append(key);
                          buffer.append("=");
    
                          if (elemType.equals(TAG_ELEM) && key.equals(TEXT_PARAM))
                          {
                              // For TAG text, inner apostrophes become backticks before the value
                              // is re-quoted, so the quotes added around it stay balanced.
                              String v = Utils.replaceString(valueStripped, "'", "`");
                              buffer.append(Utils.addApostrophe(v, true, false));
                          }
                          else
                              buffer.append(value);

                          i++;
                      }
                  }
            }
            return(buffer.toString());
      }
      
      /**
       * @return true if action has been changed
       */
      private boolean checkHyperlinkAfterRename(Hashtable params, RenamedElements renamedElements, INodeChangeHelper helper)
      {
          // Shared by IMAGE, TAG and TEXT; an absent or unparseable hyperlink counts as unchanged.
          ASTLiteral lit = (ASTLiteral)params.get(HYPERLINK_PARAM);
          if (lit == null)
              return(false);
          
          HyperlinkInfo info = HyperlinkInfo.fromString((String)lit.getValue());
          if (info == null)
              return(false);
          
          if (info.elementsRenamed(renamedElements, helper))
          {
              // The literal is updated in place with the re-serialised hyperlink, so the change is
              // visible through this node's children.
              lit.setValue(info.toString());
              return(true);
          }
          
          return(false);
      }
}
