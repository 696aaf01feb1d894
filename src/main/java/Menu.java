/*
 * Keeps a list of item labels with a 1-based selection and a scroll window, moves the selection in
 * response to key codes stored by setKeys, and paints the list in one of several layouts.
 * handleKey reacts only while mode is 2, and the constructor sets mode to 1, so callers must
 * change mode before keys have any effect. draw uses a plain vertical list for mode 3; for mode 2
 * it picks one of three layouts from its own wrapMode argument, which is separate from the field
 * that handleKey uses for wrapping. visibleCount stays 0 until setVisibleCount runs, and the
 * scroll arithmetic depends on it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

	public String items[]; 	
	/**
	 * 1-based index of the highlighted item, so fire returns a value from 1 up and 0 can mean
	 * nothing was chosen.
	 */
	public int selected;
	private int upKey, downKey, fireKey;
	public int visibleCount;	
	/**
	 * 1-based index of the first row in the scroll window, which covers scrollTop through
	 * scrollTop + visibleCount - 1.
	 */
	public int scrollTop;
	public static int screenWidth = GameCanvas.screenW, screenHeight = GameCanvas.screenH;

	// 2: interactive menu, 3: plain list
	public int mode;
	public int[] itemValues;

	/**
	 * Comes from itemValues when present, otherwise from items; handleKey bounds the selection by
	 * it, while draw loops over items.length.
	 */
	public int itemCount;
	public int anchorX, anchorY;
	public int wrapMode;
	/**
	 * Offsets from the screen centre (W2, H2) for the six slots of the layout-2 ring; slot 0 holds
	 * the selected item, its cursor and its name.
	 */
	public static int[][] itemPositions = new int[][]{
		{-49, -31},
		{-75, -12},
		{-68, 17},
		{-28, 16},
		{-21, -13},
		{-48, 22}
	};

	/** Creates a new instance of Menu */
	public Menu(String title, String[] items, int[] values, int wrapMode) {
		this.wrapMode = wrapMode;
		this.itemValues = values;
		this.items = items;
		selected = 1;
		scrollTop = 1;
		if(itemValues != null)
			itemCount = itemValues.length;
		else
			itemCount = items.length;
		mode = 1;
	}

	public final void setVisibleCount() {
		visibleCount = 3;
	}

	/**
	 * Width and height are accepted but not stored.
	 */
	public final void setAnchor(int x, int y, int w, int h) {
		anchorX = x;
		anchorY = y;
	}

	public final void setKeys(int up, int down, int fire, int back) {
		upKey = up;
		downKey = down;
		fireKey = fire;
	}

	public final int handleKey(int k) {
		if(mode == 2) {
			if(k == downKey) {
				++selected;
				// Moving past the last item: with wrapMode 3 the selection stays on the last item
				// and the window shows the final page (5 items, 3 visible gives scrollTop 3, rows
				// 3 to 5); otherwise it wraps to item 1 at the top.
				if(selected == (itemCount + 1)) {
					// wrap mode 3 stops at the last item instead of wrapping around
					if(wrapMode == 3) {
						selected = itemCount;
						scrollTop = (itemCount - visibleCount + 1);
						if(scrollTop < 1) {
							scrollTop = 1;
						}

					} else {
						selected = 1;
						scrollTop = 1;
					}
				} else if(selected > scrollTop + visibleCount - 1) {
					++scrollTop;
				}


			}

			if(k == upKey) {
				--selected;
				// Moving above item 1 either stays at item 1 (wrapMode 3) or wraps to the last
				// item with the window on the final page, clamped to 1 for short lists.
				if(selected == 0) {
					if(wrapMode == 3) {
						selected = 1;
						scrollTop = 1;
					} else{
						selected = itemCount;
						scrollTop = (itemCount - visibleCount + 1);
						if(scrollTop < 1) {
							scrollTop = 1;
						}
					}
				} else if(selected < scrollTop) {
					--scrollTop;
				}

			}
			// Returns the 1-based selection. Any other key, an empty list, or a mode other than 2
			// returns 0.
			if(k == fireKey) {
				if(items.length > 0) {

					return selected;
				}

			}
		}
		return 0;
	}

	public final void draw(Graphics g, int wrapMode) {

		g.setFont(guangMing.font);

		if(mode == 3) {
			int cx = anchorX;
			int cy = anchorY;
			
			// Each row sits one font height plus 2 pixels below the last, bottom-centred on the
			// anchor; the selected row is white and the rest are green.
			for(int i=0; i < items.length; i++){
				if(i  == selected-1)
					g.setColor(0xffffff);
				else
					g.setColor(0x00ff00);
				g.drawString(items[i], cx, cy+i*(guangMing.font.getHeight()+2), Graphics.BOTTOM|Graphics.HCENTER);
			}
			return;
		}

		if (mode == 2) {
			switch(wrapMode) {
				case 1: {
					Image frame = null;
					try {
						// A failed load leaves frame null.
						frame = Image.createImage("/menuFrame.png");
					} catch(Exception e) { }
					Font font = g.getFont();
					Font.getFont(0, 0, 0);
					for(int i = 0; i < items.length; i++) {
						int x = anchorX;
						// Rows are spaced one font height plus 11 pixels apart.
						int y = anchorY + i * (guangMing.font.getHeight() + 11) - 12;
						if(i == selected - 1) {
							// The first clip is replaced at once by the wider 71 by 30 clip.
							// Drawing the frame at y - 50 instead of y - 20 moves the image up 30
							// pixels, so a lower band of it shows for the selected row.
							g.setClip(x - 29, y - 16, 59, 23);
							g.setColor(0xffffff);
							g.fillRect(x - 35, y - 20, 71, 30);
							g.setClip(x - 35, y - 20, 71, 30);
							g.drawImage(frame, x - 35, y - 50, 0);
							g.setColor(0x000066);
							g.setFont(font);
							g.drawString(items[i], x, y + 5, Graphics.BOTTOM|Graphics.HCENTER);
						} else {
							g.setClip(x - 29, y - 16, 59, 23);
							g.setColor(0xE8BB68);
							g.fillRect(x - 35, y - 20, 71, 30);
							g.setClip(x - 35, y - 20, 71, 30);
							g.drawImage(frame, x - 35, y - 20, 0);
							g.setColor(0x572C09);
							g.setFont(font);
							g.drawString(items[i], x, y + 5, Graphics.BOTTOM|Graphics.HCENTER);
						}
					}
					// Restores the full-screen clip that the row drawing narrowed.
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setFont(font);
					break;
				}
				case 2: {
					//i is screen position
					for(int i = 0; i < items.length; i++) {
						//r is index of the item to display
						int r = i + (selected - 1);
						if(r >= items.length) {
							r = r - items.length;
						}
						g.drawImage(GameCanvas.swordFrames[r], itemPositions[i][0] + TileMap.W2, itemPositions[i][1]+ TileMap.H2, 0);
					}

					g.drawImage(GameScreen.cursorImage, itemPositions[0][0] + TileMap.W2 - 5,
						itemPositions[0][1]+22+ TileMap.H2, 0);

					String name = items[selected-1];

					// Item 5 is white only when the conditions on unit 0 hold, otherwise red. When
					// stats[13] is 100, its label is swapped for a fixed string.
					if(selected == 5){
						if(GameCanvas.partyIndex[GameCanvas.targetIndex] == 0 &&
								GameCanvas.units[0].stats[16] >= 0){
							g.setColor(0xffffff);
							if(GameCanvas.units[0].stats[13] == 100){
								name = "\u653e";
							}
						}else
							g.setColor(0xff0000);
					}else
						g.setColor(0xffffff);

					g.drawString(name,
							itemPositions[0][0] + TileMap.W2,
							itemPositions[0][1]+26+TileMap.H2,
							0);
					break;
				}
				case 3:
					g.setColor(0xE9BB68);
					g.fillRect(100,0,76,56);
					g.setColor(0xB25915);
					g.drawRect(100,0,76,56);
					g.setColor(0xDB8D3A);
					g.drawRect(101,1,74,54);
					GameScreen.drawPanel(g, 100, 0, 76, 56);
					if(items.length != 0){
						// Draws only the rows in the window, 17 pixels apart, with the selection
						// in red. For example, scrollTop 2 and visibleCount 3 draw items 1 to 3 at
						// y 2, 19 and 36.
						for(int i = scrollTop-1; i < scrollTop + visibleCount - 1 && i <= items.length-1; i++){
							g.setColor(0x572C0A);
							if(i == selected-1)
								g.setColor(0xff0000);
							g.drawString(items[i], 102,2+(i-scrollTop+1)*17, 0);
						}
						GameScreen.drawScrollBar(g, selected-1, 100, 0, 76, 50, items.length, 10, 17);
					}
					else{
						g.setColor(0x572C0A);
						// An empty list shows one centred placeholder character in the panel.
						g.drawString("\u7a7a",138, 25, Graphics.BASELINE|Graphics.HCENTER);
					}
					break;
				default:
					break;
			}
		}
	}
}
