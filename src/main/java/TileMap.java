import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the layers of one map read from the szm, szl and szt resources, their split tile images
 * and animation tables; shared sprite tables are static, so there is only one live map at a time.
 */
public class TileMap {

	static int spriteCount = 0;
	static Sprite2 tileSprites[][];/*List sprites in splited tileImage , -1 is blank*/

	int mapSections[];/*number of the section used by each map layer*/
	int mapIds[];	/*Map id in szt file*/
	byte tileFlags[][]; /*this map tile Flags*/
	int tilesPerRow[];/*tilesPerRow = tileSource / tileSize [width,height]*/
	int tilesPerCol[];/*tilesPerCol = tileSource / tileSize [width,height]*/
	short tileGrid[][];	/*tiles of each map layer*/
	byte mapLabels[][];	/*Name Map*/
	Hashtable tileValueMaps[];   /*Hastable convert tile index to value */

	static Sprite2 extraSprites[]; /*store items will use*/

	private int mapCols[];   /*map cols*/
	private int mapRows[];  /*map rows*/
	static int mapCount = 1; /*number section used in map, usually 1 */
	private GameWorld world;
	int tileIds[];//dem mang szmap/szt Li luu id tile cua map
	private int tileCellWidth[]; /*save tile width when splited tile image*/
	private int tileCellHeight[];/*save tile height when splited tile image*/

	private short spriteIndexes[]; /*vi tri cua sprites so hieu theo index choz dung*/
	private byte animFrames[][][]; /*array[Layer][Entry][frameCount, currentFrame, frames...]*/
	private short animTiles[][][]; /*array[Layer][Entry][frameCount, currentFrame, frames...]*/
	/**
	 * Tile word layout: bit 15 animated, bit 14 sprite, bits 10-13 slot index, bits 8-9 flip, bits
	 * 0-7 tile index where 255 means empty.
	 */
	private static final short TILE_MASK = (short) 0x3FFF;
	private static final short ANIM_MASK = (short) 0x3C00; //slot index of the tile, bits 10-13
	static final short TILE_ANIMATED = (short) 0x8000;  //tile is animating
	static final short TILE_SPRITE = 0x4000; //draw sprite
	public boolean debugMode;
	/*SPRITE ids load from szo*/
	static Sprite2 sprites[];
	static short tileInfo[]; /*tile info has 2byte : high - sprite sheet resource (255 = global), low - frame index*/
	static int spriteOffsetX[];   /*szo:1byte*/
	static int spriteOffsetY[];   /*szo:1byte*/
	static byte spriteTransforms[]; /*szo:transform sprite*/
	/**
	 * Maps the transform byte read from szo (0-3) to the transform passed to drawFrame; a byte
	 * outside 0-3 would throw when drawn.
	 */
	static int transformMap[] = { 0, 2, 1, 3 };
	public static TileMap instance;

	public TileMap() {
		instance = this;
	}

	public TileMap(GameWorld world) {
		this.world = world;
		instance = this;
	}

	public final void removeMap() {
		try {
			mapSections = null;
			tileSprites = null;
			tileFlags = null;
			mapIds = null;
			tilesPerRow = null;
			tilesPerCol = null;
			tileGrid = null;
			mapLabels = null;
			tileValueMaps = null;
			mapCols = null;
			mapRows = null;
			clearSprites();
			mapIds = null;
			tileFlags = null;
			tileCellWidth = null;
			tileCellHeight = null;
			spriteIndexes = null;
			animFrames = null;
			animTiles = null;
			tileInfo = null;
			spriteOffsetX = null;
			spriteOffsetY = null;

			spriteTransforms = null;
			System.gc();
		} catch (Exception ex) {
			System.out.println("erro:removeMap");
		}
	}

