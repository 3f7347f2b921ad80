/*
 * Tests that the scripted interactions work end to end: picking up, drinking, equipping, doors,
 * the sign, the box and the level's start block. Each test drives the running game through the
 * GameTest helpers. It clears the scene, writes actor and player-state entries directly, sends
 * keys or commands to the screen, and then polls with waitFor until the loop shows the expected
 * change. The assertions read GameBase's shared static arrays, the queued notices and pixels of a
 * screenshot. Setup that spawns an actor or reads the interpreter's registers runs inside
 * paused(...).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameBase.actors;
import static unnamed.GameBase.playerState;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The script calls: pick up, drink, equip, doors, the sign, the box and the level's start block.
 */
public class ScriptCallTest extends GameTest {
    @Test
    public void walkingOntoAPotionPicksItUpUnlessTheBagIsFull() throws Exception {
        clearScene();
        screen().commandAction(screen().soundCommand, screen());
        // Entry 3 at 0 brings actor 5 into the scene. The pick-up shows as that entry turning to
        // -1, and playerState[67] then holds the actor number 5.
        actors[5][3] = 0;
        place(5, 184, 160);
        press(Canvas.RIGHT);
        waitFor("the pick-up", () -> actors[5][3] == -1);
        release(Canvas.RIGHT);
        assertEquals(5, playerState[67]);
        assertTrue("its notice", queued(2 << 8));
        assertEquals(0, GameBase.currentSound);
        waitFor("its icon", () -> anywhere(shot(), POTION));

        // Slot 67 already holds the first potion, so setting 68 to 76 leaves no free slot. The
        // second potion must then raise the bag-full notice instead of being taken.
        for (int slot = 68; slot < 77; slot++) {
            playerState[slot] = 1;
        }
        actors[6][3] = 0;
        // Player coordinates in playerState[4] and [5] are kept doubled, as PERSOBJS stores them,
        // so halving gives place()'s scale. The extra 10 puts the potion just to the player's
        // right.
        place(6, playerState[4] / 2 + 10, playerState[5] / 2);
        waitFor("the bag-full notice", () -> queued(-3));
        // Entry 3 still at 0 means the potion stayed on the ground.
        assertEquals(0, actors[6][3]);
    }

    @Test
    public void starDrinksAPotionFromTheBag() throws Exception {
        clearScene();
        screen().commandAction(screen().soundCommand, screen());
        // The drink raises 50 to 80 here. Later the ground potion takes 90 only to 100, not 120,
        // so both the increase and its upper limit are checked.
        playerState[26] = 50;
        screen().keyPressed(Canvas.KEY_STAR);
        waitFor("the no-potion notice", () -> queued(2 << 8));
        assertEquals(50, playerState[26]);

        // Entry 3 at -1 and slot 67 at 5 put actor 5 in the bag without walking onto it.
        actors[5][3] = -1;
        playerState[67] = 5;
        screen().keyPressed(Canvas.KEY_STAR);
        waitFor("the drink", () -> playerState[26] == 80);
        assertEquals(5, GameBase.currentSound);
        assertTrue("the green number", anywhere(shot(), 0x00ff00));
        // A drunk potion leaves the actor table entirely, not just the bag, and slot 67 goes back
        // to -1.
        waitFor("the potion used up", () -> actors[5] == null);
        assertEquals(-1, playerState[67]);

        // FIRE facing a potion on the ground drinks it there (the player faces down).
        playerState[26] = 90;
        actors[6][3] = 0;
        // 12 units below the player's start at (160, 160), which is the tile the player faces.
        place(6, 160, 172);
        screen().keyPressed(Canvas.KEY_NUM5);
        waitFor("the drink on the ground", () -> playerState[26] == 100 && actors[6] == null);
    }

    @Test
    public void fireEquipsAWeaponAndDropsTheFirst() throws Exception {
        clearScene();
        actors[7][3] = 0;
        place(7, 160, 170);
        screen().keyPressed(Canvas.KEY_NUM5);
        waitFor("the weapon equipped", () -> playerState[77] == 7);
        // 28 is the player template's field 28 value, 20, plus the first weapon's attack of 8.
        assertEquals(28, playerState[28]);
        assertEquals(-1, actors[7][3]);
        assertEquals(-1, playerState[67]);

        short[][] second = { null };
        // Template 283 is the weapon with attack 5. Spawning it 20 units below the player, inside
        // paused, means FIRE meets it on the next press.
        paused(() -> {
            second[0] = actors[GameBase.spawnActor(283, 0, playerState[4], playerState[5] + 20)];
            second[0][54] = 13;
            second[0][55] = 50;
        });
        screen().keyPressed(Canvas.KEY_NUM5);
        waitFor("the second weapon equipped", () -> playerState[77] >= 0 && actors[playerState[77]] == second[0]);
        // 20 + 5 = 25. The first weapon's bonus is replaced, not added to.
        assertEquals(25, playerState[28]);
        frames(1000);
        assertEquals("a loot weapon kept", 25, playerState[28]);
        assertSame(second[0], actors[playerState[77]]);
        // The dropped weapon returns to the scene with entry 3 at 0, and it lands within 48 units
        // of the player on each axis.
        assertEquals(0, actors[7][3]);
        assertTrue(Math.abs(actors[7][4] - playerState[4]) < 48 && Math.abs(actors[7][5] - playerState[5]) < 48);
    }

