/*
 * Decides rule visibility by membership in a caller-supplied collection, with a flag that chooses
 * between keeping members and hiding them.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;

import java.util.Collection;

// Implementation of IRuleFilter that either keeps only the rules in a given
// collection of selected rules, or hides them.
public class SelectionFilter implements IRuleFilter
{
    /**
     * Stored by reference as passed in, and null turns filtering off.
     */
    private Collection m_selectedRules;
    private boolean m_shouldHide;
    
    public SelectionFilter(Collection selectedRules, boolean hide)
    {
        m_shouldHide = hide;
        setSelection(selectedRules);
    }
    
    
    public Collection getSelection()
    {
        return m_selectedRules;
    }
    
    
    public void setSelection(Collection selectedRules)
    {
        m_selectedRules = selectedRules;
    }
    
    
    public void setHideSelection(boolean value)
    {
        m_shouldHide = value;
    }


    /**
     * IRuleFilter interface
     */
    @Override
    public boolean acceptRule(Rule theRule, IDomainVersion domainVersion)
    {
        // With no selection every rule passes, whatever the hide flag says.
        if (m_selectedRules == null)
        {
            return true;
        }
        
        // With hide set, selected rules are dropped; without it, only selected rules pass.
        // Matching uses the collection's contains.
        return m_shouldHide ? !m_selectedRules.contains(theRule) : m_selectedRules.contains(theRule);
    }
}
