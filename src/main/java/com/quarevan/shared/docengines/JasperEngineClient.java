package com.quarevan.shared.docengines;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.reportdesigner.JasperConverter;
import com.quarevan.shared.reportdesigner.RDDocument;
import com.quarevan.shared.reportdesigner.RDDocumentPersister;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.ReportClassLoader;
import com.quarevan.shared.xml.ILocaleProvider;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

/// <summary>
/// Client-side report engine JasperReports.
/// </summary>
public class JasperEngineClient implements IDocEngineClient {

    // Public methods
    /// <summary>
    /// Gets the type of the template it works with, for example, "Report".
    /// </summary>
    @Override
    public String getTemplateType() {
        return "Report";
    }

    /// <summary>
    /// Gets a command to open a file with the specified name in an editor.
    /// </summary>
    /// <param name="templateFilePath">A full path to the temp location of the file</param>
    /// <returns>An object with a correct command to open the file in an external application
    /// and an identifier of the file. Can be null. In this case the file editing will not be
    /// available.</returns>
    @Override
    public FileToEdit getEditCommand(String templateFilePath) {
        // Null means file editing is unavailable for this engine.
        return null;
    }

    /// <summary>
    /// Gets the type of the files this client works with, for example, "rdd".
    /// </summary>
    @Override
    public String getTemplateFileType() {
        // Also used by createDynamicTemplate to pick the template entry out of an archive.
        return "rdd";
    }

    /// <summary>
    /// Specifies whether a client engine can work with archives having more than one file inside.
    /// </summary>
    /// <returns>true if archives are supported.</returns>
    @Override
    public boolean canHaveExternalResources() {
        return true;
    }

    /// <summary>
    /// Initialises the specified client-side report template by performing checks, compiling 
    /// executable code and determining extra information.
    /// </summary>
    /// <param name="tdef">Template definition. Expected: template file in the 'Template' field,
    /// other files (if needed) in the 'BinaryResources' field.</param>
    /// <param name="domainVersion">The latest version of the domain definition</param>
    @Override
    public void initialiseTemplate(DataPresentationTemplate tdef, IDomainVersion domainVersion)
            throws Exception {
        //     Save all required template files to the temp location
        ClassLoader orgClassLoader = null;
        Thread curThread = Thread.currentThread();
        Vector tempFiles = new Vector();
        try {
            BinaryResource template = tdef.getTemplate();
            if (template == null) {
                throw new Exception("Reports file is not provided");
            }

            String dirName = FileUtils.getTempDirectory();
            String filePath = resolveInDirectory(dirName, template.getName());
            FileUtils.writeFile(template.getData(), filePath);
            tempFiles.add(new File(filePath));

            BinaryResource[] others = tdef.getBinaryResources();
            if (others != null) {
                for (int i = 0; i < others.length; i++) {
                    String path = resolveInDirectory(dirName, others[i].getName());
                    FileUtils.writeFile(others[i].getData(), path);
                    tempFiles.add(new File(path));
                }
            }

            // The design is read back from the file written above, so the template must be on disk
            // before this call.
            JasperConverter.RDJasperDesign rdDesign =
                    createForCompilation(filePath, tdef, null, domainVersion);
            setReportSpecificValues(rdDesign, tdef);

            BinaryResource[] otherResources = tdef.getBinaryResources();
            if (otherResources != null) {
                for (int i = 0; i < otherResources.length; i++) {
                    String path = resolveInDirectory(dirName, otherResources[i].getName());
                    FileUtils.writeFile(otherResources[i].getData(), path);
                    tempFiles.add(new File(path));
                }
            }

            // Compilation runs with a class loader rooted at the temp directory, so it can reach
            // the resources written there. The previous loader is recorded first so the finally
            // block can put it back.
            orgClassLoader = curThread.getContextClassLoader();
            curThread.setContextClassLoader(new ReportClassLoader(orgClassLoader, dirName));
            JasperCompileManager.compileReport(rdDesign.m_design);
        } catch (JRException jre) {
            // Messages starting with "Report design not valid" are passed through as they are; any
            // other compile error becomes a generic message, and the details go to the console.
            String msg = jre.getMessage();
            System.out.println(jre);
            // if we have a detailed message use it,
            // otherwise return a less informative one
            throw new Exception(msg.startsWith("Report design not valid") ?
                    msg : "Error compiling report. Please see error messages in the console window");
        } finally {
            // Only restored when the swap was reached. Failures before it, such as a missing
            // template or a write error, leave the loader untouched.
            if (orgClassLoader != null) {
                curThread.setContextClassLoader(orgClassLoader);
            }
            // Temp files are deleted whether compilation succeeds or fails; the result of delete()
            // is not checked.
            Iterator iter = tempFiles.iterator();
            while (iter.hasNext()) {
                File tempFile = (File) iter.next();
                tempFile.delete();
            }
        }

    }

