/*
 * Builds the startup HTML page for the browser by splicing generated markup into a template. The
 * template is split just after its first "<body>" tag. The head part gets the theme applied and
 * stylesheet links inserted after the line holding "CSS SEPARATOR". The body part gets Kendo
 * message and culture scripts after the Kendo script line, RTL and theme classes, and then parser
 * and custom scripts after the line holding "JS SEPARATOR". The domain version's feature flags (it
 * is cast to DomainVersionImpl) and the files found under Custom/CSS and Custom/JS decide what is
 * added, and a loading message plus an optional hidden XML response go right after "<body>".
 */
package com.quarevan.shared.web;

import com.quarevan.shared.data.ThemeInfo;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.DomainVersionImpl;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.xml.ILocaleProvider;

import java.io.File;

public class StartupHTMLBuilder {

	/**
	 * Id given to the hidden div that carries the XML response.
	 */
	private static final String MAIN_DIV_ID =  "main_screen";
	
	/**
	 * Reads the template from disk and delegates to the string overload; a null read becomes an
	 * exception, so the overload never receives a null template.
	 */
	public static String buildStartScreenHtml(String xmlResponse, String startupHtmlPath,  String webAppDir, IDomainVersion dv, ThemeInfo theme, boolean rtl, IDatabaseClientInterface dbci, ILocaleProvider lp) throws Exception {
		String startupHtml;
		startupHtml = FileUtils.readTextFile(startupHtmlPath);
		if(startupHtml == null) throw new Exception("Unable to read startup.html file");
		return buildStartScreenHtml(xmlResponse, startupHtml, webAppDir, dv, theme, rtl, dbci, lp, true);
	}
	/**
	 * Only the first exact "<body>" is matched, so a tag with attributes or written as "<BODY>" is
	 * not found and this throws. The pre-body is processed first because it decides the theme
	 * (null when the theme file is missing) that the post-body step then uses.
	 */
	public static String buildStartScreenHtml(String xmlResponse, String startupHtml,  String webAppDir, IDomainVersion dv, ThemeInfo theme, boolean rtl, IDatabaseClientInterface dbci, ILocaleProvider lp, boolean dummy) throws Exception {
		String body = "<body>";
		
		int idx = startupHtml.indexOf(body);
		if(idx == -1) throw new Exception("Startup.html does not have body element.");

		// Read from the whole template before splitting; falls back to "aware_kendo".
		String awareDirectory = getAwareDirectory(startupHtml);
		
		// The pre-body keeps the "<body>" tag itself, so the buffer below lands immediately inside
		// the body. Example: for "<html><body>X", idx is 6, so preBody is "<html><body>" and
		// postBody is "X".
		String preBody = startupHtml.substring(0,idx + body.length());
		PrebodyAnalysis pa = modifyPreBody(preBody, rtl, webAppDir, dv, theme, dbci);
		preBody = pa.m_preBody;
		
		String postBody = startupHtml.substring(idx+body.length());
		// pa.m_theme is passed rather than the caller's theme, so a theme whose main file was not
		// found skips the theme class.
		postBody = modifyPostBody(postBody, webAppDir, awareDirectory, rtl, pa.m_theme, lp, dv, dbci);
		
		StringBuffer buffer = new StringBuffer();
		String startupMsg = null;
		if(lp != null)
			startupMsg = lp.getString("S_Loading_Page", "Loading page. Please wait...");
		// The default text covers both a missing locale provider and a provider that returns null.
		if(startupMsg == null) startupMsg = "Loading page. Please wait...";
		
		buffer.append("<div id=\"bas_startup_msg\" style=\"text-align: center; padding-top: 200px; \">");
		buffer.append(startupMsg);
		buffer.append("</div> \r\n");

		// The response sits inside an HTML comment in a hidden div, so the browser neither shows
		// it nor parses it as markup; a null response leaves the div out entirely.
		if(xmlResponse != null) {
			buffer.append("<div style=\"visibility:hidden;\" id=\""); buffer.append(MAIN_DIV_ID); buffer.append("\" > \r\n");
			buffer.append("<!-- \r\n");
			buffer.append(xmlResponse);
			buffer.append("\r\n");
			buffer.append("--> \r\n");
			buffer.append("</div> \r\n");
		}
		return new StringBuilder(String.valueOf(preBody)).append(buffer.toString()).append(postBody).toString();
	}

