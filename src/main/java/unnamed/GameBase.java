package unnamed;

import emulator.BoidsMIDlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Concrete game screens must supply getTileFlags, run and commandAction, and may override onEvent,
 * advanceLevel and isActorRemoved; static code reaches all of them through the canvas field.
 */
public abstract class GameBase extends Canvas implements Runnable, CommandListener {
    /**
     * Loading progress, recomputed by loadImages and loadSounds as a linear step between their two
     * bounds and truncated to a byte before each repaint.
     */
    public static int progress = 0;

    public static final String[] imagePaths = { "/txt.jpg", "/nos.png", "/vel.jpg",
            "/txt.jpg", "/txt.jpg", "/inv.jpg",
        "/inv2.jpg", "/frame.png" };

    public static final int[] colors = {
        16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512 };

    /**
     * Volatile, so a change made by one thread is seen by the game loop thread without locking.
     */
    public static volatile Thread thread = null;

    /**
     * Serves as the clock for the image and sound caches and for playSound's cooldowns; this class
     * only reads it, so the game loop is expected to keep it current.
     */
    public static long frameTime;

    public static BoidsMIDlet midlet;

    public static Display display;

    /**
     * The one canvas instance, set by the constructor; static code calls onEvent, getTileFlags,
     * isActorRemoved and advanceLevel through it, so it must be set before scripts or actor
     * updates run.
     */
    public static GameBase canvas;

    /**
     * Shared by randomInt, so every random roll in the game draws from this one sequence.
     */
    public static final Random random = new Random();

    /**
     * Level passed to loadTiles when getTileAttribute finds that no tile attributes are loaded
     * yet.
     */
    public static int curLevel = 0;

    /**
     * Layer being shown: actors draw and count as on screen only when their field 3 equals it, and
     * loadTiles uses it, floored at 0, to pick a palette column.
     */
    public static byte team;

    /**
     * Map cells holding tile numbers; getTileAttribute reads them at the cell index plus
     * tileOffset and treats each byte as unsigned.
     */
    public static byte[] tileIndices;

    /**
     * getTileAttribute rejects cell indices at or above tileCount << 6, so a tileCount of 4 allows
     * indices 0 to 255.
     */
    public static int tileCount;

    public static int spareK;

    public static int spareL;

    /**
     * -1 means no input, 0 to 7 are movement directions handled in runBehaviour, and 9 uses item
     * 281.
     */
    public static volatile int moveDirection = -1;

    /**
     * Set when the action key is pressed; the player branch of runBehaviour consumes it by
     * attacking, using a nearby object or swinging at nothing, clearing it in each case.
     */
    public static boolean actionPending;

    public static boolean spareFlagJ;

    /**
     * Base address per script slot, added to every relative jump and to the return address stored
     * by pushCallFrame; resetState sets both entries to 0.
     */
    public static int[] scriptOffsets = { 0, 0 };

    public static boolean[] flags = { false, false };

    /**
     * Program counter into scripts[scriptIndex]; resetState sets it to -1, and runScript keeps
     * executing only while it lies between 0 and the script length minus 1.
     */
    public static int pc;

    /**
     * Two script slots chosen by scriptIndex; resetState replaces both with empty arrays.
     */
    public static byte[][] scripts;

    /**
     * Selects which of the two script slots readByte and the jump opcodes work in.
     */
    public static byte scriptIndex;

    /**
     * Reset to Integer.MAX_VALUE and carried across a call by callScript and restoreScript;
     * runScript itself does not consult it.
     */
    public static int scriptLimit;

    /**
     * When true, executeBlock returns at once without running anything; resetState sets it from
     * its first argument.
     */
    public static boolean scriptsDisabled;

    /**
     * Operand and call stack of 512 shorts; push refuses to go past index 511.
     */
    public static short[] stack;

    /**
     * Index of the top stack element, or -1 when the stack is empty.
     */
    public static int stackTop;

    /**
     * Index of the first slot above the current frame header; opcodes 36 and 37 address locals and
     * arguments relative to it.
     */
    public static int frameBase;

    /**
     * 256 script variables. The engine writes the acting actor's index into slot 235 and an event
     * argument into slot 236 before running handlers.
     */
    public static short[] variables;

    /**
     * 2048 one-bit flags packed eight per byte; flag n lives in byte n >> 3 at bit n & 7, so flag
     * 2000 is bit 0 of byte 250.
     */
    public static byte[] flagBits;

    /**
     * savedScript through savedStackTop form a single snapshot taken by callScript and put back by
     * restoreScript, so a second callScript before restoreScript overwrites the first snapshot.
     */
    public static byte[] savedScript;

    public static int savedScriptLimit;

    public static int savedPc;

    public static short[] savedStack;

    public static int savedStackTop = -1;

    /**
     * Number of occupied actor slots; spawnActor increments it, and removeActor decrements it only
     * when it frees a slot outright.
     */
    public static int actorCount = 0;

    /**
     * Actor table. The slot index is the actor's id, and each actor is a short array of numbered
     * fields such as 3 layer, 4 and 5 position in half-pixel units, 6 and 7 collision size, 8
     * sprite, 9 and 10 drawn size, 17 direction, 18 animation sequence, 26 health, 37 state, 38
     * behaviour and 60 killer, which stays -1 while the actor lives. Template numbers below 256
     * name existing slots, and higher numbers build new actors.
     */
    public static short[][] actors = new short[10][];

    /**
     * activeCount and activeActors list the indices of actors on screen in the team layer; the
     * array grows five entries at a time and sortActiveActors orders it.
     */
    public static int activeCount = 0;

    public static short[] activeActors = new short[0];

    /**
     * Per-actor bits: 1 means on screen and listed in activeActors, 2 means queued in
     * pendingRedraw, 4 keeps the slot as an empty array on removal, and 8 marks such a removal.
     */
    public static byte[] actorFlags = new byte[10];

    /**
     * Actors bucketed by the value of their field 2: groupKeys[g] is the key, with 0 marking a
     * free bucket, and groupMembers[g] lists member indices. findActorsInRect scans only buckets
     * whose key shares a bit with its mask.
     */
    public static short[] groupKeys = new short[5];

    public static short[][] groupMembers = new short[5][];

    /**
     * Indexed by sprite, state and sequence; each innermost array holds (frame, duration) byte
     * pairs. The duration times 8 gives the frame timer, and a negative frame f stands for frame
     * -f - 1.
     */
    public static byte[][][][] animations;

    /**
     * Four bytes per frame for each sprite, read from frame * 4 onward: anchor x, anchor y, width
     * and height.
     */
    public static byte[][] spriteInfo;

    /**
     * Actor on whose behalf code is running. checkCollision, tryMoveTo, moveActor and applyHit act
     * on it or for it implicitly, so callers working for another actor save it, switch it and
     * restore it.
     */
    public static int currentActor;

    /**
     * playerActor is the player's slot and playerState the same actor's field array, read directly
     * for position, stats and inventory slots 67 to 82.
     */
    public static int playerActor;

    public static short[] playerState;

    /**
     * Most recent trigger search result inside updateActors; element 0 is passed to the handler
     * that fires.
     */
    public static int[] nearbyActors;

    /**
     * Player x, y and direction, saved just before each player move by runBehaviour and moveActor.
     */
    public static short[] lastPosition = { 0, 0, 0 };

    /**
     * Position that moveActor puts the player back to when it is called with the player's template
     * and place false.
     */
    public static int[] lastXY = { 0, 0 };

    /**
     * Extra distance around the view within which behaviour 1003 looks for targets.
     */
    public static short marginX;

    public static short marginY;

    /**
     * Bounds that checkCollision tests an actor's box against after subtracting scrollX and
     * scrollY.
     */
    public static short mapWidth;

    public static short mapHeight;

    public static short spareE4;

    public static short spareF2;

    public static short spareG2;

    public static short spareH2;

    public static int spareY;

    public static int spareZ;

    /**
     * -1 means not drawn, -2 means drawn fully, -3 means drawn clipped, and a non-negative value is
     * a dirty rectangle packed by markActorDirty.
     */
    public static long[] actorDrawStates = new long[10];

    /**
     * updateCount and pendingRedraw queue actors whose dirty rectangle markActorDirty has just
     * recorded; the array grows ten entries at a time, and bit 2 of actorFlags keeps an actor from
     * being queued twice.
     */
    public static int updateCount = 0;

    public static int[] pendingRedraw = new int[0];

    /**
     * One image strip per row of the tile sheet, cut out by loadTiles; a tile is drawn by shifting
     * its strip left and clipping to one tile.
     */
    public static Image[] tileImages;

    /**
     * Tiles in one sheet row, which is the sheet width divided by 8.
     */
    public static int tilesPerRow;

    /**
     * Maps a tile number to its strip row; tile t is in row t / tilesPerRow.
     */
    public static byte[] tileImageIndex;

    /**
     * Tile header bytes after the first one, which holds tileSize.
     */
    public static byte[] tileData;

    /**
     * cachedTileIndex and cachedTileValue form a one-entry cache for getTileAttribute keyed only
     * by the cell index; -1 means empty.
     */
    public static int cachedTileIndex = -1;

    public static int cachedTileValue = -1;

    /**
     * Added to every cell index before tileIndices is read.
     */
    public static int tileOffset = 10;

    /**
     * 64 attribute bytes per tile, one for each position in an 8 by 8 grid.
     */
    public static byte[] tileAttributes;

    public static int tileSize;

    /**
     * Palette id patched into the current tile images, or -1 when none has been patched in.
     */
    public static int loadedPaletteId = -1;

    /**
     * Indexed by level * 2 plus the team floored at 0; -1 means the tile sheet is used without a
     * palette patch. Level 1 with team 1 reads index 3 and gets palette 3.
     */
    public static int[] tilePalettes = { 2, 0, -1, 3, 3, 4, 4, 1, 1 };

    /**
     * weaponIds and weaponThresholds form dropLoot's first roll table: a roll below a threshold
     * falls into the lowest tier whose threshold exceeds it.
     */
    public static int[] weaponIds = { 283, 285, 281 };

    public static int[] weaponThresholds = { 31, 34, 50 };

    /**
     * potionIds and potionThresholds form dropLoot's second roll table, read the same way as the
     * weapon table.
     */
    public static int[] potionIds = { 277, 278, 276, 275, 274 };

    public static int[] potionThresholds = { 2, 4, 6, 8, 10 };

    /**
     * An (x, y) step for each direction 0 to 7, starting upward and turning clockwise: 0 is (0,
     * -1), 2 is (1, 0), 4 is (0, 1), 6 is (-1, 0), and the odd entries are the diagonals between
     * them.
     */
    public static short[] directionDeltas = { 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };

    /**
     * Offsets subtracted from pixel positions by checkCollision and drawHealthBars.
     */
    public static int scrollX;

    public static int scrollY;

    public static int spareAj = 0;

    public static int spareAk = 0;

    public static int spareAl;

    public static int spareAm;

    /**
     * Top-left of the view in pixels; an actor coordinate shifted right once, minus the camera,
     * gives its screen position.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * 0 draws tiles in drawTileMap, 1 and 2 fill the area with fillColor, and any other value
     * leaves the area undrawn.
     */
    public static int renderMode = 0;

    public static Image backBuffer;

    /**
     * Graphics that drawActor paints into.
     */
    public static Graphics currentGraphics;

    public static int fillColor = -16777216;

    /**
     * Size of the view in pixels, used for visibility tests and for resetting the clip.
     */
    public static int viewWidth;

    public static int viewHeight;

    /**
     * imageCache, imageLastUsed and cachedImageCount form a sprite image cache of at most eight
     * entries; ensureImageLoaded evicts by oldest timestamp.
     */
    public static Image[] imageCache;

    public static long[] imageLastUsed;

    public static int cachedImageCount;

    /**
     * All drawImage calls position by the top-left corner.
     */
    public static int anchorFlags = Graphics.TOP | Graphics.LEFT;

    /**
     * Three (actor index, remaining time) pairs at even and odd positions; the time starts at 1000
     * and decayHealthBars counts it down.
     */
    public static int[] healthBarTargets = new int[6];

    /**
     * Number of pairs in use, kept up to date by trackTarget and decayHealthBars.
     */
    public static int healthBarCount = 0;

    /**
     * Shared empty result, used when no search is made.
     */
    public static final int[] noActors = new int[0];

    /**
     * Map size in tiles; drawTileMap skips cells outside it.
     */
    public static short tileColumns;

    public static short tileRows;

    public static short spareK3;

    public static short spareL2;

    /**
     * Template byte data for actor templates 256 and up, indexed by template minus 256.
     */
    public static byte[][] actorTemplates;

    /**
     * effectCount and effectData hold floating numbers that addEffect writes as four-short
     * records: value, timer, actor and y.
     */
    public static int effectCount;

    public static short[] effectData = new short[240];

    /**
     * Cumulative experience at which each level starts; getLevelThreshold clamps indices past the
     * end to the last entry, 58080.
     */
    public static int[] levelThresholds = {
        0, 120, 438, 1032, 1980, 3360, 5250, 7728,
        10872, 14760, 19470, 25080, 31668, 39312, 48090,
        58080
    };

    public static int spareAx = 0;

    /**
     * Copy of the threshold that advanceLevel writes into playerState[30].
     */
    public static int nextLevelXp = 0;

    /**
     * Set to 2000 whenever addExperience grants experience.
     */
    public static int messageTimer;

    /**
     * Set to 2 when the player takes damage.
     */
    public static int cooldownTimer;

    public static int totalExperience = 0;

    /**
     * Text of the player's level plus 1, kept up to date by advanceLevel.
     */
    public static String displayLevel = "10";

    /**
     * Inventory slot most recently filled by addToInventory.
     */
    public static int lastFreeSlot = -1;

    public static int spareAD = -1;

    /**
     * Set, instead of removing the actor, when removeActor is asked to remove slot 0.
     */
    public static boolean gameOver;

    /**
     * Up to five notices, each a key and a remaining time starting at 2048; queueNotice fills them
     * and removeNotice keeps the used entries packed at the front.
     */
    public static int[] noticeKeys = new int[5];

    public static int[] noticeTimes = new int[5];

    public static int noticeCount = 0;

    public static boolean noticesChanged;

    /**
     * Base clip region stored by setClipRegion; intersectClip clips against this region rather
     * than against the graphics' current clip.
     */
    public static int clipX;

    public static int clipY;

    public static int clipWidth;

    public static int clipHeight;

    public static boolean spareFlagN = false;

    public static boolean spareFlagO = true;

    public static boolean spareFlagP = false;

    /**
     * Offset table of the open resource: element 0 is where entry 0 begins and element i + 1 is
     * where entry i ends, so a table of length n describes n - 1 entries.
     */
    public static int[] resourceTable;

    /**
     * Forward-only stream of the open resource file.
     */
    public static InputStream resourceStream;

    /**
     * Current read position in resourceStream, or -1 when no resource is open.
     */
    public static int resourcePosition = -1;

    public static int loadedResourceId;

    /**
     * Indexed by resource id; openResource loads "/" + name + ".bin", so id 6 reads /TILES.bin and
     * id 9 reads /PAL.bin.
     */
    public static final String[] resourceNames = { "ANIMATIONS", "ICON", "LEVEL",
        "PERSOBJS", "OBJECT", "SPRITE", "TILES",
        "TRIGGERS", "SFX", "PAL", "TEXT" };

    /**
     * loadSounds preloads every sound only when there are at most this many.
     */
    public static int soundLimit = 20;

    /**
     * sounds, soundLastUsed and soundLoadCount hold MIDI data per sound index, loaded on demand by
     * playSound or in bulk by loadSounds.
     */
    public static byte[][] sounds;

    public static long[] soundLastUsed;

    public static int soundLoadCount;

    /**
     * For each sound index, the time in frameTime units during which that sound can't be cut off
     * by a sound with an equal or lower index.
     */
    public static int[] soundCooldowns = { 500, 500, 500, 800, 500, 1000, 1200, 500, 4500 };

    /**
     * Passed as the mode to readResource, which reads data only for mode 0 and returns an empty
     * array for any other mode.
     */
    public static int dataMode = 0;

    /**
     * playSound does nothing while this is false.
     */
    public static boolean soundEnabled = false;

    public static long lastSoundTime = 0L;

    /**
     * Index of the sound last started, or -1 before any has played.
     */
    public static int currentSound = -1;

    public static Player currentPlayer = null;

    /**
     * While true, flushDisplay skips painting; volatile so a change made from another thread takes
     * effect at once.
     */
    public static volatile boolean repaintSuspended = false;

    /**
     * Counts the entries of resource index as the table length minus 1. A stream already open for
     * the same resource is used and left open at its position; otherwise the resource is opened
     * just for the count and closed again.
     */
    public static final int getEntryCount(int index) {
        boolean reloaded = false;
        if (resourceStream == null || resourcePosition == -1 || index != loadedResourceId) {
            closeResource();
            openResource(index);
            reloaded = true;
        }
        int count = resourceTable.length - 1;
        if (reloaded) {
            closeResource();
        }
        return count;
    }

