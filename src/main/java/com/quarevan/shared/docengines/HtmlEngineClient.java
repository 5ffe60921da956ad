/*
 * Handles HTML templates for the text engine. Tags are marked by << and >> as they appear escaped
 * in HTML source, and a template may come as a .htmlz zip archive holding other resources.
 * createDynamicTemplate unpacks such an archive into tempDir, checking each entry path with
 * isInsideDirectory before writing it. readHtmlData splits stored data back into HTML text and
 * resources. Files that are not archives go to TextEngineClient.
 */
package com.quarevan.shared.docengines;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class HtmlEngineClient extends TextEngineClient {

    public HtmlEngineClient() {
    }

    public String getTemplateType() {
        return "HTML document";
    }

    public String getTemplateFileType() {
        return "html";
    }

    protected String getStartTag() {
        return "&lt;&lt;";
    }

    protected String getEndTag() {
        return "&gt;&gt;";
    }

    public boolean canHaveExternalResources() {
        return true;
    }

    /**
     * Only names ending in .htmlz, in any case, are unzipped. Each entry is written under tempDir
     * before it is sorted, so written entries stay on disk even if no template is found. The entry
     * ending in .html becomes the template (the last one if several), and all others become binary
     * resources, which are set only when there is at least one.
     */
    public DataPresentationTemplate createDynamicTemplate(String name, String fileName, byte[] fileData, String tempDir) throws Exception {

        if (fileName.toLowerCase().endsWith(".htmlz")) {

            Vector resources = BinaryResource.unzipResources(fileData);
            if (resources == null || resources.size() == 0) {
                throw new Exception("Invalid structure of HTML archive - no resources found");
            }

            BinaryResource template = null;
            Vector otherResources = new Vector();
            Iterator iter = resources.iterator();
            while (iter.hasNext()) {
                BinaryResource br = (BinaryResource) iter.next();
                String resName = br.getName();
                String resPath = tempDir + "/" + resName;
                // A null name or a path that escapes tempDir, such as ../x.html, stops the whole
                // import before that entry is written.
                if (resName == null || !isInsideDirectory(tempDir + "/", resPath)) {
                    throw new Exception("Invalid structure of HTML archive - resource " + resName + " is outside of the archive folder");
                }
                FileUtils.writeFile(br.getData(), resPath);
                if (resName.toLowerCase().endsWith("." + getTemplateFileType())) {
                    template = br;
                    continue;
                }
                otherResources.add(br);
            }

            if (template == null) {
                throw new Exception("HTML archive does not have a file with html extension");
            }

            DataPresentationTemplate templ = new DataPresentationTemplate();
            templ.setName(name);
            templ.setType(getTemplateType());
            templ.setTemplate(template);
            int sz = otherResources.size();
            if (sz > 0) {
                BinaryResource or[] = new BinaryResource[sz];
                for (int i = 0; i < sz; i++) {
                    or[i] = (BinaryResource) otherResources.get(i);
                }
                templ.setBinaryResources(or);
            }
            return templ;

        }

        else {
            return super.createDynamicTemplate(name, fileName, fileData, tempDir);
        }
    }


    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator keeps /tmp/ab from counting as inside /tmp/a, and the length check rejects the
     * directory itself.
     */
    private static boolean isInsideDirectory(String dir, String path) throws IOException {
        String basePath = new File(dir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String targetPath = new File(path).getCanonicalPath();
        return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
    }

    public IDocEngineClient.FileToEdit getEditCommand(String tempFileName) {

        if (Utils.isWindows()) {
            return new FileToEdit("cmd.exe /k", "\"" + tempFileName + "\"");
        }
        else if (Utils.isMac()) {
            return new FileToEdit("", "open " + tempFileName);
        }
        else {
            return new FileToEdit("", "file://" + tempFileName);
        }

    }

    public static class HtmlDocumentInfo {
        public String m_html;
        public Vector m_resources;
    }

    /**
     * Any failure to unzip counts as a plain HTML file, and the bytes are decoded as UTF-8. In an
     * archive, every entry whose name contains .htm anywhere becomes m_html, with the last such
     * entry winning. All other entries go to m_resources, which stays null when there are none.
     * This match is looser than the .html suffix that createDynamicTemplate uses.
     */
    public static HtmlDocumentInfo readHtmlData(byte[] fileData) {

        Vector allResources = null;

        try {
            allResources = BinaryResource.unzipResources(fileData);
        }
        catch (Throwable e) {
            // not archived
        }

        HtmlDocumentInfo result = new HtmlDocumentInfo();

        if (allResources == null || allResources.size() <= 0) {
            try {
                result.m_html = new String(fileData, "UTF-8");
            }
            catch (Exception e) {
                // should not happen
            }
            return result;
        }

        Iterator iter = allResources.iterator();
        while (iter.hasNext()) {
            BinaryResource r = (BinaryResource) iter.next();
            String name = r.getName();
            if (name.toLowerCase().indexOf(".htm") != -1) {
                try {
                    result.m_html = new String(r.getData(), "UTF-8");
                }
                catch (Exception e) {
                    // should not happen
                }
            }
            else {
                if (result.m_resources == null) {
                    result.m_resources = new Vector();
                }
                result.m_resources.add(r);
            }
        }

        return result;
    }
}
