/*
 * Declares the operations of a database-specific plugin: setup from an init string, checks on
 * which schema changes the database allows, query rewriting, date formats, and function
 * translation. It also covers name length limits, reserved words, and the SQL text for literals,
 * encryption and string concatenation. AbstractClientInterface gives defaults for the literal,
 * alias, encryption, decryption and string conversion methods, and subclasses supply the rest.
 */
package com.quarevan.shared.dbplugins;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.misc.EntityChangeAnalyser;

import java.text.SimpleDateFormat;
import java.util.Collection;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

public interface IDatabaseClientInterface {

    public void initialise(String initString);

    public String getInitialisationString();

    public boolean checkCompatible(EntityAttribute oldAttr, EntityAttribute newAttr, EntityChangeAnalyser.AnalysisReport report);
    public boolean canAlterTextOrBinary(EntityAttribute oldAttr, EntityAttribute newAttr);

    public boolean dropColumnsSupported();

    public boolean alterColumnsSupported();

    public boolean renameTableSupported();

    public boolean renameColumnsSupported();

    public String adjustQueryString(String queryString, Query query, boolean multiTablesInQuery);

    /**
     * AbstractClientInterface formats literal date and date-time strings with these two formats.
     */
    public SimpleDateFormat getDefaultDateFormat();

    public SimpleDateFormat getDefaultDateTimeFormat();

    public String functionToSQL(String functionName, Collection arguments);

    public boolean supportsSubqueries();

    public int getMaxColumnNameLength();
    public int getMaxTableNameLength();

    public boolean isReservedName(String checkedName);

    public String getAliasString();
    public String getLiteralDateString(DateHolder dateHolder);
    public String getLiteralDateTimeString(DateTimeHolder dateTimeHolder);

    public String toSQLString(String text);
    public String getEncryptionString(String toEncrypt, String encryptionKey, String masterKey);
    public String getDecryptionString(String columnName, String encryptionKey, String masterKey);
    /**
     * In AbstractClientInterface this routes through getDecryptionString when the attribute
     * carries an encryption key id, so overriding getDecryptionString also changes how such
     * columns appear.
     */
    public String getAttributeRepresentation(EntityAttribute attribute, String columnName, IDomainVersion version);
    public String concatenateStrings(String str1, String str2);

    public boolean validateSQLType(String sqlType, EntityAttribute attr);
    public String getDefaultSQLType(EntityAttribute attr);
}
