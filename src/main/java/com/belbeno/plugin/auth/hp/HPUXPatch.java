/*
 * Value type for one HP-UX patch, holding an id and a description and always reporting itself as
 * active with the fixed type "HP UX Patch". Equality and hash code use both fields and tolerate
 * nulls through Objects, so two patches with the same id but different descriptions are not equal.
 */
package com.belbeno.plugin.auth.hp;

import com.belbeno.fingerprint.system.ISystemPatch;

import java.util.Objects;

public class HPUXPatch implements ISystemPatch
{

    public HPUXPatch(String id, String description)
    {
        m_id = id;
        m_description = description;

    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getPatchType()
    {
        return HP_UX_PATCH;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public String getDescription()
    {
        return m_description;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // An exact class match rather than instanceof, so no subclass instance ever equals an
        // HPUXPatch.
        if (getClass() != o.getClass())
            return false;
        HPUXPatch patch = (HPUXPatch) o;
        return Objects.equals(m_id, patch.m_id) && Objects.equals(m_description, patch.m_description);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_id, m_description);
    }
    private final String m_id;
    private final String m_description;

    private static final String HP_UX_PATCH = "HP UX Patch";
}
