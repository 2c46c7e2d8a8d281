package main;

import app.engine.RandomUtil;

/**
 * Game state and content tables, all static: the player's stats, the inventory, equipment,
 * skills, quests, titles, the purchase flags, the list buffers the menus draw and every text the
 * game shows.
 *
 * Saved work tables (GameCanvas saveGame/loadGame):
 * - itemRecords, a copy of itemDefaults, holds one 8-int record per item id: count, upgrade level,
 *   two unused ints (these four are saved), then the constants category, base stat, price and
 *   recipe group.
 * - questRecords, a copy of questDefaults, holds three ints per quest id (state, kill progress,
 *   the NPC kind the quest is currently tied to) followed by the total kill count.
 */
public final class DialogueData {

    /**
     * Loops index QUESTS and the quest text tables by every id below QUEST_COUNT, so each needs
     * that many rows.
     */
    private static final int ITEM_COUNT = 113;
    private static final int QUEST_COUNT = 81;
    /** Quests below this id are the main story; the others are side quests. */
    private static final int FIRST_SIDE_QUEST = 44;

    // Item categories.
    private static final int WEAPON = 0;
    private static final int HAT = 1;
    private static final int CLOTHES = 2;
    private static final int ARTIFACT = 3;
    private static final int CONSUMABLE = 4;
    private static final int MATERIAL = 5;

    // Fields of an item record in itemRecords.
    private static final int I_COUNT = 0;
    private static final int I_LEVEL = 1;
    /**
     * Category, stat, price and group are only ever read from itemDefaults. Their copies in
     * itemRecords are not read.
     */
    private static final int I_CATEGORY = 4;
    private static final int I_STAT = 5;
    private static final int I_PRICE = 6;
    private static final int I_GROUP = 7;

    // Fields of a quest record in questRecords.
    private static final int Q_STATE = 0;
    private static final int Q_PROGRESS = 1;
    private static final int Q_NPC = 2;
    /** Index of the total kill count in questRecords. */
    private static final int KILLS = QUEST_COUNT * 3;

    // Quest goal types.
    private static final int TALK = 0;
    private static final int KILL = 1;
    private static final int ITEM = 2;

    // Columns of QUESTS.
    private static final int GIVER = 0;
    private static final int HANDIN = 1;
    private static final int TYPE = 2;
    private static final int TARGET = 3;
    private static final int AMOUNT = 4;
    private static final int GOLD = 5;
    private static final int EXP = 6;
    private static final int REWARD = 7;
    private static final int REWARD_COUNT = 8;
    private static final int FOLLOW = 9;
    private static final int CHAIN = 10;
    private static final int EXTRA = 11;

    // Stats a title can raise.
    private static final int ATTACK = 1;
    private static final int DEFENSE = 2;
    private static final int CRIT = 3;
    private static final int HP = 4;
    private static final int ENERGY = 5;

    // ---------------------------------------------------------------- player

    /** Player level. */
    static int level = 1;
    /** The player's current HP. 0 or less is dead. */
    static int currentHp;
    /** Current energy, spent by skills. */
    static int energy;
    /** Frames counted towards the next point of energy regeneration. */
    static int energyRegenTicks;
    /** Experience within the current level. */
    static int experience;
    /** Permanent bonuses from pills and elixirs. */
    static int bonusAttack;
    static int bonusDefense;
    static int bonusCrit;
    static int bonusMp;
    static int bonusHp;

    /** 0: equipped title id; 1..4: item ids of weapon, hat, clothes and artifact (-1 none). */
    static int[] equippedIds = { 0, 10, -1, -1, -1 };
    /** Weapon look chosen by GameCanvas.applyWeaponLook. */
    static int weaponLook;
    /** Learned skills by skill id. */
    static boolean[] learnedSkills = new boolean[3];
    /** Skill on key 7 and on key 9; -1 none. */
    static int skillKey7 = -1;
    static int skillKey9 = -1;
    /** Item on key 1 and on key 3; -1 none. */
    static int itemKey1 = -1;
    static int itemKey3 = -1;

    /** Skill 0's helper is out. */
    static boolean swordSpiritOut;
    /** Skill 1's strike event is running. */
    static boolean swordRainActive;
    /** Index of the next strike of skill 1. */
    static int nextStrike;
    /** Strike target x positions for skill 1; 0 is a free slot. */
    static int[] strikeTargetX = new int[10];

    /** Door/actor index the player arrives at in the next chapter; 0 uses savedPosX/Y. */
    static int arrivalIndex;
    static int savedPosX;
    static int savedPosY;
    /** Per-script progress markers; -1 arms a script. */
    static byte[] scriptMarkers = new byte[11];
    /** Player deaths. */
    static int deathCount;
    /** The current main quest. */
    static int currentMainQuest;
    /** Save-slot cursor. */
    static int selectedSlot;

    /** Purchases: 100% drop rate, 100% crit, all stages open. */
    static boolean flagS;
    static boolean capped;
    static boolean ended;

    // ---------------------------------------------------------------- saved tables

    /** New-game quest records and kill count, copied to questRecords. */
    static final int[] questDefaults = new int[KILLS + 1];
    static int[] questRecords;
    /** New-game item records, copied to itemRecords. */
    static final int[] itemDefaults = new int[ITEM_COUNT * 8];
    static int[] itemRecords;

    // ---------------------------------------------------------------- list buffers

    /** Rows of the current list. */
    static String[] labelNames;
    /** Item, title, skill or quest id of each row; negative for empty or special rows. */
    static int[] choiceIds;
    /** Right column of title lists. */
    static String[] choiceLabels;
    /** Right column of item lists; title descriptions in title lists. */
    static String[] descriptionNames;

    /**
     * Scratch rows for building a list. The largest list, 113 items plus an unequip row, fits in
     * 128. endList copies the rows out and resets rowCount.
     */
    private static final String[] rowLabels = new String[128];
    private static final int[] rowIds = new int[128];
    private static final String[] rowTexts = new String[128];
    private static int rowCount;

    // ---------------------------------------------------------------- items

    /** Item names by id. */
    static final String[] names = new String[ITEM_COUNT];
    private static final String[] itemTexts = new String[ITEM_COUNT];
    /**
     * Indexed by item category 0..3. Hats and clothes both raise defence, as in getDefense.
     */
    private static final String[] STAT_NAMES = { "攻击", "防御", "防御", "暴击" };
    /** The category each recipe book (buildItemMenu 0..4) lists. */
    private static final int[] BOOKS = { CONSUMABLE, WEAPON, HAT, CLOTHES, ARTIFACT };
    private static final int[] EQUIP_SHOP = { 0, 1, 2, 3, 12, 13, 14, 18, 19, 20, 24, 25 };
    private static final int[] ITEM_SHOP = { 34, 35, 36, 37, 38 };

    /** Recipe groups: product id, then pairs of material id and count. */
    private static final int[][] RECIPES = {
        { 36, 88, 2, 72, 1 },
        { 39, 63, 2, 84, 2 },
        { 40, 68, 1, 111, 2 },
        { 41, 97, 2, 107, 1 },
        { 4, 77, 3, 79, 3 },
        { 5, 92, 3, 105, 2 },
        { 6, 81, 3, 70, 1 },
        { 7, 93, 3, 103, 3 },
        { 8, 94, 1, 67, 3 },
        { 9, 91, 1, 90, 1 },
        { 15, 82, 3, 60, 3 },
        { 16, 85, 3, 109, 2 },
        { 17, 110, 1, 98, 1 },
        { 21, 76, 5, 62, 3 },
        { 22, 69, 3, 86, 3 },
        { 23, 112, 5, 102, 1 },
        { 26, 107, 2, 83, 3 },
        { 27, 67, 2, 80, 2 },
        { 28, 61, 3, 64, 1 },
        { 29, 96, 1, 102, 2 },
    };

    // ---------------------------------------------------------------- skills

    private static final String[] SKILL_NAMES = { "剑灵", "万剑归宗", "御剑飞行" };
    /** Skill descriptions by skill id. */
    static final String[] swordSkillDescriptions = {
        "召唤剑灵助战，消耗20点法力。",
        "万剑从天而降攻击敌人，消耗40点法力。",
        "化身御剑飞行，飞行时不断消耗法力。",
    };

    // ---------------------------------------------------------------- titles

