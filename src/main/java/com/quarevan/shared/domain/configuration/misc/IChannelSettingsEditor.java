package com.quarevan.shared.domain.configuration.misc;

import java.awt.Component;
import java.util.Properties;

/**
 * Interface of the object that provides user interface to customize message channel settings.
 */
public interface IChannelSettingsEditor
{
  /**
   * Shows dialog to edit channel settings.
   * @param direction  message channel direction
   * @param parent parent component for dialog to start
   * @param settings  message channel settings
   * @param isNew  indicates whether settings are created or edited
   * @return settings that were edited or null if user cancelled dialog
   * @throws Exception
   */
  public SettingsInfo startEditing(int direction, Component parent, SettingsInfo settings,
    boolean isNew) throws Exception;

  /**
   * Validates channel settings.
   * @param settings  settings to validate
   * @param direction  message channel direction
   * @throws Exception if validation failed
   */
  public void validateSettings(SettingsInfo settings, int direction) throws Exception;

  /**
   * Specifies channel settings.
   */
  public static class SettingsInfo
  {
    /**
     * Uses the given properties; m_useSystemSettings stays false.
     */
    public SettingsInfo(Properties settings)
    {
      m_settings = settings;
    }

    /**
     * The argument is ignored. This constructor only selects system settings and leaves m_settings
     * null.
     */
    public SettingsInfo(boolean dummy)
    {
      m_useSystemSettings = true;
    }

    /** Not null when m_useSystemSettings = false */
    public Properties m_settings;
    /** Specifies if system settings should be used */
    public boolean m_useSystemSettings;
  }
}
