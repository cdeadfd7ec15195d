/*
 * For each of the three help entries on menu page 5, the test selects its row with SettingsTest's
 * helpers and enters its display state. It pages right to the last page and back left to page 0.
 * One more left then returns to menu page 5 with the same row still selected. Finally it checks
 * that the version text matches the jad written by GameAccess.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The Help page of the menu: two help sets and About (codes 51-53, states 37-39). */
public class HelpTest
{
    @Test
    public void eachSetPagesToItsLastPageAndBackToTheMenu()
    {
        // pages holds each set's page count, so helpPage runs from 0 to count - 1.
        int codes[] = { 51, 52, 53 }, states[] = { 37, 38, 39 }, pages[] = { 4, 5, 5 };
        for(int set = 0; set < 3; set++)
        {
            SettingsTest.page(5);
            assertEquals(codes[set], ((byte[][])GameAccess.get("menuGroups"))[5][set + 1]);
            SettingsTest.row(set + 1);
            GameAccess.key(GameAccess.FIRE);
            GameAccess.waitFor("displayState", states[set]);

            for(int page = 1; page < pages[set]; page++)
            {
                GameAccess.key(GameAccess.RIGHT);
                assertEquals(page, GameAccess.getInt("helpPage"));
            }
            // Starts at count - 2 because the rightward loop left the display on the last page,
            // count - 1.
            for(int page = pages[set] - 2; page >= 0; page--)
            {
                GameAccess.key(GameAccess.LEFT);
                assertEquals(page, GameAccess.getInt("helpPage"));
            }
            assertEquals(states[set], GameAccess.getInt("displayState"));
            // A left on page 0 leaves the help for the menu instead of paging.
            GameAccess.key(GameAccess.LEFT);
            assertEquals(7, GameAccess.getInt("displayState"));
            assertTrue((Boolean)GameAccess.get("menuActive"));
            assertEquals(5, GameAccess.getInt("menuSection"));
            assertEquals(set + 1, ((Number)GameAccess.get("menuItem")).intValue());
            GameAccess.set("menuActive", false);
        }
        // versionText comes from the MIDlet-Version that GameAccess.start wrote into the jad.
        assertEquals(GameAccess.VERSION, GameAccess.get("versionText"));
    }
}
