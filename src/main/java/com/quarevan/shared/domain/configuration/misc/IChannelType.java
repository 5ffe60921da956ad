package com.quarevan.shared.domain.configuration.misc;

import java.util.Properties;

import org.openadaptor.dataobjects.DataObject;

/**
 * Interface for channel types
 */
public interface IChannelType
{
  /**
   * Returns channel type name.
   */
  String getName();
  /**
   * Returns channel type name used in the UI.
   */
  String getExternalName();

  /**
   * Returns sink class name corresponding to this channel type.
   */
  String getOutputSinkClassName();

  /**
   * Returns source class name corresponding to this channel type.
   */
  String getInputSourceClassName();

  /**
   * Returns True if this channel can be used by several users at the same time
   */
  boolean multiUser();

  /**
   * Returns message values applicable for this channel type.
   * @return DataObject, can be null
   */
  DataObject getMessageValues(IChannelTypeCallback callback);

  /**
   * Gets channel settings object populated with initial channel-specific default values.
   */
  Properties getDefaultChannelSettings();

  /**
   * Returns source settings - Properties that will be used if the channel is used as a source.
   * @param channelSettings  settings of the given application channel
   * @return source settings, null if the channel type can't be used as a source
   */
  Properties getSourceSettings(Properties channelSettings);

  /**
   * Returns sink settings - Properties that will be used if the channel is used as a sink.
   * @param channelSettings  settings of the given application channel
   * @return sink settings, null if the channel type can't be used as a sink
   */
  Properties getSinkSettings(Properties channelSettings);

  /**
   * Returns channel-specific editor class name. May return null.
   */
  String getChannelSettingsEditor();

  /**
   * Gets list of intelligence types related to this channel type.
   * @return null if this channel type doesn't support intelligence
   */
  int[] getIntelligenceTypeApplicability();

  /**
   * Returns true if this channel supports service discovery.
   */
  boolean supportsServiceDiscovery();
}
