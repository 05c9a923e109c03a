/*
 * Static helpers for three jobs. They compute the wall-clock time of the next minute or period
 * boundary from the default-time-zone Calendar, grow an array while setting an element, and write
 * diagnostics: an indented dump of a DOM tree and a hex dump of a ByteBuffer. The printHex
 * overloads all funnel into the five-argument form, which does the formatting.
 */
package com.cisco.nm.decap.nfc.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Calendar;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Utils {
    public static final long MILLIS_PER_MINUTE = 60000L;

    /**
     * Returns the beginning of the next minute in milliseconds
     */
    public static long nextMinuteMillis() {
        Calendar cal = Calendar.getInstance();
        int millis = cal.get(Calendar.MILLISECOND);
        // Milliseconds and seconds are cleared first so that adding one minute lands exactly on
        // the boundary; at 10:15:42.300 the result is 10:16:00.000.
        if (millis > 0) {
            cal.add(Calendar.MILLISECOND, -millis);
        }
        int seconds = cal.get(Calendar.SECOND);
        if (seconds > 0) {
            cal.add(Calendar.SECOND, -seconds);
        }
        cal.add(Calendar.MINUTE, 1);
        long nextMinute = cal.getTimeInMillis();
        return nextMinute;
    }

    /**
     * Returns the beginning of the next period in milliseconds
     */
    public static long nextPeriodMillis(int periodInMinutes, boolean fromTopOfTheHour) {
        Calendar cal = Calendar.getInstance();
        int millis = cal.get(Calendar.MILLISECOND);
        if (millis > 0) {
            cal.add(Calendar.MILLISECOND, -millis);
        }
        int seconds = cal.get(Calendar.SECOND);
        if (seconds > 0) {
            cal.add(Calendar.SECOND, -seconds);
        }
        if (fromTopOfTheHour) {
            int prevMinute = cal.get(Calendar.MINUTE);
            if (prevMinute > 0) {
                cal.add(Calendar.MINUTE, -prevMinute);
            }
            // The hour has been truncated; the loop finds the first multiple of periodInMinutes
            // strictly after the current minute, so periodInMinutes must be positive or the loop
            // never ends. With period 15 at minute 20, the scan goes 0, 15, 30 and the result is
            // :30. At minute 50 it reaches 60, so the result is the next full hour.
            int nextMinute = 0;
            for(; nextMinute <= prevMinute && nextMinute < 60; nextMinute += periodInMinutes)
                ;
            if (nextMinute < 60) {
                cal.add(Calendar.MINUTE, nextMinute);
            }
            else {
                cal.add(Calendar.HOUR, 1);
            }
        }
        else {
            // Without the top-of-hour option, the result is the current truncated minute plus the
            // period, e.g. 10:07:30 with period 5 gives 10:12:00.
            cal.add(Calendar.MINUTE, periodInMinutes);
        }
        long nextTime = cal.getTimeInMillis();
        return nextTime;
    }

    /**
     * Callers must use the returned array. When index is past the end, a new array of the same
     * runtime component type and length index+1 replaces it, and the slots between the old end and
     * index are left null.
     */
    public static Object[] setArrayValueAndGrow(Object[] array, Object value, int index) {
        if (index >= array.length) {
            Object expandedArray = Array.newInstance(array.getClass().getComponentType(), index + 1);
            for(int i = 0; i < array.length; ++i) {
                Array.set(expandedArray, i, array[i]);
            }
            array = (Object[])expandedArray;
        }
        Array.set(array, index, value);
        return array;
    }

    /**
     * Recursively prints node, then its attributes and its children one level deeper, adding four
     * spaces of indentation per level.
     */
    public static void printConfig(PrintStream out, Node node, String sep) {
        if (node instanceof Element) {
            Element elem = (Element)node;
            out.println(sep + "Element: " + elem.getTagName());
        }
        else if (node instanceof Attr) {
            Attr attr = (Attr)node;
            out.println(sep + "Attribute: " + attr.getName() + "=" + attr.getValue());
        }
        else if (node instanceof Text) {
            Text text = (Text)node;
            out.println(sep + "Text: " + text.getData());
        }
        else {
            out.println(sep + "Node: " + node.getNodeName());
        }

        sep += "    ";

        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            for(int attrIndex = 0; attrIndex < attrs.getLength(); ++attrIndex) {
                Attr attr = (Attr)attrs.item(attrIndex);
                out.println(sep + "Attribute: " + attr.getName() + "=" + attr.getValue());
            }
        }

        for(int childIndex = 0; childIndex < node.getChildNodes().getLength(); ++childIndex) {
            Node child = node.getChildNodes().item(childIndex);
            printConfig(out, child, sep);
        }
    }

    public static String unqualifiedClassName(Object o) {
        String qualifiedClassName = o.getClass().getName();
        // lastIndexOf gives -1 for a class in the default package, so the whole name is returned;
        // nested classes keep their $ part.
        return qualifiedClassName.substring(qualifiedClassName.lastIndexOf('.')+1);
    }

    public static void printHex(OutputStream os, ByteBuffer buf) {
        PrintWriter w = new PrintWriter(os);
        printHex(w, buf);
        // The flush is needed because the PrintWriter wraps os in its own buffered writer.
        w.flush();
    }

    public static void printHex(Writer w, ByteBuffer buf) {
        printHex(w, buf, 16, 2, 0);
    }

    /**
     * Reads with absolute get from index 0 to limit, so the buffer's position is ignored and left
     * unchanged. Each line shows the byte offset right-aligned in a column at least eight wide
     * plus leadingSpaces, then the bytes in hex grouped bytesPerWord at a time, then the bytes as
     * text.
     */
    public static void printHex(Writer w, ByteBuffer buf,
            int bytesPerLine, int bytesPerWord, int leadingSpaces) {
        PrintWriter os = w instanceof PrintWriter ? (PrintWriter)w : new PrintWriter(w);
        // the position column width, adjust according to the actual data size
        int maxPositionLen = Math.max(Integer.toString(buf.limit()).length(), 8);

        int bytesRead = 0;
        byte[] lineData = new byte[bytesPerLine];

        String positionStr;
        int extraSpaces;
        while(bytesRead < buf.limit()) {
            //print the position column
            positionStr = Integer.toString(bytesRead);
            extraSpaces = maxPositionLen - positionStr.length() + leadingSpaces;
            for(; extraSpaces > 0; --extraSpaces) {
                os.print(" ");
            }
            os.print(positionStr);
            os.print(": ");

            //read another line of data
            int bytesInLine = 0;
            for(; bytesInLine < lineData.length && bytesRead < buf.limit();
                        ++bytesInLine, ++bytesRead) {
                lineData[bytesInLine] = buf.get(bytesRead);
            }

            //print the hex column
            for(int i = 0; i < lineData.length; ++i) {
                if (i > 0 && i%bytesPerWord == 0) {
                    os.print(" ");
                }
                if (i < bytesInLine) {
                    String hexStr = Integer.toString(lineData[i] & 0xff, 16);
                    if (hexStr.length() == 1)
                        os.print("0");
                    os.print(hexStr);
                }
                else {
                    // Missing bytes on the last line are padded with two spaces each so the text
                    // column stays aligned.
                    os.print("  ");
                }
            }

            //print four spaces between hex column and text column
            os.print("    ");

            //print the text column in ASCII
            for(int i = 0; i < bytesInLine; ++i) {
                char c = (char)lineData[i];
                // Bytes with the high bit set and control characters print as a dot, and remaining
                // whitespace prints as a space, so each dump line stays a single row.
                if ((lineData[i]&0x80) != 0 || Character.isISOControl(c)) {
                    os.print(".");
                }
                else if (Character.isWhitespace(c)) {
                    os.print(" ");
                }
                else {
                    os.print(c);
                }
            }
            os.println();
        }
    }
}
