/*
 * Builds a throwaway web application folder with empty style and script files and a start page
 * template. It then renders the start page for a test model with an added calendar query and a
 * Silver theme, and compares the whole result text. The template's CSS and JS separator comments
 * mark where the builder inserts its links and scripts.
 */
package com.quarevan.shared.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.CalendarData;
import com.quarevan.shared.data.ThemeInfo;
import com.quarevan.shared.dbplugins.PostgreSQLClientInterface;
import com.quarevan.shared.domain.configuration.elements.DomainVersionImpl;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.xml.DefaultLocaleProvider;

/**
 * The start page is the template with the theme, the style sheets, the scripts and the
 * response put in.
 */
public class StartupHTMLBuilderTest
{
    /**
     * JUnit creates a fresh directory for each test and injects it here, so the files written
     * below do not outlast the test.
     */
    @TempDir
    Path m_webApp;

    @Test
    public void startPageGetsThemeStylesScriptsAndResponse() throws Exception
    {
        // Custom/CSS/Other/other.css is created too but does not appear in the expected page.
        for (String file : new String[] {"styles/kendo.silver.min.css", "styles/app.silver.css",
            "Custom/CSS/site.css", "Custom/CSS/Shop/shop.css", "Custom/CSS/Other/other.css", "Custom/JS/Shop/shop.js"})
        {
            Path path = m_webApp.resolve(file);
            Files.createDirectories(path.getParent());
            Files.writeString(path, "");
        }
        // The my_dir in the CSS separator reappears as the folder of the calendar parser script in
        // the expected page.
        Path template = m_webApp.resolve("startup.html");
        Files.writeString(template, "<html><head>\n"
            + "<link rel=\"stylesheet\" href=\"KendoUI/styles/kendo.common.min.css\">\n"
            + "<link rel=\"stylesheet\" href=\"KendoUI/styles/kendo.default.min.css\">\n"
            + "<link rel=\"stylesheet\" href=\"aware_kendo/aware.css\">\n"
            + "<!-- CSS SEPARATOR (my_dir) -->\n</head>\n<body>\n"
            + "<script src=\"KendoUI/js/kendo.all.min.js\"></script>\n"
            + "<div id=\"aware_app\"></div><div id=\"aw_mobile_popup\"></div>\n"
            + "<!-- JS SEPARATOR -->\n</body></html>\n");

        // recalculateContentsInfo runs after the calendar query is added and before the page is
        // built.
        IDomainVersion dv = TestModel.create();
        Query calendar = new Query("Order");
        calendar.setName("Calendar");
        calendar.setDefaultPresentation(new QueryPresentationInfo(new CalendarData()));
        dv.addQuery(calendar);
        ((DomainVersionImpl)dv).recalculateContentsInfo();
        // The theme's common and main style sheets replace the template's kendo.common and
        // kendo.default links, and its app style sheet is placed after aware.css.
        ThemeInfo theme = new ThemeInfo("Silver", "styles/kendo.common-silver.min.css",
            "styles/kendo.silver.min.css", null, "styles/app.silver.css", false);

        // The response text goes in as the first argument, and the web app folder with a trailing
        // slash is passed as the base path.
        String page = StartupHTMLBuilder.buildStartScreenHtml("<reply/>", template.toString(),
            m_webApp + "/", dv, theme, true, new PostgreSQLClientInterface(), new DefaultLocaleProvider());

        // Lines the builder adds end in \r\n while template lines keep \n; the response sits in an
        // HTML comment inside the hidden main_screen div, right-to-left style sheets and the k-rtl
        // class appear, and the mobile popup gets the km-silver class.
        assertEquals("<html><head>\n"
            + "<link rel=\"stylesheet\" href=\"styles/kendo.common-silver.min.css\">\r\n"
            + "<link rel=\"stylesheet\" href=\"KendoUI/styles/kendo.rtl.min.css\">\n"
            + "<link rel=\"stylesheet\" href=\"styles/kendo.silver.min.css\">\n"
            + "<link rel=\"stylesheet\" href=\"aware_kendo/aware.css\">\n"
            + "<link rel=\"stylesheet\" href=\"styles/app.silver.css\">\r\n"
            + "<!-- CSS SEPARATOR (my_dir) -->\n"
            + "<link rel=\"stylesheet\" type=\"text/css\" href=\"Custom/CSS/site.css\" > \r\n"
            + "<link rel=\"stylesheet\" type=\"text/css\" href=\"Custom/CSS/Shop/shop.css\" > \r\n"
            + "<link rel=\"stylesheet\" href=\"aware_kendo/resources/css/aware_rtl.css\">\r\n"
            + "</head>\n<body>"
            + "<div id=\"bas_startup_msg\" style=\"text-align: center; padding-top: 200px; \">Loading page. Please wait...</div> \r\n"
            + "<div style=\"visibility:hidden;\" id=\"main_screen\" > \r\n<!-- \r\n<reply/>\r\n--> \r\n</div> \r\n\n"
            + "<script src=\"KendoUI/js/kendo.all.min.js\"></script>\n"
            + "<div id=\"aware_app\" class=\"k-rtl\"></div><div id=\"aw_mobile_popup\" class=\"km-root km-silver\"></div>\n"
            + "<!-- JS SEPARATOR -->\n"
            + "<script type=\"text/javascript\" src=\"my_dir/parsers/calendarParser.js\"></script>\r\n"
            + "<script type=\"text/javascript\" src=\"Custom/JS/Shop/shop.js\" ></script> \r\n"
            + "</body></html>\n", page);
    }
}
