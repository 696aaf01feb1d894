/*
 * Sets up the game's MIDlet and holds shared drawing data and helpers for its screens. The
 * constructor builds the GameCanvas, makes it the current display and sets the static font and
 * line height that the text code uses. Sprites come from spriteRegions, whose rows name an image
 * index and a source rectangle. Sprite groups and animation frames are flat lists of (region, dx,
 * dy) triples that drawSpriteGroup and drawAnimFrame draw through TileMap.drawTile, centred on a
 * point. drawScrollingText reads the static scroll state (firstLine, scrollOffset, lineOffsets),
 * so callers must fill lineOffsets before any text is drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends MIDlet so the device can run it; the static app field lets other code reach the running
 * instance.
 */
public class guangMing extends MIDlet {
    public static guangMing app;
    public static Font font;
    /**
     * Each row is {image index, source x, source y, width, height} with an optional sixth value;
     * the draw methods pass that sixth value as the last TileMap.drawTile argument, or 0 when a
     * row has only five. The first value indexes the images array given to the draw methods, so
     * that array needs an entry for every index a drawn row names (up to 36 here).
     */
    public static final short[][] spriteRegions =
	{
			{0, 64, 0, 16, 16},//0
			{0, 15, 0, 16, 16},//1
			{0, 80, 0, 16, 16},//2
			{0, 16, 32, 16, 16},//3
			{0, 0, 0, 16, 16},//4
			{0, 0, 16, 16, 16},//5
			{0, 0, 32, 16, 16},//6
			{0, 0, 48, 16, 16},//7
			{0, 16, 48, 16, 16},//8
			{0, 32, 48, 16, 16},//9
			{0, 32, 32, 16, 16},//10
			{0, 32, 16, 16, 16},//11
			{0, 16, 16, 16, 16},//12
			{0, 79, 64, 16, 16},//13
			{0, 79, 80, 16, 16},//14
			{0, 79, 96, 16, 16},//15
			{0, 79, 112, 16, 16},//16
			{0, 64, 80, 16, 16},//17
			{0, 64, 112, 16, 16},//18
			{0, 64, 96, 16, 16},//19
			{0, 48, 64, 16, 16},//20
			{0, 48, 80, 16, 16},//21
			{0, 48, 96, 16, 16},//22
			{0, 48, 112, 16, 16},//23
			{0, 0, 64, 16, 16},//24
			{0, 32, 64, 16, 16},//25
			{0, 32, 112, 16, 16},//26
			{0, 32, 96, 16, 16},//27
			{0, 32, 80, 16, 16},//28
			{0, 16, 80, 16, 16},//29
			{0, 0, 80, 16, 16},//30
			{0, 0, 96, 16, 16},//31
			{0, 0, 112, 16, 16},//32
			{0, 16, 112, 16, 16},//33
			{0, 16, 96, 16, 16},//34
			{0, 48, 16, 16, 16},//35
			{0, 64, 16, 16, 16},//36
			{0, 48, 46, 16, 16},//37
			{0, 80, 16, 16, 16},//38
			{0, 80, 32, 16, 16},//39
			{0, 79, 46, 16, 16},//40
			{0, 64, 48, 16, 16},//41
			{0, 48, 32, 16, 16},//42
			{0, 64, 32, 16, 16},//43
			{0, 0, 128, 16, 16},//44
			{0, 17, 128, 16, 16},//45
			{0, 31, 128, 16, 16},//46
			{0, 0, 159, 16, 16},//47
			{0, 0, 143, 16, 16},//48
			{0, 31, 159, 16, 16},//49
			{0, 31, 143, 16, 16},//50
			{0, 15, 143, 16, 16},//51
			{0, 15, 159, 16, 16},//52
			{0, 64, 64, 16, 16},//53
			{0, 128, 0, 16, 16},//54
			{0, 96, 16, 16, 16},//55
			{0, 96, 0, 16, 16},//56
			{0, 112, 0, 16, 16},//57
			{0, 127, 0, 16, 16},//58
			{0, 127, 16, 16, 16},//59
			{0, 111, 16, 16, 16},//60
			{0, 96, 83, 16, 16},//61
			{0, 112, 83, 16, 16},//62
			{0, 128, 67, 16, 16},//63
			{0, 128, 83, 16, 16},//64
			{1, 70, 0, 16, 16},//65
			{0, 113, 99, 16, 16},//66
			{0, 96, 99, 16, 16},//67
			{0, 129, 99, 16, 16},//68
			{0, 143, 0, 16, 16},//69
			{0, 143, 17, 16, 16},//70
			{0, 160, 17, 16, 16},//71
			{0, 143, 0, 16, 16, 4},//72
			{0, 143, 17, 16, 16,4},//73
			{0, 160, 17, 16, 16,4},//74
			{0, 160, 0, 16, 16},//75
			{0, 144, 34, 16, 16},//76
			{0, 161, 51, 16, 16},//77
			{0, 144, 51, 16, 16},//78
			{0, 161, 34, 16, 16},//79
			{0, 144, 68, 16, 16},//80
			{0, 162, 68, 16, 16},//81
			{0, 145, 85, 16, 16},//82
			{0, 164, 119, 16, 16},//83
			{0, 163, 85, 16, 16},//84
			{0, 145, 102, 16, 16},//85
			{0, 163, 102, 16, 16},//86
			{0, 163, 85, 16, 16, 4},//87
			{0, 145, 102, 16, 16, 4},//88
			{0, 163, 102, 16, 16, 4},//89
			{0, 146, 119, 16, 16},//90
			{0, 146, 119, 16, 16, 5},//91
			{1, 81, 0, 16, 16},//92
			{1, 65, 0, 16, 16},//93
			{1, 0, 16, 16, 16},//94
			{1, 16, 32, 16, 16},//95
			{1, 32, 16, 16, 16},//96

			{1, 49, 16, 16, 16, 5},//97
			{1, 49, 16, 16, 16},//98

			{1, 64, 16, 16, 16},//99
			{1, 80, 16, 16, 16},//100
			{1, 96, 16, 16, 16},//101
			{0, 96, 66, 16, 16},//102
			{0, 112, 66, 16, 16},//103
			{0, 128, 51, 16, 16},//104
			{2, 0, 0, 78, 71},//105
			{2, 79, 0, 79, 96},//106
			{2, 0, 71, 32, 22},//107
			{2, 34, 71, 16, 16},//108
			{2, 50, 71, 16, 12},//109
			{2, 61, 71, 16, 16},//110
			{2, 74, 85, 3, 16},//111
			{2, 34, 85, 3, 16},//112
			{2, 34, 98, 10, 16},//113
			{2, 67, 98, 10, 16},//114
			{3, 0, 0, 35, 10},//115
			{3, 0, 10, 38, 43},//116
			{3, 38, 0, 31, 43},//117
			{3, 0, 53, 38, 24},//118
			{3, 38, 43, 29, 44},//119
			{3, 69, 0, 30, 27},//120
			{3, 69, 27, 22, 16},//121
			{1, 0, 0, 16, 16},//122
			{1, 16, 0, 16, 16},//123
			{1, 32, 0, 16, 16},//124
			{1, 48, 0, 17, 15},//125
			{1, 97, 0, 17, 16},//126
			{1, 113, 0, 13, 16},//127
			{1, 112, 16, 16, 16},//128
			{1, 0, 32, 16, 16},//129
			{1, 32, 32, 16, 16},//130
			{1, 48, 32, 16, 21},//131
			{1, 119, 32, 9, 18},//132
			{1, 16, 48, 12, 19},//133
			{1, 29, 48, 20, 9},//134
			{1, 51, 53, 20, 12},//135
			{1, 64, 32, 27, 16},//136
			{1, 91, 32, 27, 22},//137
			{1, 71, 49, 20, 15},//138
			{1, 29, 58, 22, 9},//139
			{1, 92, 54, 31, 11},//140
			{1, 0, 67, 31, 10},//141

			{0, 164, 135, 16, 21},//142
			{0, 98, 51, 16, 14},//143
			{0, 118, 54, 7, 7},//144
			{0, 96, 33, 47, 17},//145
			{0, 47, 128, 16, 48},//146
			{0, 61, 129, 16, 48},//147
			{0, 74, 129, 16, 47},//148
			{0, 92, 134, 14, 16},//149

			{1, 0, 48, 16, 19},//150
			{21, 0, 75, 21, 34},
			{21, 29, 76, 21, 36},
			{21, 61, 76, 21, 36},
			{21, 2, 39, 17, 33, 4},
			{21, 29, 39, 25, 32, 4},
			{21, 58, 41, 25, 31, 4},
			{21, 1, 0, 20, 34},
			{21, 30, 0, 20, 35},
			{21, 59, 0, 18, 35},
			{21, 2, 37, 17, 35},
			{21, 29, 39, 25, 32},
			{21, 58, 41, 24, 31},
			{15, 0, 16, 46, 30},
			{12, 0, 0, 28, 45},
			{12, 0, 0, 28, 30},
			{12, 0, 30, 28, 15},
			{32, 17, 13, 10, 8},
			{32, 30, 11, 13, 13},
			{12, 5, 0, 23, 29},
			{12, 0, 29, 27, 16},
			{32, 17, 14, 10, 7},
			{17, 0, 3, 31, 7},
			{17, 62, 0, 11, 12},
			{12, 0, 30, 26, 5},
			{12, 0, 34, 27, 11},
			{12, 2, 0, 26, 30},
			{17, 0, 3, 34, 7},
			{12, 2, 22, 23, 8},
			{12, 3, 0, 24, 22},
			{12, 2, 18, 26, 12},
			{12, 2, 0, 25, 18},
			{12, 2, 12, 26, 7},
			{12, 2, 0, 25, 12},
			{12, 2, 0, 25, 7},
			{12, 2, 7, 24, 14},
			{17, 35, 3, 26, 6},
			{17, 76, 0, 10, 12},
			{17, 87, 2, 9, 9},
			{12, 0, 0, 24, 12},
			{12, 1, 12, 27, 18},
			{5, 97, 5, 26, 25},
			{5, 85, 6, 7, 6},
			{5, 80, 7, 3, 4},
			{12, 86, 3, 26, 25},
			{12, 86, 27, 33, 18},
			{12, 86, 3, 26, 28},
			{12, 87, 29, 32, 16},
			{12, 87, 27, 32, 18},
			{12, 119, 18, 42, 27},
			{12, 56, 0, 30, 45},
			{15, 0, 16, 46, 30, 1},
			{15, 270, 3, 44, 43},
			{12, 86, 3, 33, 42},
			{15, 106, 15, 83, 30},
			{15, 189, 15, 81, 31},
			{4, 1, 0, 38, 21},
			{4, 41, 0, 38, 19},
			{4, 0, 24, 21, 22},
			{4, 50, 22, 30, 14},
			{4, 24, 25, 21, 21},
			{4, 50, 39, 30, 14},
			{15, 46, 0, 54, 34},
			{12, 28, 0, 29, 45},
			{4, 81, 0, 10, 54},
			{34, 15, 56, 11, 13},
			{35, 27, 0, 21, 34, 4},
			{35, 0, 0, 23, 34},
			{35, 27, 0, 21, 34},
			{36, 1, 0, 31, 46},
			{36, 1, 0, 31, 30},
			{36, 6, 29, 24, 17},
			{36, 116, 0, 42, 37},
			{36, 33, 0, 38, 45},
			{36, 73, 1, 39, 43},
			{32, 0, 10, 15, 14},
			{32, 30, 11, 12, 13},
			{32, 0, 0, 47, 9},
			{32, 49, 2, 29, 12},
			{32, 0, 0, 47, 9, 4},
			{31, 0, 36, 17, 34, 4},
			{31, 22, 37, 16, 33, 4},
			{31, 43, 37, 18, 34, 4},
			{31, 0, 0, 19, 34},
			{31, 21, 0, 18, 33},
			{31, 42, 0, 19, 33},
			{31, 0, 36, 17, 34},
			{31, 22, 37, 16, 33},
			{31, 43, 37, 18, 34},
			{33, 0, 9, 29, 44},
			{33, 0, 39, 21, 14},
			{33, 0, 9, 29, 32},
			{33, 61, 0, 37, 25},
			{33, 63, 25, 35, 17},
			{33, 29, 1, 32, 52},
			{34, 0, 55, 11, 13},
			{0, 106, 135, 16, 15},
			{0, 124, 135, 16, 9},
			{0, 142, 135, 16, 9},
			{2, 47, 99, 16, 16},
			{22, 2, 0, 18, 27},
			{22, 25, 0, 18, 27},
			{1, 32, 67, 13, 10},
			{1, 49, 66, 20, 11},
			{1, 69, 67, 16, 10},
			{3, 83, 43, 16, 27},
			{0, 141, 159, 19, 17},
			{0, 93, 166, 16, 10},
			{3, 67, 56, 15, 15},
			{3, 68, 81, 15, 7},
			{3, 83, 80, 16, 8},

			{20, 48, 0, 21, 20},
			{19, 0, 3, 29, 44},
			{20, 48, 0, 21, 20, 4},
			{19, 44, 7, 32, 44},
			{0, 120, 152, 20, 24},
			{0, 139, 143, 24, 14},
			{0, 119, 152, 21, 24, 4},
			{0, 139, 143, 24, 14, 4},
			
			{1, 84, 66, 15, 11, 4},
			{1, 100, 70, 20, 7, 4},
			{3, 67, 43, 16, 12},
			{3, 81, 70, 18, 8},
			{3, 0, 77, 17, 11},
			{3, 17, 79, 21, 9},
			{0, 91, 150, 23, 15},
			{18, 22, 1, 18, 36},
			{18, 22, 1, 18, 36, 4},
			{18, 0, 0, 21, 37},
			{0, 163, 160, 16, 16},
			{2, 0, 95, 19, 20},
			{2, 133, 100, 17, 15},
			{2, 115, 96, 17, 19},
			{2, 79, 96, 18, 19},
			{2, 97, 100, 17, 15},
			{0, 96, 116, 18, 18},
			{0, 115, 115, 18, 20},
			{16, 17, 0, 16, 35, 4},
			{16, 0, 0, 16, 35, 4},
			{16, 34, 0, 16, 35},
			{16, 0, 0, 16, 35},
			{22, 0, 30, 22, 28},
			{22, 23, 29, 22, 28},
			{5, 0, 6, 25, 24},
			{5, 2, 6, 23, 17},
			{5, 0, 23, 24, 7},
			{5, 26, 0, 23, 30},
			{5, 26, 5, 23, 25},
			{5, 31, 2, 8, 5},
			{5, 52, 5, 25, 25},
			{4, 94, 0, 26, 50},
			{34, 1, 0, 51, 51},
			{34, 54, 1, 51, 51},
			{34, 114, 0, 57, 60},
			
			{32, 19, 13, 9, 10},
			{32, 79, 3, 21, 13},
			{32, 102, 1, 22, 11},
			{32, 79, 3, 21, 13, 4},
			{5, 80, 0, 12, 4},
			{5, 80, 6, 12, 6},
			{5, 81, 14, 16, 16},
			{19, 4, 3, 21, 28},
			{19, 0, 31, 29, 16},
			{20, 72, 0, 24, 39},
			{19, 83, 0, 32, 42},
			
			{20, 48, 0, 21, 20, 3},
			{20, 48, 0, 21, 20, 2},
			{20, 48, 0, 21, 20, 1},
			
			{20, 0, 0, 19, 19},
			{20, 0, 0, 19, 19, 4},
			{20, 21, 0, 23, 31},
			{28, 2, 0, 28, 42},
			{28, 3, 0, 20, 22},
			{28, 2, 22, 28, 20},
			{28, 30, 1, 32, 41},
			{28, 64, 2, 32, 40},
			{19, 5, 12, 17, 12},
			{23, 11, 1, 13, 14},
			{28, 62, 26, 34, 16},
			{19, 94, 12, 17, 13},
			{19, 49, 18, 17, 12},
		
			{23, 0, 1, 59, 53},
			{23, 0, 1, 59, 35},
			{23, 3, 36, 29, 18},
			{23, 60, 3, 61,53},
			
			{27, 6, 14, 43, 54},
			{27, 10, 51, 39, 17},
			{27, 6, 14, 39, 37},
			{27, 62, 1, 39, 68},
			{27, 108, 13, 82,56},
			
			{26, 0, 0, 30, 32},
			{30, 0, 0, 53, 79},
			{30, 56, 5, 68, 74},
			{30, 126, 13, 65, 66},
			{24, 0, 0, 43, 61},
			{24, 7, 0, 35, 38},
			{24, 0, 38, 43, 23},
			{24, 46, 1, 41, 60},
			{24, 89, 0, 62, 62},
			
			{25, 217, 0, 63, 31},
			{25, 147, 0, 64, 46},
			{25, 60, 0, 86, 62},
			{25, 0, 0, 60, 43},
			{29, 0, 0, 24, 56},
			{29, 29, 23, 7, 27},
			
			{29, 39, 23, 9, 27},
			{29, 39, 23, 9, 28},
			{29, 55, 0, 27, 60},
			
			{29, 84, 2, 28, 57},
			{29, 29, 10, 17, 9},
			{29, 124, 0, 35, 54},
			{29, 163, 7, 33, 43},
			{29, 171, 67, 29, 49},
			
			{29, 0, 61, 70, 93},
			{29, 75, 64, 92, 67},
			{29, 6, 131, 53, 22},
			
			{29, 0, 61, 70, 59},
			{29, 6, 120, 53, 34},
			{29, 6, 131, 53, 23},
			{29, 129, 5, 30, 49, 1},
			{29, 165, 5, 31, 45, 1},
			{29, 171, 67, 29, 49, 1},
		
			{6, 0, 0, 6, 16},
			{9, 0, 0, 6, 16},
			
			{7, 0, 0, 176, 7},
		
			{8, 0, 0, 176, 36},
			
			{14, 84, 10, 28, 3},
			{14, 149, 0, 10, 13},
			{14, 149, 0, 10, 13, 5},
			{14, 139, 6, 10, 7},
			{14, 112, 2, 9, 11},
			{14, 121, 4, 9, 9},
			{14, 130, 4, 9, 9},
			{14, 0, 10, 28, 3},
			{14, 28, 10, 28, 3},
			{14, 56, 10, 28, 3},
			
			{0, 33, 112, 16, 16},
			{0, 33, 128, 16, 16},
			{0, 32, 159, 16, 16},
			{0, 32, 143, 16, 16},
			{0, 127, 51, 16, 16},
			
	};

