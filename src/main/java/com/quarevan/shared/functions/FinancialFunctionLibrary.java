package com.quarevan.shared.functions;

import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Collection;
import java.util.HashSet;

/**
 * Financial functions.
 * Supports the following PV ( Present Value ) FV ( Future Value) NPER ( Total number of periods( years of loan for example) PMT (Payment per period)+ CURRENCY_SYMBOL ( USD or EUR or GBP etc< returns currency symbol)
 * 
 */

public class FinancialFunctionLibrary extends AbstractFunctionLibrary implements IFunctionLibrary {

    /**
     * Function names are matched case-insensitively everywhere in this class, so these constants
     * fix the spelling shown in descriptions only.
     */
    public static final String PV_FUNCTION              = "PV";
    public static final String FV_FUNCTION              = "FV";
    public static final String NPER_FUNCTION            = "NPER";
    public static final String PMT_FUNCTION             = "PMT";
    public static final String CURRENCY_SYMBOL          = "CURRENCY_SYMBOL";

    @Override
    public String getName() {
        return "FinancialFunctions";
    }

    @Override
    public boolean hasFunction(String functionName, int paramNmb) {
        // CURRENCY_SYMBOL takes exactly one argument; every other function here takes 3 to 5, so
        // CURRENCY_SYMBOL with 3 arguments is reported as unsupported.
        if( paramNmb == 1) {
            return functionName.equalsIgnoreCase(CURRENCY_SYMBOL);
        }
        if ( paramNmb < 3 || paramNmb > 5) {
            return false;
        }

        if( !functionName.equalsIgnoreCase(PV_FUNCTION) &&
            !functionName.equalsIgnoreCase(FV_FUNCTION) &&
            !functionName.equalsIgnoreCase(PMT_FUNCTION) &&
            !functionName.equalsIgnoreCase(NPER_FUNCTION)) {
            return false;
        }
        return true;
    }

    @Override
    public FunctionDescription[] getAvailableFunctions() {
        // One entry per function name; the optional 4th and 5th parameters are documented in the
        // text, not as separate entries.
        FunctionDescription[] results = new FunctionDescription[5];
        results[0] = new FunctionDescription(CURRENCY_SYMBOL,
                "Parameter: International currency code, for example USD\n" +
                "Return: Currency symbol for the specified currency code");

        results[1] = new FunctionDescription(PV_FUNCTION,
                "Parameters: \n" +
                "1) Interest rate per period\n" +
                "2) Total number of payment periods in an annuity\n" +
                "3) Payment made each period\n" +
                "4) Future value (optional - default is 0\n" +
                "5) When payments are due (optional): 0 or omitted - at the end of the period; 1 - at the start\n" +
                "\nReturn: present value of an investment");

         results[2] = new FunctionDescription(FV_FUNCTION,
                "Parameters: \n" +
                "1) Interest rate per period\n" +
                "2) Total number of payment periods in an annuity\n" +
                "3) Payment made each period\n" +
                "4) Present value (optional - default is 0\n" +
                "5) When payments are due (optional): 0 or omitted - at the end of the period; 1 - at the start\n" +
                "\nReturn: present value of an investment");

         results[3] = new FunctionDescription(NPER_FUNCTION,
                "Parameters: \n" +
                "1) Interest rate per period\n" +
                "2) Payment made each period\n" +
                "3) Future value\n" +
                "4) Present value\n" +
                "5) When payments are due (optional): 0 or omitted - at the end of the period; 1 - at the start\n" +
                "\nReturn: total number of payment periods in an annuity");

         results[4] = new FunctionDescription(PMT_FUNCTION,
                "Parameters: \n" +
                "1) Interest rate per period\n" +
                "2) Total number of payment periods in an annuity\n" +
                "3) Future value\n" +
                "4) Present value\n" +
                "5) When payments are due (optional): 0 or omitted - at the end of the period; 1 - at the start\n" +
                "\nReturn: Payment to be made each period");

        return results;
    }

