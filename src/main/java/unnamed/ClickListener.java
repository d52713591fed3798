/*
 * Runs a tile-map or dialog screen: it holds the camera, pointer and cursor, a list of map objects
 * with their motion and paths, popups, effects and a movement-range grid, and paints them each
 * frame. Most public mutators take the busyState latch through acquireLock (state 3), yielding
 * until it is free. tick (state 2) and render (state 1) claim it with tryBeginTask and skip their
 * work when it is taken, and the private helpers assume it is already held. loadState must run
 * before the map calls, since it builds the level, sprite types and object list; readState then
 * applies incremental updates read in a fixed order. updateScroll turns the pointer into view
 * offsets and the anchor slots that drawLayer, drawObjects and drawPopups place their sprites by.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * All map state stays empty until loadState runs; afterwards the locked public methods change it,
 * and tick and render read it.
 */
public final class ClickListener
{
	private EngineState engine;
	private Session session;
	/**
	 * When true, drawObjects passes each object's frame through zoneOffsets before looking up its
	 * sprite; frame -1 and frames at or beyond the table's 20 entries are used unchanged.
	 */
	public static boolean debugEnabled = false;
	private static int[] zoneOffsets = {0, 2, 2, 3, 4, 6, 6, 7, 8, 10, 10, 12,
			12, 14, 14, 15, 16, 18, 18, 19};
	public TileMap level;
	/**
	 * While true, tick feeds key presses to messageBox and republishes the chat variables instead
	 * of calling steer.
	 */
	public boolean messageBoxOpen;
	public KeypadTextInput messageBox = new KeypadTextInput();
	/**
	 * Level or dialog headings, written to the script variables whenever no object is hovered;
	 * loadState and readState overwrite them.
	 */
	private String title = "";
	private String subtitle = "";
	/**
	 * Index into cursorType.shortValues for the isometric cursor on a cell whose fog bit is clear,
	 * or when there is no fog mask; -1 keeps the normal cursor. readState treats a received -2 as
	 * no change.
	 */
	private int primaryIndex = -1;
	/**
	 * These replace the level headings while the pointer is on an isometric cell whose fog bit is
	 * set and nothing is hovered; null or empty strings are ignored.
	 */
	private String hintTitle = "";
	private String hintSubtitle = "";
	/**
	 * Like primaryIndex, but used for cells whose fog bit is set.
	 */
	private int secondaryIndex = -1;
	/**
	 * Copied from level in loadState and zeroed without a level; many divisions use tileWidth and
	 * tileHeight, so a level must be loaded before any pointer or pan call.
	 */
	private int tileWidth;
	private int tileHeight;
	private int columns;
	private int rows;
	/**
	 * Level size in pixels, compared with the view size to choose between scrolling and centring.
	 */
	private int mapWidth;
	private int mapHeight;
	/**
	 * Screen rectangle the map is drawn into and touches are mapped from; set by setViewBounds.
	 */
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	/**
	 * False from loadState until updateScroll has run to its end once; render draws no map while
	 * it is false.
	 */
	private boolean ready;
	/**
	 * 0 when the camera is settled. startPan stores 1, 2 or 3, and tick interpolates toward the
	 * target only in mode 1 and follows focusObject in mode 2.
	 */
	public int currentPanMode;
	/**
	 * Pan length in milliseconds after scaling by scrollSpeed.
	 */
	private int panDuration;
	/**
	 * Counts interpolation ticks of the current pan; startPan resets it to 0 and tick interpolates
	 * only while it is not negative.
	 */
	private int moveStep;
	/**
	 * Engine time the current pan began at; tick measures elapsed time from it.
	 */
	private long panStartTime;
	/**
	 * Camera centre in map pixels, clamped into the bounds rectangle by updateScroll; tileX and
	 * tileY are derived from it.
	 */
	private int pointerX;
	private int pointerY;
	public int tileX;
	public int tileY;
	/**
	 * Where the camera stood when the current pan was set up; startPan compares it with the target
	 * to decide whether anything moves.
	 */
	private int prevX;
	private int prevY;
	/**
	 * Start point for tick's linear pan interpolation.
	 */
	private int startX;
	private int startY;
	/**
	 * Pan destination in map pixels; scrollByTiles and steer step from it rather than from the
	 * pointer, so repeated steps during a pan add up.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Cursor cell on isometric levels, as column and row of the level's cell grid.
	 */
	public int cursorX;
	public int cursorY;
	/**
	 * Isometric cell under the pointer from level.cellAt, or -1 when none; square levels leave it
	 * at the -1 loadState sets.
	 */
	private int pointerCell = -1;
	/**
	 * Cell indexes before and after the last cursor move, passed to level.cellAt by updateScroll.
	 */
	private int oldCell;
	private int newCell;
	/**
	 * Rectangle the pointer and pan targets are clamped to; right and bottom are exclusive, since
	 * clamping uses bound - 1. New bounds take effect at the next pan or updateScroll.
	 */
	private int boundLeft;
	private int boundTop;
	private int boundRight;
	private int boundBottom;
	/**
	 * Seventeen screen anchors picked by bits 16-23 of a layer entry: 0 map origin, 1 target tile
	 * centre, 2 target, 3 pointer tile centre, 4 pointer, 5 view corner, 6 isometric cursor cell,
	 * 7 to 15 screen corners, edge midpoints and centre, 16 the selected object.
	 */
	private int[] slotX = new int[17];
	private int[] slotY = new int[17];
	/**
	 * Result of computeOffsetX/Y: the negated scroll position, or a positive centring margin when
	 * the map is smaller than the view.
	 */
	private int pixelOffsetX;
	private int pixelOffsetY;
	/**
	 * Map pixel shown at the view's left and top edge; negative while a narrow map is centred.
	 */
	private int viewOffsetX;
	private int viewOffsetY;
	/**
	 * Map pixel at the view's right and bottom edge, clamped to the map size.
	 */
	private int maxViewX;
	private int maxViewY;
	/**
	 * Visible tile range; start rounds down and end rounds up, and render's direct tile loop
	 * treats the end as exclusive.
	 */
	private int tileStartX;
	private int tileStartY;
	private int tileEndX;
	private int tileEndY;
	/**
	 * When true the map is drawn from the wrapped scroller buffer, which updateScroll keeps
	 * current through scrollTileBuffer; when false render draws every visible tile each frame.
	 */
	private boolean smoothScroll;
	/**
	 * Per-mille factor on pan durations, read by loadState: 1000 keeps them, 0 makes every pan
	 * instant.
	 */
	private int scrollSpeed = 1000;
	/**
	 * A full dialog kept while an overlay dialog is on top, so restoreView can return to it.
	 */
	public Dialog savedDialog = null;
	public Dialog dialog;
	/**
	 * 0 with nothing shown, 1 for the map, 2 for a dialog; tick, render, handleTouch and steer
	 * branch on it.
	 */
	private int mode;
	private int cellColumns;
	private int cellRows;
	/**
	 * Tile the last grid reach search started from, or -1 when none ran; tick reruns the search
	 * when the selected object stands on another tile.
	 */
	private int rangeOriginX;
	private int rangeOriginY;
	/**
	 * Distance grid from the last reach search: the low seven bits hold steps from the origin, 127
	 * meaning unreached, and bit 7 marks a cell held by an object. Null while nothing is selected
	 * or the level has no move masks.
	 */
	private byte[] visitedMask;
	/**
	 * Maps a distance to an index into level.rangeSprites, -1 for none; its length also caps the
	 * reach search, and null hides the range.
	 */
	private byte[] rangeMarkers;
	/**
	 * One bit per isometric cell, read through test; it chooses the cursor sprite, the hint
	 * headings and which cells show range markers.
	 */
	private FogMask fogMask;
	/**
	 * Doubly linked object list; drawObjects walks it head to tail next to the decorations' order,
	 * so its order is the objects' draw order.
	 */
	private NodeList objectList = new NodeList();
	/**
	 * Object whose path and range are shown; selectObject sets it and rebuilds the range grid.
	 */
	public SpriteData selectedObject = null;
	/**
	 * Object the camera follows in pan mode 2.
	 */
	public SpriteData focusObject;
	/**
	 * Object lying exactly at the pointer's pixel; its labels replace the headings.
	 */
	public SpriteData hoverObject;
	/**
	 * Popup texts and animated effects, advanced by tick and drawn by drawPopups relative to slot
	 * 0; enterMode empties both.
	 */
	private Vector popups = new Vector();
	private Vector effects = new Vector();
	/**
	 * Script variable indexes for the first and second line of each heading; -1 until loadState
	 * reads them.
	 */
	private int titleSlot = -1;
	private int subtitleSlot = -1;
	private int titleSlotB = -1;
	private int subtitleSlotB = -1;
	/**
	 * Font and alignment for object labels, derived from loadState's anchor and align values.
	 */
	private ItemLoader labelFont;
	private int alignShiftX;
	private int alignShiftY;
	private int alignX;
	private int alignY;
	/**
	 * 0 free, 1 render running, 2 tick running, 3 held by acquireLock; changed only under
	 * stateLock.
	 */
	private int busyState = 0;
	private final Object stateLock = new Object();
	private Screen screen;
	private DrawBuffer scroller;
	private ClipRect clip;
	/**
	 * Header of the level description read by loadState; it supplies the cursor, effect, base,
	 * tileset, map and object types, and enterMode makes it the engine's active menu.
	 */
	private Menu mapSprites;
	/**
	 * Types whose sprite tables drawLayer and drawPath use for cursors, path arrows and the
	 * layered screen art.
	 */
	private ObjectType cursorType;
	private ObjectType effectType;
	public ObjectType baseType;
	/**
	 * Even index of the lower layer in baseType.intArrays; the upper layer is the next entry.
	 */
	private int layerIndex = 0;
	/**
	 * Makes the next overlay drawLayer redraw its text buffer even when no variable changed;
	 * cleared there.
	 */
	public boolean forceRedraw = false;
	/**
	 * Index deltas to the eight neighbours, rebuilt from the grid width before each reach search;
	 * direction d is allowed when bit d of the cell's move mask is set.
	 */
	private byte[] neighborOffsets;
	private final Object pendingLock = new Object();
	/**
	 * Script run at the end of restoreView; read and reset under pendingLock.
	 */
	private int pendingScriptId = -1;

	/**
	 * Only caches engine references; the level, types and objects come later from loadState.
	 */
	public ClickListener(EngineState engine)
	{
		this.engine = engine;
		this.session = this.engine.session;
		this.screen = this.engine.screen;
		this.scroller = this.screen.drawBuffer;
		this.clip = this.screen.clip;
	}

	/**
	 * Locked wrapper; enterMode turns smoothing back on, so a false setting lasts only until the
	 * next mode change.
	 */
	public final void setSmoothScroll(final boolean enabled) {
		this.acquireLock();
		try {
			this.applySmoothScroll(enabled);
		}
		finally {
			this.releaseLock();
		}
	}

	public final void applySmoothScroll(final boolean smoothScroll) {
		this.smoothScroll = smoothScroll;
		this.scroller.resetScroll();
	}

