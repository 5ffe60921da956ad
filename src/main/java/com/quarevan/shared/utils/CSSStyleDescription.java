package com.quarevan.shared.utils;

import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTPrintActionStatement;

import java.util.Hashtable;

/**
 * Turns the parameters of a PRINT action (an old item presentation rule) into a CSS declaration
 * string, for example FORE_COLOR=-65536, FONT_STYLE=1 gives "color:#ff0000;font-weight:bold;".
 */
public class CSSStyleDescription {

	/**
	 * Parameters other than FORE_COLOR, FILL_COLOR, FONT, FONT_STYLE, FONT_SIZE, ALIGNMENT and
	 * VERT_ALIGNMENT are left out, as is a number that does not parse.
	 * @param params parameter name to ASTLiteral value
	 * @return the CSS declarations, each ended with ';'
	 */
	public static String getStyleString(Hashtable params) {
		StringBuffer buffer = new StringBuffer();
		// Colours are RGB ints as Color.getRGB gives them; the alpha byte is dropped.
		Integer color = getInt(params, ASTPrintActionStatement.FORE_COLOR_PARAM);
		if (color != null)
			buffer.append("color:").append(toCSSColor(color.intValue())).append(";");
		color = getInt(params, ASTPrintActionStatement.FILL_COLOR_PARAM);
		if (color != null)
			buffer.append("background-color:").append(toCSSColor(color.intValue())).append(";");
		String font = getString(params, ASTPrintActionStatement.FONT_PARAM);
		if (font != null)
			buffer.append("font-family:").append(font).append(";");
		Integer style = getInt(params, ASTPrintActionStatement.FONT_STYLE_PARAM);
		if (style != null) {
			int s = style.intValue();
			if ((s & ASTPrintActionStatement.FONT_STYLE_BOLD) != 0)
				buffer.append("font-weight:bold;");
			if ((s & ASTPrintActionStatement.FONT_STYLE_ITALIC) != 0)
				buffer.append("font-style:italic;");
			int underline = s & ASTPrintActionStatement.FONT_STYLE_UNDERLINE;
			int strikethrough = s & ASTPrintActionStatement.FONT_STYLE_STRIKETHROUGH;
			if (underline != 0 || strikethrough != 0) {
				buffer.append("text-decoration:");
				if (underline != 0)
					buffer.append("underline ");
				if (strikethrough != 0)
					buffer.append("line-through ");
				buffer.setCharAt(buffer.length() - 1, ';');
			}
		}
		Integer size = getInt(params, ASTPrintActionStatement.FONT_SIZE_PARAM);
		if (size != null)
			buffer.append("font-size:").append(size).append("pt;");
		String align = getString(params, ASTPrintActionStatement.ALIGNMENT_PARAM);
		if (align != null)
			buffer.append("text-align:").append(align.equalsIgnoreCase(ASTPrintActionStatement.ALIGNMENT_JUSTIFIED) ? "justify" : align.toLowerCase()).append(";");
		align = getString(params, ASTPrintActionStatement.VERT_ALIGNMENT_PARAM);
		if (align != null)
			buffer.append("vertical-align:").append(align.toLowerCase()).append(";");
		return buffer.toString();
	}

	private static String getString(Hashtable params, String name) {
		ASTLiteral lit = (ASTLiteral) params.get(name);
		if (lit == null || lit.getValue() == null)
			return null;
		return lit.getValue().toString();
	}

	private static Integer getInt(Hashtable params, String name) {
		String str = getString(params, name);
		try {
			return (str == null) ? null : new Integer(Integer.parseInt(str));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String toCSSColor(int rgb) {
		String hex = Integer.toHexString(rgb & 0xFFFFFF);
		return "#000000".substring(0, 7 - hex.length()) + hex;
	}
}
