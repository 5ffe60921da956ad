/*
 * Provides an INodeHelper whose only working part is function lookup. getFunctionHandler asks the
 * date, financial, maths, text, file and GoogleLibrary libraries in turn and returns the first one
 * that accepts the name and argument count. Every other method returns null, false, an empty
 * collection or its input unchanged. Callers that need facts, the current date, locale, timezone,
 * domain version or SQL therefore get nothing useful from this class.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.ParseException;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

public class StandardFunctionsResolver implements INodeHelper {
    /**
     * A new instance of each library is created on every call. The order of the checks decides
     * which library wins if two accept the same name and count. The method returns null when no
     * library accepts.
     */
    public IFunctionLibrary getFunctionHandler(String function, int paramNmb) {

        DateFunctionLibrary dfl = new DateFunctionLibrary();
        if (dfl.hasFunction(function, paramNmb)) {
            return dfl;
        }

        FinancialFunctionLibrary ffl = new FinancialFunctionLibrary();
        if (ffl.hasFunction(function, paramNmb)) {
            return ffl;
        }

        MathsFunctionLibrary mfl = new MathsFunctionLibrary();
        if (mfl.hasFunction(function, paramNmb)) {
            return mfl;
        }

        TextFunctionLibrary tfl = new TextFunctionLibrary();
        if (tfl.hasFunction(function, paramNmb)) {
            return tfl;
        }

        FileFunctionLibrary filefl = new FileFunctionLibrary();
        if (filefl.hasFunction(function, paramNmb)) {
            return filefl;
        }

        GoogleLibrary gfl = new GoogleLibrary();
        if (gfl.hasFunction(function, paramNmb)) {
            return gfl;
        }

        return null;
    }

    public Object calculate(IArithmeticNode requestor, FactsTuple tuple, StringBuffer logBuffer)
            throws ParseException {
        return null;
    }

    public boolean evaluate(IPredicateNode requestor, FactsTuple tuple, StringBuffer logBuffer)
            throws ParseException {
        return false;
    }

    public Date getCurrentDate() {
        return null;
    }

    public String toSQL(String function, Collection params, IArithmeticNode requestor, IDocumentDataSource dynamicValues, ISQLBuilderHelper sqlHelper, IDatabaseClientInterface dbInterface) throws Exception {
        return null;
    }


    public IDomainVersion getDomainVersion() {
        return null;
    }

    public FactsTuple getFacts(HashSet factPatterns) {
        return null;
    }


    /**
     * Returns the key itself as the text, so any message built through this helper shows keys
     * untranslated.
     */
    public String getLocaleString(String localeKey) {
        return localeKey;
    }

    public String getTimezone() {
        return null;
    }

    public BASLocale getLocale() {
        return null;
    }

    public Collection getLoggedInUserIds() {
        // Returns a new empty Vector on each call rather than null, so callers can iterate the
        // result without a null check.
        return new Vector();
    }

    public Fact resolveMultipleAttributeFacts(Collection<Fact> involvedFacts) {
        return null;
    }


}
