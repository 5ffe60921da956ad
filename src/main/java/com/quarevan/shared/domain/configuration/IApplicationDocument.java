/*
 * Declares starting, ending and rolling back a named macro transaction, where ending and rollback
 * take an opaque transaction object, plus deleting an element by view path.
 */
package com.quarevan.shared.domain.configuration;

public interface IApplicationDocument 
{
	//////////////////////////////////////////////////
 	//	OPERATIONS
 	//////////////////////////////////////////////////

 	public void startMacroTransaction(String desc);
 	public void endMacroTransaction(String desc, Object transaction);
 	public void rollbackMacroTransaction(Object transaction) throws Exception;
 	public void deleteElement(Object viewPath) throws Exception;
}