	/**
	 * Also moves anchor slot 5 to the view's corner at once; the other slots follow at the next
	 * updateScroll.
	 */
	public final void setViewBounds(final int viewX, final int viewY, final int viewWidth, final int viewHeight) {
		this.acquireLock();
		try {
			this.viewX = viewX;
			this.viewY = viewY;
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;
			this.slotX[5] = this.viewX;
			this.slotY[5] = this.viewY;
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * When the map is wider than the view, this returns the negative left edge that centres the
	 * view on pixel centre, clamped so the view stays inside the map. Example: mapWidth 400,
	 * viewWidth 176, centre 300 gives 300 - 88 = 212, clamped to [0, 223], result -212; centre 50
	 * clamps to 0. A narrower map is centred instead: viewWidth 176, mapWidth 100 gives +38.
	 */
	private int computeOffsetX(final int centre) {
		if (this.mapWidth > this.viewWidth) {
			return -GameMode.clamp(centre - this.viewWidth / 2, 0, this.mapWidth - this.viewWidth - 1);
		}
		return (this.viewWidth - this.mapWidth) / 2;
	}

	/**
	 * Vertical counterpart of computeOffsetX: mapHeight 300, viewHeight 208 and centre 250 give
	 * 250 - 104 = 146, clamped to [0, 91], result -91.
	 */
	private int computeOffsetY(final int centre) {
		if (this.mapHeight > this.viewHeight) {
			return -GameMode.clamp(centre - this.viewHeight / 2, 0, this.mapHeight - this.viewHeight - 1);
		}
		return (this.viewHeight - this.mapHeight) / 2;
	}

	public final void setMapBounds(final int boundLeft, final int boundTop, final int boundRight, final int boundBottom) {
		this.acquireLock();
		try {
			this.boundLeft = boundLeft;
			this.boundTop = boundTop;
			this.boundRight = boundRight;
			this.boundBottom = boundBottom;
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Routes title through setSubtitle's variables and subtitle through setTitle's, the same
	 * pairing refreshHoverTitles uses when nothing is hovered.
	 */
	private void refreshTitles() {
		this.setSubtitle(this.title);
		this.setTitle(this.subtitle);
	}

	/**
	 * Splits at the first newline: "Gate\nNorth" puts "Gate" in titleSlot and "North" in
	 * subtitleSlot; without a newline subtitleSlot gets null, and null text sets both to null.
	 */
	public final void setTitle(String text) {
		String secondLine = null;
		int index;
		if (text != null && (index = text.indexOf('\n')) != -1) {
			secondLine = text.substring(index + 1);
			text = text.substring(0, index);
		}
		this.engine.scriptPlayer.setVar(this.titleSlot, text);
		this.engine.scriptPlayer.setVar(this.subtitleSlot, secondLine);
	}

	/**
	 * Same split as setTitle, written to titleSlotB and subtitleSlotB.
	 */
	public final void setSubtitle(String text) {
		String secondLine = null;
		int index;
		if (text != null && (index = text.indexOf('\n')) != -1) {
			secondLine = text.substring(index + 1);
			text = text.substring(0, index);
		}
		this.engine.scriptPlayer.setVar(this.titleSlotB, text);
		this.engine.scriptPlayer.setVar(this.subtitleSlotB, secondLine);
	}

	/**
	 * Picks the first object in list order whose pixel position equals the pointer exactly,
	 * skipping objects with flag bit 0x1. Labels are written on every hit, but refreshHoverTitles
	 * runs only when the hovered object changes, which also restores the headings when the hover
	 * is lost.
	 */
	private void updateHoverObject() {
		SpriteData found = null;
		final int tileX = this.tileX;
		final int tileY = this.tileY;
		// Levels not flagged visible ignore hovers on the outermost ring of tiles.
		if (this.level.visible || (tileX > 0 && tileX < this.columns - 1 && tileY > 0 && tileY < this.rows - 1)) {
			for (SpriteData spriteData = this.objectList.head; spriteData != null; spriteData = spriteData.next) {
				if ((spriteData.flags & 0x1) == 0x0 && spriteData.pixelX == this.pointerX && spriteData.pixelY == this.pointerY) {
					found = spriteData;
					this.setSubtitle(spriteData.labelC);
					this.setTitle(spriteData.labelB);
					break;
				}
			}
		}
		if (this.hoverObject != found) {
			this.hoverObject = found;
			this.refreshHoverTitles();
		}
	}

	/**
	 * Applies a pointer position: clamps it, finds the hover, recomputes view offsets and visible
	 * tiles, refreshes the anchor slots, the isometric cell and the headings, and scrolls the tile
	 * buffer. Any exception is swallowed, leaving state partly updated, and ready is set only when
	 * the whole pass finishes.
	 */
	private void updateScroll(final int x, final int y) {
		try {
			if (this.level == null) {
				return;
			}
			this.pointerX = GameMode.clamp(x, this.boundLeft, this.boundRight - 1);
			this.pointerY = GameMode.clamp(y, this.boundTop, this.boundBottom - 1);
			// Example: tileWidth 16 and pointerX 100 give tileX 6.
			this.tileX = this.pointerX / this.tileWidth;
			this.tileY = this.pointerY / this.tileHeight;
			this.updateHoverObject();
			if (this.level == null) {
				this.pointerX = 0;
				this.pointerY = 0;
				this.pixelOffsetX = 0;
				this.pixelOffsetY = 0;
				this.viewOffsetX = 0;
				this.viewOffsetY = 0;
				this.maxViewX = 0;
				this.maxViewY = 0;
				this.tileStartX = 0;
				this.tileStartY = 0;
				this.tileEndX = 0;
				this.tileEndY = 0;
			}
			else {
				// On a map narrower than the view, pixelOffsetX keeps its old value and
				// viewOffsetX becomes minus half the gap: view 176 and map 100 give -38, so map
				// pixel 0 lands 38 pixels inside the view.
				this.pixelOffsetY = this.computeOffsetY(this.pointerY);
				if (this.level.pixelWidth() < this.viewWidth) {
					this.viewOffsetX = -(this.viewWidth - this.level.pixelWidth()) / 2;
				}
				else {
					this.pixelOffsetX = this.computeOffsetX(this.pointerX);
					// Scrolling case: the view's left edge is the negated offset, kept inside the
					// map.
					this.viewOffsetX = GameMode.clamp(-this.pixelOffsetX, 0, this.mapWidth);
				}
				this.viewOffsetY = GameMode.clamp(-this.pixelOffsetY, 0, this.mapHeight);
				this.maxViewX = GameMode.clamp(this.viewOffsetX + this.viewWidth, 0, this.mapWidth);
				this.maxViewY = GameMode.clamp(this.viewOffsetY + this.viewHeight, 0, this.mapHeight);
				this.tileStartX = this.viewOffsetX / this.tileWidth;
				this.tileStartY = this.viewOffsetY / this.tileHeight;
				// End tiles round up so a partly shown tile is included: maxViewX 180 with
				// 16-pixel tiles gives 12.
				this.tileEndX = (this.maxViewX + this.tileWidth - 1) / this.tileWidth;
				this.tileEndY = (this.maxViewY + this.tileHeight - 1) / this.tileHeight;
			}
			// Slot 0 is where map pixel (0, 0) lands on screen; popups, effects, objects and the
			// path are all placed relative to it.
			this.slotX[0] = this.viewX - this.viewOffsetX;
			this.slotY[0] = this.viewY - this.viewOffsetY;
			this.slotX[4] = this.viewX + (this.pointerX - this.viewOffsetX);
			this.slotY[4] = this.viewY + (this.pointerY - this.viewOffsetY);
			// Slots 3 and 1 snap the pointer and target to their tile centres: pointerX 100,
			// tileWidth 16 and viewOffsetX 40 give viewX + 96 + 8 - 40 = viewX + 64.
			this.slotX[3] = this.viewX + (this.pointerX - this.pointerX % this.tileWidth + this.tileWidth / 2 - this.viewOffsetX);
			this.slotY[3] = this.viewY + (this.pointerY - this.pointerY % this.tileHeight + this.tileHeight / 2 - this.viewOffsetY);
			this.slotX[2] = this.viewX + (this.targetX - this.viewOffsetX);
			this.slotY[2] = this.viewY + (this.targetY - this.viewOffsetY);
			this.slotX[1] = this.viewX + (this.targetX - this.targetX % this.tileWidth + this.tileWidth / 2 - this.viewOffsetX);
			this.slotY[1] = this.viewY + (this.targetY - this.targetY % this.tileHeight + this.tileHeight / 2 - this.viewOffsetY);
			if (this.selectedObject == null) {
				// -10000 pushes anchor slot 16 far off screen while nothing is selected.
				this.slotX[16] = -10000;
				this.slotY[16] = -10000;
			}
			else {
				this.slotX[16] = this.viewX + (this.selectedObject.pixelX - this.viewOffsetX);
				this.slotY[16] = this.viewY + (this.selectedObject.pixelY - this.viewOffsetY);
			}
			if (this.level.isometric) {
				// cellAt receives the raw arguments, not the clamped pointer.
				final int cell = this.level.cellAt(x, y, this.oldCell, this.newCell);
				this.pointerCell = cell;
				if (cell != -1) {
					this.cursorX = cell % this.level.cellColumns;
					this.cursorY = cell / this.level.cellColumns;
					this.slotX[6] = this.viewX + (this.level.cellPixelX[cell] - this.viewOffsetX);
					this.slotY[6] = this.viewY + (this.level.cellPixelY[cell] - this.viewOffsetY);
				}
				else {
					// -1000 moves the cursor-cell anchor off screen when no cell is under the
					// pointer.
					this.slotX[6] = -1000;
					this.slotY[6] = -1000;
				}
			}
			// Without a hover the level headings return, and over a cell whose fog bit is set any
			// non-empty hint strings replace them.
			if (this.hoverObject == null) {
				this.refreshTitles();
				if (this.fogMask != null && this.level.isometric && this.pointerCell != -1 && this.fogMask.test(this.pointerCell) != 0) {
					if (this.hintTitle != null && this.hintTitle.length() > 0) {
						this.setSubtitle(this.hintTitle);
					}
					if (this.hintSubtitle != null && this.hintSubtitle.length() > 0) {
						this.setTitle(this.hintSubtitle);
					}
				}
			}
			if (this.smoothScroll) {
				this.scrollTileBuffer();
			}
			this.ready = true;
		}
		catch (Throwable t) {}
	}

	/**
	 * Keeps the wrapped tile buffer in step with tileStartX/Y. A dirty buffer, or a jump of a
	 * whole visible width or height, is redrawn fully; otherwise the ring offsets move by the tile
	 * delta and only the newly exposed column and row strips are drawn, then decorations are
	 * redrawn clipped to each strip.
	 */
	private void scrollTileBuffer() {
		this.scroller.pushToOwner();
		this.clip.resetFull();
		final TileMap level = this.level;
		final int startColumn = this.tileStartX;
		final int startRow = this.tileStartY;
		final int endColumn = this.tileEndX;
		final int endRow = this.tileEndY;
		final int visibleColumns = endColumn - startColumn + 1;
		final int visibleRows = endRow - startRow + 1;
		final int oldColumn = level.scrollColumn;
		final int oldRow = level.scrollRow;
		// The new origin is stored before either full-redraw exit, so redrawAll draws from it.
		level.scrollColumn = startColumn;
		level.scrollRow = startRow;
		if (level.buffer.dirty) {
			level.redrawAll();
			return;
		}
		// Example: columns 10 to 21 visible (12) in a 13-column buffer leave one spare; a step
		// right by one draws columns 22 to 23, a step left draws startColumn to startColumn + 1,
		// one tile wide either way.
		final int deltaColumns = startColumn - oldColumn;
		final int deltaRows = startRow - oldRow;
		if (deltaColumns != 0 || deltaRows != 0) {
			if (Math.abs(deltaColumns) >= visibleColumns || Math.abs(deltaRows) >= visibleRows) {
				level.redrawAll();
				return;
			}
			final int shiftX = deltaColumns * level.tileWidth;
			final int shiftY = deltaRows * level.tileHeight;
			final DrawBuffer buffer = level.buffer;
			// Offsets wrap by the image size, so the buffer acts as a ring and scrolled-out tiles
			// are overwritten in place.
			buffer.scrollX = GameMode.wrap(buffer.scrollX + shiftX, buffer.image.getWidth());
			buffer.scrollY = GameMode.wrap(buffer.scrollY + shiftY, buffer.image.getHeight());
			buffer.wrapped = (buffer.scrollX != 0 || buffer.scrollY != 0);
			final int offsetX = level.buffer.scrollX;
			final int offsetY = level.buffer.scrollY;
			final int bufferWidth = level.buffer.bufferWidth;
			final int bufferHeight = level.buffer.bufferHeight;
			final int bufferColumns = bufferWidth / level.tileWidth;
			final int bufferRows = bufferHeight / level.tileHeight;
			final int spareColumns = bufferColumns - visibleColumns;
			final int spareRows = bufferRows - visibleRows;
			final boolean shiftedX = shiftX != 0;
			final boolean shiftedY = shiftY != 0;
			// Strip records are cleared first so only strips drawn in this call get decorations
			// below.
			level.stripRect = null;
			level.stripSourceX = null;
			level.stripSourceY = null;
			final int originX = startColumn * level.tileWidth;
			final int originY = startRow * level.tileHeight;
			if (shiftedX) {
				int fromColumn = startColumn;
				int toColumn = endColumn;
				int sourceX = offsetX;
				if (deltaColumns > 0) {
					sourceX = GameMode.wrap(offsetX - shiftX, bufferWidth);
					fromColumn = endColumn - deltaColumns + (spareColumns + 1);
					toColumn = endColumn + (spareColumns + 1);
				}
				else if (deltaColumns < 0) {
					toColumn = startColumn - deltaColumns;
				}
				// The column strip spans all buffer rows, not only the visible ones.
				final int toRow = startRow + bufferRows;
				final int width = (toColumn - fromColumn) * level.tileWidth;
				final int height = (toRow - startRow) * level.tileHeight;
				level.stripRect = GameMode.rect(fromColumn * level.tileWidth, startRow * level.tileHeight, width, height);
				level.stripClipX = GameMode.rect(fromColumn * level.tileWidth - originX, startRow * level.tileHeight - originY, width, height);
				level.stripSourceX = GameMode.rect(sourceX, 0, width, bufferHeight);
				level.drawTiles(fromColumn, startRow, toColumn, toRow, sourceX, offsetY);
			}
			if (shiftedY) {
				int fromRow = startRow;
				int toRow = endRow;
				int sourceY = offsetY;
				if (deltaRows > 0) {
					sourceY = GameMode.wrap(offsetY - shiftY, bufferHeight);
					fromRow = endRow - deltaRows + (spareRows + 1);
					toRow = endRow + (spareRows + 1);
				}
				else if (deltaRows < 0) {
					toRow = startRow - deltaRows;
				}
				final int toColumn = startColumn + bufferColumns;
				final int width = (toColumn - startColumn) * level.tileWidth;
				final int height = (toRow - fromRow) * level.tileHeight;
				GameMode.rect(startColumn * level.tileWidth, fromRow * level.tileHeight, width, height);
				level.stripClipY = GameMode.rect(startColumn * level.tileWidth - originX, fromRow * level.tileHeight - originY, width, height);
				level.stripSourceY = GameMode.rect(0, sourceY, bufferWidth, height);
				level.drawTiles(startColumn, fromRow, toColumn, toRow, offsetX, sourceY);
			}
			if (level.stripSourceX != null) {
				// Decorations are redrawn only inside the strip, offset so map pixels line up with
				// the buffer origin at startColumn, startRow.
				level.clipper.setRect(level.stripClipX);
				level.buffer.pushToOwner();
				level.clipper.setRect(level.stripClipX);
				level.drawDecorations(-originX, -originY);
			}
			if (level.stripSourceY != null) {
				level.clipper.setRect(level.stripClipY);
				level.buffer.pushToOwner();
				level.clipper.setRect(level.stripClipY);
				level.drawDecorations(-originX, -originY);
			}
		}
	}

	/**
	 * Locked; pans to the centre of the given tile.
	 */
	public final void scrollToTile(final int column, final int row, final int panMode, final int duration) {
		this.acquireLock();
		try {
			this.scrollToTileCenter(column, row, panMode, duration);
		}
		finally {
			this.releaseLock();
		}
	}

	private void scrollToTileCenter(final int column, final int row, final int panMode, final int duration) {
		// Example: 16x16 tiles, column 3 and row 2 give map pixel (56, 40).
		this.startPan(column * this.tileWidth + this.tileWidth / 2, row * this.tileHeight + this.tileHeight / 2, panMode, duration);
	}

	/**
	 * Steps from the tile holding the pan target, not the pointer, so calls made during a pan
	 * accumulate.
	 */
	public final void scrollByTiles(final int dx, final int dy, final int panMode, final int duration) {
		this.acquireLock();
		try {
			this.scrollToTileCenter(this.targetX / this.tileWidth + dx, this.targetY / this.tileHeight + dy, panMode, duration);
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * During a mode 1 pan the offset is added to the target, otherwise to the current pointer.
	 */
	public final void scrollByPixels(final int dx, final int dy, final int panMode, final int duration) {
		this.acquireLock();
		try {
			int baseX;
			switch (this.currentPanMode) {
			case 1: {
				baseX = this.targetX;
				break;
			}
			default: {
				baseX = this.pointerX;
				break;
			}
			}
			final int x = baseX + dx;
			int baseY;
			switch (this.currentPanMode) {
			case 1: {
				baseY = this.targetY;
				break;
			}
			default: {
				baseY = this.pointerY;
				break;
			}
			}
			this.startPan(x, baseY + dy, panMode, duration);
		}
		finally {
			this.releaseLock();
		}
	}

	public final void panTo(final int x, final int y, final int panMode, final int duration) {
		this.acquireLock();
		try {
			this.startPan(x, y, panMode, duration);
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Common pan setup under the held lock. The point is clamped to the bounds and the duration
	 * scaled by scrollSpeed; mode 0 jumps, 2 follows focusObject, 1 and 3 set up a timed pan, and
	 * any other mode does nothing.
	 */
	private void startPan(final int x, final int y, int panMode, int duration) {
		final int clampedX = GameMode.clamp(x, this.boundLeft, this.boundRight - 1);
		final int clampedY = GameMode.clamp(y, this.boundTop, this.boundBottom - 1);
		if (this.scrollSpeed == 0) {
			panMode = 0;
			duration = 0;
		}
		else if (duration > 0) {
			// Example: 333 ms at scrollSpeed 1500 gives 333 * 1500 / 1000 = 499 ms.
			duration = duration * this.scrollSpeed / 1000;
		}
		switch (panMode) {
		// Instant jump: target and start are updated and updateScroll applies the position now.
		case 0: {
			this.currentPanMode = panMode;
			this.targetX = clampedX;
			this.targetY = clampedY;
			this.moveStep = 0;
			this.startX = this.pointerX;
			this.startY = this.pointerY;
			this.updateScroll(clampedX, clampedY);
			return;
		}
		case 1:
		case 3: {
			break;
		}
		// Follow mode. With a zero duration it stops here and leaves the target for tick to take
		// from the object; otherwise a timed pan is set up below, and since currentPanMode is
		// already 2 it takes the running-pan branch.
		case 2: {
			this.currentPanMode = panMode;
			// Only looks at focusObject when there is one and the list is non-empty.
			if (this.objectList.count > 0 && this.cellColumns > 0 && this.focusObject != null) {
				this.cursorX = this.focusObject.cellX;
				this.cursorY = this.focusObject.cellY;
			}
			if (duration != 0) {
				break;
			}
			return;
		}
		default: {
			return;
		}
		}
		boolean resumed = false;
		// If a pan is already running, the new one starts from the old target rather than from the
		// current interpolated pointer. panStartTime is then reset to now, so timing restarts
		// immediately.
		if (this.currentPanMode == 0) {
			this.prevX = this.pointerX;
			this.prevY = this.pointerY;
		}
		else {
			final int currentX = this.targetX;
			this.prevX = currentX;
			this.pointerX = currentX;
			final int currentY = this.targetY;
			this.prevY = currentY;
			this.pointerY = currentY;
			resumed = true;
		}
		this.panDuration = duration;
		this.targetX = clampedX;
		this.targetY = clampedY;
		this.moveStep = 0;
		this.startX = this.pointerX;
		this.startY = this.pointerY;
		// Flag 2097152 is set while the pan has a distance to cover; the clear call passes its
		// bitwise complement.
		if (this.prevX == this.targetX && this.prevY == this.targetY) {
			this.engine.clearFlags(-2097153);
		}
		else {
			this.engine.setFlags(2097152);
		}
		if (resumed) {
			this.panStartTime = this.engine.time;
		}
		else {
			// Long.MAX_VALUE makes tick's "now < panStartTime" test reset it to the first tick's
			// time, so elapsed starts at 0 when tick first sees the pan.
			this.panStartTime = Long.MAX_VALUE;
		}
		// Checks whether the view offset would change between start and target on either axis.
		final boolean scrollsX = this.computeOffsetX(this.prevX) != this.computeOffsetX(this.targetX);
		final boolean scrollsY = this.computeOffsetY(this.prevY) != this.computeOffsetY(this.targetY);
		// Mode 3 falls back to an instant jump when the view would not scroll, as on a map smaller
		// than the view.
		if (panMode == 3 && !scrollsX && !scrollsY) {
			this.currentPanMode = 0;
			this.updateScroll(clampedX, clampedY);
			return;
		}
		this.currentPanMode = panMode;
	}

	/**
	 * Locked; positions are cell coordinates, and the pan goes to that cell's centre.
	 */
	public final void moveCursorTo(final int column, final int row, final int panMode, final int duration) {
		this.acquireLock();
		try {
			this.moveCursorInTiles(column, row, panMode, duration);
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * oldCell and newCell are kept for level.cellAt in updateScroll. The new cursor is clamped to
	 * the cell grid, so cellColumns and cellRows must be at least 1.
	 */
	private void moveCursorInTiles(final int column, final int row, final int panMode, final int duration) {
		this.oldCell = this.cursorX + this.cursorY * this.cellColumns;
		this.cursorX = GameMode.clamp(column, 0, this.cellColumns - 1);
		this.cursorY = GameMode.clamp(row, 0, this.cellRows - 1);
		this.newCell = this.cursorX + this.cursorY * this.cellColumns;
		this.startPan(this.level.cellCenterX(this.cursorX, this.cursorY), this.level.cellCenterY(this.cursorX, this.cursorY), panMode, duration);
	}

	/**
	 * Locked; steps the cursor from its current cell, clamped at the grid edges.
	 */
	public final void moveCursorBy(final int dx, final int dy, final int panMode, final int duration) {
		this.acquireLock();
		try {
			this.moveCursorInTiles(this.cursorX + dx, this.cursorY + dy, panMode, duration);
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Resolves an object id. -2 is the selection, -3 none, and -4 to -8 step to the next object
	 * carrying flag 32, 64, 128, 8 or 16. Other ids, -1 included, are searched from tail to head,
	 * so with duplicate ids the one nearest the tail wins.
	 */
	private SpriteData findObject(final int id) {
		switch (id) {
		case -8: {
			return this.findObjectByKind(16);
		}
		case -7: {
			return this.findObjectByKind(8);
		}
		case -6: {
			return this.findObjectByKind(128);
		}
		case -5: {
			return this.findObjectByKind(64);
		}
		case -4: {
			return this.findObjectByKind(32);
		}
		case -3: {
			return null;
		}
		case -2: {
			return this.selectedObject;
		}
		default: {
			for (SpriteData spriteData = this.objectList.tail; spriteData != null; spriteData = spriteData.prev) {
				if (id == spriteData.id) {
					return spriteData;
				}
			}
			return null;
		}
		}
	}

	// Cycles through the object list after the hovered or focused object and returns the next one carrying the given flag.
	private SpriteData findObjectByKind(final int kind) {
		SpriteData start = this.hoverObject;
		if (start == null) {
			start = this.focusObject;
		}
		if (start == null) {
			start = this.objectList.head;
		}
		// The start object is checked last, after a full lap, and objects with flag 0x1 are
		// skipped. Example: list A, B, C with B hovered and only A matching visits C, wraps to A
		// and returns it.
		SpriteData current = start;
		if (start != null) {
			do {
				if (current == null) {
					return null;
				}
				current = current.next;
				if (current == null) {
					current = this.objectList.head;
				}
				if (current != null && (current.flags & 0x1) == 0x0 && (current.flags & kind) != 0x0) {
					return current;
				}
			}
			while (current != start);
		}
		return null;
	}

	/**
	 * Locked; centres the camera on an object chosen by id or by one of the negative codes.
	 */
	public final void centreOnObject(final int target, final int panMode, final int duration) {
		this.acquireLock();
		try {
			this.applyCentreOnObject(target, panMode, duration);
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * The camera aims at the centre of the object's tile, not its pixel. -1 stops following; -3
	 * needs the selection to have a path, aims at its tile shifted by unsigned path bytes 3 and 4,
	 * and does not follow; every other choice follows. The duration is used only when the object
	 * is more than one tile away: pointer tile (5,5) and object (6,5) give 1, so the camera jumps.
	 */
	private void applyCentreOnObject(final int target, final int panMode, final int duration) {
		SpriteData spriteData;
		switch (target) {
		case -6: {
			spriteData = this.findObjectByKind(128);
			break;
		}
		case -5: {
			spriteData = this.findObjectByKind(64);
			break;
		}
		case -4: {
			spriteData = this.findObjectByKind(32);
			break;
		}
		case -3:
		case -2: {
			spriteData = this.selectedObject;
			break;
		}
		case -1: {
			this.currentPanMode = 0;
			this.focusObject = null;
			return;
		}
		default: {
			spriteData = this.findObject(target);
			break;
		}
		}
		if (spriteData == null) {
			return;
		}
		int x = spriteData.tileX * this.tileWidth + this.tileWidth / 2;
		int y = spriteData.tileY * this.tileHeight + this.tileHeight / 2;
		SpriteData followed = spriteData;
		// On isometric levels the cursor moves to the object's cell as well.
		if (this.level.isometric) {
			this.cursorX = spriteData.cellX;
			this.cursorY = spriteData.cellY;
		}
		switch (target) {
		case -3: {
			if (spriteData.path == null) {
				return;
			}
			x += ((spriteData.path == null) ? 0 : (spriteData.path[3] & 0xFF)) * this.tileWidth;
			y += ((spriteData.path == null) ? 0 : (spriteData.path[4] & 0xFF)) * this.tileHeight;
			followed = null;
			break;
		}
		default: {
			break;
		}
		}
		// focusObject is set before startPan so mode 2 follows the new object.
		this.focusObject = followed;
		this.startPan(x, y, panMode, (followed != null && Math.abs(this.tileX - spriteData.tileX) + Math.abs(this.tileY - spriteData.tileY) > 1) ? duration : 0);
	}

	/**
	 * Per-frame update. Returns at once if render or a locked call holds the state, setting flag
	 * 4194304 when its claim fails. It advances popups and effects, moves objects and the camera
	 * in map mode, reports whether anything still moves, then routes keys; exceptions are
	 * swallowed and the state is freed afterwards.
	 */
	public final void tick() {
		if (this.busyState != 0) {
			return;
		}
		if (!this.tryBeginTask(2)) {
			this.engine.setFlags(4194304);
			return;
		}
		try {
			// Walks backwards so removeElementAt does not skip the next element.
			for (int i = this.popups.size() - 1; i >= 0; --i) {
				final Popup popup = (Popup)this.popups.elementAt(i);
				boolean alive;
				// A popup that reached its end has duration 0 and is dropped on the following
				// tick, so it stays one tick at its destination.
				if (popup.duration == 0) {
					alive = false;
				}
				else {
					// startTime 0 marks a popup not yet started, and the first tick stamps it.
					// Example: 0 to 100 over 400 ms, 100 ms in, gives x 25.
					if (popup.startTime == 0) {
						popup.startTime = popup.engine.time;
					}
					int elapsed = popup.engine.time - popup.startTime;
					if (elapsed > popup.duration) {
						elapsed = popup.duration;
					}
					popup.x = (popup.fromX * (popup.duration - elapsed) + popup.toX * elapsed) / popup.duration;
					popup.y = (popup.fromY * (popup.duration - elapsed) + popup.toY * elapsed) / popup.duration;
					if (elapsed >= popup.duration) {
						popup.duration = 0;
					}
					alive = true;
				}
				if (!alive) {
					this.popups.removeElementAt(i);
				}
			}
			for (int j = this.effects.size() - 1; j >= 0; --j) {
				final Effect effect = (Effect)this.effects.elementAt(j);
				boolean alive;
				// An effect lives while bit 0x2000 of its spriteId is set.
				if ((effect.spriteId & 0x2000) == 0x0) {
					alive = false;
				}
				else {
					if (effect.startTime == 0) {
						effect.startTime = effect.engine.time;
					}
					if (effect.duration > 0) {
						int elapsed = effect.engine.time - effect.startTime;
						if (elapsed > effect.duration) {
							elapsed = effect.duration;
						}
						effect.x = (effect.fromX * (effect.duration - elapsed) + effect.toX * elapsed) / effect.duration;
						effect.y = (effect.fromY * (effect.duration - elapsed) + effect.toY * elapsed) / effect.duration;
						if (elapsed >= effect.duration) {
							effect.duration = 0;
						}
					}
					// The animation advances at most once per engine frame. When nextFrame returns
					// the id unchanged, an effect whose motion is done loses bit 0x2000 and is
					// removed next tick; one still moving has bits 0xff0000 cleared and stays.
					if (effect.lastFrame != effect.engine.frameNumber) {
						int spriteId;
						if ((spriteId = Menu.nextFrame(effect.spriteId)) == effect.spriteId) {
							if (effect.duration == 0) {
								spriteId &= ~0x2000;
							}
							else {
								spriteId &= ~0xff0000;
							}
						}
						effect.spriteId = spriteId;
						effect.lastFrame = effect.engine.frameNumber;
					}
					alive = true;
				}
				if (!alive) {
					this.effects.removeElementAt(j);
				}
			}
			switch (this.mode) {
			case 1: {
				// busy stays true while popups, effects, animating objects or a pan remain.
				boolean busy = this.popups.size() > 0 | this.effects.size() > 0;
				moveCamera: {
					if (this.level != null) {
						busy |= this.updateObjects();
						final long now = this.engine.time;
						if (now < this.panStartTime) {
							this.panStartTime = now;
						}
						final int elapsed = (int)(now - this.panStartTime);
						final int duration = this.panDuration;
						switch (this.currentPanMode) {
						case 1: {
							break;
						}
						// Follow: during a timed phase the target, and the object's own toX/toY,
						// track its current pixel; afterwards the camera snaps onto the object
						// every tick without interpolation.
						case 2: {
							if (this.focusObject != null) {
								if (this.objectList.count > 0 && this.cellColumns > 0) {
									this.cursorX = this.focusObject.cellX;
									this.cursorY = this.focusObject.cellY;
								}
								if (elapsed < duration && duration > 0) {
									this.targetX = this.focusObject.toX = this.focusObject.pixelX;
									this.targetY = this.focusObject.toY = this.focusObject.pixelY;
									break;
								}
								this.targetX = this.focusObject.pixelX;
								this.targetY = this.focusObject.pixelY;
								this.updateScroll(this.focusObject.pixelX, this.focusObject.pixelY);
								break moveCamera;
							}
							// A follow with no object falls back to mode 0 but still counts as
							// busy for this tick.
							this.currentPanMode = 0;
							break;
						}
						default: {
							break moveCamera;
						}
						}
						busy = true;
						// Linear pan: startX 0, target 160, duration 500 and elapsed 125 give 40.
						// A zero duration fails the elapsed test, so the division is never reached
						// with it.
						if (this.moveStep >= 0 && elapsed < duration) {
							this.updateScroll((this.startX * (duration - elapsed) + this.targetX * elapsed) / duration, (this.startY * (duration - elapsed) + this.targetY * elapsed) / duration);
							++this.moveStep;
						}
						else if (this.currentPanMode == 1) {
							this.updateScroll(this.targetX, this.targetY);
							synchronized (this.engine.renderThread.paintLock) {
								this.currentPanMode = 0;
								this.engine.clearFlags(-2097153);
								this.engine.renderThread.requestRepaint();
							}
						}
					}
				}
				// When idle, flag 4194304 is set, and on square maps the reach grid is rebuilt if
				// the selected object has left the tile it was computed from.
				if (busy) {
					this.engine.clearFlags(-4194305);
				}
				else {
					this.engine.setFlags(4194304);
					if (this.selectedObject != null && !this.level.isometric && (this.rangeOriginX != this.selectedObject.tileX || this.rangeOriginY != this.selectedObject.tileY)) {
						this.computeGridReach(this.selectedObject.tileX, this.selectedObject.tileY);
					}
				}
				// A settled camera requests a repaint on every tick.
				if (this.currentPanMode == 0) {
					this.engine.renderThread.requestRepaint();
				}
				break;
			}
			default: {
				this.engine.setFlags(4194304);
				break;
			}
			}
			if (this.messageBoxOpen) {
				final int keys = this.engine.pollKeys();
				// Backspace and input mode changes come from key bits 0x8000, 0x20000 and 0x40000; at
				// most one is handled per tick, ahead of any pending character.
				if ((keys & 0x8000) != 0x0) {
					this.engine.clearFlags(-1664090112);
					this.messageBox.backspace();
				}
				else if ((keys & 0x20000) != 0x0) {
					this.engine.clearFlags(-1664090112);
					this.messageBox.previousMode();
				}
				else if ((keys & 0x40000) != 0x0) {
					this.engine.clearFlags(-1664090112);
					this.messageBox.nextMode();
				}
				else {
					// The key code is consumed, so each character reaches the message box once.
					final int key = this.engine.keyInput.lastKeyCode;
					if (key != 0) {
						this.engine.keyInput.lastKeyCode = 0;
						this.messageBox.onKeyPressed(key);
					}
				}
				this.updateMessageLabels();
			}
			else {
				this.steer(this.engine.pollKeys());
			}
		}
		catch (Throwable t) {}
		// Freed after the try so an exception never leaves tick or render locked out.
		synchronized (this.stateLock) {
			this.busyState = 0;
		}
	}

	/**
	 * Locked; the text moves from (fromX, fromY) to (toX, toY) in map pixels over duration ms, and
	 * a zero duration drops it on the next tick.
	 */
	public final void addPopup(final int fontId, final int anchor, final String text, final int fromX, final int fromY, final int toX, final int toY, final int duration) {
		this.acquireLock();
		try {
			this.popups.addElement(new Popup(this.engine, this.engine.getFont(fontId), anchor, text, fromX, fromY, toX, toY, duration));
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Locked. Target -1 plays frame as an animation from the session menu; the added 0x6000 also
	 * carries bit 0x2000, which tick needs to keep the effect. Otherwise the sprite is the
	 * object's entry for frame, and an unknown object adds nothing.
	 */
	public final void addEffect(final int target, final int frame, final int fromX, final int fromY, final int toX, final int toY, final int duration) {
		this.acquireLock();
		try {
			Menu sprites;
			int spriteId;
			if (target == -1) {
				sprites = this.session.menu;
				spriteId = frame | 0x6000;
			}
			else {
				final SpriteData object = this.findObject(target);
				if (object == null) {
					return;
				}
				sprites = object.type.header;
				spriteId = object.type.shortValues[frame];
			}
			this.effects.addElement(new Effect(this.engine, sprites, spriteId, fromX, fromY, toX, toY, duration));
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Applies an incremental update read in fixed order: selected id, optional title and subtitle,
	 * primary index, optional hints, secondary index, range table with fog mask, then a count of
	 * object records each led by an id and a field mask; the writer must use the same order. A
	 * range table present before or after the update refreshes the tile buffer, and the thread
	 * yields after unlocking.
	 */
	public final void readState(final DataInputStream dataInputStream) throws IOException {
		this.acquireLock();
		boolean yieldAfter = false;
		try {
			final int selectedId = dataInputStream.readInt();
			// Resolved before the object records below are applied, so an id first created in this
			// update is not found.
			final SpriteData selected = this.findObject(selectedId);
			if (dataInputStream.readBoolean()) {
				final String text = dataInputStream.readUTF();
				this.title = text;
				switch (this.mode) {
				case 1: {
					if (this.level != null) {
						this.level.title = text;
					}
					break;
				}
				case 2: {
					if (this.dialog != null) {
						this.dialog.title = text;
					}
					this.setSubtitle(text);
					break;
				}
				default: {
					break;
				}
				}
			}
			if (dataInputStream.readBoolean()) {
				final String text = dataInputStream.readUTF();
				this.subtitle = text;
				switch (this.mode) {
				case 1: {
					if (this.level != null) {
						this.level.subtitle = text;
					}
					break;
				}
				default: {
					break;
				}
				}
			}
			final byte primary = dataInputStream.readByte();
			// -2 leaves the current index.
			if (primary != -2) {
				this.primaryIndex = primary;
			}
			if (dataInputStream.readBoolean()) {
				this.hintTitle = dataInputStream.readUTF();
			}
			if (dataInputStream.readBoolean()) {
				this.hintSubtitle = dataInputStream.readUTF();
			}
			final byte secondary = dataInputStream.readByte();
			if (secondary != -2) {
				this.secondaryIndex = secondary;
			}
			final boolean hadLookup = this.rangeMarkers != null;
			boolean lookupRead = false;
			// Signed length: positive replaces the table and reads a fog mask, zero removes both,
			// negative keeps them.
			final byte lookupLength = dataInputStream.readByte();
			if (lookupLength > 0) {
				this.rangeMarkers = new byte[lookupLength];
				GameMode.readFully(dataInputStream, this.rangeMarkers, null);
				lookupRead = true;
				final int maskLength = dataInputStream.readUnsignedShort();
				if (maskLength > 0) {
					this.fogMask = new FogMask();
					// One bit per cell, rounded up: 10 x 10 cells need (100 + 7) >> 3 = 13 bytes.
					this.fogMask.bits = new byte[this.level.cellColumns * this.level.cellRows + 7 >> 3];
					final byte[] data = GameMode.readBytes(dataInputStream, maskLength);
					final FogMask fogMask = this.fogMask;
					System.arraycopy(data, 0, fogMask.bits, 0, fogMask.bits.length);
				}
				else {
					this.fogMask = null;
				}
				// Marks the tile buffer for a full redraw.
				this.scroller.dirty = true;
			}
			else if (lookupLength == 0) {
				if (this.rangeMarkers != null) {
					this.scroller.dirty = true;
				}
				this.rangeMarkers = null;
				this.fogMask = null;
			}
			final short count = dataInputStream.readShort();
			for (int i = 0; i < count; ++i) {
				final int id = dataInputStream.readInt();
				// Each set bit in fields announces one value; the values follow in the order of
				// the checks below, not in bit order.
				final int fields = dataInputStream.readUnsignedShort();
				SpriteData spriteData;
				// An unknown id gets a fresh SpriteData that the fields below fill.
				if ((spriteData = this.findObject(id)) == null) {
					spriteData = new SpriteData();
				}
				if ((fields & 0x1) != 0x0) {
					spriteData.frame = dataInputStream.readByte();
					// animStep -1 makes updateObjects restart the animation at step 0 on its next
					// pass.
					spriteData.animStep = -1;
				}
				if ((fields & 0x800) != 0x0) {
					spriteData.effect = dataInputStream.readByte();
				}
				if ((fields & 0x1000) != 0x0) {
					spriteData.extra = dataInputStream.readByte();
				}
				if ((fields & 0x2) != 0x0) {
					spriteData.flags = dataInputStream.readByte();
				}
				if ((fields & 0x4) != 0x0) {
					spriteData.labelA = dataInputStream.readUTF();
				}
				if ((fields & 0x8) != 0x0) {
					spriteData.labelB = dataInputStream.readUTF();
				}
				if ((fields & 0x10) != 0x0) {
					spriteData.labelC = dataInputStream.readUTF();
				}
				if ((fields & 0x20) != 0x0) {
					spriteData.hoverCursor = dataInputStream.readByte();
				}
				if ((fields & 0x40) != 0x0) {
					spriteData.pixelX = dataInputStream.readShort();
					spriteData.pixelY = dataInputStream.readShort();
					spriteData.tileX = (byte)(spriteData.pixelX / this.tileWidth);
					spriteData.tileY = (byte)(spriteData.pixelY / this.tileHeight);
					int cell;
					if (this.level.isometric && (cell = this.level.cellAt(spriteData.pixelX, spriteData.pixelY, 0, 0)) != -1) {
						spriteData.cellX = cell % this.level.cellColumns;
						spriteData.cellY = cell / this.level.cellColumns;
					}
					if (spriteData != null) {
						this.objectList.reposition(spriteData);
					}
				}
				if ((fields & 0x100) != 0x0) {
					byte[] block;
					// An empty path is stored as null, the same as no path.
					if ((block = GameMode.readByteArray(dataInputStream)) != null && block.length == 0) {
						block = null;
					}
					spriteData.path = block;
				}
				if ((fields & 0x400) != 0x0) {
					spriteData.param = dataInputStream.readShort();
				}
				// Keeps the headings current when the hovered object's labels change.
				if (this.hoverObject == spriteData && spriteData != null) {
					this.setSubtitle(spriteData.labelC);
					this.setTitle(spriteData.labelB);
				}
			}
			// -1 keeps the selection; any other id reselects, rebuilding the range grid, and an id
			// that was not found clears the selection.
			if (selectedId != -1) {
				this.selectObject(selected);
			}
			this.refreshHoverTitles();
			// The range overlay lives in the tile buffer, so the buffer is brought up to date
			// whenever a range table was read in this update or was there before it.
			if (lookupRead || hadLookup) {
				this.scrollTileBuffer();
				yieldAfter = true;
			}
		}
		finally {
			this.releaseLock();
		}
		if (yieldAfter) {
			Thread.yield();
		}
	}

	/**
	 * Per-tick object pass. Each object starts invisible, and a running animation or a motion
	 * makes it visible; motions interpolate the pixel position, and on arrival a path advances to
	 * its next step or ends with a standing frame. Removable objects are unlinked once nothing
	 * keeps them visible. Returns true while any object without flag 0x4 animates or moves.
	 */
	private boolean updateObjects() {
		boolean animating = false;
		try {
			SpriteData object = this.objectList.head;
			while (object != null) {
				object.visible = false;
				if ((object.flags & 0x2) != 0x0) {
					final Menu header = object.type.header;
					final short sprite;
					// The 0x6000 pattern in the top three bits marks an animated sprite, with the
					// animation index in the low 13 bits.
					if (((sprite = object.type.shortValues[object.frame]) & 0xE000) == 0x6000) {
						final int frames = header.frameCount(sprite & 0x1FFF);
						// Steps at most once per engine frame and stops at frames - 1; a negative
						// animStep always steps, which restarts it at 0.
						if (object.animStep < frames - 1) {
							object.visible = true;
							if ((object.flags & 0x4) == 0x0) {
								animating = true;
							}
							if (object.lastStepFrame < this.engine.frameNumber || object.animStep < 0) {
								++object.animStep;
								object.lastStepFrame = this.engine.frameNumber;
							}
						}
					}
				}
				boolean arrived = false;
				switch (object.motion) {
				case 1: {
					object.visible = true;
					if ((object.flags & 0x4) == 0x0) {
						animating = true;
					}
					final int now = this.engine.time;
					final int duration = object.duration;
					final int elapsed;
					// Elapsed is clamped to [0, duration], so a clock step backwards holds the
					// object at its start point, and a zero duration counts as arrival.
					if ((elapsed = GameMode.clamp(now - object.startTime, 0, duration)) >= duration) {
						object.fromX = object.pixelX = object.toX;
						object.fromY = object.pixelY = object.toY;
						arrived = true;
					}
					else {
						// Example: from 32 to 64 over 200 ms, 50 ms in, gives 40.
						object.pixelX = (short)((object.fromX * (duration - elapsed) + object.toX * elapsed) / duration);
						object.pixelY = (short)((object.fromY * (duration - elapsed) + object.toY * elapsed) / duration);
					}
					object.tileX = (byte)(object.pixelX / this.tileWidth);
					object.tileY = (byte)(object.pixelY / this.tileHeight);
					this.objectList.reposition(object);
					// Hover follows the object: a hovered object reruns the hover search, and an
					// object arriving under the pointer becomes the hover when there is none.
					if (this.hoverObject == object) {
						this.updateHoverObject();
					}
					else if (this.hoverObject == null && object.pixelX == this.pointerX && object.pixelY == this.pointerY) {
						this.hoverObject = object;
						this.refreshHoverTitles();
					}
					// The path keeps its step count in byte 0, the next step index in byte 5 and
					// the current tile in bytes 6 and 7; getPixel gives the direction of step i,
					// and DirectionTables turns it into a tile delta.
					if (arrived) {
						final byte[] path;
						if ((path = object.path) != null) {
							// At step 0 phaseTime takes the object's duration, and square-map
							// steps reuse it for every later step.
							if (BitmapHeaderReader.getHeaderByte5(path) == 0) {
								object.phaseTime = object.duration;
							}
							boolean stepped;
							final int step;
							if ((step = BitmapHeaderReader.getHeaderByte5(path)) >= BitmapHeaderReader.getHeaderByte0(path)) {
								stepped = false;
							}
							else {
								final int direction = BitmapHeaderReader.getPixel(path, step);
								final int x = BitmapHeaderReader.getHeaderByte6(path);
								final int y = BitmapHeaderReader.getHeaderByte7(path);
								path[6] = (byte)(x + DirectionTables.dx[direction]);
								path[7] = (byte)(y + DirectionTables.dy[direction]);
								path[5]++;
								stepped = true;
							}
							if (stepped) {
								final int direction = BitmapHeaderReader.getPixel(path, BitmapHeaderReader.getHeaderByte5(path) - 1);
								// Isometric levels move cell to cell with the object's duration;
								// square levels aim at the tile centre with phaseTime.
								if (this.level.isometric) {
									this.startObjectCellMotion(object.id, BitmapHeaderReader.getHeaderByte6(path), BitmapHeaderReader.getHeaderByte7(path), object.motion, object.duration);
								}
								else {
									final int column = BitmapHeaderReader.getHeaderByte6(path);
									final int row = BitmapHeaderReader.getHeaderByte7(path);
									final int x = column * this.tileWidth + this.tileWidth / 2;
									final int y = row * this.tileHeight + this.tileHeight / 2;
									this.startObjectMotion(object.id, x, y, object.motion, object.phaseTime);
								}
								final int frame = object.frame;
								int newFrame;
								// Walking frame: directions 0 to 3 give frames 5 to 8, others
								// (direction + 5) & 1. If the type has no sprite there (-1),
								// frames 1 to 4 move to 5 to 8 and any other frame is kept.
								if (direction < 4) {
									newFrame = direction + 5;
								}
								else {
									newFrame = direction + 5 & 0x1;
								}
								if (object.type.shortValues[newFrame] == -1) {
									if (frame > 0 && frame <= 4) {
										newFrame = (byte)(frame + 4);
									}
									else if (frame >= 5 && frame <= 8) {
										newFrame = (byte)frame;
									}
									else {
										newFrame = frame;
									}
								}
								object.frame = newFrame;
								// the same object is processed again for its next path step
								continue;
							}
							// Path finished: standing frame direction + 1; when that sprite is
							// missing, frames 5 to 8 map back to 1 to 4 and others are kept, and
							// the path is dropped.
							final int direction = BitmapHeaderReader.getPixel(path, BitmapHeaderReader.getHeaderByte5(path) - 1);
							final int frame = object.frame;
							int newFrame;
							if (direction < 4) {
								newFrame = direction + 1;
							}
							else {
								newFrame = direction + 1 & 0x1;
							}
							if (object.type.shortValues[newFrame] == -1) {
								if (frame > 0 && frame <= 4) {
									newFrame = (byte)frame;
								}
								else if (frame >= 5 && frame <= 8) {
									newFrame = (byte)(frame - 4);
								}
								else {
									newFrame = frame;
								}
							}
							object.frame = newFrame;
							object.path = null;
						}
						object.motion = 0;
					}
					break;
				}
				default: {
					break;
				}
				}
				final SpriteData spriteData = object;
				// next is read before unlinking so the walk can continue.
				object = object.next;
				// A removed object is cleared from selection, focus and hover, and a follow pan on
				// it ends.
				if (!spriteData.visible && spriteData.removable) {
					this.objectList.unlink(spriteData);
					if (this.selectedObject == spriteData) {
						this.selectedObject = null;
					}
					if (this.focusObject == spriteData) {
						this.focusObject = null;
						if (2 == this.currentPanMode) {
							this.currentPanMode = 0;
						}
					}
					if (this.hoverObject == spriteData) {
						this.hoverObject = null;
					}
					if (this.pointerX == spriteData.pixelX && this.pointerY == spriteData.pixelY) {
						this.updateHoverObject();
					}
				}
			}
		}
		catch (Throwable t) {}
		return animating;
	}

	/**
	 * Frame paint, skipped like tick while the state is held. Map mode clears to black, draws
	 * tiles from the wrapped buffer or directly, then the lower layer, the path, objects with
	 * labels, popups and the upper layer, each in its own try so one failing step does not stop
	 * the rest. Dialog mode paints the dialog and then popups.
	 */
	public final void render() {
		if (this.busyState != 0) {
			return;
		}
		if (!this.tryBeginTask(1)) {
			this.engine.setFlags(4194304);
			return;
		}
		try {
			switch (this.mode) {
			case 1: {
				this.screen.commit();
				this.clip.resetFull();
				this.screen.setColor(0);
				this.screen.fillClip();
				this.clip.setRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
				if (this.level != null && this.ready) {
					if (this.smoothScroll) {
						if (this.scroller.dirty) {
							this.level.redrawAll();
						}
						// Sub-tile scroll: viewOffsetX 100 with 16-pixel tiles shifts the buffer 4
						// pixels left.
						final int shiftX = this.viewOffsetX % this.tileWidth;
						final int shiftY = this.viewOffsetY % this.tileHeight;
						this.scroller.drawWrapped(this.viewX - shiftX, this.viewY - shiftY);
					}
					else {
						// Nothing is drawn while tiles or map have zero size.
						if (this.tileWidth * this.mapHeight == 0) {
							break;
						}
						try {
							final TileMap level = this.level;
							final int endColumn = this.tileEndX;
							final int endRow = this.tileEndY;
							final int columnWidth = level.tileWidth;
							final int rowHeight = level.tileHeight;
							int row = this.tileStartY;
							int y = this.viewY;
							while (row < endRow) {
								int x = this.viewX;
								int column = this.tileStartX;
								while (column < endColumn) {
									// Tile bytes are read unsigned as tileset indexes.
									final int tile = level.tiles[row][column] & 0xFF;
									level.tileset.drawTile(tile, x, y);
									++column;
									x += columnWidth;
								}
								++row;
								y += rowHeight;
							}
						}
						catch (Throwable t) {}
					}
					try {
						this.drawLayer(this.baseType.intArrays[this.layerIndex], false);
					}
					catch (Throwable t) {}
					try {
						this.drawPath();
					}
					catch (Throwable t) {}
					try {
						this.drawObjects();
					}
					catch (Throwable t) {}
					this.screen.commit();
					this.drawPopups();
					try {
						this.drawLayer(this.baseType.intArrays[this.layerIndex + 1], true);
					}
					catch (Throwable t) {}
				}
				break;
			}
			case 2: {
				if (this.dialog != null) {
					this.dialog.paint();
				}
				this.screen.commit();
				this.drawPopups();
				this.clip.resetFull();
				break;
			}
			default: {
				break;
			}
			}
		}
		catch (Throwable t) {}
		synchronized (this.stateLock) {
			this.busyState = 0;
		}
	}

	/**
	 * Popups and effects are positioned in map pixels, offset by slot 0, and clipped to the view.
	 */
	private void drawPopups() {
		this.clip.setRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
		for (int i = 0; i < this.popups.size(); ++i) {
			final Popup popup = (Popup)this.popups.elementAt(i);
			final int originX = this.slotX[0];
			final int originY = this.slotY[0];
			popup.font.draw(popup.text, originX + popup.x, originY + popup.y, popup.alignX, popup.alignY);
		}
		for (int j = 0; j < this.effects.size(); ++j) {
			final Effect effect = (Effect)this.effects.elementAt(j);
			final int originX = this.slotX[0];
			final int originY = this.slotY[0];
			effect.sprites.drawAnimated(effect.spriteId, originX + effect.x, originY + effect.y);
		}
	}

	/**
	 * Square maps with tiles at least 16 pixels wide only. From the selected object's current path
	 * tile it draws one arrow per remaining step, using arrows[5] at step 0 when present, then
	 * arrows[4] at the end, or the last step's direction arrow when there is no such entry.
	 */
	private void drawPath() {
		if (!this.level.isometric && this.tileWidth >= 16) {
			final int tileWidth = this.tileWidth;
			final int tileHeight = this.tileHeight;
			final int originX = this.slotX[0];
			final int originY = this.slotY[0];
			final Menu sprites = this.effectType.header;
			final short[] arrows = this.effectType.shortValues;
			// Direction d moves by stepX[d], stepY[d]: 0 left, 1 right, 2 up, 3 down on screen.
			final int[] stepX = { -tileWidth, tileWidth, 0, 0 };
			final int[] stepY = { 0, 0, -tileHeight, tileHeight };
			byte[] path;
			if (this.selectedObject != null && (path = this.selectedObject.path) != null && BitmapHeaderReader.getHeaderByte0(path) > 0) {
				int x = originX + BitmapHeaderReader.getHeaderByte6(path) * tileWidth + tileWidth / 2;
				int y = originY + BitmapHeaderReader.getHeaderByte7(path) * tileHeight + tileHeight / 2;
				// -1 disables the first-step sprite and -2 means no dedicated end sprite.
				final short firstArrow = (arrows.length > 5) ? arrows[5] : -1;
				final short lastArrow = (arrows.length > 4) ? arrows[4] : -2;
				int direction = 4;
				final int first = BitmapHeaderReader.getHeaderByte5(path);
				final int count = BitmapHeaderReader.getHeaderByte0(path);
				for (int step = first; step < count; step++) {
					Menu.frameOffset = step;
					direction = BitmapHeaderReader.getPixel(path, step);
					final short arrow;
					if ((arrow = (step <= 0 && firstArrow != -1) ? firstArrow : arrows[direction]) != -1) {
						sprites.draw(arrow, x, y);
					}
					x += stepX[direction];
					y += stepY[direction];
				}
				short arrow;
				if (first < count && (arrow = (lastArrow != -2) ? lastArrow : arrows[direction]) != -1) {
					sprites.draw(arrow, x, y);
				}
			}
		}
	}

	/**
	 * Time left on an object's motion: 400 ms started 150 ms ago leaves 250; 0 for unknown or
	 * still objects, and never negative.
	 */
	public final int remainingMoveTime(final int id) {
		final SpriteData object;
		if ((object = this.findObject(id)) == null) {
			return 0;
		}
		if (object.motion == 0) {
			return 0;
		}
		final int startTime = object.startTime;
		final int now = this.engine.time;
		final int duration = object.duration;
		return duration - GameMode.clamp(now - startTime, 0, duration);
	}

	public final Dialog getSavedDialog() {
		return this.savedDialog;
	}

	/**
	 * Locked; shows a dialog, or clears it when given null.
	 */
	public final void setDialog(final Dialog dialog) {
		this.acquireLock();
		try {
			this.applyDialog(dialog);
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Leaves the current mode first, which empties popups and effects. Going from the map to an
	 * overlay dialog paints the whole map scene onto the screen once, since mode 2 rendering
	 * paints only the dialog. Lifecycle calls run old onHide, new onShow, old onHidden, new
	 * onShown; a null dialog disposes any saved one and leaves mode 0.
	 */
	private void applyDialog(final Dialog dialog) {
		final boolean wasMap = this.mode == 1;
		this.enterMode(0);
		this.scroller.resetScroll();
		if (wasMap && dialog != null && dialog.overlay) {
			this.forceRedraw = true;
			this.scroller.dirty = true;
			this.scroller.scrollX = 0;
			this.scroller.scrollY = 0;
			this.scroller.pushToOwner();
			this.clip.resetFull();
			this.screen.clearAll();
			this.clip.setRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
			this.level.drawTiles(this.tileStartX, this.tileStartY, this.tileEndX, this.tileEndY, this.viewX - this.viewOffsetX % this.tileWidth, this.viewY - this.viewOffsetY % this.tileHeight);
			this.clip.setRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
			this.level.drawDecorations(this.viewX - this.viewOffsetX, this.viewY - this.viewOffsetY);
			this.clip.resetFull();
			this.drawLayer(this.baseType.intArrays[this.layerIndex], false);
			this.drawPath();
			this.drawObjects();
			this.drawPopups();
			this.drawLayer(this.baseType.intArrays[this.layerIndex + 1], true);
		}
		boolean keepBelow = false;
		if (dialog == null) {
			if (this.savedDialog != null) {
				this.savedDialog.dispose();
				this.savedDialog = null;
			}
		}
		else if (dialog.overlay) {
			// A full dialog covered by an overlay is kept in savedDialog and shown again after
			// the switch; a dialog marked replacesSaved discards it.
			if (this.dialog != null && !this.dialog.overlay) {
				keepBelow = true;
				this.savedDialog = this.dialog;
			}
		}
		else if (dialog.replacesSaved && this.savedDialog != null) {
			this.savedDialog.dispose();
			this.savedDialog = null;
		}
		if (this.dialog != null) {
			this.dialog.onHide();
		}
		if (dialog != null) {
			dialog.onShow();
		}
		if (this.dialog != null) {
			this.dialog.onHidden();
		}
		if (dialog != null) {
			dialog.onShown();
		}
		this.dialog = dialog;
		if (this.dialog != null) {
			this.enterMode(2);
		}
		if (keepBelow) {
			this.savedDialog.onShow();
			this.savedDialog.onShown();
		}
	}

	public final int getMode() {
		return this.mode;
	}

	public final void setMode(final int mode) {
		this.acquireLock();
		try {
			this.enterMode(mode);
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Every mode change hides the message box, drops popups and effects, resets engine state and
	 * turns smooth scrolling back on; a dialog with text input reopens the message box.
	 */
	private void enterMode(final int mode) {
		if (this.mapSprites != null) {
			this.engine.activeMenu = this.mapSprites;
		}
		this.mode = mode;
		this.hideMessageBox();
		this.popups.removeAllElements();
		this.effects.removeAllElements();
		this.engine.resetState();
		this.applySmoothScroll(true);
		switch (mode) {
		case 2: {
			if (this.dialog != null && this.dialog.hasTextInput) {
				this.showMessageBox();
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	public final Dialog getDialog() {
		return this.dialog;
	}

	public final void setAnimationFrame(final int frame) {
		this.acquireLock();
		try {
			// Layers come in pairs, under and over, so a frame uses intArrays[2 * frame] and
			// intArrays[2 * frame + 1]. Example: frame 3 gives 6 and 7.
			this.layerIndex = frame << 1;
		}
		finally {
			this.releaseLock();
		}
	}

	// Each layer entry packs a sprite id (low 16 bits), an anchor slot (bits 16-23) and a draw kind (bits 24-27).
	private void drawLayer(final int[] layer, boolean overlay) {
		if (layer == null) {
			return;
		}
		// Under any messenger mode other than 0 the text-buffer overlay path is skipped and
		// default-kind entries draw straight from baseType.
		if (AppContext.messenger.getMode() != 0) {
			overlay = false;
		}
		if (overlay) {
			if (this.baseType.header.textBuffer == null) {
				this.baseType.header.textBuffer = new TextBuffer(this.engine, this.baseType.header);
			}
			if (layer.length > 0) {
				final TextBuffer textBuffer = this.baseType.header.textBuffer;
				final boolean forceRedraw = this.forceRedraw;
				boolean changed = false;
				// Compares every variable the text buffer shows with its cached copy; any
				// difference, or forceRedraw, marks the buffer dirty and schedules a clear.
				for (int i = 0; i < textBuffer.txtCount; ++i) {
					if (textBuffer.engine.scriptPlayer.varValues != null) {
						final int length = textBuffer.engine.scriptPlayer.varValues.length;
						// The cache grows to the variable count, new entries padded with empty
						// strings.
						if (textBuffer.cachedValues == null) {
							textBuffer.cachedValues = new String[length];
						}
						else if (length > textBuffer.cachedValues.length) {
							textBuffer.cachedValues = GameMode.resize(textBuffer.cachedValues, length, "");
						}
					}
					final short key = textBuffer.varIds[i];
					// The found index is stored back for the next lookup.
					final short index = (short)textBuffer.engine.scriptPlayer.indexOfVar(key, textBuffer.varIndexes[i]);
					textBuffer.varIndexes[i] = index;
					boolean textChanged;
					if (index != -1) {
						final String current = textBuffer.engine.scriptPlayer.varValues[index];
						final String cached = textBuffer.cachedValues[index];
						textBuffer.cachedValues[index] = textBuffer.engine.scriptPlayer.varValues[index];
						textChanged = (current == null) ? (cached != null) : !current.equals(cached);
					}
					else {
						textChanged = false;
					}
					if (textChanged) {
						changed = true;
					}
				}
				textBuffer.dirty = changed || forceRedraw;
				if (textBuffer.dirty) {
					textBuffer.clearPending = true;
				}
				this.forceRedraw = false;
			}
		}
		for (int j = 0; j < layer.length; ++j) {
			Menu.frameOffset = 0;
			final int entry = layer[j];
			int sprite = entry & 0xFFFF;
			// 0xFFFF in the low half means no sprite.
			if (sprite == 65535) {
				sprite = -1;
			}
			final int slot = entry >> 16 & 0xFF;
			final int x = this.slotX[slot];
			final int y = this.slotY[slot];
			// Bit 0x10000000 lifts the clip for this entry.
			if ((entry & 0x10000000) != 0x0) {
				this.clip.resetFull();
			}
			// Kinds in bits 24-27: 0x1000000 tile cursor, 0x2000000 default cursor, 0x3000000
			// plain cursor sprite, 0x4000000 effect sprite, 0x5000000 hovered object's sprite,
			// 0x6000000 range sprite through level.rangeSprites, 0x7000000 the selected object's
			// frame; any other kind draws from baseType, or into the text buffer as overlay.
			final int kind = entry & 0xF000000;
			final boolean tileCursor = kind == 16777216;
			final boolean defaultCursor = kind == 33554432;
			final int tileX = this.tileX;
			final int tileY = this.tileY;
			int marker = -1;
			if (tileCursor) {
				// 127 is the unreached value left by computeGridReach, so such tiles show the
				// blocked icon.
				if (this.visitedMask != null && this.visitedMask[tileX + tileY * this.columns] == 127) {
					marker = this.level.blockedIcon;
				}
				else {
					final TileMap level = this.level;
					final int tile = level.tiles[tileY][tileX] & 0xFF;
					final int terrain = level.tileset.tileTypes[tile] & 0xFF;
					// The marker comes from the tile's terrain. On a border tile the edge marker
					// becomes that side's own icon when edgeMask allows the side, else
					// edgeFallbackIcon; left is tested first, then right, top and bottom.
					if ((marker = level.terrainIcons[terrain]) == this.level.edgeIcon) {
						if (tileX == 0 && this.level.leftEdgeIcon != -1) {
							marker = ((this.level.edgeMask & 0x1) != 0x0) ? this.level.leftEdgeIcon : this.level.edgeFallbackIcon;
						}
						else if (tileX == this.columns - 1 && this.level.rightEdgeIcon != -1) {
							marker = ((this.level.edgeMask & 0x2) != 0x0) ? this.level.rightEdgeIcon : this.level.edgeFallbackIcon;
						}
						else if (tileY == 0 && this.level.topEdgeIcon != -1) {
							marker = ((this.level.edgeMask & 0x4) != 0x0) ? this.level.topEdgeIcon : this.level.edgeFallbackIcon;
						}
						else if (tileY == this.rows - 1 && this.level.bottomEdgeIcon != -1) {
							marker = ((this.level.edgeMask & 0x8) != 0x0) ? this.level.bottomEdgeIcon : this.level.edgeFallbackIcon;
						}
					}
				}
			}
			else if (defaultCursor) {
				marker = this.level.terrainIcons[0];
			}
			else if (kind == 100663296 && sprite != -1) {
				sprite = this.level.rangeSprites[sprite];
			}
			// Any marker found is an index into cursorType.shortValues.
			if (marker != -1) {
				sprite = this.cursorType.shortValues[marker];
			}
			if (tileCursor || defaultCursor) {
				boolean overridden = false;
				int cursor;
				short hovered;
				// A hovered object's hoverCursor, when not -1 and mapped to a sprite, overrides the
				// cursor.
				if (this.hoverObject != null && (cursor = this.hoverObject.hoverCursor) != -1 && (hovered = this.cursorType.shortValues[cursor]) != -1) {
					sprite = hovered;
					overridden = true;
				}
				// Without a hover override, isometric levels choose the cursor from the cell's fog
				// bit through secondaryIndex or primaryIndex.
				if (!overridden && this.level.isometric && this.pointerCell != -1) {
					if (this.fogMask != null && this.fogMask.test(this.pointerCell) != 0) {
						if (this.secondaryIndex != -1) {
							sprite = this.cursorType.shortValues[this.secondaryIndex];
						}
					}
					else if ((this.fogMask == null || this.fogMask.test(this.pointerCell) == 0) && this.primaryIndex != -1) {
						sprite = this.cursorType.shortValues[this.primaryIndex];
					}
				}
			}
			switch (kind) {
			case 16777216:
			case 33554432:
			case 50331648: {
				this.cursorType.header.draw(sprite, x, y);
				break;
			}
			case 67108864: {
				this.effectType.header.draw(sprite, x, y);
				break;
			}
			case 83886080: {
				if (this.hoverObject != null) {
					this.hoverObject.type.header.draw(sprite, x, y);
				}
				break;
			}
			case 100663296: {
				this.level.overlaySprites.draw(sprite, x, y);
				break;
			}
			case 117440512: {
				try {
					if (this.selectedObject != null && sprite != -1) {
						this.selectedObject.type.header.draw(this.selectedObject.type.shortValues[sprite], x, y);
					}
				}
				catch (Throwable t) {}
				break;
			}
			default: {
				// Overlay entries draw into the text buffer's canvas only while it is dirty, and
				// the buffer bitmap is copied to the screen once, after the layer's last
				// default-kind entry.
				if (overlay) {
					final TextBuffer textBuffer = this.baseType.header.textBuffer;
					if (textBuffer.clearPending) {
						if (AppContext.messenger.getMode() == 1) {
							textBuffer.bitmap = AppContext.imageFactory.createBitmapFromPixels(textBuffer.argbPixels, textBuffer.screen.offsetX, textBuffer.screen.offsetY);
							textBuffer.canvas = textBuffer.bitmap.getCanvas();
						}
						textBuffer.clearPending = false;
					}
					if (textBuffer.dirty) {
						final Canvas2 previous = textBuffer.screen.currentSurface;
						textBuffer.screen.currentSurface = textBuffer.canvas;
						textBuffer.sprites.draw(sprite, x, y);
						textBuffer.screen.currentSurface = previous;
					}
					boolean lastOverlay = true;
					if (j + 1 != layer.length) {
						for (int k = j + 1; k < layer.length; ++k) {
							final int nextKind = layer[k] & 0xF000000;
							if (nextKind != 50331648 && nextKind != 33554432 && nextKind != 16777216 && nextKind != 67108864 && nextKind != 117440512 && nextKind != 83886080 && nextKind != 100663296) {
								lastOverlay = false;
								break;
							}
						}
					}
					if (lastOverlay) {
						final TextBuffer buffer = this.baseType.header.textBuffer;
						buffer.clip.resetFull();
						buffer.screen.currentSurface.drawBitmap(buffer.bitmap, 0, 0);
					}
					break;
				}
				this.baseType.header.draw(sprite, x, y);
				break;
			}
			}
		}
	}

	/**
	 * True when neither tick, render nor a locked call holds the state.
	 */
	public final boolean isIdle() {
		return this.busyState == 0;
	}

	/**
	 * True only while a locked public call runs.
	 */
	public final boolean isLocked() {
		return this.busyState == 3;
	}

	/**
	 * Claims the state for render (1) or tick (2) only when it is free; a caller that loses simply
	 * skips its work.
	 */
	public final boolean tryBeginTask(final int busyState) {
		synchronized (this.stateLock) {
			if (this.busyState != 0) {
				return false;
			}
			this.busyState = busyState;
			return true;
		}
	}

	/**
	 * Yields in a loop until the state is free, then marks it 3. Not reentrant: inside a locked
	 * section only the private helpers may be used, or the thread waits on itself forever.
	 */
	private void acquireLock() {
		while (true) {
			synchronized (this.stateLock) {
				if (this.busyState == 0) {
					this.busyState = 3;
					return;
				}
			}
			Thread.yield();
		}
	}

	/**
	 * Frees the state whatever holds it, so it also ends a tick or render claim.
	 */
	public final void releaseLock() {
		synchronized (this.stateLock) {
			this.busyState = 0;
		}
	}

	/**
	 * Loads a new level under the lock. It drops the dialog and all selection and camera state,
	 * reads the level type, pan speed, the four heading variable slots and a level description.
	 * New sprite headers are retained before the old ones are released, the objects are rebuilt
	 * from the description's parallel arrays, map mode is entered and the camera settles on the
	 * selection or the map middle.
	 */
	public final void loadState(final DataInputStream dataInputStream) throws IOException {
		this.acquireLock();
		try {
			this.applyDialog(null);
			this.pointerCell = -1;
			this.selectedObject = null;
			this.hoverObject = null;
			this.focusObject = null;
			this.currentPanMode = 0;
			final byte levelType = dataInputStream.readByte();
			this.scrollSpeed = dataInputStream.readInt();
			this.titleSlot = dataInputStream.readUnsignedByte();
			this.subtitleSlot = dataInputStream.readUnsignedByte();
			this.titleSlotB = dataInputStream.readUnsignedByte();
			this.subtitleSlotB = dataInputStream.readUnsignedByte();
			this.engine.scriptPlayer.setVar(this.titleSlot, "");
			this.engine.scriptPlayer.setVar(this.titleSlotB, "");
			final ObjectType objectType = new ObjectType(this.engine, -1, dataInputStream);
			objectType.header.retain();
			if (this.mapSprites != null) {
				this.mapSprites.release();
				this.mapSprites = null;
			}
			objectType.header.load();
			this.engine.renderThread.refresh();
			this.mapSprites = objectType.header;
			this.engine.activeMenu = this.mapSprites;
			// byteArrays[0] of the description holds type ids: cursor, effect and base at
			// IdConstantsB positions, tileset at 1 and map at 0.
			final byte cursorId = objectType.byteArrays[0][IdConstantsB.CURSOR_TYPE];
			final ObjectType cursorType = this.mapSprites.getType(cursorId);
			cursorType.header.retain();
			if (this.cursorType != null) {
				this.cursorType.header.release();
			}
			this.cursorType = cursorType;
			final byte effectId = objectType.byteArrays[0][IdConstantsB.EFFECT_TYPE];
			final ObjectType effectType = this.mapSprites.getType(effectId);
			effectType.header.retain();
			if (this.effectType != null) {
				this.effectType.header.release();
			}
			this.effectType = effectType;
			final byte baseId = objectType.byteArrays[0][IdConstantsB.BASE_TYPE];
			final ObjectType baseType = this.mapSprites.getType(baseId);
			baseType.header.retain();
			if (this.baseType != null) {
				this.baseType.header.release();
			}
			this.baseType = baseType;
			final byte tilesetId = objectType.byteArrays[0][1];
			final ObjectType tilesetType = this.mapSprites.getType(tilesetId);
			final ClipBinding binding = new ClipBinding(tilesetType);
			final byte mapId = objectType.byteArrays[0][0];
			final ObjectType mapType = this.mapSprites.getType(mapId);
			final TileMap level = new TileMap(this.engine, binding, mapType, levelType);
			level.visible = (objectType.shortArrays[0][IdConstantsB.MAP_VISIBLE] != 0);
			level.overlaySprites.retain();
			level.tileset.sprites.retain();
			if (this.level != null) {
				this.level.tileset.sprites.release();
				this.level.overlaySprites.release();
			}
			this.level = level;
			// byteArrays[1] gives each object's type id by object index; these headers are
			// retained before the old objects' headers are released and the list emptied.
			final byte[] typeIds = objectType.byteArrays[1];
			for (int i = 0; i < typeIds.length; ++i) {
				this.mapSprites.getType(typeIds[i]).header.retain();
			}
			for (SpriteData spriteData = this.objectList.head; spriteData != null; spriteData = spriteData.next) {
				spriteData.type.header.release();
			}
			final NodeList objectList = this.objectList;
			objectList.count = 0;
			objectList.head = null;
			objectList.tail = null;
			this.session.beginLoad(0);
			this.level.overlaySprites.load();
			this.level.tileset.sprites.load();
			this.cursorType.header.load();
			this.effectType.header.load();
			this.baseType.header.load();
			for (int j = 0; j < typeIds.length; ++j) {
				this.mapSprites.getType(typeIds[j]).header.load();
			}
			this.session.endLoad();
			this.engine.renderThread.refresh();
			// Slots 7 to 15 are the screen's corners, edge midpoints and centre, row by row from
			// the top left.
			this.slotX[7] = 0;
			this.slotY[7] = 0;
			this.slotX[8] = this.screen.width / 2;
			this.slotY[8] = 0;
			this.slotX[9] = this.screen.width;
			this.slotY[9] = 0;
			this.slotX[10] = 0;
			this.slotY[10] = this.screen.height / 2;
			this.slotX[11] = this.screen.width / 2;
			this.slotY[11] = this.screen.height / 2;
			this.slotX[12] = this.screen.width;
			this.slotY[12] = this.screen.height / 2;
			this.slotX[13] = 0;
			this.slotY[13] = this.screen.height;
			this.slotX[14] = this.screen.width / 2;
			this.slotY[14] = this.screen.height;
			this.slotX[15] = this.screen.width;
			this.slotY[15] = this.screen.height;
			this.cursorX = 0;
			this.cursorY = 0;
			this.rangeMarkers = null;
			this.ready = false;
			if (this.level == null) {
				this.tileWidth = 0;
				this.tileHeight = 0;
				this.columns = 0;
				this.rows = 0;
				this.mapWidth = 0;
				this.mapHeight = 0;
				this.visitedMask = null;
				this.cellColumns = 0;
				this.cellRows = 0;
			}
			else {
				this.tileWidth = this.level.tileWidth;
				this.tileHeight = this.level.tileHeight;
				this.columns = this.level.columns;
				this.rows = this.level.rows;
				this.mapWidth = this.level.pixelWidth();
				this.mapHeight = this.level.pixelHeight();
				this.cellColumns = this.level.cellColumns;
				this.cellRows = this.level.cellRows;
				this.visitedMask = new byte[this.cellColumns * this.cellRows];
			}
			final short objectCount = objectType.shortArrays[0][0];
			final short labelAnchor = objectType.shortArrays[0][IdConstantsB.LABEL_ANCHOR];
			final short labelAlign = objectType.shortArrays[0][IdConstantsB.LABEL_ALIGN];
			this.labelFont = this.engine.getFont(objectType.shortArrays[0][IdConstantsB.LABEL_FONT]);
			// Anchor and align pack two bits per axis; for align's low bits, 0 gives alignX 2, 1
			// gives 1, 2 gives 0 and 3 gives (2 - 3) & 3 = 3.
			this.alignShiftX = ItemLoader.ALIGN_SHIFTS[2 - (labelAnchor & 0x3)];
			this.alignShiftY = ItemLoader.ALIGN_SHIFTS[2 - (labelAnchor >>> 2 & 0x3)];
			this.alignX = 2 - labelAlign & 0x3;
			this.alignY = 2 - (labelAlign >>> 2) & 0x3;
			// Cell coordinates come from the description only when its cell-x array is present and
			// non-empty; otherwise every object starts at cell 0, 0.
			final boolean hasCells = objectType.byteArrays[IdConstantsB.OBJECT_CELL_X] != null && objectType.byteArrays[IdConstantsB.OBJECT_CELL_X].length > 0;
			final short selectedIndex = objectType.shortArrays[0][1];
			SpriteData selected = null;
			for (int i = 0; i < objectCount; i++) {
				byte effect = -1;
				byte extra = -1;
				if (objectType.byteArrays.length > IdConstantsB.OBJECT_EFFECT && objectType.byteArrays[IdConstantsB.OBJECT_EFFECT] != null) {
					effect = objectType.byteArrays[IdConstantsB.OBJECT_EFFECT][i];
				}
				if (objectType.byteArrays.length > IdConstantsB.OBJECT_EXTRA && objectType.byteArrays[IdConstantsB.OBJECT_EXTRA] != null) {
					extra = objectType.byteArrays[IdConstantsB.OBJECT_EXTRA][i];
				}
				// Each object's values come from index i of the parallel arrays, and its tile is
				// its pixel position divided by the tile size.
				final SpriteData spriteData = new SpriteData(objectType.intArrays[0][i], objectType.byteArrays[IdConstantsB.OBJECT_FLAGS][i], objectType.byteArrays[IdConstantsB.OBJECT_FRAME][i], objectType.byteArrays[IdConstantsB.OBJECT_HOVER_CURSOR][i], objectType.stringArrays[0][i], objectType.stringArrays[1][i], objectType.stringArrays[IdConstantsB.OBJECT_LABEL_C][i], this.mapSprites.getType(typeIds[i]), objectType.shortArrays[1][i], objectType.shortArrays[IdConstantsB.OBJECT_Y][i], objectType.shortArrays[1][i] / this.tileWidth, objectType.shortArrays[IdConstantsB.OBJECT_Y][i] / this.tileHeight, hasCells ? objectType.byteArrays[IdConstantsB.OBJECT_CELL_X][i] : 0, hasCells ? objectType.byteArrays[IdConstantsB.OBJECT_CELL_Y][i] : 0, effect, extra);
				if (i == selectedIndex) {
					selected = spriteData;
				}
				spriteData.updateSortKey();
				// Objects are appended in description order.
				this.objectList.insertBetween(spriteData, this.objectList.tail, null);
			}
			this.enterMode(1);
			this.title = level.title;
			this.subtitle = level.subtitle;
			this.refreshTitles();
			this.selectObject(selected);
			// Without a selection the camera centres on the map middle; otherwise
			// applyCentreOnObject(-2, 0, 0) jumps to the selected object's tile centre and makes
			// it the focus object.
			if (selected == null) {
				this.updateScroll(level.pixelWidth() / 2, level.pixelHeight() / 2);
			}
			else {
				this.applyCentreOnObject(-2, 0, 0);
			}
		}
		finally {
			this.releaseLock();
		}
	}

	// Draws decorations and objects merged by their draw order, then the object labels.
	private void drawObjects() {
		final int objectCount = this.objectList.count;
		final int decorationCount = this.level.decorationCount;
		final int total = objectCount + decorationCount;
		if (total > 0) {
			this.clip.setRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
			final int originX = this.slotX[0];
			final int originY = this.slotY[0];
			final TileMap level = this.level;
			final Menu decorations = level.overlaySprites;
			final int[] orders = level.decorationOrders;
			final short[] sprites = level.decorationSprites;
			final short[] decorationX = level.decorationX;
			final short[] decorationY = level.decorationY;
			SpriteData object = this.objectList.head;
			// Integer.MAX_VALUE marks an exhausted source. A decoration is drawn only when its
			// order is strictly lower, so on a tie the object goes first.
			int objectOrder = (object != null) ? object.sortKey : Integer.MAX_VALUE;
			int decoration = 0;
			int decorationOrder = (decorationCount > 0) ? level.decorationOrder(0) : Integer.MAX_VALUE;
			for (int i = 0; i < total; i++) {
				Menu.frameOffset = i;
				if (decorationOrder < objectOrder) {
					try {
						decorations.draw(sprites[decoration], decorationX[decoration] + originX, decorationY[decoration] + originY);
						decorationOrder = (++decoration < decorationCount) ? orders[decoration] : Integer.MAX_VALUE;
					}
					catch (Throwable t) {}
				}
				else {
					try {
						if (object != null) {
							final Menu header = object.type.header;
							final int x = object.pixelX + originX;
							final int y = object.pixelY + originY;
							// An object draws its effect sprite, then its frame, then its extra
							// sprite, all at its pixel position.
							if (object.effect != -1) {
								header.draw(object.type.shortValues[object.effect], x, y);
							}
							int frame;
							if (ClickListener.debugEnabled && ClickListener.zoneOffsets.length > object.frame) {
								frame = (object.frame == -1) ? -1 : ClickListener.zoneOffsets[object.frame];
							}
							else {
								frame = object.frame;
							}
							if (frame != -1) {
								final short sprite = object.type.shortValues[frame];
								// Animated frames of objects with flag 0x2 draw the current
								// animStep, or step 0 before the first step.
								if ((object.flags & 0x2) != 0 && (sprite & 0xE000) == 0x6000) {
									final int animStep = object.animStep;
									header.drawFrame(sprite & 0x1FFF, (animStep < 0) ? 0 : animStep, x, y);
								}
								else {
									header.draw(sprite, x, y);
								}
							}
							if (object.extra != -1) {
								header.draw(object.type.shortValues[object.extra], x, y);
							}
							object = object.next;
						}
						if (object != null) {
							objectOrder = object.sortKey;
						}
						else {
							objectOrder = Integer.MAX_VALUE;
						}
					}
					catch (Throwable t) {}
				}
			}
			// Labels are drawn in a second pass so they sit above every object and decoration.
			for (SpriteData spriteData = this.objectList.head; spriteData != null; spriteData = spriteData.next) {
				final int frame;
				if ((frame = spriteData.frame) != -1) {
					final short sprite = spriteData.type.shortValues[frame];
					final int x = spriteData.pixelX + originX;
					final int y = spriteData.pixelY + originY;
					final Menu header = spriteData.type.header;
					if (this.labelFont != null) {
						// Label position: the sprite's top-left corner plus its size shifted right
						// by alignShiftX and alignShiftY.
						final int labelX = x + header.offsetX(sprite) + (header.width(sprite) >>> this.alignShiftX);
						final int labelY = y + header.offsetY(sprite) + (header.height(sprite) >>> this.alignShiftY);
						this.labelFont.draw(spriteData.labelA, labelX, labelY, this.alignX, this.alignY);
					}
				}
			}
		}
	}

	/**
	 * Locked; starts a timed move toward map pixel (x, y).
	 */
	public final void moveObjectTo(final int id, final int x, final int y, final int motion, final int duration) {
		this.acquireLock();
		try {
			this.startObjectMotion(id, x, y, motion, duration);
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * The move starts from the previous destination: the object first snaps to its old toX/toY, so
	 * an unfinished move jumps to its end. Example: an object halfway from 0 to 32 sent to 64
	 * restarts at 32.
	 */
	private void startObjectMotion(final int id, final int x, final int y, final int motion, final int duration) {
		final SpriteData object;
		if ((object = this.findObject(id)) == null) {
			return;
		}
		object.motion = (byte)motion;
		object.startTime = this.engine.time;
		object.duration = duration;
		object.pixelX = object.toX;
		object.pixelY = object.toY;
		object.fromX = object.pixelX;
		object.fromY = object.pixelY;
		object.toX = x;
		object.toY = y;
	}

	public final void moveObjectToCell(final int id, final int column, final int row, final int motion, final int duration) {
		this.acquireLock();
		try {
			this.startObjectCellMotion(id, column, row, motion, duration);
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Clamps to the cell grid and records the cell at once, before the move starts, then aims at
	 * that cell's centre.
	 */
	private void startObjectCellMotion(final int id, final int column, final int row, final int motion, final int duration) {
		final SpriteData object;
		if ((object = this.findObject(id)) != null) {
			final int clampedColumn = GameMode.clamp(column, 0, this.cellColumns - 1);
			final int clampedRow = GameMode.clamp(row, 0, this.cellRows - 1);
			object.cellX = clampedColumn;
			object.cellY = clampedRow;
			this.startObjectMotion(id, this.level.cellCenterX(clampedColumn, clampedRow), this.level.cellCenterY(clampedColumn, clampedRow), motion, duration);
		}
	}

	/**
	 * Locked; steps from the object's recorded cell.
	 */
	public final void moveObjectByCells(final int id, final int dx, final int dy, final int motion, final int duration) {
		this.acquireLock();
		try {
			final SpriteData object;
			if ((object = this.findObject(id)) != null) {
				this.startObjectCellMotion(id, object.cellX + dx, object.cellY + dy, motion, duration);
			}
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the selection and rebuilds the reach grid: isometric levels only when a range table
	 * exists, square levels always through computeGridReach. Both need level.moveMasks, and
	 * without them visitedMask stays null.
	 */
	private void selectObject(final SpriteData selectedObject) {
		this.selectedObject = selectedObject;
		this.visitedMask = null;
		if (this.level == null) {
			return;
		}
		if (this.selectedObject != null) {
			final TileMap level = this.level;
			if (level.isometric) {
				if (this.rangeMarkers != null) {
					final int startColumn = this.selectedObject.cellX;
					final int startRow = this.selectedObject.cellY;
					this.rangeOriginX = startColumn;
					this.rangeOriginY = startRow;
					final byte[] moveMasks;
					if ((moveMasks = this.level.moveMasks) != null) {
						final int width = this.cellColumns;
						final int size = width * this.cellRows;
						this.visitedMask = new byte[size];
						int distance = 0;
						final int start = startColumn + startRow * width;
						short[] frontier = new short[size];
						frontier[0] = (short)start;
						frontier[1] = -1;
						short[] next = new short[size];
						final byte[] distances = this.visitedMask;
						this.neighborOffsets = new byte[] { -1, 1, (byte)(-width), (byte)width, (byte)(-1 - width), (byte)(1 - width), (byte)(width - 1), (byte)(width + 1) };
						// A negative start leaves every distance 0 and skips the search; otherwise
						// every cell starts unreached at 127.
						final byte initial = (byte)((start < 0) ? 0 : 127);
						for (int i = 0; i < size; ++i) {
							distances[i] = initial;
						}
						if (start >= 0) {
							// Cells holding objects without flag bit 0x1 get bit 7, so they are
							// reached but never expanded.
							for (SpriteData spriteData = this.objectList.head; spriteData != null; spriteData = spriteData.next) {
								int cell;
								if ((spriteData.flags & 0x1) == 0x0 && (cell = spriteData.cellX + spriteData.cellY * width) >= 0) {
									distances[cell] |= 0x80;
								}
							}
							// The origin keeps its occupied bit with distance 0.
							distances[start] &= 0x80;
							int reached = 1;
							// The loop stops when every cell is reached, the frontier is empty or
							// distance passes the table length; with length 3 cells get distances
							// up to 4, and drawRangeOverlay shows only 0 to 2.
							final int maxDistance = this.rangeMarkers.length;
							int nextCount;
							// Breadth-first fill of movement distances; bit 7 marks cells taken by an object.
							for (int frontierCount = 1; reached < size && frontierCount > 0 && distance <= maxDistance; frontierCount = nextCount) {
								distance++;
								int read = 0;
								nextCount = 0;
								short cell;
								while ((cell = frontier[read++]) != -1) {
									final byte mask = moveMasks[cell];
									for (int direction = 0; direction < 8; ++direction) {
										if ((mask & 1 << direction) != 0) {
											final int neighbor = cell + this.neighborOffsets[direction];
											final byte value;
											// A cell keeps its first, lowest distance, since later
											// rounds never beat it, so each cell is queued at most
											// once.
											if (distance < ((value = distances[neighbor]) & 0x7F)) {
												final int occupied = value & 0x80;
												distances[neighbor] = (byte)(occupied | distance & 0x7F);
												reached++;
												if (occupied == 0) {
													next[nextCount++] = (short)neighbor;
												}
											}
										}
									}
								}
								// -1 ends the frontier, and the two arrays swap roles each round.
								next[nextCount] = -1;
								final short[] swap = frontier;
								frontier = next;
								next = swap;
							}
						}
					}
				}
			}
			else {
				this.computeGridReach(this.selectedObject.tileX, this.selectedObject.tileY);
			}
		}
		// Selecting the hovered object refreshes the headings from its labels.
		if (this.hoverObject == this.selectedObject && this.selectedObject != null) {
			this.setSubtitle(this.selectedObject.labelC);
			this.setTitle(this.selectedObject.labelB);
		}
	}

	/**
	 * The hovered object's labels take priority; otherwise title goes to the B variables and
	 * subtitle to the first pair, as in refreshTitles.
	 */
	private void refreshHoverTitles() {
		if (this.hoverObject != null) {
			this.setSubtitle(this.hoverObject.labelC);
			this.setTitle(this.hoverObject.labelB);
			return;
		}
		this.setSubtitle(this.title);
		this.setTitle(this.subtitle);
	}

	/**
	 * Draws isometric range markers at cell positions relative to the tile buffer's scroll origin.
	 * A cell gets a marker when its fog bit is set or there is no fog mask, no object holds it,
	 * and rangeMarkers has an entry other than -1 for its distance; every other cell is drawn with
	 * sprite -1.
	 */
	final void drawRangeOverlay() {
		final FogMask fogMask = this.fogMask;
		final boolean hasRange = this.rangeMarkers != null && this.visitedMask != null;
		if (this.level.isometric && hasRange) {
			final int originX = -this.level.scrollColumn * this.tileWidth;
			final int originY = -this.level.scrollRow * this.tileHeight;
			final short[] cellPixelX = this.level.cellPixelX;
			final short[] cellPixelY = this.level.cellPixelY;
			final int cellCount = this.cellColumns * this.cellRows;
			for (int i = 0; i < cellCount; ++i) {
				short sprite = -1;
				int distance;
				byte marker;
				if ((fogMask == null || fogMask.test(i) != 0) && ((distance = this.visitedMask[i] & 0xFF) & 0x80) == 0x0
						&& (marker = (distance < this.rangeMarkers.length) ? this.rangeMarkers[distance] : -1) != -1) {
					sprite = this.level.rangeSprites[marker];
				}
				this.level.overlaySprites.draw(sprite, originX + cellPixelX[i], originY + cellPixelY[i]);
			}
		}
	}

	/**
	 * Tile-grid version of the isometric search in selectObject, except that tiles holding
	 * objects are not marked as occupied, so every reached tile is expanded. The distance limit is
	 * the range table length, or 127 without one. rangeOriginX/rangeOriginY record the origin so
	 * tick can tell when the selection has moved.
	 */
	private void computeGridReach(final int column, final int row) {
		// Cleared first so a level without move masks leaves no range behind.
		this.rangeOriginX = -1;
		this.rangeOriginY = -1;
		this.visitedMask = null;
		final byte[] moveMasks;
		if ((moveMasks = this.level.moveMasks) == null) {
			return;
		}
		this.rangeOriginX = column;
		this.rangeOriginY = row;
		final int width = this.columns;
		final int size = width * this.rows;
		this.visitedMask = new byte[size];
		int distance = 0;
		final int start = column + row * width;
		short[] frontier = new short[size];
		frontier[0] = (short)start;
		frontier[1] = -1;
		short[] next = new short[size];
		final byte[] distances = this.visitedMask;
		this.neighborOffsets = new byte[] { -1, 1, (byte)(-width), (byte)width, (byte)(-1 - width), (byte)(1 - width), (byte)(width - 1), (byte)(width + 1) };
		final byte initial = (byte)((start < 0) ? 0 : 127);
		for (int i = 0; i < size; ++i) {
			distances[i] = initial;
		}
		if (start < 0) {
			return;
		}
		distances[start] &= 0x80;
		int reached = 1;
		// Without a range table the limit is 127, so distances 1 to 126 can be assigned before the
		// unreached value stops the comparison.
		final int maxDistance = (this.rangeMarkers == null) ? 127 : this.rangeMarkers.length;
		int nextCount;
		// Breadth-first fill of movement distances over the tile grid.
		for (int frontierCount = 1; reached < size && frontierCount > 0 && distance <= maxDistance; frontierCount = nextCount) {
			distance++;
			int read = 0;
			nextCount = 0;
			short cell;
			while ((cell = frontier[read++]) != -1) {
				final byte mask = moveMasks[cell];
				for (int direction = 0; direction < 8; ++direction) {
					if ((mask & 1 << direction) != 0) {
						final int neighbor = cell + this.neighborOffsets[direction];
						final byte value;
						if (distance < ((value = distances[neighbor]) & 0x7F)) {
							final int occupied = value & 0x80;
							distances[neighbor] = (byte)(occupied | distance & 0x7F);
							reached++;
							if (occupied == 0) {
								next[nextCount++] = (short)neighbor;
							}
						}
					}
				}
			}
			next[nextCount] = -1;
			final short[] swap = frontier;
			frontier = next;
			next = swap;
		}
	}

	/**
	 * Returns from a dialog: to the saved full dialog when there is one that is not current,
	 * otherwise to the map, where the tile buffer and text overlay are redrawn, the camera
	 * reapplied and engine state n restored. The pending script then runs in every case, even when
	 * already on the map.
	 */
	public final void restoreView(final int n) throws IOException {
		this.acquireLock();
		try {
			if (this.mode != 1) {
				if (this.savedDialog != null && this.savedDialog != this.dialog) {
					this.applyDialog(this.savedDialog);
				}
				else {
					this.applyDialog(null);
					this.enterMode(1);
				}
				if (this.mode == 1) {
					this.scroller.dirty = true;
					this.forceRedraw = true;
					this.updateScroll(this.pointerX, this.pointerY);
					this.engine.restoreState(n);
				}
			}
			int pending;
			// The pending script id is taken and reset to -1 under pendingLock, and run when it
			// is not -1; only -1 is ever stored in it.
			synchronized (this.pendingLock) {
				pending = this.pendingScriptId;
				this.pendingScriptId = -1;
			}
			if (pending != -1) {
				this.engine.scriptPlayer.runScript(pending, true);
			}
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * The first opening picks the first input mode and empties the box; with chat slots configured
	 * the box is preloaded from the variable at chatSlots[3].
	 */
	public final void showMessageBox() {
		if (this.messageBox.getModeIndex() == -1) {
			this.messageBox.selectFirstMode();
			this.messageBox.clear();
		}
		this.messageBoxOpen = true;
		if (this.engine.config.chatSlots != null) {
			final byte slot = this.engine.config.chatSlots[3];
			this.messageBox.setText(this.engine.scriptPlayer.getVarValue(slot));
		}
	}

	/**
	 * Publishes the text to the chat variables before closing.
	 */
	public final void hideMessageBox() {
		this.updateMessageLabels();
		this.messageBoxOpen = false;
	}

	public final void clearMessage() {
		this.messageBox.clear();
		this.updateMessageLabels();
	}

	/**
	 * Sends the box text as message 30 and empties the box. In a text-input dialog empty text is
	 * not sent and the box stays open after sending; elsewhere it closes. A failing send leaves
	 * the text in place.
	 */
	public final void sendMessage() {
		final boolean inDialog = this.mode == 2 && this.dialog != null && this.dialog.hasTextInput;
		if (inDialog && this.messageBox.getText().length() == 0) {
			return;
		}
		try {
			this.session.send(30, this.messageBox.getText());
			this.messageBox.clear();
			this.updateMessageLabels();
			if (!inDialog) {
				this.hideMessageBox();
			}
		}
		catch (Throwable t) {}
	}

	/**
	 * Publishes the input mode label, the default name, the pending text and the full text to
	 * script variables. The character at the cycle index is wrapped between '\b' and '\0': pending
	 * "abc" with index 1 becomes a, '\b', b, '\0', c.
	 */
	private void updateMessageLabels() {
		if (this.engine.scriptPlayer.varValues != null) {
			final byte modeSlot = this.engine.config.chatSlots[0];
			final byte textSlot = this.engine.config.chatSlots[1];
			final byte nameSlot = this.engine.config.chatSlots[2];
			this.engine.scriptPlayer.setVar(modeSlot, this.messageBox.getLabel());
			this.engine.scriptPlayer.setVar(nameSlot, this.engine.config.defaultName);
			String pendingText = this.messageBox.getPendingText();
			final int cursor;
			if ((cursor = this.messageBox.getCycleIndex()) != -1) {
				pendingText = pendingText.substring(0, cursor) + '\b' + pendingText.charAt(cursor) + '\0' + pendingText.substring(cursor + 1);
			}
			this.engine.scriptPlayer.setVar(textSlot, pendingText);
			this.engine.scriptPlayer.setVar(this.engine.scriptPlayer.inputVarId, this.messageBox.getText());
		}
	}

	/**
	 * Locked; replaces any object with the same id. The type is fetched through the cache
	 * (acquire, flush, get, then unpin after retaining the header) and loaded, and the new object
	 * goes before the first object whose sortKey is equal or larger: keys 10, 20, 30 with a new 20
	 * place it after 10.
	 */
	public final void addObject(final int id, final int flags, final int frame, final int effect, final int extra, final int hoverCursor, final int x, final int y, final String labelA, final String labelB, final String labelC, final int typeId, final int version) {
		this.acquireLock();
		try {
			final SpriteData old = this.findObject(id);
			this.objectList.unlink(old);
			final int slot = this.engine.cache.acquirePotype(typeId, version, false);
			this.engine.cache.flushPotype(slot);
			final ObjectType type = this.engine.cache.getPotype(slot);
			type.header.retain();
			this.engine.cache.unpinPotype(slot);
			type.header.load();
			this.engine.renderThread.refresh();
			final SpriteData spriteData = new SpriteData(id, flags, frame, hoverCursor, labelA, labelB, labelC, type, x, y, x / this.tileWidth, y / this.tileHeight, 0, 0, effect, extra);
			spriteData.updateSortKey();
			SpriteData before = null;
			SpriteData after = null;
			final int order = spriteData.sortKey;
			SpriteData current;
			for (current = this.objectList.head; current != null; current = current.next) {
				if (current.sortKey >= order) {
					before = current.prev;
					after = current;
					break;
				}
			}
			if (current == null) {
				before = this.objectList.tail;
			}
			this.objectList.insertBetween(spriteData, before, after);
			if (this.pointerX == spriteData.pixelX && this.pointerY == spriteData.pixelY) {
				this.updateHoverObject();
			}
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Locked; only marks objects, and updateObjects unlinks each one on the first tick it is
	 * neither animating nor moving.
	 */
	public final void scheduleRemoval(final int[] ids) {
		this.acquireLock();
		try {
			for (int i = 0; i < ids.length; ++i) {
				final SpriteData object;
				if ((object = this.findObject(ids[i])) != null) {
					object.removable = true;
				}
			}
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Soft key rectangles start at offsets 0 and 4 of touchBounds; a hit sets flag 4096 or 8192.
	 */
	private boolean hitSoftKey(final int x, final int y) {
		if (GameMode.inRect(x, y, this.engine.touchBounds, 0)) {
			this.engine.setFlags(4096);
			return true;
		}
		if (GameMode.inRect(x, y, this.engine.touchBounds, 4)) {
			this.engine.setFlags(8192);
			return true;
		}
		return false;
	}

	private boolean hitRegion(final int x, final int y) {
		// The region is the third rect of touchBounds, after the two soft key buttons.
		return GameMode.inRect(x, y, this.engine.touchBounds, 8);
	}

	/**
	 * Map mode: soft keys come first; a touch inside the view is always consumed, and when
	 * inputFlags accept movement it acts on the current cell or tile through softKeys[2] (fire bit
	 * 0x4000 required) or pans there in mode 1 over 333 ms. Outside the view the region runs
	 * softKeys[3]. Dialog mode: the region runs softKeys[4] when softKeys[3] has bit 0x4000 and
	 * names this dialog's id in its low 14 bits, e.g. 0x4005 for id 5; otherwise the dialog gets
	 * the touch.
	 */
	public final boolean handleTouch(final int x, final int y) {
		if (this.mode == 1) {
			if (this.hitSoftKey(x, y)) {
				return true;
			}
			final int left = this.viewX;
			final int top = this.viewY;
			final int right = left + this.viewWidth;
			final int bottom = top + this.viewHeight;
			if (x >= left && x < right && y >= top && y < bottom) {
				// Screen to map pixels: subtract the view corner and add the scroll offset.
				final int mapX = x - this.viewX + this.viewOffsetX;
				final int mapY = y - this.viewY + this.viewOffsetY;
				final int inputFlags;
				if (((inputFlags = this.engine.inputFlags) & 0x7C000) != 0x0) {
					if (this.level.isometric) {
						final int cell;
						if ((cell = this.level.cellAt(mapX, mapY, -1, -1)) != -1) {
							if (this.pointerCell == cell) {
								if ((inputFlags & 0x4000) != 0x0 && this.engine.softKeys != null && this.engine.softKeys.length >= 3) {
									final short action = this.engine.softKeys[2];
									try {
										this.engine.scriptPlayer.runScript(action, true);
									}
									catch (Throwable t) {}
								}
							}
							else {
								this.moveCursorTo(cell % this.level.cellColumns, cell / this.level.cellColumns, 1, 333);
							}
						}
					}
					else {
						final int column = mapX / this.tileWidth;
						final int row = mapY / this.tileHeight;
						if (this.tileX == column && this.tileY == row) {
							if ((inputFlags & 0x4000) != 0x0 && this.engine.softKeys != null && this.engine.softKeys.length >= 3) {
								final short action = this.engine.softKeys[2];
								try {
									this.engine.scriptPlayer.runScript(action, true);
								}
								catch (Throwable t) {}
							}
						}
						else {
							this.scrollToTile(column, row, 1, 333);
						}
					}
				}
				return true;
			}
			if (this.hitRegion(x, y) && this.engine.softKeys != null && this.engine.softKeys.length >= 4) {
				final short action = this.engine.softKeys[3];
				try {
					this.engine.scriptPlayer.runScript(action, true);
				}
				catch (Throwable t) {}
			}
		}
		else if (this.mode == 2) {
			final Dialog dialog;
			if ((dialog = this.dialog) == null) {
				return false;
			}
			if (this.hitSoftKey(x, y)) {
				return true;
			}
			if (this.hitRegion(x, y) && this.engine.softKeys != null && this.engine.softKeys.length >= 5) {
				final short key = this.engine.softKeys[3];
				final short action = this.engine.softKeys[4];
				if ((key & 0x4000) != 0x0 && dialog.id == (key & 0x3FFF)) {
					try {
						if (action != -1) {
							this.engine.scriptPlayer.runScript(action, true);
							return true;
						}
					}
					catch (Throwable t) {}
				}
			}
			if (dialog.handleTouch(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keys while the message box is closed. On the map the arrows and fire that engine.inputFlags
	 * accepts move the cursor a cell (a tile on square maps) and act on the current cell as a tap
	 * there does; on a dialog they move its selection and run the selected item. tick holds the
	 * state, so the unlocked helpers are called, not moveCursorBy or scrollByTiles.
	 */
	private void steer(final int keys) {
		// Right wins over left and down over up when both are held.
		final int dx = (keys & 0x40000) != 0x0 ? 1 : (keys & 0x20000) != 0x0 ? -1 : 0;
		final int dy = (keys & 0x10000) != 0x0 ? 1 : (keys & 0x8000) != 0x0 ? -1 : 0;
		if (this.mode == 2 && this.dialog != null && keys != 0x0) {
			// The dialog gets one combined step, so right or down gives +1 and right together with
			// up gives 0.
			this.dialog.handleKeys(dx + dy, (keys & 0x4000) != 0x0);
		}
		else if (this.mode == 1 && (keys & this.engine.inputFlags & 0x7C000) != 0x0) {
			if ((keys & this.engine.inputFlags & 0x4000) != 0x0) {
				if (this.engine.softKeys != null && this.engine.softKeys.length >= 3) {
					this.engine.startScript(this.engine.softKeys[2]);
				}
			}
			else if (this.level.isometric) {
				this.moveCursorInTiles(this.cursorX + dx, this.cursorY + dy, 1, 333);
			}
			else {
				this.scrollToTileCenter(this.targetX / this.tileWidth + dx, this.targetY / this.tileHeight + dy, 1, 333);
			}
		}
	}

	/**
	 * Exceptions from the box are ignored, so text that cannot be added is dropped.
	 */
	public final void typeText(final String text) {
		try {
			this.messageBox.appendText(text);
		}
		catch (Exception ex) {}
	}

	/**
	 * Appends the help text of the dialog's selected item; with no dialog or no such text nothing
	 * happens.
	 */
	public final void showHelp() {
		try {
			this.typeText(this.dialog.type.stringArrays[IdConstantsA.HELP_TEXTS][this.dialog.selectedIndex]);
		}
		catch (Exception ex) {}
	}
}
