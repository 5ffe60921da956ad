package com.quarevan.shared.domain.operation;

import com.quarevan.shared.ruleparser.IArithmeticNode;

/**
 * This is the interface to access a set of Business Objects.
 */
public interface IDocumentDataSource
{
        /**
         * Every operation may throw; callers handle the failure themselves.
         */
        boolean next() throws Exception;

        void reset() throws Exception;

        /**
         * Retrieves the value of the attribute specified by the
         * attribute path. If the requested value cannot be
         * supplied then an exception is thrown.
         * @param attributePath  String - Attribute path
         * @param optional boolean - indicates if this path is used in an optional term
         * @return         Object - Attribute value
         * @throws Exception - Attribute cannot be found in the document
         */
        Object getExpressionValue(String attributePath, boolean optional) throws Exception;

        /** Retrieves the value of an expression and update an attribute value with it.
         * @param updatesArg			optional to be updated
         * @param expressionRootAttrName				attribute name of current attribute
         */
        Object getExpressionValue(IArithmeticNode node, boolean updatesArg, String expressionRootAttrName) throws Exception;

        /**
         * Unlike the path variant above, this one has no optional flag.
         */
        Object getExpressionValueForCalcs(String attributePath)
        throws Exception;


}