	public final void initMap(int mapId) {
		try {
			mapSections = null;

			tileSprites = null;
			tileFlags = null;
			mapIds = null;
			tilesPerRow = null;
			tilesPerCol = null;
			tileGrid = null;
			mapLabels = null;
			tileValueMaps = null;
			mapCols = null;
			mapRows = null;
			clearSprites();
			// szm holds, for every map, a section count followed by that many section numbers;
			// maps before mapId are read past byte by byte.
			InputStream szm = WarFire.instance.getClass().getResourceAsStream("/szm");
			szm.read();
			int mapTotal = szm.read();
			int mapIndex = 0;
			int skip;
			int sections;
			for (int i = 0; i < mapTotal; i++) {
				sections = szm.read();
				// mapIndex only grows while skipping, so the else branch fires exactly when the
				// loop reaches mapId; if mapId is past the last map, mapCount keeps its old value
				// and the per-layer arrays stay null.
				if (mapIndex != mapId) {
					for (int j = 0; j < sections; j++) {
						szm.read();
					}
					mapIndex++;
				} else {
					mapCount = sections;
					mapSections = new int[mapCount];
					mapIds = new int[mapCount];
					tileFlags = new byte[mapCount][];
					tilesPerRow = new int[mapCount];
					tilesPerCol = new int[mapCount];
					tileGrid = new short[mapCount][];
					mapLabels = new byte[mapCount][];
					tileValueMaps = new Hashtable[mapCount];
					mapCols = new int[mapCount];
					mapRows = new int[mapCount];
					tileCellWidth = new int[mapCount];
					tileCellHeight = new int[mapCount];
					for (int j = 0; j < mapCount; j++) {
						mapSections[j] = szm.read();
					}
					break;
				}

			}
			szm.close();
			animTiles = new short[mapCount][][];
			animFrames = new byte[mapCount][][];

			//READ FROM SZL
			int sectionIndex;
			int byteIndex;
			int entryCount;
			int pos;
			for (int i = 0; i < mapCount; i++) {
				sectionIndex = mapSections[i];
				InputStream szl = WarFire.instance.getClass().getResourceAsStream("/szl");
				szl.read();
				// The header count times 2 covers the two-byte size table itself, and each size is
				// read little endian, minus the 2 bytes already consumed from that table; for
				// example, with 3 sections and sizes 100 and 80, section 2 starts at 6 + 98 + 78 =
				// 182 bytes after the header.
				byteIndex = szl.read() * 2;
				for (int j = 0; j < sectionIndex; j++) {
					byteIndex += szl.read() + (szl.read() * 256) - 2;
				}
				szl.skip(byteIndex);
				mapCols[i] = szl.read();
				mapRows[i] = szl.read();
				mapIds[i] = szl.read(); //get id of map
				byteIndex = szl.read();
				mapLabels[i] = new byte[byteIndex];
				szl.read(mapLabels[i]);
				byteIndex = szl.read();
				tileValueMaps[i] = new Hashtable();
				for (int j = 0; j < byteIndex; j++) {
					Integer index = new Integer(szl.read());
					Integer value = new Integer(szl.read());
					tileValueMaps[i].put(index, value);
				}
				//any sprites;
				entryCount = szl.read();
				// spriteIndexes is rebuilt for each layer, so only the last layer's list survives
				// the loop.
				spriteIndexes = new short[entryCount];
				for (int j = 0; j < entryCount; j++) {
					spriteIndexes[j] = (short) szl.read();
				}

				//animation tiles are animating;
				entryCount = szl.read(); //tile are  animating.
				animTiles[i] = new short[entryCount][];
				short totalFrames;
				for (int j = 0; j < entryCount; j++) {
					// Each entry is stored as [frameCount, currentFrame, frames...]; tile frames
					// are little-endian shorts and sprite frames are single bytes.
					totalFrames = (short) szl.read();
					animTiles[i][j] = new short[totalFrames + 2];
					animTiles[i][j][0] = totalFrames;
					animTiles[i][j][1] = (short) szl.read();
					for (pos = 0; pos < totalFrames; pos++) {
						animTiles[i][j][2 + pos] = (short) (szl.read() + (szl.read() * 256));
					}
				}

				//animation sprites are animating;
				entryCount = szl.read(); //sprite  are Animating.
				animFrames[i] = new byte[entryCount][];
				int spriteFrames;
				for (int j = 0; j < entryCount; j++) {
					spriteFrames = szl.read();
					animFrames[i][j] = new byte[spriteFrames + 2];
					animFrames[i][j][0] = (byte) spriteFrames;
					animFrames[i][j][1] = (byte) szl.read();
					for (pos = 0; pos < spriteFrames; pos++) {
						animFrames[i][j][2 + pos] = (byte) szl.read();
					}
				}

				szl.read();
				sectionIndex = mapCols[i] * mapRows[i];
				tileGrid[i] = new short[sectionIndex];
				// A short stream ends the whole load here, before szt is read and before sprites
				// are built.
				try {
					for (pos = 0; pos < sectionIndex; pos++) {
						tileGrid[i][pos] = (short) (szl.read() + (szl.read() * 256));
					}
				} catch (Exception e) {
					return;
				}
				szl.close();
			}

			for (int i = 0; i < mapCount; i++) {
				InputStream szt = WarFire.instance.getClass().getResourceAsStream("/szt");
				szt.read();
				entryCount = szt.read();
				tileIds = new int[entryCount];
				for (int j = 0; j < entryCount; j++) {
					tileIds[j] = szt.read();
					// szt entries are read until the one whose id matches the layer's map id; the
					// entries before it are skipped by reading 3 fixed bytes plus their flag list.
					if (tileIds[j] == mapIds[i]) {
						tileCellWidth[i] = szt.read(); //cutting image by size
						tileCellHeight[i] = szt.read();
						szt.read();
						int h = szt.read();
						tileFlags[i] = new byte[h];
						for (int k = 0; k < h; k++) {
							tileFlags[i][k] = (byte) szt.read();
						}
						break;
					} else {
						szt.read();
						szt.read();
						szt.read();
						skip = szt.read(); //get map flags  tile will skip
						for (int k = 0; k < skip; k++) {
							szt.read();
						}
					}
				}
				// Global tile size is always taken from layer 0, so every layer is drawn with that
				// size even if its own cells differ.
				GameUtil.tileWidth = tileCellWidth[0];
				GameUtil.tileHeight = tileCellHeight[0];
				Sprite.halfW = GameUtil.tileWidth / 2;
				Sprite.halfH = GameUtil.tileHeight / 2;

				szt.close();
			}
			this.buildMapSprites();
		} catch (Exception ex) {
			System.out.println("error:initMap");
		}
	}

