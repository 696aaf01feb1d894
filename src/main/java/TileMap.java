/*
 * Loads a tile map from a resource named by its number, spawns the units and creatures placed in
 * it, and paints it around a camera using two off-screen buffers. The constructor calls loadMap,
 * which fills the static size fields and the map and objmap grids and repopulates GameCanvas.units
 * and mapCreatures; it then works out how many tiles cover the screen. createBuffers must run
 * before draw, because draw paints the background into those buffers. That happens in full on the
 * first paint; during a scroll, draw shifts the previous frame, adds the new strip and swaps the
 * buffers. Objects are drawn straight onto the target each frame. Nearly all state is static, so
 * only one map is live at a time.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

	public static boolean needsRedraw = false;
	/**
	 * Background tile indices by [row][column]; -1 leaves a cell undrawn.
	 */
	public static byte map[][];
	/**
	 * Object codes per cell: -2 to -26 select units[-code-2], -27 and below select
	 * mapCreatures[-code-27] after loading, 0 and above are sprite-group frames, and -1 and -128
	 * are empty.
	 */
	public static byte objmap[][];

	public static int mapPixelWidth, mapPixelHeight;

	public static int tileWidth;
	public static int tileHeight;

	public static int nCols;
	public static int nRows;

	/**
	 * Tiles needed to cover the screen, rounded up; for example, a 176-pixel width with 20-pixel
	 * tiles gives 8, then 9.
	 */
	public static int xTiles;
	public static int yTiles;

	public boolean firstPaint;

	public final static int W = GameCanvas.screenW;
	public final static int H = GameCanvas.screenH;
	
	public static final int W2 = W >>> 1;
	public static final int H2 = H >>> 1;
	/**
	 * One more than the covering count, because a view offset part-way into a tile straddles an
	 * extra column or row; setViewSpan overrides both.
	 */
	public static int maxViewX;
	public static int maxViewY;
	public static Image bufferImg;
	public static Graphics bufferGr;
	public static Image extraBufImg;
	public static Graphics extraBufGr;
	
	/** Creates a new instance of TileMap */
	public TileMap(int mapNr) {

		loadMap("/" + mapNr + ".m");

		xTiles = GameCanvas.screenW / tileWidth;
		yTiles = GameCanvas.screenH / tileHeight;

		if (GameCanvas.screenW % tileWidth != 0) {
			++xTiles;
		}
		if (GameCanvas.screenH % tileHeight != 0) {
			++yTiles;
		}

		maxViewX = xTiles + 1;
		maxViewY = yTiles + 1;

		firstPaint = true;
	}

	public static void createBuffers() {
		// The buffers are fixed at 176 by 208 pixels.
		bufferImg = Image.createImage(176, 208);
		bufferGr = bufferImg.getGraphics();
		extraBufImg = Image.createImage(176, 208);
		extraBufGr = extraBufImg.getGraphics();
	}

	public static void setViewSpan(int cols, int rows) {
		maxViewX = cols;
		maxViewY = rows;
	}

	private static boolean loadMap(String mapFileName) {

		// The leading slash makes the path absolute on the classpath.
		InputStream is = mapFileName.getClass().getResourceAsStream(mapFileName);
		if(is != null) {
			try {

				// The header is four bytes (columns, rows, tile width, tile height), each cast to
				// a signed byte.
				nCols = (byte) is.read();
				nRows = (byte) is.read();
				// Chapter 12 triples the row count; the rows after the first third are copies of
				// it.
				if(GameCanvas.chapter == 12){
					nRows = nRows*3;
				}
				tileWidth = (byte) is.read();
				tileHeight = (byte) is.read();

				mapPixelWidth = nCols * tileWidth;
				mapPixelHeight = nRows * tileHeight;

			} catch(Exception ex) { }
			
			{
				// If the header read threw, the dimensions keep the previous map's static values.
				map = new byte[nRows][nCols];
                                objmap = new byte[nRows][nCols];
				
				for(int i=0; i < map.length; ++i) {
					try {
						// chapter 12 repeats the first third of the map
						if(GameCanvas.chapter == 12 && i >= (nRows)/3){
							for(int j=0; j < nCols; ++j){
								// With 30 rows, row 10 copies row 0 and row 25 copies row 15.
								map[i][j] = map[i % ((nRows)/3)][j];
							}
						}else
							is.read(map[i], 0, nCols);
					}
					catch(Exception ex) { }
				}
                                
				// Clears every unit slot from 3 up, keeping slots 0 to 2.
				for(int i = 3; i < GameCanvas.units.length; i++){
					GameCanvas.units[i] = null;
				}
				GameCanvas.mapCreatures = new Vector();
				// Creatures with index 25 or more get codes -27, -28 and so on in load order, so
				// -code-27 is their position in mapCreatures.
				byte marker = -27;
				for(int i = 0; i < objmap.length; i++){
					for(int j = 0; j < objmap[0].length; j++){
						try{
							if(GameCanvas.chapter == 12)
							if(i >= (nRows)/3){
								// By this point the first third already holds rewritten creature
								// codes. Any code below -25 in a copied row becomes -28, which
								// makes the spawn code below add a fresh creature for each copy.
								if(objmap[i%((nRows)/3)][j] < -25 && objmap[i%((nRows)/3)][j] != -128){
									objmap[i][j] = -28;
                                    System.out.println(objmap[i%((nRows)/3)][j]);
								}else{
									objmap[i][j] = objmap[i%((nRows)/3)][j];
								}	
							}else objmap[i][j] = (byte) is.read();
							else objmap[i][j] = (byte) is.read();
						}catch(Exception ex) { }
						byte b;
						// Every code below -1 except -128 spawns something at the cell centre, for
						// example column 3 with 16-pixel tiles at x = 56.
						if((b = objmap[i][j]) < - 1 && b != -128) {
							int[] data = new int[7];

							int index = -b - 2;
							data[0] = index;
							data[1] = 0;
							data[2] = j * tileWidth + (tileWidth/2);
							data[3] = i * tileHeight + (tileHeight/2);
							data[4] = 0;
							data[5] = 0;
							data[6] = 0;
							// Indexes under 25 fill a units slot, except slot 5 in chapter 1 once
							// scriptFlags[12] is 1.
							if(index < 25){
								if(GameCanvas.chapter == 1 && GameCanvas.scriptFlags[12] == 1 && index == 5){
								}else{
									GameCanvas.units[index] = new Creature();
									GameCanvas.units[index].load(data,1);}
							}else{
								if(GameCanvas.scriptLineIndex == 148){
									objmap[i][j] = -1;
								}else{
									objmap[i][j] = marker;
									marker--;
									Creature cr = new Creature();
									cr.load(data, 1);
									GameCanvas.mapCreatures.addElement(cr);
								}
							}
						}
					}
				}
			}
		}
		try{
			is.close();
		} catch(Exception x) {
		}

		return true;
	}

	public final void draw(Graphics g, int cameraX, int cameraY, Image[] imgs) {
		// The camera marks the screen centre, so subtracting half the screen gives the top-left
		// map pixel; for example, cameraX 100 with W2 88 gives offset 12, column 0, x0 -12.
		int srcYOffset = cameraY - H2;
		int srcXOffset = cameraX - W2;
		// map coordinates are taken on a 16-pixel grid
		int iTiles	 = srcYOffset / 16;        // vertical map coordinate
		int y0		 = -(srcYOffset % tileHeight); // (y0, x0) is top left
		int jTiles	 = srcXOffset / 16;        // horizontal map coordinate
		int x0		 = -(srcXOffset % tileWidth);     // pixel coordinates
		int jTilesEnd  = jTiles + maxViewX;
		int iTilesEnd  = iTiles + maxViewY;
		
		// When the view starts left of the map, drawing begins at column 0, shifted right by the
		// gap.
		if(jTiles < 0) {
			jTiles  = 0;
			x0 = -srcXOffset;

		}
		if(iTiles < 0) {
			iTiles  = 0;
			y0  = -srcYOffset;

		}
		if(jTilesEnd > nCols) {
			jTilesEnd  = nCols;
		}
		if(iTilesEnd > nRows) {
			iTilesEnd  = nRows;
		}
		needsRedraw = false;
		// The first paint fills the whole buffer, then syncs the camera from its last values and
		// stops any scroll.
		if(firstPaint) {
			bufferGr.setColor(0x000000);
			bufferGr.fillRect(0, 0, W, H);
			extraBufGr.setColor(0x000000);
			extraBufGr.fillRect(0, 0, W, H);
			drawTiles(bufferGr, jTiles, iTiles, jTilesEnd, iTilesEnd, x0, y0);
			firstPaint   = false;
			GameCanvas.cameraX  = GameCanvas.lastCameraX;
			GameCanvas.cameraY = GameCanvas.lastCameraY;
			GameCanvas.scrollDir = 0;		//no scrolling
		} else {
			if(GameCanvas.scrollDir != 0) {
				//scrolling in progress
				extraBufGr.setColor(0x000000);
				extraBufGr.fillRect(0, 0, W, H);

				if(GameCanvas.scrollDir == 2) {
					//**** scrolling right
					extraBufGr.drawImage(bufferImg, -GameCanvas.scrollDist, 0, 0);
					// Finds the column at the right edge before this step and draws two columns
					// there. For example, cameraX 200, W2 88, scrollDist 4 and 16-pixel tiles give
					// column 17 with offset 12.
					int startCol = (cameraX + W2 - GameCanvas.scrollDist) / tileWidth;
					int offsetX = (cameraX + W2 - GameCanvas.scrollDist) % tileWidth;
					int jEnd = startCol + 2;
					if(jEnd > nCols)
					{
						jEnd = nCols;
					}
					drawTiles(extraBufGr, startCol, iTiles, jEnd, iTilesEnd, W - GameCanvas.scrollDist - offsetX, y0);

				} else if(GameCanvas.scrollDir == 1) {
					//**** scrolling up
					extraBufGr.drawImage(bufferImg, 0, GameCanvas.scrollDist, 0);
					drawTiles(extraBufGr, jTiles, iTiles, jTilesEnd, iTiles + 2, x0, y0);
				} else if(GameCanvas.scrollDir == 4) {
					//**** scrolling left
					extraBufGr.drawImage(bufferImg, GameCanvas.scrollDist, 0, 0);
					drawTiles(extraBufGr, jTiles, iTiles, jTiles + 2, iTilesEnd, x0, y0);
				} else if(GameCanvas.scrollDir == 3) {
					//**** scrolling down
					extraBufGr.drawImage(bufferImg, 0, -GameCanvas.scrollDist, 0);
					// This mirrors the right-scroll case vertically, drawing two rows along the
					// bottom edge.
					int startRow = (cameraY + H2 - GameCanvas.scrollDist) / tileWidth;
					int offsetY = (cameraY + H2 - GameCanvas.scrollDist) % tileWidth;
					int iEnd = startRow + 2;
					if(iEnd > nRows) {
						iEnd = nRows;
					}
					drawTiles(extraBufGr, jTiles, startRow, jTilesEnd, iEnd, x0, H - GameCanvas.scrollDist - offsetY);
				}

				// The swap makes bufferImg hold the newest frame, so the next scroll shifts from
				// it.
				Graphics tmp = extraBufGr;
				extraBufGr = bufferGr;
				bufferGr = tmp;
				Image ttmp = extraBufImg;
				extraBufImg = bufferImg;
				bufferImg = ttmp;
			}

		}
		g.drawImage(bufferImg, 0, 0, 0);
		// The object pass extends 5 tiles past the view so that objects anchored just off-screen
		// still draw.
		iTilesEnd = iTiles + maxViewY + 5;
		jTilesEnd = jTiles + maxViewX + 5;
		if(jTilesEnd > nCols) {
			jTilesEnd = nCols;
		}
		if(iTilesEnd > nRows) {
			iTilesEnd = nRows;
		}
			// Objects are positioned at tile centres, half of a 16-pixel tile.
			int x = x0 + 8;
			int y = y0 + 8;


		for(int r = iTiles; r < iTilesEnd; ++r) {
			int cx = x;
			for(int c = jTiles; c < jTilesEnd; ++c) {

				// Values of -27 and below index mapCreatures, -2 to -26 index units, and 0 or above
				// are animation frames.
				if(objmap[r][c] < -1 && objmap[r][c] != -128 && GameCanvas.state != 8){
					if(objmap[r][c] <= -27){
						((Creature)GameCanvas.mapCreatures.elementAt(-objmap[r][c]-27)).draw(g,cameraX,cameraY);
					}else{
						// A unit is skipped when its slot is empty or it is not placed.
						if(GameCanvas.units[-objmap[r][c]-2] != null){
							if(GameCanvas.units[-objmap[r][c]-2].placed)
								GameCanvas.units[-objmap[r][c]-2].draw(g,cameraX,cameraY);
						}
					}
		
				}else if(objmap[r][c] > -1){
					if(needsRedraw || GameCanvas.chapter != 27){
						guangMing.drawSpriteGroup(g, imgs, cx,
										y, objmap[r][c], 0, guangMing.spriteOffsets);
					}
				}
				cx += tileWidth;
			}
			y += tileHeight;
		}
	}

	private static void drawTiles(Graphics g, int jStart, int iStart, int jEnd, int iEnd, int x0, int y0) {

		int cx, cy;
		cy = y0;
		for(int r = iStart; r < iEnd; ++r) {
			cx = x0;
			for(int c = jStart; c < jEnd; ++c) {
				if(map[r][c] != -1){
					// Entry layout: image index, source x, y, width, height, and an optional sixth
					// transform value (0 when absent).
					short[] spS = guangMing.spriteRegions[map[r][c]];

					drawTile(g, GameCanvas.images[spS[0]], guangMing.spriteRegions[map[r][c]][1],
							guangMing.spriteRegions[map[r][c]][2], guangMing.spriteRegions[map[r][c]][3],
							guangMing.spriteRegions[map[r][c]][4], cx, cy, 0, guangMing.spriteRegions[map[r][c]].length == 6?guangMing.spriteRegions[map[r][c]][5]:0);
				}
				cx += TileMap.tileWidth;
			}
			cy += TileMap.tileHeight;
		}
	}

	public static void drawTile(Graphics g, Image img, int srcx, int srcy, int w, int h, int x, int y, int anchor, int trans) {
		// Clipping to the destination cell lets transform 0 draw the whole image offset so that
		// only the source region shows. Values 1 to 5 pick a rotation or mirror; any other value
		// draws nothing.
		g.setClip(x, y, w, h);
		g.clipRect(x, y, w, h);
		if(trans == 0) {
			g.drawImage(img, x - srcx, y - srcy, anchor);
		} else if(trans == 1) {
			g.drawRegion(img, srcx, srcy, w, h, Sprite.TRANS_ROT270, x, y, anchor);
		} else if(trans == 2) {
			g.drawRegion(img, srcx, srcy, w, h, Sprite.TRANS_ROT180, x, y, anchor);
		} else if(trans == 3) {
			g.drawRegion(img, srcx, srcy, w, h, Sprite.TRANS_ROT90, x, y, anchor);
		} else if(trans == 4) {
			g.drawRegion(img, srcx, srcy, w, h, Sprite.TRANS_MIRROR, x, y, anchor);
		} else if(trans == 5) {
			g.drawRegion(img, srcx, srcy, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
		}
		// Resets the clip to the full screen for later drawing.
		g.setClip(0, 0, TileMap.W, TileMap.H);
	}

}
