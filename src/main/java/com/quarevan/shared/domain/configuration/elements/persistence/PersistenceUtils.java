package com.quarevan.shared.domain.configuration.elements.persistence;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.dbplugins.OracleClientInterface;

import java.sql.Types;
import java.util.StringTokenizer;

import org.openadaptor.dataobjects.SDOType;

/**
 * A class that provides common naming for persistence handling
 *
 */
public class PersistenceUtils
{
    /**
     * Name of the column which contains the reference attribute name.
     */
    public static final String REF_ATTR_NAME = "FIELD_NAME";

    // Suffixes added to table names:
    /**
     * Reference table is posted with this string
     */
    private static final String REF_TABLE_POSTFIX = "_REF";
    /**
     * For keeping track of automatically generated ids
     */
    private static final String ID_GEN_TABLE_POSTFIX = "_IDG";

    /**
     * Placed in database so that we can tell testing domains belonging to this install of
     * the software.
     */
    private static final String TEST_DOMAIN_PREFIX = "BASTestDomain";

    /**
     * Shorter test domain prefix used for Oracle databases.
     */
    private static final String TEST_DOMAIN_PREFIX_ORACLE = "TD";

    /**
     * Returns DOMAIN_ENTITY in upper case. For example, domain "Sales", entity
     * "BAS_UserDefinedQuery" and a maximum length of 30 give "SALES_BAS_UDQ".
     */
    public static String getEntityTableName(String domainName, String entityName, IDatabaseClientInterface dci)
    {
        String en = entityName;

        // The names of the three user-defined tables are too long for most databases.
        // If the database doesn't support or recommend table names this long then
        // we replace the name with an equivalent short name.
        if (entityName.equalsIgnoreCase("BAS_UserDefinedDocument"))
        {
            // -1 means the database reports no limit, so the long name is kept.
            int maxLength = dci.getMaxTableNameLength();
            if ((maxLength != -1) && (maxLength < 50))
                en = "BAS_UDD";
        }
        else if (entityName.equalsIgnoreCase("BAS_UserDefinedQuery"))
        {
            int maxLength = dci.getMaxTableNameLength();
            if ((maxLength != -1) && (maxLength < 50))
                en = "BAS_UDQ";
        }
        else if (entityName.equalsIgnoreCase("BAS_UserDefinedChoices"))
        {
            int maxLength = dci.getMaxTableNameLength();
            if ((maxLength != -1) && (maxLength < 50))
                en = "BAS_UDC";
        }

        // With no domain there is no separator either, just the upper-cased entity name.
        if (domainName == null)
            return en.toUpperCase();
        
        return new String(domainName + "_" + en).toUpperCase();
    }

    /**
     * Built from the entity table name, so the short-name substitution carries over, e.g.
     * "SALES_BAS_UDQ_REF".
     */
    public static String getRefTableName(String domainName, String entityName, IDatabaseClientInterface dci)
    {
        return getEntityTableName(domainName, entityName, dci) + REF_TABLE_POSTFIX;
    }

    public static String getIdGenTableName(String domainName, String entityName, IDatabaseClientInterface dci)
    {
        return getEntityTableName(domainName, entityName, dci) + ID_GEN_TABLE_POSTFIX;
    }

    /**
     * Get the database name for the value given to the autoincrement attrName
     * @param attrName value of autoincrement attr in database
     * @param groupAttrName group by attribute in database
     * @return name for value, this will also be the name of the column with a single value
     */
    public static String getAutoIncrementedGroupValueName(String attrName, String groupAttrName)
    {
        // For example, "ID" and "GRP" give "ID_GRP".
        return attrName + "_" + groupAttrName;
    }

    public static String oaPathToColumnName(String pathName)
    {
        // Column names use '_' where the path uses '.'.
        return pathName.replace('.', '_');
    }

    /**
     * The prefix depends on the client type, so a domain prefixed for Oracle is not recognised as
     * a testing domain by other clients, and vice versa. domainName must not be null.
     */
    public static boolean isTestingDomain(String domainName, IDatabaseClientInterface dbci)
    {
        return domainName.startsWith(getDomainPrefix(dbci));
    }
    
    private static String getDomainPrefix(IDatabaseClientInterface dbci)
    {
        return dbci instanceof OracleClientInterface ? TEST_DOMAIN_PREFIX_ORACLE : TEST_DOMAIN_PREFIX;
    }
    