    @Override
    public Object calculate(String functionName, Object[] params, INodeHelper helper) throws ParseException {
        // Only CURRENCY_SYMBOL may fall outside the 3..5 argument range; any other name or count
        // there yields null rather than an exception.
        if (params==null || params.length < 3 || params.length >5) {
            if( params == null || params.length != 1 || !functionName.equalsIgnoreCase(CURRENCY_SYMBOL)) {
                return null;
            }

            // This check also keeps a null code out of getCurrencySymbol, which calls a method on
            // the code directly.
            if( !(params[0] instanceof String)) {
                throw new ParseException("Invalid paramter to CURRENCY_SYMBOL function");
            }

            return getCurrencySymbol( (String)params[0]);
        }

        // PV and FV share one argument layout; the 4th parameter is fv for PV and pv for FV, and
        // both default to 0 when absent or when it converts to null.
        if( functionName.equalsIgnoreCase(PV_FUNCTION) || functionName.equalsIgnoreCase(FV_FUNCTION)) {
            Double rate = TypeUtils.convertToDouble(params[0]);
            // A required argument that converts to null is treated as 0 instead of failing the
            // whole expression.
            if( rate == null) {
                rate = new Double(0.0d);
            }

            Integer nper = TypeUtils.convertToInt( params[1]);
            if( nper == null) {
                nper = new Integer(0);
            }

            Double payment = TypeUtils.convertToDouble( params[2]);
            if( payment == null) {
                payment = new Double(0.0d);
            }

            Double value = new Double(0.0d);
            if( params.length > 3) {
                Double v = TypeUtils.convertToDouble( params[3]);
                if( v != null) {
                    value = v;
                }
            }

            // Type is passed through unchecked; any value other than 0 or 1 still scales the
            // payment by (1 + rate * type).
            Integer type = new Integer(0);
            if( params.length > 4) {
                Integer t = TypeUtils.convertToInt( params[4]);
                if( t != null) {
                    type = t;
                }
            }

            if( functionName.equalsIgnoreCase(PV_FUNCTION)) {
                return new Double(pv( rate.doubleValue(), nper.intValue(), payment.doubleValue(), value.doubleValue(), type.intValue()));
            } else if( functionName.equalsIgnoreCase(FV_FUNCTION)) {
                return new Double(fv( rate.doubleValue(), nper.intValue(), payment.doubleValue(), value.doubleValue(), type.intValue()));
            }
        }

        if( functionName.equalsIgnoreCase(NPER_FUNCTION)) {
            Double rate = TypeUtils.convertToDouble(params[0]);
            if( rate == null) {
                rate = new Double(0.0d);
            }

            Double payment = TypeUtils.convertToDouble( params[1]);
            if( payment == null) {
                payment = new Double(0.0d);
            }

            Double fv = new Double(0.0d);
            // Always true here because at least 3 parameters reached this point, so fv is always
            // read from the call; only pv and type are optional for NPER.
            if( params.length > 2) {
                Double v = TypeUtils.convertToDouble( params[2]);
                if( v != null) {
                    fv = v;
                }
            }

            Double pv = new Double(0.0d);
            if( params.length > 3) {
                Double v = TypeUtils.convertToDouble( params[3]);
                if( v != null) {
                    pv = v;
                }
            }

            Integer type = new Integer(0);
            if( params.length > 4) {
                Integer t = TypeUtils.convertToInt( params[4]);
                if( t != null) {
                    type = t;
                }
            }

            // Example: NPER(0.01, -88.85, 0, 1000) gives about 12.0 periods.
            return new Double(nper( rate.doubleValue(), payment.doubleValue(), fv.doubleValue(), pv.doubleValue(), type.intValue()));
        }

        if( functionName.equalsIgnoreCase(PMT_FUNCTION)) {
            Double rate = TypeUtils.convertToDouble(params[0]);
            if( rate == null) {
                rate = new Double(0.0d);
            }

            Integer nper = TypeUtils.convertToInt( params[1]);
            if( nper == null) {
                nper = new Integer(0);
            }

            Double fv = new Double(0.0d);
            if( params.length > 2) {
                Double v = TypeUtils.convertToDouble( params[2]);
                if( v != null) {
                    fv = v;
                }
            }

            Double pv = new Double(0.0d);
            if( params.length > 3) {
                Double v = TypeUtils.convertToDouble( params[3]);
                if( v != null) {
                    pv = v;
                }
            }

            Integer type = new Integer(0);
            if( params.length > 4) {
                Integer t = TypeUtils.convertToInt( params[4]);
                if( t != null) {
                    type = t;
                }
            }

            // Example: PMT(0.01, 12, 0, 1000) gives about -88.85; the sign is opposite to pv,
            // following the usual cash-out-is-negative convention.
            return new Double(pmt( rate.doubleValue(), nper.intValue(), fv.doubleValue(), pv.doubleValue(), type.intValue()));
        }

        return null;
    }

