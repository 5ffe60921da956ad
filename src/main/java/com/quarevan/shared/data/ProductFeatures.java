/*
 * Reads and writes a product definition text made of three-character decimal groups, where the
 * first group is a product level and each later group is a feature number. readFromFile turns such
 * text into a Hashtable keyed by Integer, holding the level under FEATURE_PRODUCT_LEVEL and the
 * value 1 under each feature. writeToFile writes a table's keys back as digits.
 * isValidProductLevel gates the leading group, and the other helpers map a level to a display
 * label or to a .pdt file name.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.FileUtils;

import java.util.Hashtable;
import java.util.Iterator;

public class ProductFeatures
{
	
	/**
	 * Every feature number has three digits, so each fits one group of the definition text. 101
	 * also serves as the table key that holds the product level, and 129 is not assigned.
	 */
	public static final int FEATURE_PRODUCT_LEVEL			= 101;
	public static final int FEATURE_SERVICES				= 102;
	public static final int FEATURE_CUSTOM_FORMS			= 103;
	public static final int FEATURE_AJAX					= 104;
	public static final int FEATURE_PROCESS_PLUGINS			= 105;
	public static final int FEATURE_PRESENTATIONS			= 106;
	public static final int FEATURE_STANDARD_CHANNELS		= 107;
	public static final int FEATURE_REPORT_PLUGINS			= 108;
	public static final int FEATURE_REPORT_CHARTS			= 109;
	public static final int FEATURE_DOCTYPE_PLUGINS			= 110;
	public static final int FEATURE_CHANNEL_PLUGINS			= 111;
	public static final int FEATURE_ACCESS_LEVELS			= 112;
	public static final int FEATURE_MULTIPLE_PERSPECTIVES	= 113;
	public static final int FEATURE_BS_MANAGEMENT			= 114;
	public static final int FEATURE_INCOMING_EMAILS			= 115;
	public static final int FEATURE_MAKE_RUNTIME			= 116;
	public static final int FEATURE_DOC_GENERATION			= 117;
	public static final int FEATURE_SINGLE_USER				= 118;
	public static final int FEATURE_USER_DEFINED_DOCS		= 119;
	public static final int FEATURE_USER_DEFINED_CHOICES	= 120;
	public static final int FEATURE_CALENDAR_VIEW			= 121;
	public static final int FEATURE_FOREIGN_DB				= 122;
	public static final int FEATURE_LDAP					= 123;
	public static final int FEATURE_ORACLE					= 124;
	public static final int FEATURE_SQL_SERVER				= 125;
	public static final int FEATURE_TURN_OFF_POWERED_BY		= 126;
	public static final int FEATURE_UDP						= 127;
	public static final int FEATURE_MOBILE					= 128;
	public static final int FEATURE_LOAD_BALANCING			= 130;
	public static final int FEATURE_GANTT					= 131;
	
	
	
	/**
	 * Level codes other than PRODUCT_LEVEL_EVAL_EXT have two digits, but readFromFile reads the
	 * level from three characters, so in the text level 50 appears as "050".
	 */
	public static final int PRODUCT_LEVEL_UNLIMITED			= 60;
	public static final int PRODUCT_LEVEL_ENTERPRISE		= 50;
	public static final int PRODUCT_LEVEL_DEPARTMENT		= 45;
	public static final int PRODUCT_LEVEL_DEVELOPER			= 40;
	public static final int PRODUCT_LEVEL_DEVELOPER_SU		= 41;
	public static final int PRODUCT_LEVEL_PERSONAL			= 30;
	public static final int PRODUCT_LEVEL_STANDARD			= 20;
	public static final int PRODUCT_LEVEL_PROFESSIONAL		= 10;
	public static final int PRODUCT_LEVEL_PROFESSIONAL_SU	= 11;
	
	public static final int PRODUCT_LEVEL_EVAL_EXT			= 800;
	
	public static final int UNLIMITED_USERS					= 999999;
	
	/**
	 * Accepts exactly the ten PRODUCT_LEVEL_ constants. Any other number is rejected, including a
	 * feature number such as 101.
	 */
	public static boolean isValidProductLevel(int productLevel)
	{
		if ( (productLevel == PRODUCT_LEVEL_PROFESSIONAL) ||
				(productLevel == PRODUCT_LEVEL_PERSONAL) ||
				(productLevel == PRODUCT_LEVEL_PROFESSIONAL_SU) ||
				(productLevel == PRODUCT_LEVEL_STANDARD) ||
				(productLevel == PRODUCT_LEVEL_DEVELOPER) ||
				(productLevel == PRODUCT_LEVEL_DEVELOPER_SU) ||
				(productLevel == PRODUCT_LEVEL_DEPARTMENT) ||
				(productLevel == PRODUCT_LEVEL_ENTERPRISE) ||
				(productLevel == PRODUCT_LEVEL_UNLIMITED) ||
				(productLevel == PRODUCT_LEVEL_EVAL_EXT) ) {
			return true;
		}
		
		return false;
	}
	
	public static Hashtable readFromFile(String fileName)
	{
		try {
			String s = FileUtils.readTextFile(fileName);
			
			// A null text gives null, the same result as a bad level or an exception.
			if (s == null) {
				return null;
			}
			
			int sz = s.length();
			
			// Fewer than three characters cannot hold the level group.
			if (sz < 3) {
				//read Product level failed
				return null;
			}
			
			//get the product level
			int pl = -1;
			try {
				// Parses the first three characters. Non-digits leave pl at -1, which the check
				// below rejects; for example, "050104131" gives 50.
				pl = Integer.parseInt(s.substring(0, 3));
			} catch (NumberFormatException nfe) {}
			
			if ( (pl != -1) && (ProductFeatures.isValidProductLevel(pl)) ) {
				//OK, read the rest of the data
				Hashtable h = new Hashtable();
				
				//add the product level
				h.put(new Integer(FEATURE_PRODUCT_LEVEL), new Integer(pl));
				
				//read the features
				for (int i = 3; i < sz; i += 3) {
					StringBuffer buffer = new StringBuffer();
					
					// Collects up to three characters, so a short final group such as "12" is
					// still parsed, as 12.
					for (int j = 0; j < 3; j++) {
						if ((i + j) < sz) {
							buffer.append(s.charAt(i + j));
						} else {
							break;
						}
					}
					
					try {
						// A group that is not a number is skipped, so one bad group does not drop
						// the groups after it.
						int p = Integer.parseInt(buffer.toString());
						h.put(new Integer(p), new Integer(1));
					} catch (NumberFormatException nfe) {}
				}
				
				return h;
			} else {
				return null;
			}
		} catch (Exception e) {
			// Any other failure, including one from reading the file, yields null instead of an
			// exception.
			return null;
		}
	}
	
	/**
	 * dont check exists, writes file with features
	 * 
	 * @param fileName
	 */
	public static void writeToFile(String fileName, Hashtable pdt) throws Exception
	{
		// Writes only the keys, each as its decimal text with no separator, in the order the key
		// set yields them. readFromFile splits the text every three characters, so only
		// three-digit keys fall on group boundaries.
		StringBuffer text = new StringBuffer();
		
		Iterator keys = pdt.keySet().iterator();
		while (keys.hasNext()) {
			Integer key = (Integer)keys.next();
			text.append(key.toString());
		}
		
		FileUtils.writeTextFile(text.toString(), fileName);
	}
	
	
	public static String getProductLevelString(int level)
	{
		String str = "";

		// This test stands apart from the chain below, and no branch of that chain matches level
		// 10, so 10 gives " Professional edition". Every label starts with a space, and any other
		// level, PRODUCT_LEVEL_EVAL_EXT included, gives the empty string.
		if (level == ProductFeatures.PRODUCT_LEVEL_PROFESSIONAL) {
			str += " Professional edition";
		}
		
		if (level == ProductFeatures.PRODUCT_LEVEL_PROFESSIONAL_SU) {
			str += " Professional edition (single user)";
		} else if (level == ProductFeatures.PRODUCT_LEVEL_PERSONAL) {
			str += " Personal edition";
		} else if (level == ProductFeatures.PRODUCT_LEVEL_STANDARD) {
			str += " Standard edition";
		} else if (level == ProductFeatures.PRODUCT_LEVEL_DEVELOPER) {
			str += " Developer edition";
		} else if (level == ProductFeatures.PRODUCT_LEVEL_DEVELOPER_SU) {
			str += " Developer edition (single user)";
		} else if (level == ProductFeatures.PRODUCT_LEVEL_DEPARTMENT) {
			str += " Department edition";
		} else if (level == ProductFeatures.PRODUCT_LEVEL_ENTERPRISE) {
			str += " Enterprise edition";
		} else if (level == ProductFeatures.PRODUCT_LEVEL_UNLIMITED) {
			str += " Unlimited edition";
		}
		
		return str;
	}
	
	public static String getPDTFileName(int prodLevel)
	{
		// Every level other than the three tested below, for example 60 or 41, maps to
		// enterprise.pdt.
		String s = "enterprise.pdt";
		
		if (prodLevel == ProductFeatures.PRODUCT_LEVEL_STANDARD) {
			s = "standard.pdt";
		} else if (prodLevel == ProductFeatures.PRODUCT_LEVEL_PERSONAL) {
			s = "personal.pdt";
		} else if (prodLevel == ProductFeatures.PRODUCT_LEVEL_DEVELOPER) {
			s = "var.pdt";
		}
		
		return s;
	}

}
