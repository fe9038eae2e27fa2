/*
 * Tests the achievement API against StubServer. A role's list is refused until initRole succeeds.
 * After that, each UpdateMode is applied and read back through a fresh list. Every call reports to
 * an Answer, and await() holds the test until onFinished has filled in code and data.
 * Achievement.init takes its key from Answer.serviceKey, so it must follow Game.initLoggedIn and
 * come before any role call. The update helper keeps the caller's AchievementDetail in step with
 * the server by copying back its personal and rarity parts.
 */
package cn.m4399.operate.api;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.m4399.operate.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

    @Test
    public void roleAchievements() throws Exception {
        Activity activity = Game.launch();
        Game.initLoggedIn(activity);
        Achievement.init(Answer.serviceKey());
        // The role starts out uninitialised, and the refusal below depends on that.
        assertFalse(Achievement.isRoleInit("s1", "hero"));

        // Not initialised yet: the list is refused without a request.
        assertEquals(3, list("s1", "hero").code);

        Answer<Void> init = new Answer<>();
        Achievement.initRole("s1", "hero", init);
        assertEquals(0, init.await().code);
        assertTrue(Achievement.isRoleInit("s1", "hero"));

        Answer<List<AchievementDetail>> list = list("s1", "hero");
        assertEquals(0, list.code);
        assertEquals(3, list.data.size());
        // Index 1 is the collector entry in the order the server lists them. Its target is 10
        // steps and its progress string starts at "0".
        AchievementDetail collector = list.data.get(1);
        assertEquals("collector", collector.id);
        assertEquals(10, collector.totalStepCounted);
        assertEquals("0", collector.personalAchieve.currentSteps);
        assertTrue(list.data.get(2).isHide);

        // Each mode as the stand-in keeps the steps: add 4 + 3, set 5, the larger of 5 and 2.
        update(Achievement.UpdateMode.UPDATE_ADD, 4, collector);
        assertEquals("7", update(Achievement.UpdateMode.UPDATE_ADD, 3, collector));
        assertEquals("5", update(Achievement.UpdateMode.UPDATE_SET, 5, collector));
        assertEquals("5", update(Achievement.UpdateMode.UPDATE_MAX, 2, collector));
        // Steps are at 5 of 10, so the target is not reached: achieveTime stays "0" and nothing is
        // counted as completed yet.
        assertEquals("0", collector.personalAchieve.achieveTime);
        // UPDATE_MAX with 10 lifts the steps from 5 to 10, the full total. That sets achieveTime
        // and raises countCompleted to 1.
        assertEquals("10", update(Achievement.UpdateMode.UPDATE_MAX, 10, collector));
        assertNotEquals("0", collector.personalAchieve.achieveTime);
        assertEquals(1, collector.rarityStatistics.countCompleted);

        // A second initRole of the same role needs no request.
        Answer<Void> again = new Answer<>();
        Achievement.initRole("s1", "hero", again);
        assertEquals(0, again.await().code);
    }

    @Test
    public void gameAchievements() throws Exception {
        Activity activity = Game.launch();
        Game.initLoggedIn(activity);
        Achievement.init(Answer.serviceKey());

        Answer<List<AchievementDetail>> list = new Answer<>();
        Achievement.getGameAchievement(list);
        assertEquals(0, list.await().code);
        assertEquals(3, list.data.size());
        assertEquals("First win", list.data.get(0).name);
        assertNull(list.data.get(0).personalAchieve);
    }

    private static Answer<List<AchievementDetail>> list(String server, String role) throws Exception {
        Answer<List<AchievementDetail>> list = new Answer<>();
        Achievement.getAchievementList(server, role, list);
        return list.await();
    }

    /** Updates the achievement of role "hero"; returns its steps as the list now shows them. */
    private static String update(Achievement.UpdateMode mode, int step, AchievementDetail achievement) throws Exception {
        Answer<Void> update = new Answer<>();
        Achievement.updateAchievement("s1", "hero", mode, achievement.id, step, update);
        assertEquals(0, update.await().code);
        // The list is fetched again because the update's own Answer is Answer<Void> and carries no
        // data.
        for (AchievementDetail a : list("s1", "hero").data) {
            if (a.id.equals(achievement.id)) {
                // Copying back keeps the caller's collector object current, so the later asserts
                // on achieveTime and countCompleted read the latest server values.
                achievement.personalAchieve = a.personalAchieve;
                achievement.rarityStatistics = a.rarityStatistics;
                return a.personalAchieve.currentSteps;
            }
        }
        // This is reached only if the id is not in the list; the error message names the id.
        throw new AssertionError(achievement.id);
    }
}
