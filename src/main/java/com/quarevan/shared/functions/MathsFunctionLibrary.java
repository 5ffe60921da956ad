/*
 * Evaluates the numeric functions of the rule language. hasFunction says whether a name is
 * supported at a given argument count, getAvailableFunctions lists the descriptions shown to
 * users, and calculate computes the value. Names are matched case-insensitively, and each name is
 * valid at exactly one argument count. calculate converts every argument to Double through
 * TypeUtils before choosing the function. It returns an empty string when an argument cannot be
 * converted and null when the name is not handled at that count.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Collection;
import java.util.HashSet;

public class MathsFunctionLibrary extends AbstractFunctionLibrary implements IFunctionLibrary {
    public static final String RANDOM_FUNCTION = "RANDOM";
    public static final String ABS_FUNCTION = "ABS";
    public static final String SIGN_FUNCTION = "SIGN";
    public static final String FLOOR_FUNCTION = "FLOOR";
    public static final String CEILING_FUNCTION = "CEILING";
    public static final String EXP_FUNCTION = "EXP";
    public static final String NEG_FUNCTION = "NEG";
    public static final String SQRT_FUNCTION = "SQRT";
    public static final String POWER_FUNCTION = "POWER";
    public static final String ROUND_FUNCTION = "ROUND";
    /**
     * The rule-language names for minimum and maximum are "MIN2" and "MAX2", so plain "MIN" or
     * "MAX" is not matched by this library.
     */
    public static final String MIN_FUNCTION = "MIN2";
    public static final String MAX_FUNCTION = "MAX2";
    public static final String MOD_FUNCTION = "MOD";
    public static final String LOG_FUNCTION = "LOG";
    public static final String LN_FUNCTION = "LN";


    public MathsFunctionLibrary() {
    }

    /**
     * calculate works only from its argument values and never reads facts through the helper, so
     * no fact patterns are requested; callers get null here rather than an empty set.
     */
    public HashSet getRequiredFactPatterns(String function, Collection params) {
        return null;
    }

    public String getName() {
        return "MathsFunctions";
    }

    /**
     * Checks the argument count first and the name second. RANDOM takes none, the nine names in
     * the next group take one, and POWER, ROUND, MOD, MIN2 and MAX2 take two. Any other count
     * returns false, so ROUND with a single argument is reported as unsupported.
     */
    public boolean hasFunction(String function, int paramNmb) {
        if (paramNmb == 0) {
            return function.equalsIgnoreCase(RANDOM_FUNCTION);
        } else if (paramNmb == 1) {
            if (
                    function.equalsIgnoreCase(ABS_FUNCTION)
                            || function.equalsIgnoreCase(SIGN_FUNCTION)
                            || function.equalsIgnoreCase(FLOOR_FUNCTION)
                            || function.equalsIgnoreCase(CEILING_FUNCTION)
                            || function.equalsIgnoreCase(EXP_FUNCTION)
                            || function.equalsIgnoreCase(NEG_FUNCTION)
                            || function.equalsIgnoreCase(LOG_FUNCTION)
                            || function.equalsIgnoreCase(LN_FUNCTION)
                            || function.equalsIgnoreCase(SQRT_FUNCTION)) {
                return true;
            }
        } else if (paramNmb == 2) {
            if (function.equalsIgnoreCase(POWER_FUNCTION)
                    || function.equalsIgnoreCase(ROUND_FUNCTION)
                    || function.equalsIgnoreCase(MOD_FUNCTION)
                    || function.equalsIgnoreCase(MIN_FUNCTION)
                    || function.equalsIgnoreCase(MAX_FUNCTION)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new array on each call with one entry for each of the fifteen names. The text is
     * for display only and plays no part in evaluation.
     */
    public FunctionDescription[] getAvailableFunctions() {
        FunctionDescription[] results = {
                new FunctionDescription(RANDOM_FUNCTION,
                        "Parameters: none\n" +
                                "Return:     randomly generated number in the range 0-1"),
                new FunctionDescription(ABS_FUNCTION,
                        "Parameters: attribute of Number type or expression producing Number\n" +
                                "Return:     absolute value of the provided number"),

                new FunctionDescription(SIGN_FUNCTION,
                        "Parameters: attribute of Number type or expression producing Number\n" +
                                "Return:     sign of the provided number (1, -1, or 0)"),

                new FunctionDescription(FLOOR_FUNCTION,
                        "Parameters: attribute of Number type or expression producing Number\n" +
                                "Return:     the largest number that is not greater than the provided number"),

                new FunctionDescription(CEILING_FUNCTION,
                        "Parameters: attribute of Number type or expression producing Number\n" +
                                "Return:     the smallest number that is not less than the provided number"),
                new FunctionDescription(EXP_FUNCTION,
                        "Parameters: attribute of Number type or expression producing Number\n" +
                                "Return:     exponential number raised to the power of the provided number"),

                new FunctionDescription(NEG_FUNCTION,
                        "Parameters: attribute of Number type or expression producing Number\n" +
                                "Return:     provided number negated"),

                new FunctionDescription(SQRT_FUNCTION,
                        "Parameters: attribute of Number type or expression producing Number\n" +
                                "Return:     square root of the provided number"),

                new FunctionDescription(POWER_FUNCTION,
                        "Parameters: two attributes of Number type or two expressions producing Numbers\n" +
                                "Return:     the value of the first parameter raised to the power of the second parameter"),

                new FunctionDescription(ROUND_FUNCTION,
                        "Parameters: two attributes of Number type or two expressions producing Numbers\n" +
                                "Return:     The first parameter rounded to the precision of the second parameter." +
                                "For example, ROUND (6.738, 1) = 6.7; ROUND (6.738, 2) = 6.74"),

                new FunctionDescription(MIN_FUNCTION,
                        "Parameters: two attributes of Number type or two expressions producing Numbers\n" +
                                "Return:    minimum of two provided numbers"),

                new FunctionDescription(MAX_FUNCTION,
                        "Parameters: two attributes of Number type or two expressions producing Numbers\n" +
                                "Return:    maximum of two provided numbers"),

                new FunctionDescription(MOD_FUNCTION,
                        "Parameters: two attributes of Number type or two expressions producing Numbers\n" +
                                "Return:    the remainder of first parameter divided by second parameter (modulo)"),
                new FunctionDescription(LOG_FUNCTION,
                        "Parameters:  attributes of the Number type or an expression producing Number\n" +
                                "Return:    the base 10 logarithm of a provided number"),

                new FunctionDescription(LN_FUNCTION,
                        "Parameters:  attributes of the Number type or an expression producing Number\n" +
                                "Return:     the natural logarithm (base e) of a provided number"),
        };
        return results;
    }

    /**
     * Dispatches on the argument count and then on the name. A null or empty array produces a
     * value only for RANDOM. A name that does not match within the branch for its count falls
     * through and returns null. An argument that cannot be converted yields an empty string
     * instead, which lets a caller tell a bad value from an unknown function.
     */
    public Object calculate(String function, Object[] params, INodeHelper helper) {
        if (((params == null) || (params.length == 0)) &&
                (function.equalsIgnoreCase(RANDOM_FUNCTION))) {
            // Math.random returns a value in [0, 1), so 1 itself is never produced.
            return new Double(Math.random());
        }

        if ((params != null) && (params.length == 1)) {
            // The null default makes convertValue return null when the value cannot be read as a
            // number, and that case is reported as an empty string.
            Object a1 = TypeUtils.convertValue(params[0], Double.class, null);
            if (a1 == null) {
                return "";
            }

            double number1 = ((Double) a1).doubleValue();

            if (function.equalsIgnoreCase(ABS_FUNCTION)) {
                return new Double(Math.abs(number1));
            } else if (function.equalsIgnoreCase(SIGN_FUNCTION)) {
                // SIGN returns an Integer rather than a Double, so SIGN(-3.2) = -1 and SIGN(0.0) =
                // 0. NaN fails both comparisons and gives -1.
                return ((number1 > 0)
                        ? new Integer(1)
                        : ((number1 == 0) ? new Integer(0) : new Integer(-1)));
            } else if (function.equalsIgnoreCase(FLOOR_FUNCTION)) {
                // FLOOR(-2.5) = -3.0 and CEILING(-2.5) = -2.0. The result stays a Double even when
                // it is a whole number.
                return new Double(Math.floor(number1));
            } else if (function.equalsIgnoreCase(CEILING_FUNCTION)) {
                return new Double(Math.ceil(number1));
            } else if (function.equalsIgnoreCase(EXP_FUNCTION)) {
                return new Double(Math.exp(number1));
            } else if (function.equalsIgnoreCase(NEG_FUNCTION)) {
                return new Double(-number1);
            } else if (function.equalsIgnoreCase(SQRT_FUNCTION)) {
                // A negative input gives NaN for SQRT, LOG and LN, and zero gives negative
                // infinity for LOG and LN.
                return new Double(Math.sqrt(number1));
            } else if (function.equalsIgnoreCase(LOG_FUNCTION)) {
                return new Double(Math.log10(number1));
            } else if (function.equalsIgnoreCase(LN_FUNCTION)) {
                return new Double(Math.log(number1));
            }
        }

        if ((params != null) && (params.length == 2)) {
            // Both arguments are converted before either is checked, and a single unreadable
            // argument turns the whole result into an empty string.
            Object a1 = TypeUtils.convertValue(params[0], Double.class, null);
            Object a2 = TypeUtils.convertValue(params[1], Double.class, null);

            if ((a1 == null) || (a2 == null)) {
                return "";
            }

            double number1 = ((Double) a1).doubleValue();
            double number2 = ((Double) a2).doubleValue();

            if (function.equalsIgnoreCase(POWER_FUNCTION)) {
                return new Double(Math.pow(number1, number2));
            } else if (function.equalsIgnoreCase(ROUND_FUNCTION)) {
                // The precision is truncated toward zero, so ROUND(6.738, 1.9) uses 1. With
                // precision 0 the value is rounded half up to a Long: ROUND(2.5, 0) = 3 and
                // ROUND(-2.5, 0) = -2.
                int precision = (int) number2;
                if (precision == 0) {
                    return new Long(Math.round(number1));
                } else {
                    // The number is scaled by 10^precision, rounded to a long, then scaled back.
                    // ROUND(6.738, 2) goes 673.8 → 674 → 674 × 0.01, which is about 6.74 as a
                    // Double, so binary rounding error can remain. A negative precision rounds to
                    // tens or hundreds: ROUND(1234, -2) goes 12.34 → 12 → 1200.0.
                    number1 *= Math.pow(10, precision);
                    long numb1 = Math.round(number1);
                    return new Double(numb1 * Math.pow(10, -precision));
                }
            } else if (function.equalsIgnoreCase(MIN_FUNCTION)) {
                return new Double(Math.min(number1, number2));
            } else if (function.equalsIgnoreCase(MAX_FUNCTION)) {
                return new Double(Math.max(number1, number2));
            } else if (function.equalsIgnoreCase(MOD_FUNCTION)) {
                // Both operands are used as doubles, so MOD(7.5, 2) = 1.5. The sign follows the
                // dividend: MOD(-7, 3) = -1.0. A divisor of 0 gives NaN.
                return new Double(number1 % number2);
            } else {
                return null;
            }
        }
        return null;

    }

    /**
     * Returns Double for every name and ignores both arguments. It does not reflect the Integer
     * that SIGN returns or the Long that ROUND returns at precision 0.
     */
    public Class getTypeClass(String function, Collection params) {
        return Double.class;
    }
}