    /// <summary>
    /// Creates a data presentation template object based on a dynamic template file.
    /// Depending on the specific engine this operation may include some steps needed
    /// to make the template ready for immediate execution.
    /// </summary>
    /// <param name="templateName">The name of the template</param>
    /// <param name="fileName">The file name of the template file</param>
    /// <param name="fileData">The binary data of the template file</param>
    /// <param name="dirPath">A full path to the folder to store the file(s) in</param>
    /// <returns>Data presentation template</returns>
    @Override
    public DataPresentationTemplate createDynamicTemplate(String templateName, String fileName,
            byte[] fileData, String dirPath) throws Exception {
        BinaryResource templRes = null;
        Vector otherResources = new Vector();

        // A non-null result is treated as an archive. Every entry is written to dirPath, including
        // the entries that are not templates.
        Vector zipEntries = RDDocumentPersister.checkArchive(fileData);
        if (zipEntries != null) {
            Iterator iter = zipEntries.iterator();
            while (iter.hasNext()) {
                BinaryResource br = (BinaryResource) iter.next();
                String resName = br.getName();

                FileUtils.writeFile(br.getData(), resolveInDirectory(dirPath, resName));

                // The template is the entry whose extension matches getTemplateFileType(),
                // ignoring case. If several entries match, the last one wins.
                if (resName.toLowerCase().endsWith("." + getTemplateFileType()))
                    templRes = br;
                else
                    otherResources.add(br);
            }

            // Entries already written to dirPath stay on disk when this exception is thrown.
            if (templRes == null) {
                throw new Exception("Report archive does not have a file with rdd extension");
            }
        } else {
            // A single file is taken as the template without checking its extension.
            FileUtils.writeFile(fileData, resolveInDirectory(dirPath, fileName));
            templRes = new BinaryResource(fileName, fileData);
        }

        DataPresentationTemplate templ = new DataPresentationTemplate();
        templ.setName(templateName);
        templ.setType(getTemplateType());
        templ.setTemplate(templRes);

        int sz = otherResources.size();
        // Binary resources are set only when the archive had non-template entries; otherwise the
        // new template's default is left as it is.
        if (sz > 0) {
            BinaryResource[] or = new BinaryResource[sz];
            for (int i = 0; i < sz; i++) {
                or[i] = (BinaryResource) otherResources.get(i);
            }
            templ.setBinaryResources(or);
        }

        return templ;
    }

    /// <summary>
    /// This method will be called any time one or more entities, attributes, processes, documents,
    /// queries etc. are renamed in the domain, so that the template file and the related information
    /// can be updated accordingly.
    /// </summary>
    /// <param name="oldTemplate">Template definition effective before the renaming.</param>
    /// <param name="renamedElements">object holding information about renamed entities
    /// and attributes.</param>
    /// <param name="helper">optional additional helper providing private renaming information</param>
    /// <param name="domainVersion">the latest version of the domain</param>
    /// <returns>The updated template if it has changed, null otherwise.</returns>
    @Override
    public DataPresentationTemplate elementsRenamed(DataPresentationTemplate oldTemplate,
            RenamedElements renamedElements, INodeChangeHelper helper, IDomainVersion domainVersion) {
        // Never throws a checked exception: a missing template, missing data or any failure yields
        // null, which callers also read as "unchanged".
        File templateFile = null;
        String filePath = null;
        String resourceName = null;
        try {
            BinaryResource templResource = oldTemplate.getTemplate();
            if (templResource == null)
                return null;

            byte[] data = templResource.getData();
            if (data == null)
                return null;

            resourceName = templResource.getName();
            // Uses the system temp directory, not FileUtils.getTempDirectory(), and names the file
            // with an ".rdd" suffix.
            templateFile = File.createTempFile("doc", ".rdd");
            filePath = templateFile.getCanonicalPath();
            FileUtils.writeFile(data, filePath);

            RDDocument rdDoc = RDDocumentPersister.createFromFile(templateFile, null, domainVersion);
            rdDoc.elementsRenamed(renamedElements, helper);

            // The renamed document is written back over the same temp file; the file is then read
            // again below, so the new template holds the rewritten bytes under the original
            // resource name.
            RDDocumentPersister.saveToFile(rdDoc, templateFile);

            // Extracted values and the new bytes go on newTemplate; oldTemplate is passed only to
            // the converter.
            DataPresentationTemplate newTemplate = (DataPresentationTemplate) oldTemplate.deepCopy();
            JasperConverter.RDJasperDesign rdDesign = (new JasperConverter(null)).toJasperDesign(
                    rdDoc, oldTemplate);

            setReportSpecificValues(rdDesign, newTemplate);

            try {
                byte[] fileData = FileUtils.readFile(filePath);
                newTemplate.setTemplate(new BinaryResource(resourceName, fileData));
            } catch (Exception e) {
                // A failed read of the rewritten file is reported as "no change".
                return null;
            }

            return newTemplate;
        } catch (Exception e) {
            System.err.println("Error renaming elements in the document " + oldTemplate.getName() + " " + e.getMessage());
            if (templateFile != null) {
                templateFile.delete();
            }
            return null;
        } finally {
            if (templateFile != null) {
                templateFile.delete();
            }
        }
    }