    /** Three entries per title: name, how it is gained, its effect. */
    static final String[] titleTable = new String[19 * 3];
    /**
     * 19 titles. TITLE_TEXTS and TITLE_BONUS hold two entries per title, titleTable three.
     */
    static final boolean[] titleUnlocked = new boolean[19];
    private static final String[] TITLE_TEXTS = {
        "无", "不使用称号。",
        "一身是胆", "一次未死到达冰宫殿。",
        "不屈之魂", "死亡十次以上，或一次未死击败魔尊。",
        "初露锋芒", "击败100个敌人。",
        "小有积蓄", "金币达到10000。",
        "富甲一方", "金币达到100000。",
        "身经百战", "击败500个敌人。",
        "千人斩", "击败1000个敌人。",
        "热心助人", "完成任务。",
        "小有所成", "等级达到10级。",
        "一代宗师", "等级达到30级。",
        "巧匠", "装备升到5级。",
        "名匠", "装备升到9级。",
        "天工", "装备升到15级。",
        "除妖使", "完成族长的除妖任务。",
        "护林人", "完成樵夫的护林任务。",
        "寻宝人", "完成货郎的寻宝任务。",
        "猎魔人", "完成猎户的猎魔任务。",
        "侠之大者", "完成应龙的侠义任务。",
    };
    /** Per title: the stat it raises and by how much. */
    private static final int[] TITLE_BONUS = {
        0, 0, ATTACK, 10, HP, 100, ATTACK, 5, CRIT, 3, CRIT, 6, DEFENSE, 10, ATTACK, 15, HP, 30,
        DEFENSE, 5, ATTACK, 20, DEFENSE, 5, ATTACK, 10, CRIT, 8, ATTACK, 8, DEFENSE, 8, CRIT, 5,
        HP, 80, ENERGY, 30,
    };
    private static final String[] BONUS_NAMES = { "无", "攻击", "防御", "暴击", "生命", "法力" };

    // ---------------------------------------------------------------- actors

    /** Name tags by actor kind. */
    static final String[] entityNames = {
        "", "", "", "", "", "应龙", "", "毒蛙", "", "族长",
        "灵儿", "神农", "木人", "刑天", "仓颉", "风伯", "猎户", "老妪", "货郎", "小童",
        "樵夫", "渔夫", "", "", "泽狼", "水妖", "雷蟾", "沼鳄", "岩怪", "火蜥",
        "石猿", "树妖", "鬼火", "骷髅兵", "山魈", "熔岩巨人", "冰甲兽", "山贼", "泽蛭", "雷鸟",
        "炎蝠", "岩蛛", "毒蛛", "幽灵", "妖狐", "魔僧", "雾妖", "蛟龙", "迷魂蝶", "玄蛇",
        "花妖", "林魅", "石像卫", "金甲虫", "雪狼", "冰魄", "雪猿", "冰灵", "鬼王", "飞天魔",
        "雾魔", "三煞", "", "", "", "冰魔将", "魔尊", "", "", "",
        "", "", "", "", "",
    };

    // ---------------------------------------------------------------- quests

    /**
     * One row per quest: giver kind, hand-in kind, goal type, goal target (enemy kind or item id),
     * goal count, gold, experience, reward item (-1 none), reward count, follow-up (-1 none),
     * chained (1: the follow-up starts at once), extra side quest (0 none). A giver of -1 marks an
     * unused id.
     */
    private static final int[][] QUESTS = {
        { 9, 13, TALK, 0, 0, 100, 20, -1, 0, 1, 1, 0 },
        { 13, 11, TALK, 0, 0, 0, 20, 34, 5, 2, 1, 0 },
        { 11, 9, KILL, 7, 2, 300, 50, 54, 1, 3, 1, 0 },
        { 9, 11, ITEM, 88, 2, 0, 80, 35, 3, 4, 1, 44 },
        { 11, 16, TALK, 0, 0, 0, 50, -1, 0, 5, 1, 46 },
        { 16, 16, KILL, 47, 1, 800, 200, -1, 0, 6, 1, 0 },
        { 16, 9, TALK, 0, 0, 300, 100, -1, 0, 7, 1, 0 },
        { 9, 13, KILL, 26, 8, 0, 150, 13, 1, 8, 1, 48 },
        { 13, 13, KILL, 35, 1, 1000, 300, -1, 0, 9, 1, 0 },
        { 13, 9, TALK, 0, 0, 0, 100, 19, 1, 10, 1, 0 },
        { 9, 9, KILL, 58, 1, 2000, 500, -1, 0, 11, 1, 0 },
        { 9, 15, TALK, 0, 0, 0, 100, -1, 0, 12, 1, 50 },
        { 15, 15, ITEM, 77, 5, 0, 200, 36, 2, 13, 1, 0 },
        { 15, 9, KILL, 29, 8, 1500, 300, -1, 0, 14, 1, 0 },
        { 9, 9, ITEM, 60, 3, 500, 300, -1, 0, 43, 1, 0 },
        { 9, 5, TALK, 0, 0, 0, 200, -1, 0, 16, 1, 52 },
        { 5, 5, KILL, 41, 8, 0, 400, 25, 1, 17, 1, 45 },
        { 5, 11, TALK, 0, 0, 0, 100, 38, 3, 18, 1, 56 },
        { 11, 11, KILL, 42, 8, 2000, 600, -1, 0, 19, 1, 0 },
        { 11, 16, KILL, 31, 8, 1000, 600, -1, 0, 20, 1, 0 },
        { 16, 10, TALK, 0, 0, 0, 200, -1, 0, 21, 1, 58 },
        { 10, 9, KILL, 60, 1, 4000, 1200, -1, 0, 22, 1, 0 },
        { 9, 14, TALK, 0, 0, 0, 300, -1, 0, 23, 1, 60 },
        { 14, 14, KILL, 43, 8, 2000, 800, -1, 0, 24, 1, 0 },
        { 14, 9, KILL, 61, 1, 5000, 2000, 11, 1, 25, 1, 0 },
        { 9, 14, TALK, 0, 0, 0, 300, -1, 0, 26, 1, 62 },
        { 14, 14, KILL, 34, 10, 2000, 1000, -1, 0, 27, 1, 0 },
        { 14, 11, ITEM, 109, 3, 0, 1000, 39, 2, 28, 1, 64 },
        { 11, 11, ITEM, 85, 3, 2000, 1000, -1, 0, 29, 1, 0 },
        { 11, 9, KILL, 36, 1, 5000, 2500, -1, 0, 30, 1, 0 },
        { 9, 15, KILL, 44, 10, 3000, 1500, -1, 0, 31, 1, 75 },
        { 15, 5, TALK, 0, 0, 0, 500, -1, 0, 32, 1, 0 },
        { 5, 5, KILL, 37, 10, 3000, 2000, -1, 0, 33, 1, 0 },
        { 5, 13, TALK, 0, 0, 0, 500, -1, 0, 34, 1, 0 },
        { 13, 13, ITEM, 102, 1, 0, 2000, 23, 1, 35, 1, 0 },
        { 13, 9, TALK, 0, 0, 2000, 500, -1, 0, 36, 1, 0 },
        { 9, 9, KILL, 45, 10, 5000, 3000, -1, 0, 37, 1, 0 },
        { 9, 14, TALK, 0, 0, 0, 500, -1, 0, 38, 1, 0 },
        { 14, 9, TALK, 0, 0, 0, 500, -1, 0, 39, 1, 0 },
        { 9, 9, KILL, 66, 1, 0, 0, -1, 0, -1, 0, 0 },
        { -1, -1, TALK, 0, 0, 0, 0, -1, 0, -1, 0, 0 },
        { -1, -1, TALK, 0, 0, 0, 0, -1, 0, -1, 0, 0 },
        { -1, -1, TALK, 0, 0, 0, 0, -1, 0, -1, 0, 0 },
        { 9, 9, KILL, 59, 1, 3000, 800, -1, 0, 15, 1, 0 },
        { 11, 11, ITEM, 76, 3, 300, 50, -1, 0, -1, 0, 0 },
        { 16, 16, KILL, 37, 10, 1000, 300, -1, 0, -1, 0, 0 },
        { 17, 17, ITEM, 88, 3, 100, 50, 34, 3, 47, 0, 0 },
        { 17, 17, ITEM, 72, 2, 200, 80, 35, 2, -1, 0, 0 },
        { 20, 20, KILL, 30, 8, 400, 150, -1, 0, 49, 0, 0 },
        { 20, 20, ITEM, 82, 5, 0, 200, 14, 1, -1, 0, 0 },
        { 19, 19, ITEM, 93, 3, 500, 200, -1, 0, 51, 0, 0 },
        { 19, 19, KILL, 33, 10, 600, 300, -1, 0, -1, 0, 0 },
        { 15, 15, ITEM, 85, 5, 800, 300, -1, 0, 53, 0, 0 },
        { 15, 15, ITEM, 109, 3, 0, 300, 38, 3, -1, 0, 0 },
        { 21, 21, ITEM, 107, 2, 1000, 400, -1, 0, -1, 0, 0 },
        { 17, 17, ITEM, 111, 3, 1000, 400, 36, 2, -1, 0, 0 },
        { 5, 5, KILL, 44, 10, 1200, 500, -1, 0, 57, 0, 0 },
        { 5, 5, ITEM, 69, 3, 1500, 500, -1, 0, -1, 0, 0 },
        { 16, 16, ITEM, 97, 5, 1500, 600, -1, 0, 59, 0, 0 },
        { 16, 16, KILL, 48, 12, 2000, 700, -1, 0, -1, 0, 0 },
        { 14, 14, ITEM, 86, 3, 2000, 800, -1, 0, 61, 0, 0 },
        { 14, 14, ITEM, 110, 1, 3000, 1000, 40, 1, -1, 0, 0 },
        { 21, 21, KILL, 52, 10, 2500, 1000, -1, 0, 63, 0, 0 },
        { 21, 21, ITEM, 112, 3, 3000, 1000, 41, 1, -1, 0, 0 },
        { 18, 18, ITEM, 112, 5, 3000, 1000, -1, 0, -1, 0, 0 },
        { 20, 20, ITEM, 76, 5, 3000, 1500, -1, 0, -1, 0, 0 },
        { 19, 19, ITEM, 85, 3, 3000, 1500, -1, 0, -1, 0, 0 },
        { 9, 9, KILL, 34, 15, 4000, 2000, -1, 0, -1, 0, 0 },
        { 15, 15, KILL, 46, 10, 4000, 2000, -1, 0, -1, 0, 0 },
        { 5, 5, ITEM, 80, 5, 4000, 2000, -1, 0, -1, 0, 0 },
        { 14, 14, ITEM, 78, 5, 4000, 2000, -1, 0, -1, 0, 0 },
        { 16, 16, KILL, 44, 12, 5000, 2500, -1, 0, -1, 0, 0 },
        { 17, 17, ITEM, 102, 2, 5000, 2500, -1, 0, -1, 0, 0 },
        { 18, 18, ITEM, 94, 1, 5000, 2500, -1, 0, -1, 0, 0 },
        { 21, 21, KILL, 45, 10, 5000, 2500, -1, 0, -1, 0, 0 },
        { 19, 19, ITEM, 92, 5, 2000, 1000, -1, 0, -1, 0, 0 },
        { 9, 9, KILL, 43, 20, 3000, 1000, -1, 0, -1, 0, 0 },
        { 20, 20, KILL, 31, 20, 3000, 1000, -1, 0, -1, 0, 0 },
        { 18, 18, ITEM, 96, 1, 5000, 2000, -1, 0, -1, 0, 0 },
        { 16, 16, KILL, 46, 20, 5000, 2000, -1, 0, -1, 0, 0 },
        { 5, 5, KILL, 29, 20, 5000, 2000, -1, 0, -1, 0, 0 },
    };

