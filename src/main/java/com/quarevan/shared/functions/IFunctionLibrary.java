package com.quarevan.shared.functions;

import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.ParseException;

import java.util.Collection;
import java.util.HashSet;

/**
 * Description: all function libraries must implement this interface.
 */
public interface IFunctionLibrary {
    /**
     * Returns library name. It is for information only.
     * @return Name.
     */
    public String getName();

    /**
     * Checks whether this library can process function with provided name and specified number of parameters.
     * @param paramNmb
     * @param functionName
     * @return True if this library can process function with provided name and specified number of parameters.
     */
    public boolean hasFunction( String functionName, int paramNmb);

    /**
     * Lists each function this library offers with its help text. In the shown libraries there is
     * one entry per function name, whatever its argument count, and the order of the array is the
     * order the entries are filled in. A function is offered here even when hasFunction accepts it
     * with only some argument counts.
     */
    public FunctionDescription[] getAvailableFunctions();

    /**
     * Carries out function calculation.
     * @param functionName
     * @param params Parameters.
     * @param helper Rules parser node helper.
     * @return Result of calculation.
     * @throws ParseException
     */
    public Object calculate( String functionName, Object[] params, INodeHelper helper) throws ParseException;

    /**
     * Construct SQL statement for function.
     * @param functionName
     * @param parameters Function parameters.
     * @param sqlHelper SQL builder helper.
     * @return SQL statement
     * @throws Exception
     */
    public String toSQL( String functionName, Collection parameters, ISQLBuilderHelper sqlHelper) throws Exception;

    /**
     * Checks function returned data type for provided function name.
     * This is needed because some functions can return different value types just like if else tests
     * depending on what they do.
     * @param functionName
     * @param parameters Function parameters.
     * @return Class of the value returned by the function.
     */
    public Class getTypeClass(String functionName, Collection parameters);

    /**
     * Returns set fact patterns required to calculate provided function.
     * @param functionName
     * @param parameters Function parameters.
     * @return Set of required fact patterns.
     */
    public HashSet getRequiredFactPatterns( String functionName, Collection parameters);
}
