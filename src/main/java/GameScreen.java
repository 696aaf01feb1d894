import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// 玩家界面
public final class GameScreen {
	public byte aniFrame = 0;
	public byte screenState;
	public static Font font;
	public static Image pointerImage = null;
	public static Image cursorImage = null;
	public Image mapImage = null;
	public Image cityImage = null;
	public int bonus = 0;
	public int itemType = 0;
	public int fontHeight;
	public int textWidth;
	public Creature curRole;
	public byte roleIndex;
	public static byte[][] saveData = new byte[2][];
	public String[][] itemNames = new String[5][];
	public int[][] itemIds = new int[5][];
	public int[] shopItemIds;
	public String[] shopItemNames;
	// 商店物品编码
	public int[][][] shopItemEncodings = new int[2][3][];
	public String[][][] shopItemLabels = new String[2][3][];
	// 选中的武器不能被当前人物装备
	public boolean equipBlocked = false;
	public String[][] skillList = { { "" }, { "" }, { "" } };
	public String[][] skillDescs = { { "" }, { "" }, { "" } };
	public byte[] roleIndexes;

	public static final byte[][] slotOffsets = { { 56, 92 }, { 41, 103 }, { 54, 60 }, { 27, 52 }, { 64, 29 }, { 71, 59 }, { 100, 58 }, { 112, 15 } };
	public static final byte[] slotIndexes = { 27, 24, 56, 17, 99, 104, 113, 99 };
	public static final String[] locationDescs = {
			"特兰镇：帝国远东地区的一个平静的小镇，以盛产宝石而闻名。",
			"摩罗村：帝国远东地区的一个人类小村庄，靠近莱比河南部港口。",
			"港口：通往帝国远东地区的港口。",
			"帝都： 帝国首都，帝国的经济政治文化中心，大陆上最繁华的城市。",
			"伦特要塞：古奇山脉中的第一要塞。也是由人类世界通往魔族世界的必经之路。",
			"迷雾森林：古奇山脉中的一片古老的森林，传说进入森林的人都不能活着出来。",
			"暴风沙漠：大陆上最干旱的地方，没有任何生命。",
			"魔都：魔族首都，大魔皇的居住地，被认为是大陆上最神秘也最可怕的地方。" };
	public static final String[] locationNames = {
			"","特兰镇","野外",
			"兰斯家","酒店",
			"巴亚家","药店",
			"武器店","镇长家",
			"杰逊洞穴","摩罗村",
			"港口","自然之河",
			"帝都","民宅",
			"酒店","地下一层",
			"地下二层","密室",
			"城南","迷雾森林",
			"迷雾森林","暴风沙漠",
			"魔都","魔都",
			"魔都","魔都",
			"魔都","药店",
			"武器店"
			};
	public static final String[] menuItems = { "装备", "物品", "技能", "地图", "记忆", "退出" };
	public static final String[] equipTypes = { "武器", "盔甲", "鞋子" };
	public static final String[] itemKinds = { "普通物品", "特殊物品" };
	public static final String[] shopActions = { "购买", "出售" };
	public static final String[] statNames = { "等级", "经验" };
	public static final String[] attrNames = { "血", "气", "魂" };
	public static final String[] combatStats = { "攻", "防", "速" };
	public static final String[] equipLabels = { "武器：", "盔甲：", "鞋子：" };
	public static final String[] combatStatLabels = { "攻击", "防御", "速度" };
	public static final String[] changeSigns = { "升", "", "降" };
	public static final String[] recordNames = { "记录一", "记录二" };
	public static final String[] messages = { "没有足够的钱", "确定购买？", "没有东西可以出售", "确定出售？" };
	public static final String[] statusHeaders = { "名称", "价格", "现有" };
	public int[] displayValues = new int[6];
	public String infoText = "";
	public String secondaryText = "";
	public byte maxSlotIndex = 7;
	public byte optionCount;
	public byte itemCount;
	public int menuCursor = 0;
	public int roleCursor = 0;
	public int equipRoleCursor = 0;
	public int tabCursor = 0;
	public int[] tabItemCursors = { 0, 0, 0 };
	public int upgradeRoleCursor = 0;
	public int subTabCursor = 0;
	public int[] subTabItemCursors = { 0, 0 };
	public int skillRoleCursor = 0;
	public int[] skillItemCursors = { 0, 0, 0 };
	public int mapCursor = 0;
	public int saveSlot = 0;
	public boolean canWrite = true;
	public boolean[] slotHasData = { false, false };
	public String locationText = null;
	public int slideOffset = 0;
	public int frameCounter = 0;
	public int shopTab = 0;
	public int[] shopItemCursors = { 0, 0 };
	public static int[] listScrollOffsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static int[] listLastIndex = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static int gold = 4000;
	public int mapRegion = 0;
	public int mapIndex = 0;
	public boolean scrollActive = false;
	public static int scrollX = 0;
	public boolean sellBlocked = false;
	public boolean cannotAfford = false;

	// 初始化函数
	public GameScreen() {

		screenState = screenState;
		font = Font.getFont('\u0000', '\u0000', '\b');
		fontHeight = font.getHeight();
		textWidth = font.stringWidth("我");
		initShopItems();
		try {
			cursorImage = Image.createImage("/cursor.png");
		} catch (IOException ioException) {
		}
	}

	// 加载图形资源
	public final void loadImages() {
		try {
			pointerImage = Image.createImage("/pointer.png");
			cityImage = Image.createImage("/city.png");
		} catch (IOException ioException) {
			System.out.println("GameUI load resource :" + ioException.toString());
		}
	}

	// 释放图形资源
	public final void unloadImages() {
		pointerImage = null;
		cityImage = null;
	}

	// 设置界面状态
	public final void setState(byte state, int param) {
		screenState = state;
		switch (screenState) {
		case 4:
			canWrite = false;
			saveSlot = 0;
			reloadData();
			break;
		case 10:
			canWrite = true;
			break;
		case 12:
			canWrite = true;
			mapRegion = param / 16;
			mapIndex = param % 16;
			listScrollOffsets[8] = 0;
			listLastIndex[8] = 0;
			shopTab = 0;
			shopItemCursors[shopTab] = 0;
			refreshShopNames();
			break;
		default:
			break;
		}

		if (screenState != 4) {
			refreshRoles();
			rebuildInventory();
		}
	}

	// 刷新成员装备栏
	private void refreshRoles() {
		Vector roles = new Vector();
		for (int i = 0; i < 3; i++) {
			if (GameCanvas.units[i] != null && GameCanvas.units[i].stats[15] == 1) {
				roles.addElement(String.valueOf(i));
			}
		}

		roleIndexes = new byte[roles.size()];
		for (int i = 0; i < roleIndexes.length; i++) {
			roleIndexes[i] = (byte) Integer.parseInt((String) roles.elementAt(i));
		}

		if (roleCursor > roleIndexes.length - 1) {
			roleCursor = 0;
		}

		roleIndex = roleIndexes[roleCursor];
		curRole = GameCanvas.units[roleIndex];
	}

	// 重载数据
	public final void reloadData() {
		if (canWrite) {
			refreshRoles();
			refreshShopNames();
			rebuildInventory();
			System.currentTimeMillis();
		}

		if (!canWrite || screenState == 10) {
			loadGame();
			slotHasData[0] = saveData[0].length != 1;
			slotHasData[1] = saveData[1].length != 1;
		}
	}

