/*
 * Models one unit on the tile map and in battle: kinds 0 to 2 carry equipment, and every unit
 * keeps kind, state, pixel position, facing and a goal cell in props, plus battle stats and three
 * timed effect slots. Each tick, update (for the controlled or a wandering unit) or updateNpc runs
 * a small state machine: the idle state picks a direction from input or Random, tryStep probes
 * free pixels with isBlocked and queues nextX and nextY, and the walking state calls moveTowards,
 * which also carries the unit's marker across the shared TileMap.objmap grid. State 3 runs a
 * bounded A* search over openList, closedList and pathList and queues only the first step. draw
 * turns the state into an animation row of guangMing.animFrames and advances frame and tick, while
 * battle code changes state through setState. load must run first, since it creates props and the
 * three search lists.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Creature {
    /**
     * Shared by every creature for wandering directions, chance rolls and the hit jitter in draw.
     */
    public static Random random;
    /**
     * Counts draws since the last takeDamage; draw lifts the damage number 2 px per draw and
     * clears damage once this passes 10.
     */
    public int damageRise;
    /**
     * Copied once when this class initializes, so GameCanvas must already hold the screen size by
     * then; draw uses the halves to place map units relative to the screen centre.
     */
    public static final int screenW;
    public static final int screenH;
    public static Vector pool;
    /**
     * Indexed as [category][tier][entry], each entry being name, description and a stat text
     * shaped label+number/number, the shape getAttackStat and its siblings parse from
     * GameScreen.getItemInfo. Every category has three tiers except the last, which has one; the
     * sixth category has empty first and last tiers, and the entries of the last category have a
     * stat text with no '+' that starts at '/'.
     */
    public static final String[][][][] itemTable = new String[][][][] {
            { new String[][] { new String[] { "特兰剑", "特兰镇守卫的近战武器。", "攻击力+6/400" }, new String[] { "钢之大剑",
                    "最新的煅治技术所造出的钢做成的大剑。", "攻击力+10/1000" }, new String[] { "猎人弓", "摩罗村为村民成为猎人所打造的猎人之弓。",
                    "攻击力+5/500" }, new String[] { "猎人手迹", "猎人多年经验改造过的弓。", "攻击力+9/1000" }, new String[] {
                    "白水晶", "产于天然地带的白色水晶,带有部分自然之力。", "攻击力+7/800" } },
            new String[][] { new String[] { "头领霸剑", "含有头领威仪的剑。", "攻击力+15/2000" }, new String[] { "骑士长剑",
                    "帝国骑士团的标准配置的近战武器。", "攻击力+22/3000" }, new String[] { "奇幻弓", "用奇幻之水的精华所打造的弓。",
                    "攻击力+14/2200" }, new String[] { "百煅利弓",
                    "帝国巧匠的一个尝试,用百种材料所锻炼出的弓,威力如何并不知晓。", "攻击力+18/2800" }, new String[] { "翡翠地晶",
                    "天然吸收地之灵气的翡翠经过层层选剥，最后只留下的精华所在。", "攻击力+15/2500" }, new String[] { "华光天晶",
                    "在特殊的地势，白水晶吸收了天之灵气所形成，表面隐约有华光流动。", "攻击力+19/3500" } },
            new String[][] { new String[] { "国王力剑", "帝国国王的象征，只有为开国的功臣才有资格被赐予此剑。", "攻击力+27/300" },
                    new String[] { "天灵之剑", "吸取天之灵气而锻造的绝世好剑", "攻击力+42/5000" }, new String[] { "独角灵弓",
                            "守护森林的圣兽身上的鬃毛为弦做制成的弓。", "攻击力+25/2500" }, new String[] { "夜魔巨弓",
                            "吸收了千年黑夜之力所形成的弓。", "攻击力+39/4000" }, new String[] { "自然灵晶",
                            "百年难遇的自然灵气集合成的水晶，含有大自然强大的力量。", "攻击力+30/4500" }, new String[] { "传说天晶",
                            "遗忘众神所留下的含有神之力的晶石。", "攻击力+45/6000" } } },
            { new String[][] { new String[] { "坚固布衣", "特兰镇中最好的裁缝的得意之作。", "防御力+1/100" }, new String[] { "轻甲",
                    "普通铁皮所制造的盔甲,行动方便。", "防御力+2/300" }, new String[] { "皮甲", "用灰狼之皮所制造出的甲,有较强的防御力。",
                    "防御力+4/600" }, new String[] { "板甲", "摩罗村的猎人们要去捕捉凶兽时候的必备铠甲。", "防御力+6/900" } },
            new String[][] { new String[] { "棉丝金衣", "用棉线混合金丝，制成的衣服，防御力较高。", "防御力+8/1500" },
                    new String[] { "白狐之衣", "百年白狐的皮所制成，轻便而结实。", "防御力+10/1800" }, new String[] { "星月光甲",
                            "用在月光下发亮的宝石加入精钢经特殊工艺制成。", "防御力+13/2200" }, new String[] { "俑兵之铠",
                            "雇佣兵所穿的盔甲。", "防御力+15/2700" }, new String[] { "骑士铠",
                            "帝国骑士为对抗魔族大军所打造的特殊盔甲。", "防御力+20/3400" } },
            new String[][] { new String[] { "龙之甲", "人类剿灭残暴巨龙后,用巨龙的鳞所打造的铠甲。", "防御力+24/3000" },
                    new String[] { "秘银之铠", "帝国皇室御用的巧匠们用王族遗留下的秘银所打造的盔甲。", "防御力+28/3500" },
                    new String[] { "死亡之铠", "魔族代表了死亡力量的铠甲。", "防御力+30/4000" }, new String[] { "天使之羽",
                            "闪耀着天使羽毛光彩的铠甲。", "防御力+34/5000" } } },
            { new String[][] { new String[] { "鹿皮靴", "精致鹿皮所制成的靴子。", "速度+10/500" }, new String[] { "巨战靴",
                    "士兵们战场上撕杀时候所穿的靴子。", "速度+13/700" }, new String[] { "长靴", "特兰镇上青年的最爱，穿上行动方便。",
                    "速度+16/1200" } },
            new String[][] { new String[] { "迅捷之靴", "盗贼们为了行动迅速而特制的靴子。", "速度+20/1800" }, new String[] {
                    "合成革靴", "各种皮革合在一起所制成的靴子。", "速度+25/2300" }, new String[] { "柔软的靴",
                    "用瓦仑山脉所产的灵狐的皮所制作的靴子。", "速度+30/3000" }, new String[] { "闪动靴",
                    "被称为闪动之灵的翼族人所穿的靴子。", "速度+35/3800" }, new String[] { "豪华靴", "王公贵族所穿的鞋子。",
                    "速度+40/4600" } },
            new String[][] { new String[] { "大地之靴", "用含有大地力量的宝石所制成的靴子。", "速度+50/3500" }, new String[] {
                    "龙靴", "人类剿灭残暴巨龙后,用巨龙之翼所制成的靴子。", "速度+60/5000" } } },
            { new String[][] { new String[] { "止血草", "生长在野外的一种可以止血的草。", "血+20/100" } },
            new String[][] { new String[] { "红色药水", "人类王国法师调制的一种疗伤的药水。", "血+70/300" }, new String[] {
                    "红色药剂", "红色药水浓缩的精华所在.有很强的疗伤效果。", "血+100/500" } },
            new String[][] { new String[] { "大地果实", "生长在极北之地的大地之树的千年一结的果实。", "血+300/1000" } } },
            { new String[][] { new String[] { "精神水", "特兰镇的一种特产水,可以让人精神饱满。", "魔+20/150" } },
            new String[][] { new String[] { "强灵水", "采用百草的精华用魔法调制的一种精神药水。", "魔+50/400" }, new String[] {
                    "强灵剂", "强灵水浓缩的精华所在,有很强的回复精神作用。", "魔+80/800" } },
            new String[][] { new String[] { "地灵之叶", "生长在极北之地的大地之树的叶子中吸取极寒之气的那些叶子。", "魔+200/1500" } } },
            { new String[0][],
            new String[][] { new String[] { "清醒水", "人类为了对付魔族大量的异常魔法时候,所制的药水。", "解除异常/1000" } },
            new String[0][] },
            { new String[][] { new String[] { "水灵结晶", "气象万千的水之气中的精华被植物吸取凝聚成的。", "血+30/100" } },
            new String[][] { new String[] { "地灵结晶", "气象万千的地之气中的精华被植物吸取凝聚成的。", "血+70/1000" } },
            new String[][] { new String[] { "天灵结晶", "气象万千的天之气中的精华被植物吸取凝聚成的。", "血+100/2000" } } },
            { new String[][] { new String[] { "嘟嘟", "亚莉家的小狗", "/100" }, new String[] { "路条", "特兰镇的路条", "/100" },
                    new String[] { "货物", "特兰镇酒店老板的货物", "/100" }, new String[] { "糖", "不是人吃的糖", "/100" },
                    new String[] { "圣灵密药", "王宫密藏的神药，据说可以治好所有的病", "/100" } } } };
    /**
     * Item ids whose top byte names the slot (see equip); -1 means the slot is empty, which load
     * sets for kinds below 3.
     */
    public int weapon;
    public int boots;
    public int armor;
    /**
     * Search lists rebuilt by update state 3: openList is kept in falling order of estimate so the
     * best node is last, closedList holds expanded nodes plus the goal, and pathList runs from
     * goal back to start.
     */
    public Vector openList;
    public Vector closedList;
    public Vector pathList;
    public int endX;
    public int endY;
    /**
     * Index into the current animation row; draw clamps it to the row's last frame before drawing.
     */
    public int frame;
    /**
     * Sub-counter that paces frame changes and idle holds; setState zeroes it for every state
     * except 1.
     */
    public int tick;
    /**
     * Tick at which the idle pose of kinds 0 to 2 switches to frame 1; twice this value returns it
     * to frame 0.
     */
    public static int[] heroIdleHolds;
    public static byte[][] barOffsets;
    public static byte[][][] heroHitFrames;
    public static byte[][][] enemyHitFrames;
    /**
     * Same idle hold for kinds 27 to 39, read at index kind - 27.
     */
    public static int[] enemyIdleHolds;
    /**
     * Slots read here: 0 kind, 1 state, 2 and 3 pixel x and y, 4 facing (0 up, 1 right, 2 down, 3
     * left, higher values pick other rows, and 255 in placeAt leaves the unit unplaced), 5 goal
     * column and 6 goal row for the path search.
     */
    public int[] props;
    /**
     * Kinds below 3 get 17 entries and other kinds 15. Shown uses: 0 and 1 current and maximum HP,
     * 2 and 3 current and maximum MP, 4 to 6 the bases of attack, defence and speed, 9 checked
     * against 10 by checkLevelUp, and 11 the level figure fed back into initStats.
     */
    public int[] stats;
    /**
     * Three slots of {effect id, counter}. addEffect sets the counter to -1 and applyEffects adds
     * 1 per call, clearing the id to 0 when it reaches 2, so an effect lasts three calls: -1, 0,
     * 1, 2.
     */
    public int[][] effects;
    /**
     * Next slot addEffect overwrites, cycling 0, 1, 2.
     */
    public int effectSlot;
    /**
     * Last amount from takeDamage, shown as -N above the unit by draw while GameCanvas.state is 8
     * and cleared once the text has risen.
     */
    public int damage;
    /**
     * Direction picked for wandering; values 1 to 4 match tryStep's directions and larger values
     * stand still.
     */
    public int randomDir;
    /**
     * True when load or placeAt wrote the unit's marker into TileMap.objmap.
     */
    public boolean placed = false;
    /**
     * State before the last setState; the walking state in update returns to it after a single
     * move.
     */
    public int prevState;
    /**
     * Pixel target queued by tryStep or setNextStep and consumed by moveTowards.
     */
    public int nextX;
    public int nextY;
    /**
     * Pixels moved per step; load lowers it to 4 or raises it to 7 for some kinds.
     */
    public int step = 5;
    /**
     * Cell scratch values for the path search: start and goal come from update state 3, the probe
     * from findPath, and foundIndex from the last successful contains call.
     */
    public int startRow;
    public int startCol;
    public int probeRow;
    public int probeCol;
    public int foundIndex;
    public int goalRow;
    public int goalCol;

    static {
        Creature.random = new Random();
        screenW = GameCanvas.screenW;
        screenH = GameCanvas.screenH;
        heroIdleHolds = new int[] { 5, 6, 8 };
        barOffsets = new byte[][] { { -5, -18, 17, 4 }, { -13, -28, 26, 4 },
                { -10, -28, 20, 4 }, { -13, -28, 26, 4 }, { -13, -28, 26, 4 },
                { -13, -40, 26, 4 }, { -13, -40, 26, 4 }, { -13, -28, 26, 4 },
                { -13, -42, 26, 4 }, { -13, -40, 26, 4 }, { -13, -40, 26, 4 },
                { -13, -40, 26, 4 }, { -13, -48, 26, 4 } };
        Creature.heroHitFrames = new byte[][][] {
                { new byte[] { 1 }, new byte[] { 1, 1, 8, 4, 6 } },
                { new byte[] { 2 }, new byte[] { 6, 9, 9 } },
                { new byte[] { 2 },  new byte[] { 5, 5, 4, 4, 4, 4 } } };

        enemyHitFrames = new byte[][][] { { new byte[] { 2 }, new byte[] { 6 } },
                { new byte[] { 2 }, new byte[] { 6 } },
                { new byte[] { 2 } },
                { new byte[] { 2 } },
                { new byte[] { 2 } },
                { new byte[] { 2 }, new byte[] { 2 } },
                { new byte[] { 2 } },
                { new byte[] { 2 } },
                { new byte[] { 2 } },
                { new byte[] { 2 }, new byte[] { 2 } },
                { new byte[] { 2 } },
                { new byte[] { 2 } },
                { new byte[] { 2 }, new byte[] { 2 } } };
        
        enemyIdleHolds = new int[] { 4, 8, 16, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5 };
    }

    /**
     * Copies data into a fresh props array so later moves don't write into the caller's array,
     * then puts the unit on the grid, sets its step size and creates empty search lists. data[1]
     * below 224 (the char literal) means the unit is placed: its state becomes 0 and, on mapStyle
     * 0, its marker is written.
     */
    public final void load(int[] data, int mapStyle) {
        this.props = new int[data.length];
        for (int i = 0; i < this.props.length; ++i) {
            this.props[i] = data[i];
        }
        
        if (this.props[0] < 3) {
            this.boots = -1;
            this.armor = -1;
            this.weapon = -1;
        }
        this.frame = 0;
        // Cells are 16 px here regardless of the tile size other methods receive.
        int cellX = this.props[2] / 16;
        int cellY = this.props[3] / 16;
        
        if (data[1] < '\u00e0') {
            this.placed = true;
            if (mapStyle == 0) {
                // A marker of -27 or less, other than -128, points to entry -tile - 27 of
                // GameCanvas.mapCreatures (for example -30 gives 3). That creature is set to state 15
                // before its cell is taken over.
                if (TileMap.objmap[cellY][cellX] <= -27 && TileMap.objmap[cellY][cellX] != -128) {
                    ((Creature) GameCanvas.mapCreatures.elementAt(-(TileMap.objmap[cellY][cellX]) - 27)).setState(15, -1);
                }
                // Marker is -kind - 2 using the kind as loaded, before the remap below; kind 3
                // gives -5 and kind 0 gives -2.
                TileMap.objmap[cellY][cellX] = (byte)(-(props[0]) - 2);
            }
            // Codes 208 to 211 in data[1] swap in kinds 37, 36, 33 and 38 after the marker is
            // written, so the grid still holds the marker of the loaded kind.
            if (data[1] == 208)
                this.props[0] = 37;
            else if (data[1] == 209)
                this.props[0] = 36;
            else if (data[1] == 210)
                this.props[0] = 33;
            else if (data[1] == 211)
                this.props[0] = 38;
            this.props[1] = 0;
        } else {
            // Codes from 224 up stay in props[1] as the state and leave the grid untouched.
            this.placed = false;
        }
        
        // Kinds 0 to 2, 8 and 26 keep 5 px; kinds 6 and 20 get 7; every other kind gets 4.
        if (data[0] > 2 && data[0] != 8 && data[0] != 26)
            this.step = 4;
        if (data[0] == 6) {
            this.step = 7;
        }
        if (data[0] == 20) {
            this.step = 7;
        }

        // Fresh lists on each load, so a reloaded unit starts with no leftover search nodes.
        this.openList = new Vector();
        this.closedList = new Vector();
        this.pathList = new Vector();
    }

    /**
     * Replaces props with only kind and state; the position, facing and goal slots no longer
     * exist, so methods that read props[2] and beyond need load to run first.
     */
    public final void setKind(int kind, int state) {
        this.props = new int[2];
        this.props[0] = kind;
        this.props[1] = state;
    }

    /**
     * params holds column, row, facing, state and marker kind. The old marker is cleared only when
     * it still matches this unit and its cell lies inside the grid's upper bounds; a column of 255
     * keeps the current position, and a facing of 255 leaves the unit unplaced with no new marker.
     */
    public final void placeAt(int[] params) {
        int cellX = this.props[2] / 16;
        int cellY = this.props[3] / 16;
        if (cellY < TileMap.objmap.length && cellX < TileMap.objmap[0].length) {
            if (TileMap.objmap[cellY][cellX] == -this.props[0] - 2)
                TileMap.objmap[cellY][cellX] = -1;
        }
        if (params[0] != 255) {
            // Cell to centre pixel: column 3 gives 3 * 16 + 8 = 56.
            this.props[2] = (params[0] << 4) + 8;
            this.props[3] = (params[1] << 4) + 8;
        }
        this.props[4] = params[2];
        this.props[1] = params[3];
        int newX = this.props[2] / 16;
        int newY = this.props[3] / 16;
        if (this.props[4] != 255) {
            this.placed = true;
            // The new marker uses params[4], not props[0].
            TileMap.objmap[newY][newX] = (byte)(-params[4] - 2);
            return;
        }
        this.placed = false;
    }

    /**
     * Mode 0 is a fresh start and also resets slots 13 to 16 for kinds below 3; checkLevelUp
     * passes 1 to keep them. Those kinds reuse their array, while other kinds get a new one on
     * each call.
     */
    public final void initStats(int level, int mode) {
        if (this.props[0] < 3) {
            if (this.stats == null)
                this.stats = new int[17];
            // Level 10 gives base 20 + 10 + 7 = 37, strength 23 and magic 5, so HP 74, MP 20,
            // attack 23, defence 11 and speed 8.
            int base = level * level / 5 + level + 7;
            int strength = base * 50 / 100 + 5;
            int magic = base * 15 / 100;
            this.stats[0] = this.stats[1] = strength * 3 + 5;
            this.stats[2] = this.stats[3] = magic * 4;
            this.stats[4] = strength;
            this.stats[5] = strength >>> 1;
            this.stats[6] = (magic << 1) - 2;
            this.stats[7] = 80 + level / 6;
            this.stats[8] = 8 + level / 5;
            // Slot 9 returns to 0 on every call, so checkLevelUp discards any excess over the
            // threshold. For level 10, slot 11 holds 1 and slot 10 holds 15 * 1 * 1 = 15.
            this.stats[9] = 0;
            this.stats[11] = level - 9;
            this.stats[10] = 15 * this.stats[11] * this.stats[11];
            this.stats[12] = 0;
            if (mode == 0) {
                this.stats[13] = 0;
                this.stats[15] = 1;
                // Slots 14 and 16 scale with the kind: kind 2 gets 30 and 40.
                this.stats[14] = this.props[0] * 15;
                this.stats[16] = this.props[0] * 20;
                return;
            }
            return;
        }
        this.stats = new int[15];
        // Level 10 gives base 25 + 5 + 5 = 35, strong 14 and magic 3, so HP 42, MP 9, attack 19,
        // defence 7, speed 6, and slot 9 = 25 - 5 - 14 = 6.
        int base = level * level / 4 + level / 2 + 5;
        int strong = base * 40 / 100;
        int magic = base * 10 / 100;
        this.stats[0] = this.stats[1] = strong * 3;
        this.stats[2] = this.stats[3] = magic * 3;
        this.stats[4] = strong + 5;
        this.stats[5] = strong >>> 1;
        this.stats[6] = magic << 1;
        this.stats[7] = 70 + level / 5;
        this.stats[8] = 5 + level / 5;
        this.stats[9] = level * level / 4 - level / 2 - 14;
        this.stats[10] = 80;
        this.stats[11] = level * 10;
        this.stats[12] = 8;
        // Levels 9 to 17 give 0 and levels below 9 give -1; from level 27 on, the cap holds it at
        // 2.
        this.stats[13] = level / 9 - 1;
        if (this.stats[13] > 2)
            this.stats[13] = 2;
        this.stats[14] = 0;
    }

    /**
     * Sets every id and counter to -1 and restarts the slot rotation. addEffect needs effects to
     * exist, so this method, or setState entering state 6, must run first.
     */
    public final void clearEffects() {
        this.effects = new int[3][2];
        this.effectSlot = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 2; ++j) {
                this.effects[i][j] = -1;
            }
        }
    }

    /**
     * A skill already in a slot only has its counter restarted; otherwise it overwrites effectSlot
     * and evicts whatever is there. With slots holding 4, 5 and 6 and effectSlot 0, adding 7
     * replaces 4 and moves effectSlot to 1.
     */
    public final void addEffect(int skillIdx) {
        int i;
        for (i = 0; i < this.effects.length; ++i) {
            if (this.effects[i][0] == skillIdx) {
                this.effects[i][1] = -1;
                break;
            }
        }
        
        // Not active yet: take the next slot in rotation.
        if (i == this.effects.length) {
            this.effects[this.effectSlot][0] = skillIdx;
            this.effects[this.effectSlot][1] = -1;
            ++this.effectSlot;
            if (this.effectSlot > 2)
                this.effectSlot = 0;
        }
    }

    /**
     * One level per call. For kinds below 3, slot 11 holds level - 9, so adding 10 passes level +
     * 1 to initStats (1 becomes 11, which is level 11). initStats then zeroes slot 9 and raises
     * the threshold, here to 15 * 2 * 2 = 60.
     */
    public final void checkLevelUp() {
        if (this.stats[9] >= this.stats[10]) {
            this.stats[11] += 10;
            this.initStats(this.stats[11], 1);
        }
    }

    /**
     * Returns false only when HP is already full; otherwise adds and caps at the maximum, so 70 of
     * 74 healed by 20 ends at 74 and returns true.
     */
    public final boolean healHp(int amount) {
        if (this.stats[0] < this.stats[1]) {
            this.stats[0] += amount;
            if (this.stats[0] <= this.stats[1])
                return true;
            this.stats[0] = this.stats[1];
            return true;
        }
        return false;
    }

    /**
     * Same rule for MP in slots 2 and 3.
     */
    public final boolean healMp(int amount) {
        if (this.stats[2] < this.stats[3]) {
            this.stats[2] += amount;
            if (this.stats[2] <= this.stats[3])
                return true;
            this.stats[2] = this.stats[3];
            return true;
        }
        return false;
    }

    /**
     * Records the amount for the floating text in draw and restarts its rise; HP stops at 0.
     */
    public final void takeDamage(int damage) {
        this.damage = damage;
        this.damageRise = 0;
        this.stats[0] -= damage;
        if (this.stats[0] < 0)
            this.stats[0] = 0;
    }

    /**
     * MP stops at 0, so a cost above the current MP empties it without failing.
     */
    public final void useMp(int mp) {
        this.stats[2] -= mp;
        if (this.stats[2] < 0)
            this.stats[2] = 0;
    }

    // The bonus is the number between '+' and '/' of the item's stat text.
    public final int getAttackStat() {
        // A weapon whose stat text reads label+6/400 adds 6 to slot 4; an empty slot adds 0.
        String bonus = "0";
        if (this.weapon != -1) {
            String text = GameScreen.getItemInfo(this.weapon)[2];
            int i = text.indexOf('+');
            int j = text.indexOf('/');
            bonus = text.substring(i + 1, j);
        }
        return this.stats[4] + Integer.parseInt(bonus);
    }

    /**
     * Same parse as getAttackStat, applied to the armor text and added to slot 5.
     */
    public final int getDefenseStat() {
        String bonus = "0";
        if (this.armor != -1) {
            String text = GameScreen.getItemInfo(this.armor)[2];
            int i = text.indexOf('+');
            int j = text.indexOf('/');
            bonus = text.substring(i + 1, j);
        }
        return this.stats[5] + Integer.parseInt(bonus);
    }

    /**
     * Same parse, applied to the boots text and added to slot 6.
     */
    public final int getSpeedStat() {
        String bonus = "0";
        if (this.boots != -1) {
            String text = GameScreen.getItemInfo(this.boots)[2];
            int i = text.indexOf('+');
            int j = text.indexOf('/');
            bonus = text.substring(i + 1, j);
        }
        return this.stats[6] + Integer.parseInt(bonus);
    }

    // The top byte of the item id selects the equipment slot.
    public final void equip(int item) {
        // 0x01000005 has top byte 1 and goes to armor; top bytes other than 0, 1 and 2 change
        // nothing.
        int slot = item >>> 24;
        if (slot == 0) {
            this.weapon = item;
            return;
        }
        if (slot == 1) {
            this.armor = item;
            return;
        }
        if (slot == 2)
            this.boots = item;
    }

    /**
     * Direction 1 is left, 2 right, 3 up and 4 down. The full step is tried first and shrinks a
     * pixel at a time, so a nearby wall still allows a shorter move; horizontal probes look 5 px
     * past the new x. The first free spot becomes nextX, nextY and state 1. If every size is
     * blocked, the state stays and nextX, nextY keep the last 1 px try.
     */
    private void tryStep(int direction, int tileWidth, int tileHeight) {
        int i = this.step;
        switch (direction) {
        case 1:
            while (i > 0) {
                this.nextX = this.props[2] - i;
                this.nextY = this.props[3];

                if (!this.isBlocked(this.nextX - 5, this.nextY, tileWidth, tileHeight)) {
                    this.setState(1, -1);
                    return;
                }

                --i;
            }

            break;
        case 2:
            while (i > 0) {
                this.nextX = this.props[2] + i;
                this.nextY = this.props[3];

                if (!this.isBlocked(this.nextX + 5, this.nextY, tileWidth, tileHeight)) {
                    this.setState(1, -1);

                    return;
                }

                --i;
            }

            break;
        case 3:
            while (i > 0) {
                this.nextX = this.props[2];
                this.nextY = this.props[3] - i;

                if (!this.isBlocked(this.nextX, this.nextY, tileWidth, tileHeight)) {
                    this.setState(1, -1);

                    return;
                }

                --i;
            }

            break;
        case 4:
            while (i > 0) {
                this.nextX = this.props[2];
                this.nextY = this.props[3] + i;

                if (!this.isBlocked(this.nextX, this.nextY, tileWidth, tileHeight)) {
                    this.setState(1, -1);

                    return;
                }

                --i;
            }

            break;
        default:
        }
    }

    /**
     * Runs one tick for the controlled or a wandering unit and always returns 0. The switch
     * repeats while a pass changes the state, so a step chosen in state 0 is walked in the same
     * call by state 1, which then stops the loop. Input values 1 to 4 mean left, right, up and
     * down, matching tryStep.
     */
    public final int update(int input, int tileW, int tileH) {
        int running = 1;

        while (running != 0) {
            int oldState = this.props[1];

            switch (this.props[1]) {
            case 0:
                // Only the unit whose kind equals GameCanvas.mainRole reads input. A key in a new
                // direction only turns the unit; it steps when the same input arrives while it
                // already faces that way.
                if (GameCanvas.mainRole == this.props[0]) {
                    switch (input) {
                    case 0:
                        // In chapter 0xc the controlled unit steps up even with no key.
                        if (GameCanvas.chapter == 0xc)
                            this.tryStep(3, tileW, tileH);
                        else
                            this.setState(0, -1);

                        break;
                    case 1:
                        if (this.props[4] != 3) {
                            this.props[4] = 3;
                        } else {
                            this.tryStep(1, tileW, tileH);
                        }

                        break;
                    case 2:
                        if (this.props[4] != 1) {
                            this.props[4] = 1;
                        } else {
                            this.tryStep(2, tileW, tileH);
                        }

                        break;
                    case 3:
                        if (this.props[4] != 0) {
                            this.props[4] = 0;
                        } else {
                            this.tryStep(3, tileW, tileH);
                        }

                        break;
                    case 4:
                        if (this.props[4] != 2) {
                            this.props[4] = 2;
                        } else {
                            this.tryStep(4, tileW, tileH);
                        }

                        break;
                    default:
                    }
                } else if (this.props[0] > 2) {
                    // The damage field doubles as the wander timer.
                    if (this.damage == 0) {
                        // randomDir falls in 1 to 16 and only 1 to 4 move, so one pick in four
                        // walks. Each pick is kept for nine calls before damage wraps to 0 and a
                        // new one is drawn.
                        this.randomDir = Creature.random.nextInt() & 15;
                        this.randomDir++;
                        this.damage = 1;
                    } else {
                        ++this.damage;
                        if (this.damage == 9)
                            this.damage = 0;
                    }

                    // Kinds below 24 wander in four directions and kinds above 24 only sideways.
                    // Unit 24 stands, since loadMap marks a visited chapter in its facing.
                    if (this.props[0] < 24) {
                        if (this.randomDir < 5) {
                            if (this.randomDir == 1) {
                                this.props[4] = 3;
                            } else if (this.randomDir == 2) {
                                this.props[4] = 1;
                            } else if (this.randomDir == 3) {
                                this.props[4] = 0;
                            } else if (this.randomDir == 4) {
                                this.props[4] = 2;
                            }

                            this.tryStep(this.randomDir, tileW, tileH);
                        }
                    } else if (this.props[0] > 24) {
                        // In chapter 0x17 these kinds stay still, and break skips the idle reset
                        // below.
                        if (GameCanvas.chapter == 0x17)
                            break;
                        // Only 1 and 2 (left and right) move here, two picks in sixteen.
                        if (this.randomDir < 3) {
                            if (this.randomDir == 1) {
                                this.props[4] = 3;
                            } else if (this.randomDir == 2) {
                                this.props[4] = 1;
                            }

                            this.tryStep(this.randomDir, tileW, tileH);
                        }
                    }
                }

                // Staying idle re-enters state 0 through setState, which zeroes tick and frame on
                // every call.
                if (this.props[1] != 1)
                    this.setState(0, -1);
                break;
            case 1:
                // The walking frame wraps at the length of the facing's row.
                this.frame++;
                if (this.frame == guangMing.animFrames[this.props[0]][this.props[4]].length)
                    this.frame = 0;
                this.moveTowards(this.nextX, this.nextY, tileW, tileH);
                // One move per call: the loop ends here and the state goes back to prevState,
                // whether or not moveTowards could move.
                input = 0;
                running = 0;
                this.props[1] = this.prevState;
                break;
            case 3:
                // The search restarts from the current cell on every call, with a start node that
                // is its own parent at cost 0.
                this.openList.removeAllElements();

                this.closedList.removeAllElements();

                this.pathList.removeAllElements();

                this.startRow = this.props[3] / tileH;

                this.startCol = this.props[2] / tileW;

                this.goalCol = this.props[5];

                this.goalRow = this.props[6];

                PathNode start = new PathNode(this.startRow, this.startCol,
                        this.startRow, this.startCol, 0);

                this.openList.addElement(start);

                if (this.findPath()) {
                    // pathList runs goal first and start last, so size - 2 is the first cell after
                    // the start; with the goal adjacent it holds only goal and start, and index 0
                    // is the goal.
                    PathNode next = (PathNode) this.pathList
                            .elementAt(this.pathList.size() - 2);

                    // setNextStep takes the columns first. Only one move
                    // of step pixels is queued, and the path is rebuilt on every call.
                    this.setNextStep(this.startCol, this.startRow, next.col,
                            next.row);

                    this.setState(1, -1);
                }

                // Standing in the goal cell returns the unit to idle and overrides any step queued
                // above.
                if (this.props[2] / tileW == this.props[5]
                        && this.props[3] / tileH == this.props[6])
                    this.setState(0, -1);
                break;
            default:
                break;
            }
            // The loop continues only while the pass changed the state.
            if (oldState == this.props[1])
                running = 0;
        }

        return 0;
    }

    /**
     * A horizontal difference wins: a vertical step is queued only when the columns match. Equal
     * cells leave nextX and nextY as they were.
     */
    private void setNextStep(int col, int row, int nextCol, int nextRow) {
        if (col != nextCol) {
            if (col > nextCol)
                this.nextX = this.props[2] - this.step;
            else
                this.nextX = this.props[2] + this.step;
            this.nextY = this.props[3];
        } else if (row != nextRow) {
            if (row > nextRow)
                this.nextY = this.props[3] - this.step;
            else
                this.nextY = this.props[3] + this.step;
            this.nextX = this.props[2];
        }
    }

    /**
     * Tick for units that walk on their own. Outside chapter 0xa, and for kinds other than 26,
     * state 0 picks randomDir from 1 to 8 and holds it for nine calls; only 1 to 3 move, so this
     * wandering goes left, right or up. State 1 keeps calling moveTowards across calls until
     * nextX, nextY is reached, then sets state 0 directly, which keeps tick and frame.
     */
    public final void updateNpc(int tileW, int tileH) {
        int running = 1;
        while (running != 0) {
            int oldState = this.props[1];
            switch (this.props[1]) {
            case 0:
                if (this.props[0] != 26 && GameCanvas.chapter != 0xa) {
                    if (this.damage == 0) {
                        this.randomDir = (Creature.random.nextInt() & 7) + 1;
                        this.damage = 1;
                    } else {
                        ++this.damage;
                        if (this.damage == 9)
                            this.damage = 0;
                    }

                    if (this.props[0] == 26)
                        this.tryStep(4, tileW, tileH);

                    if (this.randomDir < 4)
                        this.tryStep(this.randomDir, tileW, tileH);
                }
                break;
            case 1:
                // The frame advances every second tick and cycles 0 to 3.
                this.tick++;
                if (this.tick % 2 == 0)
                    this.frame++;
                
                if (this.frame == 4)
                    this.frame = 0;
                
                if (this.moveTowards(this.nextX, this.nextY, tileW, tileH)) {
                    running = 0;
                    this.props[1] = 0;
                }
                break;
            default:
                break;
            }
            if (oldState == this.props[1])
                running = 0;
        }
    }

    /**
     * The enemySkillTable row is kind - 27. Field 1 is a chance in percent and field 2 a skill id.
     * The first successful roll decides the result: 0 if the hero at partyIndex[activeIndex] already
     * holds that skill in a slot, otherwise 100 + index.
     */
    public final int getSkillCode() {
        // Rows are tried in order. A successful roll whose skill the hero already holds ends the
        // search with 0, without trying later rows.
        for (int i = 0; i < GameCanvas.enemySkillTable[this.props[0] - 27].length; i++) {
            if (chance(Integer.parseInt(GameCanvas.enemySkillTable[this.props[0] - 27][i][1]))) {
                int j;
                for (j = 0; j < GameCanvas.units[GameCanvas.partyIndex[GameCanvas.activeIndex]].effects.length; j++) {
                    if (GameCanvas.units[GameCanvas.partyIndex[GameCanvas.activeIndex]].effects[j][0] == Integer
                            .parseInt(GameCanvas.enemySkillTable[this.props[0] - 27][i][2]))
                        break;
                }

                if (j != 3)
                    return 0;
                return 100 + i;
            }
        }

        return 0;
    }

    /**
     * nextInt() % 100 lies in -99 to 99 and is folded to 0 to 99, so a percent of 0 never succeeds
     * and 100 or more always does.
     */
    public static boolean chance(int percent) {
        int roll = Creature.random.nextInt() % 100;

        if (roll < 0)
            roll = -roll;

        if (roll < percent)
            return true;

        return false;
    }

    /**
     * Returns false without moving when nextX, nextY is blocked. Otherwise lifts the value from
     * the current cell, leaving -1 there, or -128 for kinds 8 and 26, which isBlocked lets those
     * kinds re-enter. It then moves up to step pixels towards the target, writes the lifted value
     * into the new cell and returns true on arrival.
     */
    private boolean moveTowards(int targetX, int targetY, int tileW, int tileH) {
        if (this.isBlocked(this.nextX, this.nextY, tileW, tileH)) {
            return false;
        }
        byte tile = TileMap.objmap[this.props[3] / tileH][this.props[2]
                / tileW];
        if (this.props[0] != 8 && this.props[0] != 26) {
            TileMap.objmap[this.props[3] / tileH][this.props[2] / tileW] = -1;
        } else {
            TileMap.objmap[this.props[3] / tileH][this.props[2] / tileW] = -128;
        }

        // Y is handled before x; tryStep and setNextStep change only one axis, so only one branch
        // applies. If the unit is already at the target, the last branch sets facing 3 and clamps
        // back, so the unit stays put.
        if (this.props[3] < targetY) {
            this.props[4] = 2;
            this.props[3] += this.step;
            // Avoid jumping behind the actual wanted position.
            if (this.props[3] > targetY)
                this.props[3] = targetY;
        } else if (this.props[3] > targetY) {
            this.props[4] = 0;
            this.props[3] -= this.step;
            if (this.props[3] < targetY)
                this.props[3] = targetY;
        } else if (this.props[2] < targetX) {
            this.props[4] = 1;
            this.props[2] += this.step;
            if (this.props[2] > targetX)
                this.props[2] = targetX;
        } else {
            this.props[4] = 3;
            this.props[2] -= this.step;
            if (this.props[2] < targetX)
                this.props[2] = targetX;
        }

        TileMap.objmap[this.props[3] / tileH][this.props[2]
                / tileW] = tile;
        return targetX == this.props[2] && targetY == this.props[3];
    }

    /**
     * Both axis gaps must be under 20 px: gaps of 19 and 0 count as near, gaps of 20 and 0 do not.
     */
    public static boolean isNear(Creature creatureA,
            Creature creatureB) {
        if (Math.abs(creatureA.props[2] - creatureB.props[2]) < 20
                && Math.abs(creatureA.props[3] - creatureB.props[3]) < 20) {
            return true;
        }
        return false;
    }

    /**
     * Above y 11 kind 8 is never blocked and every other kind always is. Within 6 px of the side
     * edges, or past the bottom, everything is blocked.
     */
    private boolean isBlocked(int x, int y, int tileW, int tileH) {
        if (this.props[0] == 8) {
            if (y < 11) {
                return false;
            }
        } else if (y < 11) {
            return true;
        }
        // The right edge stops at width - 6 and the bottom at the last pixel row.
        if (x < 6 || y > TileMap.mapPixelHeight - 1
                || x > TileMap.mapPixelWidth
                        - 6) {
            return true;
        }
        // Cell indices use the tile size passed in; findPath passes 16 and a cell's top-left
        // pixel.
        int row = y / tileH;
        int col = x / tileW;

        // Kinds 8 and 26 may enter only cells marked -128 or cells holding the same value as their
        // own cell.
        if (this.props[0] == 8 || this.props[0] == 26) {
            if (TileMap.objmap[row][col] == -128)
                return false;
            if (TileMap.objmap[row][col] != TileMap.objmap[this.props[3] / tileH][this.props[2] / tileW]) {
                return true;
            }
        } else {
            // Walking into a pushable block (14) shoves it along the key direction.
            if (this.props[0] == 0
                    && TileMap.objmap[row][col] == 14) {
                // keyCode 2 pushes right, 1 left, 4 down and 3 up, and the push needs an empty
                // (-1) cell beyond. Once pushed, the block's old cell is -1, so the check below
                // lets the unit in during the same call.
                if (GameCanvas.keyCode == 2) {
                    if (TileMap.objmap[row][col + 1] == -1) {
                        TileMap.objmap[row][col + 1] = 14;
                        TileMap.objmap[row][col] = -1;
                    }
                } else if (GameCanvas.keyCode == 1) {
                    if (TileMap.objmap[row][col - 1] == -1) {
                        TileMap.objmap[row][col - 1] = 14;
                        TileMap.objmap[row][col] = -1;
                    }
                } else if (GameCanvas.keyCode == 4) {
                    if (TileMap.objmap[row + 1][col] == -1) {
                        TileMap.objmap[row + 1][col] = 14;
                        TileMap.objmap[row][col] = -1;
                    }
                } else if (GameCanvas.keyCode == 3
                        && TileMap.objmap[row - 1][col] == -1) {
                    TileMap.objmap[row - 1][col] = 14;
                    TileMap.objmap[row][col] = -1;
                }
            }

            // The value in the unit's own cell does not block, so its own marker never stops it;
            // kinds 25 and up may also enter cells marked -2, the marker written for kind 0.
            if (this.props[0] < 25) {
                if (TileMap.objmap[row][col] != -1
                        && TileMap.objmap[row][col] != TileMap.objmap[this.props[3] / tileH][this.props[2] / tileW]) {
                    return true;
                }
            } else if (TileMap.objmap[row][col] != -1
                    && TileMap.objmap[row][col] != TileMap.objmap[this.props[3] / tileH][this.props[2] / tileW]
                    && TileMap.objmap[row][col] != -2) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Effect id 1 takes 20% of current HP on each call: 74 HP loses 14 and drops to 60. Every
     * slot's counter advances, and at 2 the id becomes 0. Does nothing while effects is null.
     */
    public final void applyEffects() {
        if (this.effects != null) {
            for (int j = 0; j < this.effects.length; j++) {
                if (this.effects[j][0] == 1) {
                    this.damage = (this.stats[0] * 20) / 100;
                    this.damageRise = 0;
                    this.takeDamage(this.damage);
                }

                this.effects[j][1]++;
                if (this.effects[j][1] == 2) {
                    this.effects[j][0] = 0;
                }

            }

        }
    }

    /**
     * For map states below 5, x and y are the world point drawn at the screen centre: props[2] of
     * 100 with x of 80 draws at 20 + screenW / 2. Battle states 5 and up draw at x and y directly.
     * Each state picks an animation row and moves frame, then the frame is clamped and drawn.
     */
    public final void draw(Graphics graphics, int x, int y) {
        int anim = 0;
        if (this.props[1] < 5) {
            x = this.props[2] - x
                    + Creature.screenW / 2;
            y = this.props[3] - y
                    + Creature.screenH / 2;
        }

        switch (this.props[1]) {
        case 0:
        case 2:
            // Facings 0 to 3 are still poses; a facing of 4 or more plays that row once, then
            // facing returns to 0 and the frame restarts.
            if ((anim = this.props[4]) >= 4) {
                if (this.frame > guangMing.animFrames[this.props[0]][anim].length - 1) {
                    this.frame = (this.props[4] = 0);
                }

                ++this.frame;
            }

            break;
        case 1:
        case 3:
            anim = this.props[4];
            break;
        case 4:
            anim = 4;
            // Row 4 advances on odd ticks; kind 28 holds its first frame for its first eight
            // ticks. At the end, frame, state and row all go to 0 without setState, so prevState
            // keeps its value.
            ++this.tick;
            if (this.props[0] == 28 && this.tick < 9) {
                break;
            }

            if (this.tick % 2 == 1) {
                ++this.frame;
            }

            System.out.println(this.props[0]);
            if (this.frame > guangMing.animFrames[this.props[0]][4].length - 1) {
                this.frame = (this.props[1] = (anim = 0));
            }
            break;
        case 6:
        {
        	int hold;
        	
            // Kinds below 25 use row 4, or loop row 7 with tick as the frame while an effect of id
            // 2 is active.
            if (this.props[0] < 25) {
            	
                anim = 4;
				for (hold = 0; hold < this.effects.length; ++hold) {
                    if (this.effects[hold][0] == 2)
                        break;
                }
				
                if (hold != this.effects.length) {
                    anim = 7;
                    ++this.tick;
                    if (this.tick > guangMing.animFrames[this.props[0]][7].length - 1) {
                        this.tick = 0;
                    }
                    this.frame = this.tick;
                    break;
                }
            }

            // This is a two-frame idle. For hero kind 2 the hold is 8: frame 1 from tick 8, then
            // back to 0 at tick 16. Heroes use heroIdleHolds and others enemyIdleHolds[kind - 27].
            ++this.tick;
            if (this.props[0] < 25) {
                hold = heroIdleHolds[this.props[0]];
            } else {
                hold = enemyIdleHolds[this.props[0] - 27];
            }
            if (this.tick == hold) {
                this.frame = 1;
            }
            if (this.tick == hold << 1) {
                this.frame = (this.tick = 0);
            }
            break;
        }

        case 7:
            // Row comes from GameCanvas.battleTimer and plays once; after its last frame the state
            // goes back to 6.
            anim = GameCanvas.battleTimer;

            ++this.frame;

            if (this.frame > guangMing.animFrames[this.props[0]][anim].length - 1)
                this.setState(6, -1);
            break;
        case 8:
            // Row comes from GameCanvas.battleParam and plays once; kinds below 25 on row 5 jitter
            // 0 to 3 px on each axis.
            anim = GameCanvas.battleParam;
            
            System.out.println("pppppppppp" + anim);

            if (this.props[0] < 25 && anim == 5) {
                x += Creature.random.nextInt() & 3;
                y += Creature.random.nextInt() & 3;
            }
            
            ++this.frame;

            if (this.frame > guangMing.animFrames[this.props[0]][anim].length - 1) {
            	System.out.println("PPPPPPPPPP"+this.props[0]);
                this.setState(6, -1);
            }
            break;
        case 12:
            // Row 6 plays once, then the state goes back to 6.
            anim = 6;

            ++this.frame;

            if (this.frame > guangMing.animFrames[this.props[0]][6].length - 1)
                this.setState(6, -1);
            break;
        case 14:
            // Only kinds below 3 draw in states 14 and 15. setState zeroes frame, so the first
            // draw shows frame 1; on the next, frame 2 passes 1 and switches to state 15, and the
            // clamp below holds the row's last frame. State 15 then shows frame 1.
            if (this.props[0] >= 3)
                return;
            anim = 10;
            ++this.frame;
            if (this.frame > 1) {
                this.props[1] = 15;
            }

            break;
        case 15:
            if (this.props[0] >= 3)
                return;
            anim = 10;
            this.frame = 1;
            break;
        default:
            break;
        }

        // The clamp keeps any counter that overran the row inside it before drawing.
        if (this.frame > guangMing.animFrames[this.props[0]][anim].length - 1) {
            this.frame = guangMing.animFrames[this.props[0]][anim].length - 1;
        }
        guangMing.drawAnimFrame(graphics, GameCanvas.images, x, y, this.props[0], anim, this.frame, guangMing.animFrames);

        // The text rises 2 px per draw from 22 px above the unit; after 11 draws damageRise passes
        // 10 and damage is cleared.
        if (this.damage != 0 && GameCanvas.state == 8) {
            GameScreen.drawText(graphics, "-" + this.damage, x - 5, y - 22 - this.damageRise * 2, 0x1a, 20);
            
            this.damageRise++;
            if (this.damageRise > 10) {
                this.damage = 0;
            }
        }
    }

    /**
     * Records the old state in prevState. Entering state 6 while GameCanvas.battleTimer is 0x1e
     * also empties the effect slots, filled with 0 rather than the -1 clearEffects uses. State 1
     * keeps tick and frame so walking continues across steps; other states restart frame at 0, and
     * state 15 at -1.
     */
    public final void setState(int newState, int param) {
        this.prevState = this.props[1];
        this.props[1] = newState;
        if (newState == 6 && GameCanvas.battleTimer == 0x1e) {
            this.effects = new int[3][2];
            this.effectSlot = 0;
        }

        if (newState != 1) {
            this.tick = 0;
            this.frame = 0;
            if (newState == 15) {
                this.frame = -1;
            }
        }
    }

    public final void setTarget(int x, int y) {
        this.endX = x;
        this.endY = y;
    }

    /**
     * Mode 0 draws the portrait at x = 1 + kind * 55 and bars 28 px wide. hWidth scales HP to 28
     * px, and 28 - hWidth, the share of lost HP, is passed as the tile width: 37 of 74 HP gives
     * hWidth 14 and passes 14, while full HP passes 0. MP follows the same way, and kind 0 adds a
     * third bar from slot 13 out of 100. The clip is reset to the whole screen afterwards.
     */
    public final void drawStatus(Graphics graphics, int mode) {
        if (mode == 0) {
            graphics.drawImage(GameCanvas.iconImages[this.props[0]], 1 + this.props[0] * 55, 150, 0);
            guangMing.drawAnimFrame(graphics, GameCanvas.images, TileMap.W2, TileMap.H2, 41, 0, this.props[0], guangMing.animFrames);
            int hWidth = 28 - ((this.stats[1]
                    - this.stats[0]) * 28 / this.stats[1]);
            guangMing.drawAnimFrame(graphics, GameCanvas.images, TileMap.W2, TileMap.H2, 41, this.props[0] + 1, 0, guangMing.animFrames);
            TileMap.drawTile(graphics,
                    GameCanvas.images[14], 84, 10, 28 - hWidth, 3, TileMap.W2
                            + guangMing.animFrames[41][this.props[0] + 1][0][1] - 14, TileMap.H2 + 52 - 2, 0, 0);
            int mWidth = 28 - ((this.stats[3]
                    - this.stats[2]) * 28 / this.stats[3]);
            guangMing.drawAnimFrame(graphics, GameCanvas.images, TileMap.W2, TileMap.H2, 41, this.props[0] + 1, 1, guangMing.animFrames);
            TileMap.drawTile(graphics,
                    GameCanvas.images[14], 84, 10, 28 - mWidth, 3, TileMap.W2
                            + guangMing.animFrames[41][this.props[0] + 1][1][1] - 14, TileMap.H2 + 64 - 2, 0, 0);
            if (this.props[0] == 0) {
                int fWidth = 28 - ((100 - this.stats[13]) * 28 / 100);
                guangMing.drawAnimFrame(graphics, GameCanvas.images, TileMap.W2, TileMap.H2, 41, this.props[0] + 1, 2, guangMing.animFrames);
                TileMap.drawTile(graphics,
                        GameCanvas.images[14], 84, 10, 28 - fWidth, 3, TileMap.W2
                                + guangMing.animFrames[41][this.props[0] + 1][1][1] - 14, TileMap.H2 + 76 - 2, 0, 0);
            }
            graphics.setClip(0, 0, Creature.screenW, Creature.screenH);
        }
    }

    // Walks the parent links back from the goal node to the start node.
    private void buildPath() {
        int l = 1;
        int i1 = 0;
        int j1 = 0;
        // Starts from the last closed node, the goal findPath just added, and scans closedList
        // from the end for the node at each parent cell, newest first, until the start cell is
        // appended; pathList ends up as goal, then each parent, then start.
        PathNode node = (PathNode) this.closedList
                .elementAt(this.closedList.size() - 1);

        int i = node.parentRow;
        int j = node.parentCol;

        this.pathList.addElement(node);

        while (l != 0) {
            for (int k1 = this.closedList.size() - 1; k1 >= 0; k1--) {
                PathNode node1 = (PathNode) this.closedList
                        .elementAt(k1);

                if (node1.row != i || node1.col != j)
                    continue;

                this.pathList.addElement(node1);

                i = node1.parentRow;
                j = node1.parentCol;

                if (node1.row == this.startRow && node1.col == this.startCol)
                    l = 0;

                break;
            }

        }
    }

    // A* search over the tile grid, limited to 40 expanded nodes.
    private boolean findPath() {
        // Each pass takes the last open node, which has the lowest estimate, moves it to
        // closedList and probes left, right, down and up; kind 26 never adds the cell above.
        // Returns false once the open list is empty or after 40 passes.
        int i = 0;

        while (++i <= 40) {
            int openSize;

            if ((openSize = this.openList.size() - 1) < 0)
                return false;

            PathNode node = (PathNode) this.openList
                    .elementAt(openSize);

            this.openList.removeElement(node);

            this.closedList.addElement(node);

            for (int j = 0; j < 4; j++) {
                if (j == 0) {
                    this.probeRow = node.row;

                    this.probeCol = node.col - 1;
                } else if (j == 1) {
                    this.probeRow = node.row;

                    this.probeCol = node.col + 1;
                } else if (j == 2) {
                    this.probeRow = node.row + 1;

                    this.probeCol = node.col;
                } else if (j == 3 && this.props[0] != 26) {
                    this.probeRow = node.row - 1;

                    this.probeCol = node.col;
                }

                // The goal is accepted before the blocked test, so an occupied goal cell still
                // ends the search.
                if (this.probeRow == this.goalRow
                        && this.probeCol == this.goalCol) {
                    PathNode goal = new PathNode(this.probeRow,
                            this.probeCol, node.row, node.col, node.cost + 1);

                    this.closedList.addElement(goal);

                    this.buildPath();

                    return true;
                }

                // Probes use the cell's top-left pixel and 16 px tiles, compared against this
                // unit's own cell value.
                if (this.contains(this.closedList, this.probeRow, this.probeCol)
                        || this.isBlocked(this.probeCol * 16, this.probeRow * 16, 16, 16))
                    continue;

                // contains left foundIndex at the match, which is read here. A cheaper route
                // rewires the parent and passes the cost on to the nodes below it.
                if (this.contains(this.openList, this.probeRow, this.probeCol)) {
                    PathNode known = (PathNode) this.openList
                            .elementAt(this.foundIndex);

                    if (node.cost + 1 < known.cost) {
                        known.cost = node.cost + 1;

                        known.parentRow = node.row;

                        known.parentCol = node.col;

                        this.updateChildren(known);
                    }
                    continue;
                }

                this.insertOpen(new PathNode(this.probeRow, this.probeCol,
                        node.row, node.col, node.cost + 1));
            }
        }

        return false;
    }

    /**
     * Copies the parent's cost onto each open node whose parent cell is this node, then recurses
     * into that node.
     */
    private void updateChildren(PathNode parent) {
        int i = parent.row;

        int j = parent.col;

        int k = parent.cost;

        for (int l = this.openList.size() - 1; l >= 0; l--) {
            PathNode node = (PathNode) this.openList
                    .elementAt(l);

            if (node.parentRow == i && node.parentCol == j) {
                node.cost = k;

                this.updateChildren(node);
            }
        }
    }

    // Keeps the open list sorted so the best estimate sits at the end.
    private void insertOpen(PathNode newNode) {
        // Scans from the end for the first node with an estimate not below the new one and inserts
        // after it, keeping estimates falling towards the end: [9, 7, 5] plus 7 becomes [9, 7, 7,
        // 5], so among equal estimates the newer node is taken first.
        int i = this.estimate(newNode);

        int j = 0;

        int k = 0;

        int l = this.openList.size() - 1;

        for (; l >= 0; l--) {
            PathNode node = (PathNode) this.openList
                    .elementAt(l);

            if (i <= this.estimate(node))
                break;
        }
        this.openList.insertElementAt(newNode, l + 1);
    }

    /**
     * Cost so far plus Manhattan distance to the goal: cost 2 at row 2, column 3 with the goal at
     * 5, 5 gives 2 + 3 + 2 = 7.
     */
    private int estimate(PathNode node) {
        return Math.abs(node.cost) + Math.abs(node.row - this.goalRow)
                + Math.abs(node.col - this.goalCol);
    }

    /**
     * Scans from the end and stores the match in foundIndex; when nothing matches, foundIndex
     * keeps its previous value.
     */
    private boolean contains(Vector vector, int i, int j) {
        boolean flag = false;
        for (int k = vector.size() - 1; k >= 0; k--) {
            PathNode node = (PathNode) vector
                    .elementAt(k);

            if (node.row != i || node.col != j)
                continue;

            flag = true;

            this.foundIndex = k;

            break;
        }

        return flag;
    }
}
