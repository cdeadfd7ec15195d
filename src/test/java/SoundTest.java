/*
 * Plays moves at each sound level and reads which track the game started and the state of its
 * Player, then checks that hiding the canvas stops and drops the player. silence stops any player
 * and sets the level to 0, so sound never carries into a later test.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Move, capture, check and result sounds at sound levels 0, 1 and 2, on MicroEmulator's MIDI players. */
public class SoundTest
{
    @After
    public void silence()
    {
        GameAccess.call("stopPlayer");
        GameAccess.set("soundLevel", 0);
    }

    static int playing()
    {
        return GameAccess.getInt("playingSound");
    }

    static Player player(int track)
    {
        return ((Player[])GameAccess.get("players"))[track];
    }

    /**
     * At level 2 the opening move starts track 2; at lower levels no move sound plays.
     */
    static void foolsMate(int level)
    {
        GameAccess.newGame(true, false, 0);
        GameAccess.call("stopPlayer");
        GameAccess.set("soundLevel", level);
        GameAccess.play("f2f3");
        assertEquals(level == 2 ? 2 : -1, playing());
        GameAccess.play("e7e5");
        GameAccess.play("g2g4");
        GameAccess.play("d8h4");
        GameAccess.waitFor("displayState", 9);
    }

    @Test
    public void eachLevelStartsItsTracksAndHidingTheCanvasStopsThem()
    {
        GameAccess.newGame(true, false, 0);
        GameAccess.set("soundLevel", 2);
        GameAccess.play("e2e4");
        assertEquals(2, playing());
        Player move = player(2);
        assertEquals(Player.STARTED, move.getState());
        GameAccess.play("d7d5");
        GameAccess.play("e4d5");
        assertEquals(4, playing());
        // Starting the capture track closes the earlier move player.
        assertEquals(Player.CLOSED, move.getState());
        GameAccess.play("e7e6");
        GameAccess.play("f1b5");
        assertEquals(5, playing());
        Player check = player(5);
        assertEquals(Player.STARTED, check.getState());
        // hideNotify is called as the platform would call it when the canvas is hidden.
        GameAccess.invoke(GameAccess.type("Game"), GameAccess.get("instance"), "hideNotify");
        assertEquals(-1, playing());
        assertEquals(Player.CLOSED, check.getState());
        assertNull(player(5));
        GameAccess.waitFor("displayState", 7);

        foolsMate(1);
        // At level 1 the mate still starts a result track, 6 or 7.
        assertTrue(playing() == 6 || playing() == 7);
        assertEquals(Player.STARTED, player(playing()).getState());
        GameAccess.waitFor("displayState", 7);

        foolsMate(0);
        assertEquals(-1, playing());
    }
}
