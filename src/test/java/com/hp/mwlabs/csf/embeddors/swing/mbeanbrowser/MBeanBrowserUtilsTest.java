/*
 * Tests the conversion between text and typed values used by the MBean browser's attribute and
 * parameter tables. Types are named by their Java class names or JVM array descriptors, and string
 * arrays use a brace form with double-quoted items.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;

import org.junit.jupiter.api.Test;

/** The text forms the attribute and parameter tables convert from and to. */
class MBeanBrowserUtilsTest {

    @Test
    void textConvertsToTheNamedType() throws Exception {
        // A primitive type name converts to its wrapper value, so "42" becomes Integer 42.
        assertEquals(42, MBeanBrowserUtils.objectFromString("int", "42"));
        assertEquals(42L, MBeanBrowserUtils.objectFromString("java.lang.Long", "42"));
        assertEquals(true, MBeanBrowserUtils.objectFromString("boolean", "true"));
        // A char takes the first character of the text: "xyz" gives 'x'.
        assertEquals('x', MBeanBrowserUtils.objectFromString("char", "xyz"));
        assertEquals(new URL("file:/a.sar"), MBeanBrowserUtils.objectFromString("java.net.URL", "file:/a.sar"));
        Object other = new Object();
        // A value that is not text is returned as the same object, unconverted.
        assertSame(other, MBeanBrowserUtils.objectFromString("int", other));
        // An unknown type name leaves the text as it is.
        assertEquals("text", MBeanBrowserUtils.objectFromString("com.example.Unknown", "text"));
        // null stays null whatever the type.
        assertEquals(null, MBeanBrowserUtils.objectFromString("int", null));
    }

    @Test
    void stringArraysRoundTripThroughTheBraceForm() {
        String[][] matrix = {{"file:/a b.sar", "application/zip"}, {"c", "d"}};
        String text = MBeanBrowserUtils.objectToString(matrix);
        // Items are double-quoted and separated by commas without spaces; spaces inside an item
        // are kept.
        assertEquals("{{\"file:/a b.sar\",\"application/zip\"},{\"c\",\"d\"}}", text);
        // "[[Ljava.lang.String;" is the JVM name of String[][], so the brace text parses back to
        // an equal matrix.
        assertArrayEquals(matrix, (String[][]) MBeanBrowserUtils.objectFromString("[[Ljava.lang.String;", text));

        String[] array = {"x", "y"};
        assertEquals("{\"x\",\"y\"}", MBeanBrowserUtils.objectToString(array));
        // Whitespace around braces and commas is ignored when parsing.
        assertArrayEquals(array, (String[]) MBeanBrowserUtils.objectFromString("[Ljava.lang.String;", " { \"x\" , \"y\" } "));
    }

    @Test
    void badTextIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> MBeanBrowserUtils.objectFromString("java.net.URL", "no url"));
        // The message quotes the rejected text and the target type.
        assertEquals("Cannot convert \"no url\" to java.net.URL", e.getMessage());
        // Nesting deeper than the target type is refused.
        assertThrows(IllegalArgumentException.class, () -> MBeanBrowserUtils.objectFromString("[Ljava.lang.String;", "{{\"a\"}}"));
        // Text outside the outer braces is refused.
        assertThrows(IllegalArgumentException.class, () -> MBeanBrowserUtils.objectFromString("[Ljava.lang.String;", "\"a\"{}"));
        // A bad int fails as NumberFormatException, a subclass of IllegalArgumentException, so the
        // exact type is checked.
        assertThrows(NumberFormatException.class, () -> MBeanBrowserUtils.objectFromString("int", "abc"));
    }
}
