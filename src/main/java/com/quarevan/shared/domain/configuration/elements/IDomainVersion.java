/*
 * Describes one version of a domain as an element container. Most definition kinds follow one
 * pattern: a lookup by name, a Map of all entries, an add that can throw DomainException and a
 * remove that returns whether anything was removed. It also holds login, email, push, OAuth,
 * database and change-tracking settings.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IncomingEmailInfo;
import com.quarevan.shared.data.LoginInfo;
import com.quarevan.shared.data.OAuthOptions;
import com.quarevan.shared.data.PushNotificationInfo;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.VersionInfo;

import java.util.Map;
import java.util.Vector;

public interface IDomainVersion
	extends IElementContainer
{
	/**
	 * Codes returned by getState.
	 */
	static final int STATE_CURRENT = 0;
	static final int STATE_NEW = 1;
	static final int STATE_OBSOLETE = 2;
	static final int STATE_UNDER_TEST = 3;
	static final int STATE_IN_DEVELOPMENT = 4;
	
	/**
	 * Codes naming kinds of OAuth options; getOauthOptions and setOAuthOptions take an int that
	 * picks the kind.
	 */
	static final int OAUTH_TYPE_FB = 0;
	static final int OAUTH_TYPE_TW = 1;
	static final int OAUTH_TYPE_GOOGLE = 2;
	static final int OAUTH_TYPE_ZOHO = 3;
	static final int OAUTH_TYPE_CRONOFY = 4;
	static final int OAUTH_TYPE_AWS = 5;
		
	VersionInfo getVersionInfo();
	VersionInfo getProductVersionInfo();
	int getDomainId();
	String getDomainName();
	int getState();

	IEntityDefinition getEntityDefinition(String name);
	Map getEntityDefinitions();
	void addEntityDefinition(IEntityDefinition entityDefinition) throws DomainException;
	boolean removeEntityDefinition(String name);

	Map getNotifications();
	INotificationDefinition getNotificationDefinition(String name);
	void addNotificationDefinition(INotificationDefinition notificationDefinition) throws DomainException;
	boolean removeNotificationDefinition(String name);

	IProcessDefinition getProcessDefinition(String name);
	Map getProcessDefinitions();
	void addProcessDefinition(IProcessDefinition processDefinition) throws DomainException;
	boolean removeProcessDefinition(String name);

	Map getServiceDefinitions();
	IServiceDefinition getServiceDefinition(String name);
	void addServiceDefinition(IServiceDefinition serviceDefinition) throws DomainException;
	boolean removeServiceDefinition(String name);

	Map getQueries();
	Query getQuery(String name);
	void addQuery(Query query) throws DomainException;
	boolean removeQuery(String name);

	Map getDocumentTemplates();
	IDocTemplateDefinition getDocumentTemplate(String name);
	void addDocumentTemplate(IDocTemplateDefinition documentTemplate) throws DomainException;
	boolean removeDocumentTemplate(String name);

	/**
	 * Rules are grouped into RuleCollections keyed by BusinessRuleKey; insertBusinessRule places a
	 * rule at an index within a collection, while addBusinessRule has no index.
	 */
	Map getRuleCollections();
	RuleCollection getRuleCollection(BusinessRuleKey key);
	void addBusinessRule(Rule rule, BusinessRuleKey key) throws DomainException;
	void insertBusinessRule(Rule rule, BusinessRuleKey key, int index) throws DomainException;
	void setRuleCollection(BusinessRuleKey key, RuleCollection ruleCollection) throws DomainException;
	boolean removeBusinessRule(Rule rule, BusinessRuleKey key) throws DomainException;
	boolean clearRules(BusinessRuleKey key);

	Map getEntityGroups();
	EntityGroup getEntityGroup(String name);
	void addEntityGroup(EntityGroup entityGroup) throws DomainException;
	boolean removeEntityGroup(String name);

	Map getAccessLevels();
	AccessLevel getAccessLevel(String name);
	void addAccessLevel(AccessLevel accessLevel) throws DomainException;
	boolean removeAccessLevel(String name);

	Map getApplicationPresentations();
	IApplicationPresentation getApplicationPresentation(String name);
	void addApplicationPresentation(IApplicationPresentation applicationPresentation) throws DomainException;
	boolean removeApplicationPresentation(String name);

	/**
	 * Images and locales can be read here, but only locales have add and remove methods.
	 */
	Map getImages();
	ConfigurationImage getImage(String name);

	Map getLocales();
	BASLocale getLocale(String name);
	void addLocale(BASLocale  locale) throws DomainException;
	boolean removeLocale(String name);

	/**
	 * hasChanged reports unsaved changes and notifySaved is the call that tells the version a save
	 * has happened.
	 */
	boolean hasChanged();
	void notifySaved();
	
	IncomingEmailInfo getIncomingEmailInfo();
	void setIncomingEmailInfo(IncomingEmailInfo incomingEmailInfo);
	
	LoginInfo getLoginInfo();
	void setLoginInfo(LoginInfo loginInfo);
	
	PushNotificationInfo getPushNotificationsInfo();
	void setPushNotificationsInfo(PushNotificationInfo pushNotifInfo);
	
	String getPassword();
	void setPassword(String password);
	
	String getDatabaseEncryptionKey();
	void setDatabaseEncryptionKey(String key);
	
	Map getDatabaseEnvironmentDefinitions();
	DatabaseEnvironmentDefinition getDatabaseEnvironmentDef(String name);
	void addDatabaseEnvironmentDef(DatabaseEnvironmentDefinition databaseEnvDef) throws DomainException;
	boolean removeDatabaseEnvironmentDef(String name);
	
	/**
	 * Takes configuration from another version object.
	 */
	void importConfiguration(IDomainVersion version);
	
	String getTimeoutPage();
	void setTimeoutPage(String timeoutPage);
	
	/**
	 * The int argument selects which kind of OAuth options is read or written.
	 */
	OAuthOptions getOauthOptions(int oauthOptions);
	void setOAuthOptions(OAuthOptions oauthOptions, int oauthOptionsType);
	
	/**
	 * Raw Vector; its element type is not fixed here.
	 */
	Vector getDatabaseScripts();
	void setDatabaseScripts(Vector databaseScripts);
}