    /**
     * Mark domain as being a test domain owned by BAS.
     */
    public static String addTestingDomainName(String domainName, IDatabaseClientInterface dbci)
    {
        // Already-prefixed names come back unchanged, so calling this twice never doubles the
        // prefix.
        return isTestingDomain(domainName, dbci) ? domainName : getDomainPrefix(dbci) + domainName;
    }

    /**
     * Strip domain of test prefix.
     */
    public static String stripTestingDomainName(String domainName, IDatabaseClientInterface dbci)
    {
        // Removes exactly the prefix length; with Oracle, "TDSales" becomes "Sales".
        return isTestingDomain(domainName, dbci) ? domainName.substring(getDomainPrefix(dbci).length()) : domainName;
    }

    /**
     * Function to check that an attribute name is valid.
     * Returns null if it is, returns a string containing an error message otherwise
     */
    public static String validateAttributeName(String name, boolean isReference, String ownerName,
        IDatabaseClientInterface dbInterface)
    {
        int    maxLength = dbInterface.getMaxColumnNameLength();
        int    length = name.length();

        // Allow for the extra prefix and separator added to reference column names
        if (isReference)
        {
            // For example, a 27-character reference name is checked as 31.
            length += "REN".length() + 1;
        }
        if ((maxLength != -1) &&
            (length > maxLength))
            return "Attribute name " + name + " in  " + ownerName + " is too long. Please make the name shorter.";

        // Only reached when the length check passes, so a name that is both too long and reserved
        // reports the length error.
        if (dbInterface.isReservedName(name))
            return "Attribute " + name + " in  " + ownerName + " is reserved for system use. Please specify a different name.";

        return null;
    }

    /**
     * Function to check an entity name is valid.
     * Returns null if it is, returns a string containing an error message otherwise
     */
    public static String validateEntityName(String name, String domainName, IDatabaseClientInterface dbci)
    {
        // Checked before the length, so reserved names are rejected even when the database reports
        // no length limit.
        if (dbci.isReservedName(name))
            return "The name  " + name + " is reserved for system use. Please specify a different name.";

        int maxLength = dbci.getMaxTableNameLength();
        if (maxLength == -1)
            return null;

        // Counts the domain, the '_' separator and the "_REF" postfix, since the reference table
        // name is this long. The raw entity name is used, not the shortened one. For example, name
        // "Order" in domain "Sales" gives 5 + 1 + 5 + 4 = 15. domainName must not be null here,
        // unlike in getEntityTableName.
        int length = name.length() + 1 + domainName.length() + REF_TABLE_POSTFIX.length();
        return (length > maxLength) ? "The business object name " + name + " is too long. " +
                                      "Please make the name shorter." :
                                      null;
    }

    /**
     * Get the equivalent SDOType from the given SQL Type
     * Uses constants from java.sql.Types.
     * @param sqlType type constant taken from java.sql.Types
     * @return SDOType that is equivalent to passed in type
     */
    public static SDOType fromSQLType(int sqlType)
    {
        // Returns null for any type not listed. DECIMAL, NUMERIC and REAL become DOUBLE while
        // FLOAT stays FLOAT, and TIME maps to DATETIME, not DATE.
        if (sqlType == Types.BIGINT)
        {
            return SDOType.INT64;
        }
        else if ((sqlType == Types.BINARY) ||
                 (sqlType == Types.LONGVARBINARY) ||
                 (sqlType == Types.VARBINARY) ||
                 (sqlType == Types.BLOB))
        {
            return SDOType.OPAQUE;
        }
        else if ((sqlType == Types.BIT) ||
                 (sqlType == Types.BOOLEAN))
        {
            return SDOType.BOOLEAN;
        }
        else if ((sqlType == Types.CHAR) ||
                 (sqlType == Types.LONGVARCHAR) ||
                 (sqlType == Types.NVARCHAR) ||
                 (sqlType == Types.NCHAR) ||
                 (sqlType == Types.VARCHAR) ||
                 (sqlType == Types.CLOB))
        {
            return SDOType.STRING;
        }
        else if (sqlType == Types.DATE)
        {
            return SDOType.DATE;
        }
        else if ((sqlType == Types.DECIMAL) ||
                 (sqlType == Types.DOUBLE) ||
                 (sqlType == Types.NUMERIC) ||
                 (sqlType == Types.REAL))
        {
            return SDOType.DOUBLE;
        }
        else if (sqlType == Types.FLOAT)
        {
            return SDOType.FLOAT;
        }
        else if ((sqlType == Types.INTEGER) ||
                 (sqlType == Types.SMALLINT) ||
                 (sqlType == Types.TINYINT))
        {
            return SDOType.INT32;
        }
        else if ((sqlType == Types.TIME) ||
                 (sqlType == Types.TIMESTAMP))
        {
            return SDOType.DATETIME;
        }
        return null;
    }

