/*
 * Holds the general presentation settings of an entity attribute (label, label image, description
 * and where it is shown, an init script, and a list of presentation rules) and converts them
 * between a compact "@"-separated string, an XML element and back. initFromString splits the
 * string by position and passes the rules and styles fields to initRulesFromString and
 * initStylesFromString, which both append into the shared m_presRules vector.
 * buildPresentationString writes the reverse, but puts every rule, style rules included, into the
 * rules field as XML. The nested XMLParser fills a fresh handler from SAX events.
 * getTextWidthAndLength derives input field sizing from the subclass handlers.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.styles.FormStyle;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GeneralPresentationInfoHandler extends AbstractPresentationInfoHandler {
    /**
     * Codes for where the description is shown, kept in m_descrLocation; the "@" string stores the
     * integer itself, while XML writes "right" or "under" and leaves DESCR_POPUP out.
     */
    public static final int DESCR_POPUP = 0;
    public static final int DESCR_UNDERNEATH = 1;
    public static final int DESCR_RIGHT = 2;

    /**
     * Mapped to and from XML text by toXMLInputType and fromXMLInputType; any text other than
     * "currency" (ignoring case) reads back as INPUT_TYPE_NONE.
     */
    public static final int INPUT_TYPE_NONE = 0;
    public static final int INPUT_TYPE_CURRENCY = 1;

    public String m_label;
    public String m_labelImage;
    public String m_descr;
    public int m_descrLocation;

    public String m_initScript;

    /**
     * Icon rules and style rules share this one list; null means no rules, and each parsing path
     * creates the vector on its first add.
     */
    public Vector<PresentationRule> m_presRules;

    public GeneralPresentationInfoHandler(String presentationStr) {
        initFromString(presentationStr);
    }

    /**
     * Without a stored presentation string the label is derived from the attribute name, and
     * m_descrLocation stays 0 (DESCR_POPUP) because initFromString, which sets the underneath
     * default, is not called.
     */
    public GeneralPresentationInfoHandler(EntityAttribute ea) {
        String presStr = ea.getPresentationString();
        if (presStr == null) {
            m_label = generateLabel(ea.getName());
        } else {
            initFromString(presStr);
        }
    }

    /**
     * Replaces the rule list with a shallow copy of the style's rules; a style whose rule list is
     * null leaves the current rules in place.
     */
    public void setStyle(FormStyle style) {
        Vector<PresentationRule> presRules = style.getPresentationRules();
        if (presRules != null) {
            m_presRules = new Vector<PresentationRule>(presRules);
        }
    }

    /**
     * Used by XMLParser; every field keeps its default, so m_descrLocation starts as DESCR_POPUP
     * unless the XML names another location.
     */
    protected GeneralPresentationInfoHandler() {
    }

    // general fields, all separated by "@" sign in the following order
    // attribute_label_name@description@icon_rules@description_location@label_image@styles@init_script
    public String buildPresentationString() {
        // The styles field is always "n", which initStylesFromString skips on reading; style rules
        // travel in the rules field instead, as XML that initRulesFromString parses back.
        return Utils.toTokenString(m_label) + "@" +
                Utils.toTokenString(m_descr) + "@" +
                buildRulesString() + "@" +
                m_descrLocation + "@" +
                Utils.toTokenString(m_labelImage) + "@" +
                "n" + "@" +
                Utils.toTokenString(m_initScript);
    }

    public static String generateLabel(String attrName) {
        return Utils.insertSpacesBeforeCapitals(attrName, true);
    }

    public static class TextWidthAndLength {
        public int m_size;
        public int m_widthPx;
        public int m_maxLength;

        public TextWidthAndLength(int s, int l, int w) {
            m_size = s;
            m_widthPx = w;
            m_maxLength = l;
        }
    }

    /**
     * Example: a number handler with m_widthPx 0 and m_width -1 gives size 20, maxLength 40 and
     * widthPx -1; a text handler with m_widthPx 150 gives widthPx 150, size -1 and maxLength from
     * ea.getLength().
     */
    public static TextWidthAndLength getTextWidthAndLength(EntityAttribute ea, GeneralPresentationInfoHandler ph) {
        int maxLength = -1;
        int size = -1;
        int widthPx = -1;
        if (ph instanceof TextPresentationInfoHandler) {
            TextPresentationInfoHandler tph = (TextPresentationInfoHandler) ph;
            maxLength = ea.getLength();
            if (tph.m_widthPx > 0) {
                widthPx = tph.m_widthPx;
            } else {
                size = tph.m_widthSym;
                if (size == -1) {
                    // HTML text gets a wider default of 40 symbols, other text 20.
                    size = ea.getTextType() == EntityAttribute.TEXT_TYPE_HTML ? 40 : 20;
                }
            }
        } else if (ph instanceof NumberPresentationInfoHandler) {
            NumberPresentationInfoHandler nph = (NumberPresentationInfoHandler) ph;
            if (nph.m_widthPx > 0) {
                widthPx = nph.m_widthPx;
            } else {
                size = nph.m_width;
                if (size == -1)
                    size = 20;
                // Leaves room for 20 more characters than the visible width; a width of 10 yields
                // a maxLength of 30.
                maxLength = size + 20;
            }
        } else if (ph instanceof DatePresentationInfoHandler) {
            DatePresentationInfoHandler dph = (DatePresentationInfoHandler) ph;
            if (dph.m_widthPx > 0) {
                widthPx = dph.m_widthPx;
            } else {
                size = dph.m_width;
                if (size == -1)
                    size = 20;
                maxLength = size + 20;
            }
        }
        // When a pixel width was chosen, size stays -1, so the caller can tell which of the two
        // units applies.
        if (widthPx == -1) {
            if (size == -1)
                size = 20;
        }
        // Covers handler types not tested above and a text attribute whose getLength() returns -1.
        if (maxLength == -1) {
            maxLength = 40;
        }

        return new TextWidthAndLength(size, maxLength, widthPx);
    }

    /**
     * Writes the general attributes on the opening tag, then each presentation rule and the init
     * script as child content.
     */
    public String toXML(int ident, IXMLHelper helper) {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);

        appendGeneralXML(buffer);
        buffer.append(">");

        appendRulesXML(ident, buffer);
        appendScriptXML(buffer);

        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">");

        return buffer.toString();
    }

    public static String toXMLInputType(int inputType) {
        if (inputType == INPUT_TYPE_CURRENCY) {
            return "currency";
        }

        return "none";
    }

    public static int fromXMLInputType(String inputType) {
        if (inputType.equalsIgnoreCase("currency")) {
            return INPUT_TYPE_CURRENCY;
        }

        return INPUT_TYPE_NONE;
    }

    protected void appendGeneralXML(StringBuffer buffer) {
        if (m_label != null) {
            buffer.append(" label=\"");
            buffer.append(ParserUtils.toXMLString(m_label));
            buffer.append("\"");
        }

        if (m_labelImage != null) {
            buffer.append(" label_image=\"");
            buffer.append(ParserUtils.toXMLString(m_labelImage));
            buffer.append("\"");
        }

        if (m_descr != null) {
            buffer.append(" description=\"");
            buffer.append(ParserUtils.toXMLString(m_descr));
            buffer.append("\"");
        }

        // DESCR_POPUP writes no attribute, and XMLParser.parseGeneralAttrs leaves the no-argument
        // default 0 in place when the attribute is absent.
        if (m_descrLocation == DESCR_RIGHT) {
            buffer.append(" description_loc=\"right\"");
        } else if (m_descrLocation == DESCR_UNDERNEATH) {
            buffer.append(" description_loc=\"under\"");
        }
    }

    protected void appendRulesXML(int ident, StringBuffer buffer) {
        if (m_presRules != null) {
            for (PresentationRule pr : m_presRules) {
                Utils.identLine(ident + 2, buffer);
                buffer.append(pr.toXML(ident));
            }
        }
    }

    /**
     * The script text is escaped with ParserUtils.toXMLString and written as the content of an
     * init_script element.
     */
    public void appendScriptXML(StringBuffer buffer) {
        if (m_initScript != null) {
            // there is an java_script for this attribute
            buffer.append("<init_script>");
            buffer.append(ParserUtils.toXMLString(m_initScript));
            buffer.append("</init_script> \r\n");
        }
    }

    /**
     * Each element of acls must be a String, since it is cast. Each one becomes its own acl
     * element on an indented line.
     */
    protected void appendAclsXML(Vector acls, int ident, StringBuffer buffer) {
        if (acls != null) {
            Iterator iter = acls.iterator();
            while (iter.hasNext()) {
                String rule = (String) iter.next();
                Utils.identLine(ident + 2, buffer);
                buffer.append("<acl>");
                buffer.append(ParserUtils.toXMLString(rule));
                buffer.append("</acl> \r\n");
            }
        }
    }

    protected void initFromString(String presentationStr) {
        // Set before the early returns, so "_null", "_#" and strings without a fourth field all
        // keep DESCR_UNDERNEATH.
        m_descrLocation = DESCR_UNDERNEATH;

        if (presentationStr == null || presentationStr.equals("_null")) {
            m_label = null;
            return;
        }
        if (presentationStr.equals("_#")) {
            m_label = "";
            return;
        }

        // general fields, all separated by "@" sign in the following order
        // attribute_label_name@description@icon_rules@description_location@label_image@styles@init_script

        StringTokenizer tokenizer = new StringTokenizer(presentationStr, "@");
        // StringTokenizer skips empty tokens, so i counts non-empty fields only: in "a@@b", "b" is
        // read as the description.
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (i == 0)
                m_label = Utils.fromTokenString(token);
            else if (i == 1) {
                m_descr = Utils.fromTokenString(token);
            } else if (i == 2) {
                initRulesFromString(token);
            } else if (i == 3)
                initDescrLocation(token);
            else if (i == 4)
                m_labelImage = Utils.fromTokenString(token);
            else if (i == 5) {
                initStylesFromString(token);
            } else if (i == 6) {
                m_initScript = Utils.fromTokenString(token);
            }
            i++;
        }
    }

    /**
     * Two rules give "<xml1>^<xml2>"; no list or an empty list gives "null", which
     * initRulesFromString reads back as no rules.
     */
    protected String buildRulesString() {
        if (m_presRules == null)
            return "null";
        int sz = m_presRules.size();
        if (sz == 0)
            return "null";

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < sz; i++) {
            PresentationRule rule = m_presRules.get(i);
            if (i != 0)
                buffer.append("^");
            buffer.append(rule.toXML(0));
        }
        return buffer.toString();
    }

    protected void initRulesFromString(String str) {
        // Because the rules field comes before the styles field, resetting to null here cannot
        // drop style rules parsed later from the same string.
        if (str.equals("null") || str.length() == 0) {
            m_presRules = null;
        } else {
            StringTokenizer tokenizer = new StringTokenizer(str, "^");
            while (tokenizer.hasMoreTokens()) {
                String ruleStr = tokenizer.nextToken().trim();
                PresentationRule pr = null;
                // A token starting with "<" is a rule in XML form; any other token is rule text
                // that only counts if it prints an image.
                if (ruleStr.startsWith("<")) {
                    pr = PresentationRule.fromXML(ruleStr);
                } else {
                    pr = getPresentationRuleFromIconRule(ruleStr);
                }
                // Tokens that yield no rule are dropped without error.
                if (pr != null) {
                    if (m_presRules == null)
                        m_presRules = new Vector<PresentationRule>();
                    m_presRules.add(pr);
                }
            }
        }
    }

    /**
     * Turns rule text whose print action shows an IMAGE with a SOURCE parameter into an icon rule
     * that keeps the rule's condition in full form (or null if it has none). Any other rule, and
     * any exception, yields null.
     */
    private static PresentationRule getPresentationRuleFromIconRule(String ruleStr) {
        Rule r = new Rule(ruleStr);
        try {
            RuleUtils.PrintActionValues pav = RuleUtils.getPrintActionValues(r);
            if (pav == null || pav.m_params == null || !pav.m_elemType.equals("IMAGE"))
                return null;

            IPredicateNode condition = RuleUtils.getCondition(r, null, null);
            // A SOURCE value that is not a literal raises ClassCastException, which the catch
            // below turns into null.
            ASTLiteral imgSrc = (ASTLiteral) pav.m_params.get("SOURCE");
            if (imgSrc == null)
                return null;
            String imageName = imgSrc.getValue().toString();
            return new PresentationRule(condition == null ? null : condition.toFullForm(), PresentationRule.ELEM_TYPE_ICON, imageName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected void initStylesFromString(String str) {
        // "n" is the placeholder buildPresentationString writes, so it must add nothing.
        if (str.equals("null") || str.length() == 0 || str.equals("n")) {
            return;
        }

        if (m_presRules == null)
            m_presRules = new Vector<PresentationRule>();

        StringTokenizer tokenizer = new StringTokenizer(str, "^");
        while (tokenizer.hasMoreTokens()) {
            // Each "^" token has the form style|condition|applicableTo; the last two parts are
            // optional.
            String token = tokenizer.nextToken();

            StringTokenizer styleStrTokenizer;

            String styleStr = token;
            String applicabilityCondition = null;
            // Kept when the third part is missing or not a number, and the condition stays null
            // when there is no second part.
            int applicableTo = StyleString.INPUT_ONLY;

            styleStrTokenizer = new StringTokenizer(styleStr, "|");
            int j = 0;
            while (styleStrTokenizer.hasMoreTokens()) {
                String sToken = styleStrTokenizer.nextToken();
                if (j == 0) {
                    styleStr = Utils.fromTokenString(sToken);
                } else if (j == 1) {
                    applicabilityCondition = Utils.fromTokenString(sToken);
                } else if (j == 2) {
                    try {
                        applicableTo = Integer.parseInt(sToken);
                    } catch (Exception exc) {
                        // not a number: applicableTo keeps its default
                    }
                }
                j++;
            }

            // Each style token becomes a style rule appended after any rules already in the list.
            StyleString ss = new StyleString(styleStr, applicableTo);
            m_presRules.add(new PresentationRule(applicabilityCondition, PresentationRule.ELEM_TYPE_STYLE, ss));
        }
    }

    /**
     * Encodes the choice settings as "n" when not editable; otherwise "y|" followed by the acls
     * joined with "^", or "y|null" when acls is null. For example, ["a","b"] gives "y|a^b".
     */
    protected String appendEditableChoices(boolean choicesEditable, Vector acls) {
        if (!choicesEditable)
            return "n";

        StringBuffer buffer = new StringBuffer();

        buffer.append("y|");

        if (acls != null) {
            for (int i = 0; i < acls.size(); i++) {
                String acl = (String) acls.get(i);
                if (i != 0)
                    buffer.append("^");
                buffer.append(acl);
            }
        } else {
            buffer.append("null");
        }

        return buffer.toString();
    }

    /**
     * Reverses appendEditableChoices, adding the parsed acls to the caller's vector and returning
     * the editable flag. "n" has no "|", so it returns false and adds nothing; "y|a^b" adds "a"
     * and "b" and returns true.
     */
    protected boolean initEditableChoicesFromString(String str, Vector acls) {
        int idx = str.indexOf("|");
        if (idx == -1)
            return false;

        boolean editable = str.substring(0, idx).equalsIgnoreCase("y");
        String aclsStr = str.substring(idx + 1);
        // "null" (in any case) means no acls, so the vector is left unchanged.
        if (!aclsStr.equalsIgnoreCase("null")) {
            StringTokenizer tokenizer = new StringTokenizer(aclsStr, "^", false);
            while (tokenizer.hasMoreTokens()) {
                acls.add(tokenizer.nextToken());
            }
        }
        return editable;
    }

    /**
     * Accepts both "y"/"n" flags and a stored integer; "y" and any non-numeric text mean
     * DESCR_POPUP, and "n" means DESCR_UNDERNEATH.
     */
    protected void initDescrLocation(String token) {
        if (token.equals("y")) {
            m_descrLocation = DESCR_POPUP;
        } else if (token.equals("n")) {
            m_descrLocation = DESCR_UNDERNEATH;
        } else {
            try {
                // A number is taken as it is, with no range check against the three codes.
                m_descrLocation = Integer.parseInt(token);
            } catch (NumberFormatException ne) {
                m_descrLocation = DESCR_POPUP;
            }
        }
    }

    /**
     * Builds a GeneralPresentationInfoHandler from a general_attribute_presentation element into
     * m_gph: attributes on the start tag, style and rule children through sub-parsers, and text of
     * rule and init_script children.
     */
    public static class XMLParser extends AbstractXMLParser {
        public static final String ELEMENT_TAG = "general_attribute_presentation";

        public GeneralPresentationInfoHandler m_gph = new GeneralPresentationInfoHandler();

        public int startElement(Attributes attrs) throws SAXException {
            parseGeneralAttrs(m_gph, attrs);
            return IXMLParser.CONTINUE_REQUEST;
        }

        /**
         * Static so other parsers can reuse it on their own handler. Absent attributes set the
         * fields to null, and an unrecognized description_loc keeps the current value.
         */
        public static void parseGeneralAttrs(GeneralPresentationInfoHandler gph, Attributes attrs) {
            gph.m_label = attrs.getValue("label");
            gph.m_labelImage = attrs.getValue("label_image");
            gph.m_descr = attrs.getValue("description");
            String s = attrs.getValue("description_loc");
            if (s != null) {
                if (s.equalsIgnoreCase("right"))
                    gph.m_descrLocation = DESCR_RIGHT;
                else if (s.equalsIgnoreCase("under"))
                    gph.m_descrLocation = DESCR_UNDERNEATH;
            }
        }

        /**
         * Only these two child elements get sub-parsers; handleEndChild relies on this when it
         * casts any sub-parser other than a StyleString one.
         */
        protected IXMLParser createSubParser(String qName, Attributes attrs) {
            if (qName.equalsIgnoreCase("style_string"))
                return new StyleString.XMLParser();
            if (qName.equalsIgnoreCase("presentation_rule"))
                return new PresentationRule.XMLParser();

            return null;
        }

        protected String getEndElement() {
            return ELEMENT_TAG;
        }

        protected void handleCharBuffer(String qName) {
            if (qName.equalsIgnoreCase("rule")) {
                // Text of a rule element is read as an icon rule, the same way initRulesFromString
                // reads non-XML tokens.
                PresentationRule pr = getPresentationRuleFromIconRule(m_charBuffer.toString());
                if (pr != null) {
                    if (m_gph.m_presRules == null)
                        m_gph.m_presRules = new Vector<PresentationRule>();
                    m_gph.m_presRules.add(pr);
                }
            } else if (qName.equalsIgnoreCase("init_script")) {
                m_gph.m_initScript = m_charBuffer.toString();
            }
        }

        protected void handleEndChild() {
            if (m_subParser instanceof StyleString.XMLParser) {
                StyleString.XMLParser sp = (StyleString.XMLParser) m_subParser;
                if (m_gph.m_presRules == null)
                    m_gph.m_presRules = new Vector<PresentationRule>();
                // A style_string child becomes a style rule built from the sub-parser's condition
                // and style string.
                m_gph.m_presRules.add(new PresentationRule(sp.m_condition, PresentationRule.ELEM_TYPE_STYLE, sp.m_styleStr));
            } else {
                PresentationRule.XMLParser prp = (PresentationRule.XMLParser) m_subParser;
                if (m_gph.m_presRules == null)
                    m_gph.m_presRules = new Vector<PresentationRule>();
                m_gph.m_presRules.add(prp.m_rule);
            }
        }

        /**
         * Only these elements collect their text, which handleCharBuffer then reads from
         * m_charBuffer.
         */
        protected boolean supportsCharBuffer(String qName) {
            if (qName.equalsIgnoreCase("rule") || qName.equalsIgnoreCase("init_script"))
                return true;
            return false;
        }
    }
}
