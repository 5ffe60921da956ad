package com.quarevan.shared.docengines;

import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;

/// <summary>
/// Interface to be implemented by client-side report engines.
/// </summary>
public interface IDocEngineClient {

    /// <summary>
    /// Gets the type of the template it works with, for example, "Report".
    /// </summary>
    public String getTemplateType();

    /// <summary>
    /// Gets a command to open a file with the specified name in an editor.
    /// </summary>
    /// <param name="templateFilePath">A full path to the temp location of the file</param>
    /// <returns>An object with a correct command to open the file in an external application
    /// and an identifier of the file. Can be null. In this case the file editing will not be
    /// available.</returns>
    public FileToEdit getEditCommand(String templateFilePath);

    /// <summary>
    /// Gets the type of the files this client works with, for example, "rdd".
    /// </summary>
    public String getTemplateFileType();

    /// <summary>
    /// Specifies whether a client engine can work with archives having more than one file inside.
    /// </summary>
    /// <returns>true if archives are supported.</returns>
    public boolean canHaveExternalResources();

    /// <summary>
    /// Initialises the specified client-side report template by performing checks, compiling 
    /// executable code and determining extra information.
    /// </summary>
    /// <param name="tdef">Template definition. Expected: template file in the 'Template' field,
    /// other files (if needed) in the 'BinaryResources' field.</param>
    /// <param name="domainVersion">The latest version of the domain definition</param>
    public void initialiseTemplate(DataPresentationTemplate tdef, IDomainVersion domainVersion) throws Exception;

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
    public DataPresentationTemplate elementsRenamed(
            DataPresentationTemplate oldTemplate, RenamedElements renamedElements, INodeChangeHelper helper,
            IDomainVersion domainVersion);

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
    public DataPresentationTemplate createDynamicTemplate(String templateName, String fileName, byte[] fileData,
                                                          String dirPath) throws Exception;

    /// <summary>
    /// Stores the command line to open a file in an editor and an
    /// identifier of the file.
    /// </summary>
    public class FileToEdit {

        /**
         * Command line handed to an external application to open the file; stored as given, with
         * no check, so it can be null.
         */
        public String m_commandLine;
        /**
         * Identifier of the file being edited, stored as given; it can be null.
         */
        public String m_fileIdentifier;

        /**
         * Plain holder with public mutable fields and no validation; either argument may be null.
         */
        public FileToEdit(String commandLine, String fileIdentifier) {
            m_commandLine = commandLine;
            m_fileIdentifier = fileIdentifier;
        }
    }

    /// <summary>
    /// Stores the general print settings.
    /// </summary>
    public class PrintOptions {

        /**
         * Stored as given: zero or negative counts are neither rejected nor adjusted here.
         */
        public int m_numCopies;
        /**
         * Name of the target printer, stored as given; null is kept as is.
         */
        public String m_printerName;

        /**
         * No validation: both values go straight into the public fields, which callers may
         * overwrite later.
         */
        public PrintOptions(int numCopies, String printerName) {
            m_numCopies = numCopies;
            m_printerName = printerName;
        }
    }
}