    private static final String[] QUEST_NAMES = {
        "拜见族长", "拜访神农", "初探雷鸣泽", "蛙皮", "猎户的消息", "斩杀蛟龙", "回报族长",
        "怒岩山", "熔岩巨人", "刑天的谢礼", "鬼怪森林", "风伯归来", "岩石心", "伏魔山",
        "岩蛛丝", "应龙", "岩蛛作乱", "准备出发", "迷雾林道", "树妖", "仓颉的下落", "雾魔",
        "仓颉", "昆仑密境", "三煞", "昆仑山", "山魈", "狐尾", "山魈牙", "冰甲兽", "妖狐",
        "应龙的嘱托", "山贼", "刑天的兵器", "天蚕衣", "出征", "魔僧", "仓颉的卜算", "最后的准备",
        "决战魔尊", null, null, null, "飞天魔",
        "神农的心愿", "山贼之患", "老妪的药", "水妖发", "石猿", "猿毛", "鬼火石", "骷髅兵",
        "山魈牙", "狐尾", "水灵珠", "花蜜", "妖狐", "袈裟碎片", "蝶粉", "林中蝶", "林魅花",
        "雾魄", "石像卫", "石心", "货郎的石心", "狼皮", "小童的山魈牙", "山魈群", "雾妖之患",
        "蝠翼", "火蜥尾", "昆仑妖狐", "雾灵珠", "幽冥火", "冰湖", "雷羽", "除妖", "护林",
        "寻宝", "猎魔", "侠义",
    };

    /** Lines of the accept dialogue (getAcceptLines), by quest id. */
    private static final String[][] QUEST_ACCEPT = {
        { "族长：孩子，妖魔四起，部落需要你的力量。", "族长：先去找刑天，他会传你本领。" },
        { "刑天：再去神农那里看看，他那里有疗伤的药。" },
        { "神农：雷鸣泽的毒蛙常来部落伤人。", "神农：你去雷鸣泽打败两只毒蛙，再回来见族长。" },
        { "族长：神农配药缺少蛙皮，你去雷鸣泽的毒蛙身上找两张来。" },
        { "神农：猎户说雷鸣泽深处有怪物，你去问问他。" },
        { "猎户：蛟龙就藏在雷鸣泽深处，求你除掉它！" },
        { "猎户：快回去把好消息告诉族长吧。" },
        { "族长：怒岩山的雷蟾越来越多，你去打败八只雷蟾，再去见刑天。" },
        { "刑天：雷蟾都是熔岩巨人召来的，去打败它！" },
        { "刑天：这件事要告诉族长，你先回去吧。" },
        { "族长：风伯被鬼王抓进了鬼怪森林，快去救他！" },
        { "族长：风伯有话对你说，去看看他吧。" },
        { "风伯：我的伤要用岩石心来治，鬼怪森林的岩怪身上有，请帮我找五个来。" },
        { "风伯：伏魔山妖气冲天，应龙被困在那里。", "风伯：你先去打败八只火蜥，再回来见族长。" },
        { "族长：岩蛛丝能破开山顶的结界，去伏魔山的岩蛛身上取三份来。" },
        { "族长：应龙已经回来了，他有话对你说。" },
        { "应龙：伏魔山的岩蛛还在作乱，再去打败八只岩蛛。" },
        { "应龙：去神农那里准备些丹药再出发吧。" },
        { "神农：迷雾林道的毒蛛会迷惑人心，你去打败八只毒蛛。" },
        { "神农：猎户在林道里迷了路，去赶走八只树妖，再去找他。" },
        { "猎户：我在林道深处看见仓颉被雾魔关着。", "猎户：这件事你快去告诉灵儿。" },
        { "灵儿：雾魔就在林道尽头，你要小心！" },
        { "族长：仓颉回来了，他也许知道灵儿的下落。" },
        { "仓颉：昆仑密境有幽灵守护，先打败八只幽灵。" },
        { "仓颉：三煞就在密境深处，快去救出灵儿！" },
        { "族长：魔尊的老巢就在昆仑山后，去问问仓颉该怎么走。" },
        { "仓颉：山路上有山魈出没，先打败十只山魈。" },
        { "仓颉：神农需要狐尾制药，带三条狐尾给他。" },
        { "神农：再帮我收集三颗山魈牙吧。" },
        { "神农：昆仑山的结界由冰甲兽守护，打败它才能前进。" },
        { "族长：妖狐常下山伤人，去打败十只妖狐，再去找风伯。" },
        { "风伯：应龙在找你，快去吧。" },
        { "应龙：冰宫外有山贼游荡，去打败十个山贼。" },
        { "应龙：冰宫寒冷，去刑天那里看看吧。" },
        { "刑天：带一颗雾灵珠来，我给你做一件天蚕衣。" },
        { "刑天：去告诉族长，你已经准备好了。" },
        { "族长：冰宫门口有魔僧把守，去打败十个魔僧。" },
        { "族长：去听听仓颉怎么说。" },
        { "仓颉：回去向族长辞行吧。" },
        { "族长：魔尊就在冰宫殿深处，打败他，还天下太平！" },
        null, null, null,
        { "族长：飞天魔就在伏魔山顶，打败它，救出应龙！" },
        { "神农：我想收几张狼皮，帮我从雷鸣泽带三张来吧。" },
        { "猎户：山贼在伏魔山抢东西，帮我打败十个山贼。" },
        { "老妪：我腿脚不好，想要三张蛙皮做膏药。" },
        { "老妪：再帮我找两缕水妖发吧。" },
        { "樵夫：怒岩山的石猿老是抢我的柴，帮我打败八只。" },
        { "樵夫：我想要五撮猿毛搓绳子。" },
        { "小童：我想要三块鬼火石当玩具。" },
        { "小童：鬼怪森林的骷髅兵好可怕，你能打败十个吗？" },
        { "风伯：我要五颗山魈牙做药引。" },
        { "风伯：再帮我找三条狐尾。" },
        { "渔夫：听说水妖身上有水灵珠，帮我找两颗。" },
        { "老妪：迷雾林道的花妖身上有花蜜，帮我带三份来。" },
        { "应龙：伏魔山的妖狐迷惑路人，去打败十只。" },
        { "应龙：魔僧的袈裟碎片有妖气，带三片来让我看看。" },
        { "猎户：我要五份蝶粉做诱饵。" },
        { "猎户：林道里的迷魂蝶太多了，再打败十二只吧。" },
        { "仓颉：我想研究林魅花，帮我采三朵。" },
        { "仓颉：雾妖身上偶尔会有雾魄，帮我找一个。" },
        { "渔夫：昆仑密境的石像卫会动，去打败十个。" },
        { "渔夫：石像卫的石心能做船锚，帮我带三颗。" },
        { "货郎：石像卫的石心很值钱，帮我收五个。" },
        { "樵夫：冬天快到了，帮我找五张狼皮。" },
        { "小童：我想要三颗山魈牙。" },
        { "族长：昆仑山的山魈成群结队，去打败十五只。" },
        { "风伯：雾妖会迷惑路人，去打败十只。" },
        { "应龙：炎蝠的蝠翼可以入药，带五片来。" },
        { "仓颉：我需要五条火蜥尾。" },
        { "猎户：昆仑山的妖狐太凶了，打败十二只。" },
        { "老妪：雾灵珠能治我的老毛病，帮我找两颗。" },
        { "货郎：幽冥火可是稀罕物，帮我弄一份来。" },
        { "渔夫：魔僧作法把湖面都冻住了，去打败十个。" },
        { "小童：我想要五根雷羽做扇子。" },
        { "族长：鬼怪森林的幽灵作祟，去打败二十只。" },
        { "樵夫：树妖毁了好多树，去打败二十只。" },
        { "货郎：听说有一种龙魂晶，你能找到吗？" },
        { "猎户：雾妖越来越多，去打败二十只。" },
        { "应龙：火蜥祸害庄稼，去打败二十只。" },
    };

