package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.FileUtils;
import com.jgraph.graph.GraphConstants;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.type.HorizontalImageAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.VerticalImageAlignEnum;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * This class corresponds to one JasperReports image cell.
 */
public class RDImageCell extends RDCell {
    /**
     * ImageN edit undoable edit class. This class provides undo and redo for
     * the whole image N edit dialog.
     */
    private static class ImageEdit extends RDCellEdit {
        /**
         * Constructs edit for specified cell and with specified new and
         * old attributes.
         *
         * @param cell a cell to edit.
         * @param newProps set of modified properties
         * @param leaveUnchangedIfAbsent flag indicating that the cell's attributes should remain unchanged if basic edit is not found among new attributes
         */
        public ImageEdit(RDImageCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent) {
            super(cell, newProps, leaveUnchangedIfAbsent);
        }

        /**
         * Executes the edit.
         *
         * @param newProps set of modified properties
         * @param leaveUnchangedIfAbsent flag indicating that the cell's attributes should remain unchanged if basic edit is not found among new attributes
         */
        public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent) {
            // First set default properties.
            executeDefaultEdit(newProps, leaveUnchangedIfAbsent);

            // Now set image specific properties.
            RDImageCell imageCell = (RDImageCell)m_cell;
            // The image is reloaded only when the path differs from the current one, and the cell
            // bounds are kept. A load failure is only printed, so the rest of the edit still
            // applies and the cell keeps its previous image and path.
            String imgSrc = (String)newProps.get(IMAGE_SRC_PROP);
            if(imgSrc != null && !imgSrc.equals(imageCell.getSourceFileName())) {
                // Path has changed.
                try {
                    // Do not use new image bounds.
                    imageCell.loadImage(imgSrc, false);
                } catch(Exception e) {
                    System.err.println(e.getMessage());
                }
            }

            SystemCalculationInfo sci = (SystemCalculationInfo)newProps.get(SYSTEM_CALC_PROP);
            // With leaveUnchangedIfAbsent set, a missing entry keeps the current calculation info;
            // otherwise a missing entry clears it. Info without a scriptlet class name counts as
            // none, which makes the image static again.
            if(!leaveUnchangedIfAbsent || sci != null) {
                if (sci != null) {
                    if (sci.m_scriptletClassName == null) {
                        sci = null;
                    }
                }
                imageCell.m_systemCalcInfo = sci;
            }

            HyperlinkInfo newHyperlink = (HyperlinkInfo)newProps.get(HYPERLINK_PROP);
            // Same rule as for the calculation info: absent means keep or clear depending on
            // leaveUnchangedIfAbsent.
            if(!leaveUnchangedIfAbsent || newHyperlink != null) {
                if(newHyperlink != null) {
                    // A type of -1 means no hyperlink.
                    if(newHyperlink.getType() == -1) {
                        newHyperlink = null;
                    }
                }
                imageCell.m_hyperlink = newHyperlink;
            }

            BordersInfo newBorders = (BordersInfo)newProps.get(BORDERS_PROP);
            // Empty borders are treated as no borders.
            if(!leaveUnchangedIfAbsent || newBorders != null) {
                if(newBorders != null) {
                    if(newBorders.isEmpty()) {
                        newBorders = null;
                    }
                }
                // An existing BordersInfo goes through setFrom and its return value is stored; the
                // new object is stored as it is only when the cell has no borders yet.
                imageCell.m_borders = (imageCell.m_borders == null) ? newBorders
                                                                    : imageCell.m_borders.setFrom(newBorders);
            }
        }

