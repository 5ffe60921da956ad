/*
 * Represents one step for a document engine as a type code from the constants below, plus a params
 * object whose meaning depends on that code. insertTable turns a TableToPrint of column names and
 * row Vectors into an HTML table string.
 */
package com.quarevan.shared.docengines;

import java.util.Vector;

public class DocEngineInstruction {
    
    public static final int SKIP_NEXT_SECTION = 0;
    public static final int SECTION_END = 1;
    public static final int PRINT_TABLE = 2;
    public static final int PRINT_SUBDOCUMENTS = 3;
    public static final int START_TABLE = 4;
    public static final int END_TABLE = 5;
    public static final int HTML_TEXT = 6;
    
    public int m_type;
    public Object m_params;     // depends on type;

    public DocEngineInstruction(int type, Object params) {
        m_type = type;
        m_params = params;
    }

    public static class TableToPrint {
    	public Vector m_colNames;
    	public Vector m_data;
    }

    /**
     * Returns an empty string when there are no columns or no rows, or when any row's size differs
     * from the column count; that last case is also reported on standard error. Otherwise it
     * writes one header row and one row per data row, each cell padded with three non-breaking
     * spaces on each side. For 2 columns and 3 rows that gives 4 table rows, 2 header cells and 6
     * data cells. Names must be Strings and rows Vectors of Strings, or the casts fail.
     */
    public static String insertTable(TableToPrint ttp) {
    	int colNmb = ttp.m_colNames.size();
    	int rowNmb = ttp.m_data.size();
    	if (colNmb <= 0 || rowNmb <= 0)
    		return "";
    	for (int i = 0; i < rowNmb; i++) {
    		Vector row = (Vector) ttp.m_data.get(i);
    		if (row.size() != colNmb) {
    			System.err.println("The size of data not equal to number of columns in a table");
    			return "";
    		}
    	}
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"1\" >");
    	buffer.append("<tr>");
    	for (int i = 0; i < colNmb; i++) {
    		String columnText = (String) ttp.m_colNames.get(i);
    		buffer.append("<th>&nbsp;&nbsp;&nbsp;");  /* &nbsp; add spaces on the left and right of text in table defined in template ONLY */
    		buffer.append(columnText);
    		buffer.append("&nbsp;&nbsp;&nbsp;</th>");
    	}
    	buffer.append("</tr>");
    	for (int i = 0; i < rowNmb; i++) {
    		Vector row = (Vector) ttp.m_data.get(i);
    		buffer.append("<tr>");
    		for (int j = 0; j < colNmb; j++) {
    			buffer.append("<td>&nbsp;&nbsp;&nbsp;");  /* &nbsp; add spaces on the left and right of text in table defined in template ONLY */
    			String data = (String) row.get(j);
    			buffer.append(data);
    			buffer.append("&nbsp;&nbsp;&nbsp;</td>");
    		}
    		buffer.append("</tr>");
    	}
    	buffer.append("</table>");
        return buffer.toString();
    }
}
