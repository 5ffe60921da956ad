/*
 * Operations a model controller uses to change the configuration model. They cover storing,
 * replacing and removing elements by ElementKey; creating, updating and deleting domains;
 * maintaining business rule collections per BusinessRuleKey and domain version; and fetching a
 * document engine client by name. Controllers are given it in initialise and reach it through
 * m_modelEngine or as a passed parameter.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.docengines.IDocEngineClient;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.IDomain;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;

public interface IModelChangeEngine {

    public void putElement(ElementKey key, IConfigurationElement element) throws Exception; 

    public void setElement(ElementKey key, IConfigurationElement element) throws Exception;

    public void removeElement(IConfigurationElement element) throws Exception;

    public void removeElement(ElementKey key) throws Exception;
    
    /**
     * The three parameters match the fields of IElementModelController.ReplaceElement: old
     * element, new element and the new element's key.
     */
    public void replaceElement(IConfigurationElement oldElement, IConfigurationElement newElement, ElementKey newKey) throws Exception;

    /**
     * DomainModelController calls this only for a new domain, passing a null owner, and ignores
     * the returned domain.
     */
    public IDomain createDomain(String name, String description, String owner, String databaseName, String testDatabaseName) throws Exception;

    /**
     * Takes only a name and a description; the database names given at creation cannot be changed
     * through it.
     */
    public void updateDomain(String name, String description) throws Exception;

    public void deleteDomain(String name) throws Exception;

    public void addBusinessRule(Rule ruleElement, BusinessRuleKey ruleKey, IDomainVersion dver) throws Exception;

    public void insertBusinessRule(Rule ruleElement, BusinessRuleKey ruleKey, int ordinal, IDomainVersion dver) throws Exception;

    public boolean replaceRule(Rule oldRule, Rule newRule, IDomainVersion dver) throws Exception;

    public void replaceRule(Rule oldRule, Rule newRule, int ordinal, IDomainVersion dver) throws Exception;

    public void removeBusinessRule(Rule ruleElement, BusinessRuleKey ruleKey, IDomainVersion dver) throws Exception;

    public void clearRules(BusinessRuleKey ruleKey, IDomainVersion dver) throws Exception;

    public void setRuleCollection(BusinessRuleKey ruleKey, RuleCollection ruleCollection, IDomainVersion dver) throws Exception;

    public IDocEngineClient getDocumentEngine(String engineName);
}
