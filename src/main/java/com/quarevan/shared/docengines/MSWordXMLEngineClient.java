/*
 * Handles Word templates stored as XML for the text engine, where tags are delimited by the
 * escaped forms `&lt;&lt;` and `&gt;&gt;`. Word can split one tag across several w:t text runs, so
 * each raw expression is cleaned: the text inside the runs is joined and the markup between them
 * dropped. Callers get either plain strings or TaggedParameterClient records that also say whether
 * the tag was split and which start tag was left open.
 */
package com.quarevan.shared.docengines;

import com.quarevan.shared.utils.Utils;

import java.util.Iterator;
import java.util.Vector;

public class MSWordXMLEngineClient extends TextEngineClient {
    public static final String WEB_FILE_TYPE = "xmlwd";

    public String getTemplateType() {
        return "MS Word document (XML format)";
    }

    public FileToEdit getEditCommand(String templateFilePath) {
        if(Utils.isWindows()) {
           return new FileToEdit("winword.exe ", "\"" + templateFilePath + "\"");
        }
        else if (Utils.isMac()) {
           return new FileToEdit("", "open " + templateFilePath);
        }

        return new FileToEdit("", "file://" + templateFilePath);
    }

    public String getTemplateFileType() {
        return "xml";
    }

    protected String getEndTag() {
        return "&gt;&gt;";
    }

    protected String getStartTag() {
        return "&lt;&lt;";
    }

    protected Vector extractParameters(String text) {
        Vector tagExpr = Utils.extractParameters(text, getStartTag(), getEndTag());
        // Passing true returns only the joined tag text, discarding the split information.
        return cleanupTagExpressions(tagExpr, true);
    }

    public static class TaggedParameterClient {
        public String m_text;                     // tag expression without XML
        public boolean m_isBrokenText;            // true - text was broken (contains XML tags)
        public String m_interruptedStartTextTag;  // interrupted start tag

        public TaggedParameterClient(String text, boolean isBrokenText, String interruptedtStartTextTag) {
            m_text = text;
            m_isBrokenText = isBrokenText;
            m_interruptedStartTextTag = interruptedtStartTextTag;
        }
    }

    public static Vector cleanupTagExpressions(Vector tagExpr, boolean returnString) {
        Vector results = new Vector();

        for(Iterator iter = tagExpr.iterator(); iter.hasNext(); ) {
           String expr = (String) iter.next();

           TaggedParameterClient tpc = cleanupTagExpression(expr);
           if(returnString) {
              results.add(tpc.m_text);
           }
           else {
               results.add(tpc);
           }
        }

        return results;
    }

    /**
     * Keeps the text before the first `</w:t>`, then appends the body of each following `<w:t...>`
     * run. For example, `a</w:t></w:r><w:r><w:t>b` yields text "ab", broken true, and interrupted
     * start tag `<w:t>`, because the last run has no closing tag. An expression without `</w:t>`
     * is returned unchanged and marked unbroken.
     */
    private static TaggedParameterClient cleanupTagExpression(String expr) {
        // first check if there is text tag in the parameter
        String textEndTag = "</w:t>";
        int idx = expr.indexOf(textEndTag);
        if(idx == -1) return new TaggedParameterClient(expr, false, null);

        StringBuffer buffer = new StringBuffer();
        buffer.append(expr.substring(0, idx));
        String remainder = expr.substring(idx + textEndTag.length());

        String interruptedStartTextTag = null;
        String textStartTag = "<w:t";
        // now look for other text tags
        while((idx = remainder.indexOf(textStartTag)) >= 0) {
           int startIdx = remainder.indexOf(">", idx) + 1;

           int endIdx = remainder.indexOf(textEndTag, startIdx);
           if(endIdx != -1) {
               buffer.append(remainder.substring(startIdx, endIdx));
               remainder = remainder.substring(endIdx + textEndTag.length());
           }
           else {
             // The open start tag is kept together with its attributes, up to and including its
             // closing `>`.
             interruptedStartTextTag = remainder.substring(idx, startIdx);
             String s = remainder.substring(startIdx);
             if(s != null && s.length() > 0) {
                 buffer.append(s);  // extract any remaining text
             }
             break;
           }
        }

        return new TaggedParameterClient(buffer.toString(), true, interruptedStartTextTag);
    }

}