    /**
     * Records the MIDlet, the display and this instance in the static fields; constructing another
     * canvas replaces the earlier one for all static code.
     */
    public GameBase(BoidsMIDlet midlet, Display display) {
        GameBase.midlet = midlet;
        GameBase.display = display;
        canvas = this;
    }

    /**
     * Returns the top value and lowers stackTop; an empty stack throws, which executeBlock and
     * runActorEvent catch.
     */
    public static final short pop() throws Exception {
        if (stackTop < 0)
            throw new Exception("Stack underflow");
        return stack[stackTop--];
    }

    /**
     * Stores the value truncated to 16 bits, so push(70000) stores 4464; throws once index 511 is
     * in use.
     */
    public static final void push(int value) throws Exception {
        if (stackTop >= 511)
            throw new Exception("Stack overflow");
        stack[++stackTop] = (short) value;
    }

    /**
     * Any nonzero value counts as true, not just 65535.
     */
    public static final boolean popBoolean() throws Exception {
        if (stackTop < 0) {
            throw new Exception("Stack underflow");
        }

        if ((stack[stackTop--] & 0xFFFF) != 0) {
            return true;
        }

        return false;
    }

    /**
     * True is pushed as 65535, with all bits set, so the bitwise NOT of opcode 5 turns it into 0
     * and back.
     */
    public static final void pushBoolean(boolean value) throws Exception {
        push(value ? 65535 : 0);
    }

    // Pushes the return address (high and low half) and the previous frame base.
    public static final void pushCallFrame() throws Exception {
        // The absolute address is split into two 16-bit halves because stack slots are shorts;
        // address 70000 pushes 1 and then 4464.
        push(scriptOffsets[scriptIndex] + pc >> 16);

        push(scriptOffsets[scriptIndex] + pc & 0xFFFF);

        push(frameBase);

        // Locals start just above the saved base, and opcode 15 treats anything above that slot as
        // a return value.
        frameBase = stackTop + 1;
    }

    /**
     * Builds a frame whose return address halves are both 65535; returning from it sets pc to
     * 0xFFFFFFFF, which is -1, so runScript's loop ends.
     */
    public static final void pushEmptyFrame() throws Exception {
        push(65535);

        push(65535);

        push(frameBase);

        frameBase = stackTop + 1;
    }

    /**
     * Hook for script opcode 24 and for opcodes 100 and up; this base version ignores every event.
     */
    public void onEvent(int event) throws Exception {
    }

    /**
     * Reads the next script byte as a signed value and advances pc; reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final byte readByte() {
        return scripts[scriptIndex][pc++];
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    public static final short readShort() {
        return (short) ((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
    }

    /**
     * Little-endian 32-bit read of four bytes, lowest byte first.
     */
    public static final int readInt() {
        return (readByte() & 0xFF) +
        ((readByte() & 0xFF) << 8) +
        ((readByte() & 0xFF) << 16) +
        ((readByte() & 0xFF) << 24);
    }

    public static final void setPc(int offset) {
        pc = offset;
    }

    /**
     * Gives the interpreter empty script slots, a fresh 512-slot stack and pc -1. Variables and
     * flags survive unless clearVariables is true or they were never allocated, so a script loaded
     * with false sees the values the previous one left.
     */
    public static final void resetState(boolean disabled, boolean clearVariables) {

        scripts = new byte[2][0];

        scriptLimit = Integer.MAX_VALUE;

        pc = -1;

        stack = new short[512];

        stackTop = -1;

        if (clearVariables || variables == null || flagBits == null) {
            variables = new short[256];

            flagBits = new byte[256];
        }

        scriptsDisabled = disabled;

        scriptOffsets[1] = scriptOffsets[0] = 0;

        flags[1] = flags[0] = false;
    }

    // Executes script bytecode from the given offset until the program counter leaves the script.
    public static final void runScript(int offset, boolean newFrame) throws Exception {
        // Saved so that the caller's pc is restored after this run.
        int returnPc = pc;
        if (newFrame) {
            pushEmptyFrame();
        }

        setPc(offset);
        // Running stops as soon as pc leaves the script, including the -1 that a return into an
        // empty frame produces.
        while (pc < scripts[scriptIndex].length && pc >= 0) {
            int opcode = readByte() & 255;
            switch (opcode) {
                // Binary opcodes 0 to 4, 6 to 10, 33 and 34 pop the right operand and combine it
                // in place with the new top; 3 and 5 on the stack leave 8 after opcode 0.
                case 0: {
                    short operand = pop();
                    stack[stackTop] += operand;
                    break;
                }
                case 1: {
                    short operand = pop();
                    stack[stackTop] -= operand;
                    break;
                }
                case 2: {
                    short operand = pop();
                    stack[stackTop] &= operand;
                    break;
                }
                case 3: {
                    short operand = pop();
                    stack[stackTop] |= operand;
                    break;
                }
                case 4: {
                    short operand = pop();
                    stack[stackTop] ^= operand;
                    break;
                }
                case 5:
                    stack[stackTop] = (short) ~stack[stackTop];
                    break;
                // Comparisons leave 65535 for true and 0 for false, and compare signed shorts, so
                // a stored 65535 counts as -1 here.
                case 6: {
                    short operand = pop();
                    stack[stackTop] = (short) (stack[stackTop] == operand ? 65535 : 0);
                    break;
                }
                case 7: {
                    short operand = pop();
                    stack[stackTop] = (short) (stack[stackTop] >= operand ? 65535 : 0);
                    break;
                }
                case 8: {
                    short operand = pop();
                    stack[stackTop] = (short) (stack[stackTop] > operand ? 65535 : 0);
                    break;
                }
                case 9: {
                    short operand = pop();
                    stack[stackTop] = (short) (stack[stackTop] <= operand ? 65535 : 0);
                    break;
                }
                case 10: {
                    short operand = pop();
                    stack[stackTop] = (short) (stack[stackTop] < operand ? 65535 : 0);
                    break;
                }
                // Jump targets are relative to the address right after the operand: the offset is
                // added to the base address and to the pc that readByte has already advanced.
                case 11:
                    setPc(readByte() + scriptOffsets[scriptIndex] + pc);
                    break;
                case 12:
                    setPc(readInt() + scriptOffsets[scriptIndex] + pc);
                    break;
                // Calls read a signed byte offset (13) or a 32-bit offset (14), push a frame
                // holding the return address, then jump.
                case 13:
                case 14: {
                    int target = opcode == 13 ? readByte() : readInt();

                    pushCallFrame();

                    setPc(target + scriptOffsets[scriptIndex] + pc);
                    break;
                }
                // Returns: the topmost value above the frame header, if any, is kept as the
                // result, the header is popped in reverse order, opcode 39 also drops its byte
                // count of caller-pushed arguments, and the result is pushed back.
                case 15:
                case 39: {
                    boolean hasResult = frameBase - 1 < stackTop;

                    short result = 0;
                    if (hasResult) {
                        result = pop();
                    }

                    byte dropCount = 0;
                    if (opcode == 39) {
                        dropCount = readByte();
                    }

                    frameBase = pop();
                    // Java evaluates left to right, so the first pop yields the low half and the
                    // second the high half.
                    setPc((pop() & 0xFFFF) + ((pop() & 0xFFFF) << 16));

                    stackTop -= dropCount;

                    if (hasResult) {
                        push(result);
                    }
                    break;
                }
                // Opcodes 16 and 31 jump when the popped value is nonzero, 17 and 32 when it is
                // zero; 16 and 17 take a signed byte offset, 31 and 32 a 32-bit one.
                case 16: {
                    byte jump = readByte();
                    if (pop() != 0) {
                        setPc(scriptOffsets[scriptIndex] + pc + jump);
                    }
                    break;
                }
                case 17: {
                    byte jump = readByte();
                    if (pop() == 0) {
                        setPc(scriptOffsets[scriptIndex] + pc + jump);
                    }
                    break;
                }
                case 19:
                    push(readShort());
                    break;
                // Flag and variable access: 20 and 22 take a 16-bit flag number, 21 and 23 an
                // unsigned byte variable index.
                case 20:
                    pushBoolean(isFlagSet(readShort()));
                    break;
                case 21:
                    push(getVariable(readByte() & 255));
                    break;
                case 22:
                    setFlag(readShort(), popBoolean());
                    break;
                case 23:
                    setVariable(readByte() & 255, pop());
                    break;
                // The signed event byte is passed to the canvas hook, so byte 0xFF arrives as -1.
                case 24:
                    canvas.onEvent(readByte());
                    break;
                // Skips two operand bytes and jumps by the following 16-bit offset, measured from
                // the end of all four operand bytes.
                case 25: {
                    int base = scriptOffsets[scriptIndex] + pc + 4;
                    readByte();
                    readByte();

                    setPc(base + readShort());
                    break;
                }
                // No operation.
                case 26:
                    break;
                // Logical operators pop the right operand first, treat any nonzero value as true
                // and push 65535 or 0.
                case 27: {
                    boolean right = popBoolean();
                    boolean left = popBoolean();
                    pushBoolean(left && right);
                    break;
                }
                case 28: {
                    boolean right = popBoolean();
                    boolean left = popBoolean();
                    pushBoolean(left || right);
                    break;
                }
                case 29: {
                    boolean right = popBoolean();
                    boolean left = popBoolean();
                    pushBoolean(left && !right || !left && right);
                    break;
                }
                case 30:
                    pushBoolean(!popBoolean());
                    break;
                case 31: {
                    int jump = readInt();
                    if (pop() != 0) {
                        setPc(scriptOffsets[scriptIndex] + pc + jump);
                    }
                    break;
                }
                case 32: {
                    int jump = readInt();
                    if (pop() == 0) {
                        setPc(scriptOffsets[scriptIndex] + pc + jump);
                    }
                    break;
                }
                case 33: {
                    short operand = pop();
                    stack[stackTop] *= operand;
                    break;
                }
                case 34: {
                    short operand = pop();
                    // A zero divisor throws ArithmeticException, which leaves runScript as an
                    // exception like a stack error does.
                    stack[stackTop] /= operand;
                    break;
                }
                // Pushes a signed byte, so 0xFF pushes -1.
                case 35:
                    push(readByte());
                    break;
                // Opcode 36 reads and 37 writes the slot at frameBase plus a signed byte; negative
                // offsets reach arguments pushed below the frame header.
                case 36:
                    push(stack[frameBase + readByte()]);
                    break;
                case 37:
                    stack[frameBase + readByte()] = pop();
                    break;
                // Moves stackTop by a signed byte, reserving local slots without writing them, or
                // discarding values.
                case 38:
                    stackTop += readByte();
                    break;
                // Opcode 18 and opcodes 40 to 99 land here and are skipped without reading any
                // operand.
                default:
                    // opcodes from 100 upwards are forwarded as events
                    if (opcode >= 100) {
                        canvas.onEvent(opcode - 100);
                    }
                    break;
            }
        }
        // Restores the caller's pc, including when the loop ended at -1.
        pc = returnPc;
    }

    /**
     * Runs one script block with a fresh interpreter, then puts back the previous script, pc and
     * stack; any exception ends the block quietly after the same restore.
     */
    public static final void executeBlock(byte[] script, int offset) {
        try {
            if (scriptsDisabled) {
                return;
            }
            callScript(script);

            runScript(offset, true);

            restoreScript();
        } catch (Exception e) {
            restoreScript();
            return;
        }
    }

