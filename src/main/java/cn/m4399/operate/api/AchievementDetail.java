/*
 * Serializable record of one achievement, holding its definition, rarity counts and the player's
 * own progress. Both nested classes also implement Serializable, which Java serialization requires
 * for the whole object graph.
 */
package cn.m4399.operate.api;

import java.io.Serializable;

/**
 * 成就信息
 */
public class AchievementDetail implements Serializable {
    /**
     * 成就id
     */
    public String id;
    /**
     * 成就名称
     */
    public String name;
    /**
     * 成就所需的总步数
     */
    public int totalStepCounted;
    /**
     * 是否对玩家隐藏
     */
    public boolean isHide;
    /**
     * 成就稀有度统计
     */
    public RarityStatistics rarityStatistics;
    /**
     * 个人成就完成情况
     */
    public PersonalAchieve personalAchieve;

    /**
     * The completion share can be derived as countCompleted over countAll.
     */
    public static class RarityStatistics implements Serializable {
        /**
         * 成就完成人数
         */
        public int countCompleted;
        /**
         * 成就人数统计总数
         */
        public int countAll;
    }

    /**
     * Both values are kept as text rather than as numbers or dates.
     */
    public static class PersonalAchieve implements Serializable {
        /**
         * 个人获得此成就的时间
         */
        public String achieveTime;
        /**
         * 个人已完成的步数
         */
        public String currentSteps;
    }
}
