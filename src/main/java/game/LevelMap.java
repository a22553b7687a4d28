/*
 * Holds the stage's tile grid and answers tile questions from the player and sprite code in tile
 * cells. loadMap reads the grid, places the player at the map's start position and resets its
 * facing and phase. drawTiles draws the columns chosen by GameWorld.updateScroll. The collision
 * queries shift world pixels right by 4 or 5 bits to get a cell, and they catch out-of-grid
 * lookups, in some cases changing GameCanvas screen state.
 */
package game;

import java.io.DataInputStream;

//-----------------------------------------------------------------------------
// マップ データ
public class LevelMap {
	public static byte[][] tiles;
	public static byte[][] overlay;
	public static int rows;
	public static int cols;

	//-----------------------------------------------------------------------------
	// マップデータ　ロード
	public static void loadMap(String name) {
		try {
			DataInputStream in = new DataInputStream(name.getClass()
					.getResourceAsStream(name));
			// The resource holds big-endian ints rows and cols, then rows*cols tile bytes row by
			// row, then the player's start x and y. Any failure is swallowed, leaving whatever was
			// read so far.
			rows = in.readInt();
			cols = in.readInt();
			tiles = new byte[rows][cols];
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					tiles[row][col] = in.readByte();
				}
			}
			GameWorld.posX = in.readInt();
			GameWorld.posY = in.readInt();
			GameWorld.direction = 1;
			GameWorld.phase = 0;
			in.close();
			in = null;
			System.gc();
		} catch (Exception exception) {
		}
	}

	//-----------------------------------------------------------------------------
	// マップ描く
	public void drawTiles() {
		// Only the first seven rows are drawn, and tile 0 is skipped as empty.
		for (int row = 0; row < 7; row++) {
			for (int col = GameWorld.startCol; col < GameWorld.endCol; col++) {
				byte b = tiles[row][col];
				if (b == 0)
					continue;
				drawTile(col, row, b);
			}
		}
	}

	public void drawTile(int col, int row, int tile) {
		int dx = col << 4;
		int dy = row << 4;
		// The tile picks a cell in a four-wide 16 px sheet, and the sheet is shifted so that cell
		// falls inside the clip. Example: tile 6 at column 10, row 3 with scrollX 100 gives a clip
		// at 60,48 and an image at 28,32. Anchor 20 is TOP|LEFT.
		int sx = dx - ((tile % 4) << 4) - GameWorld.scrollX;
		int sy = dy - (tile / 4 << 4);
		GameCanvas.graphics.setClip(dx - GameWorld.scrollX, dy, 16, 16);
		GameCanvas.graphics.drawImage(GameCanvas.images[1], sx, sy, 20);
	}

	/**
	 * Same placement with 32 px cells from images[3].
	 */
	public void drawBigTile(int col, int row, int tile) {
		int dx = col << 5;
		int dy = row << 5;
		int sx = dx - ((tile % 4) << 5) - GameWorld.scrollX;
		int sy = dy - (tile / 4 << 5);
		GameCanvas.graphics.setClip(dx - GameWorld.scrollX, dy, 32, 32);
		GameCanvas.graphics.drawImage(GameCanvas.images[3], sx, sy, 20);
	}

	//-----------------------------------------------------------------------------
	// 座標のタイル判定
	public static byte isTileAt(int x, int y, int xOffset, int yOffset) {
		// The shift binds after the addition; a cell counts only if it holds 0x11, and cells
		// outside the grid count as 0.
		int col = x + xOffset >> 4;
		int row = y + yOffset >> 4;
		try {
			if (tiles[row][col] != 0x11) {
				return 0;
			} else {
				return 1;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Kinds 4..7 report 2 and the rest 0; there is no catch here, so callers must stay inside the
	 * grid.
	 */
	public static byte tileKind(int x, int y, int xOffset, int yOffset) {
		byte kind = tiles[y + yOffset >> 4][x + xOffset >> 4];
		if (kind > 0x3 && kind < 0x8) {
			return 2;
		} else {
			return 0;
		}
	}

	//-----------------------------------------------------------------------------
	// プレイヤーの座標実行結果
	public static byte checkLanding() {
		// Samples the row under the feet (posY+39) at posX+4 and posX+20. It returns 1 if either
		// cell is kind 4..7, and 2 if neither is. Off the grid it returns 0, and at row 11 it also
		// changes the mode and redraw flags and stops the drift.
		int col = (GameWorld.posX + 4) >> 4;
		int row = (GameWorld.posY + 39) >> 4;
		int col2 = (GameWorld.posX + 20) >> 4;

		try {
			byte kind = tiles[row][col];
			byte kind2 = tiles[row][col2];

			if ((kind >= 0x8 || kind <= 0x3)
					&& (kind2 >= 0x8 || kind2 <= 0x3)) {
				return 2;
			} else {
				return 1;
			}
		} catch (Exception e) {
		}
		// Overrunたら、画面遷移
		if (row == 11) {
			GameCanvas.mode = 1;
			GameCanvas.redrawFooter = true;
			GameCanvas.okRedraw = true;
			GameWorld.pendingDelta = 0;
		}
		return 0;
	}

	/**
	 * Uses 32 px cells at the leading edge (posX+39 facing right, posX facing left) on rows
	 * posY+56 and posY; odd kinds 5 to 11 block. An off-grid lookup with the upper row at 9 sets
	 * screen state 17.
	 */
	public static byte checkWall(byte direction) {
		int offset = 39;
		if (direction == -1) {
			offset = 0;
		}
		int col = (GameWorld.posX + offset) >> 5;
		int row = (GameWorld.posY + 56) >> 5;
		int row2 = GameWorld.posY >> 5;
		try {
			byte kind = tiles[row][col];
			byte kind2 = tiles[row2][col];
			if ((kind > 0x4 && kind < 0xc && (kind & 1) == 1)
					|| (kind2 > 0x4 && kind2 < 0xc && (kind2 & 1) == 1)) {
				return 1;
			} else {
				return 0;
			}
		} catch (Exception e) {
			if (row2 == 0x9) {
				// 次フェーズへ移動
				GameCanvas.screenState=17;
			}
		}
		// 壁判定
		return 0;
	}
}