    public static JasperConverter.RDJasperDesign createForCompilation(String reportDesignFileName,
            DataPresentationTemplate template, ILocaleProvider localeProvider, IDomainVersion domainVersion)
            throws Exception {

        // Initialise report design.
        RDDocument rdDoc = RDDocumentPersister.createFromFile(new File(reportDesignFileName), null, domainVersion);
        JasperConverter.RDJasperDesign rdDesign =
                (new JasperConverter(localeProvider)).toJasperDesign(rdDoc, template);

        //SPECIFY EXTRA CONFIGURATION
        //if we use scriptlets or charts add our JasperScriptlet class
        if ((rdDesign.m_scriptletInfos != null && rdDesign.m_scriptletInfos.size() > 0) ||
                (rdDesign.m_charts != null && rdDesign.m_charts.size() > 0)) {
            // The scriptlet class is set only when the design has at least one scriptlet or chart;
            // otherwise the converter's setting stays.
            rdDesign.m_design.setScriptletClass("com.quarevan.basserver.documents.JasperScriptlet");
        }

        return rdDesign;
    }

    /**
     * Copies the converter's results onto the template. Parameters are set only when the design
     * has any, so an earlier parameter array survives an empty list. Attribute paths are added
     * rather than replaced.
     */
    private static void setReportSpecificValues(JasperConverter.RDJasperDesign rdDesign,
            DataPresentationTemplate tdef) throws Exception {

        tdef.setReportCorrespondenceTables(rdDesign.m_expressions);
        tdef.setSubreportInfos(rdDesign.m_subreportInfos);
        tdef.setTables(rdDesign.m_tables);
        if (rdDesign.m_params != null && rdDesign.m_params.size() > 0) {
            String[] params = new String[rdDesign.m_params.size()];
            int i = 0;
            Iterator iter = rdDesign.m_params.iterator();
            while (iter.hasNext()) {
                params[i] = (String) iter.next();
                i++;
            }
            tdef.setParameters(params);
        }
        tdef.setScriptletInfos(rdDesign.m_scriptletInfos);
        tdef.addAttributePaths(rdDesign.m_extraAttrPaths);
        tdef.setProcessNames(rdDesign.m_procNames);
        tdef.setQueryNames(rdDesign.m_queryNames);
        tdef.setDocumentNames(rdDesign.m_docNames);
        tdef.setPresentationNames(rdDesign.m_presNames);
        tdef.setCharts(rdDesign.m_charts);
        tdef.setLocaleStrings(rdDesign.m_localeStrings);
    }

    /**
     * Joins the name onto the directory and rejects names whose canonical path is the directory
     * itself or lies outside it. With dirPath "/tmp/r", the name "../etc/x" resolves to
     * "/tmp/etc/x" and throws. Path.startsWith compares whole name elements, so "/tmp/rx/a" is not
     * under "/tmp/r". The returned path is the joined string, not the canonical one.
     */
    private static String resolveInDirectory(String dirPath, String name) throws IOException {
        String path = dirPath + "/" + name;
        File base = new File(dirPath + "/").getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name: " + name);
        }
        return path;
    }
}