    /** Lines of the hand-in dialogue (getHandInLines), by quest id. */
    private static final String[][] QUEST_DONE = {
        { "刑天：族长让你来的？好，我传你剑灵之术。", "刑天：以后兵器也可以拿来我这里升级。" },
        { "神农：这些止血草你拿着，受伤时用得上。" },
        { "族长：做得好！这本天书送给你。", "族长：天书里记着合成之法，好好收着。" },
        { "神农：正是这个！这些金创药送你。" },
        { "猎户：是一条蛟龙！我在泽边亲眼看见的。" },
        { "猎户：蛟龙死了？太好了，多谢少侠！" },
        { "族长：好孩子！可是怒岩山那边也出事了。" },
        { "刑天：辛苦了，这顶皮帽你戴上。" },
        { "刑天：连熔岩巨人都不是你的对手了！" },
        { "族长：做得好，这件皮甲是刑天托我给你的。" },
        { "族长：鬼王被打败了，风伯也平安回来了！" },
        { "风伯：多谢少侠救命之恩！" },
        { "风伯：伤好多了，这些还魂丹送给你。" },
        { "族长：伏魔山的火蜥少了许多。" },
        { "族长：有了岩蛛丝就能上山顶了。" },
        { "应龙：多谢相救。迷雾林道里藏着更大的阴谋。" },
        { "应龙：这面铜镜能助你一臂之力。" },
        { "神农：这些回气丹拿着，迷雾林道很危险。" },
        { "神农：林道里的雾气淡了一些。" },
        { "猎户：多亏了你，我才走出了林道。" },
        { "灵儿：仓颉被抓了？我们一定要救他！" },
        { "族长：你又立了大功！可是灵儿她……被人带走了。" },
        { "仓颉：灵儿姑娘被三煞带去了昆仑密境。" },
        { "仓颉：幽灵已除，可以进入密境深处了。" },
        { "族长：你打败了三煞！这把轩辕剑交给你。", "族长：御剑飞行之术，也一并传给你。" },
        { "仓颉：昆仑山终年积雪，路很难走。" },
        { "仓颉：山路通了。" },
        { "神农：有了狐尾就能炼大还丹了，这两颗送你。" },
        { "神农：辛苦了，这些金币你拿着。" },
        { "族长：冰甲兽被打败了，结界也消失了。" },
        { "风伯：山下的村民可以安心了。" },
        { "应龙：冰宫殿就在昆仑山深处，魔尊就在那里。" },
        { "应龙：好身手！" },
        { "刑天：要对付魔尊，得有一件好衣服。" },
        { "刑天：天蚕衣做好了，穿上它吧。" },
        { "族长：好，部落的人都会为你祈福。" },
        { "族长：冰宫的大门打开了。" },
        { "仓颉：我算出魔尊就在冰宫最深处。" },
        { "族长：去吧，孩子，一定要平安回来。" },
        { "族长：你做到了！" },
        null, null, null,
        { "族长：好！这招万剑归宗就传给你了。" },
        { "神农：谢谢你！对了，你身上那块玉佩能不能换给我？" },
        { "猎户：太好了！族长他们也有事想请你帮忙。" },
        { "老妪：好孩子，这些止血草给你。" },
        { "老妪：谢谢你，这些金创药你拿着。" },
        { "樵夫：以后可以安心砍柴了。" },
        { "樵夫：这顶铁盔是我捡到的，送给你。" },
        { "小童：哇，会发光！谢谢你！" },
        { "小童：你真厉害！" },
        { "风伯：多谢，这些金币拿去用吧。" },
        { "风伯：这些回气丹送给你。" },
        { "渔夫：有了水灵珠，就不怕翻船了。" },
        { "老妪：这两颗还魂丹给你。" },
        { "应龙：干得好。" },
        { "应龙：果然是魔尊的手笔。" },
        { "猎户：这下能抓到好猎物了。" },
        { "猎户：林道清净多了。" },
        { "仓颉：多谢，这些金币给你。" },
        { "仓颉：这颗培元丹送给你。" },
        { "渔夫：真是吓死人了。" },
        { "渔夫：这颗聚气丹送给你。" },
        { "货郎：这些金币是你的了。" },
        { "樵夫：今年冬天不怕冷了。" },
        { "小童：好大的山魈牙！" },
        { "族长：辛苦了。" },
        { "风伯：多谢少侠。" },
        { "应龙：多谢。" },
        { "仓颉：正好够用。" },
        { "猎户：好样的！" },
        { "老妪：好孩子，谢谢你。" },
        { "货郎：这下发财了！" },
        { "渔夫：湖面终于化开了。" },
        { "小童：谢谢你！" },
        { "族长：你真是除妖能手。" },
        { "樵夫：森林保住了。" },
        { "货郎：真的是龙魂晶！" },
        { "猎户：你是真正的猎魔人。" },
        { "应龙：侠之大者，为国为民。" },
    };

    /** Scripted dialogues (getScriptLines), by dialogue id. */
    private static final String[][] TIPS = new String[75][];

    // ---------------------------------------------------------------- texts

    static final String helpText = "操作说明\n"
            + "左右键或4、6键：移动\n"
            + "上键或2键：跳跃、攀爬\n"
            + "下键或8键：向下攀爬\n"
            + "5键：攻击、对话\n"
            + "7、9键：使用技能\n"
            + "1、3键：使用快捷道具\n"
            + "左软键：菜单\n"
            + "右软键：秘籍（人物、装备、道具、技能、天书、任务）";
    static final String aboutText = "山海游侠\n横版动作角色扮演游戏\n感谢您的游玩！";
    static final String guideTips = "游戏技巧\n"
            + "1.头顶有标记的人物可以接任务或交任务。\n"
            + "2.击败敌人可获得经验和材料。\n"
            + "3.材料可在天书中合成装备和药品。\n"
            + "4.装备可在刑天处升级。\n"
            + "5.道具可在神农处出售。\n"
            + "6.技能要先设置快捷键才能使用。\n"
            + "7.使用回城卷可立刻回到轩辕部落。\n"
            + "8.装备称号可以提升属性。";
    static final String storyText = "远古之时，魔尊率领妖魔作乱，山海之间生灵涂炭。\n\n"
            + "轩辕部落的少年自幼习剑，这一天，族长把他叫到了身边……";
    static final String endingText = "魔尊被打败了，天下重归太平。\n\n"
            + "可是那块玉佩早已不在身边，灵儿也不知去向。\n\n"
            + "少年独自回到了轩辕部落……\n\n全剧终";
    static final String epilogueText = "魔尊被打败了，天下重归太平。\n\n"
            + "玉佩的光芒唤醒了灵儿，两人一同回到了轩辕部落。\n\n"
            + "从此，山海之间流传着少年英雄的故事。\n\n全剧终";

    /** GameCanvas constructs this once; all state is static. */
    public DialogueData() {
    }

    // ================================================================ player stats

    /** Maximum HP. */
    static int getMaxHp() {
        // Level 5 with no bonuses: 100 + 4 * 20 = 180.
        return 100 + (level - 1) * 20 + bonusHp + titleBonus(HP);
    }

    /** Maximum energy. */
    static int getMaxEnergy() {
        // Level 5 with no bonuses: 100 + 4 * 5 = 120.
        return 100 + (level - 1) * 5 + bonusMp + titleBonus(ENERGY);
    }

    /** Experience needed for the next level. */
    static int getExpThreshold() {
        // addExp subtracts the threshold at each level, so level 3 needs 300 more.
        return level * 100;
    }

    /** Attack, without critical hits. */
    static int getAttack() {
        // At level 1 with item 10 (stat 5, not upgraded) and no bonuses: 10 + 5 = 15.
        return 10 + (level - 1) * 3 + equipStat(1) + bonusAttack + titleBonus(ATTACK);
    }

    /** Defence. */
    static int getDefense() {
        return 3 + (level - 1) * 2 + equipStat(2) + equipStat(3) + bonusDefense + titleBonus(DEFENSE);
    }

    /** Critical rate in percent. */
    static int getCritRate() {
        // capped makes every hit critical.
        if (capped) {
            return 100;
        }
        // Capped at 100 because it is compared with randomBelow(100), which gives 0..99. The base
        // rate is 5.
        return Math.min(100, 5 + equipStat(4) + bonusCrit + titleBonus(CRIT));
    }

    /** The fourth number on the character page: maximum HP. */
    static int getMaxMana() {
        return getMaxHp();
    }

    /** Damage of one player hit: the attack, doubled on a critical hit. */
    static int getAttackPower() {
        int attack = getAttack();
        if (RandomUtil.randomBelow(100) < getCritRate()) {
            attack <<= 1;
        }
        return attack;
    }