    /**
     * Out-of-range flags read as false; flag 2026 is bit 2 of byte 253.
     */
    public static final boolean isFlagSet(int flag) {
        try {
            int index = flag >> 3;
            int mask = 1 << (flag & 7);
            return (flagBits[index] & mask) == mask;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets or clears one bit; an out-of-range flag is ignored.
     */
    public static final void setFlag(int flag, boolean value) {
        try {
            int index = flag >> 3;
            int mask = 1 << (flag & 7);
            if (value) {
                flagBits[index] |= mask;
            } else {
                flagBits[index] &= ~mask;
            }
        } catch (Exception e) {
        }
    }

    /**
     * getVariable returns 0 and setVariable does nothing for an index outside 0 to 255; stored
     * values are truncated to 16 bits.
     */
    public static final short getVariable(int index) {
        try {
            return variables[index];
        } catch (Exception e) {
            return 0;
        }
    }

    public static final void setVariable(int index, int value) {
        try {
            variables[index] = (short) value;
        } catch (Exception e) {
        }
    }

    /**
     * Resets the interpreter, keeping variables unless told otherwise, and installs the script in
     * the current slot.
     */
    public static final void loadScript(byte[] script, boolean clearVariables) {
        resetState(false, clearVariables);

        scripts[scriptIndex] = script;
    }

    /**
     * Saves the current script, limit, pc and stack array, then loads the new script; resetState
     * allocates a new stack, so the saved array stays untouched for restoreScript.
     */
    public static final void callScript(byte[] script) {
        savedScript = scripts[scriptIndex];

        savedScriptLimit = scriptLimit;

        savedPc = pc;

        savedStack = stack;

        savedStackTop = stackTop;

        loadScript(script, false);
    }

    /**
     * loadScript resets the interpreter first, and the saved stack, stack top, pc and limit are
     * then put back over that fresh state.
     */
    public static final void restoreScript() {
        loadScript(savedScript, false);

        scripts[scriptIndex] = savedScript;

        scriptLimit = savedScriptLimit;

        pc = savedPc;

        stack = savedStack;

        stackTop = savedStackTop;
    }

    /**
     * Loads tile graphics and data for a level. Nothing is done when tiles are loaded and the
     * palette is unchanged, unless variant is -2, which reloads only the header byte that gives
     * tileSize. Returns false only when the tile sheet can't be built.
     */
    public static final boolean loadTiles(int level, int variant) {
        // A negative team counts as 0: level 2 with team -1 reads index 4 and gets palette 3.
        int paletteId = tilePalettes[level * 2 + Math.max(team, 0)];

        boolean reload = tileImages == null || paletteId != loadedPaletteId || variant == -2;

        if (reload) {
            byte[] palette;
            if (paletteId != -1 && variant != -2) {
                loadedPaletteId = paletteId;

                palette = readResource(9, paletteId, variant);
            } else {

                palette = null;
            }

            // Opening TILES here lets the following readResource calls reuse one stream instead of
            // opening and closing it for each entry.
            openResource(6);

            if (variant != -2) {
                Image sheet;
                try {
                    byte[] imageData = readResource(6, 0, variant);

                    // patch the palette chunk into the image data
                    if (palette != null) {
                        // The palette entry starts with a little-endian destination offset in
                        // bytes 0 and 1, and everything from byte 4 onward overwrites the image
                        // data there; a palette starting 0x20, 0x01 is copied to offset 288.
                        System.arraycopy(palette, 4, imageData, (palette[1] << 8) + palette[0], palette.length - 4);
                    }

                    sheet = createImageFromBytes(imageData);
                } catch (Exception e) {
                    return false;
                }

                int width = sheet.getWidth();

                int height = sheet.getHeight();

                tilesPerRow = width >> 3;

                // One strip per 8 pixels of sheet height; each strip copies the sheet shifted up
                // by its offset, so it holds one row of tiles.
                tileImages = new Image[height >> 3];

                int offsetY = 0;

                for (int row = 0; row < tileImages.length; row++) {
                    Image strip = Image.createImage(width, tileSize);
                    strip.getGraphics().drawImage(sheet, 0, -offsetY, anchorFlags);

                    tileImages[row] = strip;
                    offsetY += tileSize;
                }
            }

            // Entry 1 starts with the tile size, and the rest of it becomes tileData.
            byte[] header = readResource(6, 1, Math.max(variant, 0));
            tileSize = header[0];

            if (variant != -2) {
                tileData = new byte[header.length - 1];

                System.arraycopy(header, 1, tileData, 0, tileData.length);

                tileAttributes = readResource(6, 2, Math.max(variant, 0));

                int count;
                // With 16 tiles per row, tile 37 maps to strip row 2.
                tileImageIndex = new byte[count = tileData.length];
                for (int tile = 0; tile < count; tile++) {
                    tileImageIndex[tile] = (byte) (tile / tilesPerRow);
                }
            }

            closeResource();
        }
        return true;
    }

    /**
     * Returns the attribute byte at pixel (x, y) for a cell index, or -1 for an index outside 0 to
     * tileCount * 64 - 1; attributes are loaded on first use. The one-entry cache is keyed only by
     * index, so a second call with the same index returns the first result whatever x and y are.
     */
    public static final int getTileAttribute(int index, int x, int y) {
        if (index == cachedTileIndex) {
            return cachedTileValue;
        }

        if (index >= 0 && index < tileCount << 6) {
            if (tileAttributes == null) {
                loadTiles(curLevel, 0);
            }

            cachedTileIndex = index;

            // Example with tileColumns 64: x 19 and y 10 give column 2, row 1 and sub-position (3,
            // 2), so cell 1 * 8 + 2 + 10 = 20 and byte tileIndices[20] * 64 + 19 of
            // tileAttributes.
            int column = x >> 3;
            int row = y >> 3;
            int subX = x & 7;
            int subY = y & 7;

            int cell = row * (tileColumns >> 3) + column + tileOffset;

            cachedTileValue = tileAttributes[((tileIndices[cell] & 0xFF) << 6) + (subY << 3) + subX];

            return cachedTileValue;
        }

        return -1;
    }

    /**
     * Draws one actor's current frame into currentGraphics and records how it was clipped. An
     * empty slot or a killed actor is left alone, an actor without a sprite is just marked as
     * fully drawn, and errors are swallowed.
     */
    public static final void drawActor(int index) {
        short[] actor = actors[index];
        Graphics graphics = currentGraphics;
        if (actor != null && actor[60] == -1) {
            if (actor[8] >= 0) {
                try {
                    // Actors on another layer are skipped without touching their draw state.
                    if (actor[3] != team) {
                        return;
                    }

                    // States 4 and up draw with the player's sprite.
                    short sprite = actor[37] < 4 ? actor[8] : playerState[8];

                    // A negative stored frame f means frame -f - 1, so -1 maps to 0 and -3 to 2.
                    int frame = actor[21];
                    if (frame < 0) {
                        frame = -frame - 1;
                    }

                    if (frame < 0) {
                        frame = 0;
                    }

                    Image image = imageCache[sprite];
                    if (image == null) {
                        ensureImageLoaded(sprite);

                        image = imageCache[sprite];
                        if (image == null) {
                            return;
                        }
                    }

                    int anchorX = spriteInfo[sprite][frame << 2] & 0xFF;
                    int anchorY = spriteInfo[sprite][(frame << 2) + 1] & 0xFF;
                    int width = actor[9] >> 1;

                    int height = actor[10] >> 1;
                    // Actor coordinates are halved to pixels and offset by the camera; the box is
                    // centred on the actor and the image is shifted by the frame's anchor.
                    int x = (actor[4] >> 1) - cameraX - (width >> 1);
                    int y = (actor[5] >> 1) - cameraY - (height >> 1);
                    short state = actor[37];

                    // A dying actor in these states is drawn only as tall as actor[14] allows,
                    // which runBehaviour's 1001 branch shortens each step, so the sprite is
                    // clipped shorter as it sinks.
                    if (actor[38] == 1001 && (state == 0 || state == 1 || state == 2 || state == 8)) {
                        height = actor[14] >> 1;
                    }

                    intersectClip(graphics, x, y, width, height);
                    graphics.drawImage(image, x - anchorX, y - anchorY, anchorFlags);

                    // -2 when the clip covered the whole box, -3 when part was cut off.
                    actorDrawStates[index] = graphics.getClipWidth() >= width && graphics.getClipHeight() >= height ? -2L : -3L;

                    // Clears the queued-for-redraw bit so markActorDirty may queue the actor
                    // again.
                    actorFlags[index] &= ~2;
                    setClipRect(graphics, 0, 0, viewWidth, viewHeight);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            actorDrawStates[index] = -2L;
        }
    }

    public static final void markActorDirty(int index, int x, int y, int width, int height) {
        // Only actors that drawActor has drawn (state -2 or -3) are marked. A slot already
        // holding a rectangle, or never drawn, is left unchanged.
        if (actorDrawStates[index] <= -2L) {
            // Worked example with tileSize 8, x 100, y 60, width 20 and height 16: left 90, top
            // 52, spans 16 and 8, corner (40, 24); both growth tests pass, giving spans 24 and 16,
            // and the packed fields are 5, 3, 3 and 2.
            int round = tileSize - 1;

            int left = x - (width >> 1);
            int top = y - (height >> 1);

            // Half the size, in pixels, rounded up to a multiple of 8 by adding tileSize - 1 and
            // masking; + binds tighter than &.
            int spanX = (width >> 1) + round & ~7;
            int spanY = (height >> 1) + round & ~7;

            // The top-left corner in pixels, snapped down to a multiple of 8.
            int tileX = left >> 1 & ~7;
            int tileY = top >> 1 & ~7;

            if (left > tileX && left + width > tileX + spanX) {
                spanX += tileSize;
            }

            if (top > tileY && top + height > tileY + spanY) {
                spanY += tileSize;
            }

            // dirty rectangle in tiles, packed as four 16-bit fields
            long packed = tileX >> 3 & 0xFFFF;
            packed = (packed << 16) + (tileY >> 3 & 0xFFFF);
            packed = (packed << 16) + (spanX >> 3 & 0xFFFF);
            packed = (packed << 16) + (spanY >> 3 & 0xFFFF);
            actorDrawStates[index] = packed;

            // Bit 2 keeps the actor from appearing twice in pendingRedraw until drawActor clears
            // it.
            if ((actorFlags[index] & 2) == 0) {
                actorFlags[index] |= 2;

                if (pendingRedraw.length <= updateCount) {
                    pendingRedraw = (int[]) resizeArray(pendingRedraw, updateCount + 10);
                }

                pendingRedraw[updateCount++] = index;
            }

        }
    }

    /**
     * Redraws a block of map cells with its top-left at (screenX, screenY) and marks every active
     * actor overlapping that block as dirty, so actors get redrawn over the new background; the
     * clip is reset to the full view afterwards.
     */
    public static final void drawTileMap(Graphics graphics, int startColumn, int startRow, int columns,
        int rows, int screenX, int screenY) {
        graphics.setColor(0);
        byte[] imageRows = tileImageIndex;
        switch (renderMode) {
            case 0:
                graphics.fillRect(screenX, screenY, columns * tileSize, rows * tileSize);

                for (int row = startRow; row < startRow + rows; row++) {
                    // cell walks the map row by row, one step per column.
                    int cell = tileColumns * row + startColumn;
                    int drawY = screenY + (row - startRow << 3);
                    int drawX = screenX;
                    int clipTop = 0;
                    // A negative draw position becomes the clip origin, so a partly off-screen
                    // tile still draws its visible part.
                    if (0 > drawY) {
                        clipTop = drawY;
                    }

                    int column = startColumn;
                    while (column < startColumn + columns) {
                        int clipLeft = 0;
                        if (0 > drawX) {
                            clipLeft = drawX;
                        }

                        if (column >= 0 && column < tileColumns && row >= 0
                            && row < tileRows) {
                            int tile = getTileAttribute(cell, column, row);

                            if (tile >= 0) {
                                byte imageRow = imageRows[tile];
                                // Position of the tile within its strip in pixels: with 16 tiles
                                // per row, tile 37 sits in row 2 at x (37 - 32) * 8 = 40, and the
                                // strip is drawn 40 pixels to the left.
                                int offsetX = tile - imageRow * tilesPerRow << 3;

                                setClipRegion(graphics, clipLeft, clipTop, viewWidth - clipLeft,
                                    viewHeight - clipTop);
                                intersectClip(graphics, drawX, drawY, tileSize, tileSize);

                                graphics.drawImage(tileImages[imageRow], drawX - offsetX, drawY,
                                    anchorFlags);
                            }

                        }
                        column++;
                        drawX += tileSize;
                        cell++;
                    }
                }
                break;
            case 1:
            case 2:
                graphics.setColor(fillColor);
                graphics.fillRect(screenX, screenY, columns * tileSize, rows * tileSize);
                break;
            default:
                break;
        }

        // The redrawn block converted back to actor half-pixel units for the overlap test.
        int areaX = cameraX + screenX << 1;
        int areaY = cameraY + screenY << 1;
        int areaWidth = columns * tileSize << 1;
        int areaHeight = rows * tileSize << 1;
        int count = activeCount;
        for (int k = 0; k < count; k++) {
            short[] actor = actors[activeActors[k]];
            short x = actor[4];

            short y = actor[5];

            short width = actor[9];

            short height = actor[10];

            // Actors without a sprite (field 8 is -1) are never marked.
            if (actor[8] != -1 && rectsOverlap(areaX, areaY, areaWidth, areaHeight,
                x - (width >> 1), y - (height >> 1), width, height)) {
                markActorDirty(activeActors[k], x, y, width, height);
            }
        }

        setClipRect(graphics, 0, 0, viewWidth, viewHeight);
    }

    // A negative elapsed time only advances animations without running AI or triggers.
    public static final void updateActors(int elapsed) {
        // Visits every slot with currentActor as the loop counter, so handlers and helpers see the
        // actor being processed. Each live actor has its visible-list entry updated, runs timers,
        // triggers and behaviour unless only animating, advances its animation, and marks its old
        // area dirty if anything visual changed; finally the visible list is rebuilt or re-sorted.
        short[][] all = actors;
        byte[] bits = actorFlags;
        short[] visible = activeActors;
        long[] drawStates = actorDrawStates;
        boolean animateOnly = elapsed < 0;
        if (animateOnly) {
            elapsed = -elapsed;
        }

        int total = actors.length;
        currentActor = 0;
        while (currentActor < total) {
            int index = currentActor;

            // Empty slots lose their visible bit and go back to the not-drawn state.
            if (canvas.isActorRemoved(index, true)) {
                bits[index] &= ~1;

                drawStates[index] = -1L;

            } else {
                // Slot 235 tells any script run for this actor which actor it is.
                variables[235] = (short) index;
                // When removeIfKilled returns true, the actor died and was removed during this
                // tick, so nothing else is done for it.
                if (animateOnly || !removeIfKilled(index)) {
                    short[] actor = all[index];
                    // On screen means the same layer as team and a box, from half the drawn size,
                    // that overlaps the view.
                    boolean onScreen = actor[3] == team && actor[4] + (actor[9] >> 1) >> 1 > cameraX
                        && actor[4] - (actor[9] >> 1) >> 1 < cameraX + viewWidth && actor[5] + (actor[10] >> 1) >> 1 > cameraY
                        && actor[5] - (actor[10] >> 1) >> 1 < cameraY + viewHeight;

                    boolean wasVisible = (bits[index] & 1) != 0;

                    if (onScreen) {
                        // Newly visible actors are appended; actors leaving the screen only lose
                        // bit 1 here, and the check at the end rebuilds the list.
                        if (!wasVisible) {
                            visible = activeActors;

                            if (activeCount >= visible.length) {
                                visible = activeActors = (short[]) resizeArray(visible, activeCount + 5);
                            }

                            visible[activeCount++] = (short) index;

                            bits[index] |= 1;
                        }
                    } else {
                        bits[index] &= ~1;
                    }

                    // Visual fields are copied so that the end of the update can detect a change
                    // and mark the old area dirty.
                    short oldLayer = actor[3];
                    short oldX = actor[4];
                    short oldY = actor[5];
                    short oldWidth = actor[9];
                    short oldHeight = actor[10];
                    short oldFrame = actor[21];
                    short oldSprite = actor[38] != 1001 ? actor[8] : playerState[8];

                    if (!animateOnly) {
                        if (actor[38] != 1001) {
                            // One-shot timer: field 55 counts down by elapsed / 10, and when it
                            // goes negative event 54 runs once and field 54 becomes -1. With
                            // elapsed 50 the count drops 5 per tick, so 3000 lasts about 600
                            // ticks.
                            if (actor[54] != -1) {
                                actor[55] -= elapsed / 10;

                                if (actor[55] < 0) {
                                    runActorEvent(index, 54, true, -1);
                                }
                            }

                            // Contact trigger: actors of the groups in mask actor[46] inside the
                            // collision box plus 2 fire event 45 each time cooldown 48 runs out,
                            // and the cooldown then gains period 47. With no one in contact the
                            // cooldown resets to 0, so the next contact fires at once. An actor
                            // with field 63 set and field 51 equal to 1 also uses this trigger and
                            // runs applyItemEffect first.
                            if (actor[45] != -1 || actor[51] == 1 && actor[63] != -1) {
                                short layer = actor[3];
                                int width = actor[6] + 2;
                                int height = actor[7] + 2;
                                int left = actor[4] - (width >> 1);
                                int top = actor[5] - (height >> 1);
                                nearbyActors = findActorsInRect(layer, left, top, left + width, top + height, actor[46], false, -1, -1, true);

                                if (nearbyActors.length > 0) {
                                    actor[48] -= elapsed;
                                    if (actor[48] < 0) {
                                        if (actor[63] != -1) {
                                            applyItemEffect(index);
                                        }

                                        runActorEvent(index, 45, false, nearbyActors[0]);

                                        actor[48] += actor[47];
                                    }

                                } else {
                                    actor[48] = 0;
                                }
                            }

                            // Range trigger, also taken by actors with field 63 set and field 51
                            // not 1: range = actor[51] * 2. A negative range gives a square of
                            // side -range * 8 centred on the actor; a positive one gives a square
                            // of side range * 8 + 2 placed ahead of the actor in direction 17, and
                            // direction 3 leaves the square extending right and down from the box
                            // corner.
                            if (actor[49] != -1 || actor[51] != 1 && actor[63] != -1) {
                                int left = actor[4] - (actor[6] >> 1);
                                int top = actor[5] - (actor[7] >> 1);
                                int range = actor[51] << 1;
                                int size;

                                if (range < 0) {
                                    size = -range << 3;
                                    int half = size >> 1;

                                    left -= half - (actor[6] >> 1);

                                    top -= half - (actor[7] >> 1);
                                } else {
                                    // Example with actor[51] 1 and tileSize 8: side 8, size 18,
                                    // reach 10; facing 0, the square starts 8 left of and 10 above
                                    // the box corner.
                                    int side = range >> 1 << 3;

                                    size = (range << 3) + 2;
                                    int reach = size - tileSize;

                                    switch (actor[17]) {
                                        case 0:
                                            left -= side;
                                            top -= reach;
                                            break;
                                        case 1:
                                            top -= reach;
                                            break;
                                        case 2:
                                            top -= side;
                                            break;
                                        case 4:
                                            left -= side;
                                            break;
                                        case 5:
                                            left -= reach;
                                            break;
                                        case 6:
                                            left -= reach;
                                            top -= side;
                                            break;
                                        case 7:
                                            left -= reach;
                                            top -= reach;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Hits fire event 49 with the same cooldown scheme as the contact
                                // trigger, using fields 53 and 52.
                                short mask = actor[50];

                                nearbyActors = findActorsInRect(actor[3], left - 1, top - 1, left + size, top + size, mask, false, -1, -1, true);

                                if (nearbyActors.length > 0) {
                                    actor[53] -= elapsed;
                                    if (actor[53] < 0) {
                                        if (actor[63] != -1) {
                                            applyItemEffect(index);
                                        }

                                        runActorEvent(index, 49, false, nearbyActors[0]);

                                        actor[53] += actor[52];
                                    }

                                } else {
                                    actor[53] = 0;
                                }
                            }
                        }

                        // Thinking actors have an event 42 handler or a behaviour.
                        if (actor[42] != -1 || actor[38] != -1) {
                            short targetX = actor[12];
                            short targetY = actor[13];
                            // A target with either coordinate positive, or with both at -1, means
                            // normal thinking; other values are negated positions left by
                            // applyHit's knockback, and the actor is placed there at once.
                            if (targetX > 0 || targetY > 0 || targetX == -1 && targetY == -1) {
                                // off-screen actors think at a sixteenth of the rate
                                int step = onScreen ? elapsed : elapsed >> 4;
                                // Off-screen actors count down a sixteenth of the elapsed time.
                                if (actor[44] >= 0) {
                                    actor[44] -= step;
                                }

                                // At most three catch-up runs per tick; with period 100 and a
                                // count of -250, the three runs leave it at 50.
                                int tries = 3;
                                while (actor[44] < 0) {
                                    if (tries-- <= 0) {
                                        break;
                                    }

                                    if (actor[42] != -1) {
                                        runActorEvent(index, 42, false, -1);
                                    }

                                    if (actor[38] != -1) {
                                        runBehaviour(index);

                                        if (actor[56] != -1 && actor[4] == actor[12] && actor[5] == actor[13]) {
                                            runActorEvent(index, 56, false, -1);
                                        }

                                        // If the player changed layer during its behaviour, the
                                        // rest of this tick is abandoned, including the list
                                        // rebuild.
                                        if (index == playerActor && actor[3] != oldLayer) {
                                            return;
                                        }
                                    }

                                    actor[44] += actor[43];
                                }
                            } else {
                                actor[4] = actor[12] = (short) -targetX;

                                actor[5] = actor[13] = (short) -targetY;
                            }
                        }
                    }

                    if (actor[8] != -1) {
                        boolean advance = true;
                        // The 10000 marker from setActorField skips one countdown.
                        if (actor[20] > 10000) {
                            actor[20] -= 10000;

                            advance = false;
                        }

                        if (advance) {
                            actor[20] -= elapsed;

                            if (actor[20] < 0) {
                                try {
                                    short sequence = actor[18];
                                    short sprite;
                                    short state;
                                    // Dying actors (behaviour 1001) animate with the player's
                                    // sprite in state 4.
                                    if (actor[38] != 1001) {
                                        sprite = actor[8];
                                        state = actor[37];
                                    } else {
                                        sprite = playerState[8];
                                        state = 4;
                                    }

                                    // Refreshes the sprite's last-used time for the eviction scan,
                                    // or loads it when missing; the player's sprite gets
                                    // System.currentTimeMillis() instead of frameTime.
                                    if (imageCache[sprite] == null) {
                                        ensureImageLoaded(sprite);
                                    } else {
                                        imageLastUsed[sprite] = frameTime;

                                        if (index == playerActor) {
                                            imageLastUsed[sprite] = System.currentTimeMillis();
                                        }
                                    }

                                    byte[][][] sets;
                                    byte[] frames;
                                    if ((sets = animations[sprite]).length > state && sets[state].length > sequence
                                        && (frames = sets[state][sequence]).length > 0) {
                                        boolean skipping = true;
                                        while (skipping) {
                                            // Field 19 holds the step, and step s reads the pair
                                            // at bytes 2s and 2s + 1. Past the last pair, a normal
                                            // update wraps to 0 and fires event 57, while an
                                            // animate-only update wraps state 1 and holds other
                                            // states on their last frame.
                                            if (++actor[19] << 1 >= frames.length) {
                                                if (!animateOnly) {
                                                    actor[19] = 0;

                                                    if (actor[57] != -1 && !animateOnly) {
                                                        runActorEvent(index, 57, false, -1);
                                                    }

                                                    // The end of a dying animation decides what happens
                                                    // to the actor.
                                                    if (actor[38] == 1001) {
                                                        // Kinds with bit 4 or 8 whose field 34 isn't 1000,
                                                        // facing 4 to 7 while flag 2000 is set, turn into a
                                                        // kind-2 actor in state 8 with a 3000-count timer
                                                        // instead of dying, and template 261 is spawned at
                                                        // one of the view's four corners.
                                                        if ((actor[2] & 0xC) != 0) {
                                                            if (actor[38] != 1003 && actor[34] != 1000
                                                                && actor[17] >= 4 && isFlagSet(2000)) {
                                                                setActorField(index, 37, 8);

                                                                setActorProperty(index, 62, 8);

                                                                setActorProperty(index, 2, 2);

                                                                actor[38] = -1;
                                                                actor[63] = -1;
                                                                actor[41] = 1;
                                                                actor[54] = 13;
                                                                actor[55] = 3000;

                                                                short spawned = spawnActor(261, team,
                                                                    cameraX + randomInt(2) * viewWidth << 1,
                                                                    cameraY + randomInt(2) * viewHeight << 1);
                                                                if (spawned >= 0) {
                                                                    short[] other = actors[spawned];
                                                                    other[54] = 13;

                                                                    other[55] = 3000;
                                                                }
                                                            } else {
                                                                // Otherwise the killer recorded in field 12 moves to
                                                                // field 60, with 1001 becoming 1000, and
                                                                // removeIfKilled removes the actor on its next
                                                                // visit.
                                                                short killer = actor[12];
                                                                if (killer == 1001) {
                                                                    killer--;
                                                                }

                                                                actor[60] = killer;
                                                            }
                                                        } else {
                                                            // Kinds without bits 4 and 8 get killer 1000.
                                                            actor[60] = 1000;
                                                        }
                                                    }
                                                } else if (actor[37] != 1) {
                                                    actor[19]--;
                                                } else {
                                                    actor[19] = 0;
                                                }

                                                // A pending change in field 62 is applied once the
                                                // animation ends: values of 1000 and up become the
                                                // behaviour, smaller ones the state.
                                                if (actor[62] != -1) {
                                                    if (actor[62] >= 1000) {
                                                        actor[38] = actor[62];
                                                    } else {
                                                        setActorField(index, 37, actor[62]);
                                                    }

                                                    actor[62] = -1;
                                                }
                                            }

                                            // Keeps stepping while updateActorFrame reports no
                                            // loaded image; once a frame shows, its duration byte
                                            // times 8 becomes the timer, so byte 12 gives 96.
                                            int position = actor[19] << 1;
                                            skipping = !updateActorFrame(index);
                                            if (!skipping) {
                                                actor[20] = (short) ((frames[position + 1] & 0xFF) << 3);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    // Only on-screen actors whose old sprite was valid mark their previous area
                    // dirty.
                    if (onScreen && (oldLayer != actor[3] || oldX != actor[4] || oldY != actor[5]
                        || oldWidth != actor[9] || oldHeight != actor[10] || oldFrame != actor[21]
                        || oldSprite != (actor[38] != 1001 ? actor[8] : playerState[8])) && oldSprite != -1) {
                        markActorDirty(index, oldX, oldY, oldWidth, oldHeight);
                    }
                }
            }
            currentActor++;
        }

        // A listed actor whose flag byte is 0 triggers a full rebuild of the list; otherwise the
        // list is only re-sorted.
        int count = activeCount;
        for (int k = 0; k < count; k++) {
            short id = activeActors[k];

            if (actorFlags[id] == 0) {
                rebuildActiveList(false);

                return;
            }
        }
        sortActiveActors();
    }

    /**
     * Completes the removal of an actor whose field 60 names a killer and returns true; a live
     * actor, a negative index or an empty slot returns false. The death handler in field 59 runs
     * first and may set field 60 back to -1, which keeps the actor.
     */
    public static final boolean removeIfKilled(int index) {
        if (index < 0) {
            return false;
        }

        short[] actor = actors[index];
        if (actor == null) {
            return false;
        }

        short killer = actor[60];
        if (killer != -1) {
            // A killed item still held in the inventory is taken out as consumed.
            removeFromInventory(index, true);

            if (actor[59] != -1) {
                runActorEvent(index, 59, false, -1);
            }
            if (actor[2] == 16 && actor[60] == playerActor) {
                queueNotice(index);
            }
            if (actor[60] != -1) {
                // Loot drops here when the player made the kill; applyHit's living-kill path drops
                // loot itself and records 1001 instead.
                if (index != playerActor && killer == playerActor) {
                    dropLoot(index);
                }

                // The actor's last box is marked dirty so that the area is repainted without it.
                markActorDirty(index, actor[4], actor[5], actor[9], actor[10]);

                actorFlags[index] = 0;
                removeActor(index);

                return true;
            }
        }
        return false;
    }

    /**
     * Rewards the player for a kill: experience equal to the victim's maximum health in field 23,
     * a kill count in playerState[64] and a notice, then a weapon roll or fixed drop, and a potion
     * roll when flag 1999 is set.
     */
    public static final void dropLoot(int index) {
        short[] victim = actors[index];
        addExperience(victim[23]);
        playerState[64]++;
        queueNotice(-2);

        boolean strong = victim[32] > 0;

        boolean bonusLocked = !isFlagSet(1999);

        short fixedDrop = victim[61];
        if (fixedDrop < 0) {
            // The roll lies in 0 to 99. Walking down while the roll is below each threshold and
            // then stepping back gives item 283 for 0 to 30, 285 for 31 to 33, 281 for 34 to 49
            // and nothing for 50 to 99; a roll of 32 stops at tier 0 and steps back to tier 1.
            int tier = weaponThresholds.length - 1;
            int roll = randomInt(weaponThresholds[tier] << 1);

            if (roll < weaponThresholds[tier]) {
                for (; tier >= 0 && roll < weaponThresholds[tier]; tier--) {
                }
                tier++;

                int item = weaponIds[tier];
                switch (item) {
                    // 285 becomes 283 while flag 1999 is clear, or when the item in the player's
                    // slot 79 has field 24 of 7 or more.
                    case 285: {
                        if (bonusLocked) {
                            item = 283;
                            break;
                        }
                        short slot = playerState[79];

                        if (slot >= 0 && actors[slot][24] >= 7) {
                            item = 283;
                        }
                        break;
                    }
                    default:
                        break;
                }
                short dropped = moveActor(item, true, true);
                // Dropped items get the one-shot timer that updateActors runs: event 13 after a
                // count of 3000.
                if (item != 286 && dropped >= 0) {
                    actors[dropped][54] = 13;

                    actors[dropped][55] = 3000;
                }
            }
        } else {
            // Field 61 names a fixed drop that replaces the weapon roll.
            moveActor(fixedDrop, true, true);
        }
        if (bonusLocked) {
            return;
        }

        boolean boxed = false;
        int tier = potionThresholds.length - 1;
        // Strong victims, with field 32 above 0, roll in 0 to 49 instead of 0 to 99; a roll below
        // 10 drops 277 for 0 and 1, 278 for 2 and 3, 276 for 4 and 5, 275 for 6 and 7, and 274 for
        // 8 and 9.
        int roll = randomInt(potionThresholds[tier] * (strong ? 5 : 10));

        if (roll < potionThresholds[tier]) {
            for (; tier >= 0 && roll < potionThresholds[tier]; tier--) {
            }
            tier++;

            int item = potionIds[tier];

            int quality = randomInt(100);

            short dropped = moveActor(item, true, true);

            short[] drop = actors[dropped];
            int bonus = 0;
            if (dropped < 0) {
                return;
            }

            // Quality 60 to 89 adds one to field 35 and sets field 25 to one more than its value
            // when the player's matching equipment slot 77 + field 33 is filled, else to 0;
            // quality 90 and up adds another point and level and boxes the item.
            if (quality >= 60) {
                bonus++;

                short slot = drop[33];

                int level = 0;

                if (playerState[77 + slot] >= 0) {
                    level = drop[25] + 1;
                }

                if (quality >= 90) {
                    bonus++;

                    level++;

                    boxed = true;

                    drop[3] = -2;
                }

                drop[25] = (short) level;
                drop[35] += bonus;
            }

            if (boxed) {
                // The box keeps the item in field 61, the field dropLoot reads as a fixed drop,
                // and gets the same event-13 timer, while the item itself was moved to layer -2.
                short container = moveActor(288, true, true);
                short[] box = actors[container];
                box[54] = 13;

                box[55] = 3000;

                box[61] = dropped;
                return;
            }

            drop[54] = 13;
            drop[55] = 3000;
        }
    }

    /**
     * Recomputes field 21 and the drawn size in fields 9 and 10 from the current animation step,
     * doubling sprite sizes into actor units, so a 12-pixel frame gives 24. Returns true only when
     * the sprite's image is cached, which updateActors uses to keep stepping until it is.
     */
    public static final boolean updateActorFrame(int index) {
        short[] actor = actors[index];
        if (actor[8] == -1) {
            return false;
        }

        short sequence = actor[18];

        short state = actor[37];
        short sprite;
        if (state >= 4) {
            sprite = playerState[8];

        } else {
            sprite = actor[8];
        }
        if (sprite != -1 && animations[sprite].length > state) {
            byte[][] sequences = animations[sprite][state];
            if (sequence >= sequences.length) {
                return false;
            }

            byte[] frames = sequences[sequence];
            int position = actor[19] <= 0 ? 0 : actor[19] << 1;
            int frame = frames[position] < 0 ? -frames[position] - 1 : frames[position];

            actor[21] = frames[position];

            actor[9] = (short) (spriteInfo[sprite][(frame << 2) + 2] << 1);

            actor[10] = (short) (spriteInfo[sprite][(frame << 2) + 3] << 1);

            if (imageCache != null && imageCache[sprite] != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Changes the sprite (8), sequence (18) or state (37) and restarts the animation; setting the
     * value the field already holds does nothing, so calling it every tick keeps a running
     * animation going.
     */
    public static final void setActorField(int index, int field, int value) {
        if (actors[index][field] != value) {
            short[] actor = actors[index];
            actor[19] = 0;

            actor[field] = (short) value;

            if (actor[18] == -1) {
                actor[18] = 0;
            }
            // A sprite change re-applies the direction; field 17 is cleared first because
            // setActorDirection returns early when the direction is unchanged.
            if (actor[8] != -1) {
                if (field == 8 && actor[18] != actor[17]) {
                    short direction = actor[17];

                    actor[17] = -1;

                    setActorDirection(index, direction);
                }

                try {
                    short sequence = actor[18];
                    byte[][] sequences = animations[actor[8]][actor[37]];
                    if (sequence < 0 || sequence >= sequences.length) {
                        sequence = 0;
                    }

                    byte[] frames = sequences[sequence];

                    // the 10000 offset makes the next update skip one frame countdown
                    if (updateActorFrame(index)) {
                        actor[20] = (short) (((frames[1] & 0xFF) << 3) + 10000);
                    } else {
                        actor[20] = 0;
                    }
                    return;
                } catch (Exception e) {

                    actor[20] = 0;
                    return;
                }
            }
        }
    }

    /**
     * Returns tile flags at actor coordinates; every caller here treats bit 0x80 as blocked and
     * the low bits as the tile kind.
     */
    public abstract int getTileFlags(int x, int y);

    /**
     * Tests whether currentActor fits at (x, y). Returns the tile flags when the tile is blocked,
     * 130 when the box leaves the map, 133 when it overlaps another active actor that is solid
     * (field 41 is 0) or when both are kind 16, and 0 when free. Every nonzero result has bit 0x80
     * set.
     */
    public static final int checkCollision(int x, int y) {
        int tileFlags = canvas.getTileFlags(x, y);
        if ((tileFlags & 0x80) != 0) {
            return tileFlags;
        }

        short[] actor = actors[currentActor];
        // The box is the collision size plus 2.
        int width = actor[6] + 2;
        int height = actor[7] + 2;
        int left = (x >> 1) - (width >> 1);
        int top = (y >> 1) - (height >> 1);

        if (left - scrollX >= 0 && left + (width >> 1) - scrollX <= mapWidth
            && top - scrollY >= 0 && top + (height >> 1) - scrollY <= mapHeight) {
            for (int k = 0; k < activeCount; k++) {
                short otherIndex = activeActors[k];

                short[] other = actors[otherIndex];

                if (otherIndex != currentActor && other != null
                    && (other[41] == 0 || other[2] == 16 && actor[2] == 16)
                    && rectsOverlap(left, top, width, height, other[4] - (other[6] >> 1), other[5] - (other[7] >> 1), other[6], other[7])) {

                    return 133;
                }
            }

            return 0;
        }

        return 130;
    }

    /**
     * Creates an actor from template, or moves an existing one below 256, beside currentActor and
     * places it on the first free spot near the source. Without a free spot, templates from 256 up
     * are discarded and -1 is returned unless force is set; otherwise the blocked default spot is
     * kept. The actor joins the visible list and its index is returned.
     */
    public static final short moveActor(int template, boolean force, boolean place) {
        short[] source = actors[currentActor];

        // The player's own template is a special case: with place false it returns to lastXY, and
        // from a kind-64 source it is put one collision width or height beyond the source in the
        // source's direction, with that spot stored in lastPosition.
        if (template == playerActor) {
            if (!place) {
                playerState[4] = (short) lastXY[0];
                playerState[5] = (short) lastXY[1];

                return (short) playerActor;
            }
            if (source[2] == 64) {
                playerState[4] = source[4];

                playerState[5] = source[5];

                setActorDirection(playerActor, source[17]);
                switch (source[17]) {
                    case 0:
                        playerState[5] -= playerState[7];

                        break;
                    case 2:
                        playerState[4] += playerState[6];

                        break;
                    case 4:
                        playerState[5] += playerState[7];

                        break;
                    case 6:
                        playerState[4] -= playerState[6];

                        break;
                    default:
                        break;
                }

                lastPosition[0] = playerState[4];

                lastPosition[1] = playerState[5];

                lastPosition[2] = playerState[17];

                return (short) playerActor;
            }
        }
        short spawned = spawnActor(template, source[3], source[4], source[5]);

        // Field 39 records the actor that created it.
        if (template != playerActor) {
            actors[spawned][39] = (short) currentActor;
        }
        // Kinds 4, 256 and 1 face the source's current sequence when their sprite has an animation
        // for it.
        boolean directional = actors[spawned][2] == 4 || actors[spawned][2] == 256 || actors[spawned][2] == 1;

        try {
            if (directional
                && animations[actors[spawned][8]][actors[spawned][37]].length > source[18]) {
                actors[spawned][17] = -1;

                setActorDirection(spawned, source[18]);
            }
        } catch (Exception e) {
        }
        updateActorFrame(spawned);

        short originX = source[4];

        short originY = source[5];

        int x = originX;
        int y = originY;
        short direction = source[18];

        // Default spot: half the combined collision sizes plus 3 (plus 2 downward) away in the
        // source's sequence direction, used only when the source is solid.
        int gapX = source[6] + actors[spawned][6] >> 1;

        int gapY = source[7] + actors[spawned][7] >> 1;

        // Sources with behaviour 3 or kind 512 place on an 8-pixel grid with a fixed gap of
        // tileSize - 2.
        if (source[38] == 3 || source[2] == 512) {
            gapX = gapY = tileSize - 2;

            x = originX &= ~7;

            y = originY &= ~7;
        }
        if (source[41] == 0) {
            switch (direction) {
                case 0:
                    y -= gapY + 3;

                    break;
                case 2:
                    x += gapX + 3;

                    break;
                case 4:
                    y += gapY + 2;

                    break;
                case 6:
                    x -= gapX + 3;

                    break;
                default:
                    break;
            }

        }
        int defaultX = x;
        int defaultY = y;
        int previousActor = currentActor;
        boolean found = false;
        // checkCollision tests currentActor, so it is switched to the new actor during the search
        // and restored afterwards.
        currentActor = spawned;
        short[] placed = actors[spawned];
        int[] order = new int[] { 2, 1, 3, 0, 4 };
        if (checkCollision(x, y) == 0) {
            found = true;
        } else if (placed[2] != 256) {
            // search rings around the origin for a free spot
            search: for (int ring = 1; ring <= 3; ring++) {
                // Kind 256 skips this search. Each ring tries 8 segments, each running from the
                // point one direction before direction + turn to the point one direction after, at
                // 5 points in the order 2, 1, 3, 0, 4 quarters. With direction 2, gaps of 10 and
                // ring 1, the first segment runs from (ox + 8, oy - 8) to (ox + 8, oy + 8), and
                // its midpoint (ox + 8, oy) is tried first.
                for (int turn = 0; turn < 8; turn++) {
                    int fromDirection = (direction + turn + 7) % 8;

                    int toDirection = (direction + turn + 1) % 8;

                    int distanceX = ((gapX >> 1) + 3) * ring;

                    int distanceY = ((gapY >> 1) + 3) * ring;

                    int fromX = originX + directionDeltas[fromDirection << 1] * distanceX;

                    int toX = originX + directionDeltas[toDirection << 1] * distanceX;

                    int fromY = originY + directionDeltas[(fromDirection << 1) + 1] * distanceY;

                    int toY = originY + directionDeltas[(toDirection << 1) + 1] * distanceY;

                    for (int step = 0; step < order.length; step++) {
                        x = fromX + order[step] * (toX - fromX >> 2);

                        y = fromY + order[step] * (toY - fromY >> 2);

                        if (checkCollision(x, y) == 0) {
                            found = true;

                            break search;
                        }
                    }
                }
            }
        }
        currentActor = previousActor;
        if (!found && template >= 256 && !force) {
            removeActor(spawned);

            return -1;
        }
        if (!found) {
            x = defaultX;
            y = defaultY;
        }

        actors[spawned][4] = (short) x;

        actors[spawned][5] = (short) y;

        // The actor joins the visible list without an on-screen test.
        int length = activeActors.length;
        if (length <= activeCount) {
            activeActors = (short[]) resizeArray(activeActors, length + 5);
        }

        activeActors[activeCount++] = spawned;
        actorFlags[spawned] |= 1;

        return spawned;
    }

    /**
     * Central field setter for scripts and templates: it applies side effects for some fields,
     * then marks the old area dirty if anything visual changed. An index of -1, past the table or
     * on an empty slot is ignored.
     */
    public static final void setActorProperty(int index, int field, int value) {
        if (index != -1 && index < actors.length && actors[index] != null) {
            short newValue = (short) value;

            short[] actor = actors[index];
            short oldLayer = actor[3];

            short oldX = actor[4];

            short oldY = actor[5];

            short oldWidth = actor[9];

            short oldHeight = actor[10];

            short oldFrame = actor[21];

            short oldSprite = actor[38] != 1001 ? actor[8] : playerState[8];

            switch (field) {
                case 2:
                    // Field 2 is the group key, so the actor moves between groups; removal runs
                    // before the field changes because removeFromGroup finds the group by the old
                    // value.
                    if (newValue != actor[field]) {
                        if (actor[field] != -1) {
                            removeFromGroup(index);
                        }

                        actor[field] = newValue;

                        addActorToGroup(index, newValue);
                    }
                    break;
                // Field 3 is the layer, with -1 meaning held in the inventory. Leaving -1 drops
                // the item next to the player first; going to -1 stores it through addToInventory,
                // which sets the layer itself and leaves it unchanged when the inventory is full.
                case 3: {
                    short previous = actor[field];
                    if (actor[field] == -1 && newValue != -1) {
                        removeFromInventory(index, false);
                    } else if (previous != -1 && newValue == -1) {
                        addToInventory(index);

                        break;
                    }

                    actor[field] = newValue;
                    break;
                }
                // Script sizes are in pixels; collision and drawn size are both stored doubled, so
                // 8 becomes 16.
                case 6:
                    actor[field] = actor[9] = (short) (newValue << 1);
                    break;
                case 7:
                    actor[field] = actor[10] = (short) (newValue << 1);
                    break;
                case 8:
                case 18:
                case 37:
                    setActorField(index, field, newValue);
                    break;
                case 17:
                    setActorDirection(index, newValue);
                    break;
                // Health is clamped to the maximum in field 23 when that maximum is 0 or more.
                case 26: {
                    short maximum = actor[23];
                    if (maximum >= 0) {
                        newValue = (short) Math.min(newValue, maximum);
                    }

                    actor[field] = newValue;
                    break;
                }
                // Behaviour 1001 starts dying: the animation restarts, field 43 takes the player's
                // period, field 13 marks the end of the sink one drawn height lower, field 14
                // holds the visible height, and 1000 is recorded as the killer.
                case 38:
                    if (newValue == 1001) {
                        actor[20] = 0;

                        actor[21] = 0;

                        actor[19] = -1;

                        actor[43] = playerState[43];

                        actor[13] = (short) (actor[5] + actor[10]);

                        actor[14] = actor[10];

                        actor[12] = 1000;
                    }

                    actor[field] = newValue;
                    break;
                default:
                    actor[field] = newValue;
                    break;
            }

            if (oldLayer != actor[3] || oldX != actor[4] || oldY != actor[5] || oldWidth != actor[9]
                || oldHeight != actor[10] || oldFrame != actor[21]
                || oldSprite != (actor[38] != 1001 ? actor[8] : playerState[8])) {
                markActorDirty(index, oldX, oldY, oldWidth, oldHeight);
            }
        }
    }

    /**
     * Sets field 17 and picks the matching animation sequence. Kinds with bit 4 or 8, except
     * behaviour 1003, ignore the requested direction and face the player: 6 when right of the
     * player, else 2.
     */
    public static final void setActorDirection(int index, int direction) {
        short[] actor = actors[index];

        if ((actor[2] & 0x0C) != 0 && actor[38] != 1003) {
            direction = actor[4] > playerState[4] ? 6 : 2;
        }

        if (actor[17] == direction) {
            return;
        }

        actor[17] = (short) direction;

        short sprite = actor[8];

        short state = actor[37];
        if (state < 0) {
            return;
        }

        byte[][] sequences;

        if (sprite != -1 && animations[sprite] != null
            && animations[sprite].length > state) {
            sequences = animations[sprite][state];
        } else {
            sequences = null;
        }
        // diagonal directions fall back to a horizontal sequence when none exists
        if ((direction & 1) == 1
            && (sequences == null || sequences.length <= direction || sequences[direction] == null || sequences[direction].length == 0)) {

            // Directions 5 and 7 fall back to sequence 6, directions 1 and 3 to sequence 2.
            setActorField(index, 18, direction != 7 && direction != 5 ? 2 : 6);
            return;
        }
        setActorField(index, 18, direction);
    }

    /**
     * Collects actors on layer whose collision box touches the rectangle from (left, top) to
     * (right, bottom), edges included. Only groups sharing a bit with groupMask are scanned; -1
     * scans all groups and also excludes currentActor. With field not -1, match true keeps actors
     * whose field equals value and match false keeps those whose field differs. findAll false
     * returns at the first hit, and the result is trimmed to its length.
     */
    public static final int[] findActorsInRect(int layer, int left, int top, int right,
        int bottom, int groupMask, boolean findAll, int field, int value, boolean match) {

        int[] found = new int[20];

        int count = 0;
        int groups = groupKeys.length;
        for (int group = 0; group < groups; group++) {
            if ((groupMask == -1 || (groupKeys[group] & groupMask) != 0) && groupMembers[group] != null) {
                short[] members = groupMembers[group];
                int memberCount = members.length;

                for (int member = 0; member < memberCount; member++) {
                    int id = members[member] & 0xFFFF;
                    short[] actor = actors[id];
                    short kind = actor[2];

                    // Skips removed, dying (1001) and killed actors, kinds with bit 4 or 8 whose
                    // health is negative, and actors whose field 25 is 100 or more.
                    if (!canvas.isActorRemoved(id, false) && actor[38] != 1001 && actor[60] == -1
                        && ((kind & 0x0C) == 0 || actor[26] >= 0) && actor[25] < 100
                        && (groupMask != -1 || id != currentActor)) {
                        short actorLayer = actor[3];
                        short width = actor[6];
                        short height = actor[7];
                        int actorLeft = actor[4] - (width >> 1);
                        int actorTop = actor[5] - (height >> 1);

                        if (layer == actorLayer && left <= actorLeft + width && right >= actorLeft
                            && top <= actorTop + height && bottom >= actorTop
                            && (field == -1 || (actor[field] != value || match) && (actor[field] == value || !match))) {

                            if (count >= found.length) {
                                found = (int[]) resizeArray(found, count + 20);
                            }

                            found[count++] = id;

                            if (!findAll) {
                                return (int[]) resizeArray(found, count);
                            }
                        }
                    }
                }
            }
        }

        return (int[]) resizeArray(found, count);
    }

    /**
     * Rescans every slot to rebuild the visible list from scratch, setting or clearing bit 1 on
     * each actor, then sorts it; with touchImages, each visible sprite is loaded or has its
     * last-used time refreshed.
     */
    public static final void rebuildActiveList(boolean touchImages) {
        byte count = 0;

        short[] visible = new short[actorCount];

        int total = actors.length;
        for (int index = 0; index < total; index++) {
            short[] actor = actors[index];
            if (actor != null && actor.length != 0) {
                short x = actor[4];

                int halfWidth = actor[9] >> 1;

                short y = actor[5];

                int halfHeight = actor[10] >> 1;

                // Actors without a drawn size fall back to their collision size.
                if (halfWidth <= 0 || halfHeight <= 0) {
                    halfWidth = actor[6] >> 1;

                    halfHeight = actor[7] >> 1;
                }

                boolean onScreen = actor[3] == team && x + halfWidth >> 1 > cameraX && x - halfWidth >> 1 < cameraX + viewWidth
                    && y + halfHeight >> 1 > cameraY && y - halfHeight >> 1 < cameraY + viewHeight;

                actorFlags[index] = (byte) (actorFlags[index] & ~1 | (onScreen ? 1 : 0));

                if (onScreen) {
                    visible[count++] = (short) index;
                }
            }
        }
        activeCount = count;

        activeActors = new short[count];

        System.arraycopy(visible, 0, activeActors, 0, activeCount);

        sortActiveActors();
        if (touchImages) {
            for (int k = 0; k < activeCount; k++) {
                short sprite = actors[activeActors[k]][8];
                if (sprite >= 0) {
                    if (imageCache[sprite] == null) {
                        ensureImageLoaded(sprite);

                    } else {
                        imageLastUsed[sprite] = frameTime;
                    }
                }
            }
        }
    }

    // Orders visible actors by their y position so that nearer ones are drawn last.
    public static final void sortActiveActors() {
        // A gnome sort: after a swap the index steps back one place so the moved actor keeps
        // sinking. Actors that aren't solid (field 41 not 0) sort as y -100 and empty slots as
        // 1000, so non-solid actors come first, ahead of solid ones in y order.
        int count = activeCount;
        for (int k = 1; k < count; k++) {
            short[] first = actors[activeActors[k - 1]];
            short[] second = actors[activeActors[k]];

            short firstY = 1000;
            if (first != null) {
                firstY = first[5];
                if (first[41] != 0) {
                    firstY = -100;
                }
            }

            short secondY = 1000;
            if (second != null) {
                secondY = second[5];
                if (second[41] != 0) {
                    secondY = -100;
                }
            }

            if (firstY > secondY) {
                short swap = activeActors[k - 1];

                activeActors[k - 1] = activeActors[k];

                activeActors[k] = swap;

                if (k > 1) {
                    k -= 2;
                }
            }
        }
    }

    /**
     * Gives an actor one of the three health bar slots for 1000 time units: an existing entry is
     * refreshed, else the last free slot is used, else the slot with the least time left below
     * 1000. A slot holding an index of 0 or less counts as free, the player is never tracked, and
     * if every slot is full at 1000 nothing changes.
     */
    public static final void trackTarget(int index) {
        if (index == playerActor) {
            return;
        }

        int existing = -1;

        int free = -1;

        int lowest = 1000;

        int oldest = -1;
        for (int slot = 0; slot < 6; slot += 2) {
            if (healthBarTargets[slot] <= 0) {
                free = slot;
            } else if (healthBarTargets[slot] == index) {
                existing = slot;

                break;
            }

            if (healthBarTargets[slot + 1] < lowest) {
                oldest = slot;

                lowest = healthBarTargets[slot + 1];
            }
        }
        if (existing >= 0) {
            healthBarTargets[existing + 1] = 1000;

            return;
        }
        if (free >= 0 || oldest >= 0) {
            if (free >= 0) {
                healthBarCount++;
            } else {
                free = oldest;
            }

            healthBarTargets[free] = index;

            healthBarTargets[free + 1] = 1000;
        }
    }

    /**
     * Counts every active bar down; at 0 or below, the slot is freed.
     */
    public static final void decayHealthBars(int elapsed) {
        for (int slot = 4; slot >= 0; slot -= 2) {
            if (healthBarTargets[slot + 1] > 0) {
                healthBarTargets[slot + 1] -= elapsed;

                if (healthBarTargets[slot + 1] <= 0) {
                    healthBarTargets[slot] = -1;

                    healthBarCount--;
                }
            }
        }
    }

    /**
     * Draws a bar centred above each tracked actor: an 18-pixel frame and a fill of 16 * health /
     * maximum pixels, so health 30 of 40 fills 12. A tracked actor at 0 health has its slot
     * cleared instead.
     */
    public static final void drawHealthBars(Graphics graphics) {
        for (int slot = 4; slot >= 0; slot -= 2) {
            int target = healthBarTargets[slot];
            if (target > 0 && !canvas.isActorRemoved(target, true)) {
                short[] actor = actors[healthBarTargets[slot]];
                int x = (actor[4] >> 1) - scrollX;
                int y = (actor[5] - actors[healthBarTargets[slot]][10] >> 1) - scrollY;

                short health = actor[26];
                if (health == 0) {
                    healthBarTargets[slot] = -1;
                } else {
                    int left = x - 8;

                    graphics.setColor(-1);

                    graphics.drawRect(left - 1, y, 17, 4);

                    graphics.setColor(actor[32] > 0 ? -65536 : -256);
                    graphics.fillRect(left, y + 1, 16 * health / actor[23], 3);
                }
            }
        }
    }

    /**
     * Runs the script handler whose entry number is stored in the given field, with variables 235
     * and 236 set to the actor and the argument, and restores currentActor afterwards. Entry n
     * starts at byte n * 5, the length of one opcode 12 with its four-byte operand. once clears
     * the field before running, so the handler can re-arm it. Returns false when there is no
     * handler or the script threw.
     */
    public static final boolean runActorEvent(int index, int field, boolean once, int argument) {
        int previous = currentActor;
        short[] actor = actors[index];
        if (actor[field] == -1) {
            return false;
        }

        variables[235] = (short) (currentActor = index);
        int offset = actor[field] * 5;

        if (once) {
            actor[field] = -1;
        }

        setVariable(236, argument);

        int returnPc = pc;
        int returnTop = stackTop;
        int returnBase = frameBase;
        boolean success;
        try {
            runScript(offset, true);

            success = true;
        } catch (Exception e) {
            // The frame that runScript pushed is dropped and the caller's pc put back.
            pc = returnPc;
            stackTop = returnTop;
            frameBase = returnBase;
            success = false;
        }
        variables[235] = (short) (currentActor = previous);

        return success;
    }

    /**
     * Moves one actor a step according to behaviour field 38: 0 and 1 chase the player, 4 and 5
     * walk toward the target in fields 12 and 13, 1000 is player control, 1001 sinks a dying actor
     * and 1003 hunts state-8 actors; other behaviours do nothing. Behaviours 0, 1, 4 and 5 finish
     * in the shared step below the switch.
     */
    public static final void runBehaviour(int index) {
        short[] actor = actors[index];
        switch (actor[38]) {
            case 0:
            case 1:
                actor[12] = playerState[4];
                actor[13] = playerState[5];
                break;
            case 4:
            case 5:
                break;
            case 1000: {
                boolean pending = actionPending;
                // randomInt(2) makes the walk run once or twice per call, so the player moves 2 or
                // 4 units.
                for (int pass = randomInt(2); pass >= 0; pass--) {
                    switch (actor[37]) {
                        case 0:
                        case 1: {
                            if (moveDirection == 9) {
                                short item = findInventorySlot(281, false);
                                if (item >= 0) {
                                    equipItem(item, true);
                                } else {
                                    queueNotice(1);
                                }
                                moveDirection = -1;
                                return;
                            }

                            short x;
                            short startX = x = actor[4];
                            short y;
                            short startY = y = actor[5];

                            // Directions 0 to 3 step 2 units along one axis; diagonals 4 to 7 step
                            // 2 in x and 1 in y.
                            switch (moveDirection) {
                                case 0:
                                    x -= 2;
                                    break;
                                case 1:
                                    x += 2;
                                    break;
                                case 2:
                                    y -= 2;
                                    break;
                                case 3:
                                    y += 2;
                                    break;
                                case 4:
                                    x -= 2;
                                    y--;
                                    break;
                                case 5:
                                    x += 2;
                                    y--;
                                    break;
                                case 6:
                                    x -= 2;
                                    y++;
                                    break;
                                case 7:
                                    x += 2;
                                    y++;
                                    break;
                                default:
                                    break;
                            }
                            lastPosition[0] = playerState[4];
                            lastPosition[1] = playerState[5];
                            lastPosition[2] = playerState[17];

                            // Without input, a walking player goes back to state 0.
                            if (x == startX && y == startY) {
                                if (actor[37] == 1) {
                                    setActorField(index, 37, 0);
                                }
                                break;
                            }
                            tryMoveTo(x, y);
                            setActorField(index, 37, 1);
                            break;
                        }
                        default:
                            break;
                    }
                }

                boolean alreadyAttacking = actor[37] == 3;
                boolean attack = false;
                // Melee area in front of the player for its sequence: facing 0 covers x - 12 to x
                // + 12 and y - 10 to y + 2.
                int areaX = playerState[4];
                int areaY = playerState[5];
                short layer = playerState[3];
                int areaWidth = 24;
                int areaHeight = 24;
                switch (playerState[18]) {
                    case 0:
                        areaX -= 12;
                        areaY -= 10;
                        areaWidth = 24;
                        areaHeight = 12;
                        break;
                    case 2:
                        areaX += 2;
                        areaY -= 12;
                        areaHeight = 24;
                        areaWidth = 12;
                        break;
                    case 4:
                        areaX -= 12;
                        areaY += 2;
                        areaWidth = 24;
                        areaHeight = 12;
                        areaHeight += 3;
                        break;
                    case 6:
                        areaX -= 14;
                        areaY -= 12;
                        areaHeight = 24;
                        areaWidth = 12;
                        break;
                    default:
                        break;
                }

                int[] targets;
                // While walking, actors in groups whose key has bit 4 or 8 (mask 12) inside the
                // area are found automatically; a pressed action searches too.
                if (moveDirection >= 0 && moveDirection <= 7) {
                    targets = alreadyAttacking ? noActors
                        : findActorsInRect(layer, areaX, areaY, areaX + areaWidth, areaY + areaHeight, 12, false, -1, -1, true);
                } else {
                    targets = noActors;
                }
                int found = targets.length;
                if (actionPending || found > 0) {
                    if (actionPending && !alreadyAttacking) {
                        attack = true;
                    }
                    if (!alreadyAttacking && found == 0) {
                        targets = findActorsInRect(layer, areaX, areaY, areaX + areaWidth, areaY + areaHeight, 12, false, -1, -1, true);
                        found = targets.length;
                    }

                    int target = -1;
                    if (found > 0) {
                        // While playerState[85] is 0 or less, behaviour-1003 actors can't be hit.
                        boolean captureLocked = playerState[85] <= 0;
                        target = targets[0];
                        short[] other = actors[target];
                        if (captureLocked && other[38] == 1003) {
                            target = -1;
                        }

                        if (!alreadyAttacking && target >= 0) {
                            attack = true;
                            setActorDirection(currentActor, getDirectionTo(currentActor, other[4], other[5], true));
                            actionPending = false;
                            // The player's field 28 is the hit power.
                            applyHit(target, playerState[28]);
                        }

                        if (!alreadyAttacking) {
                            actionPending = false;
                        }
                    }

                    // An action pressed with no target looks instead for an actor with a handler
                    // in field 58 inside an 18-unit box ahead. Finding one cancels the swing, and
                    // it is used through equipItem unless it has bit 4 or 8; finding none makes
                    // the player swing at the air.
                    if (pending && target < 0) {
                        int probeX = playerState[4];
                        int probeY = playerState[5];
                        int probeHeight = 24;
                        switch (playerState[18]) {
                            case 0:
                                probeX -= 12;
                                probeY -= 24;
                                break;
                            case 2:
                                probeY -= 12;
                                break;
                            case 4:
                                probeX -= 12;
                                probeY += 6;
                                probeHeight = 12;
                                break;
                            case 6:
                                probeX -= 18;
                                probeY -= 12;
                                break;
                            default:
                                break;
                        }

                        int[] usable = findActorsInRect(playerState[3], probeX, probeY, probeX + 18, probeY + probeHeight, -1, false, 58, -1, false);
                        if (usable.length > 0) {
                            attack = false;
                            setActorField(index, 37, 0);

                            int usableIndex = usable[0];
                            if ((actors[usableIndex][2] & 0x0C) != 0) {
                                usableIndex = -1;
                            }
                            if (usableIndex >= 0) {
                                equipItem(usableIndex, true);
                            }

                            actionPending = false;
                        } else {
                            attack = !alreadyAttacking;
                        }
                    }
                }
                // An attack plays sound 1, enters state 3 and queues state 0 in field 62 for the
                // end of the animation.
                if (attack) {
                    playSound(1);

                    setActorField(playerActor, 37, 3);
                    playerState[62] = 0;

                    actionPending = false;
                }
                return;
            }
            // Dying sink: each step moves y down one unit and shortens the visible height in field
            // 14 until y reaches field 13; then the killer in field 12 moves to field 60 and y
            // jumps to minus the drawn height. A dying player in state 2 doesn't sink.
            case 1001:
                switch (actor[37]) {
                    case 2:
                        if (index == playerActor) {
                            break;
                        }
                        // falls through
                    case 0:
                    case 1:
                    case 8:
                        if (++actor[5] < actor[13]) {
                            actor[14]--;
                        } else {
                            actor[60] = actor[12];

                            actor[5] = (short) -actor[10];
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Flag 2026 sets field 63 to 1, so this actor's triggers run item effect 1.
            case 1003: {
                if (isFlagSet(2026)) {
                    actor[63] = 1;
                }

                short target = actor[40];
                short[] targetActor = null;
                if (target >= 0 && canvas.isActorRemoved(target, true)) {
                    target = -1;
                }

                short goalX;
                short goalY;
                // Without a live target it picks the first kind-2 actor in state 8 within the view
                // plus margins, else heads for the player; targetActor stays null only in that
                // last case, where target is -1, so the capture branch below is never taken.
                if (target < 0) {
                    int[] candidates = findActorsInRect(team, cameraX - marginX << 1, cameraY - marginY << 1, cameraX + viewWidth + marginX << 1,
                        cameraY + viewHeight + marginY << 1, 2, false, 37, 8, true);
                    if (candidates.length > 0) {
                        short chosen = (short) candidates[0];

                        actor[40] = chosen;

                        target = chosen;

                        targetActor = actors[chosen];
                        goalX = targetActor[4];

                        goalY = targetActor[5];
                    } else {
                        goalX = playerState[4];

                        goalY = playerState[5];
                    }
                } else {
                    targetActor = actors[target];
                    goalX = targetActor[4];

                    goalY = targetActor[5];
                }

                short[] position = { actor[4], actor[5] };
                short[] start = { position[0], position[1] };

                // Steering turns the heading one step toward the goal, picking a side at random
                // when the goal is straight behind, then adds a random -1, 0 or 1; heading 0 with
                // the goal to the right gives turn 1 and a new heading of 0, 1 or 2.
                int dx = actor[4] - goalX;
                int dy = actor[5] - goalY;
                int stepX = dx > 0 ? -1 : dx < 0 ? 1 : 0;
                int stepY = dy > 0 ? -1 : dy < 0 ? 1 : 0;

                short heading = actor[17];
                int turnDelta = getDirectionTo(currentActor, position[0] + stepX, position[1] + stepY, true) - heading + 8 & 7;
                int turn;
                if (turnDelta == 4) {
                    turn = randomInt(2) == 0 ? 1 : -1;
                } else if (turnDelta > 0 && turnDelta < 4) {
                    turn = 1;
                } else {
                    turn = -1;
                }

                int newHeading = heading + (turn + (randomInt(3) - 1)) + 8 & 7;
                // Moves 4 units along the new heading plus up to 2 units of random jitter on each
                // axis, then faces the way it moved.
                int moveX = directionDeltas[newHeading << 1] << 2;
                int moveY = directionDeltas[(newHeading << 1) + 1] << 2;

                position[0] += moveX;
                position[1] += moveY;
                position[0] += randomInt(5) - 2;
                position[1] += randomInt(5) - 2;

                actor[4] = position[0];
                actor[5] = position[1];

                setActorField(index, 37, 1);
                setActorDirection(currentActor, getDirectionTo(currentActor, start[0], start[1], true) + 4 & 7);

                // Within 10 units of its target it removes itself and spawns template 259 (three
                // times in ten) or 263 at the target in state 10, then puts the target into state
                // 9 and the dying behaviour. Field 34 set to 1000 keeps the spawned actor out of
                // the state-8 conversion in updateActors.
                if (target >= 0 && dx > -10 && dx < 10 && dy > -10 && dy < 10) {
                    boolean rare = randomInt(10) < 3;
                    int template = rare ? 259 : 263;

                    removeActor(index);

                    short spawned = spawnActor(template, team, targetActor[4], targetActor[5]);
                    if (spawned >= 0) {
                        short[] created = actors[spawned];
                        setActorField(spawned, 37, 10);

                        created[62] = 0;

                        created[34] = 1000;

                        if (rare) {
                            // The rare spawn's stats derive from the player's: with field 28 at 20
                            // and field 25 at 5, its field 25 lands in 11 to 14 and its field 28
                            // in 5 to 8.
                            created[25] = (short) Math.max(0, playerState[28] - randomInt(4) - 6);

                            created[28] = (short) (playerState[25] + randomInt(4));
                        }

                        setActorField(target, 37, 9);
                    }

                    targetActor[38] = 1001;
                    return;
                }
                return;
            }
            default:
                return;
        }

        // Shared step for behaviours 0, 1, 4 and 5: an attacking actor stays put.
        if (actor[37] == 3) {
            return;
        }

        short[] position = { actor[4], actor[5] };
        short[] start = { position[0], position[1] };

        int dx = actor[4] - actor[12];
        int dy = actor[5] - actor[13];

        int major;
        int majorAxis;
        int minor;
        int minorAxis;
        // Moves by speed field 15 along the axis with the larger distance, and tries the other
        // axis if blocked; with dx 10, dy -3 and speed 2 it tries x - 2, then y + 2.
        if ((dx >= 0 ? dx : -dx) >= (dy >= 0 ? dy : -dy)) {
            major = dx;
            majorAxis = 0;
            minor = dy;
            minorAxis = 1;
        } else {
            major = dy;
            majorAxis = 1;
            minor = dx;
            minorAxis = 0;
        }

        if (major > 0) {
            position[majorAxis] -= actor[15];
        } else if (major < 0) {
            position[majorAxis] += actor[15];
        }
        if (!tryMoveTo(position[0], position[1])) {
            position[0] = actor[4];
            position[1] = actor[5];

            if (minor > 0) {
                position[minorAxis] -= actor[15];
            } else if (minor < 0) {
                position[minorAxis] += actor[15];
            }
            tryMoveTo(position[0], position[1]);
        }

        // No movement means idle state 0; otherwise walking state 1, facing the way it moved.
        if (actor[4] == start[0] && actor[5] == start[1]) {
            setActorField(index, 37, 0);
            return;
        }
        setActorField(index, 37, 1);
        setActorDirection(currentActor, (getDirectionTo(currentActor, start[0], start[1], false) + 4) % 8);
    }

    /**
     * Item effect 1 turns currentActor, which updateActors has set to this actor, toward the
     * player. Half the time, if a group-1 actor is in the 24-unit box ahead, it attacks the player
     * for field 28 / 2 plus a random amount below that, so field 28 of 10 deals 5 to 9.
     */
    public static final void applyItemEffect(int index) {
        short[] actor = actors[index];
        if (actor[38] != 1001 && actor[60] == -1) {
            switch (actor[63]) {
                case 1:
                    setActorDirection(currentActor, getDirectionTo(currentActor, playerState[4], playerState[5], true));

                    if (randomInt(2) == 0) {
                        int x = actor[4];

                        int y = actor[5];

                        int width = 24;
                        int height = 24;
                        switch (actor[18]) {
                            case 0:
                                x -= 12;
                                y -= 14;
                                height -= 2;
                                break;
                            case 2:
                                x += 4;
                                y -= 12;
                                width -= 2;
                                break;
                            case 4:
                                x -= 12;
                                y += 2;
                                height -= 2;
                                break;
                            case 6:
                                x -= 16;
                                y -= 12;
                                width -= 2;
                                break;
                            default:
                                break;
                        }

                        if (findActorsInRect(actor[3], x, y, x + width, y + height, 1, false, -1, -1, true).length > 0) {
                            setActorField(currentActor, 37, 3);

                            actor[62] = 0;

                            short half = (short) (actor[28] >> 1);
                            short damage = (short) (half + randomInt(half));

                            applyHit(playerActor, damage);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Returns one of the eight directions (0 = up, clockwise) pointing from the actor to the given point.
    public static final short getDirectionTo(int index, int x, int y, boolean precise) {
        short[] actor = actors[index];

        // x adds -1, 0 or 1 and y adds -3, 0 or 3, giving a distinct code from -4 to 4 for each
        // direction; 0, the same point, keeps the current direction. With precise set, a diagonal
        // becomes straight when one distance is more than twice the other: a target 10 right and 3
        // up gives code -2, direction 1, then 2.
        short quadrant = 0;
        if (x < actor[4]) {
            quadrant = -1;
        } else if (x > actor[4]) {
            quadrant = 1;
        }
        if (y < actor[5]) {
            quadrant -= 3;
        } else if (y > actor[5]) {
            quadrant += 3;
        }

        int distanceX = 0;

        int distanceY = 0;

        if (precise) {
            distanceX = x - actor[4];
            if (distanceX < 0) {
                distanceX = -distanceX;
            }

            distanceY = y - actor[5];
            if (distanceY < 0) {
                distanceY = -distanceY;
            }

        }

        short direction;
        switch (quadrant) {
            case -4:
                direction = 7;
                if (precise) {
                    if (distanceX > distanceY << 1) {
                        direction = 6;
                        break;
                    }
                    if (distanceY > distanceX << 1) {
                        direction = 0;
                    }
                }
                break;
            case -3:
                direction = 0;
                break;
            case -2:
                direction = 1;
                if (precise) {
                    if (distanceX > distanceY << 1) {
                        direction = 2;
                        break;
                    }
                    if (distanceY > distanceX << 1) {
                        direction = 0;
                    }
                }
                break;
            case -1:
                direction = 6;
                break;
            case 1:
                direction = 2;
                break;
            case 2:
                direction = 5;
                if (precise) {
                    if (distanceX > distanceY << 1) {
                        direction = 6;
                        break;
                    }
                    if (distanceY > distanceX << 1) {
                        direction = 4;
                    }
                }
                break;
            case 3:
                direction = 4;
                break;
            case 4:
                direction = 3;
                if (precise) {
                    if (distanceX > distanceY << 1) {
                        direction = 2;
                        break;
                    }
                    if (distanceY > distanceX << 1) {
                        direction = 4;
                    }
                }
                break;
            default:
                direction = actor[17];
                break;
        }

        return direction;
    }

    /**
     * Moves currentActor to (x, y) when that tile isn't blocked and returns true; only tiles are
     * checked, not other actors. The player turns toward the move first. A blocked player may slip
     * around tile corners, diagonal movers slide along a free axis, and a failed move runs handler
     * 56.
     */
    public static final boolean tryMoveTo(int x, int y) {
        int index = currentActor;
        short[] actor = actors[index];

        boolean isPlayer = index == playerActor;
        if (x == actor[4] && y == actor[5]) {
            return true;
        }
        if (isPlayer) {
            setActorDirection(index, getDirectionTo(index, x, y, false));
        }

        boolean slide = (actor[17] & 1) == 1;

        int tileFlags = canvas.getTileFlags(x, y);
        if ((tileFlags & 0x80) == 0) {
            actor[4] = (short) x;
            actor[5] = (short) y;
            return true;
        }

        // Tiles of kind 7 stop the player outright, and kind 4 stops straight moves.
        if (isPlayer && (tileFlags & ~0x80) == 7) {
            return false;
        }

        // a blocked straight move tries to slip around the corner of the blocking tile
        if (!slide && isPlayer) {
            if ((tileFlags & ~0x80) == 4) {
                return false;
            }

            // Scans a tile's width on either side across the movement for an opening and nudges 1
            // unit toward the first one found; moving up at x 40 with tileSize 8 probes x 32 to
            // 48, and a free probe at 35 makes x 39.
            switch (actor[17]) {
                case 0:
                case 4: {
                    int size = tileSize;
                    short from = (short) (x - size);
                    short to = (short) (x + size);
                    for (short probe = from; probe <= to; probe++) {
                        if ((canvas.getTileFlags(probe, y) & 0x80) == 0) {
                            if (probe < x) {
                                x--;
                            } else {
                                x++;
                            }

                            slide = true;
                            break;
                        }
                    }
                    break;
                }
                case 2:
                case 6: {
                    int size = tileSize;
                    short from = (short) (y - size);
                    short to = (short) (y + size);
                    for (short probe = from; probe <= to; probe++) {
                        if ((canvas.getTileFlags(x, probe) & 0x80) == 0) {
                            if (probe < y) {
                                y--;
                            } else {
                                y++;
                            }

                            slide = true;
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // The slide tries the x part of the move alone, then the y part.
        if (slide && (canvas.getTileFlags(x, actor[5]) & 0x80) == 0) {
            if (isPlayer) {
                setActorDirection(index, getDirectionTo(index, x, actor[5], false));
            }
            actor[4] = (short) x;
            return true;
        }

        if (slide && (canvas.getTileFlags(actor[4], y) & 0x80) == 0) {
            if (isPlayer) {
                setActorDirection(index, getDirectionTo(index, actor[4], y, false));
            }
            actor[5] = (short) y;
            return true;
        }

        if (actor[56] != -1) {
            runActorEvent(index, 56, false, -1);
        }

        return false;
    }

    /**
     * Returns the slot of an actor for template at the given layer and position. Templates below
     * 256 are existing slots that are only moved; higher ones build a new actor in the first empty
     * slot from actorTemplates. Returns -1 for a negative template.
     */
    public static final short spawnActor(int template, int layer, int x, int y) {
        if (template < 0) {
            return -1;
        }

        if (template < 256 && template < actors.length && actors[template] != null) {
            short[] actor = actors[template];
            actor[3] = (short) layer;

            actor[4] = (short) x;

            actor[5] = (short) y;

            return (short) template;
        }
        // With less than 5000 bytes free, garbage collection runs first.
        if (Runtime.getRuntime().freeMemory() < 5000L) {
            collectGarbage();
        }
        // The actor table, draw states and flags grow together by ten slots.
        if (actorCount + 1 > actors.length) {
            actors = (short[][]) resizeArray(actors, actorCount + 10);

            actorDrawStates = (long[]) resizeArray(actorDrawStates, actorCount + 10);

            actorFlags = (byte[]) resizeArray(actorFlags, actorCount + 10);

        }

        short slot;
        for (slot = 0; slot < actors.length && actors[slot] != null; slot++) {
        }
        if (actors[slot] == null) {
            int templateIndex = template - 256;
            byte[] data = actorTemplates[templateIndex];

            // At least 64 fields, 91 for template 256, or more when the data's first byte asks for
            // it.
            int size = Math.max(data[0] & 0xFF, (templateIndex == 0 ? 90 : 63) + 1);

            short[] actor;
            actors[slot] = actor = new short[size];

            // Fields start at -1, meaning unset, and template pairs then go through
            // setActorProperty so their side effects happen: bytes 6, 8, 0 set field 6 to 8,
            // storing 16 in fields 6 and 9.
            for (int field = 0; field < actor.length; field++) {
                actor[field] = -1;
            }

            // template data is a list of (field, 16-bit value) pairs
            int position = 1;
            while (position < data.length) {
                setActorProperty(slot, data[position++] & 0xFF, (data[position++] & 0xFF)
                + ((data[position++] & 0xFF) << 8));
            }

            actorDrawStates[slot] = -1L;

            actorFlags[slot] |= 2;

            actor[3] = (short) layer;

            actor[4] = (short) x;

            actor[5] = (short) y;

            // The drawn size starts as the collision size; then the direction is re-applied by
            // clearing field 17 first, and the frame is computed.
            actor[9] = actor[6];

            actor[10] = actor[7];

            short direction = actor[17];

            actor[17] = -1;

            setActorDirection(slot, direction);

            updateActorFrame(slot);

            actorCount++;

            return slot;
        }

        return -1;
    }

    /**
     * Adds amount to health in field 26, capped at the maximum in field 23: health 35 of 40 healed
     * by 10 gains 5. The player hears sound 5 for amounts over 4, and on-screen actors show the
     * change.
     */
    public static final void healActor(int index, int amount) {
        if (index == playerActor && amount > 4) {
            playSound(5);
        }
        short[] actor = actors[index];
        short maximum = actor[23];
        short current = actor[26];

        if (actor[26] + amount > maximum) {
            amount = maximum - current;
        }

        actor[26] += amount;

        if ((actorFlags[index] & 1) != 0 && amount != 0) {
            addEffect(index, actor[5] - actor[10] - 10, amount);
        }
    }

    /**
     * Appends the actor to the group for key, claiming the first free bucket (key 0) or growing
     * the buckets by five when none matches; each member list grows one entry at a time.
     */
    public static final void addActorToGroup(int index, int key) {
        int slot = -1;

        int free = -1;
        for (int group = 0; group < groupKeys.length; group++) {
            if (groupKeys[group] == 0 && free == -1) {
                free = group;
            } else if (groupKeys[group] == key) {
                slot = group;

                break;
            }
        }
        if (slot == -1) {
            if (free == -1) {
                free = groupKeys.length;

                groupKeys = (short[]) resizeArray(groupKeys, groupKeys.length + 5);

                groupMembers = (short[][]) resizeArray(groupMembers, groupKeys.length);
            }

            groupKeys[free] = (short) key;
            slot = free;
        }
        short[] members = groupMembers[slot];
        short[] grown;
        if (members == null) {
            grown = groupMembers[slot] = new short[1];
        } else {
            grown = groupMembers[slot] = (short[]) resizeArray(members, members.length + 1);
        }

        grown[grown.length - 1] = (short) index;
    }

    /**
     * Removes the actor from the group matching its current field 2; a single-member group is
     * freed along with its key, otherwise the last member is swapped into the matching place and
     * the list shrinks.
     */
    public static final void removeFromGroup(int index) {
        for (int group = 0; group < groupKeys.length; group++) {
            if (groupKeys[group] == actors[index][2]) {
                short[] members = groupMembers[group];
                int count = members.length;

                if (count == 1) {
                    groupMembers[group] = null;

                    groupKeys[group] = 0;

                    return;
                }

                for (int member = 0; member < count; member++) {

                    if ((members[member] & 0xFF) == index) {
                        members[member] = members[count - 1];

                        groupMembers[group] = (short[]) resizeArray(groupMembers[group], count - 1);

                        break;
                    }

                }
                return;
            }
        }
    }

    /**
     * Resolves a hit of the given power by currentActor on an actor: evasion roll, damage after
     * defence, knockback, floating number, hit handlers, then death or a health bar. Dying actors
     * ignore hits.
     */
    public static final void applyHit(int index, int power) {
        short[] target = actors[index];

        short[] attacker = actors[currentActor];

        if (target[38] == 1001) {
            return;
        }

        // Evasion above 20 counts half beyond 20, so 30 becomes 25, and it doubles for the player;
        // a miss sets the attacker's field 22 to -1.
        int evasion = target[29];
        if (evasion > 20) {
            evasion = 20 + (evasion - 20 >> 1);
        }

        if (index == playerActor) {
            evasion <<= 1;
        }
        if (randomInt(100) < evasion) {
            attacker[22] = -1;
            return;
        }

        if (target[26] > 0) {
            // Damage is power minus field 25; a negative result becomes 1, while exactly 0 stays
            // 0.
            int damage = power - target[25];
            if (damage < 0) {
                damage = 1;
            }

            // Knockback for actors with field 43 above 0: half the player's collision width, along
            // x when x differs, else along y. The push is stored negated in fields 12 and 13,
            // which updateActors turns into a position, and only when the tile there has kind 0 or
            // 1; getTileFlags runs with currentActor set to the target.
            if (target[43] > 0) {
                int pushX = target[4];

                int pushY = target[5];

                short fromX = attacker[4];

                short fromY = attacker[5];

                setActorDirection(index, getDirectionTo(index, fromX, fromY, false));

                int push = playerState[6] >> 1;

                if (pushX != fromX) {
                    if (pushX > fromX) {
                        pushX += push;
                    } else {
                        pushX -= push;
                    }
                } else if (pushY != fromY) {
                    if (pushY > fromY) {
                        pushY += push;
                    } else {
                        pushY -= push;
                    }
                }

                int previous = currentActor;

                currentActor = index;

                int tile = canvas.getTileFlags(pushX, pushY) & ~0x80;
                if (tile == 0 || tile == 1) {
                    target[12] = (short) -pushX;
                    target[13] = (short) -pushY;
                }

                currentActor = previous;
            }

            // The floating number never shows more than the health left.
            int shown = Math.min(damage, target[26]);

            if (damage >= 0) {
                addEffect(index, target[5] - target[10] - 10, -shown);
            }
            if (damage > 0 && index == playerActor) {
                playSound(3);

                cooldownTimer = 2;
            }

            target[26] -= damage;
        }

        // Handler 58 gets the attacker; when it is missing or fails and field 50 is 1, handler 49
        // runs instead.
        if (!runActorEvent(index, 58, false, currentActor) && target[50] == 1) {
            runActorEvent(index, 49, false, currentActor);
        }

        // Killing a living kind (bit 1, 4 or 8) starts the dying behaviour, and a player kill
        // drops loot at once and records 1001 as the killer; other kinds just record the attacker
        // in field 60 for removeIfKilled.
        if (target[26] <= 0 && target[38] != 1001 && target[60] == -1) {
            boolean living = (target[2] & 0xD) != 0;

            if (living) {
                int killer = currentActor;
                if (killer == playerActor) {
                    dropLoot(index);

                    killer = 1001;
                }

                int state = 4;

                if (index == playerActor) {
                    state = 2;
                }

                setActorDirection(index, target[38] == 1003 ? 0 : randomInt(8));

                target[38] = 1001;

                target[37] = (short) state;

                target[20] = 0;

                target[19] = -1;

                target[21] = 0;

                target[43] = playerState[43];

                target[13] = (short) (target[5] + target[10]);

                target[14] = target[10];

                target[12] = (short) killer;
            } else {
                target[60] = (short) currentActor;
            }

            return;
        }

        trackTarget(index);
    }

    // Queues a floating damage or heal number above the actor.
    public static final void addEffect(int index, int y, int amount) {
        if (amount == 0) {
            return;
        }

        // The value is 1 + amount, with 1024 added for healing: healing 5 stores 1030, damage 7
        // stores 8. A record whose value is 0 or less is free; with all 15 taken, record 14 is
        // overwritten and effectCount stays as it is.
        int healing = amount > 0 ? 1024 : 0;
        if (amount < 0) {
            amount = -amount;
        }

        int slot;
        for (slot = 0; slot < 15 && effectData[slot << 2] > 0; slot++) {
        }
        if (slot >= 15) {
            slot = 14;
        } else {
            effectCount++;
        }

        effectData[slot << 2] = (short) (amount + 1 + healing);

        effectData[(slot << 2) + 1] = 30;

        effectData[(slot << 2) + 2] = (short) index;

        effectData[(slot << 2) + 3] = (short) y;
    }

    /**
     * Returns where a level starts or, with span, how much experience it takes: level 2 spans 1032
     * - 438 = 594. Clamping makes the last level's span 0, which is reported as 65535.
     */
    public static final int getLevelThreshold(int level, boolean span) {
        if (span) {
            int difference = getLevelThreshold(level + 1, false) - getLevelThreshold(level, false);
            if (difference == 0) {
                return 65535;
            }

            return difference;
        }

        return levelThresholds[Math.min(level, levelThresholds.length - 1)];
    }

    /**
     * Raises the player's level in field 24, replaces field 30 with the new level's threshold, and
     * sets displayLevel to the level plus 1.
     */
    public void advanceLevel(boolean silent) {
        short level = ++playerState[24];

        nextLevelXp = playerState[30] = (short) getLevelThreshold(level, false);

        displayLevel = String.valueOf(level + 1);
    }

    /**
     * Adds experience while the 16-bit counter in playerState[30], read unsigned, can hold it and
     * a next level exists; reaching the next threshold calls advanceLevel, otherwise sound 2
     * plays. At level 0 with 100, gaining 30 reaches 130, past 120, and levels up. When it doesn't
     * fit, the counter becomes -1.
     */
    public static final void addExperience(int amount) {
        if (amount <= 0) {
            return;
        }

        if ((playerState[30] & 0xFFFF) + amount <= 65535
            && playerState[24] + 1 < levelThresholds.length) {
            messageTimer = 2000;

            totalExperience += amount;

            playerState[30] += amount;

            if ((playerState[30] & 0xFFFF) >= getLevelThreshold(playerState[24] + 1, false)) {
                canvas.advanceLevel(false);
                return;
            }
            playSound(2);
            return;
        }

        playerState[30] = -1;
    }

    /**
     * Stores an item in the first free backpack slot, from 67 onward for playerState[66] slots,
     * hiding it with layer -1 and queuing its notice; a full backpack queues notice -3 and returns
     * false. Fixed actors below 256 that are already held are only hidden.
     */
    public static final boolean addToInventory(int index) {
        if (index < 256 && findInventorySlot(index, true) >= 0) {
            actors[index][3] = -1;

            return true;
        }

        boolean stored = false;
        for (short slot = 67; slot < 67 + playerState[66]; slot++) {
            if (playerState[slot] == -1) {
                playerState[slot] = (short) index;

                stored = true;

                lastFreeSlot = slot;

                break;
            }
        }
        if (stored) {
            actors[index][3] = -1;

            queueNotice(index);
        } else {
            queueNotice(-3);
        }

        return stored;
    }

    // Adds (or removes) an equipped item's stat bonuses to the player.
    public static final void applyItemBonuses(int index, boolean equip) {
        // Maximum health changes by the item's field 26, and current health is trimmed to a
        // lowered maximum; fields 28, 27, 29 and 25 add to the player's matching fields.
        short maxHealth = playerState[23];

        short[] item = actors[index];
        short healthBonus = item[26];

        playerState[23] = (short) (maxHealth + (equip ? healthBonus : -healthBonus));

        if (playerState[26] > playerState[23]) {
            playerState[26] = playerState[23];
        }

        short attackBonus = item[28];
        playerState[28] += equip ? attackBonus : -attackBonus;

        short bonus27 = item[27];
        playerState[27] += equip ? bonus27 : -bonus27;

        short evasionBonus = item[29];
        playerState[29] += equip ? evasionBonus : -evasionBonus;

        short defenseBonus = item[25];
        playerState[25] += equip ? defenseBonus : -defenseBonus;
    }

    /**
     * Returns the item index, not the slot, of the first held item whose index or template id
     * (field 0) equals id, or -1. includeEquipped scans slots 67 to 82 regardless of backpack
     * size.
     */
    public static final short findInventorySlot(int id, boolean includeEquipped) {
        for (int slot = 67; slot < (includeEquipped ? 83 : 67 + playerState[66]); slot++) {
            short item = playerState[slot];
            if (item == id
                || item != -1 && actors.length > item
                && actors[item] != null
                && actors[item][0] == id) {

                return playerState[slot];
            }
        }

        return -1;
    }

    /**
     * Takes an item out of its inventory slot, the last match if several; slots 77 to 82 are
     * equipment and lose their stat bonuses. Without consume the item is dropped beside the player
     * with the event-13 timer; with consume it is marked killed by 1000 so removeIfKilled deletes
     * it.
     */
    public static final void removeFromInventory(int index, boolean consume) {
        short found = -1;

        for (short slot = 67; slot <= 82; slot++) {
            if (playerState[slot] == index) {
                found = slot;
            }
        }
        if (found != -1) {
            if (found >= 77) {
                playerState[found] = -1;
                applyItemBonuses(index, false);
            } else {
                playerState[found] = -1;
            }

            if (!consume) {
                // moveActor places beside currentActor, so it is switched to the player for the
                // drop.
                int previous = currentActor;
                currentActor = playerActor;
                moveActor(index, true, true);
                currentActor = previous;

                short[] item = actors[index];
                item[54] = 13;
                item[55] = 3000;
                return;
            }

            actors[index][60] = 1000;
            queueNotice(index);
        }
    }

    /**
     * Queues the item's notice when asked, then runs its handler 58 with the player as argument;
     * returns whether that handler ran without error.
     */
    public static final boolean equipItem(int index, boolean notify) {
        if (notify) {
            queueNotice(index);
        }

        if (runActorEvent(index, 58, false, playerActor)) {
            return true;
        }

        return false;
    }

    /**
     * Slot 0 is never removed: asking for it sets gameOver. Actors with flag 4 keep their slot as
     * an empty array, flagged 8 and off screen, and still count in actorCount; other actors free
     * the slot.
     */
    public static final void removeActor(int index) {
        if (index == 0) {
            gameOver = true;

            return;
        }
        removeFromGroup(index);

        if ((actorFlags[index] & 4) == 0) {
            actors[index] = null;

            actorCount--;
            return;
        }

        actorFlags[index] |= 8;

        actorFlags[index] &= ~1;

        actors[index] = new short[0];
    }

    /**
     * Queues a notice for an actor, keyed by its sprite and the first frame of its current
     * sequence, or for a negative message code used as the key; sprite 3 with frame 5 gives key
     * 773. A repeated key moves to the back, a full queue drops its oldest entry, and actors
     * without a usable animation are skipped.
     */
    public static final void queueNotice(int id) {
        if (id >= 0 && actors[id][8] == -1) {
            return;
        }
        noticesChanged = true;
        if (noticeCount == 5) {
            removeNotice(0);
        }

        int key = id;
        if (id >= 0) {
            short[] actor = actors[id];
            if (actor[8] == -1) {
                return;
            }

            short sequence = actor[18];
            if (actor[8] == -1 || animations[actor[8]].length <= actor[37]) {
                return;
            }
            byte[][] sequences = animations[actor[8]][actor[37]];
            if (sequence >= sequences.length) {
                return;
            }
            int frame = sequences[sequence][0] & 0xFF;

            key = (actors[id][8] << 8) + frame;
        }

        for (int slot = 0; slot < 5; slot++) {
            if (noticeKeys[slot] == key) {
                removeNotice(slot);
                queueNotice(id);

                return;
            }

            if ((noticeKeys[slot] == -1 || noticeTimes[slot] <= 0)
                && (id < 0 || actors[id] != null)) {
                noticeKeys[slot] = key;
                noticeTimes[slot] = 2048;
                noticeCount++;

                return;
            }
        }
    }

    /**
     * Shifts the following entries down one place until a free key is reached, then frees the last
     * one moved.
     */
    public static final void removeNotice(int slot) {
        int next;
        for (next = slot + 1; next < 5 && noticeKeys[next] != -1; next++) {
            noticeKeys[next - 1] = noticeKeys[next];
            noticeTimes[next - 1] = noticeTimes[next];
        }
        noticeCount--;
        noticeKeys[next - 1] = -1;
    }

    /**
     * This base check only tests for an empty slot and ignores strict; an actor kept as an empty
     * array by removeActor counts as present here.
     */
    public boolean isActorRemoved(int index, boolean strict) {
        if (actors[index] == null) {
            return true;
        }

        return false;
    }

    /**
     * Inclusive at both ends.
     */
    public static final boolean inRange(int value, int min, int max) {
        if (value >= min && value <= max) {
            return true;
        }

        return false;
    }

    /**
     * Edges are inclusive, so rectangles that only touch overlap: (0, 0, 10, 10) and (10, 0, 5, 5)
     * do.
     */
    public static final boolean rectsOverlap(int x1, int y1, int width1, int height1,
        int x2, int y2, int width2, int height2) {
        if (x1 + width1 >= x2 && x1 <= x2 + width2 && y1 + height1 >= y2
            && y1 <= y2 + height2) {
            return true;
        }

        return false;
    }

    // Returns a value in [0, bound) from the upper bits of a random int.
    public static final int randomInt(int bound) {
        // The int is taken as unsigned, multiplied by bound and shifted down 32 bits: 0x80000000
        // with bound 10 gives 5, and bound 0 always gives 0.
        return (int) ((random.nextInt() & 0xFFFFFFFFL) * bound >> 32);
    }

    /**
     * Interruptions are ignored.
     */
    public static final void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Trims a negative origin into the size and floors sizes at 0 before setting the clip: x -5
     * with width 20 becomes x 0 with width 15.
     */
    public static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        if (x < 0) {
            width += x;
            x = 0;
        }

        if (y < 0) {
            height += y;
            y = 0;
        }

        if (width < 0) {
            width = 0;
        }

        if (height < 0) {
            height = 0;
        }

        graphics.setClip(x, y, width, height);
    }

    /**
     * Stores the region as the base for intersectClip and applies it.
     */
    public static final void setClipRegion(Graphics graphics, int x, int y, int width, int height) {
        clipX = x;

        clipY = y;

        clipWidth = width;

        clipHeight = height;

        setClipRect(graphics, x, y, width, height);
    }

    /**
     * Clips to the overlap of the stored region and the rectangle: region (0, 0, 176, 208) with
     * rectangle (170, 10, 16, 16) gives (170, 10, 6, 16).
     */
    public static final void intersectClip(Graphics graphics, int x, int y, int width, int height) {
        int left = Math.max(clipX, x);
        int top = Math.max(clipY, y);

        setClipRect(graphics, left, top,
            Math.min(clipX + clipWidth, x + width) - left,
            Math.min(clipY + clipHeight, y + height) - top);
    }

    public static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    /**
     * getClipRect and restoreClip save and restore the graphics clip as x, y, width and height.
     */
    public static final int[] getClipRect(Graphics graphics) {
        int[] clip = new int[4];
        clip[0] = graphics.getClipX();
        clip[1] = graphics.getClipY();
        clip[2] = graphics.getClipWidth();
        clip[3] = getClipHeight(graphics);
        return clip;
    }

    public static final void restoreClip(Graphics graphics, int[] clip) {
        setClipRect(graphics, clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Returns a copy of a byte, int, long, short or String array of one or two dimensions resized
     * to length, keeping the smaller of the two lengths' worth of leading elements and padding
     * with zeros or nulls. The element type comes from the class name, so a short[][] (class name
     * "[[S") takes the two-dimension short branch.
     */
    public static final Object resizeArray(Object source, int length) {
        Object result = null;
        String name = source.getClass().getName();
        int depth = 1;
        int oldLength = 0;

        for (; name.charAt(depth) == '['; depth++) {
        }
        switch (name.charAt(depth)) {
            case 'B':
                if (depth == 1) {
                    result = new byte[length];
                    oldLength = ((byte[]) source).length;
                    break;
                }
                result = new byte[length][];
                oldLength = ((byte[][]) source).length;
                break;
            case 'I':
                if (depth == 1) {
                    result = new int[length];
                    oldLength = ((int[]) source).length;
                    break;
                }
                result = new int[length][];
                oldLength = ((int[][]) source).length;
                break;
            case 'J':
                if (depth == 1) {
                    result = new long[length];
                    oldLength = ((long[]) source).length;
                    break;
                }
                result = new long[length][];
                oldLength = ((long[][]) source).length;
                break;
            case 'L':
                if (depth == 1) {
                    result = new String[length];
                    oldLength = ((String[]) source).length;
                    break;
                }
                result = new String[length][];
                oldLength = ((String[][]) source).length;
                break;
            case 'S':
                if (depth == 1) {
                    result = new short[length];
                    oldLength = ((short[]) source).length;
                    break;
                }
                result = new short[length][];
                oldLength = ((short[][]) source).length;
                break;
            default:
                break;
        }

        System.arraycopy(source, 0, result, 0, Math.min(oldLength, length));
        return result;
    }

    // Splits text into lines; a zero separator wraps by pixel width and breaks at backslashes.
    public static final String[] wrapText(String text, char separator, int maxWidth, Font font) {
        // Lines are limited to a character budget estimated from the width of "i", four times
        // larger in separator mode: 120 pixels with a 3-pixel "i" gives 40 characters. A line ends
        // at the separator, else at a backslash, else at the last space seen, else at the budget,
        // and the break character is skipped. In width mode, scanning stops once a space has been
        // seen and the width passes maxWidth. At most 100 lines are returned.
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        int length = text.length();
        int count = 0;

        String[] lines = new String[100];
        boolean byWidth = separator == '\0';

        int maxChars = Math.max(maxWidth / font.stringWidth("i") * (byWidth ? 1 : 4), 1);

        char[] chars = text.toCharArray();
        int start = 0;
        for (; length >= 0 && count < 100; count++) {
            int width = 0;
            length = Math.min(maxChars, chars.length - start);
            int separatorAt = -1;

            int breakAt = -1;

            int spaceAt = -1;
            if (length <= 0) {
                break;
            }

            int k = 0;
            char c;
            for (; k < length && separatorAt == -1 && breakAt == -1
                && (!byWidth || spaceAt < 0 || width <= maxWidth); width += font.charWidth(c), k++) {
                if ((c = chars[start + k]) == ' ') {
                    spaceAt = k;
                } else if (byWidth && breakAt == -1 && c == '\\') {
                    breakAt = k;
                } else if (!byWidth && separatorAt == -1 && c == separator) {
                    separatorAt = k;
                } else if (separatorAt == -1 && k == length - 1 && start + length == chars.length) {
                    separatorAt = k + 1;
                }
            }

            if (spaceAt > -1) {
                length = spaceAt;
            }

            if (breakAt > -1) {
                length = breakAt;
            }

            if (separatorAt > -1) {
                length = separatorAt;
            }

            lines[count] = new String(chars, start, length);

            start += length + 1;
        }

        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);

        return result;
    }

    /**
     * Requests collection twice in a row.
     */
    public static final void collectGarbage() {
        System.gc();

        System.gc();
    }

    // Opens a packed resource file and reads its table of entry offsets.
    public static final void openResource(int id) {
        // Reads "/NAME.bin" for the id. The first little-endian int is the table size in bytes,
        // which is also where entry 0 starts, and the table holds that many bytes divided by 4
        // offsets: a first int of 16 gives four offsets describing three entries. Errors are
        // swallowed, leaving whatever was set so far.
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }

            loadedResourceId = id;

            resourceStream = midlet.getClass().getResourceAsStream("/" + resourceNames[id] + ".bin");

            byte[] buffer = new byte[4];
            resourceStream.read(buffer);

            // From here on, resourcePosition tracks the current stream position. Right after
            // opening, the position is the end of the table.
            resourcePosition = readLittleEndianInt(buffer, 0);

            resourceTable = new int[resourcePosition >> 2];

            resourceTable[0] = resourcePosition;
            for (int entry = 1; entry < resourceTable.length; entry++) {
                resourceStream.read(buffer);

                resourceTable[entry] = readLittleEndianInt(buffer, 0);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Closes the stream and resets every tracking field, so the next read reopens the file.
     */
    public static final void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }

            resourceStream = null;

            resourceTable = null;

            resourcePosition = -1;

            loadedResourceId = -1;

        } catch (Exception e) {

        }
    }

    /**
     * Returns the bytes of one entry, or an empty array for any mode other than 0. A resource
     * already open with the same id is read in place; otherwise it is opened, read and closed, and
     * the previously open resource, if any, is reopened at its table end. An exception leaves the
     * result null or partly filled.
     */
    public static final byte[] readResource(int id, int entry, int mode) {
        byte[] data = null;
        System.gc();
        if (mode == 0) {
            try {
                boolean reopened = false;
                int previousId = loadedResourceId;
                if (resourceStream == null || resourcePosition == -1 || id != loadedResourceId) {
                    closeResource();
                    openResource(id);

                    reopened = true;
                }

                int begin = resourceTable[entry];
                int end = resourceTable[entry + 1];

                // the stream can only move forward, so reopen it to read an earlier entry
                if (begin < resourcePosition) {
                    closeResource();
                    openResource(id);
                }

                // Skips forward from the current position to the start of the entry.
                resourceStream.skip(begin - resourcePosition);

                data = new byte[end - begin];
                // Loops because read may return fewer bytes than asked for.
                for (int read = 0; read < data.length; read += resourceStream.read(data, read, data.length - read)) {
                }

                resourcePosition = end;
                if (reopened) {
                    closeResource();
                    if (previousId >= 0) {
                        openResource(previousId);
                    }
                }

            } catch (Exception e) {
            }

            System.gc();
            return data;
        }

        return new byte[0];
    }

    /**
     * Bytes 16, 0, 0, 0 give 16.
     */
    public static final int readLittleEndianInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF)
            + ((buffer[offset + 1] & 0xFF) << 8)
            + ((buffer[offset + 2] & 0xFF) << 16)
            + ((buffer[offset + 3] & 0xFF) << 24);
    }

    /**
     * Returns null when the bytes can't be decoded.
     */
    public static final Image createImageFromBytes(byte[] data) {
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Opens the sprite resource, sizes the cache to its entry count, and preloads every image only
     * when there are at most eight, the cache capacity; progress runs from fromProgress toward
     * toProgress, so image 4 of 8 between 10 and 50 shows 30.
     */
    public static final void loadImages(int fromProgress, int toProgress) {
        openResource(5);

        int count;
        imageCache = new Image[count = getEntryCount(5)];

        imageLastUsed = new long[count];

        cachedImageCount = 0;
        if (count <= 8) {
            for (int image = 0; image < count; image++) {
                loadImage(image);

                if (image % 10 == 0) {
                    progress = (byte) (fromProgress + (toProgress - fromProgress) * image / count);
                    flushDisplay();
                }
            }
        }

        closeResource();
    }

    // Evicts the least recently used images until fewer than eight are cached, then loads the image.
    public static final synchronized void ensureImageLoaded(int index) {
        // Ties go to the highest index, since the scan runs downward and switches only to a
        // strictly older time. The method is synchronized on the class.
        while (cachedImageCount >= 8) {
            long oldest = Long.MAX_VALUE;

            int victim = -1;
            for (int image = imageLastUsed.length - 1; image >= 0; image--) {
                if (imageCache[image] != null && oldest > imageLastUsed[image]) {
                    oldest = imageLastUsed[image];

                    victim = image;
                }
            }
            cachedImageCount--;

            imageCache[victim] = null;
        }
        loadImage(index);
    }

    /**
     * Only non-empty data counts toward the cache size; the image is stamped with frameTime.
     */
    public static final void loadImage(int index) {
        byte[] data = readResource(5, index, dataMode);
        if (data.length > 0) {
            cachedImageCount++;

            imageCache[index] = createImageFromBytes(data);

            imageLastUsed[index] = frameTime;
        }
    }

    /**
     * Opens the SFX resource, sizes the sound table to its entry count, and preloads all sounds
     * only when there are at most soundLimit, updating progress after each one.
     */
    public static final void loadSounds(int fromProgress, int toProgress) {
        openResource(8);

        int count;
        sounds = new byte[count = getEntryCount(8)][];

        soundLastUsed = new long[count];

        soundLoadCount = 0;
        if (count <= soundLimit) {
            for (int sound = 0; sound < count; sound++) {
                loadSound(sound);

                progress = (byte) (fromProgress + (toProgress - fromProgress) * sound / count);

                flushDisplay();
            }
        }

        closeResource();
    }

    /**
     * Loads one sound's bytes with dataMode and stamps it with frameTime.
     */
    public static final void loadSound(int index) {
        soundLoadCount++;

        sounds[index] = readResource(8, index, dataMode);

        soundLastUsed[index] = frameTime;
    }

    // A sound does not interrupt a more important one that is still within its cooldown.
    public static final void playSound(int sound) {
        if (!soundEnabled) {
            return;
        }

        long now = frameTime;

        // Sound indices act as priorities: with sound 3 started at time 1000 (cooldown 800), sound
        // 1 at 1500 is dropped, sound 5 at 1500 plays, and sound 1 at 1900 plays.
        if (currentSound >= 0 && now - lastSoundTime < soundCooldowns[currentSound]
            && sound <= currentSound) {
            return;
        }
        if (sounds[sound] == null) {
            loadSound(sound);
        } else {
            soundLastUsed[sound] = frameTime;
        }

        currentSound = sound;

        lastSoundTime = now;
        try {
            // The previous player is stopped and released before a new one is built from the MIDI
            // bytes.
            if (currentPlayer != null) {
                currentPlayer.stop();

                currentPlayer.deallocate();

                currentPlayer.close();

                currentPlayer = null;
            }

            currentPlayer = Manager.createPlayer(new ByteArrayInputStream(
                sounds[sound]), "audio/midi");

            currentPlayer.realize();

            currentPlayer.prefetch();

            VolumeControl control = (VolumeControl) currentPlayer.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(100);

                control.setMute(false);
            }

            // A loop count of 1 plays the sound once. Errors are ignored, but currentSound and
            // lastSoundTime were already updated, so the cooldown applies anyway.
            currentPlayer.setLoopCount(1);
            currentPlayer.start();

        } catch (Exception e) {

        }

    }

    /**
     * Repaints and waits for painting to finish unless repaintSuspended is set; returns whether it
     * painted.
     */
    public static final boolean flushDisplay() {
        if (!repaintSuspended) {
            canvas.repaint();

            canvas.serviceRepaints();

            return true;
        }
        return false;
    }

    /**
     * Entry point for the game loop thread, required by Runnable.
     */
    public abstract void run();

    /**
     * Receives command events as the CommandListener.
     */
    public abstract void commandAction(Command command, Displayable displayable);
}
