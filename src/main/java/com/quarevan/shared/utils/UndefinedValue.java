package com.quarevan.shared.utils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

/**
 * <p/>
 * This is a container for undefined Message Values.
 * Allows existence of value making it not null.
 */
public class UndefinedValue implements Serializable {

    private DOType m_type;

    /**
     * A null type means no target type is known. isUndefined builds one like this for null or
     * empty input.
     */
    public UndefinedValue(DOType type) {
        m_type = type;
    }

    public DOType getType() {
        return m_type;
    }

    /**
     * Decide if Message Value is defined or not.
     * If it is not defined, but Message Value Object is provided
     * (e.g. for type determination) - return it.
     *
     * @param value Message Value Object
     * @return Returns object that represent undefined Message Value.
     *         Returns the value itself if it is defined.
     */
    public static Object isUndefined(Object value) {
        // An already-undefined value passes through, so calling this method repeatedly gives the
        // same result.
        if (value instanceof UndefinedValue) {
            return value;
        } else if (value instanceof DataObject[]) {
            DataObject[] dobs = (DataObject[]) value;
            // Only a one-element array is checked for blankness. Empty or longer arrays are never
            // treated as undefined and are returned unchanged.
            if (dobs.length == 1) {
                if (Utils.isBlankDataObject(dobs[0])) {
                    return new UndefinedValue(dobs[0].getType());
                }
            }
        } else if (value instanceof SimpleDataObject[]) {
            SimpleDataObject[] dobs = (SimpleDataObject[]) value;
            if (dobs.length == 1) {
                if (Utils.isBlankDataObject(dobs[0])) {
                    return new UndefinedValue(dobs[0].getType());
                }
            }
        } else if (value instanceof DataObject) {
            DataObject dob = (DataObject) value;
            if (Utils.isBlankDataObject(dob)) {
                return new UndefinedValue(dob.getType());
            }
        }

        // Runs after the DataObject checks. Null and the empty string both map to an untyped
        // UndefinedValue, so callers can't tell them apart afterwards.
        if (value == null || (value instanceof String && ((String) value).length() == 0)) {
            return new UndefinedValue(null);
        }
        // if value given, return it.
        return value;
    }

    /**
     * Returns empty so that string concatenation and formatting treat an undefined value as blank.
     * Use toLogString where it must be visible.
     */
    public String toString() {
        return "";
    }

    public String toLogString() {
        return "<UNDEFINED>";
    }

    /**
     * Get Message Value
     *
     * @param value Message Value Object
     * @return Returns value, if it is normal value (from defined space),
     *         or "", if undefined space
     */
    public static Object getValue(Object value) {
        // Undefined values read as the empty string. Every other value, null included, is returned
        // as given.
        if (value instanceof UndefinedValue) {
            return "";
        }
        return value;
    }

