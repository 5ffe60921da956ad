/*
 * Evaluates text functions called from rule expressions, keyed by name and compared
 * case-insensitively. hasFunction reports which names accept which argument counts, getTypeClass
 * gives the result type for a name, and getAvailableFunctions supplies the help text shown for
 * each one. calculate does the work: it handles AS_STRING and GENERATE_PWD first, then requires a
 * String first argument and dispatches on the number of arguments and the name. Static helpers do
 * the substring, word, index, hex and password work. The class itself holds only constants, so
 * calls do not depend on one another.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.EncryptUtils;
import com.quarevan.shared.utils.TypeUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

/**
 * Evaluates the text functions named by the constants below. Names are compared
 * case-insensitively.
 */
public class TextFunctionLibrary extends AbstractFunctionLibrary implements IFunctionLibrary
{
    /**
     * Function names as they appear in expressions; hasFunction, calculate, getTypeClass and
     * getAvailableFunctions all match against these constants, so a new function must be added in
     * each of those places.
     */
    public final static String FUNCTION_LENGTH = "LENGTH";
    public final static String FUNCTION_WORD_NUMBER = "WORD_NUMBER";
    
    public final static String FUNCTION_CHARS_LEFT = "CHARS_FROM_LEFT";
    public final static String FUNCTION_CHARS_RIGHT = "CHARS_FROM_RIGHT";
    public final static String FUNCTION_WORDS_LEFT = "WORDS_FROM_LEFT";
    public final static String FUNCTION_WORDS_RIGHT = "WORDS_FROM_RIGHT";

    public final static String FUNCTION_TO_LOWER = "TO_LOWER_CASE";
    public final static String FUNCTION_TO_UPPER = "TO_UPPER_CASE";
    public final static String FUNCTION_REPLACE = "REPLACE_PATTERN";
    public final static String FUNCTION_INDEXOF = "INDEX_OF";
    public final static String FUNCTION_LAST_INDEXOF = "LAST_INDEX_OF";

    public final static String FUNCTION_AS_STRING = "AS_STRING";
    public final static String FUNCTION_AS_NUMBER = "AS_NUMBER";
    public final static String FUNCTION_AS_DATE = "AS_DATE";
    public final static String FUNCTION_AS_TIMESTAMP = "AS_TIMESTAMP";
    public final static String FUNCTION_AS_SQL = "AS_SQL";
    public final static String FUNCTION_SUBSTRING = "SUBSTRING";
    public final static String FUNCTION_MATCHES = "MATCHES";

    public final static String FUNCTION_MD5 = "MD5";
    public final static String FUNCTION_PWD_ENCRYPTION = "PWD_ENCRYPT";
    public final static String FUNCTION_PADL = "PAD_LEFT";
    public final static String FUNCTION_PADR = "PAD_RIGHT";
    public final static String FUNCTION_TRIM = "TRIM";
    public final static String FUNCTION_ENCRYPT_B64 = "ENCRYPT_B64";
    public final static String FUNCTION_DECRYPT_B64 = "DECRYPT_B64";
    public final static String FUNCTION_TRANSLATE = "TRANSLATE";
    public final static String FUNCTION_GENERATE_PWD = "GENERATE_PWD";
    public final static String FUNCTION_TO_PROPER_CASE = "TO_PROPER_CASE";
    public final static String FUNCTION_URL_ENCODE = "URL_ENCODE";
    public final static String FUNCTION_URL_DECODE = "URL_DECODE";    