    /** Defence taken off every hit the player receives. */
    static int getEffectiveDefense() {
        return getDefense();
    }

    /**
     * Adds experience and raises the level, refilling HP and energy, for each threshold passed;
     * the level titles are checked at once, also for quest rewards.
     */
    static void addExp(int amount) {
        experience += amount;
        // Several levels can be gained from one award. At level 1 with 0 exp, 350 exp gives level
        // 3 with 50 left (100, then 200).
        while (experience >= getExpThreshold()) {
            experience -= getExpThreshold();
            level++;
            // Read after level++, so the refill uses the new maximum.
            currentHp = getMaxHp();
            energy = getMaxEnergy();
            GameCanvas.addMessage("等级提升到" + level + "级");
        }
        checkMilestoneTitles();
    }

    /** Experience for defeating an enemy of the given level. */
    static void gainLevelExp(int enemyLevel) {
        // A level 4 enemy gives 5 + 12 = 17 exp.
        addExp(5 + enemyLevel * 3);
    }

    /** Regenerates one point of energy every ten HUD frames. */
    static void tickEnergy() {
        if (++energyRegenTicks >= 10) {
            energyRegenTicks = 0;
            if (energy < getMaxEnergy()) {
                energy++;
            }
        }
    }

    /** Spends cost energy if there is enough. */
    static boolean consumeEnergy(int cost) {
        // Nothing is spent when there is not enough.
        if (energy < cost) {
            return false;
        }
        energy -= cost;
        return true;
    }

    private static int equipStat(int slot) {
        return equippedIds[slot] < 0 ? 0 : itemValue(equippedIds[slot]);
    }

    private static int titleBonus(int stat) {
        int title = equippedIds[0];
        // Title 0 never gives a bonus, and an equipped title that is not unlocked gives none. Each
        // title raises exactly one stat.
        if (title > 0 && titleUnlocked[title] && TITLE_BONUS[title * 2] == stat) {
            return TITLE_BONUS[title * 2 + 1];
        }
        return 0;
    }

    // ================================================================ enemies

    /** Damage an enemy of the given level deals. */
    static int getEnemyDamage(int enemyLevel) {
        // A level 3 enemy deals 6 + 12 = 18.
        return 6 + enemyLevel * 4;
    }

    /** Defence of an enemy of the given level. */
    static int getEnemyDefense(int enemyLevel) {
        return enemyLevel * 2;
    }

    /** HP of an actor of the given level and kind; bosses have eight times as much. */
    static int getActorMaxHp(int actorLevel, int kind) {
        int hp = 20 + actorLevel * 10;
        // These kinds have eight times the HP: at level 10, 120 becomes 960.
        if (kind == 35 || kind == 36 || kind == 47 || (kind >= 58 && kind <= 61) || kind == 65 || kind == 66) {
            hp *= 8;
        }
        return hp;
    }

    /** Counts a defeated enemy: the total kills and the kill goals of taken quests. */
    static void onEnemyDefeated(int kind) {
        // The total counts every kind, including kinds no quest asks for.
        questRecords[KILLS]++;
        for (int q = 0; q < QUEST_COUNT; q++) {
            // Only quests in state 2 count. A quest already at 3 stops counting, and acceptQuest
            // resets progress, so earlier kills never count.
            if (getStatus(q) == 2 && QUESTS[q][TYPE] == KILL && QUESTS[q][TARGET] == kind) {
                questRecords[q * 3 + Q_PROGRESS]++;
            }
        }
        refreshQuests();
    }

    /** Unlocks the titles for kill counts and levels. */
    static void checkMilestoneTitles() {
        // Every threshold is checked on each call; unlockTitle ignores titles already held.
        int kills = questRecords[KILLS];
        if (kills >= 100) {
            unlockTitle(3);
        }
        if (kills >= 500) {
            unlockTitle(6);
        }
        if (kills >= 1000) {
            unlockTitle(7);
        }
        if (level >= 10) {
            unlockTitle(9);
        }
        if (level >= 30) {
            unlockTitle(10);
        }
    }

    /** Marks every script unplayed. */
    static void resetScriptMarkers() {
        for (int i = 0; i < scriptMarkers.length; i++) {
            scriptMarkers[i] = -1;
        }
    }

    // ================================================================ inventory

    private static int count(int id) {
        // No range check. Callers pass ids already known to be valid.
        return itemRecords[id * 8 + I_COUNT];
    }

    private static int category(int id) {
        // Both out-of-range and never-defined ids give -1, because the static block sets -1 for
        // every id first.
        return id < 0 || id >= ITEM_COUNT ? -1 : itemDefaults[id * 8 + I_CATEGORY];
    }

    private static int price(int id) {
        return itemDefaults[id * 8 + I_PRICE];
    }

    /** An equipment item's stat with its upgrades. */
    private static int itemValue(int id) {
        int base = itemDefaults[id * 8 + I_STAT];
        // Each upgrade adds base / 5 + 1. Base 24 at upgrade level 3 gives 24 + 3 * 5 = 39.
        return base + itemRecords[id * 8 + I_LEVEL] * (base / 5 + 1);
    }

    /**
     * Sets an item's count. An item that runs out loses its upgrades and is unequipped; quests
     * that collect items are checked again.
     */
    private static void setCount(int id, int n) {
        // Running out drops the upgrade level, so a later copy starts at 0. Only slots 1..4 are
        // cleared; slot 0 holds a title.
        if (n <= 0) {
            n = 0;
            itemRecords[id * 8 + I_LEVEL] = 0;
            for (int i = 1; i < equippedIds.length; i++) {
                if (equippedIds[i] == id) {
                    equippedIds[i] = -1;
                }
            }
        }
        itemRecords[id * 8 + I_COUNT] = n;
        refreshQuests();
    }

    /** Adds count of an item; a negative count removes. Negative ids and zero counts do nothing. */
    static void addItem(int id, int n) {
        // setCount clamps a negative result to 0, so removing more than is held just empties the
        // stack.
        if (id < 0 || id >= ITEM_COUNT || n == 0) {
            return;
        }
        setCount(id, count(id) + n);
    }

    static void removeItem(int id, int n) {
        addItem(id, -n);
    }

    static boolean hasItem(int id) {
        return id >= 0 && id < ITEM_COUNT && count(id) > 0;
    }

    /** Throws one unit away. */
    static void discardItem(int id) {
        addItem(id, -1);
    }

    /** Removes the whole stack. */
    static void clearItemCount(int id) {
        if (id >= 0 && id < ITEM_COUNT) {
            setCount(id, 0);
        }
    }

    /**
     * Uses one unit of a consumable: restores HP or energy, raises a permanent bonus, or (item 53)
     * returns to the village. Other items cannot be used.
     */
    static void useItem(int id) {
        // An item not held does nothing. A non-usable id reaches default and is not removed.
        if (!hasItem(id)) {
            return;
        }
        // For items 34..41 the stat field is the amount restored or added. Items 50..52 add fixed
        // values instead.
        int amount = itemDefaults[id * 8 + I_STAT];
        switch (id) {
            case 34:
            case 35:
            case 36:
                currentHp = Math.min(currentHp + amount, getMaxHp());
                break;
            case 37:
            case 38:
                energy = Math.min(energy + amount, getMaxEnergy());
                break;
            case 39:
                currentHp = getMaxHp();
                energy = getMaxEnergy();
                break;
            case 40:
                bonusHp += amount;
                break;
            case 41:
                bonusMp += amount;
                break;
            case 50:
                bonusAttack += 5;
                break;
            case 51:
                bonusDefense += 5;
                break;
            case 52:
                bonusDefense += 4;
                bonusCrit += 3;
                break;
            case 53:
                // Only raises the flag on GameCanvas; the scroll is still used up.
                GameCanvas.returnToVillage = true;
                break;
            default:
                return;
        }
        addItem(id, -1);
    }

    /**
     * Item stat 6 is the count, or the upgrade level when upgraded is true; 7 is the recipe group
     * (-1 none); 8 is the price (0: cannot be sold or discarded).
     */
    static int getItemStat(int id, int stat, boolean upgraded) {
        if (id < 0 || id >= ITEM_COUNT) {
            // An out-of-range id has recipe group -1 (cannot be crafted) and 0 for the other
            // stats.
            return stat == 7 ? -1 : 0;
        }
        switch (stat) {
            case 6:
                return itemRecords[id * 8 + (upgraded ? I_LEVEL : I_COUNT)];
            case 7:
                return itemDefaults[id * 8 + I_GROUP];
            case 8:
                return price(id);
        }
        // Stat numbers other than 6, 7 and 8 give 0.
        return 0;
    }

    /** Description box text; "" for negative ids. */
    static String describeItem(int id) {
        int cat = category(id);
        if (cat < 0) {
            return "";
        }
        // Equipment (categories 0..3) shows its stat with upgrades, plus the upgrade level when it
        // is above 0.
        if (cat <= ARTIFACT) {
            int upgrades = itemRecords[id * 8 + I_LEVEL];
            return names[id] + "：" + STAT_NAMES[cat] + "+" + itemValue(id)
                    + (upgrades > 0 ? "，已升" + upgrades + "级。" : "。");
        }
        if (itemTexts[id] != null) {
            return itemTexts[id];
        }
        // Only materials without a text of their own reach this. Every consumable is given one
        // through use().
        return "合成材料，可在神农处出售。";
    }

