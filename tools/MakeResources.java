/*
 * Builds every resource file the game loads into one output folder: sprites, animations, object
 * templates, the level, tiles, palettes, placed objects, script handlers, sounds and texts, plus a
 * flat-coloured text box image. main sets the folder and calls each generator in turn. Each
 * generator assembles its entries as byte arrays and hands the list to write(), which adds the
 * offset table. Images go through png() and chunk(). Byte order is fixed per format: little-endian
 * for the game's own tables through shortLE and intLE, big-endian for PNG and MIDI fields through
 * intBE.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files (NAME.bin and txt.jpg) into the folder given as the first
 * argument, by default src/main/resources. Run: java tools/MakeResources.java
 *
 * Every NAME.bin is a little-endian int table (table[0] = table size in bytes, table[k] = end of
 * entry k - 1) followed by the entries, as GameBase.openResource reads them. The art is a blank
 * placeholder: one flat colour per sprite, tile or box.
 */
public class MakeResources {
    /**
     * Set once in main before any generator runs. Every write() puts its NAME.bin under it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        sprites();
        animations();
        objects();
        level();
        tiles();
        palettes();
        persObjs();
        triggers();
        sounds();
        texts();
        // The text box is 168 by 64 pixels, filled with 0x203060 and saved as JPEG.
        BufferedImage box = new BufferedImage(168, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = box.getGraphics();
        g.setColor(new Color(0x203060));
        g.fillRect(0, 0, 168, 64);
        ImageIO.write(box, "jpg", new File(out, "txt.jpg"));
    }

    // Sprite sizes; sprite 0 has a second frame (the blood mark) beside the first.
    static final int[][] SPRITES = { { 16, 16 }, { 16, 16 }, { 8, 8 }, { 8, 8 }, { 12, 12 }, { 16, 16 },
        { 12, 12 }, { 8, 8 } };
    /**
     * One colour per sprite, in the same order as SPRITES. Palette index 0 takes it; index 1 is
     * 0xa00000, used by sprite 0's second frame.
     */
    static final int[] COLOURS = { 0x2060ff, 0x30a030, 0xff40c0, 0xc0c0c0, 0xa06020, 0x806040, 0xe0e060,
        0x404040 };

