/*
 * Plugs plain text templates into the document-engine interface, treating text between "<<" and
 * ">>" as parameters. getTemplateText decodes the template bytes, and extractParameters scans them
 * using the start and end tags. The parameters it finds are either mapped to attribute paths on
 * the template (initialiseTemplate) or rewritten after elements are renamed (elementsRenamed).
 * createDynamicTemplate stores an uploaded file on disk and wraps the same bytes in a new
 * template. No state is kept between calls.
 */
package com.quarevan.shared.docengines;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.Utils;

import java.util.Vector;

public class TextEngineClient implements IDocEngineClient
{

    /**
     * Also used as the type of templates built by createDynamicTemplate, so those templates are
     * tied to this client.
     */
    @Override
    public String getTemplateType()
    {
        return "Text document";
    }


    @Override
    public FileToEdit getEditCommand(String templateFilePath)
    {
        if(Utils.isWindows())
        {
            // The path is wrapped in double quotes so a path containing spaces stays one argument
            // after cmd.exe /k.
            return new FileToEdit("cmd.exe /k", "\"" + templateFilePath + "\"");
        }
        else if(Utils.isMac())
        {
            return new FileToEdit("", "open " + templateFilePath);
        }
        else
        {
            return new FileToEdit("", "file://" + templateFilePath);
        }
    }


    @Override
    public String getTemplateFileType()
    {
        return "txt";
    }


    @Override
    public boolean canHaveExternalResources()
    {
        return false;
    }


    @Override
    public void initialiseTemplate(DataPresentationTemplate tdef, IDomainVersion domainVersion) throws Exception
    {
        String text = getTemplateText(tdef);
        // A template with no resource or unreadable data is left as it is rather than failing.
        if(text != null)
        {
            Vector taggedParams = extractParameters(text);
            if(taggedParams != null && taggedParams.size() > 0)
            {
                DocumentEngineUtils.setAttributePaths(taggedParams, tdef);
            }
        }
    }


    @Override
    public DataPresentationTemplate createDynamicTemplate(String templateName, String fileName, byte[] fileData, String dirPath)
                    throws Exception
    {
        // The file is written before the template is built, so a write failure throws and no
        // template is returned.
        FileUtils.writeFile(fileData, dirPath + "/" + fileName);

        DataPresentationTemplate templ = new DataPresentationTemplate();
        templ.setName(templateName);
        templ.setType(getTemplateType());
        templ.setTemplate(new BinaryResource(fileName, fileData));
        return templ;
    }


    @Override
    public DataPresentationTemplate elementsRenamed(DataPresentationTemplate oldTemplate, RenamedElements renamedElements,
                    INodeChangeHelper helper, IDomainVersion domainVersion)
    {
        String text = getTemplateText(oldTemplate);
        if(text == null)
        {
            return null;
        }

        Vector taggedParams = extractParameters(text);
        // A null result tells the caller no change is needed: there is no text, no parameters, or
        // (below) the rewrite left the text identical.
        if(taggedParams == null || taggedParams.size() == 0)
        {
            return null;
        }
        Vector modified = DocumentEngineUtils.getModifiedParameters(taggedParams, renamedElements, helper);
        // The rewritten parameters get the start and end tags appended, and are then passed with
        // the same tags to replaceParameters.
        Vector withTags = DocumentEngineUtils.appendTags(modified, getStartTag(), getEndTag());

        String newText = Utils.replaceParameters(text, withTags, getStartTag(), getEndTag());
        if(newText.equals(text))
        {
            return null;
        }

        // The old template is deep-copied so it stays untouched; only the copy gets the new paths
        // and text, and any exception while updating the copy yields null.
        DataPresentationTemplate newTemplate = (DataPresentationTemplate)oldTemplate.deepCopy();
        try
        {
            DocumentEngineUtils.setAttributePaths(modified, newTemplate);
            // getBytes uses the platform default charset, the same one new String(data) used in
            // getTemplateText, and the resource keeps the old name.
            BinaryResource br = new BinaryResource(oldTemplate.getTemplate().getName(), newText.getBytes());
            newTemplate.setTemplate(br);
            return newTemplate;
        }
        catch(Exception e)
        {
            return null;
        }
    }


    // -------------------------- non-interface methods

    /**
     * Returns actual text representation of this template
     *
     * @param template DataPresentationTemplate instance
     * @return the template text, or null if it is not available
     */
    protected String getTemplateText(DataPresentationTemplate template)
    {
        try
        {
            BinaryResource templData = template.getTemplate();
            if(templData == null)
            {
                return null;
            }
            byte[] data = templData.getData();
            if(data == null)
            {
                return null;
            }

            // Decoded with the platform default charset; no encoding is taken from the template.
            return new String(data);

        }
        catch(ResourceUnavailableException re)
        {
            // An unavailable resource is handled like a missing one, so callers only need to check
            // for null.
            return null;
        }
    }


    /**
     * Retrieves the list of tagged parameters.
     */
    protected Vector extractParameters(String text)
    {
        return Utils.extractParameters(text, getStartTag(), getEndTag());
    }


    protected String getStartTag()
    {
        return "<<";
    }


    protected String getEndTag()
    {
        return ">>";
    }

}