    /**
     * Sum Message Values.
     *
     * @param leftValue
     * @param rightValue
     * @return Return Message Value  or null if both are defined.
     *         If one is not defined, the result is chosen by the undefined value's type.
     *         If both undefined, than return UndField with type: date or datetime or Java Object precedence
     */
    public static Object add(Object leftValue, Object rightValue) {
        // check if any value defined.
        if (!(leftValue instanceof UndefinedValue) && !(rightValue instanceof UndefinedValue)) {
            // both defined, make normal add
            return null;
        }

        // at least one is undefined
        UndefinedValue undefValue = null;
        Object otherValue = null;

        // The defined operand is kept in otherValue. Later order checks compare it by reference
        // against leftValue.
        if (leftValue instanceof UndefinedValue) {
            if (rightValue instanceof UndefinedValue) {
                return bothUndefined((UndefinedValue) leftValue, (UndefinedValue) rightValue);
            }
            // not right value
            undefValue = (UndefinedValue) leftValue;
            otherValue = rightValue;
        } else {
            // not left value
            undefValue = (UndefinedValue) rightValue;
            otherValue = leftValue;
        }
        DOType type = undefValue.getType();
        // The type == null branch below is tested before any typeName.equals call, so those calls
        // only run when a type is present.
        String typeName = type == null ? null : type.getName();

        // The result stays null when the other value is of an unlisted class, or when the
        // undefined type is none of the names tested. So null alone doesn't prove that both
        // operands were defined.
        Object result = null;
        if (otherValue instanceof Integer ||
                otherValue instanceof Long ||
                otherValue instanceof Double ||
                otherValue instanceof Float ||
                otherValue instanceof String
                ) {
            // value is normal
            // choose type
            if (type == null) {
                // choose value type.
                // this undef type is not important.
                result = otherValue;
            } else if (typeName.equals(SDOType.DATE.getName())
                    || typeName.equals(SDOType.DATETIME.getName())
                    || typeName.equals(SDOType.JAVAOBJECT.getName())
                    ) {
                // choose undefined date, which holds this type.
                result = undefValue;
            } else if (typeName.equals(SDOType.STRING.getName())) {
                // choose string value.
                result = otherValue.toString();
            } else if (typeName.equals(SDOType.INT32.getName()) ||
                    typeName.equals(SDOType.INT64.getName()) ||
                    typeName.equals(SDOType.DOUBLE.getName()) ||
                    typeName.equals(SDOType.FLOAT.getName())
                    ) {
                // choose value type.
                // this undef type is not important.
                result = otherValue;
            }
        } else if (otherValue instanceof DateHolder ||
                otherValue instanceof DateTimeHolder ||
                otherValue instanceof Duration ||
                otherValue instanceof UndefinedValue
                ) {
            // choose date or undef value
            result = otherValue;
        }
        return result;
    }

    /**
     * Subtract Message Values. (leftValue - rightValue)
     *
     * @param leftValue
     * @param rightValue
     * @return Return Message Value  or null if both are defined.
     *         If one is not defined, the result is chosen by the undefined value's type;
     *         a defined numeric right value is negated.
     *         If both undefined, return UndField with type: date or datetime or Java Object precedence
     */
    public static Object subtract(Object leftValue, Object rightValue) {
        // check if any value defined.
        if (!(leftValue instanceof UndefinedValue) && !(rightValue instanceof UndefinedValue)) {
            // both defined, make normal subtract
            return null;
        }

        // at least one is undefined
        UndefinedValue undefValue = null;
        Object otherValue = null;

        if (leftValue instanceof UndefinedValue) {
            if (rightValue instanceof UndefinedValue) {
                return bothUndefined((UndefinedValue) leftValue, (UndefinedValue) rightValue);
            }
            // not right value
            undefValue = (UndefinedValue) leftValue;
            otherValue = rightValue;
        } else {
            // not left value
            undefValue = (UndefinedValue) rightValue;
            otherValue = leftValue;
        }
        DOType type = undefValue.getType();
        String typeName = type == null ? null : type.getName();

        Object result = null;
        if (otherValue instanceof Integer ||
                otherValue instanceof Long ||
                otherValue instanceof Double ||
                otherValue instanceof Float ||
                otherValue instanceof String
                ) {
            // value is normal
            // choose type
            if (type == null) {
                // This is an identity test on the reference saved above, and it is how the operand
                // order is recovered. When the undefined value is the minuend, the result is
                // computed as 0 - value, so undefined - 5 yields TypeUtils.subtract(0, 5).
                if (otherValue == leftValue) {
                    // undefined subtracted from value, keep value.
                    result = otherValue;
                } else {
                    // value subtracted from undefined,
                    // subtract otherValue from 0
                    result = TypeUtils.subtract(new Integer(0), otherValue);
                }
            } else if (typeName.equals(SDOType.DATE.getName())
                    || typeName.equals(SDOType.DATETIME.getName())
                    || typeName.equals(SDOType.JAVAOBJECT.getName())
                    ) {
                // choose undefined date, which holds this type.
                result = undefValue;
            } else if (typeName.equals(SDOType.STRING.getName())) {
                // choose string value.
                result = otherValue.toString();
            } else if (typeName.equals(SDOType.INT32.getName()) ||
                    typeName.equals(SDOType.INT64.getName()) ||
                    typeName.equals(SDOType.DOUBLE.getName()) ||
                    typeName.equals(SDOType.FLOAT.getName())
                    ) {
                // This follows the same order rule as the untyped case. A numeric-typed undefined
                // on the left negates the defined value, and on the right it leaves the value
                // unchanged.
                if (otherValue == leftValue) {
                    // undefined subtracted from value, keep value.
                    result = otherValue;
                } else {
                    // value subtracted from undefined,
                    // subtract otherValue from 0
                    result = TypeUtils.subtract(new Integer(0), otherValue);
                }
            }
        } else if (otherValue instanceof DateHolder ||
                otherValue instanceof DateTimeHolder ||
                otherValue instanceof Duration
                ) {
            // undefined subtracted from a date keeps the date,
            // otherwise choose undefined.
            if (otherValue == leftValue) {
                // A date minus an undefined value keeps the date.
                result = otherValue;
            } else {
                // An undefined value minus a date stays undefined and keeps its own type.
                result = undefValue;
            }
        } else if (otherValue instanceof UndefinedValue) {
            // Reached only when both operands are undefined, and the early bothUndefined return
            // above already handles that. Here both operands are returned as they are.
            result = otherValue;
        }
        return result;
    }