	/**
	 * Draws the sprites placed on one row of a map layer
	 *
	 * @param layer -map layer
	 * @param row -index tilemaps row
	 * @param startCol -first column drawn
	 * @param endCol -column after the last one drawn
	 */
	public final void drawSprites(Graphics gUtil, int layer, int row, int startCol, int endCol, int transform) {
		if (debugMode) {
			return;
		}
		// mapRows[layer] is indexed before the layer check, so a layer outside the array throws
		// instead of returning.
		if (row < 0 || row >= mapRows[layer] || layer >= mapCount) {
			return;
		}
		for (int col = startCol; col < endCol; col++) {
			short tile = tileGrid[layer][col + (row * mapCols[layer])];
			if (tile == -1) {
				continue;
			}
			int x = col * GameUtil.tileWidth - world.getCameraX(); //add local viewport
			int y = row * GameUtil.tileHeight - world.getCameraY();
			int tileType = tile & ~TILE_MASK;
			int tileValue;
			int spriteId;

			if (tileType == TILE_SPRITE) {
				// Slot index bits 10-13 select an entry in spriteIndexes; for example, 0x4C00
				// gives slot 3.
				tileValue = (TILE_MASK & tile & ANIM_MASK) >> 10;
				if (tileValue >= spriteIndexes.length) {
					continue;
				}
				spriteId = spriteIndexes[tileValue];
				if (spriteId >= sprites.length || sprites[spriteId] == null) {
					continue;
				}
				int drawX = x + ((GameUtil.tileWidth / 2) - spriteOffsetX[spriteId]);
				int drawY = y + (GameUtil.tileHeight - sprites[spriteId].getFrameHeight() + spriteOffsetY[spriteId]);

				if (drawX < world.getWidth() && drawY < world.getHeight() && drawX + sprites[spriteId].getFrameWidth() >= 0 && drawY + sprites[spriteId].getFrameHeight() >= 0) {
					sprites[spriteId].drawFrame(gUtil, drawX, drawY, 0, 0, sprites[spriteId].getFrameWidth(), sprites[spriteId].getFrameHeight(), 0x00000014, transformMap[spriteTransforms[spriteId]], transform);
				}
			} else if (tileType == (TILE_ANIMATED | TILE_SPRITE)) { //animated sprite
				tileValue = (TILE_MASK & tile & ANIM_MASK) >> 10;
				if (tileValue >= animFrames[layer].length) {
					continue;
				}
				// Index 1 holds the current frame, and frames start at index 2.
				int frameIndex = animFrames[layer][tileValue][1] + 2; //position current frame
				if (frameIndex >= animFrames[layer][tileValue].length) {
					continue;
				}
				spriteId = animFrames[layer][tileValue][frameIndex];
				// animFrames holds signed bytes, so ids above 127 turn negative and are skipped here.
				if (spriteId >= 0 && spriteId < sprites.length && sprites[spriteId] != null) {
					int drawX = x + ((GameUtil.tileWidth / 2) - spriteOffsetX[spriteId]);
					int drawY = y + (GameUtil.tileHeight - sprites[spriteId].getFrameHeight() + spriteOffsetY[spriteId]); //offset Y
					if (drawX < world.getWidth() && drawY < world.getHeight() && drawX + sprites[spriteId].getFrameWidth() >= 0 && drawY + sprites[spriteId].getFrameHeight() >= 0) {
						sprites[spriteId].drawFrame(gUtil, drawX, drawY, 0, 0, sprites[spriteId].getFrameWidth(), sprites[spriteId].getFrameHeight(), 0x00000014, transformMap[spriteTransforms[spriteId]], transform);
					}
				}
			}
		}
	}

