/*
 * Callbacks an RDDocument's save and close steps call; each may throw.
 */
package com.quarevan.shared.reportdesigner;

public interface IDocumentSaveListener
{
	public void saveInitiated(RDDocument document) throws Exception;

	public void closeInitiated(RDDocument document) throws Exception;
}