	/**
	 * The theme is applied first, which can rewrite m_preBody, and the marker is then searched in
	 * that rewritten text. If the marker or its trailing newline is missing, the theme changes are
	 * kept but no links are added. Link order is jquery-ui, custom CSS, lightbox, pageguide, then
	 * RTL, and under the CSS cascade later sheets win on equal specificity.
	 */
	private static PrebodyAnalysis modifyPreBody(String preBody, boolean rtl, String webAppDir, IDomainVersion dv, ThemeInfo theme, IDatabaseClientInterface dbci) {
		PrebodyAnalysis pa = new PrebodyAnalysis();
		pa.m_preBody = preBody;
		pa.m_theme = modifyDefaultTheme(pa, webAppDir, rtl, dv, theme);
		int idx = pa.m_preBody.indexOf("CSS SEPARATOR");
		if(idx == -1) 
			return pa;
		idx = pa.m_preBody.indexOf("\n", idx);
		if(idx == -1) 
			return pa;
		StringBuffer toInsert = new StringBuffer();
		DomainVersionImpl dvi = (DomainVersionImpl) dv;
		if(dvi.hasResize()) {
			toInsert.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"jquery-ui-1.11.4/jquery-ui.min.css\" > \r\n");
		}
		// The name is passed through stripTestingDomainName with the database client before it is
		// matched against per-domain folders.
		String domainName = PersistenceUtils.stripTestingDomainName(dv.getDomainName(), dbci);
		addCustomCSS(webAppDir,toInsert,domainName);
		if(dvi.hasLightbox()) {
			toInsert.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"lightbox/css/lightbox.css\" > \r\n");
		}
		if(dvi.hasTours()) {
			toInsert.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"pageguide/css/pageguide.min.css\" > \r\n");
		}
		if(rtl) {
			toInsert.append("<link rel=\"stylesheet\" href=\"aware_kendo/resources/css/aware_rtl.css\">\r\n");
		}
		if(toInsert.length() == 0)
			return pa;

		// Inserting after the newline leaves the marker line whole. Example: if the newline is at
		// index 40, substring(0, 41) keeps it and the links start on the next line.
		pa.m_preBody = new StringBuilder(String.valueOf(pa.m_preBody.substring(0,idx + 1))).append(toInsert.toString()).append(pa.m_preBody.substring(idx + 1)).toString();
		return pa;
	}
	/**
	 * Paths are plain concatenations of webAppDir and the theme path, so one of them must supply
	 * the separator. A missing main file returns null and leaves the pre-body untouched. A missing
	 * aware file only clears that path, and the theme is still applied.
	 */
	private static ThemeInfo modifyDefaultTheme(PrebodyAnalysis pa, String webAppDir, boolean rtl, IDomainVersion dv, ThemeInfo theme) {
		String mainPath = theme.getMainStylePath();
		System.out.println("Theme path is "+mainPath );
		File mainFile = new File(new StringBuilder(String.valueOf(webAppDir)).append(mainPath).toString());
		if(!mainFile.exists()) {
			System.out.println("Theme file "+mainPath+" was not found. Theme will be ignored");
			return null;			
		}
		File awareFile = new File(new StringBuilder(String.valueOf(webAppDir)).append(theme.getAwareStylePath()).toString());
		if(!awareFile.exists()) 
			theme.clearAwarePath();
		
		DomainVersionHelper dvh = new DomainVersionHelper(dv);
		pa.m_preBody = dvh.replaceTheme(pa.m_preBody, theme, rtl);
		return theme;
	}
	
	/**
	 * Each step searches the text already changed by the step before it. When the JS separator or
	 * its newline is missing, the message is logged and the earlier changes are still returned.
	 */
	private static String modifyPostBody(String pb, String webAppDir, String awareDirectory, boolean rtl, ThemeInfo theme, ILocaleProvider lp, IDomainVersion dv, IDatabaseClientInterface dbci) {
		String postBody = addJSModules(pb, lp, dv);
		if(rtl) postBody = addRTL(postBody);
		if(theme != null) postBody = addThemeId(postBody, theme);
		int idx = postBody.indexOf("JS SEPARATOR");
		if(idx == -1) {
			System.err.println("JS SEPARATOR not found in startup.html. Some required modules may not have been inserted!!");
			return postBody;
		}
		idx = postBody.indexOf("\n", idx);
		if(idx == -1) {
			System.err.println("JS SEPARATOR not found in startup.html. Some required modules may not have been inserted!!");
			return postBody;
		}
		StringBuffer toInsert = new StringBuffer();
		// Parser scripts required by the features of the domain version
		DomainVersionImpl dvi = (DomainVersionImpl)dv;
	
		// With kanban, customLayoutParser.js is added here, ahead of kanbanParser.js, because
		// insertion order becomes document order.
		if(dvi.hasCustomQueries() || dvi.hasKanban()) {
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/customLayoutParser.js\"></script>\r\n").toString());
		}
		if(dvi.hasMobileCustomQueries()) {
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/customMobileParser.js\"></script>\r\n").toString());
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/scrollViewParser.js\"></script>\r\n").toString());
		}
		if(dvi.hasCalendar()) {
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/calendarParser.js\"></script>\r\n").toString());
		}
		if(dvi.hasCharts()) {
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/chartParser.js\"></script>\r\n").toString());
		}
		if(dvi.hasEmbeddedSpreadsheets()) {
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/spreadSheetParser.js\"></script>\r\n").toString());
		}
		if(dvi.hasTrees()) {
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/refTreeParser.js\"></script>\r\n").toString());
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/treeGridParser.js\"></script>\r\n").toString());
		}
		if(dvi.hasGantt()) {
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/ganttParser.js\"></script>\r\n").toString());
		}
		if(dvi.hasKanban()) {
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/parsers/kanbanParser.js\"></script>\r\n").toString());
		}
		if(dvi.hasCustomForms()){
			toInsert.append(new StringBuilder(String.valueOf("<script type=\"text/javascript\" src=\"")).append(awareDirectory).append("/field/cfFields.js\"></script>\r\n").toString());				
		}
		// Custom scripts are appended after every parser script, so they come last in the page.
		addCustomJSFiles(webAppDir, toInsert, dvi, dbci);
		if(toInsert.length() == 0) return postBody;
		
		return new StringBuilder(String.valueOf(postBody.substring(0, idx + 1))).append(toInsert.toString()).append(postBody.substring(idx +1)).toString();
	}
	
	/**
	 * Top-level .css files are added first, in listFiles order, which the File API does not fix.
	 * Then the .css files of the one subfolder whose name equals domainName, ignoring case, are
	 * added. The search stops after the first matching folder; a null listing of that folder ends
	 * silently. Exceptions in the second pass are printed, and links from the first pass are kept.
	 * The disk lookup uses webAppDir plus "Custom/CSS" while the hrefs are relative, so webAppDir
	 * must end with a separator.
	 */
	public static void addCustomCSS(String webAppDir, StringBuffer toInsert,String domainName) {
		String customCSSDirectory = new StringBuilder(String.valueOf(webAppDir)).append("Custom/CSS").toString();
		File customCSSDir = new File(customCSSDirectory);
		if(!customCSSDir.exists()) return;
		File[] files = customCSSDir.listFiles();
		if(files == null) return;
		for(int i=0; i<files.length; i++) {
			String name = files[i].getName();
			if(files[i].isDirectory()){
				continue;
			}
			// The suffix test ignores case, so "Site.CSS" matches and its href keeps the original
			// spelling.
			if(!name.toLowerCase().endsWith(".css")) continue;
			toInsert.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			toInsert.append("Custom/CSS/");
			toInsert.append(name);
			toInsert.append("\" > \r\n");
		}
		try{
			for(int i=0; i<files.length; i++) {
				String name = files[i].getName();
				if(!files[i].isDirectory()){
					continue;
				}
				if(!name.equalsIgnoreCase(domainName)){
					continue;
				}
				File[] appFiles=files[i].listFiles();
				if(appFiles ==null){
					return;
				}
				for(int j=0; j<appFiles.length; j++) {
					String fileName = appFiles[j].getName();
					if(fileName.toLowerCase().endsWith(".css")) {
						toInsert.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
						toInsert.append("Custom/CSS/");
						toInsert.append(name);
						toInsert.append("/");
						toInsert.append(fileName);
						toInsert.append("\" > \r\n");
					}
				}
				return;		
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	/**
	 * Follows the same two-pass scheme as addCustomCSS for .js files under Custom/JS. The domain
	 * name is resolved inside the try, so a failure there skips only the per-domain scripts.
	 */
	private static void addCustomJSFiles(String webAppDir, StringBuffer toInsert, IDomainVersion dv, IDatabaseClientInterface dbci) {
		String customJSDirectory = new StringBuilder(String.valueOf(webAppDir)).append("Custom/JS").toString();
		File customJSDir = new File(customJSDirectory);
		if(!customJSDir.exists()) return;
		File[] files = customJSDir.listFiles();
		if(files == null) return;
		for(int i=0; i<files.length; i++) {
			String name = files[i].getName();
			if(files[i].isDirectory()){
				continue;
			}
			if(!name.toLowerCase().endsWith(".js")) continue;
			toInsert.append("<script type=\"text/javascript\" src=\"");
			toInsert.append("Custom/JS/");
			toInsert.append(name);
			toInsert.append("\" ></script> \r\n");
		}
		try{
			String domainName = PersistenceUtils.stripTestingDomainName(dv.getDomainName(), dbci);
			for(int i=0; i<files.length; i++) {
				String name = files[i].getName();
				if(!files[i].isDirectory()){
					continue;
				}
				if(!name.equalsIgnoreCase(domainName)){
					continue;
				}
				File[] appFiles=files[i].listFiles();
				if(appFiles ==null){
					return;
				}
				for(int j=0; j<appFiles.length; j++) {
					String fileName = appFiles[j].getName();
					if(fileName.toLowerCase().endsWith(".js")) {
						toInsert.append("<script type=\"text/javascript\" src=\"");
						toInsert.append("Custom/JS/");
						toInsert.append(name);
						toInsert.append("/");
						toInsert.append(fileName);
						toInsert.append("\" ></script> \r\n");
					}
				}
				return;		
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The class attribute is placed after the first double quote following "aware_app". Example:
	 * in `<div id="aware_app">` that quote closes the id value, giving `<div id="aware_app"
	 * class="k-rtl">`. Without "aware_app" the text is returned silently.
	 */
	private static String addRTL(String postBody) {
		int idx = postBody.indexOf("aware_app");
		if(idx == -1) return postBody;
		int qIdx = postBody.indexOf("\"", idx);
		if(qIdx == -1) {
			System.out.println("Invalid format of startup.html. Unable to find quotation marks after aware_app. RTL will not work.");
			return postBody;
		}
		return new StringBuilder(String.valueOf(postBody.substring(0, qIdx + 1))).append(" ").append("class=\"k-rtl\"").append(postBody.substring(qIdx + 1)).toString();
	}

	/**
	 * Uses the same quote-search insertion as addRTL, adding "km-root km-" plus the theme's Kendo
	 * id. A missing marker or quote is logged and the text is returned unchanged.
	 */
	private static String addThemeId(String postBody, ThemeInfo theme) {
		int idx = postBody.indexOf("aw_mobile_popup");
		if(idx == -1) {
			System.out.println("Invalid format of startup.html. Unable to find aw_mobile_popup. Mobile combos will not work");
			return postBody;
		}
		int qIdx = postBody.indexOf("\"", idx);
		if(qIdx == -1) {
			System.out.println("Invalid format of startup.html. Unable to find quotation marks after aw_mobile_popup. Mobile combos will not work");
			return postBody;
		}
		return new StringBuilder(String.valueOf(postBody.substring(0, qIdx + 1))).append(" ").append("class=\"km-root km-").append(theme.getKendoId()).append("\"").append(postBody.substring(qIdx + 1)).toString();
	}
	
	/**
	 * Content info is recalculated before the flags are read when product version info is missing
	 * or its minor version is at most 31. Scripts go after the newline ending the Kendo script
	 * line, so they follow Kendo. The order is the messages file for the locale language, the
	 * culture file, then the feature scripts.
	 */
	private static String addJSModules(String postBody, ILocaleProvider lp, IDomainVersion dv) {
		if(dv == null) return postBody;
		DomainVersionImpl dvi = (DomainVersionImpl)dv;
		VersionInfo vi = dvi.getProductVersionInfo();
		if(vi == null || vi.m_minorVersion <= 31)
			dvi.recalculateContentsInfo();
		
		boolean hasLightbox = dvi.hasLightbox();
		boolean hasTours = dvi.hasTours();
		boolean hasSignature = dvi.hasSignature();
		boolean hasResize = dvi.hasResize();
		int idx = postBody.indexOf("kendo.all.min.js");
		// "kendo.all.min.js" does not contain "kendo.all.js", so this second search only runs when
		// the minified name is absent. A match at position 0 is treated like no match.
		if(idx <= 0) idx = postBody.indexOf("kendo.all.js");
		if(idx <= 0) {
			System.err.println("Unable to find where to insert Javascript files. Please check your structure of startup.html. It must include ext-all.js");
			return postBody;
		}

		int startIdx = postBody.indexOf("\n", idx);
		if(startIdx <= 0) {
			System.err.println("Unable to find where to insert Javascript files. Please check your structure of startup.html. ext-all.js must not  be last");
			return postBody;
		}

		StringBuffer insertStr = new StringBuffer();
		insertStr.append("");

		BASLocale locale = lp.getLocale();
		if(locale != null) {
			String lang = locale.getLanguage();
			if(lang != null) {
				insertStr.append("<script type=\"text/javascript\" src=\"KendoUI/js/messages/kendo.messages.");
				insertStr.append(lang);
				insertStr.append(".min.js\"></script>\r\n");
			}
		}
		
		String culture = lp.getCultureForUser();
		if(culture != null) {
			insertStr.append("<script type=\"text/javascript\" src=\"KendoUI/js/cultures/kendo.culture.");
			insertStr.append(culture);
			insertStr.append(".min.js\"></script>\r\n");
		}
		
		if(hasResize) {
			insertStr.append("<script type=\"text/javascript\" src=\"jquery-ui-1.11.4/jquery-ui.min.js\"></script>\r\n");
		}
		if(hasSignature) {
			insertStr.append("<script type=\"text/javascript\" src=\"signature/signature_pad.js\"></script>\r\n");
		}
		if(hasLightbox) {
			String lbStr =  "<script type=\"text/javascript\" src=\"lightbox/js/lightbox-2.6.min.js\"></script>\r\n";
			insertStr.append(lbStr);
		}
		if(hasTours) {
			String tourStr = "<script type=\"text/javascript\" src=\"pageguide/js/pageguide.min.js\"></script>\r\n";
			insertStr.append(tourStr);
		}
		
		
		return new StringBuilder(String.valueOf(postBody.substring(0, startIdx + 1))).append(insertStr.toString()).append(postBody.substring(startIdx +1)).toString();
	}
	
	/**
	 * Returns the trimmed text between the first "(" and the first ")" on the rest of the CSS
	 * SEPARATOR line. Example: "<!-- CSS SEPARATOR (my_dir) -->" yields "my_dir". When the marker,
	 * the newline or either bracket is missing, the default directory is used.
	 */
	private static String getAwareDirectory(String startupHtml) {
		String s="CSS SEPARATOR";
		int sepIdx = startupHtml.indexOf(s);
		if(sepIdx >= 0) {
			int crIdx = startupHtml.indexOf("\n", sepIdx);
			if(crIdx >= 0) {
				String remainder = startupHtml.substring(sepIdx + s.length(), crIdx);
				int brStart = remainder.indexOf("(");
				if(brStart >= 0) {
					int brEnd = remainder.indexOf(")");
					if(brEnd >= 0) {
						return remainder.substring(brStart + 1, brEnd).trim();
					}
				}
			}
		}
		return "aware_kendo";
	}
	
	
	/**
	 * Carries the possibly rewritten pre-body and the theme result, which is null when the theme
	 * file was not found, from modifyPreBody back to the caller.
	 */
	private static class PrebodyAnalysis {
		public String m_preBody;
		public ThemeInfo m_theme;
	}
}