    /**
     * @param leftValue
     * @param rightValue
     * @return Returns undef value supplied with date or date time or java object precedence
     */
    private static Object bothUndefined(UndefinedValue leftValue, UndefinedValue rightValue) {
        // find types.
        DOType leftType = leftValue.getType();
        DOType rightType = rightValue.getType();
        String leftTypeName = leftType == null ? null : leftType.getName();
        String rightTypeName = rightType == null ? null : rightType.getName();

        // An untyped operand always loses to a typed one. After that, precedence runs
        // date/datetime/java object, string, double, float, int64. Each tier checks left before
        // right, so the left value wins ties and any pair of other types. For example, an INT32
        // undefined and a DOUBLE undefined yield the DOUBLE one.
        if (leftTypeName == null) {
            // choose right, no target type.
            return rightValue;
        } else if (rightTypeName == null) {
            // choose left, no target type.
            return leftValue;
        } else if (leftTypeName.equals(SDOType.DATE.getName())
                || leftTypeName.equals(SDOType.DATETIME.getName())
                || leftTypeName.equals(SDOType.JAVAOBJECT.getName())
                ) {
            // choose leftValue with date or date time or java object
            return leftValue;
        } else if (rightTypeName.equals(SDOType.DATE.getName())
                || rightTypeName.equals(SDOType.DATETIME.getName())
                || rightTypeName.equals(SDOType.JAVAOBJECT.getName())
                ) {
            // choose undef with date or date time or java object
            return rightValue;
        } else if (leftTypeName.equals(SDOType.STRING.getName())) {
            // choose string
            return leftValue;
        } else if (rightTypeName.equals(SDOType.STRING.getName())) {
            // choose string
            return rightValue;
        } else if (leftTypeName.equals(SDOType.DOUBLE.getName())) {
            // choose double
            return leftValue;
        } else if (rightTypeName.equals(SDOType.DOUBLE.getName())) {
            // choose double
            return rightValue;
        } else if (leftTypeName.equals(SDOType.FLOAT.getName())) {
            // choose Float
            return leftValue;
        } else if (rightTypeName.equals(SDOType.FLOAT.getName())) {
            // choose Float
            return rightValue;
        } else if (leftTypeName.equals(SDOType.INT64.getName())) {
            // choose Int64
            return leftValue;
        } else if (rightTypeName.equals(SDOType.INT64.getName())) {
            // choose Int64
            return rightValue;
        }
        // choose first value
        return leftValue;
    }
}