    /**
     * Parse MySQL URL String.
     * @param url the url to parse
     * @param isMariaDB if it is MariaDB, which has different URL names than MySQL
     */
    public static DatabaseSettings parseMySQLURL(String url, boolean isMariaDB)
    {
        // MySQL and MariaDB share the same layout; only the scheme differs.
        String jdbcPrefix = isMariaDB ? "jdbc:mariadb" : "jdbc:mysql";
        return parseStandardURL(url, jdbcPrefix);
    }

    /**
     * Code should be similar to MySQL and PostgreSQL URLs, should really generalise.
     * @param url to parse
     * @param jdbc jdbc prefix to jdbc
     * @return database settings, one of mysql jdbc, mariadb jdbc etc.
     */
    private static DatabaseSettings parseStandardURL(String url, String jdbc)
    {
        if ((url == null) ||
            (!url.startsWith(jdbc + "://")))
            return null;

        // Strip off jdbc://
        String remainder = url.substring(new String(jdbc + "://").length());

        // Strip off machine name and port
        int    idx = remainder.indexOf("/");
        // A URL with nothing after the host and port is rejected.
        if (idx == -1)
            return null;

        String portAndMachine = remainder.substring(0, idx);
        remainder = remainder.substring(idx + 1);

        String machineName = portAndMachine;
        String port = null;
        idx = portAndMachine.indexOf(":");
        if (idx != -1)
        {
            machineName = portAndMachine.substring(0, idx);
            port = portAndMachine.substring(idx + 1);
        }

        String dbName = null;
        idx = remainder.indexOf("?");
        // A '?' straight after the '/' means no database name, so dbName stays null.
        if (idx > 0)
        {
            dbName = remainder.substring(0, idx);
            remainder = remainder.substring(idx + 1);
        }
        else if (idx == 0)
        {
            remainder = remainder.substring(1);
        }
        else
        {
            // A URL without a '?' is rejected even when it names a database, so the create methods
            // always emit the '?'.
            return null;
        }

        String userName = null;
        String password = null;

        // The user parameter may appear anywhere after the '?'. The password is only looked for
        // after the user value and a following '&'. A URL that lists the password before the user,
        // or ends at the user value, gives a null password.
        idx = remainder.indexOf("user=");
        if (idx != -1)
        {
            remainder = remainder.substring(idx + 5);
            idx = remainder.indexOf("&");
            if (idx == -1)
            {
                userName = remainder;
            }
            else
            {
                userName = remainder.substring(0, idx);
                remainder = remainder.substring(idx + 1);

                // Any parameters other than user and password are ignored.
                idx = remainder.indexOf("password=");
                if (idx != -1)
                {
                    remainder = remainder.substring(idx + 9);
                    idx = remainder.indexOf("&");
                    if (idx == -1)
                        password = remainder;
                    else
                        password = remainder.substring(0, idx);
                }
            }
        }

        return new DatabaseSettings(userName, password, machineName, port, dbName);
    }

    /**
     * Parse given PostgreSQL SQL URL into its components. An example URL is:
     * jdbc:postgresql://dbhost.example/mydb?user=dbuser&password=secret
     */
    public static DatabaseSettings parsePostgreURL(String url)
    {
        return parseStandardURL(url, "jdbc:postgresql");
    }

    /**
     * Null host becomes "localhost". The '/' and '?' are always present, as parseMySQLURL requires
     * both.
     */
    public static String createMySQLURL(DatabaseSettings settings, boolean isMariaDB)
    {
        String jdbc = isMariaDB ? "jdbc:mariadb" : "jdbc:mysql";
        return jdbc + "://" +
               (settings.m_machineName == null ? "localhost" : settings.m_machineName) +
               (settings.m_port == null ? "" : ":" + settings.m_port) +
               "/" + (settings.m_dbName == null ? "" : settings.m_dbName) + "?" +
               (settings.m_userName == null ? "" : "user=" + settings.m_userName) +
               (settings.m_password == null ? "" : "&password=" + settings.m_password);
    }