	/**
	 * Draws the specified tile from tile graphics ,(col,row) are the tile index in tilemaps
	 *
	 * @param col -index tilemaps colum
	 * @param row -index tilemaps row
	 */
	public final void drawTile(Graphics g, int layer, int col, int row, int x, int y, int transform) {
		Sprite2 tileSprite;
		if ((col < 0 || row < 0 || col >= mapCols[layer] || row >= mapRows[layer]) || (layer >= mapCount)) {
			g.setColor(0x080a0a);
			g.fillRect(x, y, GameUtil.tileWidth, GameUtil.tileHeight); //outside of the map
			return;
		}
		short tile = tileGrid[layer][col + (row * mapCols[layer])];
		// Low byte 255 marks an empty cell, and nothing is drawn for it, not even the background.
		if ((tile & 0x00FF) == 255) {  //EMPTY TILES-> DO NOT DRAW TILES
			return;
		}
		int flipTransform = tile & 0x00000300; //flip  tile render:select tiles
		int spriteType = tile & ~TILE_MASK;
		// The low byte is a cell number in the split tileset read row by row; for example, cell 13
		// with 5 cells per row is column 3, row 2.
		int tileCellW = (tile & 0x00FF) % tilesPerRow[layer]; // tile size  cutting
		int tileCellH = (tile & 0x00FF) / tilesPerRow[layer]; //image

		if (debugMode) {
			g.setColor(0x000000);
			g.fillRect(x, y, GameUtil.tileWidth, GameUtil.tileHeight); //use for debug in map
			int tileId = getTileId(layer, col * GameUtil.tileWidth, row * GameUtil.tileHeight);
			int mapFlags = getTileFlags(layer, col * GameUtil.tileWidth, row * GameUtil.tileHeight);

			if (flipTransform == 0x100) {
				// mapFlags is treated as 0 or 1 and toggled for horizontal flips.
				mapFlags = 1 - mapFlags;
			} else if (flipTransform == 0x200) {
				// tileId is treated as a 3x3 code (row = id / 3, column = id % 3), and these flips
				// swap row and column; for example, 5 becomes 7.
				tileId = (tileId % 3) * 3 + (tileId / 3);
				mapFlags = 1 - mapFlags;

			} else if (flipTransform == 0x300) {
				tileId = (tileId % 3) * 3 + (tileId / 3);
			}
			int[] topX = {
				x, x + GameUtil.tileWidth, x + GameUtil.tileWidth
			};
			int[] topY = {
				y, y, y + GameUtil.tileHeight
			};
			int[] botX = {
				x, x + GameUtil.tileWidth, x
			};
			int[] botY = {
				y + GameUtil.tileHeight, y + GameUtil.tileHeight, y
			};

			if (mapFlags == 1) {
				topX[2] = x;
				botX[2] = x + GameUtil.tileWidth;
			}

			if (tileId / 3 == 1) { // top flags
				g.setColor(0xffff00);
				g.fillTriangle(topX[0], topY[0], topX[1], topY[1], topX[2], topY[2]);
			}

			if (tileId % 3 == 1) {//bot flags
				g.setColor(0xffff00);
				g.fillTriangle(botX[0], botY[0], botX[1], botY[1], botX[2], botY[2]);
			}
		} else {
			// The first pass draws the stored tile, and the second, only for animated tiles,
			// overlays the current frame of its animation entry.
			for (int i = 0; i < 2; i++) {
				if (i == 1) { //render animation if it can
					if (spriteType == TILE_ANIMATED) {
						tile = (short) getAnimatedTile(layer, tile);
					} else {
						break;
					}
					flipTransform = tile & 0x00000300; //Mask only flip renders
					spriteType = tile & ~TILE_MASK;
					tileCellW = (tile & 0x00FF) % tilesPerRow[layer]; // tile size  cutting
					tileCellH = (tile & 0x00FF) / tilesPerRow[layer]; //image
				}

				tileSprite = tileSprites[layer][tile & 0x00FF];

				if (flipTransform == 0x100) {
					tileSprite.drawFrame(g, x, y, tileCellW * GameUtil.tileWidth, tileCellH * GameUtil.tileHeight, GameUtil.tileWidth, GameUtil.tileHeight,
							Graphics.LEFT | Graphics.TOP, 2, transform);
				} else if (flipTransform == 0x200) {
					tileSprite.drawFrame(g, x, y, tileCellW * GameUtil.tileWidth, tileCellH * GameUtil.tileHeight, GameUtil.tileWidth, GameUtil.tileHeight,
							Graphics.LEFT | Graphics.TOP, 1, transform);
				} else if (flipTransform == 0x300) {
					tileSprite.drawFrame(g, x, y, tileCellW * GameUtil.tileWidth, tileCellH * GameUtil.tileHeight, GameUtil.tileWidth, GameUtil.tileHeight,
							Graphics.LEFT | Graphics.TOP, 3, transform);
				} else { ///NO ROTATION
					tileSprite.drawFrame(g, x, y, tileCellW * GameUtil.tileWidth, tileCellH * GameUtil.tileHeight, GameUtil.tileWidth, GameUtil.tileHeight,
							Graphics.LEFT | Graphics.TOP, 0x00, transform);
				}
			}
		}
	}

