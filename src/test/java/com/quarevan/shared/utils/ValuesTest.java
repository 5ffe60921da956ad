/*
 * Checks TypeUtils conversions between values and text in both directions and between value types,
 * its arithmetic on numbers, durations and date-times, Utils object serialisation, and the
 * BinaryResource archive helpers. Each formatting case is a value, an optional format and the text
 * it must produce, and that text must convert back to an equal value of the same class.
 */
package com.quarevan.shared.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;
import org.openadaptor.util.compression.ZipCompress;

import com.quarevan.shared.data.BinaryResource;

/**
 * Values of each attribute type formatted and parsed back, objects serialised with and
 * without zipping, resources in and out of zip archives.
 */
public class ValuesTest
{
    @Test
    public void valuesOfEachTypeAreFormattedAndParsedBack()
    {
        // Month numbers count from 0, so (2024, 0, 31) is 31 January 2024, as the expected texts
        // show.
        DateHolder day = new DateHolder(2024, 0, 31);
        DateTimeHolder time = new DateTimeHolder(new GregorianCalendar(2024, 0, 31, 13, 45));
        // value, format, text
        Object[][] cases = {{7, null, "7"}, {1234567, "#,##0", "1,234,567"}, {1L << 40, "#,##0", "1,099,511,627,776"},
            {1234567, "n#,##0", "1,234,567"}, {12.5, "0.00", "12.50"}, {0.5, ".00", ".50"}, {1.5f, null, "1.5"}, {true, null, "Yes"}, {false, null, "No"},
            {day, null, "31/01/2024"}, {day, "yyyy-MM-dd", "2024-01-31"},
            {time, null, "31/01/2024 13:45"}, {time, "MM/dd/yyyy HH:mm", "01/31/2024 13:45"},
            {new Duration(((8 * 24 + 5) * 60 + 15) * 60000L), null, "01w01d05:15"},
            {new Duration(30 * 3600000L), "HH:MM", "30:00"}};
        // The duration case is 8 days, 5 hours and 15 minutes in milliseconds, which prints as
        // 01w01d05:15, that is one week and one day; with the HH:MM format, 30 hours stay 30:00
        // and do not wrap at 24.
        for (Object[] c : cases)
        {
            String text = (String)TypeUtils.convertValue(c[0], String.class, (String)c[1], true);
            assertEquals(c[2], text);
            // Converting the text back to the value's own class must give an equal value; the text
            // is the failure message.
            assertEquals(c[0], TypeUtils.convertValue(text, c[0].getClass(), (String)c[1]), text);
        }

        // Date-time to date drops the time of day, date to date-time gives midnight, and a
        // duration converts to its milliseconds, 5400000 for 90 minutes.
        assertEquals(day, TypeUtils.convertValue(time, DateHolder.class, null));
        assertEquals(new DateTimeHolder(new GregorianCalendar(2024, 0, 31)), TypeUtils.convertValue(day, DateTimeHolder.class, null));
        assertEquals(5400000L, TypeUtils.convertValue(new Duration(5400000L), Long.class, null));
        assertEquals(1234, TypeUtils.convert("1,234", "INT32", "#,##0"));
        assertEquals(day, TypeUtils.convert("31/01/2024", "DATE", null));
        // Text that cannot be parsed gives null instead of throwing.
        assertNull(TypeUtils.convertValue("abc", Integer.class, null));
        // Each byte becomes two lowercase, zero-padded hex digits, so -1, 10, 0 give ff, 0a, 00.
        assertEquals("ff0a00", TypeUtils.fromBinary(new byte[] {-1, 10, 0}));
        assertArrayEquals(new byte[] {-1, 10, 0}, TypeUtils.toBinary("ff0a00"));
    }

    @Test
    public void arithmeticKeepsRangeFractionsAndZones()
    {
        DateTimeHolder time = new DateTimeHolder(new GregorianCalendar(2024, 0, 31, 13, 45));
        // 100000 times 100000 is 10^10, which is past the int range, and it comes back as a long.
        assertEquals(10000000000L, TypeUtils.multiply(100000, 100000));
        // A one-minute duration multiplied by 1.5 or divided by 0.5 gives milliseconds as a
        // double.
        assertEquals(90000.0, TypeUtils.multiply(new Duration(60000L), 1.5));
        assertEquals(120000.0, TypeUtils.divide(new Duration(60000L), 0.5));
        // Subtracting -1.5 from 13:45 gives 15:15, so the number counts hours; the next assertion
        // gives 12:45, one hour before the time.
        assertEquals(new DateTimeHolder(new GregorianCalendar(2024, 0, 31, 15, 15)), TypeUtils.subtract(time, -1.5));
        assertEquals(new DateTimeHolder(new GregorianCalendar(2024, 0, 31, 12, 45)),
            TypeUtils.subtract(TypeUtils.fromDuration(new Duration(3600000L)), time));
        // An unknown zone name returns the very same object.
        assertSame(time, TypeUtils.convertTime(time, "Nowhere/City"));
    }

    @Test
    public void objectsAreSerialisedWithAndWithoutZipping() throws Exception
    {
        Vector value = new Vector();
        value.add("text");
        value.add(new Duration(60000L));
        value.add(new DateHolder(2024, 0, 31));
        // The zip flag must match on both sides.
        for (boolean zip : new boolean[] {false, true})
            assertEquals(value, Utils.deserializeObject(Utils.serializeObject(value, zip), zip));
    }

    @Test
    public void resourcesGoInAndOutOfZipArchives() throws Exception
    {
        byte[] world = "world world world".getBytes();
        BinaryResource zipped = new BinaryResource();
        zipped.setName("dir/b.bin");
        // The second resource is given only zipped data; unzipping the archive must still give
        // both resources in order, with directory names kept and the second one's bytes
        // decompressed.
        zipped.setZippedData(new ZipCompress().compress(world, world.length, 100));
        byte[] archive = BinaryResource.zipResources(new BinaryResource[] {new BinaryResource("a.txt", "hello".getBytes()), zipped});

        Vector back = BinaryResource.unzipResources(archive);
        assertEquals(2, back.size());
        assertEquals("a.txt", ((BinaryResource)back.get(0)).getName());
        assertArrayEquals("hello".getBytes(), ((BinaryResource)back.get(0)).getData());
        assertEquals("dir/b.bin", ((BinaryResource)back.get(1)).getName());
        assertArrayEquals(world, ((BinaryResource)back.get(1)).getData());
    }
}
