/*
 * Carries an IntegrityProblem and uses its problem description as the message, falling back to the
 * inherited message when that description is null.
 */
package com.quarevan.shared.domain.configuration;

public class IntegrityException extends Exception
{
    private IntegrityProblem m_problem;

    public IntegrityException(IntegrityProblem problem)
    {
    	m_problem = problem;
    }
    
    //Used for missing relationship errors
    public IntegrityException(IntegrityProblem.MissingElement element, IConfigurationElement victim)
    {
    	// A null victim gives an empty name; otherwise the category label is followed by the
    	// quoted name, e.g. "rule 'Limit'".
    	String victimName = (victim == null) ? "" : IntegrityProblem.MissingElement.getClassName(victim.getClass());
        victimName = victimName + ((victim == null) ? "" : (" '" + victim.getName() + "'"));
            
    	m_problem = new IntegrityProblem(victim, victimName, element);
    }
    
    public IntegrityException(String msg)
    {
        super();
        // The text is kept as the problem description, which getMessage then returns.
        m_problem = new IntegrityProblem(null, null, msg);
    }

    public IntegrityProblem getProblem()
    {
        return m_problem;
    }
    
    public String getMessage()
    {
        String descr = m_problem.getProblemDescription();
        return (descr == null) ? super.getMessage() : descr;
    }
}