	/**
	 * Indexed as [group][sprite], each sprite a flat run of (spriteRegions row, dx, dy) triples
	 * for drawSpriteGroup. Every group here holds one sprite, so callers pass spriteID 0. Group 10
	 * stacks four parts: region 115 (35x10) at dx -3, dy -60 lands its top-left at (x-20, y-65)
	 * after centring.
	 */
	public static short[][][] spriteOffsets =
	{
			{{105, -31, -27}},
			{{106, -32, -39}},
			{{107, 0, -4}},
			{{108, 0, 0}},
			{{109, 0, 0}},
			{{110, 0, 0}},
			{{111, 6, 0}},
			{{112, -7, 0}},
			{{113, -3, 0}},
			{{114, 3, 0}},
			{{115, -3, -60, 116, -16, -34, 117, 18, -34, 118, -1, 0}},
			{{119, -2, -14}},
			{{120, 0, -6}},
			{{121, 0, -2}},
			{{122, 0, 0}},
			{{123, 0, 0}},
			{{124, 0, 0}},
			{{125, 0, 0}},
			{{126, 0, 0}},
			{{127, 0, 0}},
			{{128, 0, 0}},
			{{129, 0, 0}},
			{{130, 0, 0}},
			{{131, 0, 0}},
			{{132, 0, 0}},
			{{132, 0, 0, 133, 0, -2}},
			{{134, 1, -8, 135, 1, 3}},
			{{136, 1, -20, 137, 1, -1}},
			{{138, 1, -31, 139, 1, -19, 140, 0, -9, 141, 0, 2}},
			{{142, 0, -8}},
			{{143, 0, -8, 144, 3, 2}},
			{{145, 15, 16}},
			{{146, 0, -16}},
			{{147, 0, -16}},
			{{148, 0, -16}},
			{{149, 0, -1}},
			{{150, 0, -1}},
	};