    @Override
    public Class getTypeClass(String functionName, Collection parameters) {
        // Every name other than CURRENCY_SYMBOL is typed as Double, including names this library
        // does not handle.
        if( functionName.equalsIgnoreCase(CURRENCY_SYMBOL)) {
            return String.class;
        }
        return Double.class;
    }

    @Override
    public HashSet getRequiredFactPatterns(String functionName, Collection parameters) {
        // These functions depend only on their arguments, so no fact patterns are needed.
        return null;
    }

    /**
     * Calculates the present value of an investment.
     * The present value is the total amount that a series of future payments is worth now.
     *
     * @param rate  The interest rate per period.
     * @param nper  The total number of payment periods in an annuity.
     * @param pmt   The payment made each period; it cannot change over the life of the annuity.
     *  Typically,j  pmt includes principal and interest but no other fees or taxes.
     * @param fv    The future value, or a cash balance you want to attain after the last payment is made.
     *  If fv is omitted, it is assumed to be 0 (zero), that is, the future value of a loan is 0.
     * @param type  The number 0 or 1 and indicates when payments are due.
     *  If type is omitted, it is assumed to be 0 .
     * @return double
     */
    public static double pv(double rate, int nper, double pmt, double fv, int type) {
        // Rates within 0.00001 of zero use the linear form, because the annuity factor divides by
        // rate. Example: pv(0, 10, 100, 0, 0) = -1000.
        if (Math.abs(rate) < 0.00001) {
            return -fv - pmt * nper;
        } else {
            double r = Math.pow(1 + rate, nper);
            // r is the compound growth factor (1 + rate)^nper; type 1 shifts each payment one
            // period earlier through (1 + rate * type).
            return (-fv - pmt * (1 + rate * type) * ((r - 1) / rate)) / r;
        }
    }

    /**
     * Calculates the future value.
     * @param rate  The interest rate per period.
     * @param nper   The total number of payment periods in an annuity.
     * @param pmt   The payment made each period; it cannot change over the life of the annuity.
     *  Typically,j  pmt includes principal and interest but no other fees or taxes.
     * @param pv The present value, the total amount that a series of future payments is worth now; also known as the principal.<br>
     *  If pv is omitted, it is assumed to be 0 (zero) and you must include the pmt argument.
     * @param type is the number 0 or 1 and indicates when payments are due.<br>
     *  If type is omitted, it is assumed to be 0 .
     * @return -payment * (1 + rate*type) * ( (math.pow((1.0 + rate ), nper) - 1) / rate) - pv * math.pow((1.0+ rate), nper);
     */
    public static double fv(double rate, int nper, double pmt, double pv, int type) {
        // Near-zero rate avoids dividing by rate; the result is simply the negated sum of pv and
        // all payments.
        if (Math.abs(rate) < 0.00001) {
            return -pv - pmt * nper;
        } else {
            double r = Math.pow(1 + rate, nper);
            // Example: fv(0.05, 2, -100, 0, 0): r = 1.1025, factor (r - 1) / rate = 2.05, result
            // 205.
            return -pmt * (1 + rate * type) * ((r - 1) / rate) - pv * r;
        }
    }