        /**
         * Gets properties, which define this edit.
         * @return Hashtable containing current edit properties.
         */
        public Hashtable getProperties() {
            // Hashtable does not accept null values, so unset properties are left out and a
            // missing key stands for "none".
            Hashtable oldProps = new Hashtable();
            RDImageCell imageCell = (RDImageCell)m_cell;

            String oldFileName = imageCell.getSourceFileName();
            if(oldFileName != null) {
                oldProps.put(IMAGE_SRC_PROP, oldFileName);
            }

            SystemCalculationInfo old = imageCell.getSystemCalculationInfo();
            if(old != null) {
                oldProps.put(SYSTEM_CALC_PROP, old);
            }

            HyperlinkInfo oldHyperlink = imageCell.getHyperlink();
            if(oldHyperlink != null) {
                oldProps.put(HYPERLINK_PROP, oldHyperlink);
            }

            BordersInfo oldBorders = imageCell.getBorders();
            if(oldBorders != null) {
                oldProps.put(BORDERS_PROP, oldBorders);
            }

            return oldProps;
        }
    }

    /**
     * Keys of the property table passed to setProperties and read back by ImageEdit; the edit
     * dialog and undo both depend on these exact strings.
     */
    public static final String IMAGE_SRC_PROP = "ImageSrcProp";
    public static final String SYSTEM_CALC_PROP = "ImageSystemCalc";
    public static final String HYPERLINK_PROP = "Hyperlink";
    public static final String BORDERS_PROP = "Borders";

    private String m_srcFileName;
    private ImageIcon m_icon;
    private transient byte[] m_fileData;
    private SystemCalculationInfo m_systemCalcInfo;
    private HyperlinkInfo m_hyperlink;
    private BordersInfo m_borders;

    // Type of SDO object of the RDImageCell.
    private static SDOType s_type = null;

    /**
     * Attribute names of the data object written by asDataObject and read by
     * initialiseFromDataObject; renaming one stops older data objects from loading that value.
     */
    private static final String ATTR_FILE_NAME = "FName";
    private static final String ATTR_SYSTEM_CALC_INFO = "SCI";
    private static final String ATTR_HYPERLINK = "Hyper";
    private static final String ATTR_BORDERS = "Borders";
    private static final String ATTR_VERT_ALIGN = "VAlign";
    private static final String ATTR_HORIZ_ALIGN = "HAlign";

    /**
     * Constructs an image cell
     * @param bandName name of the band to add the cell to.
     */
    public RDImageCell(String bandName) {
        super(bandName);

        if(s_type == null) {
            initType();
        }
    }

    public RDImageCell() {
        if(s_type == null) {
            initType();
        }
    }

    /**
     * Makes a copy of the cell.
     *
     * @return a copy of the cell.
     */
    public Object clone() {
        RDImageCell clone = (RDImageCell)super.clone();
        clone.m_srcFileName = m_srcFileName;

        // Nested info objects are cloned so that edits to the copy do not reach the original cell.
        if(m_systemCalcInfo != null) {
            clone.m_systemCalcInfo = (SystemCalculationInfo)m_systemCalcInfo.clone();
        }

        if(m_hyperlink != null) {
            clone.m_hyperlink = (HyperlinkInfo)m_hyperlink.clone();
        }

        if(m_borders != null) {
            clone.m_borders = (BordersInfo)m_borders.clone();
        }

        // The file data array is shared with the copy, not duplicated.
        clone.m_fileData = m_fileData;

        return clone;
    }

    /**
     * Gets a collection of all external resource paths (Strings) used by
     * the object e.g image and subreport design file paths.
     *
     * @return a collection of external resource paths.
     */
    public Collection getExternalResourcePaths() {
        String fileName = getSourceFileName();

        // Returns null, not an empty collection, when no image source is set.
        if(fileName == null) {
            return null;
        }
        else {
            Vector results = new Vector(1);
            results.add(fileName);

            return results;
        }
    }

    /**
     * Sets the new path (must support all the old external resource paths).
     *
     * @param path the new path
     */
    public void setExternalResourcePath(String path) throws Exception {
        setSrcPath(path);
    }

    /**
     * Returns the source file name.
     *
     * @return the source file name.
     */
    public String getSourceFileName() {
        return m_srcFileName;
    }

    /**
     * Loads image from the file.
     *
     * @param fileName file name.
     * @param resetBounds defines, whether the bounds must be adjusted
     * to fit to the loaded image.
     * @exception Exception if image loading failed.
     */
    public void loadImage(String fileName, boolean resetBounds) throws Exception {
        // The size check and the bounds change run only with resetBounds; with false, the image is
        // taken whatever size it reports.
        ImageIconBean ib = new ImageIconBean(fileName);
        if(ib != null && resetBounds) {
            int w = ib.getIconWidth();
            int h = ib.getIconHeight();

            // A negative width or height means the image could not be decoded.
            if(w < 0 || h < 0) {
                throw new Exception("Image was not created. Image may be of unsupported format");
            }

            // Reset the bounds.
            Map attrs = getAttributes();
            // The location is kept and the size becomes the image size. For example, bounds (10,
            // 20, 300, 200) and a 120x80 image give (10, 20, 120, 80). Without bounds in the
            // attributes nothing changes.
            Rectangle bounds = GraphConstants.getBounds(attrs);

            if(bounds != null) {
                GraphConstants.setBounds(attrs, new Rectangle(bounds.getLocation(),
                                                              new Dimension(w, h)));
            }
        }
        // The icon and source name are set only after everything above has succeeded, so an
        // exception leaves both as they were.
        m_icon = ib;
        setSrcFileName(fileName);
    }

    /**
     * Should be called at the start of the cell copy process.
     *
     * Copies the image file contents into the file data store.
     */
    public void notifyCopyStarted() {
        try {
            // The contents are captured now so that notifyPasteFinished can write them out again.
            // On failure any previously captured data stays.
            m_fileData = FileUtils.readFile(m_srcFileName);
        }
        catch(Exception e) {
            System.err.println("Unable to load image file " + e.getMessage());
        }
    }

    /**
     * Should be called when the cell is pasted.
     *
     * Creates a file and writes image contents into the newly created
     * file. The cell path property is updated to the new path.
     */
    public void notifyPasteFinished() {
        // Does nothing unless notifyCopyStarted captured the file contents.
        if(m_fileData != null && m_srcFileName != null) {
            try {
                File f = new File(m_srcFileName);
                String fileName = f.getName();

                String tempDir = FileUtils.getTempDirectory();
                // For example, "/imgs/logo.png" is written to "<temp dir>/logo.png".
                String filePath = tempDir + "/" + fileName;

                FileUtils.writeFile(m_fileData, filePath);
                // The path is set directly without reloading, so the icon is not rebuilt here.
                m_srcFileName = filePath;

                // Cleared only after a successful write, so a failed write leaves the data for a
                // later call.
                m_fileData = null;
            }
            catch(Exception e) {
                System.err.println("Unable to create image file " + e.getMessage());
            }
        }
    }

    /**
     * Sets the source file name.
     *
     * @param fileName file name.
     */
    void setSrcFileName(String fileName) {
        m_srcFileName = fileName;
    }

    /**
     * Gets the image icon.
     *
     * @return image icon.
     */
    public ImageIcon getIcon() {
        return m_icon;
    }

    /**
     * Gets the system calculation info.
     *
     * @return system calculation info.
     */
    public SystemCalculationInfo getSystemCalculationInfo() {
        return m_systemCalcInfo;
    }

    /**
     * Sets the system calculation info for the image.
     *
     * @param info system calculation information of dynamic images.
     * Set to null for static images.
     */
    public void setSystemCalculationInfo(SystemCalculationInfo info) {
        m_systemCalcInfo = info;
    }

    /**
     * Gets the hyperlink information for the image.
     *
     * @return hyperlink information for the image.
     */
    public HyperlinkInfo getHyperlink() {
        return m_hyperlink;
    }

    /**
     * Sets the hyperlink information for the image.
     *
     * @param info hyperlink information.
     * Set to null to reset the hyperlink information.
     */
    public void setHyperlink(HyperlinkInfo info) {
        m_hyperlink = info;
    }

    /**
     * Gets borders information.
     * @return borders information.
     */
    public BordersInfo getBorders() {
        return m_borders;
    }

    /**
     * Sets new borders information.
     * @param info new borders information to set.
     */
    public void setBorders(BordersInfo info) {
        m_borders = info;
    }

    /**
     * Creates apropriate undoable edit object which will handle setting of cell properties.
     * It can be used if cell supports edit dialog to change its properties.
     *
     * @param props modified properties
     * @param leaveUnchangedIfAbsent flag indicating that the cell's attributes should remain unchanged if basic edit is not found among new attributes
     * @return undoable edit object.
     */
    public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent) {
        return new ImageEdit(this, props, leaveUnchangedIfAbsent);
    }

    /**
     * Returns JasperElement objects, which represent this cell.
     * JasperElements are elements of the internal Jasper model and should be
     * then printed using the Jasper print engine.
     *
     * @param jHelper JasperBuilderHelper object to aid in Jasper elements construction.
     * @return a collection of the JasperElement objects.
     */
    public Collection toJasperElements(IJasperBuilderHelper jHelper) throws Exception {
        Vector results = new Vector(1);

        JRDesignImage jrImage = new JRDesignImage(jHelper.getJasperDesign());

        setGenericJasperAttributes(jrImage);

        // set alignment
        setAlignment(jrImage, getAttributes());

        JRDesignExpression imageExpr = null;

        // A static image needs a source file; without one no Jasper element is produced and null
        // is returned, not an empty collection.
        if(m_systemCalcInfo == null) {
            if(m_srcFileName == null) {
                return null;
            }

            imageExpr = new JRDesignExpression();
            // Only the file name is used, assuming that all images used in
            // the report template are included in the report's image folder.
            File f = new File(m_srcFileName);
            // The expression is a quoted string literal of the file name only. For example,
            // "/home/u/logo.png" becomes "logo.png" in quotes.
            imageExpr.setText("\"" + f.getName() + "\"");
        }
        else {
            // A dynamic image takes its value from a scriptlet expression typed as java.awt.Image
            // and keyed by the cell name.
            imageExpr = jHelper.getScriptletExpression(m_systemCalcInfo, m_name, Image.class);
        }

        jrImage.setExpression(imageExpr);

        if(m_hyperlink != null) {
            // Set hyperlink for the image.
            jrImage.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
            jrImage.setHyperlinkReferenceExpression(m_hyperlink.toJasperExpression(jHelper));
        }

        if(m_borders != null) {
            // Set borders to image's line box.
            m_borders.toJasperElements(jrImage.getLineBox());
        }

        results.add(jrImage);

        return results;
    }

    /**
     * This member is called whenever the names of any external elements used by this node have changed
     *
     * @param renamedElements object that contains collections of the renamed elements
     * @param helper INodeChangeHelper used for processing changed references
     *
     * @return true if node was changed.
     */
    public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
        return m_hyperlink != null ?
               m_hyperlink.elementsRenamed(renamedElements, helper) :
               false;
    }

    /**
     * Accepts specified cell search criteria.
     *
     * @param csc the cell search criteria to accept.
     *
     * @return true only and only if specified cell search criteria matches this cell.
     */
    public boolean accept(CellSearchCriteria csc) {
        if(acceptByName(csc)) {
            return true;
        }

        return (m_hyperlink == null) ? false : m_hyperlink.accept(csc);
    }

    /**
     * Moves the image source to the given directory: the last element of the
     * current source path is appended to the given path and the image is
     * reloaded from there. Does nothing if no source is set.
     *
     * @param path new image source directory.
     * @exception Exception if the image cannot be loaded.
     */
    public void setSrcPath(String path) throws Exception {
        if(this.m_srcFileName == null) {
            return;
        }

        File f = new File(this.m_srcFileName);
        String fileName = f.getName();

        // For example, source "/old/logo.png" and path "/new" give "/new/logo.png". The bounds are
        // kept.
        this.loadImage(path + "/" + fileName, false);
    }

    public DataObject asDataObject() {
        DataObject dob = new SimpleDataObject(s_type);

        setGenericValues(dob);

        try {
            dob.setAttributeValue(ATTR_FILE_NAME, m_srcFileName);

            // Set alignment.
            Map attrs = getAttributes();

            dob.setAttributeValue(ATTR_VERT_ALIGN,
                                  new Integer(GraphConstants.getVerticalAlignment(attrs)));

            dob.setAttributeValue(ATTR_HORIZ_ALIGN,
                                  new Integer(GraphConstants.getHorizontalAlignment(attrs)));

            // Set system calc info.
            if(m_systemCalcInfo == null) {
                dob.setAttributeValue(ATTR_SYSTEM_CALC_INFO, null);
            }
            else {
                // Nested values are stored as one-element DataObject arrays, or null when absent;
                // the reader uses only the first element.
                DataObject[] d = {m_systemCalcInfo.asDataObject()};
                dob.setAttributeValue(ATTR_SYSTEM_CALC_INFO, d);
            }

            // Set hyperlink info.
            if(m_hyperlink == null) {
                dob.setAttributeValue(ATTR_HYPERLINK, null);
            }
            else {
                DataObject[] d = {m_hyperlink.asDataObject()};
                dob.setAttributeValue(ATTR_HYPERLINK, d);
            }

            // Set borders info.
            if(m_borders == null) {
                dob.setAttributeValue(ATTR_BORDERS, null);
            }
            else {
                DataObject[] d = {m_borders.asDataObject()};
                dob.setAttributeValue(ATTR_BORDERS, d);
            }
        }
        catch(InvalidParameterException e) {
            // Something really wrong.
        }
        // If a set fails, the object is returned with only the attributes set up to that point.
        return dob;
    }

    /**
     * Initialises properties of the cell from the supplied data object.
     * @param dob data object to reconstruct cell from.
     * @exception DataObjectException if something is wrong.
     */
    public void initialiseFromDataObject(DataObject dob)
        throws DataObjectException {

        getGenericValues(dob);

        try {
            // A missing file name rejects the whole object, but an image that cannot be loaded is
            // only reported. If loadImage throws, the source name is not recorded either.
            String srcFileName = (String)dob.getAttributeValue(ATTR_FILE_NAME);
            if(srcFileName == null) {
                throw new DataObjectException("Source file name property is not defined in the data object for image cell");
            }

            try {
                // Do not reset the image bounds.
                loadImage(srcFileName, false);
            }
            catch(Exception e) {
                // Just output the wrong image path.
                System.err.println("Image path " +
                                   srcFileName +
                                   " is invalid or image format is not supported");
            }
        }
        catch(InvalidParameterException e) {
            throw new DataObjectException("Source file name property is not defined in the data object for image cell");
        }

        // Get the system calculation info.
        try {
            DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_SYSTEM_CALC_INFO);
            // A null or empty array means the image is static.
            if(d == null || d.length == 0) {
                m_systemCalcInfo = null;
            }
            else {
                m_systemCalcInfo = new SystemCalculationInfo();
                m_systemCalcInfo.initialiseFromDataObject(d[0]);
            }
        }
        catch(InvalidParameterException ipe) {
            // Will not occur, as attribute values are correctly set.
            m_systemCalcInfo = null;
        }

        // Set alignment.
        Map attrs = getAttributes();
        try {
            Integer i = (Integer)dob.getAttributeValue(ATTR_VERT_ALIGN);
            // A missing alignment defaults to centre, on both axes.
            if(i == null) {
                GraphConstants.setVerticalAlignment(attrs, SwingConstants.CENTER);
            }
            else {
                GraphConstants.setVerticalAlignment(attrs, i.intValue());
            }
        }
        catch(InvalidParameterException ipe) {
            // Will not occur, as attribute values are correctly set.
            GraphConstants.setVerticalAlignment(attrs, SwingConstants.CENTER);
        }

        try {
            Integer i = (Integer)dob.getAttributeValue(ATTR_HORIZ_ALIGN);
            if(i == null) {
                GraphConstants.setHorizontalAlignment(attrs, SwingConstants.CENTER);
            }
            else {
                GraphConstants.setHorizontalAlignment(attrs, i.intValue());
            }
        }
        catch(InvalidParameterException ipe) {
            // Will not occur, as attribute values are correctly set.
            GraphConstants.setHorizontalAlignment(attrs, SwingConstants.CENTER);
        }

        // Get the hyperlink info.
        try {
            DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_HYPERLINK);

            if(d == null || d.length == 0) {
                m_hyperlink = null;
            }
            else {
                m_hyperlink = new HyperlinkInfo();
                m_hyperlink.initialiseFromDataObject(d[0]);
            }
        }
        catch(InvalidParameterException ipe) {
            // Will not occur, as attribute values are correctly set.
            m_hyperlink = null;
        }

        // Get the borders info.
        try {
            DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_BORDERS);

            if(d == null || d.length == 0) {
                m_borders = null;
            }
            else {
                m_borders = new BordersInfo();
                m_borders.initialiseFromDataObject(d[0]);
            }
        }
        catch(InvalidParameterException ipe) {
            // Will not occur, as attribute values are correctly set.
            m_borders = null;
        }
    }

    /**
     * SwingConstants CENTER maps to MIDDLE vertically. Values other than the three handled on each
     * axis leave the Jasper element's default untouched.
     */
    static void setAlignment(JRDesignImage jrImage, Map attrs) {
        // set alignment
        int va = GraphConstants.getVerticalAlignment(attrs);
        if(va == SwingConstants.BOTTOM) {
            jrImage.setVerticalImageAlign(VerticalImageAlignEnum.BOTTOM);
        }
        else if(va == SwingConstants.CENTER) {
            jrImage.setVerticalImageAlign(VerticalImageAlignEnum.MIDDLE);
        }
        else if(va == SwingConstants.TOP) {
            jrImage.setVerticalImageAlign(VerticalImageAlignEnum.TOP);
        }

        int ha = GraphConstants.getHorizontalAlignment(attrs);
        if(ha == SwingConstants.LEFT) {
            jrImage.setHorizontalImageAlign(HorizontalImageAlignEnum.LEFT);
        }
        else if(ha == SwingConstants.CENTER) {
            jrImage.setHorizontalImageAlign(HorizontalImageAlignEnum.CENTER);
        }
        else if(ha == SwingConstants.RIGHT) {
            jrImage.setHorizontalImageAlign(HorizontalImageAlignEnum.RIGHT);
        }
    }

    /**
     * Inits the SDO type.
     */
    private void initType() {
        // Built once by the first constructor and shared by all instances. Nested attribute types
        // come from fresh instances of the info classes.
        s_type = new SDOType("RDImageCell");

        setGenericAttributes(s_type);

        try {
            s_type.addAttribute(ATTR_FILE_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_SYSTEM_CALC_INFO,
                                new SystemCalculationInfo().getSDOType());
            s_type.addAttribute(ATTR_HYPERLINK,
                                new HyperlinkInfo().getSDOType());
            s_type.addAttribute(ATTR_BORDERS, new BordersInfo().getSDOType());
            s_type.addAttribute(ATTR_VERT_ALIGN, SDOType.INT32);
            s_type.addAttribute(ATTR_HORIZ_ALIGN, SDOType.INT32);
        }
        catch(Exception e) {
            // Will not occur.
        }
    }
}
