/*
 * Starts the real game under MicroEmulator through GameTest, then checks it from outside: pixels
 * of a paint on the event thread for the first picture and for redraws, player and camera fields
 * while keys are held, the moveDirection each key gives, the solid edge of the map, sound
 * toggling, and an exit followed by a fresh start in the same VM. Tests that change the scene do
 * it while the loop is paused or between frames, and wait up to 15 seconds for each outcome.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameBase.cameraX;
import static unnamed.GameBase.playerState;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Start, walk, sound and exit, in the game as MicroEmulator runs it.
 */
public class GameScreenTest extends GameTest {
    @Test
    public void startShowsLevelZero() throws Exception {
        // Bring the enemy and the sign into view, and keep the enemy still.
        GameBase.actors[2][15] = 0;
        // The enemy at (130, 200) and the sign at x 132 both fall inside the view around the
        // player at (160, 160).
        place(2, 130, 200);
        place(11, 60 + 72, 120);
        waitFor("the enemy and the sign drawn", () -> shows(130, 200, ENEMY) && shows(132, 120, SIGN));
        int[] shot = shot();
        // Each object is recognised by the placeholder colour its sprite or tile carries.
        assertEquals(PLAYER, pixel(shot, 160, 160));
        assertEquals(WEAPON, pixel(shot, 200, 120));
        assertEquals(BOX, pixel(shot, 100, 120));
        assertEquals(DOOR, pixel(shot, 240, 96));
        assertEquals(POTION, pixel(shot, 120, 220));
        // The floor in team 0's palette (PAL entry 2), and the status line over it.
        assertEquals(FLOOR, pixel(shot, 150, 100));
        boolean text = false;
        for (int x = 2; x < 60; x++) {
            // Row 6 from x 2 lies inside the status line drawn at (2, 2), whose text is white.
            text |= (shot[6 * screen().getWidth() + x] & 0xffffff) == 0xffffff;
        }
        assertTrue("the status line", text);
    }

    @Test
    public void walkMovesScrollsAndStopsAtWalls() throws Exception {
        clearScene();
        // By the map's corner the camera is clamped, so only what moved is redrawn.
        place(0, 80, 80);
        waitFor("the camera at the corner", () -> cameraX == 0 && GameBase.cameraY == 0);
        press(Canvas.RIGHT);
        // 200 half units is 100 pixels, 20 right of the start.
        waitFor("a walk right", () -> playerState[4] >= 200);
        release(Canvas.RIGHT);
        // With the camera clamped, only the player's old and new rectangles are redrawn, so the
        // floor must show again at the old spot.
        waitFor("the old spot redrawn", () -> shows(80, 80, FLOOR) && shows(playerState[4] / 2, 80, PLAYER));

        // Key 3 sets direction 5, which raises x and lowers y from 160 half units.
        screen().keyPressed(Canvas.KEY_NUM3);
        waitFor("a walk up-right", () -> playerState[4] >= 210 && playerState[5] <= 150);
        screen().keyReleased(Canvas.KEY_NUM3);

        // In the open the camera follows the player.
        place(0, 160, 160);
        screen().keyPressed(Canvas.KEY_NUM6);
        // In the open the camera sits 88 pixels, half of the 176-pixel view, left of the player.
        waitFor("the map scrolled", () -> playerState[4] >= 340 && cameraX == playerState[4] / 2 - 88);
        screen().keyReleased(Canvas.KEY_NUM6);

        // The border wall ends at x 64: the player's left edge stops there (x 70, 140 half units).
        place(0, 80, 80);
        screen().keyPressed(Canvas.KEY_NUM4);
        int[] last = { -1 };
        long[] since = { 0 };
        // The player counts as stopped once x is unchanged for 500 ms of loop time.
        waitFor("the player to stop", () -> {
            if (playerState[4] != last[0]) {
                last[0] = playerState[4];
                since[0] = GameBase.frameTime;
            }
            return GameBase.frameTime - since[0] > 500;
        });
        assertEquals(140, playerState[4]);
    }

