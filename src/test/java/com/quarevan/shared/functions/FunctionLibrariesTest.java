/*
 * Exercises the standard function libraries the way a rule reaches them: a resolver with a fixed
 * clock looks up a handler by function name and argument count, and that handler calculates the
 * result from values that are already evaluated. Each test covers one group of functions (dates,
 * maths, finance, text, files and images) and checks both the value and the Java type that comes
 * back. The fixed clock makes the date results repeatable. One test changes the JVM default time
 * zone and restores it in a finally block. The static helper and call method are also used by the
 * directions-service test.
 */
package com.quarevan.shared.functions;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.Duration;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateHolder;

class FunctionLibrariesTest {
    /** The server's helper: the resolver, with its clock at 10 March 2020 14:35. */
    static final INodeHelper HELPER = new StandardFunctionsResolver() {
        // Pinning "now" here makes CURRENT_DATE, CURRENT_HOUR and AGE give the same answer on
        // every run.
        public Date getCurrentDate() {
            // The calendar uses the JVM default time zone, so this instant is 14:35 local time
            // wherever the test runs.
            return new GregorianCalendar(2020, Calendar.MARCH, 10, 14, 35).getTime();
        }
    };

    /** As a rule does: the library found by name and argument count calculates the values. */
    static Object call(String name, Object... values) throws ParseException {
        // The handler is chosen by name and by how many values are passed, so one name with two
        // argument counts can reach two handlers. HELPER is passed back so the function can read
        // the pinned clock.
        return HELPER.getFunctionHandler(name, values.length).calculate(name, values, HELPER);
    }