	public final void splitTileImage(int mapIndex, javax.microedition.lcdui.Image img) {
		int xCop = tileCellWidth[mapIndex];
		int yCop = tileCellHeight[mapIndex];
		// Leftover pixels past a whole cell are dropped; for example, a 100 px wide image with 16
		// px cells gives 6 cells per row.
		int totalX = img.getWidth() / xCop;
		int totalY = img.getHeight() / yCop;
		tilesPerRow[mapIndex] = totalX; //get list of sprite per row
		tilesPerCol[mapIndex] = totalY; //get list of sprite per column

		tileSprites[mapIndex] = new Sprite2[totalX * totalY]; //spit tile image by size
		for (int i = 0; i < totalY; i++) {
			for (int j = 0; j < totalX; j++) { //create tile part
				tileSprites[mapIndex][i * totalX + j] = new Sprite2(javax.microedition.lcdui.Image.createImage(img, (xCop * j), (yCop * i), xCop, yCop, 0));
			}
		}
	}

	/**
	 * Load a map image
	 */
	public final javax.microedition.lcdui.Image loadMapImage(int id) {
		javax.microedition.lcdui.Image img = null;
		try {
			img = GameUtil.loadSpriteFrame((byte) 0x01, id, "map/img").getImage();
		} catch (Exception convertEx) {
		}

		return img;
	}

	public void loadSprites(int indexs[]) {
		int imgIds[] = new int[indexs.length]; //load sprite small
		for (int i = 0; i < indexs.length; i++) {
			if (indexs[i] == -1) {
				imgIds[i] = -1;
			} else {
				// The low byte of tileInfo is the frame index; -1 marks an entry whose sprite is
				// loaded elsewhere.
				imgIds[i] = tileInfo[indexs[i]] & 0x00ff; //load type= small
			}
		}
		Sprite2 sprs[] = GameUtil.loadSpriteSheet((byte) 3, imgIds, "map/img");
		for (int i = 0; i < indexs.length; i++) {
			if (sprs[i] != null) {
				sprites[indexs[i]] = sprs[i];
			}
		}
	}

