package com.quarevan.shared.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class ProductBanner {
    
    public String m_product;

    public String m_version;
    
    /**
     * The Version property parsed as a float, or -1 when it is missing or not numeric; for
     * example, "3.2" gives 3.2 and "3.2.1" leaves -1.
     */
    public float m_versionShort = -1.0f;

    public String m_company;

    public String m_copyright;
    
    public int m_buildNo = -1;

    public String m_acknowledgments;

    /**
     * The build file is read only when useBuildNumber is true, from build.number in the same
     * directory as filePath. With Version=3.2 and build.number=57 this gives m_versionShort 3.2,
     * m_buildNo 56 and m_version "Version 3.2 (Build 56)". With no Version, the build number is
     * still stored but m_version is null.
     */
    public static ProductBanner loadFromFile(String filePath, boolean useBuildNumber) {
        ProductBanner banner = new ProductBanner();
        Properties props1 = new Properties();
        Properties props2 = new Properties();
        FileInputStream fs1 = null;
        FileInputStream fs2 = null;
        try {
            File file = new File(filePath);
            fs1 = new FileInputStream(file);
            props1.load(fs1);

            banner.m_product = props1.getProperty("Product");
            banner.m_company = props1.getProperty("Company");

            String build = null;
            if (useBuildNumber) {
                try{
                    String buildFilePath = file.getAbsoluteFile().getParent() + "/build.number";
                    fs2 = new FileInputStream(new File(buildFilePath));
                    props2.load(fs2);
                    build = props2.getProperty("build.number");
                }
                catch (Exception e) {
                }
            }
            int buildNo = -1;
            String version = props1.getProperty("Version");
            if (version != null && version.length() > 0) {
                try {
                    banner.m_versionShort = Float.parseFloat(version);
                }
                catch (Exception e) {
                }
                version = "Version " + version;                                
            }
            if (build != null && build.length() > 0) {
                try{
                    buildNo = Integer.parseInt(build) - 1;
                    if (version != null && version.length() > 0)
                        version += " (Build " + buildNo + ")";
                }
                catch(NumberFormatException e){
                }
            }
            banner.m_version = version;
            banner.m_buildNo = buildNo;
            banner.m_copyright = props1.getProperty("Copyright");
            banner.m_acknowledgments = props1.getProperty("Acknowledgements");
        }
        catch (Exception e) {
        }
        finally {
            // Both streams are closed here whatever happened above, and each close is guarded
            // separately so that one failure does not skip the other.
            if (fs1 != null)
                try {
                    fs1.close();
                }
                catch (Exception e) {
                }
            if (fs2 != null)
                try {
                    fs2.close();
                }
                catch (Exception e) {
                }
        }
        return banner;
    }
    
    /**
     * 
     * @param pviStream - input stream for product version info file
     * @param buildStream - input stream for build number file - null if not in use
     * @return product banner
     */
    public static ProductBanner loadFromFiles(InputStream pviStream, InputStream buildStream) {
        // Neither stream is closed here; the caller keeps ownership of both. The build number is
        // parsed before the version, and the suffix is added only when buildNo is not -1, so
        // build.number=0, which yields -1, adds no suffix.
        ProductBanner banner = new ProductBanner();
        Properties props1 = new Properties();
        Properties props2 = new Properties();
        try {
            props1.load(pviStream);

            banner.m_product = props1.getProperty("Product");
            banner.m_company = props1.getProperty("Company");

            String build = null;
            if (buildStream != null) {
                try {
                    props2.load(buildStream);
                    build = props2.getProperty("build.number");
                }
                catch (Exception e) {
                }
            }
            int buildNo = -1;
            if (build != null && build.length() > 0) {
                try{
                    buildNo = Integer.parseInt(build) - 1;
                }
                catch(NumberFormatException e){
                }
            }
            String version = props1.getProperty("Version");
            if (version != null && version.length() > 0) {
                try {
                    banner.m_versionShort = Float.parseFloat(version);
                }
                catch (Exception e) {
                }
                version = "Version " + version;                                
                if (buildNo != -1) 
                    version += " (Build " + buildNo + ")";                                
            }
            banner.m_version = version;
            banner.m_buildNo = buildNo;
            banner.m_copyright = props1.getProperty("Copyright");
            banner.m_acknowledgments = props1.getProperty("Acknowledgements");
        }
        catch (Exception e) {
        }
        return banner;
    }

    /**
     * Writes only non-null fields, and m_version is stored as held, including any "Version" prefix
     * and build suffix; m_versionShort and m_buildNo are not written. The output stream is closed
     * even when store throws, and the exception still propagates.
     */
    public void save(String filePath) throws Exception {
        Properties props = new Properties();
        if (m_acknowledgments != null)
            props.setProperty("Acknowledgements", m_acknowledgments);
        if (m_copyright != null)
            props.setProperty("Copyright", m_copyright);
        if (m_product != null)
            props.setProperty("Product", m_product);
        if (m_company != null)
            props.setProperty("Company", m_company);
        if (m_version != null)
            props.setProperty("Version", m_version);
        FileOutputStream fos = new FileOutputStream(filePath);
        try {
            props.store(fos, null);
        }
        finally {
            fos.close();
        }
    }
}