    @Test
    public void keysSetTheDirectionsAndFireClosesATextBoxFirst() throws Exception {
        GameScreen s = screen();
        // Each pair is a key code and the moveDirection it must give; the arrows through
        // getKeyCode and the digits map to the same values.
        int[][] keys = { { s.getKeyCode(Canvas.LEFT), 0 }, { Canvas.KEY_NUM4, 0 }, { s.getKeyCode(Canvas.RIGHT), 1 },
            { Canvas.KEY_NUM6, 1 }, { s.getKeyCode(Canvas.UP), 2 }, { Canvas.KEY_NUM2, 2 },
            { s.getKeyCode(Canvas.DOWN), 3 }, { Canvas.KEY_NUM8, 3 }, { Canvas.KEY_NUM1, 4 }, { Canvas.KEY_NUM3, 5 },
            { Canvas.KEY_NUM7, 6 }, { Canvas.KEY_NUM9, 7 }, { Canvas.KEY_STAR, 9 } };
        // Paused, so the loop does not run between each press and its check.
        paused(() -> {
            for (int[] key : keys) {
                s.keyPressed(key[0]);
                assertEquals(key[1], GameBase.moveDirection);
                s.keyReleased(key[0]);
                // Only a walk ends with the key; the drink waits for the loop.
                assertEquals(key[1] <= 7 ? -1 : 9, GameBase.moveDirection);
            }
            // Clears the 9 that the star key left behind.
            GameBase.moveDirection = -1;
        });
        clearScene();
        GameScreen.textLines = new String[] { "a" };
        // The first FIRE only closes the box; the second starts the swing, field 37 at 3.
        s.keyPressed(Canvas.KEY_NUM5);
        assertNull(GameScreen.textLines);
        assertFalse(GameBase.actionPending);
        s.keyPressed(Canvas.KEY_NUM5);
        waitFor("the swing", () -> playerState[37] == 3);
    }

    @Test
    public void outsideTheMapIsSolid() throws Exception {
        paused(() -> {
            GameBase.currentActor = 0;
            // Both points lie outside the map, so the default solid flags come back.
            assertEquals(0x80, screen().getTileFlags(-100, -100));
            assertEquals(0x80, screen().getTileFlags(2000, 200));
        });
    }

    @Test
    public void aStateTheSpriteLacksHasNoSequence() throws Exception {
        paused(() -> {
            // The potion's sprite has state 0 alone.
            GameBase.setActorField(5, 37, 1);
            GameBase.setActorDirection(5, 3);
            assertFalse(GameBase.updateActorFrame(5));
            GameBase.queueNotice(5);
            assertFalse(queued(GameBase.actors[5][8] << 8));
        });
    }

    @Test
    public void soundCommandSwitchesSound() throws Exception {
        clearScene();
        // GameTest's setup switched sound off, so the command turns it on.
        assertFalse(GameBase.soundEnabled);
        screen().commandAction(screen().soundCommand, screen());
        assertTrue(GameBase.soundEnabled);
        press(Canvas.FIRE);
        // The swing from FIRE plays sound 1 through a MIDI player once sound is on.
        waitFor("the swing's MIDI player", () -> GameBase.currentSound == 1 && GameBase.currentPlayer != null);
        screen().commandAction(screen().soundCommand, screen());
        assertFalse(GameBase.soundEnabled);
    }

    @Test
    public void exitEndsTheMidletAndANewStartIsFresh() throws Exception {
        Thread loop = GameBase.thread;
        place(0, 100, 100);
        playerState[26] = 10;
        // Exit ends the loop thread and clears the game's state.
        screen().commandAction(screen().exitCommand, screen());
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(GameBase.thread);
        assertNull(GameBase.playerState);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BoidsMIDlet);
        // Until the next start has loaded, the screen shows the (empty) loading bar.
        Image image = Image.createImage(screen().getWidth(), screen().getHeight());
        screen().paint(image.getGraphics());
        int[] bar = new int[1];
        image.getRGB(bar, 0, 1, 20, screen().getHeight() / 2, 1, 1);
        // With progress at 0, the bar's left edge is the only white at x 20.
        assertEquals(0xffffff, bar[0] & 0xffffff);

        Headless.main(ARGS);
        waitFor("the level to be drawn", () -> GameScreen.drawnTeam == 0);
        // After the moved, hurt game, the player is back at its spawn x 320 with full health, and
        // all 13 actors are spawned again.
        assertEquals(320, playerState[4]);
        assertEquals(100, playerState[26]);
        assertEquals(13, GameBase.actorCount);
    }
}