    // ================================================================ equipment

    /** Gold to raise an equipment item one upgrade level. */
    static int getUpgradeCost(int id) {
        // Level 0 to 1 costs 200; level 3 to 4 costs 800.
        return (itemRecords[id * 8 + I_LEVEL] + 1) * 200;
    }

    static void upgradeItem(int id) {
        // No gold is taken and no limit is checked here.
        itemRecords[id * 8 + I_LEVEL]++;
    }

    // ================================================================ synthesis

    /** Gold for making an item without materials: twice its price. */
    static int getCraftCost(int id) {
        // Item 4, at price 8000, costs 16000. Price-0 items cost nothing.
        return id < 0 || id >= ITEM_COUNT ? 0 : price(id) * 2;
    }

    /** The materials a recipe needs, with the counts held. */
    static String describeRecipe(int group) {
        if (group < 0 || group >= RECIPES.length) {
            return "无法合成。";
        }
        StringBuffer text = new StringBuffer("需要材料：");
        // A row is the product followed by material and count pairs, so materials sit at odd
        // indexes.
        for (int i = 1; i < RECIPES[group].length; i += 2) {
            int id = RECIPES[group][i];
            text.append('\n').append(names[id]).append(' ').append(count(id)).append('/')
                    .append(RECIPES[group][i + 1]);
        }
        return text.toString();
    }

    static boolean hasEnoughItems(int group) {
        if (group < 0 || group >= RECIPES.length) {
            return false;
        }
        for (int i = 1; i < RECIPES[group].length; i += 2) {
            // Every material must be held in full; being short of one fails the recipe.
            if (count(RECIPES[group][i]) < RECIPES[group][i + 1]) {
                return false;
            }
        }
        return true;
    }

    static void consumeItems(int group) {
        if (group < 0 || group >= RECIPES.length) {
            return;
        }
        for (int i = 1; i < RECIPES[group].length; i += 2) {
            // Counts are not checked. A shortfall just empties that material, because setCount
            // clamps at 0.
            removeItem(RECIPES[group][i], RECIPES[group][i + 1]);
        }
    }

    // ================================================================ skills

    /** Learns a skill. */
    static void learnSkill(int skill) {
        // skill must be below learnedSkills.length (3).
        learnedSkills[skill] = true;
    }

    // ================================================================ quests

    /** Quest state: 0 unknown, 1 offered, 2 taken, 3 goal met, 4 done. */
    static int getStatus(int q) {
        // Out-of-range ids read as unknown (0).
        return q < 0 || q >= QUEST_COUNT ? 0 : questRecords[q * 3 + Q_STATE];
    }

    /** Sets a quest state; offering (state 1) applies only to a quest not yet known. */
    static void setQuestState(int q, int state) {
        // Offering never moves a quest backwards: state 1 is written only over state 0. Every
        // other state is written as given.
        if (state != 1 || getStatus(q) == 0) {
            questRecords[q * 3 + Q_STATE] = state;
        }
    }

    /** The NPC kind the quest is tied to: its giver until it is taken, then its hand-in NPC. */
    static int getQuestNpc(int q) {
        return q < 0 || q >= QUEST_COUNT ? -1 : questRecords[q * 3 + Q_NPC];
    }

    /** True when quest q is ready to hand in to NPC kind. */
    static boolean readyToHandIn(int q, int kind) {
        return getStatus(q) == 3 && getQuestNpc(q) == kind;
    }

    /**
     * Takes an offered quest: it moves to its hand-in NPC and its kill count restarts. A goal that
     * is already met (talking, or items already held) sets state 2, so the accept dialogue ends
     * in state 3.
     */
    static void acceptQuest(int q) {
        if (getStatus(q) != 1) {
            return;
        }
        // From now on the quest appears under its hand-in NPC, and progress counted before this
        // point is dropped.
        questRecords[q * 3 + Q_NPC] = QUESTS[q][HANDIN];
        questRecords[q * 3 + Q_PROGRESS] = 0;
        if (goalMet(q)) {
            setQuestState(q, 2);
        }
    }

    /** Takes a follow-up quest that starts at once. */
    static void startQuest(int q) {
        acceptQuest(q);
    }

    private static boolean goalMet(int q) {
        // Talk quests have no counter and always count as met.
        switch (QUESTS[q][TYPE]) {
            case KILL:
                return questRecords[q * 3 + Q_PROGRESS] >= QUESTS[q][AMOUNT];
            case ITEM:
                // Item goals read the current count. Using or selling the items drops a quest from
                // 3 back to 2 through setCount.
                return count(QUESTS[q][TARGET]) >= QUESTS[q][AMOUNT];
            default:
                return true;
        }
    }

    /** Every taken quest is in state 3 exactly when its goal is met. */
    static void refreshQuests() {
        for (int q = 0; q < QUEST_COUNT; q++) {
            int state = getStatus(q);
            // States 0, 1 and 4 are left alone.
            if (state == 2 || state == 3) {
                setQuestState(q, goalMet(q) ? 3 : 2);
            }
        }
    }

    /** Takes the collected items of a handed-in quest. */
    static void finishQuest(int q) {
        // Only the goal amount is taken; anything beyond it stays in the bag.
        if (QUESTS[q][TYPE] == ITEM) {
            removeItem(QUESTS[q][TARGET], QUESTS[q][AMOUNT]);
        }
    }

    /** Points currentMainQuest at the main quest in progress. */
    static void updateCurrentMainQuest() {
        // The lowest main quest in states 1..3 wins. If none is, currentMainQuest keeps its old
        // value.
        for (int q = 0; q < FIRST_SIDE_QUEST; q++) {
            int state = getStatus(q);
            if (state >= 1 && state <= 3) {
                currentMainQuest = q;
                return;
            }
        }
    }

    static int rewardItem(int q) {
        return QUESTS[q][REWARD];
    }

    static int rewardCount(int q) {
        return QUESTS[q][REWARD_COUNT];
    }

    static int rewardGold(int q) {
        return QUESTS[q][GOLD];
    }

    static int rewardExp(int q) {
        return QUESTS[q][EXP];
    }

    /** True when the follow-up quest starts right after this one. */
    static boolean hasFollowUp(int q) {
        // Only CHAIN 1 counts. Side quests that name a FOLLOW id have CHAIN 0.
        return QUESTS[q][CHAIN] == 1;
    }

    /** The next quest, or -1. */
    static int followUpQuest(int q) {
        return QUESTS[q][FOLLOW];
    }

    /** A side quest offered together with the follow-up, or 0. */
    static int extraQuest(int q) {
        // 0 doubles as "none", so quest 0 cannot be named as an extra.
        return QUESTS[q][EXTRA];
    }

    /** Quest-log text: goal, progress and the NPC to report to. */
    static String getTaskSummary(int q) {
        int[] quest = QUESTS[q];
        String goal;
        if (quest[TYPE] == KILL) {
            // The shown progress is capped at the goal count.
            goal = "击败" + entityNames[quest[TARGET]] + " "
                    + Math.min(questRecords[q * 3 + Q_PROGRESS], quest[AMOUNT]) + "/" + quest[AMOUNT];
        } else if (quest[TYPE] == ITEM) {
            goal = "收集" + names[quest[TARGET]] + " " + count(quest[TARGET]) + "/" + quest[AMOUNT];
        } else {
            // For talk quests, the NPC to talk to is the hand-in NPC.
            goal = "去找" + entityNames[quest[HANDIN]] + "谈话";
        }
        return QUEST_NAMES[q] + "\n目标：" + goal + (getStatus(q) == 3 ? "（已完成）" : "")
                + "\n交付：" + entityNames[quest[HANDIN]];
    }

    /** Lines of scripted dialogue id. */
    static String[] getScriptLines(int id) {
        return TIPS[id];
    }

    /** Lines shown when quest q is taken. */
    static String[] getAcceptLines(int q) {
        // Ids 40..42 are unused and give null here and in getHandInLines.
        return QUEST_ACCEPT[q];
    }

    /** Lines shown when quest q is handed in. */
    static String[] getHandInLines(int q) {
        return QUEST_DONE[q];
    }

    // ================================================================ titles

    /** Unlocks a title once, announces it and stores the title flags. */
    static void unlockTitle(int id) {
        // Repeat unlocks are silent and are not stored again.
        if (titleUnlocked[id]) {
            return;
        }
        titleUnlocked[id] = true;
        GameCanvas.addMessage("获得称号：" + titleTable[id * 3]);
        GameCanvas.saveTitleFlags();
    }

    // ================================================================ list buffers

    /** Drops the current list, leaving one empty row. */
    static void clearList() {
        // One blank row with id -1 keeps every buffer non-empty.
        labelNames = new String[] { "" };
        choiceIds = new int[] { -1 };
        choiceLabels = new String[] { "" };
        descriptionNames = new String[] { "" };
    }

