package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;

import java.util.Collection;

/**
 * Process Definition interface
 */
public interface IProcessDefinition extends IConfigurationElement, IIdSupport {
    /**
     * Isolation codes for getTransactionIsolationLevel. DEFAULT is -1 so it stays apart from the
     * explicit levels 0 to 3. These codes differ from the java.sql.Connection constants, so they
     * need mapping before they reach JDBC.
     */
    public static final int TRANSACTION_ISOLATION_LEVEL_DEFAULT = -1;
    public static final int TRANSACTION_ISOLATION_LEVEL_READ_COMMITED = 0;
    public static final int TRANSACTION_ISOLATION_LEVEL_READ_UNCOMMITED = 1;
    public static final int TRANSACTION_ISOLATION_LEVEL_READ_REPEATABLE = 2;
    public static final int TRANSACTION_ISOLATION_LEVEL_SERIALIZABLE = 3;

	public String getImplementationComponentName();
	
	public void setImplementationComponentName(String componentName);
	
	public Collection getParameterTypes();
	
	public void setParameterTypes(Collection paramTypes);
	
    /**
     * @return the parent process for this process.
     */
    public String getParentProcess();

    /**
     * Set the parent process name for this process.
     * This is the process which containes the logic to allow this process to run.
     * Setting the parent process to others than null means that the process itself is not
     * meant to be not runnable without its parent.
     * 
     * @param parentProcess the parent process to set
     */
    public void setParentProcess(String parentProcess);
    
    /**
     * The getter has no "is" prefix; setDisallowCancel is its matching setter.
     */
    public boolean disallowCancel();
    
    public void setDisallowCancel(boolean disallowCancel);
    
    public boolean handlesForgottenPassword();
    
    public void setHandlesForgottenPassword(boolean handlesForgottenPassword);

    /**
     * User name of a user-defined process; see isUserDefined.
     */
    public String getUserName();

    public void setUserName(String userName);
    
    public boolean isUserDefined();
    
    public void setUserDefined(boolean userDefined);
    
    
	/**
	 * 
	 * @return the trigger option for this process. The trigger option is specified as the name of the
	 * appropriate trigger expression defined in the configuration.
	 */
	public String getTriggerOption();
    
    /**
     * Returned as an int; this interface does not fix its unit.
     */
    public int makeBackgroundAfter();

    public void setMakeBackgroundAfter(int makeBackgroundAfter);
    
    /**
     * Paired with setStartsSPAMode, whose parameter is named isSPA.
     */
    public boolean startsSPAMode();
    
    public void setStartsSPAMode(boolean isSPA);
    
    public int getTransactionIsolationLevel();
    
    public void setTransactionIsolationLevel(int transactionIsolationLevel);
    
}