	/**
	 * Same triple layout as spriteOffsets, with one more level for frame:
	 * [group][anim][frame][triples]; it has no initializer, so it stays null until assigned.
	 */
	public static short[][][][] animFrames;

	/**
	 * The single canvas made in the constructor and shown through display.
	 */
	private GameCanvas screen;
	public Display display;
	
	/**
	 * Index of the top text line drawScrollingText shows; values below zero are skipped rather
	 * than drawn.
	 */
	public static int firstLine;
	/**
	 * Only scrollOffset % lineHeight is used for drawing, as a sub-line pixel shift; whole lines
	 * come from firstLine.
	 */
	public static int scrollOffset;
	/**
	 * Integer character offsets into the text: line n runs from entry n to entry n+1, so n lines
	 * need n+1 entries.
	 */
	public static Vector lineOffsets;
	/**
	 * Pixel step between text lines, set in the constructor to the font height plus 2 pixels of
	 * spacing.
	 */
	public static int lineHeight;
	
	/**
	 * All setup happens in the constructor, so starting and pausing need no work.
	 */
	public final void startApp() {}
	public final void pauseApp() {}
	
	/**
	 * Signals the platform first, then clears the static reference so app no longer points at a
	 * destroyed MIDlet.
	 */
	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
		app = null;
	}
	/**
	 * GameCanvas is built before app, font and lineHeight are assigned, so its constructor runs
	 * while those statics still hold their earlier values.
	 */
	public guangMing() 
	{
		this.screen = new GameCanvas();
		app = this;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight() + 2;
		display = Display.getDisplay(this);
		display.setCurrent(this.screen);
	}

	/**
	 * Draws one entry of groupArray by taking its shorts three at a time; leftover shorts past the
	 * last full triple are ignored by the integer division. Each part is placed with its centre at
	 * (x+dx, y+dy), because half the region's width and height, rounded down, is subtracted.
	 */
	public static void drawSpriteGroup(Graphics g, Image[] images, int x, int y, int spriteGroup, int spriteID, short[][][] groupArray) 
	{
		// draw every part of the sprite group centred around (x,y)
		int numKeyFrames = groupArray[spriteGroup][spriteID].length / 3;
		for (int keyFrame = 0; keyFrame < numKeyFrames; keyFrame++) 
		{
			// All region data is looked up again from spriteRegions by the triple's first value;
			// the ninth argument is always 0.
			TileMap.drawTile(
			g,
				images[spriteRegions[groupArray[spriteGroup][spriteID][keyFrame*3]][0]], 
				spriteRegions[groupArray[spriteGroup][spriteID][keyFrame*3]][1], 
				spriteRegions[groupArray[spriteGroup][spriteID][keyFrame*3]][2], 
				spriteRegions[groupArray[spriteGroup][spriteID][keyFrame*3]][3], 
				spriteRegions[groupArray[spriteGroup][spriteID][keyFrame*3]][4], 
					x + groupArray[spriteGroup][spriteID][keyFrame*3+1] - spriteRegions[groupArray[spriteGroup][spriteID][keyFrame*3]][3] / 2, 
					y + groupArray[spriteGroup][spriteID][keyFrame*3+2] - spriteRegions[groupArray[spriteGroup][spriteID][keyFrame*3]][4] / 2, 
				0, 
				spriteRegions[groupArray[spriteGroup][spriteID][keyFrame*3]].length == 6 ? spriteRegions[groupArray[spriteGroup][spriteID][keyFrame*3]][5] : 0
			);
		}
	}
	
	/**
	 * Fills numPoints vertices as overlapping triangles (i, i+1, i+2), swapping the start point in
	 * for the missing vertex on the last one. For 4 points that gives (p0,p1,p2), (p1,p2,p3) and
	 * (p2,p3,p0). Both arrays need numPoints entries from their offsets; fewer than 2 points draws
	 * nothing.
	 */
	private static void fillTriangleStrip(Graphics g, int[] x, int xOff, int[] y, int yOff, int numPoints, int colour) 
	{
		// Saved before the offsets start moving, because the final triangle must reuse the first
		// vertex.
		int startX = x[xOff];
		int startY = y[yOff];

		g.setColor(colour);
		for (int i = 0; i < numPoints - 1; i++) 
		{
			if (i == numPoints - 2) 
			{ // on the final triangle, use the start point to close the shape
				g.fillTriangle(x[xOff], y[yOff], x[xOff + 1], y[yOff + 1], startX, startY);
			} 
			else 
			{
				g.fillTriangle(x[xOff], y[yOff], x[xOff + 1], y[yOff + 1], x[xOff + 2], y[yOff + 2]);
			}
			// Both offsets advance by one, so each next triangle shares two vertices with the one
			// before.
			xOff++;
			yOff++;
		}
	}

	/**
	 * Corners are inclusive pixel positions: width 10 and height 4 at (0,0) give corners at x 0
	 * and 9 and y 0 and 3, filled as three triangles by fillTriangleStrip.
	 */
	public static void fillRectangle(Graphics g, int x, int y, int width, int height, int colour) 
	{
		// fill a simple rectangle
		fillTriangleStrip(g, new int[]{x, x + width - 1, x + width - 1, x}, 0, new int[]{y, y, y + height - 1, y
				+ height - 1
				}, 0, 4, colour);
	}
	
	/**
	 * Works like drawSpriteGroup but takes its triples from one frame of an animation; a frame
	 * with fewer than three shorts returns without drawing.
	 */
	public static void drawAnimFrame(Graphics g, Image[] images, int x, int y, int animGroup, int animID, int frame, short[][][][] animGroupArray) 
	{
		int numKeyFrames = animGroupArray[animGroup][animID][frame].length / 3;
		if (numKeyFrames == 0) return;
		// draw every part of the frame centred around (x,y)
		for (int keyFrame = 0; keyFrame < numKeyFrames; keyFrame++) 
		{
			// The triple is read as region, dx, dy, and the part is centred on (x+dx, y+dy) by
			// subtracting half the region's size.
			short dx = animGroupArray[animGroup][animID][frame][keyFrame*3+1];
			short dy = animGroupArray[animGroup][animID][frame][keyFrame*3+2];
			short region = animGroupArray[animGroup][animID][frame][keyFrame*3];
			
			TileMap.drawTile(
			g,
			images[spriteRegions[region][0]], 
			spriteRegions[region][1], 
			spriteRegions[region][2], 
			spriteRegions[region][3], 
			spriteRegions[region][4], 
			x + dx - spriteRegions[animGroupArray[animGroup][animID][frame][keyFrame*3]][3] / 2, 
			y + dy - spriteRegions[animGroupArray[animGroup][animID][frame][keyFrame*3]][4] / 2, 
			0, 
			spriteRegions[region].length == 6 ? spriteRegions[region][5] : 0
			);
		}
	}
	
	/**
	 * Type 2 fills light blue and returns with no border. Type 0 fills white and then draws the
	 * whole dialogImage. Type 1 fills white and draws four pieces of dialogImage. Any other type
	 * gets the white fill only.
	 */
	public static void drawPanel(Graphics g, int x, int y, int width, int height, int type) {
		if(type == 2)
		{
			g.setColor(0x8FB1F5);
		}
		else
		{
			g.setColor(0xffffff);
		}
		// The fill starts one pixel in from (x, y) and is 4 pixels wider than width, whatever the
		// type.
		g.fillRect(x + 1, y + 1, width  + 4, height);
		if (type != 0) 
		{
			if (type == 1)
			{
				// Type 1 builds a frame from dialogImage: a 19x49 left piece at x-4, two 70x3
				// strips at y and y+44, and the right piece copied from source x 119 and placed 89
				// pixels further right.
				TileMap.drawTile(g,GameCanvas.dialogImage, 0, 0, 19, 49, x-4, y-1, 0, 0);
				TileMap.drawTile(g,GameCanvas.dialogImage, 19, 1, 70, 3, x-4+19, y, 0, 0);
				TileMap.drawTile(g,GameCanvas.dialogImage, 19, 1, 70, 3, x-4+19, y+44, 0, 0);
				TileMap.drawTile(g,GameCanvas.dialogImage, 119, 0, 19, 49, x-4+89, y-1, 0, 0);
			}
			return;
		}
		// The panel image's top-left corner sits at (x-2, y-2).
		g.drawImage(GameCanvas.dialogImage, x - 2, y - 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the visible lines of s from lineOffsets, starting at firstLine, in white with the
	 * shared font; only panel index 0 also gets a scroll bar.
	 */
	public static void drawScrollingText(Graphics g, String s, int x, int y, int width, int viewportHeight, int panelIndex) 
	{
		int originalX = x;
		int originalY = y;
		g.setColor(0xffffff);
		g.setFont(font);
		
		// Whole lines that fit; for example a viewport of 70 with lineHeight 14 shows 5 lines.
		int numLinesToDisplay = viewportHeight / lineHeight;
		// The part of scrollOffset that falls within one line shifts all text up: scrollOffset 20
		// with lineHeight 14 moves it up 6 pixels.
		int pixelsToScroll = scrollOffset % lineHeight;
		y = originalY - pixelsToScroll;
		String line = "";
		
		// This bound is exclusive, so numLinesToDisplay lines are tried starting at firstLine.
		int lastLine = firstLine + numLinesToDisplay;
		for (int lineNum = firstLine; lineNum < lastLine; lineNum++)
		{
			if(lineNum < 0)
			{
				continue;
			}
			// Stops once lineOffsets has no end offset for this line, which is why the last entry
			// only closes the line before it.
			if(lineNum + 1 > lineOffsets.size() -1)
			{
				break;
			}
			// Each line is bounded by this entry and the next; both are stored as Integer objects
			// in the Vector.
			int startIndex = ((Integer)lineOffsets.elementAt(lineNum)).intValue();
			int endIndex = ((Integer)lineOffsets.elementAt(lineNum + 1)).intValue();
			int slash;
			// a '/' inside the line cuts it short
			if( ((slash =s.indexOf( '/', startIndex)) > 0)  && (slash<endIndex) )
			{
				// Only a '/' found after index 0 and before the line's end cuts the line; the text
				// from the slash to the line's end is not drawn.
				line = s.substring(startIndex, s.indexOf('/', startIndex));
			}
			else
			{
				line = s.substring(startIndex, endIndex);
			}
			// Line rows are counted from firstLine, so the first visible line sits at the shifted
			// y; anchor 0 is treated by MIDP as TOP|LEFT.
			g.drawString(line, x, y + (lineNum - firstLine) * lineHeight, 0);
		}
		// The scroll bar gets scrollOffset, a box two pixels above the text that is 5 wider and 13
		// shorter than the viewport, the line count less 10, the fixed value 10 and lineHeight.
		if (panelIndex == 0) {
			GameScreen.drawScrollBar(g, scrollOffset, 
					originalX, 
					originalY-2, 
					width + 5, 
					viewportHeight - 13, 
					lineOffsets.size() - 10,
					10,
					lineHeight);
		}
	}
}
