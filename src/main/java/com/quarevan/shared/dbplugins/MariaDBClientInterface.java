/*
 * Behaves as the MySQL client, except that it reports subquery support and also treats MaxValue,
 * in any letter case, as reserved.
 */
package com.quarevan.shared.dbplugins;

public class MariaDBClientInterface extends MySQLClientInterface {


    public boolean supportsSubqueries() {
        return true;
    }

    public boolean isReservedName(String name) {

    	if (name.equalsIgnoreCase("MaxValue")) {
    		return true;
    	}
    	return super.isReservedName(name);
    }
}