    static void sprites() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (int s = 0; s < SPRITES.length; s++) {
            // Only sprite 0 gets two frames side by side. For it a row is 32 pixels, columns 0 to
            // 15 get index 0 and columns 16 to 31 get index 1.
            int frames = s == 0 ? 2 : 1;
            int w = SPRITES[s][0], h = SPRITES[s][1];
            byte[] pixels = new byte[w * frames * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (byte) (i % (w * frames) < w ? 0 : 1);
            }
            entries.add(png(w * frames, h, new int[] { COLOURS[s], 0xa00000 }, pixels));
        }
        write("SPRITE", entries);
    }

    static void animations() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (int s = 0; s < SPRITES.length; s++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int frames = s == 0 ? 2 : 1;
            // The entry starts with the frame count, then x, y, width and height per frame. Frame
            // f sits at x = f times the width, so sprite 0's frame 1 starts at x = 16.
            b.write(frames);
            for (int f = 0; f < frames; f++) {
                b.write(f * SPRITES[s][0]);
                b.write(0);
                b.write(SPRITES[s][0]);
                b.write(SPRITES[s][1]);
            }
            // Sprites 0, 1 and 7 have states 0 to 10, the others state 0. Each state has eight
            // sequences (one per direction) of one (frame, duration / 8) pair.
            int states = s == 0 || s == 1 || s == 7 ? 11 : 1;
            b.write(states);
            for (int state = 0; state < states; state++) {
                b.write(8);
                for (int sequence = 0; sequence < 8; sequence++) {
                    b.write(1);
                    // Sprite 0 shows the blood mark in state 2 and states 4 to 10.
                    b.write(s == 0 && (state == 2 || state >= 4) ? 1 : 0);
                    // Durations are stored divided by 8: 125 stands for 1000, 63 for 504 and 25
                    // for 200.
                    b.write(state == 2 ? 125 : state >= 4 ? 63 : 25);
                }
            }
            entries.add(b.toByteArray());
        }
        write("ANIMATIONS", entries);
    }

    /**
     * Flat field, value pairs for with(). Numbers at even positions are field numbers below 100.
     */
    static final int[] ENEMY = { 2, 4, 6, 12, 7, 12, 8, 1, 15, 2, 17, 2, 23, 40, 25, 2, 26, 40, 28, 10, 29, 5,
        37, 0, 38, 0, 41, 0, 43, 50, 46, 1, 47, 800, 51, 1, 63, 1 };
    static final int[] POTION = { 2, 128, 6, 8, 7, 8, 8, 2, 37, 0, 41, 1, 45, 0, 46, 1, 47, 300, 58, 1 };

    /**
     * Only the attack value at field 28 differs between weapons. Templates 265, 283 and 285 use 8,
     * 5 and 10.
     */
    static int[] weapon(int attack) {
        return new int[] { 2, 128, 6, 8, 7, 8, 8, 3, 25, 0, 26, 0, 27, 0, 28, attack, 29, 0, 33, 0, 37, 0, 41, 1,
            58, 2 };
    }

    /**
     * The event number lands in field 58, the same field that holds 1 for potions, 2 for weapons
     * and 5 or 6 for other templates.
     */
    static int[] door(int event) {
        return new int[] { 2, 64, 6, 16, 7, 16, 8, 5, 17, 4, 37, 0, 41, 0, 58, event };
    }

    // Returns the pairs with field 0 set to the template and the given fields replaced.
    static int[] with(int template, int[] base, int... changes) {
        int[] fields = new int[100];
        java.util.Arrays.fill(fields, Integer.MIN_VALUE);
        fields[0] = template;
        for (int i = 0; i < base.length; i += 2) {
            fields[base[i]] = base[i + 1];
        }
        for (int i = 0; i < changes.length; i += 2) {
            fields[changes[i]] = changes[i + 1];
        }
        List<Integer> pairs = new ArrayList<>();
        for (int f = 0; f < fields.length; f++) {
            if (fields[f] != Integer.MIN_VALUE) {
                pairs.add(f);
                pairs.add(fields[f]);
            }
        }
        return pairs.stream().mapToInt(Integer::intValue).toArray();
    }

    static void objects() throws IOException {
        // A template's slot is its number minus 256. A slot left null still produces an entry,
        // made of the single leading 0 byte.
        int[][] templates = new int[33][];
        templates[0] = with(256, new int[] { 2, 1, 6, 12, 7, 12, 8, 0, 17, 4, 23, 100, 24, 0, 25, 2, 26, 100, 27, 0,
            28, 20, 29, 5, 30, 0, 37, 0, 38, 1000, 41, 0, 43, 30, 64, 0, 66, 10, 85, 0 });
        templates[1] = with(257, ENEMY);
        templates[2] = with(258, ENEMY, 23, 80, 26, 80, 28, 16, 32, 1);
        templates[3] = with(259, ENEMY);
        templates[5] = with(261, new int[] { 2, 8, 6, 8, 7, 8, 8, 7, 23, 10, 26, 10, 37, 0, 38, 1003, 41, 1, 43, 60 });
        templates[4] = with(260, door(3));
        templates[6] = with(262, door(4));
        templates[7] = with(263, ENEMY, 23, 20, 26, 20);
        templates[8] = with(264, new int[] { 2, 32, 6, 12, 7, 12, 8, 6, 37, 0, 41, 0, 58, 5 });
        templates[9] = with(265, weapon(8));
        templates[27] = with(283, weapon(5));
        templates[29] = with(285, weapon(10));
        for (int t : new int[] { 274, 275, 276, 277, 278, 281 }) {
            templates[t - 256] = with(t, POTION);
        }
        templates[32] = with(288, new int[] { 2, 16, 6, 12, 7, 12, 8, 4, 23, 1, 26, 1, 37, 0, 41, 0, 58, 6 });
        List<byte[]> entries = new ArrayList<>();
        for (int[] pairs : templates) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0);
            // Each pair is one byte of field number and a two-byte little-endian value, so values
            // must fit 16 bits. For example 1000 is written as 0xe8 0x03.
            for (int i = 0; pairs != null && i < pairs.length; i += 2) {
                b.write(pairs[i]);
                shortLE(b, pairs[i + 1]);
            }
            entries.add(b.toByteArray());
        }
        write("OBJECT", entries);
    }

    static void level() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The header holds two shorts of 64 and six zero bytes, then 8 by 8 cells: 1 on the
        // border, 2 at row 2 column 5 and at row 5 column 2, 0 elsewhere.
        shortLE(b, 64);
        shortLE(b, 64);
        b.write(new byte[6]);
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 8; column++) {
                boolean border = row == 0 || row == 7 || column == 0 || column == 7;
                boolean block = row == 2 && column == 5 || row == 5 && column == 2;
                b.write(border ? 1 : block ? 2 : 0);
            }
        }
        write("LEVEL", List.of(b.toByteArray()));
    }

    // The sheet's own palette is never shown: PAL always patches it.
    static final int[] SHEET_PALETTE = { 0x808080, 0xffffff };

    static void tiles() throws IOException {
        // The sheet is two 8 by 8 tiles side by side, using index 0 on the left and 1 on the
        // right.
        byte[] pixels = new byte[16 * 8];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) (i % 16 < 8 ? 0 : 1);
        }
        byte[] flags = { 8, 0, (byte) 0x80 };
        // There are three 64-cell maps: the first is left all 0, the second all 1, and the third
        // marks only the central 2 by 2 cells, rows and columns 3 to 4.
        byte[] metatiles = new byte[3 * 64];
        for (int cell = 0; cell < 64; cell++) {
            int row = cell >> 3, column = cell & 7;
            metatiles[64 + cell] = 1;
            metatiles[128 + cell] = (byte) (row >= 3 && row <= 4 && column >= 3 && column <= 4 ? 1 : 0);
        }
        write("TILES", List.of(png(16, 8, SHEET_PALETTE, pixels), flags, metatiles));
    }

    // Entry 2 is team 0's palette on level 0, entry 0 team 1's; entry 1 is unused.
    static void palettes() throws IOException {
        // Each entry has two colours, matching the two-colour sheet palette. That keeps the
        // patched PLTE data at 6 bytes, the same size as the data it overwrites.
        write("PAL", List.of(palette(0x283c78, 0x101840), palette(0x505050, 0x000000),
            palette(0x5a4a30, 0x303030)));
    }

    static byte[] palette(int... colours) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 41 is written as a little-endian offset. It is 8 signature bytes, plus IHDR's 25 bytes,
        // plus PLTE's 4-byte length and 4-byte type. The replacement data and its fresh CRC,
        // computed over "PLTE" and the data as in a real chunk, follow.
        b.write(new byte[] { 41, 0, 0, 0 });
        byte[] plte = rgb(colours);
        b.write(plte);
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes(StandardCharsets.US_ASCII));
        crc.update(plte);
        intBE(b, (int) crc.getValue());
        return b.toByteArray();
    }

    static void persObjs() throws IOException {
        int[][] records = { { 256, 0, 160, 160 }, { 281, -2, 0, 0 }, { 257, 0, 260, 160 }, { 257, 0, 300, 300 },
            { 258, 0, 380, 200 }, { 281, 0, 120, 220 }, { 274, 0, 140, 240 }, { 265, 0, 200, 120 },
            { 288, 0, 100, 120 }, { 260, 0, 240, 96 }, { 262, 1, 240, 96 }, { 264, 0, 100, 300 },
            { 257, 1, 240, 200 } };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each record is 7 bytes: the template as a short, one byte from r[1], then x and y
        // doubled. For example (160, 160) is stored as 320, 320, and -2 becomes byte 0xfe.
        for (int[] r : records) {
            shortLE(b, r[0]);
            b.write(r[1]);
            shortLE(b, r[2] * 2);
            shortLE(b, r[3] * 2);
        }
        write("PERSOBJS", List.of(b.toByteArray()));
    }

    // Script opcodes used here: 12 jump (int), 15 return, 19 push short, 21 push variable, 22 set
    // flag, 100 + n call onEvent(n).
    static final int SELF = 235, ARG = 236;

    static void triggers() throws IOException {
        int[][] handlers = {
            { 21, SELF, 19, 54, 0, 19, 0xff, 0xff, 100, 21, SELF, 19, 3, 0, 19, 0xff, 0xff, 100, 19, 0, 0, 104, 15 },
            { 21, ARG, 19, 30, 0, 101, 21, SELF, 19, 60, 0, 19, 0xe8, 3, 100, 15 },
            { 21, SELF, 19, 54, 0, 19, 0xff, 0xff, 100, 21, SELF, 102, 15 },
            { 21, ARG, 103, 21, ARG, 19, 3, 0, 19, 1, 0, 100, 19, 4, 0, 104, 15 },
            { 21, ARG, 103, 21, ARG, 19, 3, 0, 19, 0, 0, 100, 19, 4, 0, 104, 15 },
            { 19, 0, 0, 105, 15 },
            { 21, SELF, 19, 60, 0, 21, ARG, 100, 15 },
            { 15 }, { 15 }, { 15 }, { 15 }, { 15 }, { 15 },
            { 21, SELF, 19, 60, 0, 19, 0xe8, 3, 100, 15 } };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The jump table holds 14 jumps of 5 bytes, so the first handler begins at byte 70. Each
        // offset is measured from the end of its own jump. Jump 0 stores 70 - 5 = 65. Jump 1
        // targets 70 + 23 = 93, past handler 0's 23 bytes, and stores 93 - 10 = 83.
        int target = handlers.length * 5;
        for (int k = 0; k < handlers.length; k++) {
            b.write(12);
            intLE(b, target - (k * 5 + 5));
            target += handlers[k].length;
        }
        // Push-short operands are two little-endian bytes: 0xff 0xff pushes -1 and 0xe8 0x03
        // pushes 1000. Handler 3 calls onEvent(3) on the argument, then onEvent(0) with (argument,
        // 3, 1), then onEvent(4) with 4. Handler 4 differs only in pushing 0 instead of 1.
        for (int[] handler : handlers) {
            for (int v : handler) {
                b.write(v);
            }
        }
        // Level 0's start block: set flags 1999 and 2000, then return.
        byte[] start = { 19, -1, -1, 22, (byte) 0xcf, 7, 19, -1, -1, 22, (byte) 0xd0, 7, 15 };
        write("TRIGGERS", List.of(b.toByteArray(), start));
    }

    static void sounds() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (int s = 0; s < 9; s++) {
            // Nine one-note MIDI files at notes 60, 62 and so on up to 76. Format 0, one track,
            // 0x60 = 96 ticks per quarter note. The track is note-on at velocity 100, note-off 96
            // ticks later, then the end-of-track meta event.
            int note = 60 + s * 2;
            byte[] track = { 0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f,
                0 };
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write("MThd".getBytes(StandardCharsets.US_ASCII));
            intBE(b, 6);
            b.write(new byte[] { 0, 0, 0, 1, 0, 0x60 });
            b.write("MTrk".getBytes(StandardCharsets.US_ASCII));
            intBE(b, track.length);
            b.write(track);
            entries.add(b.toByteArray());
        }
        write("SFX", entries);
    }

    static void texts() throws IOException {
        String[] texts = { "Welcome. Walk with the arrows and 1, 3, 7, 9; FIRE strikes and uses what is in front; "
            + "* drinks a potion. Press FIRE.", "No potion", "Enemy slain", "Bag full" };
        List<byte[]> entries = new ArrayList<>();
        for (String text : texts) {
            // An entry's position is its text number, so the welcome text is text 0.
            entries.add(text.getBytes(StandardCharsets.UTF_8));
        }
        write("TEXT", entries);
    }

    // An 8-bit indexed PNG: IHDR, then PLTE (its data starts at byte 41), IDAT and IEND.
    static byte[] png(int width, int height, int[] colours, byte[] pixels) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        intBE(header, width);
        intBE(header, height);
        // The bytes give bit depth 8 and colour type 3, which is indexed colour, with default
        // compression, filtering and no interlace. Each row below is prefixed with filter byte 0
        // as PNG requires.
        header.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(b, "IHDR", header.toByteArray());
        chunk(b, "PLTE", rgb(colours));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            raw.write(pixels, y * width, width);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[65536];
        int length = deflater.deflate(buffer);
        chunk(b, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
        // The big-endian data length comes first. The CRC covers the type name and the data but
        // not the length, per the PNG chunk layout.
        intBE(b, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        b.write(name);
        b.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        intBE(b, (int) crc.getValue());
    }

    static byte[] rgb(int[] colours) {
        // Three bytes per colour, from high to low. For example 0x203060 becomes 0x20, 0x30, 0x60.
        byte[] data = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            data[i * 3] = (byte) (colours[i] >> 16);
            data[i * 3 + 1] = (byte) (colours[i] >> 8);
            data[i * 3 + 2] = (byte) colours[i];
        }
        return data;
    }

    static void write(String name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // table[0] is the table's own size, 4 times (entries + 1), so the offsets are absolute
        // file positions. Three entries of 5, 7 and 2 bytes give 16, 21, 28 and 30.
        int offset = 4 * (entries.size() + 1);
        intLE(b, offset);
        for (byte[] entry : entries) {
            offset += entry.length;
            intLE(b, offset);
        }
        for (byte[] entry : entries) {
            b.write(entry);
        }
        try (FileOutputStream file = new FileOutputStream(new File(out, name + ".bin"))) {
            b.writeTo(file);
        }
    }

    static void shortLE(ByteArrayOutputStream b, int v) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so no masking is needed. A
        // negative value comes out in two's complement, for example -1 as 0xff 0xff.
        b.write(v);
        b.write(v >> 8);
    }

    static void intLE(ByteArrayOutputStream b, int v) {
        shortLE(b, v);
        shortLE(b, v >> 16);
    }

    static void intBE(ByteArrayOutputStream b, int v) {
        b.write(v >> 24);
        b.write(v >> 16);
        b.write(v >> 8);
        b.write(v);
    }
}
