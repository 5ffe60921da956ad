package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.operation.IEntity;

import java.util.Properties;

/**
 * Supplies context to IChannelType.getMessageValues().
 */
public interface IChannelTypeCallback
{
  /**
   * Returns current entity object.
   */
  IEntity getEntity();

  /**
   * Returns system settings.
   */
  IEntity getSystemSettings();

  /**
   * Properties of the channel.
   */
  Properties getChannelSettings();
}
