/*
 * Rule-language functions for files, documents and pictures: file tests, name parts, sizes,
 * modification dates, text reading, and image size, data and scaling. hasFunction states which
 * name and parameter count pairs exist, matching names without regard to case. getTypeClass states
 * each result type, and calculate computes values by dispatching first on parameter count, then on
 * name. Document and picture values arrive as DataObject arrays whose DOCTYPE attribute holds a
 * file name and DOCDATA the bytes. Image work decodes the bytes through a temporary file in
 * getImageFromDob, and scaleImage re-encodes as PNG through another temporary file. No SQL or fact
 * patterns are supplied.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.UndefinedValue;
import com.quarevan.shared.utils.Utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.TimeZoneUtils;

/**
 * Functions implementations: - FILE_EXISTS(<path>) - returns true if the file
 * identified by the parameter exists - FILE_NAME(<path or document>) - returns
 * name of the file without extension - FILE_EXTENSION(<path or document>) -
 * returns extension of the file identified by the parameter -
 * FILE_SIZE(<path or document>) - returns size of the file in bytes -
 * FILE_LAST_MODIFIED(<path>) - returns date the file identified by the
 * parameter was last modified - SCALE_IMAGE, IMAGE_WIDTH, IMAGE_HEIGHT,
 * IMAGE_DATA - operations on Picture attributes - READ_TEXT_FILE(<path>) -
 * returns contents of the text file identified by the parameter
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FileFunctionLibrary implements IFunctionLibrary
{
    /**
     * Checks whether the file identified by the parameter exists
     */
    public static final String FILE_EXISTS = "FILE_EXISTS";
    /**
     * Returns name of the file identified by the parameter, without extension
     */
    public static final String FILE_NAME = "FILE_NAME";
    /**
     * Returns extension of the file identified by the parameter
     */
    public static final String FILE_EXTENSION = "FILE_EXTENSION";

    /**
     * Returns size of the file in bytes identified by the parameter
     */
    public static final String FILE_SIZE = "FILE_SIZE";

    /**
     * Returns date and time file identified by the parameter was last modified
     */
    public static final String FILE_LAST_MODIFIED = "FILE_LAST_MODIFIED";
    
    /**
     * Scales an image by a factor or to a given width and height
     */
    public static final String SCALE_IMAGE_FUNC = "SCALE_IMAGE";

    /**
     * Returns height of an image
     */
    public static final String IMAGE_HEIGHT_FUNC = "IMAGE_HEIGHT";

    /**
     * Returns width of an image
     */
    public static final String IMAGE_WIDTH_FUNC = "IMAGE_WIDTH";

    /**
     * Returns type and data of an image as Base-64 encoded string
     */
    public static final String IMAGE_DATA_FUNC = "IMAGE_DATA";
    
    /**
     * Reads text file into a String attribute
     */
    public static final String READ_TEXT_FILE = "READ_TEXT_FILE";

    public String getName()
    {
        return "FileFunctions";
    }

    // SCALE_IMAGE is accepted only with two or three parameters; every other function only with
    // one. Any other count returns false.
    public boolean hasFunction(String functionName, int paramNmb)
    {
        if (paramNmb == 1)
        {
            if (functionName.equalsIgnoreCase(FILE_EXISTS) ||
                    functionName.equalsIgnoreCase(FILE_EXTENSION)
                    || functionName.equalsIgnoreCase(FILE_LAST_MODIFIED)
                    || functionName.equalsIgnoreCase(IMAGE_WIDTH_FUNC)
                    || functionName.equalsIgnoreCase(IMAGE_HEIGHT_FUNC)
                    || functionName.equalsIgnoreCase(IMAGE_DATA_FUNC)
                    || functionName.equalsIgnoreCase(READ_TEXT_FILE)
                    || functionName.equalsIgnoreCase(FILE_SIZE)
                    || functionName.equalsIgnoreCase(FILE_NAME))
            {
                return true;
            }           
            return false;            
        }
        else if (paramNmb == 2)
            return functionName.equalsIgnoreCase(SCALE_IMAGE_FUNC);
        else if (paramNmb == 3)
            return functionName.equalsIgnoreCase(SCALE_IMAGE_FUNC);

        return false;
    }

    public FunctionDescription[] getAvailableFunctions()
    {
        // User-facing help texts, one per function; SCALE_IMAGE's entry covers both its two- and
        // three-parameter forms.
        FunctionDescription[] results = new FunctionDescription[]
        { new FunctionDescription(FILE_EXISTS, "Checks whether the given file or directory exists\n" +
                        "Parameters: \nA string or string expression indicating file or directory name" +
                        "\n" + "Return: Yes or No"),

        new FunctionDescription(FILE_EXTENSION, "Returns extension of the given file or document" + "\n"
                        + "Parameters: " + "\nA string or string expression indicating file or directory name"
                        + " or an attribute of Document type" + "\n" + "Return: file extension"),

        new FunctionDescription(FILE_LAST_MODIFIED, "Returns the date when the given file was last modified"
                        + "\n" + "Parameters: " + "\nA string or string expression indicating file or directory name"
                        + "\n" + "Return: date last modified"),

        new FunctionDescription(FILE_NAME, "Returns the name of the given file or document (not including extension)" + "\n"
                        + "Parameters: " + "\nA string or string expression indicating file or directory name"
                        + " or an attribute of Document type" + "\n" + "Return: file name"),

        new FunctionDescription(FILE_SIZE, "Returns the size of the given file or document in bytes" + "\n"
                        + "Parameters: " + "\nA string or string expression indicating file or directory name"
                        + " or an attribute of Document type" + "\n" + "Return: file size in bytes"),

        new FunctionDescription(SCALE_IMAGE_FUNC,
                "Parameters: The function can have 2 or 3 parameters. The first parameter is always "
                +"attribute of Picture type."
                +"\n If two parameters are used the second parameter is the scale as number between 0 and 1" 
                +". \nIf 3 parameters are used"
                +" "
                +"the second and third parameters are desired width and height in pixels"
                +"Return: "
                +"   image scaled to the specified width and height"),

        new FunctionDescription(IMAGE_WIDTH_FUNC,
                "Parameters: attribute of Picture type representing an image"
                    + "\nReturn:    width of the provided image"),

        new FunctionDescription(IMAGE_HEIGHT_FUNC,
                "Parameters: attribute of Picture type representing an image"
                    + "\nReturn:    height of the provided image"),
                    
         new FunctionDescription(IMAGE_DATA_FUNC,
                    "Parameters: attribute of Picture type representing an image"
                        + "\nReturn:    type and data of the image as Base-64 encoded string. The string can be used in the HTML image element,\n for example: <img src='<<IMAGE_DATA(Object.Picture)>>'..."),
         
         new FunctionDescription(READ_TEXT_FILE,
                    "Parameters: attribute of Plain Text type or an expression producing a string that represents full file path" 
                        + "\nReturn:    text stored in the file,\n for example: Object.TextAttribute = READ_TEXT_FILE('c:/temp/myfile.txt')")        
        };

        return results;
    }

    public Object calculate(String functionName, Object[] params, INodeHelper nodeHelper) throws ParseException
    {
        // A null parameter array returns null for every function, before any name is checked.
        if (params == null)
            return null;

        if (params.length == 1)
        {
            if (functionName.equalsIgnoreCase(FILE_EXISTS))
            {
                // A missing or undefined path counts as a file that does not exist rather than as
                // an error.
                if (params[0] == null || params[0] instanceof UndefinedValue)
                    return new Boolean(false);
                if (params[0] instanceof String)
                {
                    File file = new File((String) params[0]);
                    return new Boolean(file.exists());
                }
                throw new ParseException("Function FILE_EXISTS expects a single PlainText parameter");
            }
            else if (functionName.equalsIgnoreCase(FILE_EXTENSION))
            {
                if (params[0] instanceof String)
                {
                    File file = new File((String) params[0]);
                    String name = file.getName();
                    // The extension comes from the last dot of the final path component only. For
                    // example, "c:/a.b/report.tar.gz" gives "gz", and a name with no dot gives
                    // null.
                    int idx = name.lastIndexOf(".");
                    return (idx < 0) ? null : name.substring(idx + 1);
                }
                else if ((params[0] instanceof SimpleDataObject[]) || (params[0] instanceof DataObject[]))
                {
                    // Only a one-element document array is read; arrays of any other length skip
                    // the remaining branches and reach the final null return.
                    DataObject[] sdobs = (DataObject[]) params[0];
                    if (sdobs.length == 1)
                    {
                        try
                        {
                            // DOCTYPE holds the document's file name; here the last dot is found
                            // in the whole string, with no path splitting.
                            String fullName = (String) sdobs[0].getAttributeValue("DOCTYPE");
                            if (fullName == null)
                                return null;
                            int idx = fullName.lastIndexOf(".");
                            return (idx < 0) ? null : fullName.substring(idx + 1);
                        }
                        catch (Exception e)
                        {
                            throw new ParseException("Invalid parameter to FILE_EXTENSION function");
                        }
                    }
                }
                else if (params[0] == null || params[0] instanceof UndefinedValue)
                {
                    // Null or undefined input yields an empty string, unlike the null returned for
                    // a name without a dot.
                    return "";
                }
                else
                    throw new ParseException("Function FILE_EXTENSION expects PlainText or Document parameter");
            }
            else if (functionName.equalsIgnoreCase(FILE_NAME))
            {
                if (params[0] instanceof String)
                {
                    File file = new File((String) params[0]);
                    String name = file.getName();
                    int idx = name.lastIndexOf(".");
                    // Only the last extension is stripped, so "report.tar.gz" gives "report.tar";
                    // a name with no dot is returned whole.
                    return (idx < 0) ? name : name.substring(0, idx);
                }
                else if ((params[0] instanceof SimpleDataObject[]) || (params[0] instanceof DataObject[]))
                {
                    DataObject[] sdobs = (DataObject[]) params[0];
                    if (sdobs.length == 1)
                    {
                        try
                        {
                            String fullName = (String) sdobs[0].getAttributeValue("DOCTYPE");
                            if (fullName == null)
                                return null;
                            int idx = fullName.lastIndexOf(".");
                            // Same rule applied to the document's DOCTYPE string, which is not
                            // split into path components first.
                            return (idx < 0) ? fullName : fullName.substring(0, idx);
                        }
                        catch (Exception e)
                        {
                            throw new ParseException("Invalid parameter to FILE_NAME function");
                        }
                    }
                }
                else if (params[0] == null || params[0] instanceof UndefinedValue)
                {
                    return "";
                }
                else
                    throw new ParseException("Function FILE_NAME expects PlainText or Document parameter");
            }
            else if (functionName.equalsIgnoreCase(FILE_LAST_MODIFIED))
            {
                if (params[0] instanceof String)
                {
                    File file = new File((String) params[0]);
                    // java.io.File.lastModified returns 0 for a file that does not exist, so a
                    // missing file yields the epoch date rather than an error.
                    long time = file.lastModified();
                    Calendar cal = TimeZoneUtils.getCalendarInstance();
                    cal.setTimeInMillis(time);
                    try
                    {
                        // If building the DateHolder throws, the exception is dropped and the call
                        // ends in the final null return.
                        return new DateHolder(cal);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    throw new ParseException("Function FILE_LAST_MODIFIED expects PlainText parameter");
                }
            }
            else if (functionName.equalsIgnoreCase(FILE_SIZE))
            {
                if (params[0] instanceof String)
                {
                    File file = new File((String) params[0]);
                    // java.io.File.length returns 0 for a missing file, so a missing path and a
                    // null parameter both give 0.
                    return (new Long(file.length()));
                }
                else if ((params[0] instanceof SimpleDataObject[]) || (params[0] instanceof DataObject[]))
                {
                    DataObject[] sdobs = (DataObject[]) params[0];
                    if (sdobs.length == 1)
                    {
                        try
                        {
                            // For a document, the size is the byte length of DOCDATA, and null
                            // data counts as 0.
                            byte[] data = (byte[]) sdobs[0].getAttributeValue("DOCDATA");
                            return (data == null) ? new Long (0) : new Long(data.length);
                        }
                        catch (Exception e)
                        {
                            throw new ParseException("Invalid parameter to FILE_SIZE function");
                        }
                    }
                }
                else if (params[0] == null || params[0] instanceof UndefinedValue)
                {
                    return new Long(0);
                }
                else
                    throw new ParseException("Function FILE_SIZE expects PlainText or Document parameter");
            }
            else if (functionName.equalsIgnoreCase(IMAGE_HEIGHT_FUNC) || functionName.equalsIgnoreCase(IMAGE_WIDTH_FUNC))
            {
                // Height and width share one branch. A null parameter returns null, while a value
                // that Utils.getDataObjectResult cannot turn into a DataObject raises an error.
                if (params[0] == null)
                    return null;
                DataObject dob = Utils.getDataObjectResult(params[0]);
                if (dob == null)
                    throw new ParseException("Invalid image in SCALE_IMAGE function");
                
                try
                {
                    BufferedImage image = getImageFromDob(dob);
                    // An image that cannot be decoded measures 0 rather than raising an error.
                    // This covers missing data or type, or a format with no ImageIO reader.
                    if (image == null)
                        return new Integer(0);
                    return new Integer(functionName.equalsIgnoreCase(IMAGE_HEIGHT_FUNC) ?  image.getHeight() : image.getWidth());
                }
                catch (Exception e)
                {
                    // Decoding failures, such as temporary file problems, are rethrown as
                    // ParseException carrying only the message.
                    throw new ParseException(e.getMessage());
                }
            }
            else if (functionName.equalsIgnoreCase(IMAGE_DATA_FUNC))
            {
                if (params[0] == null)
                    return null;
                DataObject dob = Utils.getDataObjectResult(params[0]);
                if (dob == null)
                    throw new ParseException("Invalid image in IMAGE_DATA function");
                
                // The Base-64 string for the picture is built by Utils.toImageDataString from the
                // resolved DataObject.
                return Utils.toImageDataString(dob);
            }            
            else if (functionName.equalsIgnoreCase(READ_TEXT_FILE))
            {
                // The path must already be a string; read failures are printed and rethrown with
                // their message.
                if (!(params[0] instanceof String))
                    throw new ParseException("First parameter must be string in " + functionName);                  
                try
                {
                    return FileUtils.readTextFile((String) params[0]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw new ParseException(e.getMessage());
                }
            }            
        }
        else if (params.length == 2)
        {
            if (functionName.equalsIgnoreCase(SCALE_IMAGE_FUNC))
            {
                if (params[0] == null)
                    return null;
                DataObject dob = Utils.getDataObjectResult(params[0]);
                if (dob == null)
                    throw new ParseException("Invalid image in SCALE_IMAGE function");
                // In the two-parameter form the second value is a factor. Non-numeric input
                // becomes 0 through getDouble and is rejected here along with an explicit 0. Width
                // and height are passed as -1 so that scaleImage uses the factor.
                double scale = getDouble(params[1]);
                if (scale == 0)
                    throw new ParseException("Invalid scaling parameters to SCALE_IMAGE function");
                return scaleImage(dob, -1, -1, scale);
            }
        }
        else if (params.length == 3)
        {
            if (functionName.equalsIgnoreCase(SCALE_IMAGE_FUNC))
            {
                if (params[0] == null)
                    return null;
                DataObject dob = Utils.getDataObjectResult(params[0]);
                if (dob == null)
                    throw new ParseException("Invalid image in SCALE_IMAGE function");
                
                // In the three-parameter form a non-numeric size becomes -1 through getNumber, and
                // scaleImage then derives that side from the other. For example, (picture, 200,
                // 'x') on an 800x600 image gives scale 0.25 and height 150.
                int w = getNumber(params[1]);
                int h = getNumber(params[2]);
                return scaleImage(dob, w, h, 0);
            }
        }

        return null;
    }

    public Class getTypeClass(String functionName, Collection parameters)
    {
        // The result class depends on the name alone; parameters are ignored. FILE_NAME,
        // FILE_EXTENSION, IMAGE_DATA and READ_TEXT_FILE fall through to String.
        if (functionName.equalsIgnoreCase(FILE_LAST_MODIFIED))
            return DateHolder.class;
        
        if (functionName.equalsIgnoreCase(FILE_SIZE))
            return Long.class;        
        
        if (functionName.equalsIgnoreCase(FILE_EXISTS))
            return Boolean.class;

        if (functionName.equalsIgnoreCase(SCALE_IMAGE_FUNC))
            return DataObject[].class;

        if (functionName.equalsIgnoreCase(IMAGE_HEIGHT_FUNC) || functionName.equalsIgnoreCase(IMAGE_WIDTH_FUNC))
            return Integer.class;
        
        // all the rest return string
        return String.class;
    }

    public String toSQL(String functionName, Collection node, ISQLBuilderHelper builderHelper) throws Exception
    {
        // Null for every function, so no SQL form is offered for any of them.
        return null;
    }

    public HashSet getRequiredFactPatterns(String functionName, Collection parameters)
    {
        // Null for every function, so no fact patterns are requested.
        return null;
    }

    // A width or height of -1 means unset. With both unset the factor applies, and with one unset
    // the other fixes the factor. The result is a one-element array holding a new PNG picture, or
    // the original picture when it cannot be decoded or an error occurs. It is null when DOCTYPE
    // is missing.
    private DataObject[] scaleImage(DataObject dob, int width, int height, double scale) throws ParseException
    {
        // Failure to create the temporary file lands in the outer catch and becomes a
        // ParseException.
        try
        {
            // temporary file to store the scaled image
            File scaledFile = File.createTempFile("scaledImage", ".png");
            try
            {
                BufferedImage image = getImageFromDob(dob);
                // An undecodable image is passed back unchanged rather than treated as an error.
                if (image == null)
                    return new DataObject[]
                    { dob }; // return current image if it cannot be scaled

                String name = (String) dob.getAttributeValue("DOCTYPE");
                if (name == null)
                {
                    System.err.println("Type of the image is not defined");
                    return null;
                }
                
                // Worked case: an 800x600 image with factor 0.5 and both sides -1 becomes 400x300.
                // The width-only and height-only cases arise from the three-parameter form when
                // one size is non-numeric.
                if (width == -1 || height == -1)
                {
                    if (width > 0)
                    {
                        // scale determined by width
                        scale = (double)width / image.getWidth();
                        height = (int) (image.getHeight() * scale);
                    }
                    else if (height > 0)
                    {
                        // scale determined by height
                        scale = (double)height / image.getHeight();
                        width = (int) (image.getWidth() * scale);
                    }
                    else
                    {
                        // both dimensions scaled by the given factor
                        width = (int) (image.getWidth() * scale);
                        height = (int) (image.getHeight() * scale);
                    }
                }
                // getScaledInstance returns a plain java.awt.Image, which ImageIO cannot write. It
                // is therefore drawn below onto a BufferedImage of the target size.
                Image scaled = image.getScaledInstance(width, height,Image.SCALE_SMOOTH);

      		    // The copy keeps the source's pixel type, or uses ARGB when that type is custom.
      		    BufferedImage tmp = new BufferedImage(width, height, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
                Graphics2D g2 = tmp.createGraphics();
                // A quality rendering hint is set before drawing so the copy favours quality over
                // speed.
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                
                g2.drawImage(scaled, 0, 0, width, height, null);
                // The graphics context is released before the image is encoded.
                g2.dispose();
                
                // now write the scaled image to a file
                ImageIO.write(tmp, "png", scaledFile);
                
                // The PNG bytes read back from the temporary file become the new picture's
                // DOCDATA.
                byte[] newData = FileUtils.readFile(scaledFile.getPath());
                
                int idx = name.lastIndexOf(".");
            	// The new picture keeps the original base name but takes a .png extension to match
            	// the re-encoded bytes, so "photo.jpg" becomes "photo.png".
            	SimpleDataObject newDob = new SimpleDataObject(EntityAttributeType.PICTURE_TYPE);
            	newDob.setAttributeValue("DOCDATA", newData);
            	newDob.setAttributeValue("DOCTYPE", 
                        name.substring(0, idx) + ".png");

            	return new DataObject[] {newDob};
            }
            catch (Exception e)
            {
                // Failures inside the inner block are printed and fall through to returning the
                // original picture.
                System.out.println(e.getMessage());
            }
            finally
            {
                // The temporary file is deleted on every exit from the inner block, including the
                // early returns.
                scaledFile.delete();
            }
        }
        catch (Exception e)
        {
            throw new ParseException(e.getMessage());
        }
        return new DataObject[]
        { dob }; // return current image if it cannot be scaled
    }
    
    // Returns null when DOCDATA or DOCTYPE is missing, when DOCTYPE has no dot, or when its
    // extension matches no ImageIO reader format. Matching ignores case, so "scan.JPG" matches
    // "jpg". The bytes are written to a temporary file with that extension and decoded by
    // ImageIO.read.
    private BufferedImage getImageFromDob(DataObject dob) throws Exception
    {
        byte[] data = (byte[]) dob.getAttributeValue("DOCDATA");
        if (data == null)
            return null;
        
        String name = (String) dob.getAttributeValue("DOCTYPE");
        if (name == null)
        {
            System.err.println("Type of the image is not defined");
            return null;
        }
        
        int idx = name.lastIndexOf(".");
        if (idx == -1)
        {
            System.err.println("Type of the image is unknown");
            return null;
        }
        
        String imageType = name.substring(idx + 1);
        boolean found = false;
        // The extension is checked against ImageIO's reader format names, so only formats this
        // runtime can decode go on.
        String[] formatNames = ImageIO.getReaderFormatNames();
        for (int i = 0; i < formatNames.length; i++)
        {
        	if (formatNames[i].equalsIgnoreCase(imageType))
        	{
        		found = true;
        		break;
        	}
        }
        
        if (!found)
        {
        	System.err.println("Image type " + imageType + " is not supported for scaling. Image will not be scaled");
        	return null;
        }

        // first create a temporary file to store the current image
        File imageFile = File.createTempFile("image", "." + imageType);
        FileUtils.writeFile(data, imageFile.getPath());
        try
        {
            // ImageIO.read returns null when no installed reader can decode the data. Read errors
            // are printed and also end in null, and the temporary file is deleted in every case.
            return ImageIO.read(imageFile);
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
        finally
        {
            imageFile.delete();
        }
        
        return null;
    }

    // Integer, Long and Double values are truncated to int, so 150.9 gives 150; any other value
    // gives -1, which scaleImage treats as an unset side.
    private int getNumber(Object param)
    {
        int nmb = -1;
        if (param instanceof Integer)
            nmb = ((Integer) param).intValue();
        else if (param instanceof Long)
            nmb = ((Long) param).intValue();
        else if (param instanceof Double)
            nmb = ((Double) param).intValue();

        return nmb;

    }
    
    // Integer, Long, Double and Float values are converted to double; any other value gives 0,
    // which the two-parameter SCALE_IMAGE branch rejects.
    private double getDouble(Object param)
    {
    	double nmb = 0;
        if (param instanceof Integer)
            nmb = ((Integer) param).intValue();
        else if (param instanceof Long)
            nmb = ((Long) param).intValue();
        else if (param instanceof Double)
            nmb = ((Double) param).doubleValue();
        else if (param instanceof Float)
            nmb = ((Float) param).doubleValue();

        return nmb;
    }
    
}