	/**
	 * Reads frame rectangles of sprite sheet resId from szc and cuts the frames named in index out
	 * of img; entries whose frame is not found stay null, and read errors return a partly filled
	 * array.
	 */
	public Sprite2[] loadSpriteFrames(int resId, int index[], javax.microedition.lcdui.Image img) {
		if (resId < 0) return null;
		Sprite2 sprite[] = new Sprite2[index.length];
		int x, y, width, height;
		try {
			int pozt = 0;
			InputStream in = WarFire.instance.getClass().getResourceAsStream("/szc");
			in.read();
			int totalSpriteSheets = in.read();
			// Side effect: the frame count of every sheet is stored in GameWorld.sheetFrameCounts,
			// with the sheet count at slot 0.
			GameWorld.sheetFrameCounts = new int[totalSpriteSheets + 1];
			GameWorld.sheetFrameCounts[pozt++] = totalSpriteSheets;
			int numFrames;
			for (int spriteSheetIndex = 0; spriteSheetIndex < totalSpriteSheets; spriteSheetIndex++) {
				numFrames = in.read(); ///total sprite frames is supported
				GameWorld.sheetFrameCounts[pozt++] = numFrames;
				if (spriteSheetIndex == resId) { ///requested sprite sheet
					for (int j = 0; j < numFrames; j++) {
						x = in.read();
						y = in.read();
						width = in.read();
						height = in.read();
						for (int k = 0; k < index.length; k++) {
							if (sprite[k] == null && j == index[k]) {
								sprite[k] = new Sprite2(img, x, y, width, height);
							}
						}
					}
				} else {
					in.skip(numFrames * 4);
				}
			}
			in.close();
		} catch (Exception e) {
		}
		return sprite;
	}

	public static final void readSzoFile() {
		try {
			/*ReadSZO*/
			InputStream in = WarFire.instance.getClass().getResourceAsStream("/szo");
			in.read();
			spriteCount = in.read();
			tileInfo = new short[spriteCount];
			spriteOffsetX = new int[spriteCount];
			spriteOffsetY = new int[spriteCount];
			spriteTransforms = new byte[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				// Stored little endian: the high byte is the sprite sheet (255 means global) and
				// the low byte is the frame index.
				tileInfo[i] = (short) (in.read() + (in.read() << 8));
				spriteOffsetX[i] = in.read() & 0xFF;
				spriteOffsetY[i] = in.read() & 0xFF;
				spriteTransforms[i] = (byte) in.read();
			}
			in.close();
		} catch (Exception ex) {
			System.out.println("error: readSZOFile");
		}
	}

	/**
	 * Returns the raw tile at the pixel position in the map
	 *
	 * @param layer
	 * @param x -pixel x in the map
	 * @param y -pixel y in the map
	 */
	public final int getRawTile(int layer, int x, int y) {
		if (layer >= mapCount) {
			return 0;
		}
		// Pixel positions are clamped to the layer edges, so off-map lookups return the nearest
		// border tile.
		int col = x / GameUtil.tileWidth;
		int row = y / GameUtil.tileHeight;
		if (col >= mapCols[layer]) {
			col = mapCols[layer] - 1;
		}
		if (col < 0) {
			col = 0;
		}
		if (row >= mapRows[layer]) {
			row = mapRows[layer] - 1;
		}
		if (row < 0) {
			row = 0;
		}
		return tileGrid[layer][col + (row * mapCols[layer])];
	}

	/**
	 * Returns the value mapped to the tile index, 0 when there is none
	 *
	 * @param layer
	 * @param index -tile index
	 */
	public final int getTileValue(int layer, int index) {
		// Only the low byte is used as the key, so flag bits never affect the lookup.
		Integer mIndex = new Integer(index & 0xFF);
		if (layer >= mapCount || !tileValueMaps[layer].containsKey(mIndex)) {
			return 0; //get value of index in tile index
		}
		return ((Integer) tileValueMaps[layer].get(mIndex)).intValue(); //Table has index_i , value_i
	}

	/**
	 * Returns the mapindex in the map
	 *
	 * @param layer
	 * @param x -pixel x in the map
	 * @param y -pixel y in the map
	 */
	public final int getTileId(int layer, int x, int y) {
		short currentType = getTileType(layer, x, y);
		if (currentType == TILE_ANIMATED) {
			int rawTile = getRawTile(layer, x, y); ///get raw
			rawTile = getAnimatedTile(layer, rawTile);
			return getTileValue(layer, rawTile);
		} else {
			return getRawTile(layer, x, y) & 0x00FF;
		}
	}

