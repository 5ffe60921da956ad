package com.quarevan.shared.ruleparser;

/*
 * Interface used by Node objects to allow an LDAP query string to be constructed from the parser tree
 */
public interface ILDAPBuilderHelper
{
    /*
     * Get the alias used for an attribute in the query being built.
     */
    String getAttributeAlias(ASTAttributeIdentifier attrId) throws Exception;
}
