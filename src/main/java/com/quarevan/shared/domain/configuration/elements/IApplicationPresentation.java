/*
 * Describes an application presentation, an element that also holds resources. It defines the
 * startup flag, access levels and frames, the startup and background processes, the first menu
 * command, theme, font size, platform support, tour and mobile transitions. Default sizes and
 * platform codes are kept as constants.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceContainer;

import java.util.Collection;

public interface IApplicationPresentation
	extends IConfigurationElement, IResourceContainer
{
	public static final String DEFAULT_NAME = "Default";
	
	/**
	 * Default heights for the banner, footer, status and top-bar areas;
	 * DEFAULT_TOP_BAR_HEIGHT_HYB_MENU is a separate top-bar value.
	 */
	public static final int DEFAULT_BANNER_HEIGHT = 50;
	public static final int DEFAULT_FOOTER_HEIGHT = 20;
	public static final int DEFAULT_STATUS_HEIGHT = 22;
	public static final int DEFAULT_TOP_BAR_HEIGHT = 28;
	public static final int DEFAULT_TOP_BAR_HEIGHT_HYB_MENU = 19;
	
	public static final int DEFAULT_VERT_MENU_WIDTH = 150;

	/**
	 * Codes 0 to 5 for getPlatformSupport and setPlatformSupport; as interface fields they are
	 * public static final even without the modifiers.
	 */
	static final int PLATFORM_DESKTOP_AND_TABLETS = 0;
	static final int PLATFORM_DESKTOP_ONLY        = 1;
	static final int PLATFORM_PHONES_AND_TABLETS  = 2;
	static final int PLATFORM_PHONES_ONLY         = 3;
	static final int PLATFORM_TABLETS_ONLY        = 4;
	static final int PLATFORM_ALL                 = 5;
	
	boolean isStartupPresentation();
	void setStartupPresentation(boolean isStartupPresentation);

	Collection getAccessLevels();
	void setAccessLevels(Collection accessLevels);
	Collection getFrames();

	String getStartupProcess();
	void setStartupProcess(String startupProcess);
	String getBackgroundProcess();
	void setBackgroundProcess(String backgroundProcess);
	/**
	 * Held as a long; its unit is not fixed here.
	 */
	long getBackgroundProcessInterval();
	void setBackgroundProcessInterval(long backgroundProcessInterval);
	String getBackgroundProcessTarget();
	void setBackgroundProcessTarget(String backgroundProcessTarget);

	BASMenu.BASMenuItem getFirstCommand();
	void setFirstCommand(BASMenu.BASMenuItem firstCommand);

	String getTheme();
	void setTheme(String theme);
	int getFontSize();
	void setFontSize(int fontSize);
	boolean turnOffPoweredBy();
	void setTurnOffPoweredBy(boolean turnOffPoweredBy);
	int getPlatformSupport();
	void setPlatformSupport(int platformSupport);

	Tour getTour();
	void setTour(Tour tour);

	boolean mobileTransitions();
	void setMobileTransitions(boolean mobileTransitions);
}