    private static void addRow(String label, int id, String text) {
        // No bounds check. The 128-slot buffers hold the largest list built here.
        rowLabels[rowCount] = label;
        rowIds[rowCount] = id;
        rowTexts[rowCount] = text;
        rowCount++;
    }

    /** Copies the collected rows to the list buffers, or the one given row when there are none. */
    private static void endList(String emptyLabel, int emptyId) {
        // Every list ends up with at least one row.
        if (rowCount == 0) {
            addRow(emptyLabel, emptyId, null);
        }
        labelNames = new String[rowCount];
        choiceIds = new int[rowCount];
        // choiceLabels is not rebuilt here; only buildTitleMenu and clearList set it.
        descriptionNames = new String[rowCount];
        for (int i = 0; i < rowCount; i++) {
            labelNames[i] = rowLabels[i];
            choiceIds[i] = rowIds[i];
            descriptionNames[i] = rowTexts[i];
        }
        rowCount = 0;
    }

    /**
     * Item lists. 0..4: recipe books (consumables, weapons, hats, clothes, artifacts); 5..8: held
     * weapons, hats, clothes or artifacts, with an unequip row (-1) when the slot is used and a -2
     * row when there is nothing; 9..11: bag equipment, consumables, materials; 12: equipment for
     * sale; 13: consumables for sale; 14: consumables and materials that can be sold.
     */
    static void buildItemMenu(int mode) {
        // Clears rows left over from an unfinished build.
        rowCount = 0;
        if (mode <= 4) {
            // A book lists every recipe product of its category, held or not, with the count held.
            for (int g = 0; g < RECIPES.length; g++) {
                int id = RECIPES[g][0];
                if (category(id) == BOOKS[mode]) {
                    addRow(names[id], id, "×" + count(id));
                }
            }
            endList("无", -1);
        } else if (mode <= 8) {
            for (int id = 0; id < ITEM_COUNT; id++) {
                if (category(id) == mode - 5 && count(id) > 0) {
                    int upgrades = itemRecords[id * 8 + I_LEVEL];
                    addRow(names[id], id, upgrades > 0 ? "+" + upgrades : null);
                }
            }
            // Modes 5..8 map to equipment slots 1..4 and categories 0..3.
            if (equippedIds[mode - 4] >= 0) {
                addRow("卸下装备", -1, null);
            }
            // -2 marks the "nothing held" row, distinct from the unequip row's -1.
            endList("无", -2);
        } else if (mode <= 11) {
            for (int id = 0; id < ITEM_COUNT; id++) {
                int cat = category(id);
                // Mode 9 lists all equipment, mode 10 consumables and mode 11 materials.
                boolean listed = mode == 9 ? cat >= WEAPON && cat <= ARTIFACT
                        : cat == (mode == 10 ? CONSUMABLE : MATERIAL);
                if (listed && count(id) > 0) {
                    addRow(names[id], id, "×" + count(id));
                }
            }
            endList("无", -1);
        } else if (mode <= 13) {
            int[] shop = mode == 12 ? EQUIP_SHOP : ITEM_SHOP;
            for (int i = 0; i < shop.length; i++) {
                // Shops list fixed ids whether held or not.
                addRow(names[shop[i]], shop[i], price(shop[i]) + "金");
            }
            endList("无", -1);
        } else {
            for (int id = 0; id < ITEM_COUNT; id++) {
                int cat = category(id);
                // Price 0 marks items that cannot be sold, such as items 32, 33 and 54.
                if ((cat == CONSUMABLE || cat == MATERIAL) && count(id) > 0 && price(id) > 0) {
                    addRow(names[id], id, "×" + count(id));
                }
            }
            endList("无", -1);
        }
    }

    /**
     * Every title in id order, so rows and ids agree: names, state column (choiceLabels) and
     * descriptions. Mode 0 is the picker on the character page, mode 1 the read-only list; both
     * build the same list.
     */
    static void buildTitleMenu(int mode) {
        int n = titleUnlocked.length;
        labelNames = new String[n];
        choiceIds = new int[n];
        choiceLabels = new String[n];
        descriptionNames = new String[n];
        for (int i = 0; i < n; i++) {
            labelNames[i] = titleTable[i * 3];
            choiceIds[i] = i;
            // "In use" takes precedence over unlocked.
            choiceLabels[i] = equippedIds[0] == i ? "使用中" : titleUnlocked[i] ? "已激活" : "未激活";
            descriptionNames[i] = titleTable[i * 3 + 1] + "效果：" + titleTable[i * 3 + 2];
        }
    }

    /** The quests of one NPC: row 0 is the NPC's name, then every quest tied to it in states 1..3. */
    static void buildFilteredTaskList(int npcKind) {
        rowCount = 0;
        // Row 0 is a header with id -1.
        addRow(entityNames[npcKind], -1, null);
        for (int q = 0; q < QUEST_COUNT; q++) {
            int state = getStatus(q);
            if (state >= 1 && state <= 3 && getQuestNpc(q) == npcKind) {
                addRow(QUEST_NAMES[q], q, null);
            }
        }
        // When only the header exists, a placeholder row with id -1 follows.
        if (rowCount == 1) {
            addRow("暂无任务", -1, null);
        }
        // There are at least two rows here, so endList's empty row is never added.
        endList(null, -1);
    }

    /** The learned skills. */
    static void loadSkillPage() {
        rowCount = 0;
        for (int i = 0; i < learnedSkills.length; i++) {
            if (learnedSkills[i]) {
                addRow(SKILL_NAMES[i], i, null);
            }
        }
        endList("无", -1);
    }

    /** The taken quests (states 2 and 3). */
    static void loadQuestPage() {
        rowCount = 0;
        for (int q = 0; q < QUEST_COUNT; q++) {
            int state = getStatus(q);
            if (state == 2 || state == 3) {
                addRow(state == 3 ? QUEST_NAMES[q] + "（完成）" : QUEST_NAMES[q], q, null);
            }
        }
        endList("无", -1);
    }

    // ================================================================ content

    private static void item(int id, String name, int category, int stat, int price) {
        // Sets only the constant fields in itemDefaults; counts start at 0.
        names[id] = name;
        itemDefaults[id * 8 + I_CATEGORY] = category;
        itemDefaults[id * 8 + I_STAT] = stat;
        itemDefaults[id * 8 + I_PRICE] = price;
    }

    private static void use(int id, String name, int amount, int price, String text) {
        item(id, name, CONSUMABLE, amount, price);
        itemTexts[id] = text;
    }

    private static void material(int id, String name, int price) {
        item(id, name, MATERIAL, 0, price);
    }

    private static void tip(int id, String[] lines) {
        TIPS[id] = lines;
    }

