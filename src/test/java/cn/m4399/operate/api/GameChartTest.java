/*
 * Tests the game chart API against StubServer. It lists the game's charts, submits scores for
 * three roles to chart "1", then reads that chart by page and around one role. GameChart.init must
 * receive the key from Answer.serviceKey before these calls. Ranks come back as strings, with the
 * highest score first.
 */
package cn.m4399.operate.api;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.m4399.operate.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameChartTest {

    @Test
    public void charts() throws Exception {
        Activity activity = Game.launch();
        Game.initLoggedIn(activity);
        GameChart.init(Answer.serviceKey());

        Answer<List<ChartDescriptor>> charts = new Answer<>();
        GameChart.getGameChart(charts);
        assertEquals(0, charts.await().code);
        assertEquals(2, charts.data.size());
        assertEquals("High score", charts.data.get(0).rankName);
        assertEquals(Game.GAME_KEY, charts.data.get(0).gameKey);

        // Scores of 300, 120 and 80 give the order mage, hero, rogue, so hero ranks "2".
        submit("hero", "Hero", 120f);
        submit("mage", "Mage", 300f);
        submit("rogue", "Rogue", 80f);

        // Pages of two, best first.
        List<ChartItem> first = range(2, 1);
        assertEquals(2, first.size());
        assertEquals("mage", first.get(0).roleId);
        assertEquals("1", first.get(0).rank);
        assertEquals(120f, first.get(1).score, 0);
        // Page 2 with a page size of 2 holds only the third entry, rogue.
        assertEquals("rogue", range(2, 2).get(0).roleId);

        // One above and one below the hero.
        Answer<List<ChartItem>> around = new Answer<>();
        GameChart.getChartAroundRole("1", 0, "hero", 1, 1, around);
        assertEquals(0, around.await().code);
        // The list is ordered best first, so hero sits at index 1, between mage above and rogue
        // below.
        assertEquals(3, around.data.size());
        assertEquals("Hero", around.data.get(1).roleName);
        assertEquals("2", around.data.get(1).rank);

        PtUser user = GameChart.getPtUser();
        assertEquals("10001", user.ptUid);
        assertEquals("Player 10001", user.nick);
    }

    private static void submit(String roleId, String roleName, float score) throws Exception {
        Answer<Boolean> update = new Answer<>();
        GameChart.updateByRole("1", 0, roleId, roleName, "s1", score, update);
        assertEquals(0, update.await().code);
        // data is true when the server accepted the score.
        assertTrue(update.data);
    }

    private static List<ChartItem> range(int pageSize, int pageNo) throws Exception {
        Answer<List<ChartItem>> range = new Answer<>();
        GameChart.getChartByRange("1", 0, pageSize, pageNo, range);
        assertEquals(0, range.await().code);
        return range.data;
    }
}
