/*
 * Supplies default behaviour for database client plugins. Literal dates are formatted with the
 * subclass's getDefaultDateFormat or getDefaultDateTimeFormat and passed through
 * Utils.addApostrophe, and the alias keyword is AS. Encryption, decryption and SQL string
 * conversion return their input unchanged.
 */
package com.quarevan.shared.dbplugins;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

public abstract class AbstractClientInterface implements IDatabaseClientInterface {

    public String getLiteralDateString(DateHolder dateHolder) {
    	return Utils.addApostrophe(TypeUtils.toString(dateHolder, getDefaultDateFormat()), false, true);
    }

    public String getLiteralDateTimeString(DateTimeHolder dateTimeHolder) {
    	return Utils.addApostrophe(TypeUtils.toString(dateTimeHolder, getDefaultDateTimeFormat()), false, true);    	
    }

    public String getAliasString() {
        return "AS";
    }

    public String getEncryptionString(String toEncrypt, String encryptionKey, String masterKey) {
    	return toEncrypt;
    }

    public String getDecryptionString(String columnName, String encryptionKey, String masterKey) {
    	return columnName;
    }

    /**
     * Wraps the column in getDecryptionString only when the attribute has an encryption key id,
     * passing the domain version's database key as master key. With the default
     * getDecryptionString, the column name comes back unchanged either way.
     */
    public String getAttributeRepresentation(EntityAttribute attribute, String columnName, IDomainVersion version) {
    	String encryptionKey = attribute.getEncryptionKeyId();
    	if (encryptionKey != null) {
    		return getDecryptionString(columnName, encryptionKey, version.getDatabaseEncryptionKey());
    	}
    	return columnName; 
    }

    public String toSQLString(String str) {
    	return str;
    }
}