    /**
     * Calculates the number of periods for an investment based on periodic, constant payments and a constant interest rate.
     *
     * @param rate  The interest rate per period.
     * @param pmt   The payment made each period; it cannot change over the life of the annuity.
     *  Typically,j  pmt includes principal and interest but no other fees or taxes.
     * @param fv    The future value 
     * @param pv    The present value, the total amount that a series of future payments is worth now; also known as the principal.<br>
     *  If pv is omitted, it is assumed to be 0 (zero) and you must include the pmt argument.
     * @param type  The number 0 or 1 and indicates when payments are due.
     *  If type is omitted, it is assumed to be 0 .
     * @return Time Period
     */
    public static double nper(double rate, double pmt, double fv, double pv, int type) {
        // solve for # of periods

        if (Math.abs(rate) < 0.00001) {
            // With neither interest nor payments the balance never moves, so 0 periods is returned
            // instead of dividing by zero.
            if (Math.abs(pmt) < 0.00001) {
                return 0.0;
            } else {
                return (-fv - pv) / pmt;
            }
        }

        double rt = 1 + rate*type;
        // A zero denominator inside the logarithm would make the result infinite, so this case
        // returns 0 first.
        if (Math.abs(pv + pmt * rt / rate) < 0.00001) {
            return 0.0;
        }

        // Closed-form solution: log of the ratio of future to present balances, divided by log(1 +
        // rate).
        double d = (Math.log((pmt * rt / rate - fv) / (pv + pmt * rt / rate))) / (Math.log(1 + rate));
        Double dd = new Double(d);
        // Double.equals is used because NaN is never == to itself; NaN and positive infinity are
        // replaced by Float.MAX_VALUE so a finite number is returned.
        if( dd.equals(new Double(Float.POSITIVE_INFINITY)) || dd.equals(new Double(Float.NaN))) {
            d = Float.MAX_VALUE;
        } else if( d == Float.NEGATIVE_INFINITY ) {
            d = Float.MIN_VALUE;
        }
        return d;
    }

    /**
     * Calculate the amount of each regular payment for a loan with constant monthly payments at a constant interest rate.
     *
     * @param rate  The interest rate per period.
     * @param nper  The total number of payment periods in an annuity.
     * @param fv    The future value, or a cash balance you want to attain after the last payment is made.
     *  If fv is omitted, it is assumed to be 0 (zero), that is, the future value of a loan is 0.
     * @param pv    The present value, the total amount that a series of future payments is worth now; also known as the principal.
     *  If pv is omitted, it is assumed to be 0 (zero) and you must include the fv argument.
     * @param type  The number 0 or 1 and indicates when payments are due.
     *  If type is omitted, it is assumed to be 0.
     *
     * @return if rate is 0, returns  -(fv + pv )/nper, else -pv * (powAny((1 + rate), nper) / ((1 + rate * type) * ((powAny((1 + rate), nper) - 1) / rate)) -(fv / ((1 + rate * type) * ((powAny((1 + rate), nper) - 1) / rate)));
     */
    public static double pmt(double rate, int nper, double fv, double pv, int type) {

        // Zero periods would divide by zero in both branches below, so the payment is reported as
        // 0.
        if (nper == 0) {
            return 0.0;
        }
        // Near-zero rate spreads fv + pv evenly over the periods, e.g. pmt(0, 10, 0, 1000, 0) =
        // -100.
        if (Math.abs(rate) < 0.00001) {
            return (-fv - pv) / nper;
            } else {
            double r = Math.pow(1 + rate, nper);

            // Same relation as fv() solved for the payment: -(fv + pv * r) divided by the annuity
            // factor.
            return ( -fv - pv * r) / ((1 + rate * type) * (r - 1) / rate);
        }
    }

