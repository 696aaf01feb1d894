/*
 * Runs a tile-map role-playing game on one canvas. A loop thread calls updateState, which
 * dispatches on the static state number, and then repaints; key events map raw codes to small
 * action codes and call handleKey directly. Map play, scripted events, cutscene commands, dialogs,
 * battles and menus are all states, and setState does the setup each one needs, so a state entered
 * by plain assignment skips that setup. Script segments pair a trigger before '@' with actions
 * after it: checkCondition tests the trigger, execScriptLine runs the actions, and an A action
 * loads a command string that runCommands executes. Battles advance through battleStep, and nearly
 * all of this state is static and shared by the loop and key threads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one instance is made. The constructor stores it in instance and starts the loop thread, and
 * the game ends when run leaves its loop after running is cleared. Key handling and the loop both
 * work on the same static fields. tick skips updateState while updating is set, so a handleKey
 * call to tick does not start a second update in the middle of one.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Drives states 10, 17 and 18: paint delegates to it there, and handleKey reads its result.
     * setState decides which of its own screens it shows (10, 12 or 4). It is created on first use
     * in loadResources.
     */
    public static GameScreen menuHelper;
    public Random random = new Random();
    /**
     * True for the whole of updateState; tick does nothing while it is set.
     */
    public boolean updating;
    /**
     * Set by hideNotify on the map, or in battle outside the reward step. While it is set, tick
     * does nothing and paint draws only a prompt panel. The first nonzero keyCode that paint sees
     * clears it.
     */
    public boolean paused = false;
    public long lastTime;
    public Image frontLogo;
    /**
     * Portraits loaded from /i1.png to /i3.png into slots 0 to 2. Dialog boxes index this array by
     * speaker code, so only codes 0 to 2 get a picture.
     */
    public static Image[] iconImages = new Image[3];
    /**
     * When loading is set, paint draws only a red bar loadProgress × 24 pixels wide, plus its
     * frame when loadProgress is 1.
     */
    public boolean loading;
    public int loadProgress;
    /**
     * Target milliseconds per frame for run. Values set in this class include 75 for map play, 100
     * while story text scrolls and 10 during a P camera pan.
     */
    public int frameDelay;
    /**
     * Set by moveCamera from the last camera step: 2 when x grew, 4 when x shrank, 3 when y grew,
     * 1 when y shrank, and 0 when the camera stayed. scrollDist holds the size of that step in
     * pixels.
     */
    public static int scrollDir;
    public static int scrollDist;
    /**
     * Chapter c owns script segments stageLimits[c−1]+1 through stageLimits[c]. Chapter 3
     * therefore runs segments 27 and 28, and chapter 1 starts at 0 because the first entry is −1.
     * The R command swaps the ranges of chapters 14 and 15.
     */
    public static final short[] stageLimits = {
            -1, 16, 26, 28, 34, 37, 39, 41, 46, 52,
            58, 64, 65, 82, 85, 91, 93, 96, 99, 104,
            110, 115, 121, 129, 131, 135, 149, 149, 151, 153
    };
    public int menuResult;
    /**
     * Index into units of the character the player moves; the camera and the encounter check
     * follow it. It is 8 after loading a save made in chapter 12, otherwise 0 after a load, and
     * the H command can set any index.
     */
    public static int mainRole = 1;
    /**
     * Kind and level used for random battles. The B command sets them and loadSave restores them.
     * In chapter 11 each random enemy is either this kind or the one below it.
     */
    public static int enemyBase = 29;
    public static int enemyLevel;
    /**
     * The position in this array is the image slot shared by images, preloadLists, the preload
     * byte arrays and the O and Q commands. Slot 13 is cut into swordFrames when a battle starts.
     */
    public static final String[] imagePaths = {
            "/d1.png",
            "/d2.png",
            "/d3.png",
            "/d4.png",
            "/017-Thunder01.png",
            "/d5.png",
            "/f3.png",
            "/1.png",
            "/5.png",
            "/f2.png",
            "/backImg.png",
            "/d6.png",
            "/ren.png",
            "/kuang.png",
            "/xuecao.png",
            "/d7.png",
            "/d8.png",
            "/d9.png",
            "/npc.png",
            "/d10.png",
            "/d11.png",
            "/d12.png",
            "/chuan.png",
            "/weibing.png",
            "/d13.png",
            "/d14.png",
            "/d15.png",
            "/d16.png",
            "/d17.png",
            "/boss.png",
            "/d18.png",
            "/gongzhuxingzou.png",
            "/d19.png",
            "/d20.png",
            "/d21.png",
            "/d22.png",
            "/d23.png"
    };

    /**
     * Indexed by the two-digit hex speaker code at the start of each dialog entry. loadDialogText
     * puts the name and a full-width colon before the line's text.
     */
    public static final String[] speakerNames = {
            "\u963f\u5170\u65af",
            "\u661f\u7fbd",
            "\u5361\u4e39",
            "\u5e93\u59c6",
            "\u536b\u5175",
            "\u5229\u62c9",
            "\u5e93\u5229",
            "\u5df4\u4e9a",
            "\u5229\u7279",
            "\u4e9a\u8389",
            "\u5947\u65af",
            "\u4f2f\u7279",
            "\u6770\u8fc5",
            "\u6885\u8389",
            "\u9547\u957f",
            "\u571f\u532a",
            "\u795e\u79d8\u4eba",
            "\u53e4\u65af",
            "\u534a\u517d\u4eba",
            "\u7ba1\u7406\u5458",
            "\u5b98\u5458",
            "\u5fb7\u5361\u4f2f\u7235",
            "\u5361\u897f\u987f\u6444\u653f\u738b",
            "\u58eb\u5175",
            "\u8001\u5934",
            "\u5c0f\u742a",
            "\u83f2\u5229\u62c9",
            "\u8fbe\u4f26",
            "\u83ab\u91cc",
            "\u5361\u5176\u5e15",
            "\u68ee\u6797\u6811\u5996",
            "\u5730\u72f1\u72ac",
            "\u9b54\u795e\u7687",
            "\u5546\u4eba"
    };
    /**
     * Skills by hero unit, then by skill number (skillCode % 100). In each row, [0] is the name.
     * [1] is three hex digits: the first is 1 when the skill uses MP and the next two are its
     * cost, so "114" costs 0x14 = 20. [2] is the percent applied to damage or healing. [3] and [4]
     * are copied to battleTimer and battleParam when the skill starts. [5] is the mastery needed
     * before the skill appears in the menu, and 1000 hides it. [6] is the target-mode digit for
     * attackMode, and [7] is a description.
     */
    public static final String[][][] skillTable = {
    {
        {
            "\u96f7\u5251\u51fb", "105", "150", "13", "3", "00", "0",
            "\u5929\u96f7\u5251\u5165\u95e8\u62db\u5f0f\uff0c\u5bf9\u654c\u4eba\u5355\u4f53\u96f7\u7cfb\u9b54\u6cd5\u3002"
        },
        {
            "\u96f7\u5251\u95ea", "10a", "200", "14", "4", "30", "0",
            "\u5929\u96f7\u5251\u8fdb\u9636\u62db\u5f0f\uff0c\u5bf9\u654c\u4eba\u5355\u4f53\u7684\u96f7\u7cfb\u9b54\u6cd5\u3002"
        },
        {
            "\u4e07\u96f7\u65a9\u88c2", "114", "200", "15", "5", "100", "1",
            "\u5929\u96f7\u5251\u7ec8\u7ea7\u62db\u5f0f\uff0c\u5bf9\u654c\u4eba\u5168\u4f53\u5927\u8303\u56f4\u96f7\u7cfb\u9b54\u6cd5\u3002"
        },
        { "\u4e07", "105", "0", "15", "5", "1000", "1", "" },
        { "\u4e07", "105", "200", "15", "5", "1000", "1", "" }
    },
    {
        {
            "\u75be\u5c04\u7bad", "105", "150", "12", "8", "00", "0",
            "\u5bf9\u654c\u4eba\u5355\u4f53\u57fa\u672c\u7bad\u672f\u3002"
        },
        {
            "\u8fde\u73af\u7bad", "10a", "200", "13", "9", "50", "0",
            "\u5bf9\u654c\u4eba\u5355\u4f53\u7684\u8fde\u5c04\u7bad\u672f\u3002"
        },
        {
            "\u4e07\u7bad\u5f52\u5b97", "114", "200", "13", "9", "100", "1",
            "\u5bf9\u654c\u4eba\u5168\u4f53\u8303\u56f4\u8fde\u5c04\u653b\u51fb\u7bad\u672f\u3002"
        }
    },
    {
        {
            "\u51b0\u6676\u51fb", "105", "150", "12", "6", "00", "0",
            "\u5bf9\u654c\u4eba\u5355\u4f53\u7684\u51b0\u7cfb\u9b54\u6cd5\u3002"
        },
        {
            "\u96ea\u7075\u51fb", "10a", "200", "13", "7", "50", "0",
            "\u5bf9\u654c\u4eba\u5355\u4f53\u7684\u8fdb\u9636\u51b0\u7cfb\u9b54\u6cd5\u3002"
        },
        {
            "\u51b0\u5fc3\u96ea\u83b2", "114", "200", "13", "7", "150", "1",
            "\u5bf9\u654c\u4eba\u5168\u4f53\u7684\u7ec8\u7ea7\u51b0\u7cfb\u9b54\u6cd5\u3002"
        },
        {
            "\u6062\u590d\u672f", "105", "50", "14", "6", "00", "2",
            "\u56de\u590d\u5f53\u524d\u4f53\u529b\u768450%\u3002"
        },
        {
            "\u6c34\u6676\u4e4b\u7075", "10a", "75", "14", "6", "50", "3",
            "\u56de\u590d\u5f53\u524d\u4f53\u529b\u7684100%(\u5e76\u6709\u590d\u6d3b\u7684\u6548\u679c)\u3002"
        },
        {
            "\u51b0\u6676\u4e4b\u7075", "114", "100", "14", "6", "100", "4",
            "\u56de\u590d\u5f53\u524d\u4f53\u529b\u7684100%(\u5e76\u6709\u590d\u6d3b\u7684\u6548\u679c)\u3002"
        }
    }
};

/**
 * Enemy skills by enemy kind − 27, then by skill number. setBattleStep reads [2] as the effect
 * passed to addEffect (1 also picks an 8-frame action, any other value 5) and [3] as the action's
 * battleTimer. runBattle reads [4] as a damage percent. Kinds with an empty row have no skills in
 * this table.
 */