    /**
     * parsePostgreURL ignores the appended stringtype parameter, so a parse of this output keeps
     * only host, port, database, user and password.
     */
    public static String createPostgreURL(DatabaseSettings settings)
    {
        // The "stringtype=unspecified" parameter lets the server infer the type of
        // parameters sent as strings instead of treating them as varchar.
        return "jdbc:postgresql://" +
               (settings.m_machineName == null ? "localhost" : settings.m_machineName) +
               (settings.m_port == null ? "" : ":" + settings.m_port) +
               "/" + (settings.m_dbName == null ? "" : settings.m_dbName) + "?" +
               (settings.m_userName == null ? "" : "user=" + settings.m_userName) +
               (settings.m_password == null ? "" : "&password=" + settings.m_password) +
               "&stringtype=unspecified";
    }

    /**
     * Just very basic support for Oracle.
     */
    public static String createOracleURL(DatabaseSettings settings)
    {
        // Attempt to conform as much as possible to MySQL approach.
        // jdbc:oracle:thin:username/password@//oracle.example:1521/chicago
        return "jdbc:oracle:thin:" + (settings.m_userName == null ? "" : settings.m_userName) + "/" +
               (settings.m_password == null ? "" : settings.m_password) + "@//" +
               (settings.m_machineName == null ? "localhost" : settings.m_machineName) +
               (settings.m_port == null ? "" : ":" + settings.m_port) +
               "/" + (settings.m_dbName == null ? "" : settings.m_dbName);
    }

    /**
     * Just very basic support for Oracle.
     */
    public static DatabaseSettings parseOracleURL(String url)
    {
        // Attempt to conform as much as possible to MySQL approach.
        // jdbc:oracle:thin:username/password@//oracle.example:1521/chicago
        if ((url == null) ||
            (!url.startsWith("jdbc:oracle:thin:")))
            return null;

        // Strip off jdbc:oracle:thin:
        String remainder = url.substring(new String("jdbc:oracle:thin:").length());

        // Capture user name.
        int    idx = remainder.indexOf("/");
        // The user name runs to the first '/', so it cannot contain '/'. The password runs to the
        // first "@//". For example, "jdbc:oracle:thin:u/p@//oracle.example:1521/orcl" gives user
        // "u", password "p" and database "orcl".
        if (idx == -1)
            return null;
        String userName = remainder.substring(0, idx);
        remainder = remainder.substring(idx + 1);

        // Capture password
        idx = remainder.indexOf("@//");
        if (idx == -1)
            return null;
        String password = remainder.substring(0, idx);
        remainder = remainder.substring(idx + 3);

        // Capture machine name.
        idx = remainder.indexOf("/");
        // The host and port must be followed by '/' and a database name.
        if (idx == -1)
            return null;
        String portAndMachine = remainder.substring(0, idx);
        remainder = remainder.substring(idx + 1);

        // Split port and machine
        String machineName;
        String port = null;
        idx = portAndMachine.indexOf(":");
        if (idx != -1)
        {
            machineName = portAndMachine.substring(0, idx);
            port = portAndMachine.substring(idx + 1);
        }
        else
        {
            machineName = portAndMachine;
        }

        // Capture database name
        if ((remainder == null) ||
            (remainder.length() == 0))
            return null;
        // The database name is everything after the host's '/'. An empty name makes the whole
        // parse return null.
        String dbName = remainder;

        return new DatabaseSettings(userName, password, machineName, port, dbName);
    }