    /**
     * Codes are matched case-insensitively. Several codes share one symbol, so a symbol cannot be
     * mapped back to a single code.
     */
    public static String getCurrencySymbol( String currencyCode) {
        if( currencyCode.equalsIgnoreCase("USD") ||
            currencyCode.equalsIgnoreCase("CAD") ||
            currencyCode.equalsIgnoreCase("AUD") ||
            currencyCode.equalsIgnoreCase("ARS") ||
            currencyCode.equalsIgnoreCase("BSD") ||
            currencyCode.equalsIgnoreCase("BBD") ||
            currencyCode.equalsIgnoreCase("BMD") ||
            currencyCode.equalsIgnoreCase("CLP") ||
            currencyCode.equalsIgnoreCase("COP") ||
            currencyCode.equalsIgnoreCase("FJD") ||
            currencyCode.equalsIgnoreCase("LRD") ||
            currencyCode.equalsIgnoreCase("MXN") ||
            currencyCode.equalsIgnoreCase("NZD") ||
            currencyCode.equalsIgnoreCase("SGD") ||
            currencyCode.equalsIgnoreCase("HKD")) {
            return "$"; //Bahamian dollar, Barbadian dollar, Bermudian dollar$, Chilean peso$, Colombian peso$, Fiji dollar, Liberian dollar$, Mexican peso$, New Zealand dollar, Singapore dollar, Hong Kong dollar.
        } else if( currencyCode.equalsIgnoreCase("EUR")) {
            return "\u20AC"; //Euro
        } else if( currencyCode.equalsIgnoreCase("GBP") ||
            currencyCode.equalsIgnoreCase("LBP") ||
            currencyCode.equalsIgnoreCase("SYP") ||
            currencyCode.equalsIgnoreCase("EGP")) {
            return "\u00A3"; //Egyptian pound, Syrian pound, Lebanese pound, Pound sterling
        } else if( currencyCode.equalsIgnoreCase("JPY")) {
            return "\u00A5"; //Yen sign
        } else if( currencyCode.equalsIgnoreCase("INR") ||
                   currencyCode.equalsIgnoreCase("LKR")) {
            return "\u20A8"; //Inr sign, LKR sign
        } else if( currencyCode.equalsIgnoreCase("CNY")) {
            return "\u00A5"; //Chinese yuan
        } else if( currencyCode.equalsIgnoreCase("CZK")) {
            return "K"; //Czech koruna
        } else if( currencyCode.equalsIgnoreCase("BRL")) {
            return "R$"; //Brazilian real
        } else if( currencyCode.equalsIgnoreCase("DKK") ||
                   currencyCode.equalsIgnoreCase("SEK") ||
                   currencyCode.equalsIgnoreCase("ICK") ||
                   currencyCode.equalsIgnoreCase("ISK") ||
                   currencyCode.equalsIgnoreCase("NOK") ||
                   currencyCode.equalsIgnoreCase("EEK")) {
            return "kr"; //Danish krone, Icelandic krona, Norwegian krone, Swedish krona
        } else if( currencyCode.equalsIgnoreCase("CHF")) {
            return "CHF"; //Swiss franc
        } else if( currencyCode.equalsIgnoreCase("ZAR")) {
            return "R"; //South African rand
        } else if( currencyCode.equalsIgnoreCase("IDR")) {
            return "Rp"; //Indonesian rupiah
        } else if( currencyCode.equalsIgnoreCase("PKR")) {
            return "\u20A8"; //Pakistani rupee
        } else if( currencyCode.equalsIgnoreCase("KPW") ||
                   currencyCode.equalsIgnoreCase("KRW")) {
            return "\u20A9"; //Korean Won
        } else if( currencyCode.equalsIgnoreCase("RUB")) {
            return "\u0440\u0443\u0431"; //Russian ruble
        } else if( currencyCode.equalsIgnoreCase("UAH")) {
            return "\u20B4"; //Ukrainian hryvnia
        } else if( currencyCode.equalsIgnoreCase("BYR")) {
            return "p."; //Belarussian ruble
        } else if( currencyCode.equalsIgnoreCase("RON")) {
            return "lei"; //Romanian lei
        } else if( currencyCode.equalsIgnoreCase("LVL")) {
            return "Ls"; //Latvian lats
        } else if( currencyCode.equalsIgnoreCase("LTL")) {
            return "Lt"; //Lithuanian litas
        } else if( currencyCode.equalsIgnoreCase("HUF")) {
            return "Ft"; //Hungarian forint
        } else if( currencyCode.equalsIgnoreCase("TWD")) {
            return "NT$"; //Taiwan New Dollar
        } else if( currencyCode.equalsIgnoreCase("ILS")) {
            return "\u20AA"; //Israeli New Sheqel
        } else if( currencyCode.equalsIgnoreCase("TRY")) {
            return "TL"; //Turkish lira
        } else if( currencyCode.equalsIgnoreCase("UYU")) {
            return "$U"; //Uruguayan peso
        } else if( currencyCode.equalsIgnoreCase("VEF")) {
            return "Bs"; //Venezuelan bolivar
        } else if( currencyCode.equalsIgnoreCase("ALL")) {
            return "Lek"; //Albanian lek
        } else if( currencyCode.equalsIgnoreCase("AFN")) {
            return "\u060B"; //Afghani sign
        } else if( currencyCode.equalsIgnoreCase("PYG")) {
            return "Gs"; //Paraguay Guarani
        } else if( currencyCode.equalsIgnoreCase("ANG")) {
            return "\u0192"; //Netherlands Antilles guider
        } else {
            // Unknown codes are logged and return an empty string instead of throwing, so
            // expression evaluation continues.
            System.err.println("Unrecognized currency code " + currencyCode + " in function " + CURRENCY_SYMBOL);

            return "";
        }
    }
}