	/**
	 * Returns the flags of the tile at the pixel position in the map
	 *
	 * @param layer
	 * @param x -pixel x in the map
	 * @param y -pixel y in the map
	 */
	public final int getTileFlags(int layer, int x, int y) {
		int index = 0;
		if (getTileType(layer, x, y) == TileMap.TILE_ANIMATED) {
			int rawTile = getRawTile(layer, x, y);
			index = getAnimatedTile(layer, rawTile);
		} else {
			index = getRawTile(layer, x, y);
		}
		if ((index & 0x00FF) == 255) {
			return 0;
		}
		return tileFlags[layer][index & 0x00FF];
	}

	public final short getTileType(int layer, int x, int y) {
		short tile = (short) getRawTile(layer, x, y);
		// The -1 blank is reported as type 0.
		if (tile == -1) {
			return 0;
		}
		short type = (short) (tile & ~TILE_MASK);
		return type;
	}

	public final int getAnimatedTile(int layer, int value) {
		// The slot index is read from bits 10-13; if it has no entry or the frame is out of range,
		// the value is returned unchanged.
		int index = (value & (0x00003C00)) >> 10;  //4 bit to 1 dec
		if (index >= animTiles[layer].length) {
			return value;
		}
		int offset = 2 + animTiles[layer][index][1]; //current frame of the entry
		if (offset >= animTiles[layer][index].length) {
			return value;
		}
		return animTiles[layer][index][offset];
	}

	public final void setTile(int layer, int x, int y, int spriteType, int index) {
		if (layer >= mapCount) {
			return;
		}
		int _pt = x + (y * mapCols[layer]);
		// Keeps the low 14 bits, adds the type bits, clears the old slot bits and then ORs in
		// index << 10; an index above 15 spills into the type bits.
		short value = (short) ((short) ((short) ((short) (tileGrid[layer][_pt] & TILE_MASK) | spriteType) & ~ANIM_MASK) | (index << 10));
		tileGrid[layer][_pt] = value;
	}

	/**
	 * Returns the value of the slot in the map layer
	 *
	 * @param layer
	 * @param x
	 * @param y
	 * @param type
	 */
	public final int getTileSlot(int layer, int x, int y, int type) {
		if (layer >= mapCount) {
			return -1;
		}
		int _pt = x + (y * mapCols[layer]);
		short value = tileGrid[layer][_pt];
		if ((value & ~TILE_MASK) != type) {
			return -1;
		}
		int i = (value & ANIM_MASK) >> 10;
		return i;
	}

	public final int getMapCols() {
		return mapCols[0];
	}

	public final int getMapRows() {
		return mapRows[0];
	}

	/*clear all sprites store in memory and clean all extra image used*/

