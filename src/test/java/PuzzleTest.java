/*
 * Runs puzzles from menu page 0. startRun enters the run and toBoard goes from a puzzle's task
 * screen to its board. A wrong move leads to state 28, which offers a retry or the solution. A
 * solved puzzle shows 26, a shown solution 27, and the end of the run 31. Scores are checked
 * against points, which combines the clock and the number of hints, between the points for the
 * clock read before the last key and the clock read after it. After each test the loop is released
 * and puzzle mode left.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A puzzle run from menu code 2 (states 24-31), its scoring and its best score. */
public class PuzzleTest
{
    static void startRun()
    {
        GameAccess.menu();
        GameAccess.keys(GameAccess.DOWN, GameAccess.DOWN, GameAccess.FIRE);
        GameAccess.waitFor("displayState", 24);
        try
        {
            Thread.sleep(1100);
        } catch(InterruptedException e)
        {
        }
        GameAccess.key(GameAccess.FIRE);
    }

    /** From the puzzle's task screen (25) to its board. */
    static void toBoard()
    {
        GameAccess.waitFor("displayState", 25);
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 7);
    }

    static String solution()
    {
        return (String)GameAccess.get("solutionText");
    }

    static void wrongMove()
    {
        // Takes the first four-letter move in the list that is not the solution, so that no
        // promotion suffix is needed.
        for(String move : RulesTest.moves())
            if(!move.equals(solution()) && move.length() == 4)
            {
                GameAccess.play(move);
                break;
            }
        GameAccess.waitFor("displayState", 28);
    }

    static int score()
    {
        return GameAccess.getInt("puzzleScore");
    }

    static long clock()
    {
        return ((Long)GameAccess.get("whiteTime")).longValue();
    }

    static int points(long clock, int hints)
    {
        // For example, a clock of 5000 with one hint gives 1000 - 50 - 300 = 650. Any result under
        // 100 is raised to 100.
        return Math.max(100, 1000 - (int)(clock / 100) - 300 * hints);
    }

    /**
     * Plays the solution and returns the clock read before its last key: the clock that the
     * score is taken from, drawn by a later frame, is not below it.
     */
    static long solve()
    {
        String move = solution();
        GameAccess.cursorTo(move.substring(0, 2));
        GameAccess.key(GameAccess.FIRE);
        GameAccess.cursorTo(move.substring(2, 4));
        // Read before the last key because the clock keeps running until the frame that scores the
        // move.
        long before = clock();
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 26);
        return before;
    }

    /** The score for a clock between the one read before the last key and the one the move left. */
    static void scored(long before, int hints)
    {
        // The later clock is larger and so gives fewer points, making it the lower bound.
        int least = points(clock(), hints), most = points(before, hints);
        assertTrue(score() + " not in " + least + ".." + most, least <= score() && score() <= most);
    }

    @After
    public void leaveThePuzzles()
    {
        GameAccess.hold(false);
        GameAccess.set("puzzleMode", false);
        GameAccess.set("displayState", 7);
    }

    @Test
    public void aRunScoresRightMovesRetriesAndSolutionsAndKeepsTheBest()
    {
        // Every scored puzzle gives at least 100, so the total of nine scored puzzles exceeds this
        // preset best.
        GameAccess.set("highScore", 100);
        startRun();

        toBoard();
        wrongMove();
        // Select on state 28 retries: it counts one retry and clears the history. The retry is
        // then charged like a hint.
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 7);
        assertEquals(1, GameAccess.getInt("puzzleRetries"));
        assertEquals(0, GameAccess.getInt("historyLength"));
        scored(solve(), 1);
        int total = GameAccess.getInt("totalScore");
        assertEquals(score(), total);
        GameAccess.key(GameAccess.FIRE);

        toBoard();
        wrongMove();
        // Down and select take the second choice, which shows the solution and gives nothing.
        GameAccess.keys(GameAccess.DOWN, GameAccess.FIRE);
        GameAccess.waitFor("displayState", 27);
        assertEquals("no points for a shown solution", 0, score());
        assertEquals(total, GameAccess.getInt("totalScore"));
        GameAccess.key(GameAccess.FIRE);

        // Puzzles 3 to 10 are solved at once without hints; after the tenth the run ends on state
        // 31.
        for(int puzzle = 3; puzzle <= 10; puzzle++)
        {
            toBoard();
            assertEquals(puzzle, GameAccess.getInt("puzzleNumber"));
            scored(solve(), 0);
            total += score();
            GameAccess.key(GameAccess.FIRE);
        }
        assertEquals(total, GameAccess.getInt("totalScore"));
        GameAccess.waitFor("displayState", 31);
        GameAccess.key(GameAccess.FIRE);
        assertEquals(total, GameAccess.getInt("highScore"));
        // Held, so no frame writes highScore while it is zeroed and syncSettings(false) brings the
        // stored best back.
        GameAccess.hold(true);
        GameAccess.set("highScore", 0);
        GameAccess.call("syncSettings", false);
        assertEquals("the best score is in CMSetup", total, GameAccess.getInt("highScore"));
    }

    @Test
    public void slowAnswersScoreAtLeastAHundredAndSevenAndNineActOnThePuzzle()
    {
        startRun();
        toBoard();
        // Key 7 shows the task again with the clock started afresh.
        GameAccess.set("clockBase", 200000L);
        GameAccess.key('7');
        GameAccess.waitFor("displayState", 25);
        assertTrue("the clock starts afresh", ((Long)GameAccess.get("clockBase")).longValue() < 200000L);
        toBoard();
        GameAccess.set("clockBase", 200000L);
        try
        {
            Thread.sleep(200);
        } catch(InterruptedException e)
        {
        }
        GameAccess.play(solution());
        GameAccess.waitFor("displayState", 26);
        assertEquals(100, score());
        GameAccess.key(GameAccess.FIRE);

        // Key 9 blinks the solution and gives no points.
        toBoard();
        String solution = solution();
        GameAccess.key('9');
        GameAccess.waitFor("displayState", 27);
        assertEquals(0, score());
        Object shown = GameAccess.get("playerMove");
        // formatMove renders the blinked move in the same form as solutionText.
        assertEquals(solution, GameAccess.call("formatMove", shown));
    }

    @Test
    public void aRunIsSavedAndLoadedAsAPuzzleSession()
    {
        startRun();
        toBoard();
        GameAccess.play(solution());
        GameAccess.waitFor("displayState", 26);
        GameAccess.key(GameAccess.FIRE);
        toBoard();
        GameAccess.hold(true);
        int puzzle = GameAccess.getInt("puzzleIndex");
        int points = GameAccess.getInt("totalScore");
        assertTrue(SaveTest.save(-1, "Run"));
        long clock = clock();

        GameAccess.set("puzzleMode", false);
        // Leaving puzzle mode and restarting from the start position means the load alone must
        // bring back the run's state.
        GameAccess.call("restart", GameAccess.get("startPosition"));
        GameAccess.call("loadRecord", SaveTest.record("Run"));
        assertTrue(((Boolean)GameAccess.get("puzzleMode")).booleanValue());
        assertEquals(puzzle, GameAccess.getInt("puzzleIndex"));
        // The first puzzle was solved, so the saved puzzle is number 2.
        assertEquals(2, GameAccess.getInt("puzzleNumber"));
        assertEquals(points, GameAccess.getInt("totalScore"));
        // The loop is held, so the clock read after saving has not moved and must equal the loaded
        // base.
        assertEquals("the clock goes on from the saved time", clock, ((Long)GameAccess.get("clockBase")).longValue());
        // Removes the saved record so later tests do not find it.
        GameAccess.call("removeRecord", SaveTest.record("Run"));
    }
}