    @Test
    public void theDoorsLeadToLayerOneAndBack() throws Exception {
        clearScene();
        actors[9][3] = 0;
        // Entry 3 puts each door on its own layer: door 9 on layer 0, door 10 on layer 1. The
        // potion at (200, 150) is on layer 0 only, so its absence on layer 1 proves the other
        // layer is drawn.
        actors[10][3] = 1;
        actors[5][3] = 0;
        place(5, 200, 150);
        // Just below the door at (240, 96), so one step up makes the player face it.
        place(0, 240, 114);
        press(Canvas.UP);
        waitFor("the player facing the door", () -> playerState[18] == 0);
        release(Canvas.UP);
        press(Canvas.FIRE);
        waitFor("team 1", () -> GameBase.team == 1 && GameScreen.drawnTeam == 1);
        assertEquals(1, playerState[3]);
        assertEquals(216, playerState[5]);
        int[] shot = shot();
        assertEquals(FLOOR_TEAM1, pixel(shot, 230, 140));
        assertEquals("the layer 1 door", DOOR, pixel(shot, 240, 90));
        assertEquals("no layer 0 potion", FLOOR_TEAM1, pixel(shot, 200, 150));

        press(Canvas.UP);
        waitFor("the player facing the door", () -> playerState[18] == 0);
        release(Canvas.UP);
        press(Canvas.FIRE);
        waitFor("team 0", () -> GameBase.team == 0 && GameScreen.drawnTeam == 0);
        waitFor("the potion drawn", () -> shows(230, 140, FLOOR) && shows(200, 150, POTION));
    }

    @Test
    public void theSignOpensATextBoxAndTheGameWaits() throws Exception {
        clearScene();
        actors[11][3] = 0;
        place(11, 160, 172);
        short[] enemy = actors[2];
        place(2, 220, 160);
        enemy[3] = 0;
        enemy[63] = -1;
        press(Canvas.FIRE);
        waitFor("the text box", () -> GameScreen.textLines != null);
        // The box holds text 0 split into lines; joining them with single spaces must give back
        // the whole text.
        assertEquals(GameScreen.texts[0], String.join(" ", GameScreen.textLines));
        assertEquals("no result left on the stack", -1, GameBase.stackTop);
        // The pixel at (168, 170) lies inside the box, whose image is 0x203060. JPEG may shift the
        // channels a little, so the test only asks for blue above 0x40 and red below 0x40.
        int box = shot()[170 * GameBase.viewWidth + 168];
        assertTrue(Integer.toHexString(box), (box & 0xff) > 0x40 && (box >> 16 & 0xff) < 0x40);
        short x = enemy[4];
        // The enemy's x staying fixed for 300 frames shows the game waits while the box is open.
        // After the box closes it moves left, to a smaller x.
        frames(300);
        assertEquals(x, enemy[4]);
        press(Canvas.FIRE);
        waitFor("the box closed and the enemy moving", () -> GameScreen.textLines == null && enemy[4] < x);
    }

    @Test
    public void fireOpensTheBox() throws Exception {
        clearScene();
        actors[8][3] = 0;
        place(8, 160, 172);
        press(Canvas.FIRE);
        waitFor("the box opened", () -> actors[8] == null);
        assertEquals(1, GameBase.totalExperience);
        assertEquals(1, playerState[64]);
        assertTrue(queued(-2));
    }

    @Test
    public void theStartBlockSetsTheFlags() {
        // No input is sent. Both flags must already be set by the level's start block by the time
        // the test runs.
        assertTrue(GameBase.isFlagSet(1999));
        assertTrue(GameBase.isFlagSet(2000));
    }

    @Test
    public void aBlockThatThrowsPutsTheEventScriptBack() throws Exception {
        // The block pushes 1 and 0 and then divides, so it fails midway. The current script, pc
        // and stack top must come back exactly as they were before the call.
        paused(() -> {
            byte[] script = GameBase.scripts[GameBase.scriptIndex];
            int pc = GameBase.pc;
            int top = GameBase.stackTop;
            // 1 / 0
            GameBase.executeBlock(new byte[] { 35, 1, 35, 0, 34 }, 0);
            assertSame(script, GameBase.scripts[GameBase.scriptIndex]);
            assertEquals(pc, GameBase.pc);
            assertEquals(top, GameBase.stackTop);
        });
    }
}