	public final void clearSprites() {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = null;
			}
		}
		if (extraSprites != null) {
			for (int i = 0; i < extraSprites.length; i++) {
				extraSprites[i] = null;
			}
		}
	}

	public final void advanceAnimation(int cycle) {
		// Frames advance once every 4 cycles, and each entry wraps back to 0 at its own
		// frameCount.
		if (cycle % 4 != 0) { //advance only every fourth cycle
			return;
		}
		for (int i = 0; i < mapCount; i++) {
			for (int j = 0; j < animTiles[i].length; j++) {
				animTiles[i][j][1]++;
				if (animTiles[i][j][1] >= animTiles[i][j][0]) {
					animTiles[i][j][1] = 0;
				}
			}
			for (int j = 0; j < animFrames[i].length; j++) {
				animFrames[i][j][1]++;
				if (animFrames[i][j][1] >= animFrames[i][j][0]) {
					animFrames[i][j][1] = 0;
				}
			}
		}
	}

	public void clearCache() {
		tileSprites = null;
		sprites = null;
		extraSprites = null; /*store items will use*/
		System.gc();
	}

	/**
	 * Splits each layer's tileset, then fills the static sprites table: global sprites (sheet 255)
	 * and animation frames come through loadSprites, and the rest are cut from their own sheets.
	 */
	public void buildMapSprites() {
		tileSprites = new Sprite2[mapCount][];
		//Initialize the map for load tile
		int totalIds = tileIds.length;
		for (int i = 0; i < mapCount; i++) {
			for (int j = 0; j < totalIds; j++) {
				if (tileIds[j] == mapIds[i]) {
					this.splitTileImage(i, this.loadMapImage(tileIds[j])); ///load sprite from szt
					break;
				}
			}
		}
		sprites = new Sprite2[TileMap.spriteCount];
		int totalAnimFrames = 0;
		int totalSprites = spriteIndexes.length;
		short animCount;
		for (int i = 0; i < mapCount; i++) {
			animCount = (short) animFrames[i].length;//num animation tile
			for (short j = 0; j < animCount; j++) {
				totalAnimFrames += animFrames[i][j].length - 2;
			}
		}
		// The first spriteIndexes.length slots are sprites placed on the map, and the animation
		// frame ids follow.
		int[] indexs = new int[totalAnimFrames + totalSprites];
		for (int i = 0; i < spriteIndexes.length; i++) {
			if (((TileMap.tileInfo[spriteIndexes[i]] & 0xFF00) >> 8) == 255) {//global sprite images
				indexs[i] = spriteIndexes[i];
			} else {
				indexs[i] = -1;
			}
		}

		TileMap.extraSprites = new Sprite2[60]; ///extra sprites are loaded in map				
		int offset = spriteIndexes.length;
		int totalFrames;
		int total;
		for (int i = 0; i < mapCount; i++) {
			total = animFrames[i].length;
			for (int j = 0; j < total; j++) {
				totalFrames = animFrames[i][j].length - 2;
				for (int k = 0; k < totalFrames; k++) {
					indexs[offset] = animFrames[i][j][2 + k];
					offset++;
				}
			}
		}
		//List sprite in Map
		this.loadSprites(indexs);

		totalSprites = spriteIndexes.length;
		int currentIndexSprite = 0;
		//split sprite info from szo into resource id and frame index
		Vector vIndexSprite = null;
		int spritesExResId[] = new int[totalSprites];
		int spritesExIndex[] = new int[totalSprites];
		for (int i = 0; i < totalSprites; i++) {
			currentIndexSprite = spriteIndexes[i];
			short sprtInfo = tileInfo[currentIndexSprite]; //get sprite info each sprite index
			spritesExResId[i] = (sprtInfo & 0xFF00) >> 8;
			spritesExIndex[i] = sprtInfo & 0xFF; // index (CELL)
			if (spritesExResId[i] == 255) {
				spritesExResId[i] = -1;
			}
		}
		Sprite2[] mapSprites = GameUtil.loadSpriteSheet((byte) 2, spritesExResId, "map/img");
		vIndexSprite = new Vector();

		int index = 0;
		for (int i = 0; i < totalSprites; i++) {
			vIndexSprite.removeAllElements();
			if (spritesExResId[i] >= 0 && spritesExResId[i] != 255) {
				//Prepare load list by resid
				vIndexSprite.addElement(new Integer(spritesExIndex[i]));
				// Later sprites on the same sheet are marked -2 so that one loadSpriteFrames call
				// serves them all; after assignment they become -3 so they are never reassigned.
				for (int j = i + 1; j < totalSprites; j++) {
					if (spritesExResId[i] == spritesExResId[j]) {
						vIndexSprite.addElement(new Integer(spritesExIndex[j]));
						spritesExResId[j] = -2;
					}
				}
				//frames from the same sheet are loaded together
				int resIndex[] = new int[vIndexSprite.size()];
				for (int j = 0; j < vIndexSprite.size(); j++) {
					resIndex[j] = ((Integer) vIndexSprite.elementAt(j)).intValue();
				}
				Sprite2[] loadFrames = this.loadSpriteFrames(spritesExResId[i], resIndex, mapSprites[i].getImage());
				spritesExResId[i] = -2;
				index = 0;
				for (int k = 0; k < totalSprites; k++) {
					if (spritesExResId[k] == -2) {
						// loadFrames comes back in resIndex order, which follows the -2 marks in
						// ascending k, so each sprite gets its own frame.
						TileMap.sprites[spriteIndexes[k]] = loadFrames[index++];
						spritesExResId[k] = -3;
					}
				}
			}
		}
		System.gc();
	}
}
