/*
 * Stand-in for the company server's database downloads (stubs/server; a test source root, not
 * part of the app): writes a small SQLite 3 database file, as the server answers an online form
 * submission with one (response header "type: SQLITE").
 */
package in.dorsanex.effortplus.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A minimal SQLite 3 file writer: 64 KiB pages, one leaf page per table (the schema on page 1),
 * rows keyed by their first column, an INTEGER PRIMARY KEY. Enough for the few rows of one form.
 */
final class SqliteFile {

    private static final int PAGE_SIZE = 65536;

    private final List<String> names = new ArrayList<>();
    private final List<String> sqls = new ArrayList<>();
    private final List<List<Object[]>> rows = new ArrayList<>();

    /** Adds a table: columns[0] is "_id", the INTEGER PRIMARY KEY; the others are given with types. */
    List<Object[]> table(String name, String... columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (_id INTEGER PRIMARY KEY");
        for (int i = 1; i < columns.length; i++) {
            sql.append(", ").append(columns[i]);
        }
        names.add(name);
        sqls.add(sql.append(")").toString());
        List<Object[]> tableRows = new ArrayList<>();
        rows.add(tableRows);
        return tableRows;
    }

    byte[] write() {
        int pages = names.size() + 1;
        ByteBuffer file = ByteBuffer.allocate(PAGE_SIZE * pages);
        // the 100-byte database header
        file.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
        file.putShort((short) 1); // page size 65536
        file.put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 64).put((byte) 32).put((byte) 32);
        file.putInt(1); // change counter
        file.putInt(pages);
        file.putInt(0).putInt(0); // no free list
        file.putInt(1); // schema cookie
        file.putInt(4); // schema format
        file.putInt(0).putInt(0);
        file.putInt(1); // UTF-8
        file.putInt(0).putInt(0).putInt(0);
        file.put(new byte[20]);
        file.putInt(1); // version-valid-for
        file.putInt(3045000);

        List<byte[]> schema = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            schema.add(cell(i + 1, record(new Object[] {"table", names.get(i), names.get(i), (long) (i + 2), sqls.get(i)})));
        }
        leafPage(file, 0, 100, schema);
        for (int i = 0; i < names.size(); i++) {
            List<byte[]> cells = new ArrayList<>();
            for (Object[] row : rows.get(i)) {
                Object[] values = row.clone();
                long rowId = ((Number) values[0]).longValue();
                values[0] = null; // the INTEGER PRIMARY KEY is the row id
                cells.add(cell(rowId, record(values)));
            }
            leafPage(file, (i + 1) * PAGE_SIZE, 0, cells);
        }
        return file.array();
    }

    /** A table leaf page at pageStart whose b-tree header is at pageStart + headerOffset. */
    private static void leafPage(ByteBuffer file, int pageStart, int headerOffset, List<byte[]> cells) {
        int contentStart = PAGE_SIZE;
        int[] offsets = new int[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            contentStart -= cells.get(i).length;
            offsets[i] = contentStart;
            file.position(pageStart + contentStart);
            file.put(cells.get(i));
        }
        if (contentStart < headerOffset + 8 + 2 * cells.size()) {
            throw new IllegalStateException("table too large for one page");
        }
        file.position(pageStart + headerOffset);
        file.put((byte) 0x0D);
        file.putShort((short) 0);
        file.putShort((short) cells.size());
        file.putShort((short) (contentStart == PAGE_SIZE ? 0 : contentStart));
        file.put((byte) 0);
        for (int offset : offsets) {
            file.putShort((short) offset);
        }
    }

    private static byte[] cell(long rowId, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, payload.length);
        varint(out, rowId);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** A record: a header of serial types, then the values (null, whole numbers, decimals, text). */
    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value == null) {
                varint(types, 0);
            } else if (value instanceof Boolean) {
                byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
                varint(types, 13 + 2L * text.length);
                body.write(text, 0, text.length);
            } else if (value instanceof Double || value instanceof Float) {
                varint(types, 7);
                body.write(ByteBuffer.allocate(8).putDouble(((Number) value).doubleValue()).array(), 0, 8);
            } else if (value instanceof Number) {
                long v = ((Number) value).longValue();
                int type;
                int size;
                if (v == 0 || v == 1) {
                    type = v == 0 ? 8 : 9;
                    size = 0;
                } else if (v >= -128 && v < 128) {
                    type = 1;
                    size = 1;
                } else if (v >= -32768 && v < 32768) {
                    type = 2;
                    size = 2;
                } else if (v >= -8388608 && v < 8388608) {
                    type = 3;
                    size = 3;
                } else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
                    type = 4;
                    size = 4;
                } else if (v >= -(1L << 47) && v < (1L << 47)) {
                    type = 5;
                    size = 6;
                } else {
                    type = 6;
                    size = 8;
                }
                varint(types, type);
                for (int i = size - 1; i >= 0; i--) {
                    body.write((int) (v >> (8 * i)) & 0xFF);
                }
            } else {
                byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
                varint(types, 13 + 2L * text.length);
                body.write(text, 0, text.length);
            }
        }
        int headerLength = types.size() + 1;
        if (headerLength > 127) {
            headerLength++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, headerLength);
        out.write(types.toByteArray(), 0, types.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    /** SQLite's big-endian varint (values below 2^56). */
    private static void varint(ByteArrayOutputStream out, long value) {
        int groups = 1;
        while (groups < 8 && (value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            int bits = (int) (value >>> (7 * i)) & 0x7F;
            out.write(i == 0 ? bits : bits | 0x80);
        }
    }
}