	// 处理按键事件
	public final int handleKey(int state) {
		switch (screenState) {
		case 0:
			optionCount = 3;
			if (itemNames[tabCursor].length != 0) {
				itemCount = (byte) itemNames[tabCursor].length;
			} else {
				itemCount = 0;

				// 物品选择显示
				tabItemCursors[0] = 0;
				tabItemCursors[1] = 0;
				tabItemCursors[2] = 0;
			}

			switch (state) {
			case 1:
				// 向左移动 左边界复原向右移动
				tabCursor = --tabCursor < 0 ? optionCount - 1 : tabCursor;
				scrollActive = true;
				System.out.println("Left  pressed " + tabCursor);
				break;
			case 2:
				// 向右移动 右边界复原向左移动
				tabCursor = ++tabCursor > optionCount - 1 ? 0 : tabCursor;
				scrollActive = true;
				System.out.println("right  pressed " + tabCursor);
				break;
			case 3:
				// 选择上一个物品
				if (itemCount != 0) {
					tabItemCursors[tabCursor] = --tabItemCursors[tabCursor] < 0 ? itemCount - 1 : tabItemCursors[tabCursor];
					scrollActive = true;
				}
				break;
			case 4:
				// 选择下一个物品
				if (itemCount != 0) {
					tabItemCursors[tabCursor] = ++tabItemCursors[tabCursor] > itemCount - 1 ? 0 : tabItemCursors[tabCursor];
					scrollActive = true;
				}
				break;
			case 5:
				// 进入选择装备人物界面
				screenState = 7;
				break;
			case 6:
				System.out.println("this is map nulllllllllllllllllllll");
				// 装备栏返回人物菜单
				screenState = 10;
				break;
			default:
				break;
			}
			break;

		case 1:
			optionCount = 2;
			if (itemNames[subTabCursor + 3].length != 0) {
				itemCount = (byte) itemNames[subTabCursor + 3].length;
			} else {
				itemCount = 0;
				subTabItemCursors[0] = 0;
				subTabItemCursors[1] = 0;
			}

			switch (state) {
			case 1:
				// 物品界面向左移动 左边界复原向右移动
				subTabCursor = --subTabCursor < 0 ? optionCount - 1 : subTabCursor;
				scrollActive = true;
				break;
			case 2:
				// 物品界面向右移动 右边界复原向左移动
				subTabCursor = ++subTabCursor > optionCount - 1 ? 0 : subTabCursor;
				scrollActive = true;
				break;
			case 3:
				// 选择上一个物品
				if (itemCount != 0) {
					subTabItemCursors[subTabCursor] = --subTabItemCursors[subTabCursor] < 0 ? itemCount - 1 : subTabItemCursors[subTabCursor];
					scrollActive = true;
				}
				break;
			case 4:
				// 选择下一个物品
				if (itemCount != 0) {
					subTabItemCursors[subTabCursor] = ++subTabItemCursors[subTabCursor] > itemCount - 1 ? 0 : subTabItemCursors[subTabCursor];
					scrollActive = true;
				}
				break;
			case 5:
				// 进入选择使用物品人物界面
				if (subTabCursor == 0) {
					screenState = 8;
				}
				break;
			case 6:
				// 进入人物菜单
				screenState = 10;
				break;
			default:
				break;
			}
			break;

		case 2:
			optionCount = (byte) roleIndexes.length;

			itemCount = (byte) skillList[skillRoleCursor].length;

			switch (state) {
			case 1:
				// 技能界面向左移动 左边界复原向右移动
				skillRoleCursor = --skillRoleCursor < 0 ? optionCount - 1 : skillRoleCursor;
				roleIndex = roleIndexes[skillRoleCursor];
				break;
			case 2:
				// 技能界面向右移动 右边界复原向左移动
				skillRoleCursor = ++skillRoleCursor > optionCount - 1 ? 0 : skillRoleCursor;
				roleIndex = roleIndexes[skillRoleCursor];
				break;
			case 3:
				// 上一个技能
				if (itemCount != 0) {
					skillItemCursors[skillRoleCursor] = --skillItemCursors[skillRoleCursor] < 0 ? itemCount - 1 : skillItemCursors[skillRoleCursor];
					scrollActive = true;
				}
				break;
			case 4:
				// 下一个技能
				skillItemCursors[skillRoleCursor] = ++skillItemCursors[skillRoleCursor] > itemCount - 1 ? 0 : skillItemCursors[skillRoleCursor];
				scrollActive = true;
				break;
			case 6:
				// 进入人物菜单
				screenState = 10;
				break;
			default:
				break;
			}
			break;

		case 3:
			optionCount = (byte) (maxSlotIndex + 1); // 可选的地图数量
			switch (state) {
			case 1:
				// 上一个地区 (跳过未开放的地区)
				do {
					mapCursor = --mapCursor < 0 ? optionCount - 1 : mapCursor;
				} while (GameCanvas.scriptFlags[slotIndexes[mapCursor]] == 0);
				break;
			case 2:
				// 下一个地区 (跳过未开放的地区)
				do {
					mapCursor = ++mapCursor > optionCount - 1 ? 0 : mapCursor;
				} while (GameCanvas.scriptFlags[slotIndexes[mapCursor]] == 0);
				break;
			case 5:
				// 选择城市 显示城市信息
				scrollActive = true;
				locationText = locationDescs[mapCursor];
				break;
			case 6:
				// 返回人物菜单
				mapImage = null;
				screenState = 10;
				break;
			default:
				break;
			}
			break;
		case 4:
			itemCount = 2;

			switch (state) {
			case 3:
				// 上一条记录
				saveSlot = --saveSlot < 0 ? itemCount - 1 : saveSlot;
				break;
			case 4:
				// 下一条记录
				saveSlot = ++saveSlot > itemCount - 1 ? 0 : saveSlot;
				break;
			case 5:
				// 存档或读档
				if (canWrite) {
					screenState = 11;
				} else {
					if (slotHasData[saveSlot]) {
						GameCanvas.instance.loadSave(saveData[saveSlot]);
						GameCanvas.instance.setState(2);
					}else {
						screenState = 11;
					}
				}
				break;
			case 6:
				if (canWrite) {
					screenState = 10;
				} else {
					return 1;
				}
				break;
			default:
				break;
			}
			break;

		case 5:
			switch (state) {
			// 退出游戏界面选择
			case 5:
				return 2;
			case 6:
				screenState = 10;// 取消
				break;
			default:
				break;
			}
			break;

		case 7:
			// 选择要装备的人物
			if (equipBlocked) {
				if (state == 6) {
					equipBlocked = false;
					screenState = 0;
				}
				break;
			}
			optionCount = (byte) roleIndexes.length;

			switch (state) {
			case 1:
				equipRoleCursor = --equipRoleCursor < 0 ? optionCount - 1 : equipRoleCursor;
				roleIndex = roleIndexes[equipRoleCursor];
				break;
			case 2:
				equipRoleCursor = ++equipRoleCursor > optionCount - 1 ? 0 : equipRoleCursor;
				roleIndex = roleIndexes[equipRoleCursor];
				break;
			case 5:
				if (itemNames[tabCursor].length != 0) {
					if (tabCursor == 0) {
						// 武器只能由对应职业的人物装备
						if ((itemIds[tabCursor][tabItemCursors[tabCursor]] >> 8 & 0xff) / 2 != curRole.props[0]) {
							equipBlocked = true;
							break;
						}
						addItem(curRole.weapon);
						consumeItem(itemIds[tabCursor][tabItemCursors[tabCursor]]);
						curRole.equip(itemIds[tabCursor][tabItemCursors[tabCursor]]);
						reloadData();
					} else if (tabCursor == 1) {
						addItem(curRole.armor);
						consumeItem(itemIds[tabCursor][tabItemCursors[tabCursor]]);
						curRole.equip(itemIds[tabCursor][tabItemCursors[tabCursor]]);
						reloadData();
					} else if (tabCursor == 2) {
						addItem(curRole.boots);
						consumeItem(itemIds[tabCursor][tabItemCursors[tabCursor]]);
						curRole.equip(itemIds[tabCursor][tabItemCursors[tabCursor]]);
						reloadData();
					}
				}
				screenState = 0;
				break;
			case 6:
				screenState = 0;
				break;
			default:
				break;
			}
			break;

		case 8:
			// 选择使用物品的人物
			optionCount = (byte) roleIndexes.length;

			switch (state) {
			case 1:
				upgradeRoleCursor = --upgradeRoleCursor < 0 ? optionCount - 1 : upgradeRoleCursor;
				roleIndex = roleIndexes[upgradeRoleCursor];
				break;
			case 2:
				upgradeRoleCursor = ++upgradeRoleCursor > optionCount - 1 ? 0 : upgradeRoleCursor;
				roleIndex = roleIndexes[upgradeRoleCursor];
				break;
			case 5:
				if (itemNames[subTabCursor + 3].length != 0 && subTabCursor == 0) {
					boolean used = false;
					if (itemType == 3) {
						used = curRole.healHp(bonus);
					}
					if (itemType == 4) {
						used = curRole.healMp(bonus);
					}
					if (used) {
						consumeItem(itemIds[subTabCursor + 3][subTabItemCursors[subTabCursor]]);
						reloadData();
					}
				}
				screenState = 1;
				break;
			case 6:
				screenState = 1;
				break;
			default:
				break;
			}
			break;

		case 10:
			// 人物主菜单
			optionCount = (byte) roleIndexes.length;

			itemCount = 6;

			switch (state) {
			case 1:
				// 上一个人物
				roleCursor = --roleCursor < 0 ? optionCount - 1 : roleCursor;
				roleIndex = roleIndexes[roleCursor];
				break;
			case 2:
				// 下一个人物
				roleCursor = ++roleCursor > optionCount - 1 ? 0 : roleCursor;
				roleIndex = roleIndexes[roleCursor];
				break;
			case 3:
				// 上一个菜单项
				menuCursor = --menuCursor < 0 ? itemCount - 1 : menuCursor;
				break;
			case 4:
				// 下一个菜单项
				menuCursor = ++menuCursor > itemCount - 1 ? 0 : menuCursor;
				break;
			case 5:
				// 选择菜单项
				screenState = (byte) menuCursor;
				if (menuCursor == 3) {
					try {
						mapImage = Image.createImage("/map.png");
					} catch (IOException iOException) {
						;
					}
					locationText = locationDescs[mapCursor];
				}
				scrollActive = true;
				break;
			case 6:
				// 退出人物菜单
				return 1;
			default:
				break;
			}
			break;
		case 11:
			switch (state) {
			case 5:
				// 确定存档
				screenState = 4;
				if (canWrite) {
					saveGame(saveSlot);
					slotHasData[saveSlot] = true;
				}
				break;
			case 6:
				screenState = 4;
				break;
			default:
				break;
			}
			break;
		case 12:
			optionCount = 2;

			if (shopTab != 1) {
				itemCount = 0;
				if (mapRegion == 0) {
					for (int slot = 0; slot <= 2; ++slot) {
						itemCount += Creature.itemTable[slot][mapIndex].length;
					}
				} else {
					for (int slot = 3; slot <= 6; ++slot) {
						itemCount += Creature.itemTable[slot][mapIndex].length;
					}
				}

			} else {
				itemCount = (byte) Creature.pool.size();
			}

			switch (state) {
			case 1:
				// 商店界面向左移动 左边界复原向右移动
				shopTab = --shopTab < 0 ? optionCount - 1 : shopTab;
				scrollActive = true;
				break;
			case 2:
				// 商店界面向右移动 右边界复原向左移动
				shopTab = ++shopTab > optionCount - 1 ? 0 : shopTab;
				scrollActive = true;
				break;
			case 3:
				// 上一个物品
				if (itemCount > 0) {
					shopItemCursors[shopTab] = --shopItemCursors[shopTab] < 0 ? itemCount - 1 : shopItemCursors[shopTab];
				}
				scrollActive = true;
				break;
			case 4:
				// 下一个物品
				if (itemCount > 0) {
					shopItemCursors[shopTab] = ++shopItemCursors[shopTab] > itemCount - 1 ? 0 : shopItemCursors[shopTab];
				}
				scrollActive = true;
				break;
			case 5:
				// 选择物品
				if (shopTab == 1) {
					if (Creature.pool.size() <= 0) {
						sellBlocked = true;
					} else {
						sellBlocked = false;
					}
				} else if (shopTab == 0) {
					int code = shopItemEncodings[mapRegion][mapIndex][shopItemCursors[shopTab]];
					String priceText = getItemInfo(code)[2];
					int cost = Integer.parseInt(priceText.substring(priceText.indexOf('/') + 1, priceText.length()));
					if (gold < cost) {
						cannotAfford = true;
					} else {
						cannotAfford = false;
					}
				}
				screenState = 13;
				break;
			case 6:
				return 1;
			default:
				break;
			}
			break;
		case 13:
			switch (state) {
			case 5:
				if (sellBlocked) {
					screenState = 12;
					sellBlocked = false;
					break;
				}

				if (cannotAfford) {
					screenState = 12;
					cannotAfford = false;
					break;
				}

				tradeItem(shopTab, shopItemCursors[shopTab]);
				screenState = 12;
				break;
			case 6:
				screenState = 12;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		if (GameCanvas.units != null && GameCanvas.units[roleIndex] != null) {
			curRole = GameCanvas.units[roleIndex];
		}
		return 0;
	}

	// 绘制界面
	public final void paint(Graphics graphics) {
		String[] blank = { "", "", "" };
		Object placeholder = null;
		++frameCounter;
		graphics.setFont(font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(5712905);
		graphics.fillRect(0, 0, 176, 208);

		switch (screenState) {
		// 装备界面
		case 0:
		case 7:
			int roleY;
			graphics.setColor(5712905);
			graphics.fillRect(0, 0, 176, 208);
			String[] itemList;
			String itemLabel;
			if (itemNames[tabCursor].length == 0) {
				itemList = null;
				itemLabel = null;
			} else {
				itemList = itemNames[tabCursor];
				String[] info = getItemInfo(itemIds[tabCursor][tabItemCursors[tabCursor]]);
				itemLabel = info[1] + info[2].substring(0, info[2].indexOf('/'));
				bonus = Integer.parseInt(itemLabel.substring(itemLabel.lastIndexOf(43) + 1, itemLabel.length()));
			}

			// 装备界面人物头像和装备属性框
			int row = 0;
			int col = 0;
			drawPanel(graphics, 11, 9, 152, 72);
			drawRoleAnimation(graphics, 25, 51);

			// 装备类型显示
			if (tabCursor == 0) {
				infoText = equipLabels[0];
				if (curRole.weapon != -1) {
					infoText += getItemInfo(curRole.weapon)[0];
				}
			} else if (tabCursor == 1) {
				infoText = equipLabels[1];
				if (curRole.armor != -1) {
					infoText += getItemInfo(curRole.armor)[0];
				}
			} else {
				infoText = equipLabels[2];
				if (curRole.boots != -1) {
					infoText += getItemInfo(curRole.boots)[0];
				}
			}

			drawText(graphics, infoText, 35, 9, 126, 19);
			drawText(graphics, combatStatLabels[0] + curRole.getAttackStat(), 37, 28, 60, 17);
			infoText = "";
			if (tabCursor == 0) {
				if (itemLabel != null) {
					int equipBonus = 0;
					if (curRole.weapon != -1) {
						infoText = getItemInfo(curRole.weapon)[2].toString();
						equipBonus = Integer.parseInt(infoText.substring(infoText.indexOf('+') + 1, infoText.indexOf('/')));
					}
					displayValues[0] = GameCanvas.units[roleIndex].getAttackStat() - equipBonus + bonus;
					if (displayValues[0] > GameCanvas.units[roleIndex].getAttackStat()) {
						infoText = changeSigns[0];
					} else if (displayValues[0] < GameCanvas.units[roleIndex].getAttackStat()) {
						infoText = changeSigns[2];
					} else {
						infoText = changeSigns[1];
					}
				} else {
					displayValues[0] = GameCanvas.units[roleIndex].getAttackStat();
					infoText = "";
				}
			} else {
				displayValues[1] = GameCanvas.units[roleIndex].getDefenseStat();
				displayValues[2] = GameCanvas.units[roleIndex].getSpeedStat();
			}
			drawText(graphics, "__" + displayValues[0], 91, 28, 44, 17);
			graphics.drawString(infoText, 136, 32, 20);
			drawText(graphics, combatStatLabels[1] + GameCanvas.units[roleIndex].getDefenseStat(), 37, 45, 60, 17);
			infoText = "";

			if (tabCursor == 1) {
				if (itemLabel != null) {
					int equipBonus = 0;
					if (curRole.armor != -1) {
						infoText = getItemInfo(GameCanvas.units[roleIndex].armor)[2].toString();
						equipBonus = Integer.parseInt(infoText.substring(infoText.indexOf('+') + 1, infoText.indexOf('/')));
					}

					displayValues[1] = GameCanvas.units[roleIndex].getDefenseStat() - equipBonus + bonus;
					if (displayValues[1] > GameCanvas.units[roleIndex].getDefenseStat()) {
						infoText = changeSigns[0];
					} else if (displayValues[1] < GameCanvas.units[roleIndex].getDefenseStat()) {
						infoText = changeSigns[2];
					} else {
						infoText = changeSigns[1];
					}

				} else {
					displayValues[1] = GameCanvas.units[roleIndex].getDefenseStat();
					infoText = "";
				}
			} else {
				displayValues[0] = GameCanvas.units[roleIndex].getAttackStat();
				displayValues[2] = GameCanvas.units[roleIndex].getSpeedStat();
			}
			drawText(graphics, "__" + Integer.toString(displayValues[1]), 91, 45, 44, 17);
			graphics.drawString(infoText, 136, 49, 20);
			drawText(graphics, combatStatLabels[2] + Integer.toString(GameCanvas.units[roleIndex].getSpeedStat()), 37, 62, 60, 17);
			infoText = "";

			if (tabCursor == 2) {
				if (itemLabel != null) {
					int equipBonus = 0;
					if (curRole.boots != -1) {
						infoText = getItemInfo(GameCanvas.units[roleIndex].boots)[2].toString();
						equipBonus = Integer.parseInt(infoText.substring(infoText.indexOf('+') + 1, infoText.indexOf('/')));
					}
					displayValues[2] = GameCanvas.units[roleIndex].getSpeedStat() - equipBonus + bonus;
					if (displayValues[2] > GameCanvas.units[roleIndex].getSpeedStat()) {
						infoText = changeSigns[0];
					} else if (displayValues[2] < GameCanvas.units[roleIndex].getSpeedStat()) {
						infoText = changeSigns[2];
					} else {
						infoText = changeSigns[1];
					}

				} else {
					displayValues[2] = GameCanvas.units[roleIndex].getSpeedStat();
					infoText = "";
				}
			} else {
				displayValues[0] = GameCanvas.units[roleIndex].getAttackStat();
				displayValues[1] = GameCanvas.units[roleIndex].getDefenseStat();
			}
			drawText(graphics, "__" + Integer.toString(displayValues[2]), 91, 62, 44, 17);
			graphics.drawString(infoText, 136, 66, 20);

			if (screenState == 7 && roleIndexes.length > 1) {
				if (equipRoleCursor == 0) {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 5, 153 + slideOffset, 69, 20);
				} else if (equipRoleCursor == roleIndexes.length - 1) {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 6, 16 - slideOffset, 69, 20);
				} else {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 6, 16 - slideOffset, 69, 20);
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 5, 153 + slideOffset, 69, 20);
				}
				slideOffset = slideOffset++ > 3 ? 0 : slideOffset;
			} else if (screenState == 7 && roleIndexes.length == 1) {
				slideOffset = slideOffset++ > 3 ? 0 : slideOffset;
				if (slideOffset % 3 == 0) {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 6, 153, 69, 20);
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 5, 16, 69, 20);
				}
			}

			int tabX = 11;
			for (int tabIdx = 0; tabIdx < equipTypes.length; tabIdx++) {
				roleY = 84;
				if (tabCursor == tabIdx) {
					roleY += 3;
				}
				drawPanel(graphics, tabX, roleY, 37, 18);
				drawText(graphics, equipTypes[tabIdx], tabX + 2, roleY, 37, 18);
				tabX += 40;
			}

			drawList(graphics, itemList, tabItemCursors[tabCursor], 11, 105, 152, 54, tabCursor);
			drawScrollText(graphics, itemLabel, 8, 162, 160, 20, scrollActive);

			if (equipBlocked) {
				drawTip(graphics, "无法装备此武器");
			}
			break;

		case 1:
		case 8:
			if (itemNames[subTabCursor + 3].length == 0) {
				itemList = null;
				itemLabel = null;
				bonus = 0;
			} else {
				itemList = itemNames[subTabCursor + 3];
				itemType = itemIds[subTabCursor + 3][subTabItemCursors[subTabCursor]] >> 24 & 255;
				String[] info = getItemInfo(itemIds[subTabCursor + 3][subTabItemCursors[subTabCursor]]);
				if ((roleY = (itemLabel = info[1] + info[2].substring(0, info[2].indexOf(47))).lastIndexOf('+')) == -1) {
					bonus = 0;
				} else {
					bonus = Integer.parseInt(itemLabel.substring(roleY + 1, itemLabel.length()));
				}
			}

			row = 0;
			col = 0;
			drawPanel(graphics, 11, 9, 152, 53);
			drawRoleAnimation(graphics, 25, 48);
			infoText = "";
			secondaryText = "";
			if (subTabCursor == 0) {
				if (itemLabel != null) {
					switch (itemType) {
					case 3:
					case 6:
						displayValues[3] = GameCanvas.units[roleIndex].stats[0] + bonus;
						if (displayValues[3] > curRole.stats[1]) {
							displayValues[3] = curRole.stats[1];
						}

						if (displayValues[3] > GameCanvas.units[roleIndex].stats[0]) {
							infoText = changeSigns[0];
						} else if (displayValues[3] < GameCanvas.units[roleIndex].stats[0]) {
							infoText = changeSigns[2];
						} else {
							infoText = changeSigns[1];
						}

						displayValues[4] = GameCanvas.units[roleIndex].stats[2];
						displayValues[5] = GameCanvas.units[roleIndex].stats[13];
						if (itemType != 6) {
							break;
						}
					case 4:
						displayValues[4] = GameCanvas.units[roleIndex].stats[2] + bonus;
						if (displayValues[4] > GameCanvas.units[roleIndex].stats[2]) {
							secondaryText = changeSigns[0];
						} else if (displayValues[4] < GameCanvas.units[roleIndex].stats[2]) {
							secondaryText = changeSigns[2];
						} else {
							secondaryText = changeSigns[1];
						}

						if (itemType != 6) {
							displayValues[3] = GameCanvas.units[roleIndex].stats[0];
						}

						displayValues[5] = GameCanvas.units[roleIndex].stats[13];
					case 5:
					default:
						break;
					}
				} else {
					displayValues[3] = GameCanvas.units[roleIndex].stats[0];
					displayValues[4] = GameCanvas.units[roleIndex].stats[2];
					displayValues[5] = GameCanvas.units[roleIndex].stats[13];
				}
			}
			drawText(graphics, attrNames[0] + Integer.toString(GameCanvas.units[roleIndex].stats[0]), 37, 9, 60, 17);
			drawText(graphics, "__" + Integer.toString(displayValues[3]), 91, 9, 44, 17);
			graphics.drawString(infoText, 136, 13, 20);
			drawText(graphics, attrNames[1] + Integer.toString(GameCanvas.units[roleIndex].stats[2]), 37, 26, 60, 17);
			drawText(graphics, "__" + Integer.toString(displayValues[4]), 91, 26, 44, 17);
			graphics.drawString(secondaryText, 136, 30, 20);
			drawText(graphics, attrNames[2] + Integer.toString(GameCanvas.units[roleIndex].stats[13]), 37, 43, 60, 17);
			drawText(graphics, "__" + Integer.toString(displayValues[5]), 91, 43, 44, 17);

			if (screenState == 8 && roleIndexes.length > 1) {
				if (upgradeRoleCursor == 0) {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 5, 153 + slideOffset, 51, 20);
				} else if (upgradeRoleCursor == roleIndexes.length - 1) {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 6, 16 - slideOffset, 51, 20);
				} else {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 6, 16 - slideOffset, 51, 20);
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 5, 153 + slideOffset, 51, 20);
				}
				slideOffset = slideOffset++ > 3 ? 0 : slideOffset;
			} else if (screenState == 8 && roleIndexes.length == 1) {
				slideOffset = slideOffset++ > 3 ? 0 : slideOffset;
				if (slideOffset % 3 == 0) {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 6, 155, 51, 20);
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 5, 14, 51, 20);
				}
			}

			tabX = 11;
			for (roleY = 0; roleY < itemKinds.length; roleY++) {
				int tabY = 65;
				if (subTabCursor == roleY) {
					tabY += 3;
				}
				drawPanel(graphics, tabX, tabY, 66, 18);
				drawText(graphics, itemKinds[roleY], tabX + 2, tabY, 66, 18);
				tabX += 69;
			}

			drawList(graphics, itemList, subTabItemCursors[subTabCursor], 11, 86, 152, 73, 3 + subTabCursor);
			drawScrollText(graphics, itemLabel, 8, 162, 160, 20, scrollActive);
			break;

		case 2:
			row = 0;
			col = 0;
			drawPanel(graphics, 11, 9, 152, 53);
			drawRoleAnimation(graphics, 25, 48);
			drawText(graphics, attrNames[0] + curRole.stats[0], 37, 9, 60, 17);
			drawText(graphics, "__" + curRole.stats[0], 91, 9, 44, 17);
			drawText(graphics, attrNames[1] + curRole.stats[2], 37, 26, 60, 17);
			drawText(graphics, "__" + curRole.stats[2], 91, 26, 44, 17);
			drawText(graphics, attrNames[2] + curRole.stats[13], 37, 43, 60, 17);
			drawText(graphics, "__" + curRole.stats[13], 91, 43, 44, 17);

			if (roleIndexes.length > 1) {
				if (skillRoleCursor == 0) {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 5, 153 + slideOffset, 51, 20);
				} else if (skillRoleCursor == roleIndexes.length - 1) {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 6, 16 - slideOffset, 51, 20);
				} else {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 6, 16 - slideOffset, 51, 20);
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 5, 153 + slideOffset, 51, 20);
				}
				slideOffset = slideOffset++ > 3 ? 0 : slideOffset;
			} else if (roleIndexes.length == 1) {
				slideOffset = slideOffset++ > 3 ? 0 : slideOffset;
				if (slideOffset % 3 == 0) {
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 6, 153, 51, 20);
					graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 5, 16, 51, 20);
				}
			}
			drawList(graphics, skillList[skillRoleCursor], skillItemCursors[skillRoleCursor], 9, 68, 158, 89, 5 + skillRoleCursor);
			infoText = "";
			if (skillDescs[skillRoleCursor].length != 0) {
				infoText = skillDescs[skillRoleCursor][skillItemCursors[skillRoleCursor]];
			}
			drawScrollText(graphics, infoText, 8, 162, 160, 20, scrollActive);
			break;

		case 3:
			row = 0;
			col = 0;
			drawPanel(graphics, 11, 9, 152, 150);
			graphics.drawImage(mapImage, 87, 84, 3);

			for (int slot = 0; slot <= maxSlotIndex; slot++) {
				if (GameCanvas.scriptFlags[slotIndexes[slot]] != 0) {
					int slotX = 11 + (152 - mapImage.getWidth()) / 2 + slotOffsets[slot][0];
					int slotY = 9 + (150 - mapImage.getHeight()) / 2 + slotOffsets[slot][1];
					graphics.drawImage(cityImage, slotX, slotY, 3);
					if (slot == mapCursor) {
						graphics.drawImage(cursorImage, slotX - 2, slotY, 10);
					}
				}
			}
			drawScrollText(graphics, locationText, 8, 162, 160, 20, scrollActive);
			break;

		case 4:
		case 11:
			int boxX = 11;
			int boxY = 9;
			drawPanel(graphics, 11, 9, 152, 83);
			drawPanel(graphics, 11, 97, 152, 83);
			++boxX;
			for (int slot = 0; slot < 2; slot++) {
				graphics.setColor(5712906);
				graphics.drawString(recordNames[slot], 30, boxY + 3, 20);
				if (slotHasData[slot]) {
					graphics.drawString(locationNames[saveData[slot][8]], 16, boxY + 66, 20);
					long[] timeBytes = new long[8];
					int byteIdx;
					for (byteIdx = 0; byteIdx < 8; byteIdx++) {
						if (saveData[slot][byteIdx] < 0) {
							timeBytes[byteIdx] = 256 + saveData[slot][byteIdx];
						} else {
							timeBytes[byteIdx] = saveData[slot][byteIdx];
						}
					}

					long totalMillis = timeBytes[0] << 56 | timeBytes[1] << 48 | timeBytes[2] << 40 | timeBytes[3] << 32 | timeBytes[4] << 24 | timeBytes[5] << 16 | timeBytes[6] << 8
							| timeBytes[7];
					drawText(graphics, "时间" + totalMillis / 3600000L, 91, boxY + 28, 56, 83);
					graphics.drawString("：", 140, boxY + 65, 20);
					drawText(graphics, "" + totalMillis % 3600000L / 60000L, 143, boxY + 28, 24, 83);
					byteIdx = 185 + saveData[slot][179] * 4;

					int slotPos;
					for (slotPos = byteIdx + saveData[slot][184 + saveData[slot][179] * 4]; slotPos < saveData[slot].length; slotPos += 62) {
						graphics.setColor(357066);
						guangMing.drawAnimFrame(graphics, GameCanvas.images, boxX + 13, boxY + 59, saveData[slot][slotPos], 2, 0, guangMing.animFrames);
						graphics.drawString(statNames[0], boxX + 23, boxY + 24, 20);
						drawText(graphics, "" + saveData[slot][slotPos + 29], boxX + 23, boxY + 38, 27, 8);
						boxX += 50;
					}
				} else {
					graphics.drawString("空", 88, boxY + 41, 65);
				}
				boxX = 12;
				boxY += 88;
			}

			if (saveSlot == 0) {
				graphics.drawImage(cursorImage, 29, 19, 10);
			} else {
				graphics.drawImage(cursorImage, 29, 107, 10);
			}

			if (screenState == 11) {
				if (canWrite) {
					drawTip(graphics, "确定存储此记录");
					break;
				}

				drawTip(graphics, "没有可读取记录");
			}
			break;

		case 5:
		case 10:
			// 人物
			roleY = 8;
			int portraitGap = 0;

			for (int slot = 0; slot < roleIndexes.length; slot++) {
				int portraitY = 10;
				if (roleCursor == slot) {
					portraitY += 5;
				}

				drawPanel(graphics, roleY, portraitY, 30, 20);
				graphics.setClip(roleY + 1, portraitY + 1, 28, 18);
				guangMing.drawAnimFrame(graphics, GameCanvas.images, roleY + 15, 44, slot, 2, 0, guangMing.animFrames);
				graphics.setClip(0, 0, 176, 208);
				roleY += 33;
			}

			drawPanel(graphics, 107, 10, 60, 20);
			long clock;
			String hourText;
			if ((clock = System.currentTimeMillis() - GameCanvas.sceneTime + GameCanvas.saveTimestamp) / 3600000L < 10L) {
				hourText = "0" + clock / 3600000L;
			} else {
				hourText = "" + clock / 3600000L;
			}

			drawText(graphics, hourText, 107, 10, 48, 20);
			graphics.drawString("：", 147, 14, 20);

			String minuteText;
			if (clock % 3600000L / 60000L < 10L) {
				minuteText = "0" + clock % 3600000L / 60000L;
			} else {
				minuteText = "" + clock % 3600000L / 60000L;
			}

			drawText(graphics, "" + minuteText, 149, 10, 24, 20);
			drawPanel(graphics, 8, 35, 114, 122);
			drawRoleAnimation(graphics, 22, 71);

			// 头像下面显示
			graphics.setColor(5712906);

			graphics.drawString(GameCanvas.speakerNames[roleIndex], 77, 39, 17);
			drawText(graphics, statNames[0] + GameCanvas.units[roleIndex].stats[11], 33, 57, 55, 20);
			drawText(graphics, statNames[1] + GameCanvas.units[roleIndex].stats[9] + "/" + GameCanvas.units[roleIndex].stats[10], 8, 77, 119, 20);
			drawText(graphics, attrNames[0] + GameCanvas.units[roleIndex].stats[0] + "/" + GameCanvas.units[roleIndex].stats[1], 10, 97, 73, 20);
			drawText(graphics, attrNames[1] + GameCanvas.units[roleIndex].stats[2] + "/" + GameCanvas.units[roleIndex].stats[3], 10, 117, 73, 20);
			drawText(graphics, attrNames[2] + GameCanvas.units[roleIndex].stats[13] + "/" + 100, 10, 137, 73, 20);
			drawText(graphics, combatStats[0] + GameCanvas.units[roleIndex].stats[4], 81, 97, 45, 20);
			drawText(graphics, combatStats[1] + GameCanvas.units[roleIndex].stats[5], 81, 117, 45, 20);
			drawText(graphics, combatStats[2] + GameCanvas.units[roleIndex].stats[6], 81, 137, 45, 20);

			drawPanel(graphics, 129, 35, 37, 122);
			graphics.setColor(5712906);
			for (int slot = 0; slot < menuItems.length; slot++) {
				if (menuCursor == slot) {
					graphics.drawImage(cursorImage, 117, 35 + 19 * slot + 6, 20);
				}
				graphics.drawString(menuItems[slot], 133, 38 + 19 * slot, 20);
			}

			drawPanel(graphics, 7, 162, 160, 20);
			graphics.setColor(5712906);
			graphics.drawString(locationNames[GameCanvas.chapter], 47, 164, 17);

			if (gold < 99999) {
				infoText = Integer.toString(gold);
			} else {
				infoText = Integer.toString(99999);
			}

			drawText(graphics, "金钱" + infoText, 99, 162, 70, 20);

			if (screenState == 5) {
				drawTip(graphics, "确定退出游戏");
			}
			break;
		case 12:
		case 13:
			tabX = 11;
			int shopTabGap = 0;

			for (int slot = 0; slot < shopActions.length; slot++) {
				roleY = 9;
				if (shopTab == slot) {
					roleY += 4;
				}

				drawPanel(graphics, tabX, roleY, 35, 20);
				drawText(graphics, shopActions[slot], tabX + 1, roleY, 35, 20);
				tabX += 37;
			}

			drawPanel(graphics, 86, 9, 79, 20);
			if (gold < 99999) {
				infoText = Integer.toString(gold);
			} else {
				infoText = Integer.toString(99999);
			}

			drawText(graphics, "金钱" + infoText, 88, 9, 79, 20);
			Object nameList = null;
			Object labelHolder = null;
			String[] shopList;
			String shopLabel;
			if (shopTab == 1 && shopItemIds.length == 0) {
				shopList = null;
				shopLabel = null;
			} else if (shopTab == 0) {
				shopList = shopItemLabels[mapRegion][mapIndex];
				System.out.println("shopType)))))))00000000000" + mapRegion);
				shopLabel = getItemInfo(shopItemEncodings[mapRegion][mapIndex][shopItemCursors[shopTab]])[1];
			} else {
				shopList = shopItemNames;
				shopLabel = getItemInfo(shopItemIds[shopItemCursors[shopTab]])[1];
			}
			drawList(graphics, shopList, shopItemCursors[shopTab], 11, 33, 154, 125, 8 + shopTab);
			drawScrollText(graphics, shopLabel, 8, 162, 160, 20, scrollActive);

			if (screenState == 13) {
				if (shopTab == 0) {
					if (cannotAfford) {
						infoText = messages[0];
					} else {
						infoText = messages[1];
					}
				} else {
					if (sellBlocked) {
						infoText = messages[2];
					} else {
						infoText = messages[3];
					}
				}

				drawTip(graphics, infoText);
			}
			break;
		default:
			break;
		}
		drawBackground(graphics);
	}

	private void drawRoleAnimation(Graphics graphics, int aniX, int aniY) {
		++aniFrame;
		if (curRole == null) {
			System.out.println("showRoleAni: curRole is null!");
		}

		if (aniFrame > guangMing.animFrames[roleIndex][2].length - 1) {
			aniFrame = 0;
		}

		guangMing.drawAnimFrame(graphics, GameCanvas.images, aniX, aniY, roleIndex, 2, aniFrame, guangMing.animFrames);
	}

	private void drawTip(Graphics graphics, String text) {
		textWidth = font.stringWidth(text);
		int x = 88 - textWidth / 2 - 12;
		int y = 104 - fontHeight / 2 - 5;
		graphics.setColor(5712905);
		graphics.fillRoundRect(x, y, textWidth + 24, 25, 10, 10);
		graphics.setColor(14388538);
		graphics.drawString(text, 88, 111, 65);
	}

	// 初始化商品信息、名字和商品编码
	private void initShopItems() {
		int start = 0;
		int end = 2;
		int total = 0;
		int shopIndex = 0;

		for (int half = 0; half <= 1; ++half) {
			for (int category = 0; category <= 2; ++category) {
				for (int tier = start; tier <= end; ++tier) {
					total += Creature.itemTable[tier][category].length;
				}

				shopItemLabels[shopIndex][category] = new String[total];
				shopItemEncodings[shopIndex][category] = new int[total];
				int outIndex = 0;
				for (int tierSrc = start; tierSrc <= end; ++tierSrc) {
					for (int itemIndex = 0; itemIndex < Creature.itemTable[tierSrc][category].length; ++itemIndex) {
						shopItemLabels[shopIndex][category][outIndex] = Creature.itemTable[tierSrc][category][itemIndex][0]
								+ Creature.itemTable[tierSrc][category][itemIndex][2].substring(Creature.itemTable[tierSrc][category][itemIndex][2].indexOf('/') + 1, Creature.itemTable[tierSrc][category][itemIndex][2].length())
								+ "    ";
						shopItemEncodings[shopIndex][category][outIndex] = tierSrc << 24 | category << 16 | itemIndex << 8;
						++outIndex;
					}
				}

				total = 0;
			}

			start = 3;
			end = 6;
			++shopIndex;
		}
	}

	// 更新商品列表中已拥有的数量
	private void refreshShopNames() {
		Object placeholder = null;
		for (int i = 0; i < shopItemEncodings[mapRegion][mapIndex].length; i++) {
			String label = getItemCount(shopItemEncodings[mapRegion][mapIndex][i]);
			// 将商品名称、数量进行merge
			shopItemLabels[mapRegion][mapIndex][i] = shopItemLabels[mapRegion][mapIndex][i].substring(0, shopItemLabels[mapRegion][mapIndex][i].length() - 4) + padLeft(label, 4);
		}
	}

	// 右对齐到指定宽度，超出时保留末尾
	private static String padLeft(String text, int width) {
		int offset = 0;
		if (text == null || text.length() == 0) {
			text = "0";
		}

		if ((offset = text.length()) < width) {
			String padding = "";
			for (int i2 = 0; i2 < width - offset; ++i2) {
				padding = padding + " ";
			}

			return padding + text;
		} else {
			return text.substring(offset - width, offset);
		}
	}

	// 物品重新分类
	private void rebuildInventory() {
		int[] counts = { 0, 0, 0, 0, 0 };
		int[] fill = { 0, 0, 0, 0, 0 };
		if (Creature.pool.size() == 0) {
			tabItemCursors[0] = tabItemCursors[1] = tabItemCursors[2] = 0;
			listLastIndex[0] = listLastIndex[1] = listLastIndex[2] = 0;
			listScrollOffsets[0] = listScrollOffsets[1] = listScrollOffsets[2] = 0;
			subTabItemCursors[0] = subTabItemCursors[1] = 0;
			listLastIndex[3] = listLastIndex[4] = 0;
			listScrollOffsets[3] = listScrollOffsets[4] = 0;
			skillItemCursors[0] = skillItemCursors[1] = skillItemCursors[2] = 0;
			listLastIndex[5] = listLastIndex[6] = listLastIndex[7] = 0;
			listScrollOffsets[5] = listScrollOffsets[6] = listScrollOffsets[7] = 0;
			shopItemCursors[1] = 0;
			listLastIndex[9] = 0;
			listScrollOffsets[9] = 0;
			shopItemIds = new int[0];
			shopItemNames = new String[0];

			for (int k = 0; k < itemNames.length; ++k) {
				itemNames[k] = new String[0];
				itemIds[k] = new int[0];
			}
		}

		shopItemIds = new int[Creature.pool.size()];
		shopItemNames = new String[Creature.pool.size()];

		for (int idx = 0; idx < Creature.pool.size(); ++idx) {
			int packed = (Integer) Creature.pool.elementAt(idx);
			int code = packed & -256;
			int count = packed & 255;
			String[] info = getItemInfo(code);
			int price = Integer.parseInt(info[2].substring(info[2].indexOf('/') + 1, info[2].length())) / 2;
			shopItemIds[idx] = code;
			int kind;
			if ((kind = code >>> 24) > 2) {
				if (kind == 7) {
					counts[4]++;
				} else {
					counts[3]++;
				}
			} else {
				counts[kind]++;
			}

			shopItemNames[idx] = info[0] + Integer.toString(price) + padLeft(Integer.toString(count), 4);
		}

		int[] cursors = { tabItemCursors[0], tabItemCursors[1], tabItemCursors[2], subTabItemCursors[0], subTabItemCursors[1] };

		for (int tab = 0; tab < itemNames.length && itemNames[tab] != null; ++tab) {
			if (itemNames[tab].length > counts[tab]) {
				if (cursors[tab] > counts[tab] - 1) {
					cursors[tab] = counts[tab] - 1;
					if (cursors[tab] == -1) {
						cursors[tab] = 0;
					}
				}

				listLastIndex[tab] = cursors[tab];
				if (listScrollOffsets[tab] > cursors[tab]) {
					listScrollOffsets[tab] = cursors[tab];
				}
			}
		}

		tabItemCursors[0] = cursors[0];
		tabItemCursors[1] = cursors[1];
		tabItemCursors[2] = cursors[2];
		subTabItemCursors[0] = cursors[3];
		subTabItemCursors[1] = cursors[4];

		for (int tab = 0; tab < itemNames.length; ++tab) {
			System.out.println("goods" + counts[tab]);
			itemNames[tab] = new String[counts[tab]];
			itemIds[tab] = new int[counts[tab]];
		}

		for (int idx = 0; idx < shopItemIds.length; ++idx) {
			int kind;
			if ((kind = shopItemIds[idx] >>> 24) > 2) {
				int special;
				if (kind == 7) {
					special = 1;
				} else {
					special = 0;
				}

				itemNames[3 + special][fill[3 + special]] = getItemInfo(shopItemIds[idx])[0] + getItemCount(shopItemIds[idx]);
				itemIds[3 + special][fill[3 + special]++] = shopItemIds[idx];
			} else {
				itemNames[kind][fill[kind]] = getItemInfo(shopItemIds[idx])[0] + getItemCount(shopItemIds[idx]);
				itemIds[kind][fill[kind]++] = shopItemIds[idx];
			}
		}

		for (int roleNo = 0; roleNo < roleIndexes.length; ++roleNo) {
			Creature unit = GameCanvas.units[roleIndexes[roleNo]];
			Vector names = new Vector();
			Vector descs = new Vector();

			for (int k = 0; k < GameCanvas.skillTable[unit.props[0]].length; ++k) {
				if (Integer.parseInt(GameCanvas.skillTable[unit.props[0]][k][5]) != 1000) {
					if (k < 3) {
						if (Integer.parseInt(GameCanvas.skillTable[unit.props[0]][k][5]) <= unit.stats[14]) {
							names.addElement(GameCanvas.skillTable[unit.props[0]][k][0] + "/" + GameCanvas.skillTable[unit.props[0]][k][5]);
							descs.addElement(GameCanvas.skillTable[unit.props[0]][k][7]);
						}
					} else if (Integer.parseInt(GameCanvas.skillTable[unit.props[0]][k][5]) <= unit.stats[16]) {
						names.addElement(GameCanvas.skillTable[unit.props[0]][k][0] + "/" + GameCanvas.skillTable[unit.props[0]][k][5]);
						descs.addElement(GameCanvas.skillTable[unit.props[0]][k][7]);
					}
				}
			}

			skillList[roleNo] = new String[names.size()];
			skillDescs[roleNo] = new String[names.size()];

			for (int k = 0; k < skillList[roleNo].length; ++k) {
				skillList[roleNo][k] = (String) names.elementAt(k);
				skillDescs[roleNo][k] = (String) descs.elementAt(k);
			}
		}

	}

	// 实际交易一个道具
	private void tradeItem(int side, int index) {
		int newCount;
		String priceText;
		if (side == 0) {
			int slot = 0;
			int code = shopItemEncodings[mapRegion][mapIndex][index];

			int i3;
			int packed;
			for (i3 = 0; i3 < Creature.pool.size(); ++i3) {
				int owned = (packed = (Integer) Creature.pool.elementAt(i3)) & -256;
				if (code == owned) {
					if ((newCount = (packed & 255) + 1) > 99) {
						return;
					}

					Creature.pool.removeElementAt(i3);
					Creature.pool.insertElementAt(new Integer(owned | newCount), i3);
					break;
				}
			}

			if (i3 == Creature.pool.size()) {
				Creature.pool.addElement(new Integer(code | 1));
			}

			int total;
			priceText = getItemInfo(code)[2];
			total = Integer.parseInt(priceText.substring(priceText.indexOf('/') + 1, priceText.length()));
			gold -= total;
			if (gold < 0) {
				gold = 0;
			}
		} else {
			try {
				int code = shopItemIds[index];

				for (int i3 = 0; i3 < Creature.pool.size(); ++i3) {
					int packed;
					int owned = (packed = (Integer) Creature.pool.elementAt(i3)) & -256;
					if (code == owned) {
						if ((newCount = (packed & 255) - 1) <= 0) {
							Creature.pool.removeElementAt(i3);
							scrollActive = true;
							if (shopItemCursors[shopTab] > 0) {
								--shopItemCursors[shopTab];
							}
						} else {
							Creature.pool.removeElementAt(i3);
							Creature.pool.insertElementAt(new Integer(owned | newCount), i3);
						}

						int total;
						priceText = getItemInfo(code)[2];
						total = Integer.parseInt(priceText.substring(priceText.indexOf('/') + 1, priceText.length()));
						gold += total / 2;
						break;
					}
				}
			} catch (Exception exception) {
				System.out.println("thiasdjflasdfasjfasdfj");
			}
		}

		refreshShopNames();
		rebuildInventory();
	}

	// 消耗一个道具 (先卸下主角身上同编码的装备)
	public static void consumeItem(int code) {
		if (GameCanvas.state != 10) {
			if (GameCanvas.units[0].armor == code) {
				GameCanvas.units[0].armor = -1;
				return;
			} else if (GameCanvas.units[0].weapon == code) {
				GameCanvas.units[0].weapon = -1;
				return;
			} else if (GameCanvas.units[0].boots == code) {
				GameCanvas.units[0].boots = -1;
				return;
			}
		}

		for (int idx = 0; idx < Creature.pool.size(); ++idx) {
			int packed = (Integer) Creature.pool.elementAt(idx);
			int base = packed & -256;
			int count = packed & 255;
			if (base == code) {
				--count;
				if (count == 0) {
					Creature.pool.removeElementAt(idx);
					return;
				} else {
					Creature.pool.setElementAt(new Integer(base | count), idx);
					return;
				}
			}
		}

	}

	// 获取一个道具
	public static void addItem(int code) {
		if (code == -1) {
			;
		} else {
			int idx;
			for (idx = 0; idx < Creature.pool.size(); ++idx) {
				int packed = (Integer) Creature.pool.elementAt(idx);
				int base = packed & -256;
				int count = packed & 255;
				if (base == code) {
					++count;
					Creature.pool.setElementAt(new Integer(base | count), idx);
					break;
				}
			}

			if (idx == Creature.pool.size()) {
				Creature.pool.addElement(new Integer(code | 1));
			}

		}
	}

	// 根据编码寻找物品信息
	public static String[] getItemInfo(int code) {
		String[] info = { "", "", "" };
		int kind = code >> 24 & 255;
		int category = code >> 16 & 255;
		int itemIndex = code >> 8 & 255;

		for (int k = 0; k < Creature.itemTable[kind][category][itemIndex].length; ++k) {
			info[k] = Creature.itemTable[kind][category][itemIndex][k];
		}

		return info;
	}

	// 获取该物品的数量
	private static String getItemCount(int code) {
		int slot1 = 0;
		int slot2 = 0;
		int slot3 = 0;
		String text = null;
		for (int idx = 0; idx < Creature.pool.size(); ++idx) {
			int packed;
			if (((packed = ((Integer) Creature.pool.elementAt(idx)).intValue()) & -256) == code) {
				int count = packed & 255;
				text = Integer.toString(count);
				break;
			}
		}

		return text;
	}

	// 画列表
	private static void drawList(Graphics graphics, String[] items, int selected, int x, int y, int w, int h, int listIndex) {
		drawPanel(graphics, x, y, w, h);
		if (listIndex >= 8) {
			graphics.setColor(5712906);
			graphics.drawString(statusHeaders[0], w / 6, y + 20, 36);
			graphics.drawString(statusHeaders[1], w / 2 + 19, y + 20, 36);
			graphics.drawString(statusHeaders[2], 5 * w / 6, y + 20, 36);
			y += 21;
			h -= 21;
			graphics.drawLine(x + 15, y, x + w - 15, y);
		}

		if (items != null && items.length != 0) {
			// 计算列表可显示的行数
			int rows = (h - (h / font.getHeight() + 1) * 2) / font.getHeight();
			int visible = Math.min(items.length, rows);

			if (selected > listLastIndex[listIndex]) {
				if (selected == items.length - 1 && listLastIndex[listIndex] == 0) {
					listScrollOffsets[listIndex] = visible - 1;
				} else {
					listScrollOffsets[listIndex] = ++listScrollOffsets[listIndex] > visible - 1 ? visible - 1 : listScrollOffsets[listIndex];
				}
			} else if (selected < listLastIndex[listIndex]) {
				if (selected == 0 && listLastIndex[listIndex] == items.length - 1) {
					listScrollOffsets[listIndex] = 0;
				} else {
					listScrollOffsets[listIndex] = --listScrollOffsets[listIndex] < 0 ? 0 : listScrollOffsets[listIndex];
				}
			}

			int first;
			if ((first = selected - listScrollOffsets[listIndex]) < 0) {
				first = 0;
			}

			int last = selected - listScrollOffsets[listIndex] + visible - 1;
			int rowIdx = 0;

			for (int k = first; k <= last; ++rowIdx) {
				if (k > items.length - 1 || k < 0) {
					++k;
				} else {
					try {
						drawText(graphics, items[k], x + 12, y + rowIdx * 17 + 3, 127, 18);
						++k;
					} catch (Exception exception) {
						System.out.println("listItems  " + exception.toString());
						++k;
					}
				}
			}

			int cursorRow = 0;

			for (int scan = 0; scan < rows; ++cursorRow) {
				if (listScrollOffsets[listIndex] == scan) {
					graphics.drawImage(cursorImage, x - 3, y + 3 + cursorRow * 17 + 3, 20);
				}
				++scan;
			}

			listLastIndex[listIndex] = selected;
			drawScrollBar(graphics, selected * 17, x, y, w, h, items.length, 9, 17);
		} else {
			graphics.setColor(5712906);
			graphics.drawString("空", x + w / 2, y + h / 2, 65);
		}
	}

	// 画横向滚动的文本
	private void drawScrollText(Graphics graphics, String text, int x, int y, int w, int h, boolean scroll) {
		if (scroll) {
			scrollX = -w;
			scrollActive = !scrollActive;
		}

		drawPanel(graphics, x, y, w, h);
		graphics.setColor(5712906);
		if (text != "" && text != null) {
			graphics.setClip(x + 2, y, w - 2, h);
			graphics.drawString(text, x - scrollX, y + 3, 20);
			scrollX += 3;
			if (scrollX > font.stringWidth(text)) {
				scrollX = -w;
			}

			graphics.setClip(0, 0, 176, 208);
		} else {
			graphics.drawString("空", x + 2, y + 3, 20);
		}
	}

	// 画文本 (数字和符号部分用图片右对齐绘制)
	public static void drawText(Graphics graphics, String text, int x, int y, int w, int h) {
		try {
			int pos = 0;
			graphics.setFont(guangMing.font);
			if (graphics.getColor() != 16711680) {
				graphics.setColor(5712906);
			}

			int drawn = 0;
			int baseline = y + (h + font.getHeight()) / 2;

			for (; pos < text.length(); ++pos) {
				char ch;
				if ((ch = text.charAt(pos)) == '*' || ch == '+' || ch == '-' || ch < ':' && ch > '/') {
					String part;
					if ((part = text.substring(0, pos)).length() != 0) {
						graphics.drawString(part, x + 2, baseline, 36);
					}

					part = text.substring(pos, text.length());

					for (int charIdx = part.length() - 1; charIdx >= 0; --charIdx) {
						int glyph;
						switch (part.charAt(charIdx)) {
						case ' ':
							continue;
						case '*':
							glyph = 13;
							break;
						case '+':
							glyph = 10;
							break;
						case '-':
							glyph = 11;
							break;
						case '/':
							glyph = 12;
							break;
						default:
							glyph = part.charAt(charIdx) - 48;
						}

						int glyphX = x + w - (part.length() - charIdx) * 7;
						graphics.setClip(glyphX - 7, baseline - 14, 7, 8);
						if (GameCanvas.images[11] == null) {
							System.out.println("tttttyyyyyyyyyyyy");
						}

						graphics.drawImage(GameCanvas.images[11], glyphX - (glyph + 1) * 7, baseline - 14, 20);
					}
					break;
				}
			}

			if (pos == text.length()) {
				graphics.drawString(text, x + 2, baseline, 36);
			}

			graphics.setClip(0, 0, 176, 208);
		} catch (Exception exception) {
			System.out.println("showContent " + exception.toString());
		}

	}

	// 画列表的右侧滚动条
	public static void drawScrollBar(Graphics graphics, int index, int x, int y, int w, int h, int count, int barWidth, int step) {
		int offset = 0;
		int totalHeight = (count - 1) * step + h;
		int barX = x + w - 11;
		int barY = y + 1;
		graphics.setColor(5712905);
		graphics.fillRect(barX, barY, barWidth, h - 2);
		graphics.setColor(11688215);
		graphics.fillRect(barX, barY, barWidth, 5);
		graphics.fillRect(barX, barY + h - 7, barWidth, 5);
		graphics.setColor(14643745);
		graphics.drawRect(barX, barY, barWidth, h - 2);
		graphics.setColor(15252328);
		int thumbH = (h - 12) * h / totalHeight;
		graphics.fillRect(barX + 2, barY + 5 + index * (h - 12) / totalHeight, barWidth - 3, thumbH);
	}

	// 画背景
	public static void drawBackground(Graphics graphics) {
		if (GameCanvas.images[9] != null) {
			drawTiled(graphics, GameCanvas.images[9], 0, 0, GameCanvas.images[9].getWidth(), 208);
		}

		if (GameCanvas.images[6] != null) {
			drawTiled(graphics, GameCanvas.images[6], 176 - GameCanvas.images[6].getWidth(), 0, GameCanvas.images[6].getWidth(), 208);
		}

		if (GameCanvas.images[7] != null) {
			graphics.drawImage(GameCanvas.images[7], 0, 0, 20);
		}

		graphics.drawImage(GameCanvas.images[8], 0, 208, 36);
	}

	// 画面板
	public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
		if (GameCanvas.images[10] != null) {
			drawTiled(graphics, GameCanvas.images[10], x, y, w, h);
		}

		graphics.setColor(11688213);
		graphics.drawRect(x, y, w, h);
		graphics.setColor(14388538);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
	}

	// 画平铺的内容
	private static void drawTiled(Graphics graphics, Image image, int x, int y, int w, int h) {
		int width = image.getWidth();
		int height = image.getHeight();
		int rows = h / image.getHeight() + 1;
		int cols = w / image.getWidth() + 1;
		graphics.setClip(x, y, w, h);
		if (image == null) {
			;
		} else {
			int maxY = y + rows * height;
			int maxX = x + cols * width;

			for (int ty = y; ty <= maxY; ty += height) {
				for (int tx = x; tx <= maxX; tx += width) {
					graphics.drawImage(image, tx, ty, 20);
				}
			}

			graphics.setClip(0, 0, 176, 208);
		}
	}

	// 存档
	private static void saveGame(int slot) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("game", false);
		} catch (Exception ee) {
		}

		if (store == null) {
			;
		} else {
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream stream1 = new DataOutputStream(stream);

				try {
					stream1.writeLong(System.currentTimeMillis() - GameCanvas.sceneTime + GameCanvas.saveTimestamp);
					stream1.writeByte(GameCanvas.chapter);
					stream1.writeInt(GameCanvas.enemyBase);
					stream1.writeInt(GameCanvas.enemyLevel);
					stream1.writeShort(GameCanvas.scriptFlags.length);

					int i1;
					for (i1 = 0; i1 < GameCanvas.scriptFlags.length; ++i1) {
						stream1.writeByte(GameCanvas.scriptFlags[i1]);
					}

					stream1.writeByte(Creature.pool.size());

					for (i1 = 0; i1 < Creature.pool.size(); ++i1) {
						stream1.writeInt((Integer) Creature.pool.elementAt(i1));
					}

					stream1.writeInt(gold);
					stream1.writeByte(GameCanvas.visitedChapters.size());

					for (i1 = 0; i1 < GameCanvas.visitedChapters.size(); ++i1) {
						stream1.writeByte(((Byte) GameCanvas.visitedChapters.elementAt(i1)).byteValue());
					}

					for (i1 = 0; i1 < 3; ++i1) {
						if (GameCanvas.units[i1] != null) {
							stream1.writeByte(i1);

							int i2;
							for (i2 = 0; i2 < 7; ++i2) {
								stream1.writeInt(GameCanvas.units[i1].props[i2]);
							}

							stream1.writeByte(GameCanvas.units[i1].stats[11]);
							stream1.writeInt(GameCanvas.units[i1].stats[9]);

							for (i2 = 13; i2 < 17; ++i2) {
								stream1.writeInt(GameCanvas.units[i1].stats[i2]);
							}

							stream1.writeInt(GameCanvas.units[i1].weapon);
							stream1.writeInt(GameCanvas.units[i1].armor);
							stream1.writeInt(GameCanvas.units[i1].boots);
						}
					}
				} catch (IOException e) {
				}

				stream1.close();
				saveData[slot] = stream.toByteArray();
				store.setRecord(slot + 1, saveData[slot], 0, saveData[slot].length);
				store.closeRecordStore();
				stream.close();
				System.gc();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	// 读档
	private static void loadGame() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("game", false);
		} catch (RecordStoreNotFoundException notFound) {
			try {
				store = RecordStore.openRecordStore("game", true);
				saveData = new byte[2][1];
				store.addRecord(new byte[] { 0 }, 0, 1);
				store.addRecord(new byte[] { 0 }, 0, 1);
			} catch (Exception createError) {
				;
			}
		} catch (Exception openError) {
			;
		}

		if (store == null) {
			;
		} else {
			try {
				saveData[0] = store.getRecord(1);
				saveData[1] = store.getRecord(2);
				store.closeRecordStore();
			} catch (Exception readError) {
				;
			}

		}
	}
}