    /**
     * Parse Microsoft SQL Server URL String.
     */
    public static DatabaseSettings parseMSDEURL(String url)
    {
        if ((url == null) || (!url.startsWith("jdbc:sqlserver://")))
            return null;

        // Strip off jdbc:sqlserver://
        String remainder = url.substring(new String("jdbc:sqlserver://").length());

        int    idx = remainder.indexOf(";");
        if (idx == -1)
            return null;

        // Format can be either machinename:port or machinename\\instancename:port
        // Parse machine name, port (optional) and instance name (optional)
        String portMachineInstance = remainder.substring(0, idx);
        remainder = remainder.substring(idx + 1);
        String machineName = null;
        String port = null;
        String instance = null;

        int    separatorIdx = portMachineInstance.indexOf("\\");
        // The test is > 0, so a backslash in first position is not read as an instance separator.
        if (separatorIdx > 0)
        {
            // We have instance name.
            machineName = portMachineInstance.substring(0, separatorIdx);
            String instanceAndPort = portMachineInstance.substring(separatorIdx + 1);
            int    colonIdx = instanceAndPort.indexOf(":");
            if (colonIdx > 0)
            {
                instance = instanceAndPort.substring(0, colonIdx);
                port = instanceAndPort.substring(colonIdx + 1);
            }
            else
            {
                instance = instanceAndPort;
            }
        }
        else
        {
            // No instance name.
            int colonIdx = portMachineInstance.indexOf(":");
            if (colonIdx > 0)
            {
                machineName = portMachineInstance.substring(0, colonIdx);
                port = portMachineInstance.substring(colonIdx + 1);
            }
            else
            {
                machineName = portMachineInstance;
            }
        }

        String userName = null;
        String password = null;
        String dbName = null;

        StringTokenizer tokens = new StringTokenizer(remainder, ";", false);

        while (tokens.hasMoreTokens())
        {
            String token = tokens.nextToken();
            int    eqIdx = token.indexOf("=");
            // Tokens with no '=' or with an empty key are skipped, and unknown keys are ignored.
            // Keys match case-insensitively, and a repeated key keeps its last value.
            if (eqIdx > 0)
            {
                String key = token.substring(0, eqIdx);
                String value = token.substring(eqIdx + 1);
                if (key.equalsIgnoreCase("user"))
                {
                    userName = value;
                }
                else if (key.equalsIgnoreCase("password"))
                {
                    password = value;
                }
                else if (key.equalsIgnoreCase("databaseName"))
                {
                    dbName = value;
                }
            }
        }

        DatabaseSettings ds = new DatabaseSettings(userName, password, machineName, port, dbName);
        // The constructor has no instance parameter, so the instance is set afterwards. It stays
        // null when the URL has no backslash part.
        ds.m_instanceName = instance;
        return ds;
    }

    /**
     * parseMSDEURL needs a ';' after the host part. This method only emits one when a database
     * name, user or password is set.
     */
    public static String createMSDEURL(DatabaseSettings settings)
    {
        // Note that instance name is not required so check if it is null.
        String dbInstanceWithSeparator = null;
        if (settings.m_instanceName != null)
            dbInstanceWithSeparator = "\\" + settings.m_instanceName;
        else
            dbInstanceWithSeparator = "";

        return "jdbc:sqlserver://" +
               (settings.m_machineName == null ? "localhost" : settings.m_machineName) +
               dbInstanceWithSeparator +
               (settings.m_port == null ? "" : ":" + settings.m_port) +
               (settings.m_dbName == null ? "" : ";databaseName=" + settings.m_dbName) +
               (settings.m_userName == null ? "" : ";user=" + settings.m_userName) +
               (settings.m_password == null ? "" : ";password=" + settings.m_password);
    }

    /**
     * Only embedded databases are handled, so host and port are always null. For example,
     * "jdbc:derby:mydb;user=u;password=p" gives path "mydb", user "u" and password "p".
     */
    public static DatabaseSettings parseDerbyURL(String url)
    {
        // Format = jdbc:derby:dbName;create=true;user=myUserName;password=myPassword
        if ((url == null) || (!url.startsWith("jdbc:derby:")))
            return null;

        // Strip off jdbc:derby:
        String remainder = url.substring(new String("jdbc:derby:").length());

        // Get database name (we DO NOT support network configuration of Derby via JDBC URLs)
        String dbPath = null;
        String userName = null;
        String password = null;

        int idx = remainder.indexOf(";");
        if (idx > 0)
        {
            dbPath = remainder.substring(0, idx);
            remainder = remainder.substring(idx + 1);

            // Get user name if it is there
            idx = remainder.indexOf("user=");
            if (idx != -1)
            {
                String rap = remainder.substring(idx + 5);
                idx = rap.indexOf(";");
                if (idx == -1)
                {
                    userName = rap;
                }
                else
                {
                    userName = rap.substring(0, idx);
                    rap = rap.substring(idx + 1);
    
                    idx = rap.indexOf("password=");
                    if (idx != -1)
                    {
                        rap = rap.substring(idx + 9);
                        idx = rap.indexOf(";");
                        if (idx == -1)
                        {
                            password = rap;
                        }
                        else
                        {
                            password = rap.substring(0, idx);
                        }
                    }
                }
            }
        }
        else
        {
            dbPath = remainder;
        }

        return (new DatabaseSettings(userName, password, null, null, dbPath));
    }

