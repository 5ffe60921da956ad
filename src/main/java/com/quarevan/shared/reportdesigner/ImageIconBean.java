package com.quarevan.shared.reportdesigner;

import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

public class ImageIconBean extends ImageIcon
{
    /**
     * Holds the path exactly as given for the file constructors, but the URL external form for the
     * URL constructors and setFileName.
     */
    private String filename = null;

    /**
     * No-arg constructor for bean instantiation
     */
    public ImageIconBean()
    {
    }

    /**
     * Construct an image from the specified file.
     */
    public ImageIconBean(String filename)
    {
        super(filename);
        this.filename = filename;
    }

    /**
     * Construct an image from the specified file with a specified
     * description string
     */
    public ImageIconBean(String filename, String description)
    {
        super(filename, description);
        this.filename = filename;
    }

    /**
     * Construct an image that is loaded from a given URL.
     */
    public ImageIconBean(URL location)
    {
        super(location);               //tracker waits for image to load !
        filename = location.toExternalForm();   // Get absolute URL string
    }

    /**
     * Construct an image that is loaded from a given URL and
     * allocate a description.
     */
    public ImageIconBean(URL location, String description)
    {
        super(location, description); // tracker waits for image to load !
        filename = location.toExternalForm();   // Get absolute URL string
    }

    /** Get the filename that we loaded the image from. */
    public String getFileName()
    {
        return filename;
    }

    /** Set the filename (as a URL or a file path) and load the image from it */
    public void setFileName(String filename)
    {
        // A string that does not parse as a URL is treated as a file path, e.g. /tmp/a.png becomes
        // file:/tmp/a.png.
        URL loadableName;
        try
        {
            try
            {
                loadableName = new URL(filename);
            }
            catch (MalformedURLException ex)
            {
                loadableName = new File(filename).toURL();
            }

            // use the URL format for our filename internally
            this.filename = loadableName.toExternalForm();
        }
        catch(Exception ex)
        {
            // On failure the previous filename and image are kept and nothing is reported.
            return;
        }

        // use whatever name we had as the description if there was no explicitly set one
        if(getDescription() == null)
        {
            // The raw argument, not the URL form, becomes the description, and only if none was
            // set.
            setDescription(filename);
        }

        // ok, now try to load the image...
        setImage(Toolkit.getDefaultToolkit().getImage(loadableName));
    }
}
