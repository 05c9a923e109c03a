/*
 * Checks that the integer, hex integer, MAC address, boolean and mapped-value fields work as keys
 * in both HashAggBuffer and SortedAggBuffer, and how AsciiWriter prints sorted records. The key
 * helper wraps each field in a KeyBuilder whose holder is the field itself, so a KeyFields holds
 * exactly the given field instances. Buffers store copy() of a key, while lookups build new,
 * uncopied keys, so matches must go by field values. CsvWriter runs writeCSVRecords into a string
 * so whole output lines can be compared.
 */
package com.cisco.nm.decap.nfc.aggbuf.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.HashAggBuffer;
import com.cisco.nm.decap.nfc.aggbuf.KeyFields;
import com.cisco.nm.decap.nfc.aggbuf.SortedAggBuffer;
import com.cisco.nm.decap.nfc.aggbuf.ValueFields;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.writer.AsciiWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The new fields as aggregation buffer keys and as AsciiWriter writes them.
 */
public class AggFieldKeysTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void equalValuesAreOneKeyInBothBufferKinds()
    {
        // Both buffers are used as raw Maps, so the same puts and lookups run against the hash and
        // the sorted kind.
        for (Map buf : new Map[] {new HashAggBuffer(), new SortedAggBuffer()}) {
            buf.put(key(new IntegerField(5), mac(1, 2, 3, 4, 5, 6)).copy(), "first");
            // Same values as the first put, so this replaces "first" instead of adding an entry.
            buf.put(key(new IntegerField(5), mac(1, 2, 3, 4, 5, 6)).copy(), "second");
            // An unset IntegerField and one set to 0 must stay distinct keys.
            buf.put(key(new IntegerField(), mac(1, 2, 3, 4, 5, 6)).copy(), "unset");
            buf.put(key(new IntegerField(0), mac(1, 2, 3, 4, 5, 6)).copy(), "zero");
            buf.put(key(new IntegerField(5), mac(1, 2, 3, 4, 5, 7)).copy(), "other mac");
            // The four entries are 5 with mac ...06 (holding "second"), unset, zero, and 5 with
            // mac ...07.
            assertEquals(4, buf.size());
            assertEquals("second", buf.get(key(new IntegerField(5), mac(1, 2, 3, 4, 5, 6))));
            assertEquals("unset", buf.get(key(new IntegerField(), mac(1, 2, 3, 4, 5, 6))));
        }
    }

    @Test
    public void sortedRecordsPutUnsetFirstAndPrintEachFieldsText()
        throws Exception
    {
        // yes holds 2 and no holds 0; the expected output prints them as true and false.
        BooleanField yes = new BooleanField();
        yes.setValue(2L);
        BooleanField no = new BooleanField();
        no.setValue(0L);
        SortedAggBuffer buf = new SortedAggBuffer();
        // With no value fields, each printed line has only the four key columns.
        ValueFields noValues = new ValueFields(new ValueBuilder[0]);
        // Inserted in the order 12, -3, unset; the sorted buffer must yield unset, -3, 12, and
        // every unset field prints as an empty column.
        buf.put(key(new IntegerField(12), hex(0), mac(1, 2, 3, 4, 5, 6), new BooleanField()).copy(), noValues);
        buf.put(key(new IntegerField(-3), hex(-1), new MacAddressField(), no).copy(), noValues);
        buf.put(key(new IntegerField(), hex(255), mac(0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xff), yes).copy(), noValues);

        // One writer serves all lines, so the hex field reuses the buffer the decimal one made.
        String nl = System.getProperty("line.separator");
        // hex(-1) prints as the full 64-bit two's complement 0xffffffffffffffff, and hex(0) prints
        // as 0x0.
        assertEquals("|0xff|aa:bb:cc:dd:ee:ff|true" + nl
                     + "-3|0xffffffffffffffff||false" + nl
                     + "12|0x0|01:02:03:04:05:06|" + nl,
                     new CsvWriter(tmp.getRoot().getPath()).csv(buf.entrySet()));
    }

    @Test
    public void unmatchedMappedKeysKeepTheirRawValuesApart()
    {
        // A plain HashMap tests equals and hashCode outside the buffers: a label key and a key
        // holding raw 0 must not match.
        Map labels = new HashMap();
        labels.put(new Mapped(0), "low");
        assertEquals("low", labels.get(new Mapped(0)));
        assertNull(labels.get(new Mapped(new IntegerField(0))));

        // Raw 7 is put twice and collapses into one entry, and label 0 is kept apart from the raw
        // keys, giving 3 entries.
        for (Map buf : new Map[] {new HashAggBuffer(), new SortedAggBuffer()}) {
            buf.put(new Mapped(new IntegerField(7)), "a");
            buf.put(new Mapped(new IntegerField(8)), "b");
            buf.put(new Mapped(new IntegerField(7)), "c");
            buf.put(new Mapped(0), "d");
            assertEquals(3, buf.size());
            assertEquals("c", buf.get(new Mapped(new IntegerField(7))));
        }

        // After unset() the key no longer equals one that holds raw 7.
        Mapped cleared = new Mapped(new IntegerField(7));
        cleared.unset();
        assertFalse(cleared.equals(new Mapped(new IntegerField(7))));
    }

    /** Stands in for the map builders' inner key classes, which need a whole builder. */
    private static class Mapped
        extends MappedValueField
    {
        Mapped(long label)
        {
            super(label);
        }

        Mapped(AggField raw)
        {
            setUnmappedValue(raw);
        }

        /**
         * Returning this means the buffer stores the very instance the test built.
         */
        public AggField copy()
        {
            return this;
        }

        /**
         * Writes nothing; these keys are only stored and looked up, never printed.
         */
        public void write(Writer w, char[] buf)
        {
        }
    }

    private static class CsvWriter
        extends AsciiWriter
    {
        CsvWriter(String dir)
            throws ConfigurationException
        {
            super(dir);
        }

        String csv(Set entries)
            throws IOException
        {
            // The flush below is needed: without it, buffered characters would not reach the
            // StringWriter and the result could be empty or partial.
            StringWriter out = new StringWriter();
            BufferedWriter w = new BufferedWriter(out);
            writeCSVRecords(w, entries);
            w.flush();
            return out.toString();
        }
    }

    private static HexIntegerField hex(long value)
    {
        HexIntegerField field = new HexIntegerField();
        field.setValue(value);
        return field;
    }

    /**
     * Each int is cast to a byte, so values above 127 such as 0xaa keep their low 8 bits.
     */
    private static MacAddressField mac(int... bytes)
    {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        MacAddressField field = new MacAddressField();
        field.setValue(value);
        return field;
    }

    /** A key holding the given fields, built as the Aggregator builds its lookup key. */
    private static KeyFields key(AggField... fields)
    {
        // holderValue returns the field and getValue returns the holder unchanged, so each key
        // column holds the given field; getType follows the field's own type.
        KeyBuilder[] builders = new KeyBuilder[fields.length];
        for (int i = 0; i < fields.length; i++) {
            final AggField field = fields[i];
            builders[i] = new KeyBuilder() {
                public AggField holderValue() { return field; }
                public AggField getValue(Interpreter.DataFlow flow, AggField holder) { return holder; }
                public String getName() { return null; }
                public String getId() { return null; }
                public int getType() { return field.getType(); }
            };
        }
        return new KeyFields(builders);
    }
}
