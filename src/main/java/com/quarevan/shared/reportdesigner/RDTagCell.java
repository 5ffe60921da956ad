/*
 * Turns a report-designer cell whose text is a tag into JasperReports design elements, and carries
 * an evaluation time and an optional hyperlink for that tag. toJasperElements asks the builder
 * helper for a design expression built from the cell text. If that expression is an image it
 * builds an image element; otherwise it builds a text field with evaluation time, pattern,
 * hyperlink and borders. The SDOType used for serialization is a static shared by all instances
 * and is built by the first constructor call. asDataObject and initialiseFromDataObject store the
 * evaluation time and hyperlink as one-element DataObject arrays, and property changes go through
 * the nested TagEdit.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PicturePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.jgraph.graph.GraphConstants;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class RDTagCell extends RDTextCell {
    /**
     * Defines how often we need to evaluate current tag
     */
    private EvaluationTime m_evaluationTime;

    /**
     * Shared serialization type; it stays null until the first instance is constructed and
     * initType fills it.
     */
    private static SDOType s_type = null;
    
    private static final String ATTR_EV_TIME = "EvType";
    private static final String ATTR_HYPERLINK = "Hyper";
    
    /**
     * Both constructors build the shared type only when it does not exist yet, so later instances
     * reuse it.
     */
    public RDTagCell(String bandName) {
        super(bandName);
        if (s_type == null) {
            initType();
        }
   }
   
   public RDTagCell() {
       if (s_type == null) {
           initType();
       }
   }
   
   /**
    * The evaluation time is copied into a new object, so changing the clone's time fields leaves
    * this cell's time untouched.
    */
   public Object clone() {
       RDTagCell clone = (RDTagCell)super.clone();
       if (m_evaluationTime != null) {
           clone.m_evaluationTime = new EvaluationTime(m_evaluationTime.m_evaluationTime
                   , m_evaluationTime.m_evaluationGroup
                   , m_evaluationTime.m_databaseAggregation);
       }
       return clone;
   }
       
   public EvaluationTime getEvaluationTime() {
       return m_evaluationTime;
   }
   
   public void setEvaluationTime(EvaluationTime time) {
       m_evaluationTime = time;
   }

    /**
     * Returns a TagEdit for the new properties; its execute applies the text-cell properties first
     * and then this cell's evaluation time and hyperlink.
     */
    public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent) {
        return new TagEdit(this, props, leaveUnchangedIfAbsent);
    }
   
    /**
     * The cell text is passed to the helper as the tag, together with the evaluation time and cell
     * name, and the helper decides whether the result is an image or a text expression.
     */
    public Collection toJasperElements(IJasperBuilderHelper jasperHelper) throws Exception {
        String tagContents = this.toString();
        EvaluationTime et = getEvaluationTime();
        IJasperBuilderHelper.RDFormattedExpression expr = 
            jasperHelper.getDesignExpression(tagContents, et, this.getName(), true);
        
        if (expr.m_isImage) {
            return toJasperImageElement(expr, jasperHelper);
        }
        
        Vector results = new Vector(1);
        JRDesignTextField jrText = new JRDesignTextField();
        setGenericJasperAttributes(jrText);
        setJasperTextAttributes(jrText, jasperHelper);
        // A null tag value prints as blank instead of the word null.
        jrText.setBlankWhenNull(true);
        
        // stretch vertically only when the cell is set to stretch
        if (m_stretch) {
            jrText.setStretchWithOverflow(true);
        }

        // Keyword tags can override the configured evaluation time here; see the static
        // setEvaluationTime below.
        setEvaluationTime(jrText, tagContents, et, jasperHelper);
        
        jrText.setExpression(expr.m_jrExpression);
        
        if (expr.m_presentationFormat != null) {
            jrText.setPattern(expr.m_presentationFormat);
        }

        if (m_hyperlink != null) {
            String dParam = m_hyperlink.getDynamicParameter();
            // The marker "THIS_TAG" as the dynamic parameter is replaced by the tag text itself,
            // keeping the hyperlink's type, static parameter and target.
            if ((dParam != null) && dParam.equals("THIS_TAG")) {
                HyperlinkInfo info = new HyperlinkInfo(m_hyperlink.getType(), m_hyperlink.getStaticParameter(), 
                        tagContents, m_hyperlink.getTarget());
                setHyperlinkInfo(jrText, info, jasperHelper);
            } else {
                setHyperlinkInfo(jrText, m_hyperlink, jasperHelper);
            }
        } else if ((expr.m_attr != null) && (expr.m_presentationFormat == null) && 
                EntityAttributeType.isDocumentType(expr.m_attr.getType())) {
            HyperlinkInfo info = new HyperlinkInfo(HyperlinkInfo.VIEW_DOCUMENT, 
                    tagContents, null, HyperlinkInfo.TARGET_DEFAULT); 
            setHyperlinkInfo(jrText, info, jasperHelper);
        }

        if (m_borders != null) {
            m_borders.toJasperElements(jrText.getLineBox());
        }

        results.add(jrText);
        return results;
    }
    
    /**
     * Returns true if the tag text or the hyperlink was updated. A non-null result from
     * checkTagAfterRename is taken as the new text and is written through a cloned attribute map.
     * The hyperlink check runs even when the text already changed, so both get renamed.
     */
    public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
        boolean changed = false;
        String tagContents = this.toString();
        String newContents = ModelControllerUtils.checkTagAfterRename(tagContents, renamedElements, helper);
        if (newContents != null) {
            changed = true;
            Map change = GraphConstants.cloneMap(getAttributes());
            GraphConstants.setValue(change, newContents);
            changeAttributes(change);
        }
        if ((m_hyperlink != null) && m_hyperlink.elementsRenamed(renamedElements, helper)) {
            changed = true;
        }
        return changed;
    }

    /**
     * Matches by name or hyperlink for any search type, but the tag text is searched only for
     * element-contents and attribute-path searches.
     */
    public boolean accept(CellSearchCriteria criteria) {
        if (acceptByName(criteria)) {
            return true;
        }
        if ((m_hyperlink != null) && (m_hyperlink.accept(criteria))) {
            return true;
        }
        int searchType = criteria.getType();
        if ((searchType != CellSearchCriteria.ELEMENT_CONTENTS) && 
                (searchType != CellSearchCriteria.ATTRIBUTE_PATH_USED)) {
            return false;
        }
        
        return acceptText(toString(), criteria);
    }

    public SDOType getSDOType() {
        return s_type;
     }
    
    // sets the evaluation time of a text field depending on the tag keyword
    static void setEvaluationTime(JRDesignTextField jrText, String tagContents, EvaluationTime et, 
            IJasperBuilderHelper jasperHelper) {
        // The order of checks matters: ELEMENT_COUNTER and NUMBER_OF_PAGES (case-insensitive)
        // override any configured time. For example, "number_of_pages" with a group time still
        // evaluates at REPORT. ELEMENT_COUNT gets REPORT only when no evaluation time is set. A
        // group name the helper cannot find leaves the time set but no group.
        if (tagContents.equalsIgnoreCase("ELEMENT_COUNTER")) {
            jrText.setEvaluationTime(EvaluationTimeEnum.NOW);
        } else if (tagContents.equalsIgnoreCase("NUMBER_OF_PAGES")) {
            jrText.setEvaluationTime(EvaluationTimeEnum.REPORT);
        } else if (et != null) {
            jrText.setEvaluationTime(et.toJasperTime());
            if (et.m_evaluationGroup != null) {
                JRDesignGroup jrGroup = jasperHelper.getGroup(et.m_evaluationGroup);
                if (jrGroup != null) {
                    jrText.setEvaluationGroup(jrGroup);
                }
            }
        } else if (tagContents.equalsIgnoreCase("ELEMENT_COUNT")) {
            jrText.setEvaluationTime(EvaluationTimeEnum.REPORT);
        }

    }    
    
    /**
     * Builds a single image element with the cell's generic attributes, alignment, evaluation time
     * and hyperlink.
     */
    private Collection toJasperImageElement(IJasperBuilderHelper.RDFormattedExpression imageExpr, 
            IJasperBuilderHelper jasperHelper) throws Exception {
        Vector results = new Vector(1);
        JRDesignImage jrImage = new JRDesignImage(jasperHelper.getJasperDesign());
        setGenericJasperAttributes(jrImage);
 
        if (imageExpr.m_attr != null) {
            PicturePresentationInfoHandler pih = null;
            // The attribute's presentation handler is consulted only when the attribute has no
            // shortcut path.
            String shortcutPath = imageExpr.m_attr.getShortcutPath(); 
            if (shortcutPath == null) {
                AbstractPresentationInfoHandler ah = imageExpr.m_attr.getPresentationHandler();
                if (ah instanceof PicturePresentationInfoHandler) {
                    pih = (PicturePresentationInfoHandler)ah;
                }
            } 
            // Images are clipped to their original size for HTML text, or when the picture handler
            // has both height and width set to -1. Otherwise the image keeps the element's default
            // scaling.
            if (isHTMLText(imageExpr) ||
                    ((pih != null) && (pih.m_heightInForm == -1) && (pih.m_widthInForm == -1))) {
                        // embedded HTML text clip to original size
                        jrImage.setScaleImage(ScaleImageEnum.CLIP);
            } 
        }
        
        RDImageCell.setAlignment(jrImage, getAttributes());
        
        // Same time and group handling as for text fields, but without the keyword overrides.
        EvaluationTime et = getEvaluationTime();
        if (et != null) {
            jrImage.setEvaluationTime(et.toJasperTime());
            if (et.m_evaluationGroup != null) {
                JRDesignGroup jrGroup = jasperHelper.getGroup(et.m_evaluationGroup);
                if (jrGroup != null) {
                    jrImage.setEvaluationGroup(jrGroup);
                }
            }
        }

        jrImage.setExpression(imageExpr.m_jrExpression);
        
        // An image link is always a REFERENCE link built from the hyperlink expression, whatever
        // type the hyperlink holds.
        if (m_hyperlink != null) {
            jrImage.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
            jrImage.setHyperlinkReferenceExpression(m_hyperlink.toJasperExpression(jasperHelper));
        }

        results.add(jrImage);
        return results;
    }

    /**
     * An absent evaluation time or hyperlink is stored as null; a present one is stored as a
     * one-element array, which is the form initialiseFromDataObject reads back.
     */
    public DataObject asDataObject() {
        DataObject dob = new SimpleDataObject(s_type);
        setGenericValues(dob);
        setTextValues(dob);
        try {
            if (m_evaluationTime != null) { 
                DataObject[] eDobs = {m_evaluationTime.asDataObject()};
                dob.setAttributeValue(ATTR_EV_TIME, eDobs);
            } else {
                dob.setAttributeValue(ATTR_EV_TIME, null);
            }
            if (m_hyperlink == null) {
                dob.setAttributeValue(ATTR_HYPERLINK, null);
            } else {        
                DataObject[] d = {m_hyperlink.asDataObject()};
                dob.setAttributeValue(ATTR_HYPERLINK, d);
            }
        } catch (InvalidParameterException ipe) {
            // can't happen
        }
        return dob;
    }
    
    /**
     * If the EvType attribute is missing, the cell falls back to a default EvaluationTime. A null
     * or empty array instead clears the time to null. A missing or empty hyperlink attribute
     * clears the hyperlink.
     */
    public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
        getGenericValues(dob);
        getTextValues(dob);
        try {
            DataObject[] eDobs = (DataObject[])dob.getAttributeValue(ATTR_EV_TIME);
            if ((eDobs != null) && (eDobs.length > 0)) {
                m_evaluationTime = EvaluationTime.fromDataObject(eDobs[0]);
            } else {
                m_evaluationTime = null;
            }
        } catch (InvalidParameterException ipe) {
            System.err.println("Evaluation time property is not defined in the data object. Using default");
            m_evaluationTime = new EvaluationTime();
        }
        
        try {
            DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_HYPERLINK);
            if ((d == null) || (d.length == 0)) {
                m_hyperlink = null;
            } else {
                m_hyperlink = new HyperlinkInfo();
                m_hyperlink.initialiseFromDataObject(d[0]);
            }
        } catch (InvalidParameterException ipe) {
                m_hyperlink = null;
        }
   
    }

    
    /**
     * The leading "<<" and trailing ">>" are removed independently, and both checks look at the
     * original string. For example, "<<Name>>" gives "Name", and "<<Name" gives "Name".
     */
    public static String stripTags(String s) {
        String str = s;
        if (s.startsWith("<<")) {
            str = str.substring(2);
        }
        if (s.endsWith(">>")) {
            str = str.substring(0, str.length() - 2);
        }
        return str;
    }
    
    /**
     * Precondition: expr.m_attr is non-null, which the caller checks before calling this method.
     */
    private boolean isHTMLText(IJasperBuilderHelper.RDFormattedExpression expr) {
        if (expr.m_attr.getTextType() == EntityAttribute.TEXT_TYPE_HTML) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The type lists the generic and text attributes first, then EvType and Hyper, each typed by
     * the SDOType of a freshly built EvaluationTime or HyperlinkInfo.
     */
    private void initType() {
        s_type = new SDOType("RDTagCell");
     	setGenericAttributes(s_type);
     	setTextAttributes(s_type);
        try {
            s_type.addAttribute(ATTR_EV_TIME, new EvaluationTime().getSDOType());
            s_type.addAttribute(ATTR_HYPERLINK, new HyperlinkInfo().getSDOType());
        } catch (Exception e) {
        	// can't happen
        } 
    }
    
    private static class TagEdit extends RDTextCell.TextEdit {
        public TagEdit(RDTagCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent) {
            super(cell, newProps, leaveUnchangedIfAbsent);
        }

        /**
         * A new EvaluationTime, copied from the old one or created as a default, gets only the
         * keys that are present. An empty TagGroupName clears the group, and the cell always ends
         * with a non-null time. For example, {TagGroupName:""} with leaveUnchangedIfAbsent true
         * clears the group and keeps the time value, the DB flag and the hyperlink. The hyperlink
         * is replaced, possibly with null, unless the key is absent and leaveUnchangedIfAbsent is
         * true.
         */
        public void execute( Hashtable newProps, boolean leaveUnchangedIfAbsent ) {
            super.execute(newProps, leaveUnchangedIfAbsent);
            RDTagCell tagCell = (RDTagCell)m_cell;
            EvaluationTime oldEvaluationTime = tagCell.getEvaluationTime();
            EvaluationTime et = new EvaluationTime();
            if (oldEvaluationTime != null) {
                et = new EvaluationTime(oldEvaluationTime.m_evaluationTime, 
                        oldEvaluationTime.m_evaluationGroup, 
                        oldEvaluationTime.m_databaseAggregation);
            }
            Integer newTime = (Integer)newProps.get("TagEvaluationTime");
            if (newTime != null) {
                et.m_evaluationTime = newTime.intValue();
            }

            String newGroupName = (String)newProps.get("TagGroupName");
            if (newGroupName != null) {
                et.m_evaluationGroup = (newGroupName.length() > 0) ? newGroupName : null;
            }

            Boolean database = (Boolean)newProps.get("TagEvaluationDB");
            if (database != null) {
                et.m_databaseAggregation = database.booleanValue();
            }

            tagCell.setEvaluationTime(et);
            HyperlinkInfo newHyperlink = (HyperlinkInfo)newProps.get("Hyperlink");
            if (!leaveUnchangedIfAbsent || (newHyperlink != null)) {
                tagCell.m_hyperlink = newHyperlink;
            }
        }

        /**
         * Records the current values under the keys execute reads, and turns a null group into "",
         * which execute turns back into null. When the time or the hyperlink is null, its keys are
         * left out.
         */
        public Hashtable getProperties() {
            Hashtable oldProps = new Hashtable();
            RDTagCell tagCell = (RDTagCell)m_cell;                        
            EvaluationTime oldEvaluationTime = tagCell.getEvaluationTime();
            if (oldEvaluationTime != null) {
                oldProps.put("TagEvaluationTime", 
                        new Integer(oldEvaluationTime.m_evaluationTime));
                String oldGroupName = ((oldEvaluationTime == null) || 
                        (oldEvaluationTime.m_evaluationGroup == null)) ? "" :
                            oldEvaluationTime.m_evaluationGroup;
                            
                oldProps.put("TagGroupName",
                            oldGroupName);
                oldProps.put("TagEvaluationDB", 
                        new Boolean(oldEvaluationTime.m_databaseAggregation));
            }
            HyperlinkInfo oldHyperlink = tagCell.getHyperlink();
            if (oldHyperlink != null) {
                oldProps.put("Hyperlink", oldHyperlink);
            }
            
            oldProps.put(STRETCH_PROP, Boolean.valueOf(tagCell.willStretch()));
            
            return oldProps;
        }
        
        
    }
    	

}