    /**
     * create=true goes last, and parseDerbyURL does not read it back.
     */
    public static String createDerbyURL(DatabaseSettings settings)
    {
        // jdbc:derby:dbName;create=true;user=myUserName;password=myPassword
        // Currently we only support embedded Derby databases so do not need to worry
        // about network configuration (ie disregard the machine and port in the settings).
        return "jdbc:derby:" + (settings.m_dbName == null ? "" : settings.m_dbName) +
               (settings.m_userName == null ? "" : ";user=" + settings.m_userName) +
               (settings.m_password == null ? "" : ";password=" + settings.m_password) +
               ";create=true";
    }

    /**
     * Create an LDAP URL String from the given database settings. The current format is:
     * machine:port&[userName&password]
     * machine the DNS name of the LDAP server or its IP address
     * port defaults to the standard LDAP port 389
     * userName the user who is trying to access the LDAP database
     * password the password of the user
     */
    public static String createLDAPURL(DatabaseSettings settings)
    {
        // Credentials are appended only when both user and password are set. For example, empty
        // settings give "localhost:389".
        String machineName = (settings.m_machineName == null) ? "localhost" :
                                                                settings.m_machineName;
        String port = (settings.m_port == null) ? "389" : settings.m_port;
        String address = machineName + ":" + port;
        if ((settings.m_userName != null) && (settings.m_password != null))
        {
            address += "&";
            address += settings.m_userName;
            address += "&";
            address += settings.m_password;
        }
        return address;
    }

    /**
     * Return the Database settings specified in the URL. This currently expects a URL in
     * the form of: machine:port&[userName&password]
     */
    public static DatabaseSettings parseLDAPURL(String url)
    {
        // url must not be null. It is split at the first ':', so a host name containing ':' is
        // split there. The user may not contain '&', but the password takes everything after the
        // second '&'. Unlike createLDAPURL, no default port is filled in, and the database name is
        // always null.
        int idx = url.indexOf(":");
        if (idx == -1)
            return null;

        String machineName = url.substring(0, idx);
        String remainder = url.substring(idx + 1);

        String userName = null;
        String password = null;
        String port = null;

        idx = remainder.indexOf("&");
        if (idx != -1)
        {
            port = remainder.substring(0, idx);
            remainder = remainder.substring(idx + 1);
            idx = remainder.indexOf("&");
            if (idx == -1)
            {
                userName = remainder;
            }
            else
            {
                userName = remainder.substring(0, idx);
                password = remainder.substring(idx + 1);
            }
        }
        else
        {
            port = remainder;
        }

        return new DatabaseSettings(userName, password, machineName, port, null);
    }

    /**
     * Generic struct class that holds the settings used for accessing a
     * database.
     */
    public static class DatabaseSettings
    {
        public String m_userName;
        public String m_password;
        public String m_machineName;
        public String m_port;
        public String m_dbName;
        /**
         * Only the SQL Server methods read or write this field.
         */
        public String m_instanceName;

        /**
         * Leaves every field null; the create methods substitute "localhost" and empty strings for
         * null fields.
         */
        public DatabaseSettings()
        {}

        public DatabaseSettings(String userName,
            String password,
            String machineName,
            String port,
            String dbName)
        {
            m_userName = userName;
            m_password = password;
            m_machineName = machineName;
            m_port = port;
            m_dbName = dbName;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof DatabaseSettings))
                return false;

            DatabaseSettings that = (DatabaseSettings)o;
            // String.valueOf turns null into "null", so two null fields compare equal without a
            // NullPointerException.
            if (!String.valueOf(m_userName).equals(String.valueOf(that.m_userName)) ||
                !String.valueOf(m_password).equals(String.valueOf(that.m_password)) ||
                !String.valueOf(m_machineName).equals(String.valueOf(that.m_machineName)) ||
                !String.valueOf(m_port).equals(String.valueOf(that.m_port)) ||
                !String.valueOf(m_dbName).equals(String.valueOf(that.m_dbName)) ||
                !String.valueOf(m_instanceName).equals(String.valueOf(that.m_instanceName)))
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Uses String.valueOf like equals, so objects that compare equal hash alike.
            int h = String.valueOf(m_userName).hashCode();
            h = 31 * h + String.valueOf(m_password).hashCode();
            h = 31 * h + String.valueOf(m_machineName).hashCode();
            h = 31 * h + String.valueOf(m_port).hashCode();
            h = 31 * h + String.valueOf(m_dbName).hashCode();
            h = 31 * h + String.valueOf(m_instanceName).hashCode();
            return h;
        }
    }
}