public static final String[][][] enemySkillTable = {
    {
        {
            "\u6BD2\u653B\u51FB",
            "20",
            "1",
            "10",
            "100"
        },
    },
    {
        {
            "\u653B\u51FB2",
            "30",
            "2",
            "10",
            "100"
        },
    },
    { },
    { },
    { },
    {
        {
            "",
            "30",
            "2",
            "1",
            "100"
        },
    },
    { },
    { },
    { },
    {
        {
            "\u653B\u51FB2",
            "40",
            "2",
            "1",
            "100"
        },
    },
    {
        {
            "",
            "30",
            "2",
            "1",
            "100"
        },
    },
    { },
    {
        {
            "\u653B\u51FB2",
            "40",
            "2",
            "1",
            "100"
        },
    },
    { },
    { }
};
    /**
     * Set by the M command. Mode 0 gives an absolute target tile, mode 1 an offset from the unit's
     * tile, and moveTarget is the unit index. The Z command reuses moveMode as a stat index.
     */
    public int moveMode;
    public int moveTarget;
    /**
     * Set once the camera reaches its goal in state 4. On the following tick frameDelay goes back
     * to 75 and control returns to the command runner.
     */
    public boolean cameraArrived;
    /**
     * Sized enemies + 2 at the reward step. For n enemies, [i] is the item id dropped by enemy i
     * or −1, [n] is the total experience and [n+1] is the gold.
     */
    public static int[] rewards;
    public static Image overlayImage;
    /**
     * Wandering monsters on the map. An objmap cell with value −27−i holds element i, so −29
     * refers to index 2. The value −128 marks a chapter-12 cell emptied after a fight, and every
     * check skips it.
     */
    public static Vector mapCreatures;
    /**
     * In battle, targetIndex holds the acting side's slot, which is advanceTurn's result % 100.
     * activeIndex holds the chosen target: an enemy index for hero attacks, or a partyIndex slot
     * for heals and for enemy attacks.
     */
    public static int targetIndex;
    public static int activeIndex;
    /**
     * Unit indices of the heroes 0 to 2 whose stats[15] is 1 at battle start, in order. Hero slots
     * in battle are indexes into this array.
     */
    public static int[] partyIndex;
    public Creature[] enemies;
    /**
     * Battle phase. 0 picks the next actor, 1 is the command menu, 2 is an enemy choosing a hero,
     * 3 is a hero acting, 4 is target selection and 5 is an enemy acting. 6 is the reward panel, 7
     * follows all heroes going down, 8 is the skill menu and 9 is a pause of up to 20 ticks after
     * the second command fails. 10 is the message for a skill that costs too much MP, 11 is the
     * item menu, 12 is an item in use and 13 leaves the battle.
     */
    public int battleStep;
    public int frameCounter;
    /**
     * 255 means a random encounter. Any other value is a row of bossFormations and selects
     * preloadLists row 28 + bossId. Bosses 5 and 6 also clear fixed map cells when their battle
     * ends.
     */
    public static int bossId;
    /**
     * How the chosen action targets: 0 is one enemy, 1 all enemies, 2 one standing hero, 3 all
     * heroes and 4 one downed hero. Even modes go through target selection, while odd ones act at
     * once.
     */
    public static int attackMode;
    public static int selectIndex;
    /**
     * Slots that target selection cycles through, built by buildTargetList or buildSkillTargets.
     * selectIndex wraps at both ends.
     */
    public static Vector selectList;
    /**
     * Boss battles by bossId, as pairs of enemy kind and level. {28, 13, 29, 13} puts a kind-28
     * and a kind-29 enemy at level 13. Bosses above 6 get (bossId − 6) × 400 extra HP, which is
     * 1200 for boss 9.
     */
    public static final byte[][] bossFormations = {
        {
            28,
            15
        },
        {
            28,
            12
        },
        {
            28,
            13,
            29,
            13
        },
        {
            31,
            2
        },
        {
            36,
            25
        },
        {
            37,
            2
        },
        {
            33,
            2
        },
        {
            36,
            25
        },
        {
            38,
            26
        },
        {
            39,
            29
        }
    };
    /**
     * Hero positions as offsets from the screen centre. With three heroes, slot 0 takes row 1,
     * slot 1 takes row 2 shifted by (5, 10), and slot 2 takes row 0. On a 176-wide screen, slot 2
     * therefore stands at x 88 + 68 = 156.
     */
    public static int partyOffsets[][] = {
        {
            0x44,
            -44
        },
        {
            36,
            -25
        },
        {
            30,
            0
        }
    };
    /**
     * Enemy positions as offsets from the screen centre. One enemy uses row 2, two use rows 1 and
     * 3, three use rows 1 to 3, and a fourth takes row 0.
     */
    public static int enemyOffsets[][] = {
        {
            -61,
            -82
        },
        {
            -10,
            -70
        },
        {
            -37,
            -58
        },
        {
            -67,
            -35
        }
    };
    /**
     * Selects which transition state 11 plays. 1 is the closing wipe into battle and 2 the opening
     * wipe. 3 lets units walk for battleParam frames, and 5 does the same with the camera
     * following. 4 is a white flash, 6 the scrolling story, and 0 none.
     */
    public static int subState = 0;
    /**
     * The current game state; updateState and paint give each number its behaviour. Several paths
     * assign it directly, which skips setState's setup.
     */
    public static int state = 0;
    /**
     * Height in pixels of the black bars that effect modes 4 and 5 draw at the top and bottom.
     */
    public int fadeStep;
    public static long sceneTime = 0L;
    public static long saveTimestamp = 0L;
    /**
     * Lines drawn centred on the state-16 screen.
     */
    public static final String[] publisherInfo = {
            "\u84dd\u6d77",
            "\u4E2D\u56FD\u5730\u533A\u53D1\u884C\u5546",
            "www.publisher.example",
            "000-00000000-000",
            "support@publisher.example"
    };
    /**
     * Text for the scrolling story screen, chosen by battleParam. "/r" marks a forced line break,
     * which setState turns into a new line start.
     */
    public static String[] storyTexts = {
        "     20年前，大陆上最强大的人类帝国-光明王朝在一夜之间分崩离析。整个大陆也陷入一片混乱之中。对人类世界窥视已久的魔族悍然发动了对人类的进攻。在这危急的时刻，光明王朝的最后一位皇族遗孤-阿兰斯，面对着无数的困难与危险，踏上寻找自己身世之谜与拯救人类世界的征程。/r",
        "   光明帝国历776年11月8日夜。帝国左骑护卫军全体哗变，左骑统领将军哥达本率军攻入内城！血洗王宫！第十五任光明王极其后宫诸妃，王子，公主全部遇难！光明帝国历776年11月12日。帝国中央军大将军斯林特率军回京勤王，与帝都城下将哥达本击破！光明帝国历776年11月30日，帝国原右相卡西顿担任帝国执政官。。。。。。。",
        "               制作人员/r /r                 策划/r                 张三/r                 李四/r /r                 美工/r                 张三/r                王小五/r /r                 程序/r                刘小六/r                陈小七/r /r                 测试/r                 周八/r               蓝海游戏/r               谢谢使用 /r"
    };
    /**
     * Lines drawn centred on the state-15 screen.
     */
    public static final String[] helpTexts = {
        "游戏操作",
        "2,4,6,8键：移动",
        "数字键5：调查与对话",
        "右软键：",
        "打开菜单与确定",
        "菜单操作：",
        "右软键：确定",
        "左软键：返回"
    };
    /**
     * charPos is where the current dialog page starts, and nextCharPos is where drawTextBox
     * stopped. A key press on a page that is not the last moves charPos up to nextCharPos.
     */
    public int charPos;
    public int nextCharPos;
    /**
     * Line index into dialogLines and dialogFaces for the dialog being shown, not into scripts.
     */
    public int scriptIndex;
    public String[] dialogLines;
    /**
     * Entry number in /dialog.txt last loaded by a D command. The choice state uses it to decide
     * which answer is correct.
     */
    public static int dialogIndex;
    public byte[] dialogFaces;
    /**
     * keyHeld and repeatCount let updateState clear keyCode once no key is held and more than one
     * tick has passed since the last press.
     */
    public boolean keyHeld;
    public boolean running;
    public int repeatCount;
    /**
     * Action code set by keyPressed and read by every update and menu. 0 means no key, and 1024
     * means a key with no mapping.
     */
    public static int keyCode = 0;
    public static int effectMode = 0;
    /**
     * screenW comes from the canvas width, but screenH is fixed at 208 in the constructor. paint
     * clips to both, and all of its layout uses this height rather than the real canvas height.
     */
    public static int screenW;
    public static int screenH;
    /**
     * Counts ticks in state 7 until it equals waitFrames.
     */
    public int waitCounter;
    /**
     * Set while a save loads, so loadScript keeps scriptFlags, condition, scriptLine and stepCount
     * instead of resetting them.
     */
    public boolean fromSave;
    /**
     * Battle step restored when target selection is cancelled. State 110 also returns to this
     * value.
     */
    public static int returnState;
    /**
     * Battle step entered when a target is confirmed: 3 to act, or 12 to use an item.
     */
    public static int nextAction;
    public static int prevState;
    /**
     * General-purpose values shared by many states. They serve as the wipe angle, wait and walk
     * counters, the item category and gold amount for the gain/loss panel, the story index and the
     * state after the story, and the unit using an item. Each user sets them before entering its
     * state.
     */
    public static int battleTimer;
    public static int battleParam;
    /**
     * Item level and amount parsed by G, L and H. The choice state also borrows itemLevel as the
     * start of the selected choice text.
     */
    public static int itemLevel;
    public static int itemAmount;
    /**
     * 0 means a plain attack and 100 + n means skill n of the actor. Code divides by 100 for the
     * kind and takes % 100 for the table row. 103 and 104 are hero 0's fifth-command skills.
     */
    public static int skillCode;
    public static TileMap tileMap;
    /**
     * cameraX and cameraY are the map pixel at the screen centre. moveCamera moves them toward
     * goalCameraX/Y and keeps them inside the min and max limits set by loadMap.
     */
    public static int cameraX;
    public static int cameraY;
    public static int goalCameraX;
    public static int goalCameraY;
    public static int lastCameraX;
    public static int lastCameraY;
    public static int minCameraX;
    public static int minCameraY;
    public static int maxCameraX;
    public static int maxCameraY;
    public static int animIndex;
    /**
     * Current chapter, which picks the map and script range. loadMap loads the maps of chapters 6
     * and 7 for chapters 28 and 29.
     */
    public static int chapter;
    public static Menu mainMenu;
    public static Menu battleMenu;
    public static Menu dialogMenu;
    /**
     * Menu results 1 to 5 follow this order in updateMainMenu.
     */
    public final String[] mainMenuItems = {
        "新游戏",
        "继续",
        "帮助",
        "关于",
        "退出"
    };
    /**
     * Results 1 to 5 follow this order in updateMainSelect; the fifth only acts for hero 0.
     */
    public final String[] battleMenuItems = {
        "\u653B", "\u9003", "\u6280", "\u7269", "\u5438"    };
    /**
     * Forty unit slots. Slots 0 to 2 are the heroes that can join battle, 8 is the main role in
     * chapter 12, and 24 gets props[4] set on a revisited chapter. Cutscene A commands fill other
     * slots by index. Map updates only touch slots 0 to 29.
     */
    public static Creature[] units = new Creature[40];
    public static Image[] images = new Image[imagePaths.length];
    public static Image dialogImage;
    public static Image logoImage;
    public static Image titleImage;
    /**
     * Five 16 × 16 frames cut side by side from image 13 at battle start and dropped when the
     * battle ends.
     */
    public static Image[] swordFrames;
    /**
     * Map ticks since the scripts were reset; a T condition fires on one exact count.
     */
    public static int stepCount;
    /**
     * Script segments 0 to 159 as loaded by loadScript. Each holds a trigger, then '@', then
     * actions.
     */
    public static String[] scripts;
    /**
     * Remaining actions of the segment that fired, or null once all of them are done.
     */
    public static String scriptLine;
    /**
     * Per-segment counters that E conditions test. The '#' terminator and a finished line
     * increment them, W resets one, and a choice answer sets 13 or 0. They are saved and restored
     * with the game.
     */
    public static byte[] scriptFlags;
    /**
     * lineDone tells the next execScriptLine call, made with no text left, to count the segment.
     */
    public static boolean lineDone;
    /**
     * Running result of checkCondition; execScriptLine clears it after each action pass.
     */
    public static boolean condition;
    public static int scriptLineIndex;
    /**
     * scriptCursor is where runScriptStep resumes its scan inside scriptStart..scriptEnd, so
     * segments take turns rather than the first matching one always winning.
     */
    public static int scriptCursor;
    public static int scriptStart;
    public static int scriptEnd;
    /**
     * Cutscene commands run by runCommands, ending in '#'; loadDialog appends that terminator.
     */
    public static String commandLine;
    public static int waitFrames;
    /**
     * Chapters in which a D action ran; loadMap checks this list on entry.
     */
    public static Vector visitedChapters = new Vector();
    public static GameCanvas instance;
    public int lastKey = 0;
    /**
     * Offsets by enemy kind − 27. An acting enemy is drawn this far up and left of the hero it
     * attacks.
     */
    public static byte[][] sideOffsets = {
        { 15, 15 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 },
        { 30, 30 }
    };
    public int errorPosition;
    public long frameStart;
    public int debugCode;
    /**
     * Image slots each load mode keeps. Mode 0 is the title and menus, 1 map play, chapter + 1 a
     * random battle, 28 + bossId a boss battle, and 38 replaces 1 in chapter 27 while in battle
     * state. preloadImages releases every slot not listed, so an empty row releases everything.
     */
    public static final byte[][] preloadLists = {
        { 21, 31, 6, 7, 8, 9, 10, 11, 35 },
        { 0, 2, 1, 3, 16, 21, 31, 35, 11 },
        { },
        { 4, 32, 5, 34, 36, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17 },
        { },
        { },
        { },
        { },
        { },
        { },
        { 4, 32, 19, 20, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 19, 20, 34, 12, 13, 14, 15, 16, 17, 36, 6, 7, 8, 9, 11 },
        { 4, 32, 19, 20, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 28, 20, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 19, 20, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { },
        { },
        { 4, 32, 33, 23, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 23, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { },
        { },
        { 4, 32, 33, 27, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 27, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 26, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 30, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 30, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 30, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 30, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 19, 20, 34, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 19, 20, 34, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 19, 20, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 19, 20, 23, 28, 34, 32, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17 },
        { 4, 32, 33, 24, 34, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 25, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 27, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 4, 32, 33, 24, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 29, 4, 32, 33, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 29, 4, 32, 33, 34, 36, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 11 },
        { 29, 2, 16, 21, 31, 35, 11 }
    };
    /**
     * Map-mode image lists used instead of preloadLists[1] in chapters 2, 9, 10, 11 and 12.
     * Chapters 9, 11 and 12 each have their own list, while 2 and 10 share preloadDefault.
     */
    public byte[] preloadDefault;
    public byte[] preloadStage9;
    public byte[] preloadStage11;
    public byte[] preloadStage12;
    /**
     * Progress for state 2000: loadCount out of loadTotal images handled.
     */
    public static int loadTotal;
    public static int loadCount;
    /**
     * Tested against −1 by effect mode 6 and by the battle exit step.
     */
    public static int pendingMap;
    public static String errorText = "";
    public long logoStartTime;

    /**
     * Sets the loop timing and the preload lists, switches to full screen and fixes the logical
     * height at 208. It then enters state 14, which loads the logo and starts its timer, and
     * starts the loop thread. run calls setState(14) again after creating the map buffers, so the
     * three-second logo timer counts from that point.
     */
    public GameCanvas() {
        loading = false;
        frameDelay = 15;
        moveMode = 0;
        keyHeld = false;
        repeatCount = 0;
        fromSave = false;
        String[] pauseMenuItems = {"\u7ee7\u7eed", "\u72b6\u6001", "\u7269\u54c1", "\u7cfb\u7edf"};
        String[][] systemMenuItems = new String[1][];
        systemMenuItems[0] = new String[]{"\u50a8\u5b58", "\u4e3b\u83dc\u5355", "\u8fd4\u56de"};
        lastKey = 0;
        debugCode = 0;
        preloadDefault = new byte[] {
            0,
            2,
            3,
            16,
            19,
            20,
            21,
            35,
            11,
            18
        };
        preloadStage9 = new byte[] {
            0,
            1,
            16,
            19,
            20,
            21,
            11,
            35
        };
        preloadStage11 = new byte[] {
            0,
            1,
            3,
            16,
            21,
            35,
            22,
            11
        };
        preloadStage12 = new byte[] {
            0,
            1,
            3,
            16,
            21,
            35,
            22,
            11
        };
        setFullScreenMode(true);
        screenW = getWidth();
        screenH = 208;
        lastTime = System.currentTimeMillis();
        running = true;
        instance = this;
        setState(14);
        Thread loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Runs on the event thread and translates raw codes. −1 or key 2 gives 3, −2 or 8 gives 4, −3,
     * −20 or 4 gives 1, and −4, −21 or 6 gives 2. −5, −7 or 5 gives 5, −6 or −22 gives 6, key 1
     * gives 11 and key 3 gives 13. keyCode is not cleared first, so an unmapped key keeps the
     * previous code and only becomes 1024 when that code was 0.
     */
    public final void keyPressed(int keyCode) {
        // repeatCount restarts only on the first press after a release; updateState uses it to
        // clear keyCode later.
        if (!keyHeld) {
            keyHeld = true;
            repeatCount = 0;
        }
        switch (keyCode) {
        case -1:
        case 50:
            GameCanvas.keyCode = 3;
            break;

        case -2:
        case 56:
            GameCanvas.keyCode = 4;
            break;

        case -3:
        case -20:
        case 52:
            GameCanvas.keyCode = 1;
            break;

        case -4:
        case -21:
        case 54:
            GameCanvas.keyCode = 2;
            break;

        case -5:
        case 53:
            GameCanvas.keyCode = 5;
            break;

        case -6:
        case -22:
            GameCanvas.keyCode = 6;
            break;

        case -7:
            GameCanvas.keyCode = 5;
            break;

        case 49:
            GameCanvas.keyCode = 11;
            break;

        case 51:
            GameCanvas.keyCode = 13;
            break;
        }
        // On the map, number key 5 becomes 15 instead of 5. It then does not open the pause menu
        // (handleKey wants 5), but scripts can test it with K0f. Codes −5 and −7 still map to 5.
        if (state == 2 && keyCode == 53) {
            GameCanvas.keyCode = 15;
        }
        lastKey = keyCode;
        if (GameCanvas.keyCode == 0) {
            GameCanvas.keyCode = 1024;
        }
        // Menus and dialogs react here, on the key thread and outside the loop's tick.
        handleKey();
    }

    /**
     * Clears the action code, so states that wait for any key see 0 again.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
        GameCanvas.keyCode = 0;
    }

    /**
     * Draws heroes back to front. With three heroes, slots 2, 0 and 1 stand at y offsets −44, −25
     * and +10 from the centre, so each lower hero overlaps the one above it.
     */
    private void drawHeroes(Graphics g) {
        if (partyIndex.length == 3) {
            drawHero(g, 2);
            drawHero(g, 0);
            drawHero(g, 1);
        } else {
            for (int drawHeroesInnerI = 0; drawHeroesInnerI < partyIndex.length; drawHeroesInnerI++) {
                drawHero(g, drawHeroesInnerI);
            }
        }
    }

    /**
     * Hero 0 in action state 7, with a plain attack or skill 104, is drawn 50 pixels right of the
     * enemy it targets instead of at its home position. The cursor marks this hero when it is the
     * highlighted heal target, or when it is the acting hero while the command menu is up.
     */
    private void drawHero(Graphics g, int i) {
        int x;
        int y;
        if (units[partyIndex[i]].props[1] == 7 && (skillCode == 0 || skillCode == 104) && partyIndex[i] == 0) {
            x = enemies[activeIndex].endX + 50;
            y = enemies[activeIndex].endY;
        } else {
            x = units[partyIndex[i]].endX;
            y = units[partyIndex[i]].endY;
        }
        units[partyIndex[i]].draw(g, x, y);
        units[partyIndex[i]].drawStatus(g, 0);
        if (battleStep == 4 && attackMode == 2) {
            if (i == ((Integer) selectList.elementAt(selectIndex)).intValue()) {
                TileMap.drawTile(g, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), x - 12, y, 0, 4);
            }
        } else if (battleStep == 1 && targetIndex == i) {
            TileMap.drawTile(g, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), x - 12, y, 0, 4);
        }
    }

    /**
     * An enemy in action state 7 is drawn relative to the hero it attacks, using sideOffsets for
     * its kind. The red bar is current HP over max HP times the bar width, so 30 of 120 HP with
     * width 20 fills 5 pixels. The bar is hidden while the enemy acts or is down.
     */
    private void drawEnemies(Graphics g) {
        for (int i = 0; i < enemies.length; i++) {
            int x;
            int y;
            if (enemies[i].props[1] == 7) {
                x = units[partyIndex[activeIndex]].endX - sideOffsets[enemies[i].props[0] - 27][0];
                y = units[partyIndex[activeIndex]].endY - sideOffsets[enemies[i].props[0] - 27][1];
            } else {
                x = enemies[i].endX;
                y = enemies[i].endY;
            }
            enemies[i].draw(g, x, y);
            if (battleStep == 4 && attackMode == 0 && i == ((Integer) selectList.elementAt(selectIndex)).intValue()) {
                TileMap.drawTile(g, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), x + 12, y, 0, 4);
            }
            if (enemies[i].props[1] != 7 && enemies[i].props[1] < 14) {
                g.setColor(0);
                int barX = enemies[i].endX + Creature.barOffsets[enemies[i].props[0] - 27][0];
                int barY = enemies[i].endY + Creature.barOffsets[enemies[i].props[0] - 27][1];
                byte barW = Creature.barOffsets[enemies[i].props[0] - 27][2];
                byte barH = Creature.barOffsets[enemies[i].props[0] - 27][3];
                g.fillRect(barX, barY, barW, barH);
                g.setColor(0xFF0000);
                g.fillRect(barX, barY, enemies[i].stats[0] * barW / enemies[i].stats[1], barH);
            }
        }
    }

    /**
     * Draws the backdrop prepared by setState(8), the band at y 145 and a frame from guangMing's
     * animation. It then draws the combatants and the panel for the current step. In steps 2 and 5
     * heroes are drawn first, so the acting enemy appears above them.
     */
    private void drawBattle(Graphics g) {
        if (chapter == 27) {
            // Chapter 27 keeps its backdrop in bufferImg, while other chapters have it drawn into
            // extraBufImg when the battle starts.
            g.drawImage(TileMap.bufferImg, 0, 0, 0);
        } else {
            g.drawImage(TileMap.extraBufImg, 0, 0, 0);
        }
        g.setColor(15252328);
        g.fillRect(0, 0x91, 176, 40);
        guangMing.drawAnimFrame(g, images, TileMap.W2, TileMap.H2, 0x28, 0, 0, guangMing.animFrames);
        switch (battleStep) {
        case 0:
        case 13:
            drawEnemies(g);
            drawHeroes(g);
            break;

        case 1:
            drawEnemies(g);
            drawHeroes(g);
            battleMenu.draw(g, 2);
            break;

        case 2:
            drawHeroes(g);
            drawEnemies(g);
            break;

        case 5:
            drawHeroes(g);
            drawEnemies(g);
            break;

        case 6: {
            drawEnemies(g);
            drawHeroes(g);
            guangMing.fillRectangle(g, 0, 0, screenW, screenH - 70, -2130706433);
            g.setColor(11688213);
            g.drawRect(0, 0, screenW, screenH - 70);
            g.setColor(14388538);
            g.drawRect(1, 1, screenW - 2, screenH - 72);
            g.setColor(5712906);
            g.setFont(Font.getFont(0, 4, 8));
            g.drawString("\u6218\u6597\u80DC\u5229", 88, 20, 65);
            g.setFont(guangMing.font);
            // For n enemies, rewards holds experience at index n and gold at n + 1. Item names
            // follow 20 pixels apart, skipping enemies whose entry is −1.
            GameScreen.drawText(g, "\u83B7\u5F97\u7ECF\u9A8C" + rewards[enemies.length], 38, 40, 100, 15);
            GameScreen.drawText(g, "\u83B7\u5F97\u91D1\u94B1" + rewards[enemies.length + 1], 38, 60, 100, 15);
            GameScreen.drawText(g, "\u83B7\u5F97\u7269\u54C1", 38, 80, 100, 15);
            int slideY = 80;
            for (int drawLoopI = 0; drawLoopI < rewards.length - 2; drawLoopI++) {
                if (rewards[drawLoopI] != -1) {
                    GameScreen.drawText(g, GameScreen.getItemInfo(rewards[drawLoopI])[0], 98, slideY, 100, 15);
                    slideY += 20;
                }
            }
            break;
        }

        case 7:
            drawEnemies(g);
            drawHeroes(g);
            guangMing.drawPanel(g, 44, 40, 95, 46, 1);
            drawCenteredText(g, "\u6218\u6597\u5931\u8D25", 68, 58, 0);
            break;

        case 8:
        case 11:
            drawEnemies(g);
            drawHeroes(g);
            mainMenu.draw(g, 3);
            break;

        case 9:
            drawEnemies(g);
            drawHeroes(g);
            guangMing.drawPanel(g, 44, 40, 95, 46, 1);
            drawCenteredText(g, "\u9003\u8DD1\u5931\u8D25", 68, 58, 0);
            break;

        case 10:
            drawEnemies(g);
            drawHeroes(g);
            guangMing.drawPanel(g, 44, 40, 95, 46, 1);
            drawCenteredText(g, "\u6CD5\u529B\u4E0D\u8DB3", 68, 58, 0);
            break;

        default:
            drawEnemies(g);
            drawHeroes(g);
            break;
        }
    }

    /**
     * Draws with anchor 0, so x and y are the top-left corner of the text.
     */
    private static void drawCenteredText(Graphics g, String text, int x, int y, int color) {
        g.setFont(guangMing.font);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    /**
     * Draws the map at the camera, then the overlay for effectMode. Mode 7 counts cells that hold
     * monsters (below −26 and not −128) and returns to 0 once none are left.
     */
    private void drawEffects(Graphics g) {
        tileMap.draw(g, cameraX, cameraY, images);
        if (effectMode == 7) {
            int count = 0;
            for (int i = 0; i < TileMap.nRows; i++) {
                for (int j = 0; j < TileMap.nCols; j++) {
                    if (TileMap.objmap[i][j] < -26 && TileMap.objmap[i][j] != -128) {
                        count++;
                    }
                }
            }
            g.setColor(0xFF0000);
            GameScreen.drawText(g, "\u5269\u4F59\u654C\u4EBA\u6570\uFF1A" + count, screenW - 100, 0, 100, 20);
            g.setColor(0);
            if (count == 0) {
                effectMode = 0;
            }
            return;
        }
        // Mode 6 waits until pendingMap is not −1, then starts mode 5 with bars of height 0.
        if (effectMode == 6) {
            if (pendingMap != -1) {
                fadeStep = 0;
                effectMode = 5;
                return;
            }
        } else if (effectMode == 5) {
            g.setColor(0);
            g.fillRect(0, 0, screenW, fadeStep);
            g.fillRect(0, screenH - fadeStep, screenW, fadeStep);
            // The bars grow 4 pixels per frame and stop at 20: 0, 4, 8, 12, 16, 20.
            if (fadeStep < 20) {
                fadeStep += 4;
            }
            return;
        }
        // Mode 4 shrinks the bars by 4 pixels per frame from whatever fadeStep holds.
        if (effectMode == 4) {
            g.setColor(0);
            g.fillRect(0, 0, screenW, fadeStep);
            g.fillRect(0, screenH - fadeStep, screenW, fadeStep);
            fadeStep -= 4;
        }
    }

    /**
     * Clipped to the logical 208-pixel screen. The pause and loading screens replace everything
     * else; otherwise the switch draws the current state.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenW, screenH);
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            guangMing.drawPanel(g, screenW - 127 >> 1, screenH - 103 >> 1, 126, 43, 2);
            g.setColor(0);
            // Anchor 33 is HCENTER | BOTTOM.
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 90, 82, 33);
            if (keyCode != 0) {
                paused = false;
                keyCode = 0;
            }
            return;
        }
        if (loading) {
            if (loadProgress == 1) {
                guangMing.drawPanel(g, 2, 59, screenW - 4, 10, 3);
            }
            g.setColor(16711680);
            // 24 pixels per progress step, so step 7 fills 168 pixels.
            g.fillRect(4, 61, loadProgress * 24, 8);
            return;
        }
        switch (state) {
        default:
            break;

        case 0:
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(16777215);
            // Anchor 65 is HCENTER | BASELINE, centring the text on x.
            g.drawString("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019...", screenW >>> 1, (screenH >>> 1) + 9, 65);
            break;

        case 3:
            drawEffects(g);
            // Lines spoken by the main role sit on the left with portrait 0. Other lines sit on
            // the right and get a portrait only for speaker codes 0 to 2.
            if (dialogFaces[scriptIndex] == mainRole) {
                drawTextBox(g, dialogLines[scriptIndex], 0, screenH - 49, 126, 60);
                g.drawImage(iconImages[0], 0, 129, 0);
            } else {
                drawTextBox(g, dialogLines[scriptIndex], screenW - 134, screenH - 49, 126, 60);
                if (dialogFaces[scriptIndex] < 3) {
                    g.drawImage(iconImages[dialogFaces[scriptIndex]], screenW - 40, 129, 0);
                }
            }
            break;

        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
            drawEffects(g);
            break;

        case 8:
            drawBattle(g);
            break;

        case 9:
            g.drawImage(titleImage, 0, 0, 0);
            g.drawImage(frontLogo, 5, 0, 0);
            mainMenu.draw(g, 1);
            break;

        case 10:
        case 17:
        case 18:
            menuHelper.paint(g);
            break;

        case 11:
            // The map stays visible under subStates 2 and above, except under the story screen.
            if (subState >= 2 && subState != 6) {
                drawEffects(g);
            }
            if (subState == 1 || subState == 2) {
                g.setColor(0);
                // Ten wedges, one every 36 degrees, each battleTimer degrees wide. At 6 they cover
                // 60 degrees in all, and at 36 the full circle.
                for (int k = 0; k < 360; k += 36) {
                    g.fillArc(-57, -31, 290, 290, k, battleTimer);
                }
            } else if (subState == 4) {
                // The top byte of the colour grows by 32 per frame and is capped at 255.
                // updateAnim leaves after the timer passes 5, so the painted frames use 32 to 160.
                guangMing.fillRectangle(g, 0, 0, screenW, screenH, (battleTimer << 5 > 255 ? 255 : battleTimer << 5) << 24 | 0xffffff);
            } else if (subState == 6) {
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(-1);
                guangMing.drawScrollingText(g, storyTexts[battleParam], 20, 0, screenW - 28, screenH + 30, 1);
            }
            break;

        case 110:
            // Shows a message panel while frameCounter is at most 2. After that it clears the key
            // and returns to returnState.
            frameCounter++;
            if (frameCounter < 3 && frameCounter > 1 && keyCode == 0 || frameCounter <= 2) {
                guangMing.drawPanel(g, 2, 54, screenW - 60, 20, 3);
                g.setColor(0);
                g.setFont(guangMing.font);
                g.drawString("\u65E0\u7269\u54C1", screenW / 2 - 47, screenH / 2 - 5, 20);
            } else {
                keyCode = 0;
                state = returnState;
            }
            break;

        case 13:
        case 20: {
            drawEffects(g);
            guangMing.drawPanel(g, screenW - 127 >> 1, screenH - 103 >> 1, 126, 43, 2);
            g.setFont(guangMing.font);
            g.setColor(0);
            // State 13 shows a gain with '+' and state 20 a loss with '-'. battleTimer 15 means
            // gold, with battleParam as the amount; otherwise the item name comes from
            // Creature.itemTable by category, kind and level.
            String text = state != 13 ? "\u5931\u53BB" : "\u83B7\u5F97";
            g.drawString(text, screenW / 2, (screenH - 103 >> 1) + 20, 65);
            String sign = state != 13 ? "-" : "+";
            if (battleTimer != 15) {
                GameScreen.drawText(g, Creature.itemTable[battleTimer][battleParam][itemLevel][0] + sign + itemAmount, screenW - 100 >> 1, (screenH - 39 >> 1) - 6, 110, 17);
            } else {
                GameScreen.drawText(g, "\u91D1\u94B1" + sign + battleParam, screenW - 100 >> 1, (screenH - 39 >> 1) - 6, 110, 17);
            }
            break;
        }

        case 19: {
            tileMap.draw(g, cameraX, cameraY, images);
            dialogMenu.draw(g, 1);
            // Find the text of the currently selected choice between '*' separators.
            int pos = dialogLines[scriptIndex].indexOf('\uFF1A') + 1;
            // The first choice starts two characters after the colon, and each later one just
            // after a '*'. For "S：1abc*def" with choice 2, the first pass sets itemLevel 3 and pos
            // 6. The second sets itemLevel 7 and pos −1, which becomes the length 10, so the box
            // shows "S：def".
            int i = 0;
            do {
                if (pos == -1) {
                    break;
                }
                itemLevel = pos + 1;
                pos = dialogLines[scriptIndex].indexOf('*', pos + 1);
                i++;
            } while (i != dialogMenu.selected);
            if (pos == -1) {
                pos = dialogLines[scriptIndex].length();
            }
            drawTextBox(g, dialogLines[scriptIndex].substring(0, dialogLines[scriptIndex].indexOf('\uFF1A') + 1) + dialogLines[scriptIndex].substring(itemLevel, pos), 0, screenH - 49, 126, 60);
            // The portrait rises 27 pixels per menu item so it stays above the choice menu.
            g.drawImage(iconImages[0], 0, screenH - 48 - 27 * dialogMenu.items.length - 31, 0);
            break;
        }

        case 14:
            g.drawImage(logoImage, 0, 0, 0);
            break;

        case 15:
            g.setColor(5712905);
            g.fillRect(0, 0, screenW, screenH);
            drawLines(g, helpTexts);
            GameScreen.drawBackground(g);
            g.setColor(14660947);
            g.fillRect(128, 0xc0, 26, 12);
            break;

        case 16:
            g.setColor(5712905);
            g.fillRect(0, 0, screenW, screenH);
            drawLines(g, publisherInfo);
            GameScreen.drawBackground(g);
            g.setColor(14660947);
            g.fillRect(128, 0xc0, 26, 12);
            break;

        case 2000: 
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(0xffffff);
            g.fillRect(38, 100, 102, 5);
            g.setColor(0);
            // In the preloadLists path loadTotal is the last index, so the last image fills all
            // 100 pixels. With 17 images loadTotal is 16, and index 8 draws 50 pixels.
            g.fillRect(39, 101, loadCount * 100 / loadTotal, 3);
            break;

        case 5555: 
            g.setColor(0);
            g.fillRect(0, 0, 200, 100);
            g.setColor(0xff0000);
            g.drawString("this is the error:", 0, 0, 0);
            g.drawString(errorText, 0, 20, 0);
            g.setColor(0xff0000);
            g.drawString("free memory:" + Runtime.getRuntime().freeMemory(), 0, 40, 0);
            g.drawString("error position:" + errorPosition, 0, 60, 0);
            break;
        }
    }

    /**
     * Draws the page that starts at charPos, seven characters per row, until the next row would
     * pass height − font height − 10, and records the stop in nextCharPos. With a 12-pixel font
     * and height 60, rows start at y + 3, 16 and 29, so a page holds 21 characters. Rows past the
     * end of the text are drawn empty.
     */
    private void drawTextBox(Graphics g, String text, int x, int y, int width, int height) {
        guangMing.drawPanel(g, x, y, width, height, 0);
        g.setColor(0);
        g.setFont(guangMing.font);
        String lineBuffer = null;
        int charIndex = charPos;
        int lineY = y + 3;
        do {
            String textLine;
            if (text.length() > charIndex + 7) {
                textLine = text.substring(charIndex, charIndex + 7);
                charIndex += 7;
            } else {
                textLine = text.substring(charIndex, text.length());
                charIndex = text.length();
            }
            g.drawString(textLine, x + 9, lineY, 20);
            lineY += guangMing.font.getHeight() + 1;
        } while (lineY < y + height - guangMing.font.getHeight() - 10);
        text.length();
        nextCharPos = charIndex;
    }

    /**
     * Clears the action code when the canvas becomes visible.
     */
    public final void showNotify() {
        keyCode = 0;
    }

    /**
     * Pauses only on the map, or in battle outside the reward step; any other state just continues
     * when the canvas is shown again.
     */
    public final void hideNotify() {
        if (state == 2 || state == 8 && battleStep != 6) {
            paused = true;
        }
    }

    /**
     * Runs one update unless one is in progress or the game is paused. handleKey also calls it so
     * a key takes effect at once.
     */
    private void tick() {
        if (!updating && !paused) {
            updateState();
        }
    }

    /**
     * Each pass runs a tick, repaints and then sleeps whatever part of frameDelay the time since
     * the previous frameStart has not used. That previous frameStart was taken before the previous
     * sleep. With frameDelay 75 and 30 ms measured, it sleeps 45 ms. Once running is cleared,
     * destroyApp is called on guangMing.app.
     */
    public final void run() {
        frameStart = System.currentTimeMillis();
        TileMap.createBuffers();
        setState(14);
        while (running) {
            tick();
            if (running) {
                repaint();
                // serviceRepaints returns only after the pending paint, so the sleep is timed
                // after the frame has been drawn.
                serviceRepaints();
            }
            lastTime = System.currentTimeMillis();
            long idleTime = lastTime - frameStart;
            frameStart = lastTime;
            if (idleTime < frameDelay) {
                try {
                    Thread.yield();
                    System.gc();
                    Thread.sleep(frameDelay - idleTime);
                } catch (InterruptedException ex) {
                }
            }
        }
        guangMing.app.destroyApp(false);
    }

    /**
     * Loads the three portraits; a file that fails to load leaves its slot null.
     */
    private void loadGuiImages() {
        for (int i = 1; i < 4; i++) {
            try {
                iconImages[i - 1] = Image.createImage("/i" + i + ".png");
            } catch (IOException ex) {
            }
        }
        waitCounter = 0;
    }

    /**
     * Starts a new game with 4000 gold in chapter 3, with empty units, item pool and visited list.
     * The script file is read only the first time. Later games just zero the flags and set the
     * range to segments 27 and 28.
     */
    private void resetGame() {
        sceneTime = System.currentTimeMillis();
        saveTimestamp = 0L;
        waitFrames = 0;
        tileMap = null;
        GameScreen.gold = 4000;
        visitedChapters = null;
        visitedChapters = new Vector();
        chapter = 3;
        fromSave = false;
        // The party of the last game is dropped too; the opening builds a new one.
        units = new Creature[40];
        Creature.pool = null;
        Creature.pool = new Vector();
        if (scripts == null) {
            loadScript();
            return;
        } else {
            for (int i = 0; i < scriptFlags.length; i++) {
                scriptFlags[i] = 0;
            }
            scriptStart = stageLimits[chapter - 1] + 1;
            scriptEnd = stageLimits[chapter];
            scriptCursor = scriptStart;
            stepCount = 0;
            return;
        }
    }

    /**
     * Reads a save in this order: long timestamp, byte chapter, int enemyBase, int enemyLevel, two
     * skipped bytes and 160 flag bytes. Then come a byte count followed by that many item ints,
     * int gold, a byte count followed by visited-chapter bytes, and three hero records. loadScript
     * runs before the flags are read, and fromSave keeps it from clearing them. An IOException
     * ends reading early, and everything read so far is kept.
     */
    public final void loadSave(byte[] savedata) {
        frontLogo = null;
        titleImage = null;
        sceneTime = System.currentTimeMillis();
        ByteArrayInputStream bais = new ByteArrayInputStream(savedata);
        DataInputStream dataInput = new DataInputStream(bais);
        long elapsed = 0L;
        try {
            units = null;
            units = new Creature[40];
            long now = saveTimestamp = dataInput.readLong();
            chapter = dataInput.readByte();
            enemyBase = dataInput.readInt();
            enemyLevel = dataInput.readInt();
            fromSave = true;
            loadScript();
            dataInput.skip(2L);
            if (scriptFlags == null) {
                scriptFlags = new byte[160];
            }
            dataInput.read(scriptFlags);
            loadMap(chapter);
            preloadImages(1);
            if (Creature.pool == null) {
                Creature.pool = new Vector();
            } else {
                Creature.pool.removeAllElements();
            }
            // Each entry in Creature.pool is an item id with the count in its low byte, which is
            // how the H condition reads them.
            byte ownedCount = dataInput.readByte();
            for (int i = 0; i < ownedCount; i++) {
                Creature.pool.addElement(new Integer(dataInput.readInt()));
            }
            GameScreen.gold = dataInput.readInt();

            byte visitCount = dataInput.readByte();
            visitedChapters = null;
            visitedChapters = new Vector();
            for (int i = 0; i < visitCount; i++) {
                visitedChapters.addElement(new Byte(dataInput.readByte()));
            }
            // Each hero record is: byte id, seven ints for load, byte level (initStats gets
            // it plus 9), int experience (stats[9]), four ints for stats[13]–[16], then
            // weapon, armor and boots.
            for (int i = 0; i < 3; i++) {
                int[] statsData = new int[7];
                byte roleId = dataInput.readByte();
                for (int k = 0; k < 7; k++) {
                    statsData[k] = dataInput.readInt();
                }
                byte roleLevel = dataInput.readByte();
                units[roleId] = new Creature();
                units[roleId].load(statsData, roleId);
                units[roleId].initStats(roleLevel + 9, 0);
                units[roleId].stats[9] = dataInput.readInt();
                for (int k = 13; k < 17; k++) {
                    units[roleId].stats[k] = dataInput.readInt();
                }
                units[roleId].weapon = dataInput.readInt();
                units[roleId].armor = dataInput.readInt();
                units[roleId].boots = dataInput.readInt();
            }
        } catch (IOException ex) {
        }
        // Chapter 12 is played as unit 8, built fresh at pixel (88, 1336), which is the centre of
        // tile (5, 83). Unit 0's objmap cell is cleared when it lies inside the map.
        if (chapter == 12) {
            mainRole = 8;
        } else {
            mainRole = 0;
        }
        if (chapter == 12) {
            units[8] = new Creature();
            int[] stats = new int[7];
            stats[0] = 8;
            stats[1] = 0;
            stats[2] = 88;
            stats[3] = 1336;
            stats[4] = 0;
            stats[5] = 0;
            stats[6] = 0;
            if (units[0].props[3] / TileMap.tileHeight < TileMap.nRows
                    && units[0].props[2] / TileMap.tileWidth < TileMap.nCols) {
                TileMap.objmap[units[0].props[3] / TileMap.tileHeight][units[0].props[2] / TileMap.tileWidth] = -1;
            }
            units[8].load(stats, 0);
            mainRole = 8;
        }
        // The camera jumps straight onto the main role instead of panning to it.
        frameDelay = 75;
        cameraX = goalCameraX = units[mainRole].props[2];
        cameraY = goalCameraY = units[mainRole].props[3];
        moveCamera(cameraX, cameraY);
        effectMode = 0;
    }

    /**
     * Splits /script1.txt into 160 segments at '#' bytes, reading one byte at a time and taking
     * each byte as one char. The first byte is consumed without being stored, and segments past
     * the end of the file stay empty. Unless a save is loading, all flags and the step count are
     * reset. The segment range is always set from chapter.
     */
    private void loadScript() {
        String fileName = "/script1.txt";
        "/script1.txt".getClass().getResourceAsStream(fileName);
        InputStream in = fileName.getClass().getResourceAsStream(fileName);

        scripts = new String[160];
        int segmentIdx = -1;
        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = "";
            try {
                byte charCode;
                // A read result cast to byte equals −1 both at end of stream and for a 0xFF byte;
                // either one ends the reading.
                while ((charCode = (byte) in.read()) != -1) {
                    // A byte is appended while segmentIdx equals i. A '#', or any byte read while
                    // segmentIdx is behind i, advances segmentIdx, and passing i ends this
                    // segment. For "#ab#c@d#", segment 0 is "ab" and segment 1 is "c@d".
                    if (charCode != '#' && segmentIdx == i) {
                        scripts[i] = (new StringBuffer()).append(scripts[i]).append((char) charCode).toString();
                        continue;
                    }
                    if (++segmentIdx > i) {
                        break;
                    }
                }
            } catch (Exception exception) {
            }
        }
        try {
            in.close();
        } catch (Exception exception1) {
        }
        System.gc();
        if (!fromSave) {
            scriptFlags = null;
            scriptFlags = new byte[160];
            for (int i = 0; i < 160; i++) {
                scriptFlags[i] = 0;
            }

            condition = false;
            scriptLine = null;
            stepCount = 0;
        }
        scriptStart = stageLimits[chapter - 1] + 1;
        scriptEnd = stageLimits[chapter];
        scriptCursor = scriptStart;
    }

    /**
     * Scans from scriptCursor to scriptEnd for the first segment whose trigger holds. When none
     * holds, the cursor goes back to scriptStart, so segments before it get their turn on the next
     * tick. A match sets state 5, keeps only the text after '@' in scriptLine and moves the cursor
     * past the match, wrapping at the end.
     */
    private void runScriptStep() {
        stepCount++;
        int j;
        for (j = scriptCursor; j < scriptEnd + 1 && !checkCondition(j); j++) {
            if (j == scriptEnd) {
                scriptCursor = scriptStart;
            }
        }

        if (j != scriptEnd + 1) {
            scriptLineIndex = j;
            scriptCursor = j + 1;
            if (scriptCursor == scriptEnd + 1) {
                scriptCursor = scriptStart;
            }
            // Segment 108 reopens four cells (rows 36–37, columns 22–23), which the R command
            // fills with 12 in chapter 20 while flag 108 is still 0.
            if (j == 108) {
                TileMap.objmap[37][23] = -1;
                TileMap.objmap[37][22] = -1;
                TileMap.objmap[36][23] = -1;
                TileMap.objmap[36][22] = -1;
            }
            state = 5;
            scriptLine = scripts[j];
            int k = 0;
            while (scriptLine.charAt(k) != '@') {
                k++;
            }
            scriptLine = scriptLine.substring(k + 1, scriptLine.length());
        }
    }

    /**
     * Runs the leading action of scriptLine and any actions chained to it with '&', then returns
     * with the rest left for the next state-5 pass. Each action sets the state that shows it: 6
     * for a cutscene, or 13 or 20 for a panel. Those states come back to 5 when done. With no text
     * left, the segment is counted if lineDone is set, and play returns to the map.
     */
    private void execScriptLine() {
        if (scriptLine == null) {
            if (lineDone) {
                scriptFlags[scriptLineIndex]++;
            }
            setState(2);
            return;
        }
        lineDone = false;
        int currentScanIndex = 0;
        int isEmbedded = 1;
        while (true) {
            char cmdCode;
            // charAt(0) throws on a null or empty line, which is how the loop ends after the last
            // action.
            try {
                cmdCode = scriptLine.charAt(0);
            } catch (Exception ex) {
                break;
            }
            // '#' ends the action text: the segment is counted and the line is dropped.
            if (cmdCode != '#') {
                // Only the first action, or one preceded by '&', runs in this pass. isEmbedded is
                // 1 at entry and after each '&'.
                if (cmdCode != '&' && isEmbedded == 0) {
                    return;
                }
                isEmbedded = 0;
                if (cmdCode == '&') {
                    isEmbedded = 1;
                    scriptLine = scriptLine.substring(1, scriptLine.length());
                    continue;
                }
                switch (cmdCode) {
                // A kk loads entry kk of /ani1.txt into commandLine and enters state 6. Any action
                // text after those three characters stays in scriptLine.
                case 'A':
                {
                    animIndex = parseHex(scriptLine, 1, 2);
                    loadDialog(animIndex);
                    currentScanIndex = 1;
                    if (scriptLine.length() - 1 > 3) {
                        scriptLine = scriptLine.substring(3, scriptLine.length());
                    } else {
                        scriptLine = null;
                    }
                    setState(6);
                    continue;
                }

                // Records the current chapter as visited, which loadMap checks later.
                case 'D':
                {
                    visitedChapters.addElement(new Byte((byte) chapter));
                    if (scriptLine.length() - 1 >= 5) {
                        scriptLine = scriptLine.substring(1, scriptLine.length());
                        continue;
                    }
                    scriptLine = null;
                    continue;
                }

                // G gives and L takes. With type digit f, the next three digits are gold, so
                // "Gf0c8" adds 200. Otherwise the digits are category, kind, level and count, and
                // addItem or consumeItem is called count times with id category<<24 | kind<<16 |
                // level<<8. "G7042" therefore adds category 7, kind 0, level 4 twice.
                case 'G':
                case 'L':
                {
                    battleTimer = parseHex(scriptLine, 1, 1);
                    if (battleTimer != 15) {
                        battleParam = parseHex(scriptLine, 2, 2);
                        itemLevel = parseHex(scriptLine, 3, 3);
                        itemAmount = parseHex(scriptLine, 4, 4);
                        for (int i = 0; i < itemAmount; i++) {
                            int itemID = battleTimer << 24 | battleParam << 16 | itemLevel << 8;
                            if (cmdCode == 'G') {
                                GameScreen.addItem(itemID);
                            } else {
                                GameScreen.consumeItem(itemID);
                            }
                        }
                    } else {
                        battleParam = parseHex(scriptLine, 2, 4);
                        if (cmdCode == 'G') {
                            GameScreen.gold += battleParam;
                        } else {
                            GameScreen.gold -= battleParam;
                        }
                    }
                    if (scriptLine.length() - 1 >= 5) {
                        scriptLine = scriptLine.substring(5, scriptLine.length());
                    } else {
                        scriptLine = null;
                    }
                    if (cmdCode == 'G') {
                        setState(13);
                        continue;
                    }
                    setState(20);
                    continue;
                }

                // With an unknown leading character, the next loop pass returns, because
                // isEmbedded is then 0 and the line is unchanged.
                default:
                    continue;
                }
            }
            scriptFlags[scriptLineIndex]++;
            scriptLine = null;
            break;
        }
        if (scriptLine == null) {
            lineDone = true;
        }
        // If an A action ran and the loop ended with text still in scriptLine, that text is
        // dropped.
        if (currentScanIndex != 0 && scriptLine != null) {
            scriptLine = null;
        }
        // Cleared so that the next trigger scan starts from false.
        condition = false;
    }

    /**
     * Fetches entry num of /ani1.txt: the bytes after the (num+1)th '#' up to the next '#', with a
     * '#' appended for runCommands. For num 0 it copies what follows the first '#'. A read
     * exception returns false, leaving commandLine partly built.
     */
    private static boolean loadDialog(int num) {
        commandLine = "";
        InputStream in = "/ani1.txt".getClass().getResourceAsStream("/ani1.txt");
        byte data = 0;
        int j = -1;
        do
        {
            do {
                do {
                    try {
                        data = (byte) in.read();
                    } catch (Exception exception) {
                        return false;
                    }
                } while (data != '#');
                j++;
            } while (j != num);
            do {
                try {
                    data = (byte) in.read();
                } catch (Exception exception1) {
                    return false;
                }
                if (data == '#') {
                    break;
                }
                commandLine = (new StringBuffer()).append(commandLine).append((char) data).toString();
            } while (true);
            commandLine = (new StringBuffer()).append(commandLine).append('#').toString();
            break;
        } while (true);
        try {
            in.close();
        } catch (Exception exception2) {
        }
        return true;
    }

    // Evaluates the trigger part of a script line (everything before '@').
    private boolean checkCondition(int linePos) {
        // Tests are read left to right with no precedence, and each one sets condition. '&'
        // continues only while condition is true, '|' stops when it is already true and continues
        // when false, and '@' returns the result. condition is not cleared here, so it starts from
        // its last value.
        String statement = scripts[linePos];
        do {
            char cmd = statement.charAt(0);
            if (cmd == '@') {
                break;
            }
            if (cmd == '|') {
                if (condition) {
                    break;
                }
                statement = statement.substring(1, statement.length());
            } else if (cmd == '&') {
                if (condition) {
                    statement = statement.substring(1, statement.length());
                } else {
                    break;
                }
            } else if (cmd == 'T') {
                // T skips index 1 and compares seven hex digits (indexes 2 to 8) with stepCount.
                int stepCount2 = parseHex(statement, 2, 8);
                if (stepCount2 == stepCount) {
                    condition = true;
                } else {
                    condition = false;
                }
                statement = statement.substring(9, statement.length());
            } else if (cmd != 'E') {
                // K xx is true when keyCode equals xx, for example K0f for number key 5 on the
                // map.
                if (cmd == 'K') {
                    int num = parseHex(statement, 1, 2);
                    if (keyCode == num) {
                        condition = true;
                        statement = statement.substring(3, statement.length());
                    } else {
                        condition = false;
                        statement = statement.substring(3, statement.length());
                    }
                } else if (cmd == 'C') {
                    // Mode 0 gives a pixel rectangle and mode 2 a tile rectangle whose right and
                    // bottom edges are extended by one tile. Any other mode asks whether two units
                    // are near each other. The unit counts as the box x−4..x+4, y−3..y. With
                    // 16-pixel tiles, mode-2 columns 05 to 06 cover x 80 to 112.
                    int mode = parseHex(statement, 1, 1);
                    if (mode == 0 || mode == 2) {
                        int roleA = parseHex(statement, 2, 3);
                        int roleX = units[roleA].props[2] - 4;
                        int roleY = units[roleA].props[3] - 3;
                        int left;
                        int top;
                        int right;
                        int bottom;
                        if (mode == 0) {
                            left = parseHex(statement, 4, 6);
                            top = parseHex(statement, 7, 9);
                            right = parseHex(statement, 10, 12);
                            bottom = parseHex(statement, 13, 15);
                            statement = statement.substring(16, statement.length());
                        } else {
                            left = parseHex(statement, 4, 5) * TileMap.tileWidth;
                            top = parseHex(statement, 6, 7) * TileMap.tileHeight;
                            right = parseHex(statement, 8, 9) * TileMap.tileWidth + TileMap.tileWidth;
                            bottom = parseHex(statement, 10, 11) * TileMap.tileHeight + TileMap.tileHeight;
                            statement = statement.substring(12, statement.length());
                        }
                        if (roleX <= right && roleX + 8 >= left && roleY <= bottom && roleY + 3 >= top) {
                            condition = true;
                        } else {
                            condition = false;
                        }
                    } else {
                        int roleB = parseHex(statement, 2, 3);
                        int roleC = parseHex(statement, 4, 5);
                        // A missing unit, or one in state 3, never counts as near.
                        if (units[roleC] == null || units[roleB] == null || units[roleC].props[1] == 3 || units[roleB].props[1] == 3) {
                            condition = false;
                        } else if (Creature.isNear(units[roleB], units[roleC])) {
                            condition = true;
                        } else {
                            condition = false;
                        }
                        statement = statement.substring(6, statement.length());
                    }
                } else if (cmd == 'N') {
                    // N d is true when effectMode differs from d.
                    int effId = parseHex(statement, 1, 1);
                    if (effectMode != effId) {
                        condition = true;
                    } else {
                        condition = false;
                    }
                    statement = statement.substring(2, statement.length());
                } else if (cmd == 'H') {
                    // H checks possession. Type f compares gold with three hex digits. Otherwise
                    // it looks for an item id with the same category, kind and level and a count
                    // byte of at least the amount. It also leaves the parsed values in
                    // battleTimer, battleParam, itemLevel and itemAmount.
                    battleTimer = parseHex(statement, 1, 1);
                    if (battleTimer == 15) {
                        battleParam = parseHex(statement, 2, 4);
                        if (GameScreen.gold >= battleParam) {
                            condition = true;
                        } else {
                            condition = false;
                        }
                    } else {
                        battleParam = parseHex(statement, 2, 2);
                        itemLevel = parseHex(statement, 3, 3);
                        itemAmount = parseHex(statement, 4, 4);
                        int idx;
                        for (idx = 0; idx < Creature.pool.size(); idx++) {
                            int itemId = ((Integer) Creature.pool.elementAt(idx)).intValue();
                            if ((itemId & 0xffffff00) == (battleTimer << 24 | battleParam << 16 | itemLevel << 8) && (itemId & 0xff) >= itemAmount) {
                                condition = true;
                                break;
                            }
                        }
                        if (idx == Creature.pool.size()) {
                            condition = false;
                        }
                    }
                    statement = statement.substring(5, statement.length());
                }
            } else {
                // E xx d tests the counter of segment xx. Digit f means the segment ran at least
                // once; any other digit requires that exact count, so E1a0 holds while segment 26
                // has not run or was reset.
                int flag = parseHex(statement, 1, 2);
                int flagVal = parseHex(statement, 3, 3);
                if (flagVal == 15 && scriptFlags[flag] > 0) {
                    condition = true;
                } else if (scriptFlags[flag] == flagVal) {
                    condition = true;
                } else {
                    condition = false;
                }
                statement = statement.substring(4, statement.length());
            }
        } while (true);
        return condition;
    }

    /**
     * Clears a stale key once no key is held and more than one tick has passed, then dispatches on
     * state. If the handler changed the state, the new one is dispatched in the same tick, up to
     * 100 times, so chains such as 6 → 5 → 2 settle before the repaint.
     */
    private void updateState() {
        updating = true;
        repeatCount++;
        if (!keyHeld && repeatCount > 1) {
            keyCode = 0;
        }
        int stateChanged = 1;
        int transitionCount = 0;
        while (stateChanged != 0 && ++transitionCount <= 100) {
            stateChanged = 0;
            prevState = state;
            switch (state) {
            default:
                break;

            // State 0 loads the portraits and then goes to the title.
            case 0:
                loadGuiImages();
                setState(9);
                break;

            // State 12 is a new game, reached when story 0 ends.
            case 12:
                frameDelay = 75;
                resetGame();
                setState(2);
                break;

            case 2:
                updateMap();
                break;

            // State 4 pans one step per tick. The tick after arrival restores frameDelay 75 and
            // returns to the commands.
            case 4:
                if (cameraArrived) {
                    frameDelay = 75;
                    state = 6;
                    break;
                }
                moveCamera(cameraX, cameraY);
                if (cameraX == goalCameraX && cameraY == goalCameraY) {
                    cameraArrived = true;
                }
                break;

            // State 7 waits waitFrames ticks; T0014 waits 20.
            case 7:
                waitCounter++;
                if (waitCounter == waitFrames) {
                    state = 6;
                }
                break;

            case 5:
                execScriptLine();
                break;

            // true from runCommands means the command string is finished, so the remaining script
            // actions run.
            case 6:
                if (runCommands()) {
                    state = 5;
                }
                break;

            case 11:
                updateAnim();
                break;

            case 8:
                runBattle();
                break;

            // The logo shows for three seconds. The loading screen is then painted at once, before
            // state 0 does its loading.
            case 14:
                if (System.currentTimeMillis() - logoStartTime > 3000L) {
                    logoImage = null;
                    setState(0);
                    repaint();
                    serviceRepaints();
                }
                break;

            // The back soft key returns to the title.
            case 15:
                if (keyCode == 6) {
                    setState(9);
                }
                break;

            case 16:
                if (keyCode == 6) {
                    setState(9);
                }
                break;

            // Set by M, so the command runner restarts in this same tick with a fresh chain count.
            case 10000: 
                setState(6);
                break;
            }
            if (prevState != state) {
                stateChanged = 1;
            }
        }
        updating = false;
    }

    /**
     * Runs the script scan first. When a segment fired, the map update is skipped and state 5 is
     * dispatched in this same tick. Otherwise it moves units 0–29 with the current key, moves
     * monsters that are not down, follows the main role and checks for encounters.
     */
    private void updateMap() {
        debugCode++;
        runScriptStep();
        if (state != 2) {
            return;
        }
        for (int i = 0; i < 30; i++) {
            if (units[i] != null) {
                units[i].update(keyCode, TileMap.tileWidth, TileMap.tileHeight);
            }
        }
        for (int i = 0; i < mapCreatures.size(); i++) {
            if (((Creature) mapCreatures.elementAt(i)).props[1] < 14) {
                ((Creature) mapCreatures.elementAt(i)).updateNpc(TileMap.tileWidth, TileMap.tileHeight);
            }
        }

        syncCamera();
        moveCamera(cameraX, cameraY);

        // Touching a wandering monster on a neighbouring tile starts a battle.
        int col = units[mainRole].props[2] / TileMap.tileWidth;
        int row = units[mainRole].props[3] / TileMap.tileHeight;
        for (int dc = -1; dc < 2; dc++) {
            for (int dr = -1; dr < 2; dr++) {
                int c = col + dc;
                int r = row + dr;
                // Skips neighbours outside the map, cells without a monster, −128 cells and
                // monsters that are not near. The monster index is −value − 27.
                if (c < 0 || c > TileMap.nCols - 1 || r < 0 || r > TileMap.nRows - 1 || TileMap.objmap[r][c] > -27
                        || TileMap.objmap[r][c] == -128 || !Creature.isNear((Creature) mapCreatures
                        .elementAt(-TileMap.objmap[r][c] - 27), units[mainRole])) {
                    continue;
                }
                ((Creature) mapCreatures.elementAt(-TileMap.objmap[r][c] - 27)).setState(15, -1);
                // Chapter 12 leaves −128 in the cell, which the monster counter and this check
                // skip; other chapters clear it to −1.
                if (chapter == 12) {
                    TileMap.objmap[r][c] = -128;
                } else {
                    TileMap.objmap[r][c] = -1;
                }
                bossId = 255;
                setState(8);
                return;
            }
        }
    }

    private static void syncCamera() {
        goalCameraX = units[mainRole].props[2];
        goalCameraY = units[mainRole].props[3];
    }

    /**
     * Advances the current transition one frame. The closing wipe grows battleTimer by 3 from 6
     * until it passes 36, which takes 11 frames, and then starts the battle. The opening wipe
     * shrinks it from 30, then returns to the map after a random battle or to the commands
     * otherwise.
     */
    private void updateAnim() {
        if (subState != 0) {
            if (subState == 1) {
                battleTimer += 3;
                if (battleTimer > 36) {
                    setState(8);
                    return;
                }
            } else if (subState == 2) {
                battleTimer -= 3;
                if (battleTimer < 1) {
                    if (bossId == 255) {
                        setState(2);
                        return;
                    } else {
                        setState(6);
                        return;
                    }
                }
            } else if (subState == 3  || subState == 5) {
                // The walk modes update units with no key for battleParam + 1 frames, then go back
                // to the command runner.
                for (int i = 0; i < 30; i++) {
                    if (units[i] != null) {
                        units[i].update(0, TileMap.tileWidth, TileMap.tileHeight);
                    }
                }
                if (subState == 5) {
                    syncCamera();
                    moveCamera(cameraX, cameraY);
                }
                battleTimer++;
                if (battleTimer > battleParam) {
                    setState(6);
                }
            } else if (subState == 4) {
                battleTimer++;
                if (battleTimer > 5) {
                    setState(6);
                }
            } else if (subState == 6) {
                // The story scrolls 3 pixels per frame. Confirm, or running past the last line,
                // ends it and enters the state kept in battleTimer. 12 starts a new game, 6
                // returns to the commands, and 9 goes through setState to rebuild the title menu.
                guangMing.scrollOffset += 3;
                guangMing.firstLine = guangMing.scrollOffset / guangMing.lineHeight;
                if (keyCode == 5 || guangMing.firstLine > guangMing.lineOffsets.size()) {
                    state = battleTimer;
                    if (battleTimer == 9) {
                        setState(battleTimer);
                    }
                }
            }
        } else {
            state = 6;
        }
    }

    /**
     * Loads the battle images and builds partyIndex from heroes 0–2 whose stats[15] is 1. It then
     * places everyone around the screen centre and creates the enemies and the battle menu. Image
     * load errors are caught, so the battle starts with whatever did load.
     */
    private void enterBattle() {
        try {
            if (bossId == 255) {
                preloadImages(chapter + 1);
            } else {
                preloadImages(28 + bossId);
            }
            try {
                images[13] = Image.createImage(imagePaths[13]);
                swordFrames = new Image[5];
                for (int swordI = 0; swordI < 5; swordI++) {
                    swordFrames[swordI] = Image.createImage(images[13], swordI << 4, 0, 16, 16, 0);
                }
                images[13] = null;
            } catch (IOException ex1) {
            }

            overlayImage = Image.createImage("/k.png");
            debugCode = 4666666;
        } catch (IOException ex) {
        }
        state = 8;
        int liveCount = 0;
        for (int i = 0; i < 3; i++) {
            if (units[i] != null && units[i].stats[15] == 1) {
                liveCount++;
                units[i].setState(6, -1);
            }
        }
        partyIndex = null;
        partyIndex = new int[liveCount];
        int p = 0;
        for (int i = 0; i < 3; i++) {
            if (units[i] != null && units[i].stats[15] == 1) {
                partyIndex[p] = i;
                p++;
            }
        }
        if (partyIndex.length == 1) {
            // A lone hero stands at partyOffsets row 1, and two heroes use rows 2 and 0.
            units[partyIndex[0]].setTarget(partyOffsets[1][0] + (screenW >>> 1), partyOffsets[1][1] + (screenH >>> 1));
        } else if (partyIndex.length == 2) {
            units[partyIndex[0]].setTarget(partyOffsets[2][0] + (screenW >>> 1), partyOffsets[2][1] + (screenH >>> 1));
            units[partyIndex[1]].setTarget(partyOffsets[0][0] + (screenW >>> 1), partyOffsets[0][1] + (screenH >>> 1));
        } else {
            units[partyIndex[0]].setTarget(partyOffsets[1][0] + (screenW >>> 1), partyOffsets[1][1] + (screenH >>> 1));
            units[partyIndex[1]].setTarget(partyOffsets[2][0] + (screenW >>> 1) + 5, partyOffsets[2][1] + (screenH >>> 1) + 10);
            units[partyIndex[2]].setTarget(partyOffsets[0][0] + (screenW >>> 1), partyOffsets[0][1] + (screenH >>> 1));
        }
        if (bossId == 255) {
            // A random battle has between 1 and liveCount + 1 enemies, at most 3. With three
            // heroes, nextInt() % 4 lies in −3..3; its absolute value is 0..3, and adding one
            // gives 1..4, which is capped to 3.
            int fightCount = random.nextInt() % (liveCount + 1);
            if (fightCount < 0) {
                fightCount = -fightCount;
            }
            fightCount++;
            if (fightCount > 3) {
                fightCount = 3;
            }
            enemies = null;
            enemies = new Creature[fightCount];

            for (int i = 0; i < fightCount; i++) {
                int enemyType;
                int rand = random.nextInt() & 1;
                enemies[i] = new Creature();
                if (chapter == 11) {
                    enemyType = enemyBase - rand;
                } else {
                    enemyType = enemyBase;
                }
                enemies[i].setKind(enemyType, 6);
                enemies[i].initStats(enemyLevel, 0);
            }
        } else {
            // Each formation pair gives an enemy kind and the level passed to initStats. Bosses
            // above 6 get extra HP, and their max HP is raised to match.
            int bossCount = bossFormations[bossId].length >>> 1;
            enemies = new Creature[bossCount];

            for (int enemyI = 0; enemyI < bossCount; enemyI++) {
                byte bossType = bossFormations[bossId][enemyI * 2];
                enemies[enemyI] = new Creature();
                enemies[enemyI].setKind(bossType, 6);
                enemies[enemyI].initStats(bossFormations[bossId][enemyI * 2 + 1], 0);
                if (bossId > 6) {
                    enemies[enemyI].stats[0] += (bossId - 6) * 400;
                    enemies[enemyI].stats[1] = enemies[enemyI].stats[0];
                }
            }
        }
        if (enemies.length == 1) {
            enemies[0].setTarget(enemyOffsets[2][0] + (screenW >>> 1), enemyOffsets[2][1] + (screenH >>> 1));
        } else if (enemies.length == 2) {
            enemies[0].setTarget(enemyOffsets[1][0] + (screenW >>> 1), enemyOffsets[1][1] + (screenH >>> 1));
            enemies[1].setTarget(enemyOffsets[3][0] + (screenW >>> 1), enemyOffsets[3][1] + (screenH >>> 1));
        } else if (enemies.length == 3 || enemies.length == 4) {
            enemies[0].setTarget(enemyOffsets[1][0] + (screenW >>> 1), enemyOffsets[1][1] + (screenH >>> 1));
            enemies[1].setTarget(enemyOffsets[2][0] + (screenW >>> 1), enemyOffsets[2][1] + (screenH >>> 1));
            enemies[2].setTarget(enemyOffsets[3][0] + (screenW >>> 1), enemyOffsets[3][1] + (screenH >>> 1));
            if (enemies.length == 4) {
                enemies[3].setTarget(enemyOffsets[0][0] + (screenW >>> 1), enemyOffsets[0][1] + (screenH >>> 1));
            }
        }
        // The battle menu gets key codes 2 and 1 where the other menus get 3 and 4.
        battleMenu = new Menu("\u6218\u6597\u83dc\u5355", battleMenuItems, null, 2);
        battleMenu.setAnchor(10, screenH - 40, screenW - 20, 40);
        battleMenu.setKeys(2, 1, 5, 6);
        battleMenu.mode = 2;
    }

    // Advances every combatant's action gauge until one reaches 500; returns 100+hero slot or 200+enemy slot.
    private int advanceTurn() {
        int slot;
        slot = 0;
        int speedMax = 500;
        int result = 0;
        // Each pass adds speed stats[6] to every gauge: stats[12] for heroes and stats[14] for
        // enemies. A hero with speed 120 reaches 120, 240, 360, 480 and 600, acts on the fifth
        // pass and keeps 100, while an enemy's gauge resets to 0. Heroes are checked first and
        // only one actor is chosen per pass. A speed of 500 or more never wins, because it must be
        // below speedMax.
        while (slot == 0) {
            for (int idx = 0; idx < partyIndex.length; idx++) {
                if (units[partyIndex[idx]].props[1] > 13) {
                    continue;
                }
                // A hero's gauge fills only when the scan over its effects stops at 3, that is,
                // with three effect entries none of type 2. An effect of type 2 holds the hero in
                // place.
                int effIdx = 0;
                if (units[partyIndex[idx]].effects == null) {
                    System.out.println("role[fightHeroId[i]].m_addVal");
                }
                while (effIdx < units[partyIndex[idx]].effects.length && units[partyIndex[idx]].effects[effIdx][0] != 2) {
                    effIdx++;
                }
                if (effIdx != 3) {
                    continue;
                }
                units[partyIndex[idx]].stats[12] += units[partyIndex[idx]].stats[6];
                if (units[partyIndex[idx]].stats[12] < 500 || units[partyIndex[idx]].stats[6] >= speedMax || slot != 0) {
                    continue;
                }
                speedMax = units[partyIndex[idx]].stats[6];
                units[partyIndex[idx]].stats[12] -= 500;
                slot = 1;
                result = 100 + idx;
            }

            for (int eIdx = 0; eIdx < enemies.length; eIdx++) {
                if (enemies[eIdx].props[1] <= 13) {
                    enemies[eIdx].stats[14] += enemies[eIdx].stats[6];
                    if (enemies[eIdx].stats[14] >= 500 && enemies[eIdx].stats[6] < speedMax && slot == 0) {
                        enemies[eIdx].stats[14] = 0;
                        slot = 1;
                        result = 200 + eIdx;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps advancing while battleStep changes, so several steps can pass in one tick. Steps that
     * wait for animation frames or keys end the loop.
     */
    private void runBattle() {
        boolean flag = true;
        while (flag) {
            int prevBattleStep = battleStep;
            // Step 0 asks advanceTurn for the next actor. Results in the 100s go to the hero menu
            // and results in the 200s to the enemy step; only the slot is kept.
            if (battleStep == 0) {
                targetIndex = advanceTurn();
                if (targetIndex / 100 == 1) {
                    battleStep = 1;
                } else {
                    battleStep = 2;
                    battleTimer = 0;
                }
                targetIndex %= 100;
            } else if (battleStep == 3) {
                // Step 3 applies the hero's hits each frame and starts the next turn once actor
                // and target are back in idle state 6. Whole-side modes wait until every target is
                // idle or down.
                if (attackMode == 0) {
                    attackEnemy(activeIndex);
                    if (units[partyIndex[targetIndex]].props[1] == 6 && enemies[activeIndex].props[1] == 6) {
                        setBattleStep(0);
                    }
                } else if (attackMode == 1) {
                    for (int l = 0; l < enemies.length; l++) {
                        attackEnemy(l);
                    }

                    int busyEnemy = 0;
                    for (; busyEnemy < enemies.length && (enemies[busyEnemy].props[1] == 6 || enemies[busyEnemy].props[1] >= 14); busyEnemy++) {
                    }
                    if (busyEnemy == enemies.length && units[partyIndex[targetIndex]].props[1] == 6) {
                        setBattleStep(0);
                    }
                } else if (attackMode == 2 || attackMode == 4) {
                    healHero(activeIndex);
                    if (units[partyIndex[targetIndex]].props[1] == 6 && units[partyIndex[activeIndex]].props[1] == 6) {
                        setBattleStep(0);
                    }
                } else if (attackMode == 3) {
                    for (int k = 0; k < partyIndex.length; k++) {
                        healHero(k);
                    }
                    int busyHero;
                    for (busyHero = 0; busyHero < partyIndex.length; busyHero++) {
                        if (units[partyIndex[busyHero]].props[1] != 6 && units[partyIndex[busyHero]].props[1] < 14) {
                            break;
                        }
                    }
                    if (busyHero == partyIndex.length && units[partyIndex[targetIndex]].props[1] == 6) {
                        setBattleStep(0);
                    }
                }
            } else if (battleStep == 5) {
                // The enemy's hit lands on the frame before enemyHitFrames' value for its skill, and
                // only while the enemy is still in action state 7. Damage is attack (stats[4])
                // minus the hero's defence, at least 1, then scaled by the skill's percent: 30 −
                // 12 = 18, and 18 at 150 would become 27.
                byte hitFrame = Creature.enemyHitFrames[enemies[targetIndex].props[0] - 27][skillCode / 100][skillCode % 100];
                if (enemies[targetIndex].frame == hitFrame - 1 && enemies[targetIndex].props[1] == 7) {
                    units[partyIndex[activeIndex]].setState(8, -1);
                    int i = enemies[targetIndex].stats[4] - units[partyIndex[activeIndex]].getDefenseStat();
                    if (i <= 0) {
                        i = 1;
                    }
                    if (skillCode / 100 == 1) {
                        i = i * Integer.parseInt(enemySkillTable[enemies[targetIndex].props[0] - 27][skillCode % 100][4]) / 100;
                    }
                    units[partyIndex[activeIndex]].takeDamage(i);
                }
                if (units[partyIndex[activeIndex]].props[1] == 6 && enemies[targetIndex].props[1] == 6) {
                    setBattleStep(0);
                }
            } else if (battleStep == 2) {
                // Step 2 waits one tick, then picks a random hero who is not down as the enemy's
                // target.
                if (battleTimer != 0) {
                    do {
                        activeIndex = random.nextInt() % partyIndex.length;
                        if (activeIndex < 0) {
                            activeIndex = -activeIndex;
                        }
                    } while (units[partyIndex[activeIndex]].props[1] >= 14);
                    setBattleStep(5);
                } else {
                    battleTimer = 1;
                }
            } else if (battleStep == 9) {
                // Step 9 holds for 20 ticks before the next turn; handleKey can end it sooner.
                battleParam++;
                if (battleParam == 20) {
                    setBattleStep(0);
                }
            } else if (battleStep == 13) {
                // Step 13 ends the battle. Heroes go back to unit state 0, battle data and images
                // are released, and the map images and view span are restored. The main role is
                // written back into objmap as −props[0] − 2 (−2 for unit 0) at its 16-pixel tile.
                for (int battleStepI = 0; battleStepI < partyIndex.length; battleStepI++) {
                    units[partyIndex[battleStepI]].setState(0, -1);
                }
                subState = 2;
                rewards = null;
                overlayImage = null;
                enemies = null;
                partyIndex = null;
                // Bosses 5 and 6 each open one fixed map cell after their fight, and boss 5 also
                // frees image 25.
                if (bossId == 5) {
                    TileMap.objmap[4][28] = -1;
                    images[25] = null;
                }
                if (bossId == 6) {
                    TileMap.objmap[3][4] = -1;
                }
                for (int l = 0; l < swordFrames.length; l++) {
                    swordFrames[l] = null;
                }
                swordFrames = null;
                preloadImages(1);
                if (chapter != 27) {
                    tileMap.firstPaint = true;
                }
                TileMap.objmap[units[mainRole].props[3] / 16][units[mainRole].props[2] / 16] = (byte) (-units[mainRole].props[0] - 2);
                TileMap.setViewSpan(TileMap.maxViewX - 1, TileMap.maxViewY + 4);
                for (int m = 0; m < images.length; m++) {
                    if (images[m] != null) {
                        System.out.println("iama not nu:" + m);
                    }
                }
                if (bossId == 255) {
                    setState(2);
                } else {
                    setState(6);
                }
                // After boss 4, the next cutscene and script line are set here. The longer
                // cutscene runs when units 0 and 2 both end with HP at or below zero.
                if (bossId == 4 && bossId == 4) {
                    if (units[0].stats[0] <= 0 && units[2].stats[0] <= 0) {
                        commandLine = "Q03&O18&O04&O12&A0e03090d1&E16&A00ffff300&A140b0c400&Y0309A0effff400&Y0307D32E0eE14M000080b&A02ffff100&Y0305A00ffff000D33#";
                        scriptLine = "G7042A67#";
                    } else {
                        commandLine = "D32E16M000080b&A02ffff100&Y0305A00ffff000D33#";
                        scriptLine = "G7042A67#";
                    }
                }
            } else if (battleStep == 12 && units[battleTimer].props[1] == 6) {
                // Step 12 waits until the unit using the item, whose index is in battleTimer, is
                // idle again.
                setBattleStep(0);
            }
            if (battleStep == prevBattleStep) {
                flag = false;
            }
        }
    }

    private void attackEnemy(int enemyIdx) {
        // Applies one hit per action: only on the actor's hit frame from heroHitFrames, and only to
        // standing enemies not already in hit state 8. Setting state 8 below keeps repeated passes
        // in the same frame from hitting again.
        if (units[partyIndex[targetIndex]].props[1] == 7 && units[partyIndex[targetIndex]].frame == Creature.heroHitFrames[partyIndex[targetIndex]][skillCode / 100][skillCode % 100] && enemies[enemyIdx].props[1] != 8 && enemies[enemyIdx].props[1] < 14) {
            // Skill 103 of hero 0 finishes an enemy that is below a fifth of its max HP and adds
            // the enemy's remaining HP to the charge stats[13], capped at 100. At 100 the fifth
            // command offers 104 instead.
            if (skillCode == 103 && partyIndex[targetIndex] == 0 && enemies[activeIndex].stats[0] < enemies[activeIndex].stats[1] / 5) {
                units[partyIndex[targetIndex]].stats[13] += enemies[activeIndex].stats[0];
                if (units[partyIndex[targetIndex]].stats[13] > 100) {
                    units[partyIndex[targetIndex]].stats[13] = 100;
                }
                enemies[enemyIdx].takeDamage(enemies[enemyIdx].stats[0]);
            } else {
                enemies[enemyIdx].setState(8, -1);
                // Damage is attack minus the enemy's stats[5], at least 1, then scaled by the
                // skill percent. Mastery inside the skill's band adds a quarter. For hero 0's
                // skill 1, base 50 becomes 50 × 200 / 100 = 100; its band runs from 30 to 100, so
                // mastery 70 adds (70 − 30) / 4 = 10, for 110 in all.
                int damage = units[partyIndex[targetIndex]].getAttackStat() - enemies[enemyIdx].stats[5];
                if (damage <= 0) {
                    damage = 1;
                }
                if (skillCode / 100 == 1) {
                    damage = damage * Integer.parseInt(skillTable[partyIndex[targetIndex]][skillCode % 100][2]) / 100;
                    // Skill 104 adds a third of stats[16] instead of the mastery bonus.
                    if (skillCode == 104 && partyIndex[targetIndex] == 0) {
                        damage += units[partyIndex[targetIndex]].stats[16] / 3;
                    } else {
                        int high = 0;
                        int low = 0;
                        if (skillCode % 100 < 2) {
                            high = Integer.parseInt(skillTable[partyIndex[targetIndex]][(skillCode % 100) + 1][5]);
                        } else {
                            high = 350;
                        }
                        if (skillCode % 100 > 0) {
                            low = Integer.parseInt(skillTable[partyIndex[targetIndex]][skillCode % 100][5]);
                        }
                        if (high > units[partyIndex[targetIndex]].stats[14]) {
                            damage += (units[partyIndex[targetIndex]].stats[14] - low) / 4;
                        } else {
                            damage += (high - low) / 4;
                        }
                    }
                }
                enemies[enemyIdx].takeDamage(damage);
            }
        }
    }

    /**
     * On the actor's hit frame, heals the hero in slot heroIdx once, since state 8 blocks repeats.
     * It passes healHp max HP times the skill's percent field. Downed heroes are reached only by
     * skill 105.
     */
    private static void healHero(int heroIdx) {
        if (units[partyIndex[targetIndex]].frame == Creature.heroHitFrames[partyIndex[targetIndex]][skillCode / 100][skillCode % 100] && units[partyIndex[heroIdx]].props[1] != 8 && (units[partyIndex[heroIdx]].props[1] < 14 || skillCode == 105)) {
            units[partyIndex[heroIdx]].setState(8, -1);
            units[partyIndex[heroIdx]].healHp(units[partyIndex[heroIdx]].stats[1] * Integer.parseInt(skillTable[partyIndex[targetIndex]][skillCode % 100][2]));
        }
    }

    // Runs the cutscene command string; commands after the first must be chained with '&'.
    private boolean runCommands() {
        int commandCount = 0;
        int chained = 0;
        // A string that is only '#' is already finished.
        if (commandLine.charAt(0) == '#') {
            return true;
        }
        while (commandLine.charAt(0) != '#') {
            char cmdCode = commandLine.charAt(0);
            // After the first command, only '&'-chained commands run in this call. The rest wait
            // until state 6 is dispatched again: on the next tick, or when the state a command
            // entered returns to 6.
            if (commandCount != 0 && cmdCode != '&' && chained == 0) {
                return false;
            }
            chained = 0;
            switch (cmdCode) {
            case '&':
                commandLine = commandLine.substring(1, commandLine.length());
                chained = 1;
                break;

            case 'A': {
                // The A command is ten characters: A kk xx yy d ss. kk is the unit (ff means the
                // main role), xx and yy are tile x and y, and the one-digit and two-digit fields
                // are passed through to load or placeAt. A new unit is placed at the tile
                // centre, tile·16 + 8, so tile 05 becomes pixel 88. New heroes 0–2 get
                // initStats of 10, 13 and 16 respectively.
                int k = parseHex(commandLine, 1, 2);
                if (k == 255) {
                    k = mainRole;
                }
                if (units[k] == null) {
                    int data[] = new int[7];
                    data[0] = k;
                    data[1] = parseHex(commandLine, 8, 9);
                    data[2] = (parseHex(commandLine, 3, 4) << 4) + 8;
                    data[3] = (parseHex(commandLine, 5, 6) << 4) + 8;
                    data[4] = parseHex(commandLine, 7, 7);
                    data[5] = 0;
                    data[6] = 0;
                    units[k] = new Creature();
                    units[k].load(data, 0);
                    if (k < 3) {
                        units[k].initStats(10 + k * 3, 0);
                    }
                } else {
                    int params[] = new int[5];
                    params[0] = parseHex(commandLine, 3, 4);
                    params[1] = parseHex(commandLine, 5, 6);
                    params[2] = parseHex(commandLine, 7, 7);
                    params[3] = parseHex(commandLine, 8, 9);
                    params[4] = parseHex(commandLine, 1, 2);
                    units[k].placeAt(params);
                }
                commandLine = commandLine.substring(10, commandLine.length());
                break;
            }

            // B kk ll sets the random-battle kind and level, so "B1d05" gives kind 29 at level 5.
            case 'B':
                enemyBase = parseHex(commandLine, 1, 2);
                enemyLevel = parseHex(commandLine, 3, 4);
                commandLine = commandLine.substring(5, commandLine.length());
                break;

            // D xx loads dialog entry xx and shows it in state 3; handleKey returns to 6 after the
            // last line.
            case 'D':
            {
                dialogIndex = parseHex(commandLine, 1, 2);
                commandLine = commandLine.substring(3, commandLine.length());
                loadDialogText(dialogIndex);
                charPos = 0;
                scriptIndex = 0;
                keyCode = 0;
                scrollDir = 0;
                state = 3;
                break;
            }

            // E xx clears unit xx's cell in objmap. Units above 2 are also deleted, while heroes
            // are kept.
            case 'E': {
                int roleIdx = parseHex(commandLine, 1, 2);
                TileMap.objmap[units[roleIdx].props[3] / TileMap.tileHeight][units[roleIdx].props[2] / TileMap.tileWidth] = -1;
                if (roleIdx > 2) {
                    units[roleIdx] = null;
                }
                commandLine = commandLine.substring(3, commandLine.length());
                break;
            }

            // F xx starts boss battle xx.
            case 'F':
            {
                bossId = parseHex(commandLine, 1, 2);
                setState(8);
                commandLine = commandLine.substring(3, commandLine.length());
            }
                break;

            case 'H':
                mainRole = parseHex(commandLine, 1, 2);
                commandLine = commandLine.substring(3, commandLine.length());
                break;

            case 'I':
            {
                effectMode = parseHex(commandLine, 1, 1);
                commandLine = commandLine.substring(2, commandLine.length());
            }
                break;

            // L kk 1 refills unit kk's stats[2] to stats[3].
            case 'L': {
                int k = parseHex(commandLine, 1, 2);
                if (parseHex(commandLine, 3, 3) == 1) {
                    units[k].stats[2] = units[k].stats[3];
                }
                commandLine = commandLine.substring(4, commandLine.length());
            }
                break;

            // M puts a target tile into props[5] and props[6] and starts the walk (unit state 3).
            // Mode 1 adds columns to and subtracts rows from the unit's tile, and mode 0 gives the
            // tile directly, with ff meaning −1. The detour through state 10000 restarts
            // runCommands at once, so the next command does not wait for the walk.
            case 'M': {
                moveMode = parseHex(commandLine, 1, 1);
                moveTarget = parseHex(commandLine, 2, 3);
                if (moveMode == 1) {
                    units[moveTarget].props[5] = units[moveTarget].props[2] / TileMap.tileWidth + parseHex(commandLine, 4, 5);
                    units[moveTarget].props[6] = units[moveTarget].props[3] / TileMap.tileHeight - parseHex(commandLine, 6, 7);
                } else if (moveMode == 0) {
                    units[moveTarget].props[5] = parseHex(commandLine, 4, 5);
                    units[moveTarget].props[6] = parseHex(commandLine, 6, 7);
                    if (units[moveTarget].props[6] == 255) {
                        units[moveTarget].props[6] = -1;
                    }
                }
                units[moveTarget].setState(3, -1);
                state = 10000;
                commandLine = commandLine.substring(8, commandLine.length());
                break;
            }

            // O xx loads image slot xx if it is empty.
            case 'O':
            {
                int slot = parseHex(commandLine, 1, 2);
                try {
                    if (images[slot] == null) {
                        images[slot] = Image.createImage(imagePaths[slot]);
                    }
                }
                catch (IOException ex) {
                }
                commandLine = commandLine.substring(3, commandLine.length());
            }
                break;

            // P0 xxyy pans to the centre of a tile and P1 kk to unit kk. The goal is clamped to
            // the camera limits, and the pan runs in state 4 with 10 ms frames.
            case 'P':
            {
                battleTimer = parseHex(commandLine, 1, 1);
                if (battleTimer == 0) {
                    // A tile centre: tile 05 with 16-pixel tiles gives 88.
                    goalCameraX = parseHex(commandLine, 2, 3) * TileMap.tileWidth + (TileMap.tileWidth >>> 1);
                    goalCameraY = parseHex(commandLine, 4, 5) * TileMap.tileHeight + (TileMap.tileHeight >>> 1);
                    commandLine = commandLine.substring(6, commandLine.length());
                } else if (battleTimer == 1) {
                    int roleIdx = parseHex(commandLine, 2, 3);
                    goalCameraX = units[roleIdx].props[2];
                    goalCameraY = units[roleIdx].props[3];
                    commandLine = commandLine.substring(4, commandLine.length());
                }
                if (goalCameraX < TileMap.W2) {
                    goalCameraX = TileMap.W2;
                }
                if (goalCameraY < TileMap.H2) {
                    goalCameraY = TileMap.H2;
                }
                if (goalCameraX > maxCameraX) {
                    goalCameraX = maxCameraX;
                }
                if (goalCameraY > maxCameraY) {
                    goalCameraY = maxCameraY;
                }
                frameDelay = 10;
                scrollDir = 0;
                setState(4);
                cameraArrived = false;
            }
                break;

            // Q xx releases image slot xx, and Qff releases slots 0 to 5.
            case 'Q': {
                int slot = parseHex(commandLine, 1, 2);
                if (slot == 255) {
                    for (int i = 0; i < images.length; i++) {
                        if (i < 6) {
                            images[i] = null;
                            System.gc();
                        }
                    }
                }
                else {
                    images[slot] = null;
                    System.gc();
                }
                commandLine = commandLine.substring(3, commandLine.length());
                break;
            }

            // R xx changes the chapter, reloading the map images, the map and the script range.
            // Chapter 27 redraws its backdrop into extraBufImg around (200, 232). Chapter 20
            // blocks four cells with 12 until segment 108 has run.
            case 'R': {
                chapter = parseHex(commandLine, 1, 2);
                commandLine = commandLine.substring(3, commandLine.length());
                preloadImages(1);
                System.gc();
                loadMap(chapter);
                if (chapter == 27) {
                    TileMap.needsRedraw = true;
                    tileMap.firstPaint = true;
                    TileMap.bufferGr = null;
                    TileMap.extraBufGr = null;
                    System.gc();
                    TileMap.bufferGr = TileMap.bufferImg.getGraphics();
                    TileMap.extraBufGr = TileMap.extraBufImg.getGraphics();
                    tileMap.draw(TileMap.extraBufGr, 200, 232, images);
                    TileMap.needsRedraw = false;
                }
                if (chapter == 20 && scriptFlags[108] == 0) {
                    TileMap.objmap[37][23] = 12;
                    TileMap.objmap[37][22] = 12;
                    TileMap.objmap[36][23] = 12;
                    TileMap.objmap[36][22] = 12;
                }
                scriptStart = stageLimits[chapter - 1] + 1;
                scriptEnd = stageLimits[chapter];
                // Chapters 14 and 15 use each other's segment ranges.
                if (chapter == 14) {
                    scriptStart = stageLimits[14] + 1;
                    scriptEnd = stageLimits[15];
                } else if (chapter == 15) {
                    scriptStart = stageLimits[13] + 1;
                    scriptEnd = stageLimits[14];
                }
                scriptCursor = scriptStart;
                state = 6;
            }
                break;

            // S xxyy jumps the camera to a tile centre and forces a full map paint.
            case 'S':
            {
                int tileX = parseHex(commandLine, 1, 2);
                int tileY = parseHex(commandLine, 3, 4);
                tileMap.firstPaint = true;
                goalCameraX = cameraX = (tileX << 4) + 8;
                goalCameraY = cameraY = (tileY << 4) + 8;
                moveCamera(cameraX, cameraY);
                commandLine = commandLine.substring(5, commandLine.length());
            }
                break;

            // T xxxx waits that many ticks in state 7.
            case 'T': {
                waitCounter = 0;
                waitFrames = parseHex(commandLine, 1, 4);
                state = 7;
                commandLine = commandLine.substring(5, commandLine.length());
                break;
            }

            // U xx opens menuHelper screen 12 with xx as its parameter, through state 17.
            case 'U':
            {
                battleTimer = parseHex(commandLine, 1, 2);
                setState(17);
                commandLine = commandLine.substring(3, commandLine.length());
            }
                break;

            // W xx sets segment xx's counter back to 0, so E tests see it as not run.
            case 'W': {
                int line = parseHex(commandLine, 1, 2);
                scriptFlags[line] = 0;
                commandLine = commandLine.substring(3, commandLine.length());
                break;
            }

            // X skips the command and its two following characters without acting on them.
            case 'X':
            {
                commandLine = commandLine.substring(3, commandLine.length());
                break;
            }

            // Y ss pp starts transition ss with parameter pp. For the story, pp 1 returns to the
            // commands (6) and pp 2 to the title (9).
            case 'Y':
            {
                subState = parseHex(commandLine, 1, 2);
                battleParam = parseHex(commandLine, 3, 4);
                battleTimer = 0;
                if (subState == 6) {
                    if (battleParam == 1) {
                        battleTimer = 6;
                    } else if (battleParam == 2) {
                        battleTimer = 9;
                    }
                }
                commandLine = commandLine.substring(5, commandLine.length());
                setState(11);
            }
                break;

            // Z kk ss vv sets stats[ss] of unit kk to vv, with ff meaning −1.
            case 'Z': {
                int k = parseHex(commandLine, 1, 2);
                moveMode = parseHex(commandLine, 3, 4);
                units[k].stats[moveMode] = parseHex(commandLine, 5, 6);
                if (units[k].stats[moveMode] == 255) {
                    units[k].stats[moveMode] = -1;
                }
                commandLine = commandLine.substring(7, commandLine.length());
                break;
            }

            // An unknown command stops the run without consuming it.
            default:
                return false;
            }
            commandCount++;
        }
        // true only when the string is finished and no command moved the game into another state.
        if (commandLine.charAt(0) == '#' && state == 6) {
            return true;
        } else {
            return false;
        }
    }

    // Reads the characters from start to end (inclusive) as a hexadecimal number.
    private static int parseHex(String statement, int start, int end) {
        // Only '0'–'9' and lowercase 'a'–'f' give digit values. Reading "10a" from index 1 to 2
        // gives 0x0a = 10.
        int result = 0;
        for (int i = start; i < end + 1; i++) {
            int val = statement.charAt(i) - 48;
            if (val > 16) {
                val = (statement.charAt(i) - 97) + 10;
            }
            if (i != end) {
                val <<= 4 * (end - i);
            }
            result += val;
        }

        return result;
    }

    /**
     * Chapters 28 and 29 reuse maps 6 and 7, and the map index passed to TileMap is zero-based.
     */
    private void loadMap(int newChapter) {
        if (newChapter == 28) {
            newChapter = 6;
        } else if (newChapter == 29) {
            newChapter = 7;
        }
        tileMap = null;
        debugCode = 100033;
        tileMap = new TileMap(newChapter - 1);
        // Camera limits keep half a screen from each edge. A 40-tile map of 16-pixel tiles with
        // W2 88 allows x from 88 to 552.
        minCameraX = TileMap.W2;
        minCameraY = TileMap.H2;
        maxCameraX = TileMap.nCols * TileMap.tileWidth - minCameraX;
        maxCameraY = TileMap.nRows * TileMap.tileHeight - minCameraY;
        // Entering a chapter already in visitedChapters sets props[4] of unit 24 to 1.
        for (int i = 0; i < visitedChapters.size(); i++) {
            if (((Byte) visitedChapters.elementAt(i)).byteValue() == chapter) {
                units[24].props[4] = 1;
                return;
            }
        }

    }

    /**
     * Steps 5 pixels toward the goal, x first; y moves only on calls where x did not change. A pan
     * from (100, 100) to (112, 130) goes 105, 110, 112 in x and then climbs in y. Both axes are
     * clamped to the limits, a map no larger than the screen stays centred, and scrollDir and
     * scrollDist record the step.
     */
    private static void moveCamera(int oldCameraX, int oldCameraY) {
        cameraX = oldCameraX;
        cameraY = oldCameraY;
        if (cameraX < goalCameraX) {
            cameraX += 5;
            if (cameraX > goalCameraX) {
                cameraX = goalCameraX;
            }
        } else if (cameraX > goalCameraX) {
            cameraX -= 5;
            if (cameraX < goalCameraX) {
                cameraX = goalCameraX;
            }
        }
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        } else if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (oldCameraX == cameraX) {
            if (cameraY < goalCameraY) {
                cameraY += 5;
                if (cameraY > goalCameraY) {
                    cameraY = goalCameraY;
                }
            } else if (cameraY > goalCameraY) {
                cameraY -= 5;
                if (cameraY < goalCameraY) {
                    cameraY = goalCameraY;
                }
            }
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        } else if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        if (TileMap.mapPixelWidth <= screenW) {
            cameraX = TileMap.mapPixelWidth >>> 1;
        }
        if (TileMap.mapPixelHeight <= screenH) {
            cameraY = TileMap.mapPixelHeight >>> 1;
        }
        if (lastCameraX != cameraX) {
            if (lastCameraX < cameraX) {
                scrollDir = 2;
            } else {
                scrollDir = 4;
            }
            scrollDist = cameraX - lastCameraX;
            if (scrollDist < 0) {
                scrollDist = -scrollDist;
            }
        } else if (lastCameraY != cameraY) {
            if (lastCameraY < cameraY) {
                scrollDir = 3;
            } else {
                scrollDir = 1;
            }
            scrollDist = cameraY - lastCameraY;
            if (scrollDist < 0) {
                scrollDist = -scrollDist;
            }
        } else {
            scrollDir = 0;
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * Result 1 releases the title images and plays story 0, which then starts a new game. 2 opens
     * menuHelper screen 4, 3 shows help, 4 shows the state-16 text, and 5 ends the loop.
     */
    private void updateMainMenu() {
        menuResult = mainMenu.handleKey(keyCode);
        if (menuResult != 0) {
            keyCode = 0;
        }
        if (menuResult == 1) {
            frontLogo = null;
            titleImage = null;
            menuHelper.unloadImages();
            preloadImages(1);
            frameDelay = 50;
            battleParam = 0;
            subState = 6;
            setState(11);
            return;
        }
        if (menuResult == 2) {
            menuHelper.unloadImages();
            setState(18);
            return;
        }
        if (menuResult == 3) {
            setState(15);
            return;
        }
        if (menuResult == 4) {
            setState(16);
            return;
        }
        if (menuResult == 5) {
            running = false;
        }
    }
    /**
     * Lists enemies that are not down, meaning state below 14.
     */
    private void buildTargetList() {
        selectList = new Vector();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].props[1] < 14) {
                Integer val = new Integer(i);
                selectList.addElement(val);
            }
        }

        selectIndex = 0;
    }

    /**
     * Mode 4 lists downed heroes (state above 13) and modes below 4 list standing ones. The list
     * holds partyIndex slots.
     */
    private static void buildSkillTargets(int n) {
        selectList = new Vector();
        for (int i = 0; i < partyIndex.length; i++) {
            if (units[partyIndex[i]].props[1] > 13 && n == 4 || units[partyIndex[i]].props[1] < 14 && n < 4) {
                Integer val = new Integer(i);
                selectList.addElement(val);
            }
        }

        selectIndex = 0;
    }

    /**
     * Result 1 attacks, skipping target choice when one enemy is left. 2 ends a random battle half
     * the time and otherwise pauses in step 9. 3 and 4 open the skill and item menus. 5 is for
     * hero 0 only: it chooses 103 while the charge stats[13] is under 100 and 104 once it is full.
     */
    private void updateMainSelect() {
        menuResult = battleMenu.handleKey(keyCode);
        if (menuResult != 0) {
            keyCode = 0;
        }
        if (menuResult == 1) {
            buildTargetList();
            skillCode = 0;
            attackMode = 0;
            if (selectList.size() == 1) {
                setBattleStep(3);
            } else {
                returnState = battleStep;
                battleStep = 4;
                nextAction = 3;
            }
            return;
        } else if (menuResult == 2) {
            // nextInt() & 1 is 0 or 1; boss battles never end through this path.
            int random1 = random.nextInt() & 1;
            if (random1 == 1 && bossId == 255) {
                setBattleStep(13);
            } else {
                setBattleStep(9);
                battleParam = 0;
            }
            return;
        } else if (menuResult == 3) {
            setBattleStep(8);
            return;
        } else if (menuResult == 4) {
            setBattleStep(11);
            return;
        }
        if (menuResult == 5 && partyIndex[targetIndex] == 0 && units[partyIndex[targetIndex]].stats[16] >= 0) {
            if (units[partyIndex[targetIndex]].stats[13] < 100) {
                skillCode = 103;
            } else {
                skillCode = 104;
            }
            attackMode = 0;
            buildTargetList();
            returnState = battleStep;
            battleStep = 4;
            nextAction = 3;
        }

    }

    /**
     * Items of category 6 target downed heroes (mode 4), and others target standing ones (mode 2).
     * Confirming goes to target choice and then to step 12, while back returns to the command
     * menu.
     */
    private void updateItemSelect() {
        int picked = mainMenu.handleKey(keyCode);
        if (picked != 0) {
            int n = mainMenu.itemValues[mainMenu.selected - 1] >>> 24;
            if (n == 6) {
                attackMode = 4;
            } else {
                attackMode = 2;
            }
            buildSkillTargets(attackMode);

            if (selectList.size() > 0) {
                returnState = battleStep;
                battleStep = 4;
                nextAction = 12;
            }
        }
        if (keyCode == 6) {
            setBattleStep(1);
        }
    }

    /**
     * Refuses a skill whose cost, hex digits 1–2 of field [1], exceeds current MP stats[2]. Field
     * [6] sets attackMode: even modes choose a target first, and odd ones act on every target at
     * once.
     */
    private void updateSkillSelect() {
        int picked = mainMenu.handleKey(keyCode);
        if (picked != 0) {
            skillCode = mainMenu.itemValues[picked - 1];
            String attribute = skillTable[partyIndex[targetIndex]][skillCode % 100][1];
            int cost = parseHex(attribute, 1, 2);
            if (cost > units[partyIndex[targetIndex]].stats[2]) {
                setBattleStep(10);
            } else {
                String aaFlag = skillTable[partyIndex[targetIndex]][skillCode % 100][6];
                attackMode = parseHex(aaFlag, 0, 0);
                if (attackMode % 2 == 0) {
                    if (attackMode < 2) {
                        buildTargetList();
                    } else {
                        buildSkillTargets(attackMode);
                    }
                    if (selectList.size() > 0) {
                        returnState = battleStep;
                        battleStep = 4;
                        nextAction = 3;
                    }
                } else {
                    setBattleStep(3);
                }
            }

        }
        if (keyCode == 6) {
            setBattleStep(1);
        }

    }

    /**
     * Confirm enters nextAction and clears the key, and back restores returnState. Up/left and
     * down/right move the selection with wrap-around.
     */
    private void updateTargetSelect() {
        if (keyCode == 5) {
            setBattleStep(nextAction);
            keyCode = 0;
        }
        if (keyCode == 6) {
            setBattleStep(returnState);
        } else if (keyCode == 3 || keyCode == 1) {
            selectIndex--;
            if (selectIndex < 0) {
                selectIndex = selectList.size() - 1;
            }
        } else if (keyCode == 4 || keyCode == 2) {
            selectIndex++;
            if (selectIndex > selectList.size() - 1) {
                selectIndex = 0;
            }
        }
    }

    /**
     * Reacts to a key press on the event thread according to the state. Some branches call tick so
     * the change takes effect before the next frame.
     */
    private void handleKey() {
        if (paused) {
            return;
        }
        switch (state) {
            case 2:
            {
                // Confirm on the map opens the pause menu, except during effect modes 5 and 6.
                if (keyCode == 5 && (effectMode <= 4 || effectMode > 6) && lastKey != -20) {
                    setState(10);
                    tick();
                    return;
                }
                break;
            }

            case 3:
            {
                // A key shows the next page of the current line, or moves to the next line after
                // the last page. After the last line the commands resume, and a line containing
                // '*' opens the choice menu.
                if (keyCode != 0) {
                    if (nextCharPos >= dialogLines[scriptIndex].length()) {
                        scriptIndex++;
                        charPos = 0;
                        if (scriptIndex >= dialogLines.length) {
                            state = 6;
                            keyCode = 0;
                            return;
                        }
                        if (dialogLines[scriptIndex].indexOf('*') != -1) {
                            setState(19);
                            return;
                        }
                        break;
                    }
                    charPos = nextCharPos;
                    return;
                }
                break;
            }

            case 8:
                switch (battleStep) {
                    case 1:
                        updateMainSelect();
                        break;
                    case 4:
                        updateTargetSelect();
                        break;
                    case 6:
                        setBattleStep(13);
                        break;
                    case 7:
                        if (keyCode != 0) {
                            setState(9);
                        }
                        break;
                    case 8:
                        updateSkillSelect();
                        break;
                    case 9:
                        setBattleStep(0);
                        tick();
                        break;
                    case 10:
                        if (keyCode != 0) {
                            setBattleStep(1);
                        }
                        break;
                    case 11:
                        updateItemSelect();
                        break;
                    default:
                        break;
                }
                return;

            case 9:
                updateMainMenu();
                return;

            case 10:
            {
                // Pause menu result 1 resumes the map and 2 returns to the title.
                int choice = menuHelper.handleKey(keyCode);
                if (choice == 1) {
                    state = 4587;
                    menuHelper.unloadImages();
                    preloadImages(1);
                    setState(2);
                    tick();
                    return;
                }
                if (choice == 2) {
                    state = 4587;
                    menuHelper.unloadImages();
                    setState(9);
                    return;
                }
                break;
            }

            case 13:
            case 20:
                // Any key after a gain or loss panel lets the script continue.
                if (keyCode != 0) {
                    setState(5);
                }
                break;

            case 17:
                if (menuHelper.handleKey(keyCode) == 1) {
                    menuHelper.unloadImages();
                    preloadImages(1);
                    setState(2);
                    tick();
                    return;
                }
                break;

            case 18:
            {
                int choice = menuHelper.handleKey(keyCode);
                if (choice == 1) {
                    setState(9);
                    return;
                }
                break;
            }

            case 19:
            {
                int choice = dialogMenu.handleKey(keyCode);
                // Dialogs whose correct answer is not the first choice.
                int correctChoice = 1;
                if (dialogIndex == 64) {
                    correctChoice = 2;
                } else if (dialogIndex == 91) {
                    correctChoice = 3;
                } else if (dialogIndex == 76) {
                    correctChoice = 2;
                }
                // The right answer stores 13 in the segment's counter and any other answer stores
                // 0, so later E tests can tell them apart with digit d or 0.
                if (choice == correctChoice) {
                    setState(6);
                    scriptFlags[scriptLineIndex] = 13;
                    tick();
                    return;
                }
                if (choice != 0) {
                    setState(6);
                    scriptFlags[scriptLineIndex] = 0;
                    tick();
                    return;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Releases every image and, once only, reads the animation table from /0.map, with a count
     * byte before each nested level and shorts at the bottom. It then loads the title images and
     * the menu image list and creates menuHelper on first use. Read errors leave whatever was
     * already built.
     */
    private void loadResources() {
        for (int resI = 0; resI < images.length; resI++) {
            images[resI] = null;
            System.gc();
        }
        if (guangMing.animFrames == null) {
            try {
                InputStream inputstream;
                inputstream = "".getClass().getResourceAsStream("/0.map");
                DataInputStream datainputstream = new DataInputStream(inputstream);
                guangMing.animFrames = new short[datainputstream.read()][][][];
                for (int frameI = 0; frameI < guangMing.animFrames.length; frameI++) {
                    guangMing.animFrames[frameI] = new short[datainputstream.read()][][];
                    for (int frameJ = 0; frameJ < guangMing.animFrames[frameI].length; frameJ++) {
                        guangMing.animFrames[frameI][frameJ] = new short[datainputstream.read()][];
                        for (int frameK = 0; frameK < guangMing.animFrames[frameI][frameJ].length; frameK++) {
                            guangMing.animFrames[frameI][frameJ][frameK] = new short[datainputstream.read()];
                            for (int frameL = 0; frameL < guangMing.animFrames[frameI][frameJ][frameK].length; frameL++) {
                                guangMing.animFrames[frameI][frameJ][frameK][frameL] = datainputstream.readShort();
                            }

                        }

                    }

                }

                inputstream.close();
            } catch (Exception exception1) {
            }
        }
        try {
            titleImage = Image.createImage("/logo2.png");
            frontLogo = Image.createImage("/logo3.png");
        } catch (IOException ex) {
        }
        preloadImages(0);
        if (menuHelper == null) {
            menuHelper = new GameScreen();
        }
        try {
            dialogImage = Image.createImage("/dlg.png");
        } catch (IOException ex1) {
        }
        System.out.println("freeeeeeeeeeeeeeMo:" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Makes images hold exactly the slots in the chosen list: other slots are released and missing
     * ones loaded. After each step, state 2000 is painted as a progress bar, and the previous
     * state comes back at the end. Map mode in chapters 2, 9, 10, 11 and 12 uses the fixed byte
     * arrays instead.
     */
    private void preloadImages(int mode) {
        if (chapter == 27 && state == 8 && mode == 1) {
            mode = 38;
        }
        int oldState = state;
        state = 2000;
        if (chapter != 2 && chapter != 10 && chapter != 9 && chapter != 11 && chapter != 12 || mode != 1) {

            for (int i = 0; i < images.length; i++) {
                int j = 0;
                for (; j < preloadLists[mode].length && i != preloadLists[mode][j]; j++) {
                }
                if (j == preloadLists[mode].length) {
                    images[i] = null;
                    System.gc();
                }
            }
            loadTotal = preloadLists[mode].length - 1;
            loadCount = 0;
            for (int imgPos2 = 0; imgPos2 < preloadLists[mode].length; imgPos2++) {
                loadCount = imgPos2;
                repaint();
                serviceRepaints();
                // Slots that are already loaded are kept rather than read again.
                if (images[preloadLists[mode][imgPos2]] == null)
                {
                    try {
                        images[preloadLists[mode][imgPos2]] = Image.createImage(imagePaths[preloadLists[mode][imgPos2]]);
                    } catch (IOException ex1) {
                        System.out.println("rr:" + ex1.getMessage());
                    }
                }
            }

            state = oldState;
        } else {
            byte[] preloadList;
            if (chapter == 9) {
                preloadList = preloadStage9;
            } else if (chapter == 11) {
                preloadList = preloadStage11;
            } else if (chapter == 12) {
                preloadList = preloadStage12;
            } else {
                preloadList = preloadDefault;
            }
            for (int k = 0; k < images.length; k++) {
                int l = 0;
                for (; l < preloadList.length && k != preloadList[l]; l++) {
                }
                if (l == preloadList.length) {
                    images[k] = null;
                    System.gc();
                }
            }
            loadTotal = preloadList.length;
            for (int imgPos1 = 0; imgPos1 < preloadList.length; imgPos1++) {
                loadCount = imgPos1;
                repaint();
                serviceRepaints();
                if (images[preloadList[imgPos1]] == null)
                {
                    try {
                        images[preloadList[imgPos1]] = Image.createImage(imagePaths[preloadList[imgPos1]]);
                    } catch (IOException ex) {
                    }
                }
            }

            state = oldState;
        }
    }

    /**
     * Reads entry num of /dialog.txt, the text after the (num+1)th '|'. Each line starts with a
     * two-character hex speaker code, and its text runs up to a digit, which begins the next code,
     * or to the closing '|'. Line text therefore cannot hold ASCII digits. "|03ab0bcd|" gives
     * faces 3 and 11 and lines "ab" and "cd", each prefixed with the speaker's name.
     */
    private void loadDialogText(int num) {
        InputStream inputstream = "/dialog.txt".getClass().getResourceAsStream("/dialog.txt");
        int bars = -1;
        byte code[] = new byte[2];
        Vector faces = new Vector();
        Vector lines = new Vector();
        try {
            byte b;
            do {
                do {
                    b = (byte) inputstream.read();
                } while (b != '|');
                bars++;
            } while (bars != num);
            boolean more = true;
            boolean readCode = true;
            do {
                if (!more) {
                    break;
                }
                if (readCode) {
                    inputstream.read(code);
                } else {
                    code[1] = (byte) inputstream.read();
                }
                int speaker = parseHex(new String(code), 0, 1);
                faces.addElement(new Integer(speaker));
                ByteArrayOutputStream textStream = new ByteArrayOutputStream();
                do {
                    b = (byte) inputstream.read();
                    if (b >= '0' && b <= '9') {
                        readCode = false;
                        code[0] = b;
                        break;
                    }
                    if (b == '|') {
                        more = false;
                        break;
                    }
                    textStream.write(b);
                } while (true);
                byte textBytes[] = textStream.toByteArray();
                textStream.close();
                String text = new String(textBytes, "UTF-8");
                text = (new StringBuffer()).append(speakerNames[speaker]).append("\uFF1A").append(text).toString();
                lines.addElement(text);
            } while (true);
            inputstream.close();
        } catch (Exception exception) {
        }
        try {
            dialogLines = null;
            dialogLines = new String[lines.size()];
            for (int i = 0; i < dialogLines.length; i++) {
                dialogLines[i] = (String) lines.elementAt(i);
            }
        } catch (Exception exception2) {
        }
        dialogFaces = new byte[faces.size()];
        for (int i = 0; i < dialogFaces.length; i++) {
            dialogFaces[i] = (byte) ((Integer) faces.elementAt(i)).intValue();
        }
    }

    /**
     * Stores the new state and runs its setup. States 9, 11, 8, 10, 17, 18, 19, 13, 20 and 14 have
     * setup; any other state only changes the number.
     */
    public final void setState(int newState) {
        state = newState;
        // The title menu is rebuilt every time, but resources are reloaded only after titleImage
        // has been released.
        if (newState == 9) {
            if (titleImage == null) {
                loadResources();
            }
            mainMenu = new Menu("\u4e3b\u83dc\u5355", mainMenuItems, null, 1);
            mainMenu.setAnchor(60, 82, 57, 20);
            mainMenu.setKeys(3, 4, 5, 6);
            mainMenu.mode = 2;
            return;
        } else {
            // Sets starting values for transitions: the closing wipe starts at 6 and the opening
            // wipe at 30. The story resets the scroll to one screen above, splits its text into
            // line starts, and story 0 leaves for state 12.
            if (newState == 11) {
                if (subState == 1) {
                    battleTimer = 6;
                } else if (subState == 2) {
                    battleTimer = 30;
                } else if (subState == 3) {
                    scrollDir = 0;
                } else if (subState == 6) {
                    if (battleParam == 0) {
                        battleTimer = 12;
                    }
                    String s = storyTexts[battleParam];
                    frameDelay = 100;
                    guangMing.scrollOffset = -screenH;
                    guangMing.lineOffsets = new Vector();
                    guangMing.lineOffsets.addElement(new Integer(0));
                    // Split the story text at "/r" markers and wherever a line gets too wide.
                    int n = 0;
                    // Line starts are stored in lineOffsets, and after "/r" the next line begins
                    // two characters on. The width limit is screenW − 50, which is 126 pixels on a
                    // 176-wide screen.
                    for (int l1 = 0; l1 < s.length(); l1++) {
                        if (s.charAt(l1) == '/' && s.charAt(l1 + 1) == 'r') {
                            guangMing.lineOffsets.addElement(new Integer(l1 + 2));
                            l1++;
                            n = l1 + 1;
                        } else if (guangMing.font.stringWidth(s.substring(n, l1)) > screenW - 50) {
                            guangMing.lineOffsets.addElement(new Integer(l1));
                            n = l1;
                        }
                    }

                    guangMing.firstLine = 0;
                }
                return;
            } else {
                // On battle entry outside chapter 27, the view span and buffers are reset and the
                // map is drawn into extraBufImg around a fixed point per chapter. viewW and viewH
                // are passed where draw takes the camera position. Chapter 12 tiles an 11 × 11
                // grid from image 1 instead.
                if (newState == 8) {
                    if (chapter != 27) {
                        tileMap.firstPaint = true;
                        TileMap.setViewSpan(TileMap.maxViewX + 1, TileMap.maxViewY - 4);
                        TileMap.bufferGr = null;
                        TileMap.extraBufGr = null;
                        System.gc();
                        TileMap.bufferGr = TileMap.bufferImg.getGraphics();
                        TileMap.extraBufGr = TileMap.extraBufImg.getGraphics();
                    }
                    int viewW = 112;
                    int viewH = 140;
                    switch (chapter) {
                        case 9:
                            viewW = 176;
                            viewH = 120;
                            break;

                        case 10:
                            viewW = 512;
                            viewH = 360;
                            break;

                        case 11:
                            viewW = 232;
                            viewH = 216;
                            break;

                        case 13:
                            viewW = 552;
                            viewH = 488;
                            break;

                        case 16:
                            viewW = 408;
                            viewH = 312;
                            break;

                        case 17:
                            viewW = 184;
                            viewH = 168;
                            break;

                        case 18:
                            viewW = 136;
                            viewH = 184;
                            break;

                        case 20:
                            viewW = 376;
                            viewH = 280;
                            break;

                        case 21:
                            viewW = 440;
                            viewH = 104;
                            break;

                        case 22:
                            viewW = 136;
                            viewH = 296;
                            break;

                        case 23:
                            viewW = 280;
                            viewH = 504;
                            break;

                        case 24:
                            viewW = 120;
                            viewH = 296;
                            break;

                        case 25:
                            viewW = 392;
                            viewH = 312;
                            break;

                        case 26:
                            viewW = 456;
                            viewH = 568;
                            break;

                        case 27:
                            viewW = 200;
                            viewH = 216;
                            break;

                        default:
                            break;
                    }
                    if (chapter != 27) {
                        if (chapter == 12) {
                            for (int i2 = 0; i2 < 11; i2++) {
                                for (int i3 = 0; i3 < 11; i3++) {
                                    TileMap.drawTile(TileMap.extraBufGr, images[1], 65, 0, 16, 16, i2 << 4, i3 << 4, 0, 0);
                                }
                            }
                        } else {
                            tileMap.draw(TileMap.extraBufGr, viewW, viewH, images);
                        }
                    }
                    // battleTimer is 30 while enterBattle runs and −1 afterwards. An exception
                    // from enterBattle is kept in errorText for the error screen.
                    battleStep = 0;
                    battleTimer = 30;

                    try {
                        enterBattle();
                    } catch (Exception ex) {
                        errorText = ex.toString();
                    }
                    battleTimer = -1;
                    return;
                }
                // State 10 opens the pause menu screen with the menu images loaded.
                if (newState == 10) {
                    menuHelper.loadImages();
                    preloadImages(0);
                    menuHelper.setState((byte) 10, 0);
                    menuHelper.reloadData();
                    debugCode = 8888;
                    repaint();
                    serviceRepaints();
                    return;
                }
                if (newState == 17) {
                    menuHelper.loadImages();
                    preloadImages(0);
                    menuHelper.setState((byte) 12, battleTimer);
                    menuHelper.reloadData();
                    return;
                }
                if (newState == 18) {
                    menuHelper.setState((byte) 4, 0);
                    menuHelper.reloadData();
                    return;
                }
                // Counts each '*' after the first character to size the choice menu. Labels are a
                // fixed prefix plus 1, 2 and so on, and the menu rises 25 pixels per choice, so
                // two choices anchor at y 208 − 24 − 50 = 134.
                if (newState == 19) {
                    int star = 0;
                    int choiceCount = 1;
                    while ((star = dialogLines[scriptIndex].indexOf('*', star + 1)) != -1) {
                        choiceCount++;
                    }
                    String choices[] = new String[choiceCount];
                    for (int i = 0; i < choiceCount; i++) {
                        choices[i] = (new StringBuffer()).append("\u9009\u62E9").append(i + 1).toString();
                    }

                    dialogMenu = new Menu("\u5BF9\u8BDD\u9009\u62E9\u83DC\u5355", choices, null, 1);
                    dialogMenu.setAnchor(35, screenH - 24 - 25 * choiceCount, 50, 20);
                    dialogMenu.setKeys(3, 4, 5, 6);
                    dialogMenu.mode = 2;
                    return;
                }
                if (newState == 13 || newState == 20) {
                    scrollDir = 0;
                    keyCode = 0;
                } else if (newState == 14) {
                    // The logo timer starts once the image load returns.
                    try {
                        logoImage = Image.createImage("/miglogo.png");
                    } catch (IOException ex) {
                        errorText = "1111";
                    }
                    logoStartTime = System.currentTimeMillis();
                    return;
                }
            }
        }
    }

    /**
     * Stores battleStep and does that step's setup. Step 0 applies effects, idles everyone, marks
     * units with HP at or below 0 as down, and ends the battle when a whole side is down.
     */
    private void setBattleStep(int step) {
        battleStep = step;
        if (step == 0) {
            for (int renewI = 0; renewI < partyIndex.length; renewI++) {
                units[partyIndex[renewI]].applyEffects();
                units[partyIndex[renewI]].setState(6, -1);
                if (units[partyIndex[renewI]].stats[0] <= 0) {
                    units[partyIndex[renewI]].setState(14, -1);
                }
            }

            int k;
            for (k = 0; k < partyIndex.length && units[partyIndex[k]].props[1] >= 14; k++) {
            }
            // All heroes down leads to step 7, except with bosses 0 and 4, where the battle simply
            // ends through step 13.
            if (k == partyIndex.length) {
                if (bossId != 0 && bossId != 4) {
                    setBattleStep(7);
                } else {
                    setBattleStep(13);
                }
            }
            for (int k2 = 0; k2 < enemies.length; k2++) {
                if (enemies[k2].stats[0] <= 0) {
                    enemies[k2].setState(14, -1);
                } else {
                    enemies[k2].applyEffects();
                    enemies[k2].setState(6, -1);
                }
            }

            for (k = 0; k < enemies.length && enemies[k].props[1] >= 14; k++) {
            }
            if (k == enemies.length) {
                setBattleStep(6);
            }
            battleTimer = -1;
        }
        // Step 3 starts the hero's action, taking the target from selectList in single modes and
        // spending MP when field [1] starts with 1. battleTimer and battleParam get the action's
        // values: 16 and 2 for 103, 12 and 2 for 104 after emptying the charge, and 11 and 2 for a
        // plain attack.
        if (step == 3) {
            units[partyIndex[targetIndex]].setState(7, -1);
            if (attackMode % 2 == 0) {
                activeIndex = ((Integer) selectList.elementAt(selectIndex)).intValue();
            }
            if (skillCode == 103 && partyIndex[targetIndex] == 0) {
                battleTimer = 16;
                battleParam = 2;
            } else if (skillCode == 104 && partyIndex[targetIndex] == 0) {
                units[partyIndex[targetIndex]].stats[13] = 0;
                units[partyIndex[targetIndex]].stats[16]++;
                battleTimer = 12;
                battleParam = 2;
            } else if (skillCode / 100 == 1) {
                String attribute = skillTable[partyIndex[targetIndex]][skillCode % 100][1];
                int amount = parseHex(attribute, 0, 0);
                int value = parseHex(attribute, 1, 2);
                if (amount == 1)
                {
                    units[partyIndex[targetIndex]].useMp(value);
                }
                battleTimer = Integer.parseInt(skillTable[partyIndex[targetIndex]][skillCode % 100][3]);
                battleParam = Integer.parseInt(skillTable[partyIndex[targetIndex]][skillCode % 100][4]);
            } else {
                battleTimer = 11;
                battleParam = 2;
            }
            // Each use of an enemy-targeting skill raises mastery stats[14] by 1, up to 350. Hero
            // 2's support skills raise stats[16] the same way.
            if (skillCode / 100 == 1) {
                if (attackMode < 2) {
                    if (skillCode % 100 < 2 && Integer.parseInt(skillTable[partyIndex[targetIndex]][(skillCode % 100) + 1][5]) > units[partyIndex[targetIndex]].stats[14]) {
                        units[partyIndex[targetIndex]].stats[14]++;
                    } else if (350 > units[partyIndex[targetIndex]].stats[14]) {
                        units[partyIndex[targetIndex]].stats[14]++;
                    }
                } else if (partyIndex[targetIndex] == 2) {
                    if (skillCode % 100 < 5 && Integer.parseInt(skillTable[partyIndex[targetIndex]][(skillCode % 100) + 1][5]) > units[partyIndex[targetIndex]].stats[16]) {
                        units[partyIndex[targetIndex]].stats[16]++;
                    } else if (350 > units[partyIndex[targetIndex]].stats[16]) {
                        units[partyIndex[targetIndex]].stats[16]++;
                    }
                }
            }
        }
        // Step 5 starts the enemy's action and adds its skill's effect to the targeted hero. Plain
        // attacks (skill code below 100) use values 1 and 5.
        if (step == 5) {
            enemies[targetIndex].setState(7, -1);
            skillCode = enemies[targetIndex].getSkillCode();
            if (skillCode / 100 == 1) {
                battleTimer = Integer.parseInt(enemySkillTable[enemies[targetIndex].props[0] - 27][skillCode % 100][3]);
                int r = Integer.parseInt(enemySkillTable[enemies[targetIndex].props[0] - 27][skillCode % 100][2]);
                units[partyIndex[activeIndex]].addEffect(r);
                if (r == 1) {
                    battleParam = 8;
                } else if (r == 2) {
                    battleParam = 5;
                } else {
                    battleParam = 5;
                }
            } else {
                battleTimer = 1;
                battleParam = 5;
            }
        }
        // Step 6 rolls rewards for each enemy. Gold stats[11] comes when
        // Creature.chance(stats[10]) passes. When Creature.chance(3) passes, an item of random
        // category 0–6 at the enemy's level stats[13] (0 for category 5) is added to the pool. The
        // total experience goes to every hero still standing, followed by checkLevelUp.
        if (step == 6) {
            int exp = 0;
            rewards = new int[enemies.length + 2];
            for (int k1 = 0; k1 < enemies.length; k1++) {
                rewards[k1] = -1;
                if (Creature.chance(enemies[k1].stats[10])) {
                    rewards[enemies.length + 1] += enemies[k1].stats[11];
                    GameScreen.gold += enemies[k1].stats[11];
                }
                if (Creature.chance(3)) {
                    int type = Math.abs(random.nextInt() % 7);
                    int level = enemies[k1].stats[13];
                    if (type == 5) {
                        level = 0;
                    }
                    if (Creature.itemTable[type][level].length != 0) {
                        int index = Math.abs(random.nextInt() % Creature.itemTable[type][level].length);
                        rewards[k1] = type << 24 | level << 16 | index << 8;
                        GameScreen.addItem(rewards[k1]);
                    }
                }
                exp += enemies[k1].stats[9];
            }

            rewards[enemies.length] = exp;
            for (int k3 = 0; k3 < partyIndex.length; k3++) {
                if (units[partyIndex[k3]].props[1] < 14) {
                    units[partyIndex[k3]].stats[9] += exp;
                    units[partyIndex[k3]].checkLevelUp();
                }
            }
        } else if (step == 13 && pendingMap != -1) {
            battleTimer = 6;
        }
        // Step 8 lists the skills the actor has reached. Rows 0–2 need stats[14] at their
        // threshold and later rows need stats[16]; rows marked 1000 never show. Menu values are
        // 100 + row.
        if (step == 8) {
            Vector names = new Vector();
            Vector ids = new Vector();
            for (int j = 0; j < skillTable[partyIndex[targetIndex]].length; j++) {
                if (Integer.parseInt(skillTable[partyIndex[targetIndex]][j][5]) != 1000) {
                    if (j < 3) {
                        if (Integer.parseInt(skillTable[partyIndex[targetIndex]][j][5]) <= units[partyIndex[targetIndex]].stats[14]) {
                            names.addElement(skillTable[partyIndex[targetIndex]][j][0]);
                            ids.addElement(new Integer(100 + j));
                        }
                    } else if (Integer.parseInt(skillTable[partyIndex[targetIndex]][j][5]) <= units[partyIndex[targetIndex]].stats[16]) {
                        names.addElement(skillTable[partyIndex[targetIndex]][j][0]);
                        ids.addElement(new Integer(100 + j));
                    }
                }
            }

            String items[] = new String[names.size()];
            int values[] = new int[names.size()];
            for (int j2 = 0; j2 < items.length; j2++) {
                items[j2] = (String) names.elementAt(j2);
                values[j2] = ((Integer) ids.elementAt(j2)).intValue();
            }

            mainMenu = new Menu("\u6cd5\u672f\u83dc\u5355", items, values, 0);
            mainMenu.setKeys(3, 4, 5, 6);
            mainMenu.mode = 2;
            mainMenu.setVisibleCount();
            return;
        }
        // Step 11 lists pool entries of categories 3 to 6.
        if (step == 11) {
            Vector vectorItems = new Vector();
            for (int i1 = 0; i1 < Creature.pool.size(); i1++) {
                int i = ((Integer) Creature.pool.elementAt(i1)).intValue();
                int j1 = i >>> 24;
                if (j1 >= 3 && j1 <= 6) {
                    vectorItems.addElement(Creature.pool.elementAt(i1));
                }
            }

            String items[] = new String[vectorItems.size()];
            int values[] = new int[vectorItems.size()];
            for (int j3 = 0; j3 < items.length; j3++) {
                values[j3] = ((Integer) vectorItems.elementAt(j3)).intValue();
                items[j3] = GameScreen.getItemInfo(((Integer) vectorItems.elementAt(j3)).intValue())[0];
            }

            mainMenu = new Menu("\u7269\u54c1\u83dc\u5355", items,(int[])null, 0);
            mainMenu.setKeys(3, 4, 5, 6);
            mainMenu.itemValues = values;
            mainMenu.mode = 2;
            mainMenu.setVisibleCount();
            return;
        }
        // Step 12 uses the item on the chosen hero, whose unit index is kept in battleTimer.
        // Category 3 heals HP when it is not full and 6 always heals, with the amount parsed
        // between '+' and '/' of info text [2], so "+50/" gives 50. Category 4 restores MP and 5
        // clears effects. consumeItem receives the id with its count byte masked off.
        if (step == 12) {
            int itemType = mainMenu.itemValues[mainMenu.selected - 1] >>> 24;
            battleTimer = partyIndex[((Integer) selectList.elementAt(selectIndex)).intValue()];
            if (itemType == 3 && units[battleTimer].stats[0] < units[battleTimer].stats[1]
                    || itemType == 6) {
                String itemInfo = GameScreen.getItemInfo(mainMenu.itemValues[mainMenu.selected - 1])[2];
                String amount = itemInfo.substring(itemInfo.indexOf('+') + 1, itemInfo.indexOf('/'));
                units[battleTimer].healHp(Integer.parseInt(amount));
            } else if (itemType == 4 && units[battleTimer].stats[2] < units[battleTimer].stats[3]) {
                String itemInfo = GameScreen.getItemInfo(mainMenu.itemValues[mainMenu.selected - 1])[2];
                String amount = itemInfo.substring(itemInfo.indexOf('+') + 1, itemInfo.indexOf('/'));
                units[battleTimer].healMp(Integer.parseInt(amount));
            } else if (itemType == 5) {
                units[battleTimer].clearEffects();
            }
            units[battleTimer].setState(12, -1);
            GameScreen.consumeItem(mainMenu.itemValues[mainMenu.selected - 1] & -256);
        }
    }

    /**
     * Draws each line centred with anchor 65 (HCENTER | BASELINE), starting at y 35 and 19 pixels
     * apart.
     */
    private static void drawLines(Graphics g, String lines[]) {
        int y = 35;
        for (int i = 0; i < lines.length; i++) {
            g.setColor(-1);
            g.drawString(lines[i], screenW / 2, y, 65);
            y += 19;
        }

    }

}