    @Test
    void dateFunctions() throws Exception {
        // 13 March 2020 is a Friday; the business-day shifts below start from it so that they have
        // to step over a weekend.
        DateHolder friday = new DateHolder(2020, Calendar.MARCH, 13);
        assertEquals(new DateHolder(2020, Calendar.MARCH, 10), call("CURRENT_DATE"));
        assertEquals(14, call("CURRENT_HOUR"));
        // Born 1 May 2000, the 2020 birthday has not yet come on 10 March 2020, so the age is 19
        // rather than 20.
        assertEquals(19, call("AGE", new DateHolder(2000, Calendar.MAY, 1)));
        // A Friday gives 6, so the week is counted from Sunday as 1.
        assertEquals(6, call("DAY_NUMBER_IN_WEEK", friday));
        // Three business days on from Friday skips Saturday and Sunday: Monday 16, Tuesday 17,
        // Wednesday 18.
        assertEquals(new DateHolder(2020, Calendar.MARCH, 18), call("BUSINESS_DAY_FORWARD", friday, 3));
        // Five business days back from Friday: Thursday 12, Wednesday 11, Tuesday 10, Monday 9,
        // then Friday 6.
        assertEquals(new DateHolder(2020, Calendar.MARCH, 6), call("BUSINESS_DAY_BACK", friday, 5));
        // 36 hours in milliseconds: 36 × 3600 × 1000 = 129,600,000.
        Duration dayAndHalf = new Duration(36L * 3600 * 1000);
        // Friday at midnight plus 36 hours is Saturday at noon; the result equals a plain date of
        // the 14th, so the time of day is dropped.
        assertEquals(new DateHolder(2020, Calendar.MARCH, 14), call("DATE_ADD", friday, dayAndHalf));
        assertEquals(36L, call("HOURS", dayAndHalf));
        // 2020 is a leap year, so 1 February to 1 March spans 29 days, and the later date comes
        // first here.
        assertEquals(29, call("DAY_DIFFERENCE", new DateHolder(2020, Calendar.MARCH, 1), new DateHolder(2020, Calendar.FEBRUARY, 1)));
        // March 2024 has a 23-hour day in London
        TimeZone zone = TimeZone.getDefault();
        // One of the 31 days from 1 March to 1 April is only 23 hours long, so dividing the
        // milliseconds by a 24-hour day would fall short. An expected 31, with the dates in the
        // opposite order from the line above, shows that whole days are counted.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            assertEquals(31, call("DAY_DIFFERENCE", new DateHolder(2024, Calendar.MARCH, 1), new DateHolder(2024, Calendar.APRIL, 1)));
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the London zone in place
            // for later tests.
            TimeZone.setDefault(zone);
        }
        // 31 January plus one month has no 31 February, so the day is pulled back to the month's
        // last day, 29 in 2020.
        assertEquals(new DateHolder(2020, Calendar.FEBRUARY, 29), call("MONTH_ADD", new DateHolder(2020, Calendar.JANUARY, 31), 1));
        // Mid-quarter and the first day of the quarter, on the next line, both go to 30 June, the
        // end of April to June.
        assertEquals(new DateHolder(2020, Calendar.JUNE, 30), call("LAST_DAY_OF_QUARTER", new DateHolder(2020, Calendar.MAY, 15)));
        assertEquals(new DateHolder(2020, Calendar.JUNE, 30), call("LAST_DAY_OF_QUARTER", new DateHolder(2020, Calendar.APRIL, 1)));
    }

    @Test
    void mathsFunctions() throws Exception {
        // A tolerance is used because 6.74 has no exact double form.
        assertEquals(6.74, (Double) call("ROUND", 6.738, 2), 1e-9);
        // With zero places the result is a Long, since an Integer 7 or a Double 7.0 would not
        // equal 7L, and 6.5 rounds up.
        assertEquals(7L, call("ROUND", 6.5, 0));
        // Integer arguments still give a Double.
        assertEquals(1024.0, call("POWER", 2, 10));
        // 7.9 − 2 × 3.2 = 1.5; the comparison is by equals on Double, with no tolerance.
        assertEquals(1.5, call("MOD", 7.9, 3.2));
        // The smaller argument is the Integer 3, yet a Double comes back, so mixed arguments are
        // widened to double.
        assertEquals(3.0, call("MIN2", 3, 4.5));
        assertEquals(4.5, call("MAX2", 3L, 4.5));
    }

    @Test
    void financialFunctions() throws Exception {
        // The present value of ten payments of 100 at 5% is 772.17, with the opposite sign to the
        // payment; 0.005 allows half a cent.
        assertEquals(772.17, (Double) call("PV", 0.05, 10, -100), 0.005);
        // With the final argument 1, payments fall at the start of each period: 100 × 1.05 + 100 ×
        // 1.05² = 105 + 110.25 = 215.25.
        assertEquals(215.25, (Double) call("FV", 0.05, 2, -100, 0, 1), 1e-9);
        // A monthly rate over 360 months; −1073.64 is the level payment that repays 200,000
        // borrowed at 5% a year.
        assertEquals(-1073.64, (Double) call("PMT", 0.05 / 12, 360, 0, 200000), 0.005);
        // Repaying 100 at 100 a period at 5% needs 1.05^−n = 0.95, so n = −ln 0.95 / ln 1.05 ≈
        // 1.05 periods.
        assertEquals(1.05, (Double) call("NPER", 0.05, -100, 0, 100), 0.005);
        // The currency code is accepted in lower case.
        assertEquals("\u20AC", call("CURRENCY_SYMBOL", "eur"));
    }

    @Test
    void textFunctions() throws Exception {
        assertEquals(5, call("LENGTH", "Hello"));
        // The indexes behave like String.substring: from 0-based index 2 up to, but not including,
        // 5 in "String".
        assertEquals("rin", call("SUBSTRING", "String", 2, 5));
        // the type a rule is given for AS_NUMBER is the type of the number it calculates
        assertEquals(2.5, call("AS_NUMBER", "2.5"));
        assertEquals(Double.class, HELPER.getFunctionHandler("AS_NUMBER", 1).getTypeClass("AS_NUMBER", null));
        // An end past the length of "String" (6) gives an empty string rather than an exception.
        assertEquals("", call("SUBSTRING", "String", 2, 10));
        // The digest comes back as upper-case hexadecimal.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", call("MD5", "abc"));
        // Form encoding: the space becomes '+', '&' and '=' are percent-encoded, and the non-ASCII
        // character becomes two percent-encoded bytes.
        assertEquals("a+b%26c%3D%C3%A9", call("URL_ENCODE", "a b&c=\u00e9"));
        // The encrypted text must differ from the input and decrypt back to it on the next lines.
        Object hidden = call("ENCRYPT_B64", "secret text");
        assertNotEquals("secret text", hidden);
        assertEquals("secret text", call("DECRYPT_B64", hidden));
        Object password = call("PWD_ENCRYPT", "pw");
        assertNotNull(password);
        assertNotEquals("pw", password);
        // Encrypting the same password twice gives the same result, so the output can be compared
        // with a stored value.
        assertEquals(password, call("PWD_ENCRYPT", "pw"));
        // A rule's function name arrives as written.
        assertEquals("Yes", call("as_string", Boolean.TRUE));
        // The cast makes the varargs array hold one null element rather than be null itself; a
        // null value gives an empty string.
        assertEquals("", call("AS_STRING", (Object) null));
        // With no argument eight characters are generated; the next line reaches the one-argument
        // handler for a set length.
        assertEquals(8, ((String) call("generate_pwd")).length());
        assertEquals(12, ((String) call("GENERATE_PWD", 12)).length());
    }

    @Test
    void fileFunctions(@TempDir Path dir) throws Exception {
        // "line one\n" is 9 bytes, so the file is 18 bytes long, which FILE_SIZE returns as a
        // Long.
        Path text = Files.writeString(dir.resolve("note.txt"), "line one\nline two\n");
        assertEquals(true, call("FILE_EXISTS", text.toString()));
        assertEquals(false, call("FILE_EXISTS", dir.resolve("none.txt").toString()));
        assertEquals(18L, call("FILE_SIZE", text.toString()));
        assertEquals("line one\nline two\n", call("READ_TEXT_FILE", text.toString()));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 × 20 PNG is encoded in memory, so the image functions have genuine bytes to
        // read.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        SimpleDataObject picture = new SimpleDataObject(EntityAttributeType.PICTURE_TYPE);
        // The picture object carries the image bytes under DOCDATA and a file name under DOCTYPE.
        picture.setAttributeValue("DOCDATA", png.toByteArray());
        picture.setAttributeValue("DOCTYPE", "box.png");
        // Image functions take the picture as an array of data objects, so the single picture is
        // wrapped in one.
        Object pictures = new DataObject[] { picture };
        assertEquals(40, call("IMAGE_WIDTH", pictures));
        assertEquals(20, call("IMAGE_HEIGHT", pictures));
        // Scaling by 0.5 turns height 20 into 10, and the result can be passed straight back to
        // the other image functions.
        Object scaled = call("SCALE_IMAGE", pictures, 0.5);
        assertEquals(10, call("IMAGE_HEIGHT", scaled));
        // IMAGE_DATA gives a data URL whose media type matches the .png name.
        assertTrue(((String) call("IMAGE_DATA", scaled)).startsWith("data:image/png;base64,"));

        // An Integer where a path string is expected makes the function throw a ParseException
        // that names the type it expects.
        ParseException e = assertThrows(ParseException.class, () -> call("FILE_EXISTS", 5));
        assertEquals("Function FILE_EXISTS expects a single PlainText parameter", e.getMessage());
    }
}