	/** Conversion table to get Hex notation */
	static final char[] HEX_TABLE = {'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	

	/**
	 * Name under which this group of functions is identified.
	 */
	public String getName()
	{
		return "TextFunctions";
	}

	/**
	 * Returns null for every function name and parameter list.
	 */
	@Override
	public HashSet getRequiredFactPatterns(String functionName, Collection parameters)
	{
		return null;
	}
	
	/**
	 * Accepts a name only with an argument count it is listed under, so a name valid for one count
	 * is rejected for another; for example LAST_INDEX_OF is listed only for two arguments.
	 */
	@Override
	public boolean hasFunction(String functionName, int paramNmb)
	{
	    if (functionName.equalsIgnoreCase(FUNCTION_GENERATE_PWD)) // any number of parameters
	        return true; 
	    
		// One-argument forms; AS_STRING and MD5 also appear in the two-argument list because their
		// second argument is optional.
		if (paramNmb == 1)
		{
		    if ((functionName.equalsIgnoreCase(FUNCTION_LENGTH)) || 
		        (functionName.equalsIgnoreCase(FUNCTION_TO_LOWER)) ||
				(functionName.equalsIgnoreCase(FUNCTION_TO_UPPER)) ||
		        (functionName.equalsIgnoreCase(FUNCTION_AS_NUMBER)) ||
		        (functionName.equalsIgnoreCase(FUNCTION_MD5)) ||
                (functionName.equalsIgnoreCase(FUNCTION_PWD_ENCRYPTION)) ||
                (functionName.equalsIgnoreCase(FUNCTION_AS_STRING)) ||
                (functionName.equalsIgnoreCase(FUNCTION_AS_SQL)) ||
                (functionName.equalsIgnoreCase(FUNCTION_TRIM)) ||
                (functionName.equalsIgnoreCase(FUNCTION_TO_PROPER_CASE)) ||
                (functionName.equalsIgnoreCase(FUNCTION_TRANSLATE)) ||
                (functionName.equalsIgnoreCase(FUNCTION_URL_ENCODE)) ||
                (functionName.equalsIgnoreCase(FUNCTION_URL_DECODE)) ||
                (functionName.equalsIgnoreCase(FUNCTION_ENCRYPT_B64)) ||
                (functionName.equalsIgnoreCase(FUNCTION_DECRYPT_B64)) ||
		        (functionName.equalsIgnoreCase(FUNCTION_WORD_NUMBER)))
		        return true;
		    else
		        return false;
		}
		else
			if (paramNmb == 2)
			{
				// Two-argument forms; INDEX_OF appears here and again with three arguments, where
				// the third picks the occurrence.
				if ((functionName.equalsIgnoreCase(FUNCTION_CHARS_LEFT)) ||
					(functionName.equalsIgnoreCase(FUNCTION_CHARS_RIGHT)) ||
					(functionName.equalsIgnoreCase(FUNCTION_INDEXOF)) ||
					(functionName.equalsIgnoreCase(FUNCTION_LAST_INDEXOF)) ||
					(functionName.equalsIgnoreCase(FUNCTION_MATCHES)) ||
					(functionName.equalsIgnoreCase(FUNCTION_WORDS_LEFT)) ||
                    (functionName.equalsIgnoreCase(FUNCTION_AS_DATE)) ||
                    (functionName.equalsIgnoreCase(FUNCTION_AS_STRING)) ||
                    (functionName.equalsIgnoreCase(FUNCTION_AS_TIMESTAMP)) ||
                    (functionName.equalsIgnoreCase(FUNCTION_MD5)) ||
					(functionName.equalsIgnoreCase(FUNCTION_WORDS_RIGHT)))
					return true;
				else
					return false;
			}
			else
				if (paramNmb == 3)
				{
					// Three-argument forms; any count other than 1, 2 or 3 is rejected unless the
					// name is GENERATE_PWD.
					if ((functionName.equalsIgnoreCase(FUNCTION_REPLACE)) ||
						(functionName.equalsIgnoreCase(FUNCTION_INDEXOF)) ||
						(functionName.equalsIgnoreCase(FUNCTION_PADL)) ||
						(functionName.equalsIgnoreCase(FUNCTION_PADR)) ||
						(functionName.equalsIgnoreCase(FUNCTION_SUBSTRING)))
						return true;
					else
						return false;
				}
				else
					return false;
	}
	

	public FunctionDescription[] getAvailableFunctions()
	{

		// One entry per function, pairing the name with its help text; the texts are plain
		// strings, so a change in behaviour needs a matching change here.
		FunctionDescription[] results = {
				new FunctionDescription(FUNCTION_LENGTH,
						"Parameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    number of characters in the provided text as Number"),
				new FunctionDescription(FUNCTION_INDEXOF,
						"Parameters: two attributes of Plain Text type or two expressions producing Plain Text and an optional parameter indicating which occurrence of the string to use\nReturn:    index of the first string in the second string or 0 if the first string is not contained within the second one\nExample:  INDEX_OF ('fox', 'red fox') returns 5\nINDEX_OF ('red_wise_fox', '_', 2) returns 9"),
				new FunctionDescription(FUNCTION_LAST_INDEXOF,
						"Parameters: two attributes of Plain Text type or two expressions producing Plain Text\nReturn:    last index of the first string in the second string or 0 if the first string is not contained within the second one\nExample:  LAST_INDEX_OF ('r', 'bright red fox') returns 8"),
				new FunctionDescription(FUNCTION_CHARS_LEFT, 
							"Description: retrieves the specified number of the leftmost characters in the provided text\nParameters: attribute of Plain Text type or expression producing Plain Text\nand a number of leftmost characters to retrieve\nReturn:    the specified number of the leftmost characters in the provided text as Plain Text\nExample: CHARS_FROM_LEFT ('John', 2) returns 'Jo'"),
				new FunctionDescription(FUNCTION_CHARS_RIGHT, 
						"Description: retrieves the specified number of the rightmost characters in the provided text\nParameters: attribute of Plain Text type or expression producing Plain Text\nand a number of rightmost characters to retrieve\nReturn:    the specified number of the rightmost characters in the provided text as Plain Text\nExample: CHARS_FROM_RIGHT ('John', 2) returns 'hn'"),
				new FunctionDescription(FUNCTION_WORDS_LEFT, 
						"Description: retrieves the specified number of the leftmost words in the provided text\nParameters: attribute of Plain Text type or expression producing Plain Text\nand a number of leftmost words to retrieve\nReturn:    the specified number of the leftmost words in the provided text as Plain Text\nExample: WORDS_FROM_LEFT ('John Smith', 1) returns 'John'"),
				new FunctionDescription(FUNCTION_WORDS_RIGHT, 
							"Description: retrieves the specified number of the rightmost words in the provided text\nParameters: attribute of Plain Text type or expression producing Plain Text\nand a number of the rightmost words to retrieve\nReturn:    the specified number of the rightmost words in the provided text as Plain Text\nExample: WORDS_FROM_RIGHT ('John Smith', 1) returns 'Smith'"),
				new FunctionDescription(FUNCTION_PADL, 
						"Description: pads the given string on the left with the specified character\nParameters: attribute of Plain Text type or expression producing Plain Text\nidentifying the string to pad; the character to pad with; the resulting length of the string\nReturn:    the padded string\nExample: PAD_LEFT ('John', '0', 6) returns '00John'"),
				new FunctionDescription(FUNCTION_PADR, 
						"Description: pads the given string on the right with the specified character\nParameters: attribute of Plain Text type or expression producing Plain Text\nidentifying the string to pad; the character to pad with; the resulting length of the string\nReturn:    the padded string\nExample: PAD_RIGHT ('John', '0', 6) returns 'John00'"),
				new FunctionDescription(FUNCTION_REPLACE, 
					"Description: replaces all occurrences of the specified pattern in the text with a new pattern\nParameters: attribute of Plain Text type or expression producing Plain Text;\nthe pattern to be replaced (supports regular expressions) and a pattern to replace with\nReturn:    the replaced text\nExample: REPLACE_PATTERN ('John Smith', 'Smith', 'Black') returns 'John Black'"),
				new FunctionDescription(FUNCTION_TO_LOWER, 
							"Description: converts all characters in the specified text to lower case\nParameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    the converted text\nExample: TO_LOWER_CASE ('John Smith') returns 'john smith'"),
				new FunctionDescription(FUNCTION_TO_UPPER, 
							"Description: converts all characters in the specified text to upper case\nParameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    the converted text\nExample: TO_UPPER_CASE ('John Smith') returns 'JOHN SMITH'"),
				new FunctionDescription(FUNCTION_WORD_NUMBER, 
						"Parameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    number of words in the provided text as Number"),
				new FunctionDescription(FUNCTION_AS_STRING,
						"Parameters: attribute or expression of Number, Date, Timestamp, Yes/No or PlainText types and an optional parameter specifying the format\nReturn:    string representation of the attribute or expression\nExample: AS_STRING(Object.Date) or AS_STRING(Object.Date),'yyyy-MMM-dd')"),
				new FunctionDescription(FUNCTION_AS_NUMBER, 
						"Parameters: attribute or expression of PlainText type\nReturn:    number representation of the given string. "),
				new FunctionDescription(FUNCTION_AS_DATE,
						"Parameters: attribute or expression of PlainText type and the format string\nReturn:    date representation of the given string in the given format.\r\nExample: AS_DATE ('02-25-2007', 'MM-dd-yyyy') converts the string to a date"),
				new FunctionDescription(FUNCTION_AS_TIMESTAMP,   
						"Parameters: attribute or expression of PlainText type and the format string\nReturn:    timestamp representation of the given string in the given format.\r\nExample: AS_TIMESTAMP ('02-25-2007 10:15', 'MM-dd-yyyy HH:mm') converts the string to a timestamp"),
				new FunctionDescription(FUNCTION_SUBSTRING,   
								"Parameters: attribute or expression of PlainText type and two numbers representing indices in the given string\nReturn:    a substring of the original string between the given indices.Example: SUBSTRING ('String', 2, 5) returns 'rin'"),
				new FunctionDescription(FUNCTION_MATCHES, 
					"Parameters: attribute of Plain Text type or expression producing Plain Text\nand a regular expression to match against\nReturn:    'Yes' if the text matches the specified regular expression"),
				new FunctionDescription(FUNCTION_MD5, 
					"Parameters: attribute of Plain Text type or expression producing Plain Text\nand a string indicating encoding (if not specified default encoding is used)\nReturn:    Result of the MD5 hashing algorithm on the specified string as a hexadecimal string"),        
				new FunctionDescription(FUNCTION_PWD_ENCRYPTION, 
					"Parameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    Result of the password encryption algorithm on the specified string as a hexadecimal string"),        
				new FunctionDescription(FUNCTION_TRIM, 
					"Parameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    an original string without leading and trailing spaces"),        
				new FunctionDescription(FUNCTION_AS_SQL,
					"Description: This function should only be used in queries. The parameter of the function is interpreted as literal SQL String to be used in a query\nParameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    an original string interpreted as SQL"),
			new FunctionDescription(FUNCTION_ENCRYPT_B64,
						"Description: Provides Base64 with XOR shift encryption of the specified string. Can be used to encrypt Aware IM links (see the User Guide)\nParameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    an encrypted string"),
			new FunctionDescription(FUNCTION_DECRYPT_B64,
						"Description: Provides Base64 with XOR shift decryption of the specified string. \nParameters: attribute of Plain Text type or expression producing Plain Text representing a string encrypted with the ENCRYPT_B64 function\nReturn:    decrypted string"),
			new FunctionDescription(FUNCTION_TRANSLATE,
						"Description: Translates the specified string to the locale of the current user if it is defined. \nParameters: attribute of Plain Text type or expression producing Plain Text representing a string\nReturn:    translated string. If no locale is defined the original string is returned"),
			new FunctionDescription(FUNCTION_GENERATE_PWD,
								"Description: Generates random strong password. \nParameters: min. number of characters, max. number of characters, number of capital letters, number of digits, number of special symbols\nReturn:    Generated password string" +
								"Example: GENERATE_PWD (8, 15, 2, 3, 2)"),
			new FunctionDescription(FUNCTION_TO_PROPER_CASE, 
									"Description: Converts a string to a 'proper case'. o'mailey -> O'Mailey; biLL sMith --> Bill Smith\nParameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    a string in 'proper case'" + "Example: TO_PROPER_CASE ('biLL sMith')"),
			new FunctionDescription(FUNCTION_URL_ENCODE,   
									"Description: Convert a string into another string that can be used in a URL replacing spaces and other special symbols accordingly\nParameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    converted string"),
			new FunctionDescription(FUNCTION_URL_DECODE,   
									"Description: Convert a string from URL rerpesentation (see URL_ENCODE) into the original string\nParameters: attribute of Plain Text type or expression producing Plain Text\nReturn:    converted string")
		};
		// The array is built anew on each call, so callers may modify it without affecting later
		// calls.
		return results;
	}

	/**
	 * Returns the computed value, "" for arguments of the wrong kind, or null when no branch
	 * matches the name and argument count. The return type follows getTypeClass except where a
	 * branch returns "" or the input text instead.
	 */
	public Object calculate(String functionName, Object[] params, INodeHelper helper) throws ParseException
	{
		// A null argument array yields an empty string for every function.
		if (params == null)
			return "";
		
		// AS_STRING and GENERATE_PWD are handled before the String check below because they
		// accept non-String first parameters.
		if (functionName.equalsIgnoreCase(FUNCTION_AS_STRING))
	    {
	        // Booleans are checked before the format branch, so a boolean always renders as Yes or
	        // No even when a format is given.
	        if (params[0] instanceof Boolean) // return Yes/No for boolean
	            return ((Boolean) params[0]).booleanValue()? "Yes" : "No";
	    
	        // Only a String second argument is treated as a format; a second argument of any other
	        // type falls through to the plain conversion below.
	        if (((params.length == 2) && (params[1] instanceof String)))
	        {
	            String format = (String) params[1];
	            // Inside this branch format is non-null, because instanceof fails for null, so the
	            // last flag passed is always true.
	            return TypeUtils.convertValue(params[0], String.class, format, format != null);
	        }
	        // A null value converts to an empty string rather than the text "null".
	        if (params[0] == null)
	            return "";
	        return params[0].toString();
	    }

		// GENERATE_PWD takes numeric arguments, so it must run before the String check that
		// follows.
		if (functionName.equalsIgnoreCase(FUNCTION_GENERATE_PWD))
			return generateStrongPassword(params);
		
		// Every remaining function requires a String first argument; null or any other type gives
		// "" whatever the name.
		if (!(params[0] instanceof String))
			return "";

		String text = (String)params[0];

		// Each arity block handles only the names listed for it; a name not matched in its block
		// falls through to the final return null.
		if (params.length == 1)
		{
			if (functionName.equalsIgnoreCase(FUNCTION_LENGTH))
			{
				// Length counts UTF-16 char units, so a character outside the Basic Multilingual
				// Plane counts as 2.
				return new Integer(text.length());
			}
			else
				if (functionName.equalsIgnoreCase(FUNCTION_TO_LOWER))
				{
					// The no-argument toLowerCase and toUpperCase use the default locale of the
					// JVM.
					return text.toLowerCase();
				}
				else
					if (functionName.equalsIgnoreCase(FUNCTION_TO_UPPER))
					{
						return text.toUpperCase();
					}
					else
					if (functionName.equalsIgnoreCase(FUNCTION_TRIM))
					{
						// trim removes leading and trailing characters up to and including the
						// space character, which covers tabs and newlines as well as spaces.
						return text.trim();
					}
					else
						if (functionName.equalsIgnoreCase(FUNCTION_AS_SQL))
						{
							// The text is returned unchanged; its meaning as SQL is left to
							// whoever consumes the result.
							return text;
						}
						else
						if (functionName.equalsIgnoreCase(FUNCTION_TRANSLATE))
						{
							// Translation is delegated to the helper, so helper must be non-null
							// when TRANSLATE is evaluated.
							return helper.getLocaleString(text);
						}
						else
					if (functionName.equalsIgnoreCase(FUNCTION_AS_NUMBER))
					{
						try
						{
							// parseDouble accepts forms such as "1e3" and surrounding whitespace,
							// so " 1e3 " gives 1000.0.
							return new Double(Double.parseDouble(text));
						}
						catch(NumberFormatException ne)
						{
							// Non-numeric text comes back as the same String, so callers can
							// receive a String even though getTypeClass reports Double.
							return text; // simply return the original string
						}
					}
					else
					if (functionName.equalsIgnoreCase(FUNCTION_WORD_NUMBER))
					{
						// Only the space character separates words and runs of spaces count as one
						// gap, so "  a   b " gives 2; tabs do not split words.
						StringTokenizer tokenizer = new StringTokenizer(text.trim(), " ", false);
						return new Integer(tokenizer.countTokens());
					}
					else
					if (functionName.equalsIgnoreCase(FUNCTION_MD5))
					{
					    try
                        {
                            // An MD5 digest is 16 bytes, so hex produces 32 uppercase hex digits.
                            MessageDigest md5 = MessageDigest.getInstance("MD5");
                            // getBytes with no argument uses the platform default charset, so the
                            // same text can hash differently on machines with different defaults.
                            byte[] ba = md5.digest(text.getBytes()); // use default encoding
                            return hex(ba);
                        }
                        catch(Exception e)
                        {
                            // Any failure is rethrown as ParseException carrying only the message
                            // of the cause.
                            throw (new ParseException("Exception executing MD5 " + e.getMessage()));       
                        }

					}
					else
                    if (functionName.equalsIgnoreCase(FUNCTION_PWD_ENCRYPTION))
                    {
                        // PWD_ENCRYPT, ENCRYPT_B64 and DECRYPT_B64 delegate entirely to
                        // EncryptUtils.
                        return EncryptUtils.encrypt(text);
                    } 
                    else
                    if (functionName.equalsIgnoreCase(FUNCTION_ENCRYPT_B64))
                    {
                        return EncryptUtils.encode_base64xor(text);
                    }
					else
                    if (functionName.equalsIgnoreCase(FUNCTION_DECRYPT_B64))
                    {
                        return EncryptUtils.decode_base64xor(text);
                    } 
					else
						if (functionName.equalsIgnoreCase(FUNCTION_URL_ENCODE))
						{
							try
							{
							    // Encoding uses the form style of URLEncoder, so a space becomes
							    // '+' and other reserved characters become %XX escapes of their
							    // UTF-8 bytes; "a b&c" gives "a+b%26c".
							    return URLEncoder.encode(text, "UTF-8");
							}
							catch (Exception e)
							{
								// Any exception during encoding yields null rather than an error.
								return null;
							}
						}
						else
							if (functionName.equalsIgnoreCase(FUNCTION_URL_DECODE))
							{
								try
								{
								    // Decoding turns '+' back into a space; malformed % escapes
								    // make URLDecoder throw, and the catch below then returns
								    // null.
								    return URLDecoder.decode(text, "UTF-8");
								}
								catch (Exception e)
								{
									return null;
								}
							}
							else
		                    if (functionName.equalsIgnoreCase(FUNCTION_TO_PROPER_CASE))
		                    {
		                    	// The first character, and any character that follows a space,
		                    	// apostrophe, hyphen or slash, is upper-cased, and every other
		                    	// character is lower-cased; "o'mailey" gives "O'Mailey" and "biLL
		                    	// sMith" gives "Bill Smith".
		                    	String ACTIONABLE_DELIMITERS = " '-/"; // these cause the character following to be capitalized
		                    	StringBuilder sb = new StringBuilder();
		            	        boolean capNext = true;
		 
		            	        for (char c : text.toCharArray()) {
		            	            // capNext starts true so the first character is capitalised.
		            	            c = (capNext)
		            	                    ? Character.toUpperCase(c)
		            	                    : Character.toLowerCase(c);
		            	            sb.append(c);
		            	            // The delimiter test runs on the converted character; the
		            	            // delimiters have no case, so conversion does not change the
		            	            // outcome.
		            	            capNext = (ACTIONABLE_DELIMITERS.indexOf(c) >= 0);
		            	        }
		            	        return sb.toString();
		                    } 
		}
		else
			if (params.length == 2)
			{
				// In two-argument INDEX_OF, the first argument is the string searched for and the
				// second is the string searched in.
				if (functionName.equalsIgnoreCase(FUNCTION_INDEXOF))
				{
					// Passing -1 as the occurrence selects the first match, since indexOf treats
					// any value up to 1 that way.
					String text2 = (String) TypeUtils.convertValue(params[1], String.class, null);
					return new Integer(indexOf(text, text2, -1));
				}
				else
					if (functionName.equalsIgnoreCase(FUNCTION_LAST_INDEXOF))
					{
						String text2 = (String) TypeUtils.convertValue(params[1], String.class, null);
						return new Integer(lastIndexOf(text, text2));
					}
					else
						if (functionName.equalsIgnoreCase(FUNCTION_MATCHES))
						{
							// The second argument is a Java regular expression, converted to
							// String first.
							String regExp = (String) TypeUtils.convertValue(params[1], String.class, null);
							// String.matches requires the whole text to match, so "abc" against
							// "b" gives false while against ".*b.*" it gives true.
							return new Boolean(text.matches(regExp));
						}
						else
							if (functionName.equalsIgnoreCase(FUNCTION_CHARS_LEFT))
							{
								// getNumber returns -1 for a missing or non-numeric count, so the
								// check below turns such counts into "", as it does for zero or
								// negative counts.
								int nmb = getNumber(params[1]);

								if (nmb  <= 0)
									return "";
								else
									return getCharsLeft(nmb, text); 
							}
							else
								if (functionName.equalsIgnoreCase(FUNCTION_CHARS_RIGHT))
								{
									int nmb = getNumber(params[1]);

									if (nmb  <= 0)
										return "";
									else
										return getCharsRight(nmb, text); 
								}
								else
									if (functionName.equalsIgnoreCase(FUNCTION_WORDS_LEFT))
									{
										int nmb = getNumber(params[1]);

										if (nmb  <= 0)
											return "";
										else
											return getWordsLeft(nmb, text); 
									}
									else
										if (functionName.equalsIgnoreCase(FUNCTION_WORDS_RIGHT))
										{
											int nmb = getNumber(params[1]);

											if (nmb  <= 0)
												return "";
											else
												return getWordsRight(nmb, text); 
										}
										else
		        					if (functionName.equalsIgnoreCase(FUNCTION_MD5))
		        					{
		        					    // The encoding name selects the charset; an unknown or
		        					    // missing name makes getBytes throw, and the catch
		        					    // rethrows it as ParseException.
		        					    String encoding = (String) TypeUtils.convertValue(params[1], String.class, null);
		        					    try
		                                {
		                                    MessageDigest md5 = MessageDigest.getInstance("MD5");
		                                    byte[] ba = md5.digest(text.getBytes(encoding));
		                                    return hex(ba);
		                                }
		                                catch(Exception e)
		                                {
		                                    throw (new ParseException("Exception executing MD5 " + e.getMessage()));       
		                                }
                        		
		        					}
        					        else
        					        if (functionName.equalsIgnoreCase(FUNCTION_AS_DATE))
    		                        {
    		                            // params[0] is already known to be a String here, so this
    		                            // conversion only repeats that value.
    		                            String dateStr = (String) TypeUtils.convertValue(params[0], String.class, null);
    		                            String format = (String) TypeUtils.convertValue(params[1], String.class, null);
    		                            // A missing format gives "" instead of a date, so the
    		                            // result is not always a DateHolder.
    		                            if (dateStr != null && format != null)
    		                                return TypeUtils.convertValue(dateStr, DateHolder.class, format);
    		                            else
    		                                return "";
    		                        }
    		                        else
                                    if (functionName.equalsIgnoreCase(FUNCTION_AS_TIMESTAMP))
                                    {
                                        String dateStr = (String) TypeUtils.convertValue(params[0], String.class, null);
                                        String format = (String) TypeUtils.convertValue(params[1], String.class, null);
                                        if (dateStr != null && format != null)
                                            return TypeUtils.convertValue(dateStr, DateTimeHolder.class, format);
                                        else
                                            return "";
                                    }
			}
			else
				if (params.length == 3)
				{
					// Three-argument forms; PAD_LEFT and PAD_RIGHT pass the full array to pad,
					// which validates the arguments itself.
					if (functionName.equalsIgnoreCase(FUNCTION_REPLACE))
					{
						// The pattern is a regular expression and the replacement follows
						// replaceAll rules, so '$' and '\' in it have special meaning; ('John
						// Smith', 'Smith', 'Black') gives 'John Black'.
						if ((params[1] instanceof String) && (params[2] instanceof String))
							return text.replaceAll((String)params[1], (String)params[2]);
						else
							return "";
					}
					else
                    if (functionName.equalsIgnoreCase(FUNCTION_SUBSTRING))
                    {
                        // Indices are 0-based and the end is exclusive; ('String', 2, 5) takes
                        // positions 2 to 4 and gives "rin".
                        String str = (String) TypeUtils.convertValue(params[0], String.class, null);
                        int idx1 = getNumber(params[1]);
                        int idx2 = getNumber(params[2]);
                        // Any bound that is negative, non-numeric (getNumber gives -1), reversed
                        // or past the end gives "" instead of throwing.
                        if (str != null && idx1 >= 0 && idx2 >= 0 && idx1 <= idx2 && idx2 <= str.length())
                            return str.substring(idx1, idx2);
                        else
                            return "";
                    }
					else
                    if (functionName.equalsIgnoreCase(FUNCTION_PADL))
                        return pad(true, params);
                    else
                    if (functionName.equalsIgnoreCase(FUNCTION_PADR))
                        return pad(false, params);
				    else
                    if (functionName.equalsIgnoreCase(FUNCTION_INDEXOF))
                    {
                        // The three-argument INDEX_OF uses the same argument order as the
                        // two-argument form, and the third argument chooses which occurrence to
                        // find.
                        String text2 = (String) TypeUtils.convertValue(params[1], String.class, null);
                        if (text2 == null)
                            return "";
                        else
                        {
                            // Occurrences 0 and 1 both find the first match; a negative or
                            // non-numeric value gives "".
                            int occurrence = getNumber(params[2]);
                            if (occurrence < 0)
                                return "";
                            else 
                                return new Integer(indexOf(text, text2, occurrence));
                        }
                    }
				}

		// Reached when the argument count is above 3, or when no branch in the matching arity
		// block handles the name.
		return null;
	}

	/**
	 * The result type depends only on the name, not on the argument count, and any name not listed
	 * reports String.
	 */
	public Class getTypeClass(String functionName, Collection params)
	{
		if ( (functionName.equalsIgnoreCase(FUNCTION_LENGTH)) ||
			 (functionName.equalsIgnoreCase(FUNCTION_WORD_NUMBER)) ||
			 (functionName.equalsIgnoreCase(FUNCTION_LAST_INDEXOF)) ||
			 (functionName.equalsIgnoreCase(FUNCTION_INDEXOF)))
			return Integer.class;
		else if (functionName.equalsIgnoreCase(FUNCTION_AS_NUMBER))
			return Double.class;
		else if (functionName.equalsIgnoreCase(FUNCTION_MATCHES))
			return Boolean.class;
		else if (functionName.equalsIgnoreCase(FUNCTION_AS_DATE))
            return DateHolder.class;
        else if (functionName.equalsIgnoreCase(FUNCTION_AS_TIMESTAMP))
            return DateTimeHolder.class;
		else
			return String.class;
	}

	/**
	 * Retrieves the leftmost characters of the text
	 * @param nmb number of leftmost characters to retrieve
	 * @param text string to use
	 * @return leftmost characters
	 */
	public static String getCharsLeft(int nmb, String text)
	{
		// A count at or past the length returns the whole text; calculate has already filtered
		// counts of 0 or below.
		if (nmb >= text.length())
			return text;
		else
		{
			// getChars copies the first nmb chars, so ("John", 2) gives "Jo".
			char dest[] = new char[nmb];
			text.getChars(0, nmb, dest, 0);
			return new String(dest);
		}
	}

	/**
	 * Retrieves the rightmost characters of the text
	 * @param nmb number of rightmost characters to retrieve
	 * @param text string to use
	 * @return rightmost characters
	 */
	public static String getCharsRight(int nmb, String text)
	{
		// The copy starts at sz - nmb; ("John", 2) copies positions 2 and 3 and gives "hn".
		int sz = text.length();
		if (nmb >= sz)
			return text;
		else
		{
			char dest[] = new char[nmb];
			text.getChars(sz - nmb, sz, dest, 0);
			return new String(dest);
		}

	}

	/**
	 * Retrieves the leftmost words of the text
	 * @param nmb number of leftmost words to retrieve
	 * @param text string to use
	 * @return the beginning words of the text
	 */
	public static String getWordsLeft(int nmb, String text)
	{
		// Words are rejoined with single spaces, so ("John   Smith Jr", 2) gives "John Smith" with
		// the extra spacing dropped.
		StringBuffer buffer = new StringBuffer();
		StringTokenizer tokenizer = new StringTokenizer(text.trim(), " ", false);
		String token;
		// The loop stops at nmb words or when the words run out; a count larger than the word
		// count returns every word, and a count of 0 or less returns "".
		for (int i = 1; tokenizer.hasMoreTokens() && i <= nmb; i++)
		{
			token = tokenizer.nextToken();
			// A separator goes before every word except the first, so the result has no leading or
			// trailing space.
			if (i != 1)
				buffer.append(" ");

			buffer.append(token);
		}
		return buffer.toString();
	}


	/**
	 * Retrieves the rightmost words in the string; words
	 * are tokenized using a space delimiter
	 * @param nmb number of rightmost words to retrieve
	 * @param text string to use
	 * @return the rightmost words of the string as one string
	 */
	public static String getWordsRight(int nmb, String text)
	{
		StringBuffer buffer = new StringBuffer();
		// All words are collected first because StringTokenizer can only go forward, and the last
		// nmb of them are needed.
		StringTokenizer tokenizer = new StringTokenizer(text.trim(), " ", false);
		Vector words = new Vector(); 
		String word;
		while (tokenizer.hasMoreTokens())
		{
			words.add(tokenizer.nextToken());
		}

		int sz = words.size();
		// When nmb covers every word, the original text is returned untrimmed with its spacing
		// kept; this differs from getWordsLeft, which always rejoins the words.
		if (nmb >= sz)
			return text;
		else
		{
			// For ("John Smith", 1), sz is 2 and the loop covers only index 1, giving "Smith".
			for (int i = sz - nmb; i < sz; i++)
			{
				word = (String)words.get(i);
				if (i != (sz - nmb))
					buffer.append(" ");	

				buffer.append(word);
			}
		}
		return buffer.toString();
	}



	/**
	 * @param str1 first string
	 * @param str2 second string
	 * @param occurrence which occurrence to look for
	 * @return 1-based index of the <code>occurrence</code> occurrence of the first string in the second one; 0 if it is not contained within the second one
	 */
	public static int indexOf(String str1, String str2, int occurrence)
	{
		// A null on either side reports "not found" as 0.
		if (str1 == null || str2 == null)
			return 0;

		// The Java index is 0-based with -1 for "not found"; adding 1 at the return turns it into
		// a 1-based position with 0 for "not found".
		int idx = str2.indexOf(str1);
		// Occurrence values of 1 or below, including the -1 passed by the two-argument form, mean
		// the first match.
		if (occurrence <= 1)
			return idx+1;
		else
		{
			int l = str1.length();
			// Each search resumes right after the previous match, so matches do not overlap; for
			// ("_", "red_wise_fox", 2) the first match is at 3, the next is at 8, and the result
			// is 9. The loop stops early once a search returns -1.
			for (int i = 1; i < occurrence && idx >= 0; i++)
				idx = str2.indexOf(str1, idx+l);

			return idx+1;
		}
	}


	/**
	 * @return 1-based last index of the first string in the second one; 0 if the first string is not contained within the second one
	 */
	public static int lastIndexOf(String str1, String str2)
	{
		if (str1 == null || str2 == null)
			return 0;

		// lastIndexOf finds the start of the final match; for ("r", "bright red fox") it is 7,
		// returned as 8.
		int idx = str2.lastIndexOf(str1);
		return idx+1;
	}

	/**
	 * Converts an Integer, Long or Double to an int and returns -1 for anything else, including
	 * null; callers rely on -1 to reject the value. A Double is truncated toward zero, so 2.9
	 * gives 2.
	 */
	private int getNumber(Object param)
	{
		int nmb = -1;
		if (param instanceof Integer)
			nmb = ((Integer)param).intValue();
		else if (param instanceof Long)
			nmb = (int) ((Long)param).longValue();
		else if (param instanceof Double)
			nmb = (int) ((Double)param).doubleValue();

		return nmb;
	}

    /**
     * Repeats the pad string on the chosen side until the length reaches the target in params[2];
     * ('John', '0', 6) gives "00John" for the left and "John00" for the right.
     */
    private String pad(boolean left, Object[] params)
    {
        String s = null;
        if (params[0] instanceof String)
            s = (String) params[0];
        else if (params[0] == null)
            return "";
        else
            s = params[0].toString(); // try to convert to String first
        // The pad argument must be a String, and its text is used whole.
        if (!(params[1] instanceof String))
            return "";

        // The target length may be any value TypeUtils.convertToInt accepts; a null result means
        // it could not be converted.
        Integer nmb = TypeUtils.convertToInt(params[2]);
        if (nmb == null)
            return "";

        int c = nmb.intValue();
        int l = s.length();
        String pad = (String) params[1];
        // The loop runs target minus original-length times, adding the whole pad string each time,
        // so a target at or below the current length returns the text unchanged and never
        // truncates it.
        for (int i = 0; i < c - l; i++)
        {
            if (left)
                s = pad + s;
            else
                s = s + pad;
        }
        return s;
    }

    
	/**
	 * Converts a byte array into the hex-notation string representation
	 * 
	 * @param input the byte[] to be converted
	 * @return String hex-representation
	 */   
	private static String hex(byte[] input) {
	    // Each byte becomes two characters, so the buffer is sized to exactly twice the input
	    // length.
	    StringBuffer sb = new StringBuffer(input.length * 2);
	    for (int i = 0; i < input.length; i++) {
	        // The high half of the byte is written first; masking with 0x0f after the shift
	        // removes sign extension, so byte -1 (0xFF) gives index 15 for both halves and "FF".
	        sb.append(HEX_TABLE[(input[i] >> 4) & 0x0f]);
	        sb.append(HEX_TABLE[input[i] & 0x0f]);
	    }
	    return sb.toString();
	}
	
	/**
	 * Arguments are read by position: minimum length, maximum length, capital letters, digits,
	 * special symbols. A position that is absent or that TypeUtils.convertToInt cannot convert
	 * keeps its default.
	 */
	private Object generateStrongPassword(Object[] params)
	{
		// These defaults apply to each position that is missing or not convertible to an int, except
		// that a default maximum below the minimum is raised to the minimum. With
		// no parameters the result is always 8 characters: 1 capital, 1 digit, 1 special symbol
		// and 5 lowercase letters.
		int minLength = 8;
		int maxLength = 8;
		int nmbCaps = 1;
		int nmbDigits = 1;
		int nmbSpecial = 1;
		
		
		// When only the minimum is raised, the default maximum is raised to match; one argument of
		// 10 therefore gives a password of exactly 10 characters.
		if (params.length > 0)
		{
			Integer o = TypeUtils.convertToInt(params[0]);
			if (o != null)
				minLength = o.intValue();
			if (maxLength < minLength)
				maxLength = minLength;
		}
		// An explicit maximum below the minimum is kept as given, and generatePswd then throws
		// IllegalArgumentException.
		if (params.length > 1)
		{
			Integer o = TypeUtils.convertToInt(params[1]);
			if (o != null)
				maxLength = o.intValue();
		}
		if (params.length > 2)
		{
			Integer o = TypeUtils.convertToInt(params[2]);
			if (o != null)
				nmbCaps = o.intValue();
		}
		if (params.length > 3)
		{
			Integer o = TypeUtils.convertToInt(params[3]);
			if (o != null)
				nmbDigits = o.intValue();
		}
		if (params.length > 4)
		{
			Integer o = TypeUtils.convertToInt(params[4]);
			if (o != null)
				nmbSpecial = o.intValue();
		}

		// The counts are not checked here; generatePswd throws IllegalArgumentException when they
		// sum to more than the minimum length.
		char[] c = generatePswd(minLength, maxLength, nmbCaps, nmbDigits, nmbSpecial);
		return new String(c);
	}
	

	/**
	 * Character pools for each class of character; each position is drawn uniformly from its pool
	 * with SecureRandom.
	 */
	private static final String ALPHA_CAPS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String ALPHA = "abcdefghijklmnopqrstuvwxyz"; // all 26 lowercase alphabets
	private static final String NUM = "0123456789";
	/**
	 * These are the only special symbols the generator ever uses.
	 */
	private static final String SPL_CHARS = "!@#$%^&*_=+-/";
	
	/**
	 * @param minLen Minimum length of password to generate. Actual length can be anywhere between min to max.
	 * @param maxLen Max Length of password to generate.
	 * @param noOfCAPSAlpha Number of Capital/Upper Case Alphabets
	 * @param noOfDigits Number of digits.
	 * @param noOfSplChars Number of Special Characters
	 * @return the generated password characters
	 */
	public static char[] generatePswd(int minLen, int maxLen,
	                int noOfCAPSAlpha, int noOfDigits, int noOfSplChars) {
	    // Both checks run before any random draw. The second check makes sure the required
	    // characters fit into even the shortest possible password, which getNextIndex depends on
	    // to find free positions.
	    if(minLen > maxLen)
	        throw new IllegalArgumentException("Min. Length > Max. Length!");
	        if( (noOfCAPSAlpha + noOfDigits + noOfSplChars) > minLen )
	            throw new IllegalArgumentException
	                ("Min. Length should be atleast sum of (CAPS, DIGITS, SPL CHARS) Length!");
	        // SecureRandom is used for the length, the positions and the characters alike.
	        Random rnd = new SecureRandom();
	        // The length is uniform over minLen to maxLen inclusive; for 8 and 15, nextInt(8)
	        // yields 0 to 7, giving 8 to 15.
	        int len = rnd.nextInt(maxLen - minLen + 1) + minLen;
	        // A new char array is filled with '\0', which marks a position as still free.
	        char[] pswd = new char[len];
	        int index = 0;
	        // Capitals, digits and specials each go to a random free position, so each class
	        // appears exactly the requested number of times; a count of zero or below places none.
	        for (int i = 0; i < noOfCAPSAlpha; i++) { // Generate Alphabets with Caps for noOfAlpha times 
	            index = getNextIndex(rnd, len, pswd);
	            pswd[index] = ALPHA_CAPS.charAt(rnd.nextInt(ALPHA_CAPS.length()));
	        }
	        for (int i = 0; i < noOfDigits; i++) { // Generate Digits for noOfDigits times
	            index = getNextIndex(rnd, len, pswd);
	            pswd[index] = NUM.charAt(rnd.nextInt(NUM.length()));
	        }
	        for (int i = 0; i < noOfSplChars; i++) { // Generate Spl Chars
	            index = getNextIndex(rnd, len, pswd);
	            pswd[index] = SPL_CHARS.charAt(rnd.nextInt(SPL_CHARS.length()));
	        }
	        // Every position still free after the required classes are placed gets a lowercase
	        // letter, so no '\0' remains in the result.
	        for (int i = 0; i < len; i++) { // fill remaining places with (lowercase) alphabets 
	            if (pswd[i]=='\0') 
	                pswd[i] = ALPHA.charAt(rnd.nextInt(ALPHA.length()));
	        }
	        return pswd;
	    }
	    
	    /**
	     * 
	     * @param rnd random generator to use
	     * @param len len of password
	     * @param pswd password characters in which we require an index to put our char.
	     * @return a random index of a still unused position
	     */
	    private static int getNextIndex(Random rnd, int len, char[] pswd) {
	        // Repeats random draws until a free ('\0') position comes up; it needs at least one
	        // free slot, which the sum check in generatePswd guarantees for every call it makes.
	        int index = rnd.nextInt(len);
	        while(true){
	            index = rnd.nextInt(len);
	            if ( pswd[index] == '\0') break;
	        }
	        return index;
	    }
}