    static {
        // Ids 30, 31, 42..49, 55..59 and 106 are never defined below, so they keep category -1 and
        // a null name.
        for (int id = 0; id < ITEM_COUNT; id++) {
            itemDefaults[id * 8 + I_CATEGORY] = -1;
            itemDefaults[id * 8 + I_GROUP] = -1;
        }
        item(0, "铁剑", WEAPON, 10, 300);
        item(1, "青锋剑", WEAPON, 16, 800);
        item(2, "寒铁剑", WEAPON, 24, 2000);
        item(3, "赤霄剑", WEAPON, 34, 5000);
        item(4, "龙泉剑", WEAPON, 46, 8000);
        item(5, "紫电剑", WEAPON, 20, 1500);
        item(6, "青虹剑", WEAPON, 30, 4000);
        item(7, "湛卢剑", WEAPON, 42, 7000);
        item(8, "干将剑", WEAPON, 56, 12000);
        item(9, "莫邪剑", WEAPON, 72, 20000);
        item(10, "木剑", WEAPON, 5, 0);
        item(11, "轩辕剑", WEAPON, 60, 0);
        item(12, "布帽", HAT, 2, 100);
        item(13, "皮帽", HAT, 4, 300);
        item(14, "铁盔", HAT, 7, 800);
        item(15, "银盔", HAT, 11, 2000);
        item(16, "金盔", HAT, 16, 5000);
        item(17, "紫金冠", HAT, 22, 10000);
        item(18, "布衣", CLOTHES, 3, 150);
        item(19, "皮甲", CLOTHES, 6, 400);
        item(20, "锁子甲", CLOTHES, 10, 1000);
        item(21, "银鳞甲", CLOTHES, 15, 2500);
        item(22, "金丝甲", CLOTHES, 21, 6000);
        item(23, "天蚕衣", CLOTHES, 28, 12000);
        item(24, "护身符", ARTIFACT, 2, 500);
        item(25, "铜镜", ARTIFACT, 3, 1200);
        item(26, "玉如意", ARTIFACT, 5, 3000);
        item(27, "夜明珠", ARTIFACT, 7, 6000);
        item(28, "定海珠", ARTIFACT, 10, 10000);
        item(29, "昆仑镜", ARTIFACT, 14, 20000);
        item(32, "玉佩", MATERIAL, 0, 0);
        itemTexts[32] = "灵儿送的玉佩，似乎有神奇的力量。";
        item(33, "香囊", MATERIAL, 0, 0);
        itemTexts[33] = "用玉佩向神农换来的香囊。";
        item(54, "天书", MATERIAL, 0, 0);
        itemTexts[54] = "记载着合成之法的天书。";
        use(34, "止血草", 50, 30, "恢复50点生命。");
        use(35, "金创药", 150, 100, "恢复150点生命。");
        use(36, "还魂丹", 400, 300, "恢复400点生命。");
        use(37, "清心散", 30, 50, "恢复30点法力。");
        use(38, "回气丹", 80, 150, "恢复80点法力。");
        use(39, "大还丹", 0, 800, "生命和法力全部恢复。");
        use(40, "培元丹", 20, 2000, "生命上限+20，永久提升。");
        use(41, "聚气丹", 10, 2000, "法力上限+10，永久提升。");
        use(50, "战气丹", 0, 3000, "攻击力+5，永久提升。");
        use(51, "罡气丸", 0, 3000, "防御力+5，永久提升。");
        use(52, "霸气金丹", 0, 5000, "防御力+4，暴击+3，永久提升。");
        use(53, "回城卷", 0, 2000, "使用后可立刻回到轩辕部落。");
        material(60, "岩蛛丝", 30);
        material(61, "毒囊", 30);
        material(62, "蛛腿", 30);
        material(63, "蟾酥", 20);
        material(64, "蛟鳞", 200);
        material(65, "蛟角", 200);
        material(66, "金甲壳", 60);
        material(67, "幽魂珠", 60);
        material(68, "佛珠", 50);
        material(69, "袈裟碎片", 50);
        material(70, "熔岩核", 200);
        material(71, "巨人之骨", 200);
        material(72, "水妖发", 20);
        material(73, "雪狼皮", 80);
        material(74, "冰晶", 80);
        material(75, "寒霜", 80);
        material(76, "狼皮", 20);
        material(77, "岩石心", 30);
        material(78, "火蜥尾", 30);
        material(79, "火鳞", 30);
        material(80, "蝠翼", 40);
        material(81, "炎牙", 40);
        material(82, "猿毛", 30);
        material(83, "树根", 40);
        material(84, "树汁", 40);
        material(85, "山魈牙", 50);
        material(86, "林魅花", 60);
        material(87, "魅香", 60);
        material(88, "蛙皮", 20);
        material(89, "山贼令", 50);
        material(90, "冰甲片", 300);
        material(91, "冰兽角", 300);
        material(92, "雷羽", 30);
        material(93, "鬼火石", 40);
        material(94, "幽冥火", 300);
        material(95, "蛇胆", 60);
        material(96, "龙魂晶", 500);
        material(97, "蝶粉", 50);
        material(98, "幻彩翼", 300);
        material(99, "猿骨", 80);
        material(100, "冰灵珠", 100);
        material(101, "玄冰髓", 400);
        material(102, "雾灵珠", 300);
        material(103, "骨粉", 40);
        material(104, "玄蛇鳞", 500);
        material(105, "鳄皮", 30);
        material(107, "水灵珠", 30);
        material(108, "蛭血", 30);
        material(109, "狐尾", 50);
        material(110, "雾魄", 300);
        material(111, "花蜜", 60);
        material(112, "石心", 80);
        for (int g = 0; g < RECIPES.length; g++) {
            // Each product's I_GROUP points back at its RECIPES row, so item 36 gets group 0.
            itemDefaults[RECIPES[g][0] * 8 + I_GROUP] = g;
        }
        // A new game holds one item 10, matching equippedIds slot 1.
        itemDefaults[10 * 8 + I_COUNT] = 1;

        for (int q = 0; q < QUEST_COUNT; q++) {
            // Every quest starts tied to its giver. Unused ids get -1.
            questDefaults[q * 3 + Q_NPC] = QUESTS[q][GIVER];
        }
        // Only quest 0 starts offered; all others start unknown (0).
        questDefaults[Q_STATE] = 1;

        for (int i = 0; i < titleUnlocked.length; i++) {
            titleTable[i * 3] = TITLE_TEXTS[i * 2];
            titleTable[i * 3 + 1] = TITLE_TEXTS[i * 2 + 1];
            // Effect text is the stat name and amount: title 2 gets BONUS_NAMES[4] + "+100".
            titleTable[i * 3 + 2] = TITLE_BONUS[i * 2] == 0 ? BONUS_NAMES[0]
                    : BONUS_NAMES[TITLE_BONUS[i * 2]] + "+" + TITLE_BONUS[i * 2 + 1];
        }
        // Title 0, meaning none, is always available.
        titleUnlocked[0] = true;

        tip(17, new String[] { "族长好像有事找你，去村子中间找他吧。", "提示：靠近人物按5键对话。" });
        tip(18, new String[] { "灵儿：等一等！" });
        tip(19, new String[] { "灵儿：你要出村了吗？这块玉佩你带着，它会保佑你。", "获得玉佩。" });
        tip(20, new String[] { "蛟龙：人类，竟敢闯进我的地盘！" });
        tip(21, new String[] { "白衣人：你就是轩辕部落的少年吧。" });
        tip(22, new String[] { "白衣人：让我看看你的剑法。" });
        tip(23, new String[] { "白衣人：很好，这把剑的力量已为你所用。" });
        tip(24, new String[] { "白衣人：去吧，天下苍生就拜托你了。" });
        tip(25, new String[] { "熔岩巨人：吼！谁敢来怒岩山撒野！" });
        tip(26, new String[] { "熔岩巨人倒下了，怒岩山恢复了平静。" });
        tip(27, new String[] { "鬼王：嘿嘿，又来了一个送死的！" });
        tip(28, new String[] { "鬼王：好厉害的小子……" });
        tip(29, new String[] { "老道士：年轻人，且慢。" });
        tip(30, new String[] { "老道士：前方妖气很重，你要多加小心。" });
        tip(31, new String[] { "飞天魔：应龙就在我手里，有本事就来抢！" });
        tip(32, new String[] { "飞天魔：看我从天而降！" });
        tip(33, new String[] { "飞天魔：可恶，我不会放过你的！" });
        tip(34, new String[] { "仙女：少侠请留步。" });
        tip(35, new String[] { "仙女：部落里的渔夫和老妪有事相求，请你回去看看。" });
        tip(36, new String[] { "雾魔：哪里来的小子，敢闯迷雾林道！" });
        tip(37, new String[] { "雾魔：有点本事，可惜你还是要死在这里！" });
        tip(38, new String[] { "雾魔：让你见识迷雾的厉害！" });
        tip(39, new String[] { "雾魔：迷雾……散了……" });
        tip(40, new String[] { "青衣女子：多谢少侠出手相救。" });
        tip(41, new String[] { "青衣女子：小女子告辞，后会有期。" });
        tip(42, new String[] { "三煞：灵儿就在我们手上，想救她就来吧！" });
        tip(43, new String[] { "灵儿：小心，他们有三个人！" });
        tip(44, new String[] { "三煞：我们……认输了……" });
        tip(45, new String[] { "还是先回部落向族长复命吧。" });
        tip(46, new String[] { "冰甲兽：擅闯昆仑山者，死！" });
        tip(47, new String[] { "冰甲兽倒下了，山中的结界渐渐消散。" });
        tip(56, new String[] { "冰魔将：魔尊大人早料到你会来。" });
        tip(57, new String[] { "冰魔将：来吧，让我看看你有多少本事！" });
        tip(58, new String[] { "冰魔将：哼，不过如此，接着来！" });
        tip(59, new String[] { "冰魔将：魔尊大人……属下无能……" });
        tip(60, new String[] { "冰魔将：这……这块玉佩……" });
        tip(61, new String[] { "冰魔将：我想起来了，我本是昆仑弟子，被魔尊所控。" });
        tip(62, new String[] { "冰魔将：多谢你唤醒了我，魔尊就在冰宫深处，快去吧！" });
        tip(63, new String[] { "魔尊：区区凡人，也敢来冰宫送死！" });
        tip(64, new String[] { "灵儿：我来帮你！我们一起打败魔尊！" });
        tip(65, new String[] { "青衣女子：玉佩……你一直带在身上。" });
        tip(66, new String[] { "灵儿：一切都结束了，我们回家吧。" });
        tip(67, new String[] { "魔尊：我……不会就这样消失……" });
        tip(68, new String[] { "青衣女子：你终究还是来了……" });
        tip(69, new String[] { "灵儿：魔尊终于被打败了。" });
        tip(70, new String[] { "灵儿：走吧，天下太平了。" });
        tip(71, new String[] { "这里是试炼之地，打败所有敌人吧。" });
        tip(73, new String[] { "神农：多谢！这个香囊送给你。", "获得香囊，失去玉佩。" });
        tip(74, new String[] { "神农：那就算了，玉佩你好好收着吧。" });

        // Working copies for play; the defaults themselves are left unchanged.
        questRecords = new int[questDefaults.length];
        System.arraycopy(questDefaults, 0, questRecords, 0, questRecords.length);
        itemRecords = new int[itemDefaults.length];
        System.arraycopy(itemDefaults, 0, itemRecords, 0, itemRecords.length);
        // Runs after titleUnlocked is filled, since getMaxHp and getMaxEnergy read title bonuses.
        // HP and energy start full.
        currentHp = getMaxHp();
        energy = getMaxEnergy();
        resetScriptMarkers();
        clearList();
    }
}
