/*
 * Parses link text of the form OPERATION,name=value,...,bas_target=target into a
 * HyperlinkOperation and writes it back in the same form. getHyperlink pulls the quoted link out
 * of markup, getHyperlinkOperation splits it on commas, and the nested class maps the operation
 * word to an int code; toString reverses the mapping, so its output parses back to the same code,
 * parameters and target.
 */
package com.quarevan.shared.utils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class HyperlinkHandler {
    /**
     * Returns the text between the first quote and the next quote of either kind; a double quote
     * is searched for first, so it wins even if a single quote comes earlier. With no closing
     * quote the rest of the string is returned, e.g. href="VIEW,id=3 gives VIEW,id=3.
     */
    public static String getHyperlink(String text) {
        // Just return the text if any quotes are missing.
        int startIdx = text.indexOf("\"");
        if (startIdx < 0) startIdx = text.indexOf("'");
        if (startIdx < 0) return text;
        
        // Go forward until we encounter the end quote.
        int sz = text.length();
        int i;
        for (i = startIdx + 1; i < sz; i++){
            char c = text.charAt(i);
            if (c == '"' || c == '\'') break;
        }
        return text.substring(startIdx + 1, i);
    }
    
    public static HyperlinkOperation getHyperlinkOperation(String linkText){
        String operation = null;
        String target = null;
        Hashtable params = new Hashtable();
        
        // StringTokenizer skips empty tokens, so ",,VIEW" still yields VIEW as the operation.
        StringTokenizer tokenizer = new StringTokenizer(linkText, ",");
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (i == 0){
                operation = token;
            } else {
                // Splits at the first '=' only, so a=b=c gives name a and value b=c; tokens with
                // no '=' or an empty name are dropped, and a repeated name keeps its last value.
                int idx = token.indexOf("=");
                if (idx > 0){
                    String paramName = token.substring(0,  idx);
                    String paramValue = token.substring(idx+1);
                    // bas_target is kept apart from the parameters, e.g. QUERY,n=1,bas_target=main
                    // gives params {n=1} and target main.
                    if (paramName.equals("bas_target")){
                        target = paramValue;
                    } else {
                        params.put(paramName, paramValue);
                    }
                }
            }
            i++;
        }
        
        return new HyperlinkOperation(operation, params, target);
    }

    public static class HyperlinkOperation {
        public static final int VIEW_ENTITY = 0;
        public static final int RUN_QUERY = 1;
        public static final int START_PROCESS = 2;
        public static final int DISPLAY_DOC = 3;
        public static final int DISPLAY_URL = 4;
        public static final int DISPLAY_ERROR = 5;
        public static final int UPDATE_ENTITY = 6;
        public static final int DELETE_ENTITY = 7;
        public static final int UNKNOWN = 8;
        private Hashtable m_params;
        private int m_operation;
        private String m_target;
        
        /**
         * Matching is case-insensitive, so view and VIEW both give VIEW_ENTITY; any other word
         * gives UNKNOWN.
         */
        public HyperlinkOperation(String operStr, Hashtable params, String target){
            m_params = params;
            if (operStr.equalsIgnoreCase("VIEW")) m_operation = VIEW_ENTITY;
            else if (operStr.equalsIgnoreCase("QUERY")) m_operation = RUN_QUERY;
            else if (operStr.equalsIgnoreCase("PROCESS")) m_operation = START_PROCESS;
            else if (operStr.equalsIgnoreCase("DOC")) m_operation = DISPLAY_DOC;
            else if (operStr.equalsIgnoreCase("URL")) m_operation = DISPLAY_URL;
            else if (operStr.equalsIgnoreCase("UPDATE")) m_operation = UPDATE_ENTITY;
            else if (operStr.equalsIgnoreCase("DELETE")) m_operation = DELETE_ENTITY;
            else if (operStr.equalsIgnoreCase("ERROR")) m_operation = DISPLAY_ERROR;
            else m_operation = UNKNOWN;
            m_target = target;
        }

        public HyperlinkOperation(int operation, Hashtable params, String target){
            m_operation = operation;
            m_params = params;
            m_target = target;
        }

        public int getOperation() { return m_operation; }
        /**
         * Returns the stored table itself, so a caller's changes show up in toString.
         */
        public Hashtable getParameters() { return m_params; }
        public String getTarget() { return m_target; }
        
        @Override
        public String toString(){
            StringBuffer buffer = new StringBuffer();
            // UNKNOWN and any unlisted code write no operation word, so the result then starts
            // with a comma.
            if (m_operation == VIEW_ENTITY) buffer.append("VIEW");
            else if (m_operation == RUN_QUERY) buffer.append("QUERY");
            else if (m_operation == START_PROCESS) buffer.append("PROCESS");
            else if (m_operation == DISPLAY_DOC) buffer.append("DOC");
            else if (m_operation == DISPLAY_URL) buffer.append("URL");
            else if (m_operation == UPDATE_ENTITY) buffer.append("UPDATE");
            else if (m_operation == DELETE_ENTITY) buffer.append("DELETE");
            else if (m_operation == DISPLAY_ERROR) buffer.append("ERROR");

            // Parameters come out in Hashtable order, which need not match the order they were
            // parsed in.
            Iterator iter = m_params.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry entry = (Map.Entry)iter.next();
                buffer.append(",");
                buffer.append(entry.getKey());
                buffer.append("=");
                buffer.append(entry.getValue());
            }

            if (m_target != null){
                buffer.append(",bas_target=");
                buffer.append(m_target);
            }
            
            return buffer.toString();
        }
    }
}
