/*
 * Represents one macOS security update as a system patch, identified by its install history entry
 * name, with a fixed type string and always reported as active.
 */
package com.belbeno.plugin.auth.apple;

import com.belbeno.fingerprint.system.ISystemPatch;

public final class MacOSSecurityUpdate implements ISystemPatch
{
  public MacOSSecurityUpdate(String id) throws IllegalArgumentException
  {
    m_id = id;
  }

  @Override
  public String getId()
  {
    return m_id;
  }

  @Override
  public String getPatchType()
  {
    return TYPE_STRING;
  }

  @Override
  public boolean isActive()
  {
    return true;
  }

  private static final String TYPE_STRING = "Mac OS Security Update";
  private final String m_id;
}
