/*
 * Runs a tile-based side-scrolling platform game on a full-screen canvas, with its own thread that
 * updates the world and repaints about every 50 ms. The constructor reads settings from a record
 * store, loads the font, item images and texts, counts the /map resources, shows the first splash
 * screen and starts the thread. The byte field screen chooses the behaviour: run calls updateGame
 * only while it is below 20, values of 101 and above are menus, splash screens and fades drawn by
 * drawScreen, and paint calls runLoadStep once per frame to load a level in steps. keyPressed and
 * keyReleased mostly record pendingKey and keyHeld, and updateGame reads them on the next tick,
 * while menu keys are handled inside paint. Sound requests are stored in fields and started by run
 * after each repaint.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import maya.MayaMidlet;

// Positions and velocities on the vertical axis are fixed point with 12 fractional bits.
public final class MayaGame extends FullCanvas implements Runnable {
    /**
     * Number of consecutive /map<n> resources, found by the constructor probing from /map0 upward.
     * When currentLevel reaches it after a level exit, the completion dialog is shown instead of
     * loading another map.
     */
    private byte mapCount;
    /**
     * 16 px per tick, 16 << 12 = 65536. When velocityY is above it, one frictionStep is taken off
     * per tick, so it bounds the falling speed loosely and never limits upward speed.
     */
    private static final int maxVelocity = scaleValue(1, 16, 0);
    /**
     * Height of the standing player, 30 << 12 = 122880. Subtracting it from a surface y in fixed
     * point puts the player's top 30 px above that surface, so the feet rest on it.
     */
    private static final int playerHeight = scaleValue(1, 30, 0);
    /**
     * 2 px per tick (8192). In water the sinking speed is accelerated up to this value, and in the
     * drowning state the body rises by this much each tick.
     */
    private static int waterSpeed = scaleValue(1, 2, 0);
    /**
     * 4 px per tick (16384), the constant fall speed of a dying player until the feet reach a
     * solid cell.
     */
    private static int gravityStep = scaleValue(1, 4, 0);
    /**
     * 5 px per tick (20480), set as an upward velocity by one swim stroke.
     */
    private static int strokeImpulse = scaleValue(1, 5, 0);
    /**
     * 8 px per tick (32768), the upward velocity given when the player leaves the water through a
     * surface cell.
     */
    private static int bounceImpulse = scaleValue(1, 8, 0);
    /**
     * 9 px per tick (36864). Out of water, gravity is added to velocityY only while it is below
     * this value.
     */
    private static int fallCap = scaleValue(1, 9, 0);
    /**
     * scaleValue(1, 0, 7200) gives 7200 * 4095 / 10000 = 2948, about 0.72 px. It is the gravity
     * added to velocityY each tick, the per-tick decay of knockback, and the unit of knockback
     * strength in damagePlayer.
     */
    private static int frictionStep = scaleValue(1, 0, 7200);
    private byte mapWidth; //map width
    private byte mapHeight; //map height
    private int pixelWidth;   //width in pixels
    /**
     * Computed as mapHeight * 16 before the five padding rows of a low map are added, so for
     * padded maps it stays 80 px shorter than mapHeight * 16. The view clamps and the collapsing
     * floors compare against this unpadded height.
     */
    private int pixelHeight; //height in pixels
    /**
     * Row-major grid with mapWidth cells per row. Each byte is an index into tileImages; when the
     * matching tileFlags byte is negative, the image is counted from the end of tileImages
     * instead.
     */
    private byte[] tileMap; //map data
    /**
     * Same layout as tileMap. The low seven bits, read through tileAt, are the cell's type code
     * used for collision, markers and object placement. The high bit selects the image counted
     * from the end of tileImages, and clearing a cell with "&= 0x80" keeps that bit while removing
     * the type.
     */
    private byte[] tileFlags; //tile properties
    private byte currentLevel; //current level
    /**
     * Low seven bits of the first header flag, minus 30. It indexes spriteIds, and the
     * door-opening code uses it to index doorTileIds.
     */
    private byte tilesetIndex; //tileset taken from map
    /**
     * Holds the same number as tilesetIndex. The load steps and the placing pass use it to pick
     * animTileCodes, doorTileIds and the /w<n>.png strip, and those tables have entries only for 0
     * and 1.
     */
    private byte tileVariant; //tileset in use
    /**
     * Twelve cell codes with the high bit marking an image counted from the end. Entries 0..7 come
     * from header cells 2..9 at load time, and entries 8..11 are written by swapTiles with the
     * cells it replaces.
     */
    private byte[] tileCache;
    /**
     * Time the camera trip on screen 10 reached its target. 0 means it is still travelling, and
     * the effect is applied once when this is first set.
     */
    private long pauseStart;
    /**
     * Camera destination on screen 10 in world pixels; targetY is fixed point like playerY.
     * keyPressed clamps both at 0.
     */
    private int targetX;
    private int targetY;
    /**
     * Player position saved before a camera trip and restored 3 s after the target is reached. On
     * dialog screen 28 savedX also receives the page result of showDialogText.
     */
    private int savedX;
    private int savedY;
    /**
     * Effect of the current camera trip: 1 swaps the 2x2 tiles at a warp cell, 2 toggles a block
     * between stopped and moving, -1 means no chest target was found.
     */
    private byte warpType;
    /**
     * For warpType 1 an index into warpSlots, for warpType 2 an index into the block arrays.
     */
    private byte warpIndex; //block id or warp id
    /**
     * Number of 16x16 tiles cut from the tileset. A tile whose flag byte is negative uses image
     * tileCount - 1 - code.
     */
    private int tileCount;
    private Image[] tileImages;
    /**
     * Off-screen image of 256 x 336 px, holding 16 x 21 tiles starting at viewCol and viewRow.
     * paint draws it at -offsetX, -offsetY, and scrollView shifts it one tile at a time and draws
     * only the new column or row.
     */
    private Image sceneBuffer;
    /**
     * 32 x 16 image built in load step 3 from header cells 0 and 1. It is drawn for blocks of type
     * 0 and for collapsing floors.
     */
    private Image blockImage;
    private Graphics sceneGraphics;
    /**
     * Cleared while the player is stunned after a hit or respawn. The player is then drawn only on
     * alternate halves of each 6-tick cycle, and shooters do not start a shot.
     */
    private boolean canMove;
    /**
     * Set with stunTime; paint clears it, together with crushed, 2 s after stunTime.
     */
    private boolean stunned; //player stunned
    /**
     * Once set, jump stops adding upward speed until the player lands. Landing on ground or a
     * block clears it.
     */
    private boolean slowing;
    /**
     * Cleared at the start of each tick and set when the player stands on or is pushed by a tall
     * block. A solid cell above the head or a wall while this is set kills the player by crushing.
     */
    private boolean blockContact;
    /**
     * World x of the sprite's left edge in whole pixels. The 26 px sprite's centre column is
     * playerX + 13.
     */
    private int playerX;
    /**
     * World y of the sprite's top in 12-bit fixed point; shiftLong(playerY) gives pixels, and the
     * feet are 30 px lower.
     */
    private int playerY;
    /**
     * Position kept from the last tick spent on plain ground outside water. resetPlayer moves the
     * player back here after a death or a fall.
     */
    private int respawnX;
    private int respawnY;
    /**
     * Index into the block arrays of the block or lift carrying the player, or -1. While the block
     * moves, updateGame adds its x velocity to playerX and sets playerY on its top.
     */
    private int platformIndex; //platform hero is on now
    private int viewCol; //view left xtile
    private int viewRow; //view top ytile
    private byte offsetX; //view x offset
    private byte offsetY; //view y offset
    /**
     * Extra vertical camera offset in pixels, grown in 8 px steps up to 32 while DOWN is held and
     * eased back by 8 px per tick afterwards.
     */
    private int lookAheadY;
    /**
     * Extra horizontal camera offset in pixels, from -32 to 32 in 8 px steps, driven by KEY_NUM7
     * and KEY_NUM9.
     */
    private int lookAheadX;
    /**
     * Decremented by killPlayer and by falling off the map. When it reaches 0 the fades end on the
     * game over screen 11.
     */
    private byte lives;
    private byte health; //health 0-100
    /**
     * Spent one per locked door. A first-aid item of type 0 feeds keyCount instead, which opens
     * chests.
     */
    private byte coinCount;
    private byte keyCount;
    /**
     * Added to playerX as whole pixels each tick and moved toward 0 by frictionStep. Anything
     * within one step of 0 becomes 0.
     */
    private int knockback; // scaled
    /**
     * Positive values move down. Gravity adds frictionStep each tick, a solid surface sets it to
     * 0, and jump makes it negative.
     */
    private int velocityY;
    /**
     * Only 0 and 10 are used. Any nonzero value draws the sprites untransformed; 0 mirrors them
     * with transform 2.
     */
    private int facing; //right=10 left=0
    /**
     * Current animation frame. For states 6 and 15 it selects the swimming sprite's frame, and for
     * state 14 the dying sprite's.
     */
    private byte frame;
    /**
     * The animation loops from frameBase to frameTarget. nextFrameBase and nextFrameTarget are the
     * loop restored when a jump lands or an attack ends, which is walking while a direction is
     * held and standing otherwise.
     */
    private byte frameBase;
    private byte frameTarget;
    private byte nextFrameBase;
    private byte nextFrameTarget;
    /**
     * Player mode: 0 on the ground, 1 in the air, 2 attacking, 6 swimming, 14 dying on land and 15
     * drowning. Values of 14 and up skip physics and stop damage.
     */
    private byte state;
    /**
     * Size of the last hit in health points. The HUD shows it as an orange part after the health
     * bar for 250 ms after damageTime.
     */
    private byte damageFlash; //damage display
    private long damageTime;
    /**
     * Start of the 2 s stun after a hit or respawn, and also the start of the death animation and
     * of drowning.
     */
    private long stunTime;
    /**
     * Updated on every movement key and on landing. After 3 s without input in state 0, the frames
     * fall back to standing.
     */
    private long lastInputTime;
    /**
     * Position at the start of the tick, with prevY already in pixels. The collision code compares
     * against it to tell which way the player moved, and the camera scrolls by the difference.
     */
    private int prevX;
    private int prevY;
    /**
     * Set by a swim key while the swim frame is 0, so that paint starts the stroke animation at
     * once.
     */
    private boolean strokePending;
    /**
     * Item type of the selected weapon, 4, 5 or 6. Its ammo is ammo[weapon - 4], and the soft key
     * -6 cycles 4, 5, 6, 4.
     */
    private byte weapon;
    private byte[] ammo;
    /**
     * Time of entering or leaving the water. While swimming, the player drowns 25 s after it.
     */
    private long waterTime;
    /**
     * Frames of 26 x 30 px for walking, jumping and attacking. player2Sprite, 32 x 19, is used
     * while swimming or drowning, and player3Sprite, 34 x 27, while dying.
     */
    private Sprite playerSprite;
    private Sprite player2Sprite;
    private Sprite player3Sprite;
    /**
     * Arm images for weapons 5 and 6, drawn over attack frame 9. Slot 0 is not loaded.
     */
    private Image[] armImages;
    /**
     * Blocks (types 0 and 1) first, then lifts (10 and 18). For lifts blockVX and blockVY hold the
     * two end y values.
     */
    private int[] blockX;
    /**
     * Top edge in world pixels. Tall blocks are placed 16 px above their marker row so that their
     * 32 px bottom lines up with it.
     */
    private int[] blockY;
    /**
     * For blocks, the pixel step per tick in x and y, set by the direction marker cells. For
     * lifts, blockVX is the resting y and blockVY the far y.
     */
    private int[] blockVX;
    private int[] blockVY;
    /**
     * 0 is a 32 x 16 block, 1 a 32 x 32 block, 10 a lift that rises and 18 a lift that lowers.
     * Only type 1 blocks push the player sideways.
     */
    private byte[] blockType;
    /**
     * A stopped block does not move. Blocks start stopped when a stop marker sits two cells right
     * in the row above, and a chest can toggle the flag through the camera trip.
     */
    private boolean[] blockStopped;
    /**
     * One entry per lift, indexed by block index minus blockCount: 0 resting, 1 moving out, 2 held
     * at the far end, 3 returning.
     */
    private byte[] liftState;
    /**
     * Number of plain blocks. Lifts follow them in the same arrays, so indices from blockCount up
     * are lifts.
     */
    private int blockCount;
    /**
     * Left and top in world pixels of each collapsing floor, 32 x 16 px drawn with blockImage.
     */
    private int[] floorX;
    private int[] floorY;
    /**
     * Vertical drawing offset of +1 or -1, flipped every third tick once the floor is touched, and
     * 0 after its cells have been cleared.
     */
    private int[] floorShake;
    private long[] floorTime; //-1 = collapsed
    /**
     * 32 x 16 image made from the tiles one index before header cells 0 and 1.
     */
    private Image explosionImage;
    /**
     * 32 x 32 image built from header cells 10 to 13 as a 2x2 square, drawn for tall blocks and
     * lifts.
     */
    private Image tallBlockImage;
    /**
     * Door cell indices in pairs: doorSlots[2n] and doorSlots[2n + 1] hold the two doors numbered
     * n, and -1 marks an empty slot. The last pair counts as the level exit.
     */
    private int[] doorSlots;
    /**
     * Cell index of the door being used, and of its partner door, or -1 when the door is the level
     * exit.
     */
    private int doorTargetX;
    private int doorTargetY;
    /**
     * Cell index of each warp marker, indexed by its two-digit number, or -1 if none was placed.
     */
    private int[] warpSlots;
    /**
     * Number of live items. Items from the map come first, and spawnItem appends after them up to
     * the array length.
     */
    private int itemCount;
    /**
     * Item arrays have room for the map's items plus 15 spawned ones. itemState depends on the
     * type: for shots 1 is the player's and 2 an enemy's, for type 7 the dialog number, and for
     * type 11 the animation frame.
     */
    private byte[] itemType;
    private byte[] itemState;
    private int[] itemX;
    private int[] itemY;
    /**
     * Horizontal speed for shots, vertical fixed-point speed for dropped items, and an end
     * position for the moving types 8, 9, 22 and 60.
     */
    private int[] itemVelocity;
    /**
     * Spawn time for spawned items. The moving types use it as their start position.
     */
    private long[] itemTime;
    /**
     * Time and item type of the last pickup. paint shows the pickup message for 3 s after
     * pickupTime.
     */
    private long pickupTime;
    private byte lastPickup;
    private int chestCount;
    private int[] chestX;
    private int[] chestY;
    /**
     * Set when a chest is opened with a key. paint then draws a fixed mark instead of the blinking
     * lights.
     */
    private boolean[] chestOpened;
    /**
     * One entry per enemy marker, type 24, in the map. Types 0, 1 and 3 walk, type 2 hangs on a
     * thread, and types 4 to 7 shoot.
     */
    private byte[] bossType; //boss id
    /**
     * Position of the enemy's type in spriteList, from indexOfSprite; 100 when the tileset has no
     * sprite for that type.
     */
    private byte[] bossSprite; //sprite for boss
    private byte[] bossHealth; //boss health
    private byte[] bossDrop; //item loot
    private int[] bossX;
    private int[] bossY;
    private int[] bossVX;
    private int[] bossVY;
    /**
     * For type 2, the drop state 0 to 3. For shooters, the time of the last shot. After death, the
     * time of death.
     */
    private long[] bossTime;
    /**
     * Current sprite frame. Negative values hide the enemy; -12 also stops its updates.
     */
    private byte[] bossFrame;
    /**
     * One Sprite per entry of the tileset's spriteIds row, shared by all enemies of that type.
     */
    private Sprite[] spriteList;
    /**
     * Images /o0.png to /o17.png, indexed by item type. A missing file leaves its slot null.
     */
    private Image[] itemImages;
    /**
     * Strip of 16 px spark frames; the spark item's state picks the frame.
     */
    private Image sparkImage;
    /**
     * Strip of four 16 px frames for the animated tile of the current tileset.
     */
    private Image animTileImage;
    private int[] animTileX;
    private int[] animTileY;
    private int animTileFrame;
    /**
     * Image index of the animated tile per tileset, compared with tileMap, not with the flags.
     */
    private static final int[] animTileCodes = {44, 27};
    private Image torchImage1;
    private Image torchImage2;
    /**
     * Torch positions: x is the centre of the torch's cell and y its top, found only in tileset 1
     * where the image index is 41.
     */
    private int[] torchX;
    private int[] torchY;
    /**
     * Alternates between 0 and 1 every 10 ticks, switching both the torch image and the glow size.
     */
    private int torchPhase;
    /**
     * 15 x 15 ARGB pixels with a rough disc filled by initSmallGlow. The rest stays 0, which
     * drawRGB treats as fully transparent because alpha processing is on.
     */
    private int[] smallGlow;
    /**
     * 18 x 18 version of smallGlow, filled by initLargeGlow.
     */
    private int[] largeGlow;
    /**
     * Used in the right-edge clamp of the view, where viewCol becomes mapWidth - 16, the first
     * column of the 16 buffered columns.
     */
    private byte viewRadius; //width of visible area
    /**
     * One image holding all glyphs side by side. glyphOffset gives each glyph's x in it and
     * glyphAdvance its width.
     */
    private Image fontImage;
    /**
     * Corner art. Each 13 x 13 quarter of it is clipped into one corner of a panel by drawPanel.
     */
    private Image borderImage;
    /**
     * Open only between openStore and closeStore.
     */
    private RecordStore recordStore = null;
    private Player player; //instance of music player
    /**
     * Persisted as record 3; sounds numbered above 7 play only while it is set.
     */
    private boolean sfxOn;
    /**
     * Persisted as record 2; sounds numbered 7 and below play only while it is set.
     */
    private boolean musicOn;
    /**
     * The text file gives a value, but loadTexts sets 12 afterwards. Menu lines are spaced
     * lineHeight + 5 = 17 px.
     */
    private byte lineHeight;
    /**
     * Shared counter whose meaning depends on screen: fade bar width, door animation height,
     * dialog page, warp tile lift height, and menu length while showScreen builds a menu.
     */
    private int animStep;
    /**
     * Counts loop iterations in run. It times blinking chest lights, torch flicker, animated tiles
     * and the stun flicker.
     */
    private int tickCount;
    /**
     * Time the splash or menu was shown. Resuming from the pause menu shifts enemy and water
     * timers by the time since then.
     */
    private long titleStart;
    /**
     * Last key or mapped game action, kept until the next press. keyHeld says whether it is still
     * down, and keyTime when it was pressed.
     */
    private int pendingKey;
    private long keyTime;
    /**
     * While set, keyPressed ignores other keys, so only one key at a time is tracked. Many actions
     * clear it so that they happen once per press.
     */
    private boolean keyHeld;
    /**
     * Receives exitGame after the run loop ends.
     */
    private MayaMidlet host = null;
    /**
     * Cleared by the exit menu item; run then leaves its loop and frees resources.
     */
    private boolean running;
    private Thread gameThread;
    /**
     * Current screen code. Below 20 are in-game screens, 1 for normal play, 2 after a death, 10
     * the camera trip, 13 a door opening, 21 and 22 fades. 23 and 24 load a level, 28 a dialog,
     * and 101 and up are menus and splash screens.
     */
    private byte screen;
    /**
     * Screen to go to after a fade or dialog; dialogReturnScreen becomes the new returnScreen when
     * a dialog closes.
     */
    private byte returnScreen;
    private byte dialogReturnScreen;
    /**
     * spriteTick counts paints and is reset at 4, which is when enemy frames advance. animTick is
     * reset at 2 when the player animation steps.
     */
    private byte spriteTick;
    /**
     * Counts player animation steps. Attack, swim and dying frames each last 4 steps, and a value
     * of 100 makes the next step happen at once.
     */
    private byte stepCount;
    private byte animTick;
    /**
     * Selected menu entry. During the camera trip it counts ticks so that the speed in loadStep
     * grows every 4 ticks, and during splash screens it tells the first logo from the second.
     */
    private byte menuIndex;
    /**
     * Index into texts of the dialog being shown.
     */
    private byte dialogId;
    /**
     * Result of showDialogText on screen 117: the next page number, or 0 on the last page, which
     * stops paging down.
     */
    private byte dialogPages;
    /**
     * Start positions in the text of each dialog page, -1 when unknown. A negative start means the
     * page begins in grey.
     */
    private int[] dialogLineStarts;
    /**
     * Size of the dialog panel measured by showDialogText on screen 28. 0 means it still has to be
     * measured.
     */
    private int dialogW;
    private int dialogH;
    /**
     * Entries of the current menu. menuTypes holds the action for each entry, and type 3 entries
     * are stepped over by both the cursor and the drawing.
     */
    private String[] menuLabels;
    private byte[] menuTypes;
    /**
     * Gameplay screens draw only while this is set. Dialog drawing clears it, which freezes the
     * picture until a key sets it again.
     */
    private boolean needRedraw;
    private boolean inMenuOverlay; // title =false  pause=true
    /**
     * Splash or title image, loaded when needed and dropped before a level loads.
     */
    private Image titleImage;
    /**
     * Lines of /t.txt. Menu labels, dialogs, on and off suffixes and the HUD pickup messages are
     * taken from here by index.
     */
    private String[] texts; //texts for menu
    /**
     * Sound to start on the next loop iteration, or -1. pendingLoops is its loop count and
     * pendingStop asks run to stop playback.
     */
    private byte pendingSound; //delayed music play
    private byte pendingStop;
    private byte pendingLoops;
    /**
     * Set when the feet are on slope codes 4 or 5. Wall checks are skipped, the sprite is drawn 3
     * px higher, and walking pushes the player down onto the slope.
     */
    private boolean onSlope;
    /**
     * Next step of runLoadStep, 10 once loading is done. During the camera trip it holds the
     * travel speed in pixels per tick, from 1 up to 7.
     */
    private int loadStep; //what to load next
    /**
     * Header row read before the grid, giving tile codes for blockImage, explosionImage,
     * tallBlockImage and tileCache. Its first flag holds the tileset number. Both arrays are freed
     * in step 7.
     */
    private byte[] mapTop;
    private byte[] mapTopFlags;
    /**
     * Set when a crush death starts. While it is set, tall blocks no longer carry or push the
     * player, which keeps the crush from being triggered again.
     */
    private boolean crushed;
    /**
     * Per tileset, the enemy types whose sprites are loaded, in spriteList order. Tileset 0 has
     * types 4 and 5, tileset 1 types 6 and 7.
     */
    private static final byte[][] spriteIds = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 6, 7}};
    /**
     * Frame sizes by enemy type; spriteHeights also places the enemy on its floor row.
     */
    private static final byte[] spriteWidths = {24, 16, 16, 15, 20, 20, 20, 20};
    private static final byte[] spriteHeights = {19, 9, 14, 18, 29, 29, 31, 35};
    /**
     * A frame-0 limit keeps the sprite on frame 0. Higher frames run only as one-shot sequences,
     * such as a shot or a death.
     */
    private static final byte[] spriteFrameMax = {1, 1, 0, 1, 2, 3, 3, 3};  //last animation frame. 0 means frozen
    /**
     * Starting health by enemy type. A player shot takes 1, 2 or 3 off depending on its item type.
     */
    private static final byte[] spriteHealth = {1, 1, 1, 1, 4, 4, 4, 5, 1}; //health
    /**
     * Frame where the death sequence starts. 100 means there is none, and the enemy vanishes at
     * once with a spark.
     */
    private static final byte[] spriteEndFrame = {100, 100, 100, 100, 6, 6, 6, 6}; //explosion frame
    /**
     * Widths by item type, also used for hit boxes, placement and clipping. itemHeights below is
     * indexed the same way.
     */
    private static final byte[] itemWidths = {16, 16, 17, 13, 17, 16, 20, 16, 9, 8, 10, 16, 13, 11, 4, 28, 14, 12, 12, 12, 12,
            12, 31, 16, 32, 31, 31, 31};
    private static final byte[] itemHeights = {16, 18, 14, 19, 7, 16, 12, 16, 9, 9, 10, 30, 3, 9, 2, 3, 14, 12, 31, 12, 12, 31,
            31, 16, 32, 31, 31, 31};
    /**
     * Both are itemWidths[19], 12 px, and size the platform images and the trigger range of the
     * moving types 8 and 9.
     */
    private static final byte platformWidth = itemWidths[19];
    private static final byte platformHeight = itemWidths[19];
    /**
     * Image indices per tileset written into a 2x2 door: the top row gets the id and the bottom
     * row the id plus one.
     */
    private static final byte[] doorTileIds = {50, 42};
    /**
     * 44 glyphs: 0 to 9 are digits, 10 to 35 letters, and 36 to 43 the marks , . ! : ( ) < >. Each
     * glyphOffset entry is the sum of the widths before it, for example 7 + 4 = 11 for glyph 2.
     */
    private int[] glyphAdvance;
    private int[] glyphOffset;

    /**
     * Sets up everything that does not depend on a level, then starts the game thread. Level data
     * stays null until runLoadStep fills it.
     */
    public MayaGame(MayaMidlet host) {
        glyphAdvance = new int[]{7, 4, 7, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                8, 7, 7, 7, 3, 3, 5, 3, 4, 5, 6, 7};
        glyphOffset = new int[]{0, 7, 11, 18, 25, 33, 40, 47, 54, 61, 68, 75, 82, 89, 96, 103, 110, 117, 124, 131, 138, 145, 152,
                160, 167, 174, 181, 188, 195, 202, 209, 216, 223, 231, 238, 245, 252, 255, 258, 263, 266, 270, 275, 281};
        this.host = host;
        // -1 means nothing is pending; run checks both fields every iteration.
        pendingStop = -1;
        pendingSound = -1;
        dialogLineStarts = null;
        ammo = new byte[3];
        // Records 2 and 3 hold the music and sound flags. openStore creates them as "1" on first
        // use, so both start on.
        openStore();
        musicOn = readFlag((byte) 2);
        sfxOn = readFlag((byte) 3);
        closeStore();
        // A failed image load leaves the rest of this block skipped and those images null.
        try {
            fontImage = Image.createImage("/font.png");
            armImages = new Image[3];
            armImages[1] = Image.createImage("/arm1.png");
            armImages[2] = Image.createImage("/arm2.png");
        } catch (Exception e) {
        }
        viewRadius = 15;
        // Zero the buffer first, so that pixels outside the glow shape stay fully transparent.
        smallGlow = new int[225];
        for (int i = 0; i < 225; i++) {
            smallGlow[i] = 0;
        }
        initSmallGlow();
        largeGlow = new int[324];
        for (int i = 0; i < 324; i++) {
            largeGlow[i] = 0;
        }
        initLargeGlow();
        // Must come before showScreen, which reads menu labels from texts.
        loadTexts(false);
        tileCache = new byte[12];
        currentLevel = 0;
        lives = 3;
        mapCount = 0;
        // Counting stops at the first missing index, so maps must be numbered from 0 without gaps.
        InputStream mapStream;    // находим последнюю карту
        while ((mapStream = getClass().getResourceAsStream("/map" + mapCount)) != null) {
            try {
                mapStream.close();
            } catch (Exception e) {
            }
            mapCount++;
        }
        try {
            borderImage = Image.createImage("/border.png");
            // Each image has its own catch, so one missing file leaves only that slot null.
            itemImages = new Image[18];
            for (int i = 0; i < 18; i++) {
                try {
                    itemImages[i] = Image.createImage("/o" + i + ".png");
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        needRedraw = true;
        inMenuOverlay = false;
        menuIndex = 0;
        animStep = 0;
        // With inMenuOverlay false this builds the title menu; screen 113 then makes drawScreen
        // load the first splash image.
        showScreen((byte) 113);
        // Starts run, which ticks and repaints until running is cleared.
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void runLoadStep() { // level loading is split into steps, one per frame
        // Each call does one step and moves loadStep on, so paint can draw a progress bar between
        // the steps. Once loadStep is 10 no case matches and calls do nothing.
        switch (loadStep) {
            case 0: {
                resetMenu();
                tileImages = null;
                blockImage = null;
                // Sprites of the previous level are dropped before the new map is read, so both do
                // not have to fit in memory at once.
                if (spriteList != null) {
                    for (int i = 0; i < spriteList.length; i++) {
                        spriteList[i] = null;
                    }
                    spriteList = null;
                }
                System.gc();
                // Saves the level number in record 1, which the continue entry of the title menu
                // reads back.
                openStore();
                byte level = currentLevel;
                setRecord(1, String.valueOf(level));
                closeStore();
                try {
                    byte[] buffer;
                    InputStream mapStream;
                    // Opens the resource through the byte array's class with an absolute path. If
                    // the map is missing the method returns with loadStep still 0, so the same
                    // step runs again next frame.
                    if ((mapStream = (buffer = new byte[1]).getClass()
                            .getResourceAsStream("/map" + currentLevel)) == null) {
                        return;
                    }
                    // Repeats the read until it returns 1, so buffer[0] holds the width byte.
                    for (int n = 0; n < 1; n = mapStream.read(buffer, 0, 1)) {
                    }
                    mapWidth = buffer[0];
                    for (int n = 0; n < 1; n = mapStream.read(buffer, 0, 1)) {
                    }
                    // The stored height counts the header row, so one is taken off to get the grid
                    // height.
                    mapHeight = (byte) (buffer[0] - 1);
                    pixelWidth = mapWidth << 4;
                    pixelHeight = mapHeight << 4;
                    tileMap = null;
                    tileFlags = null;
                    System.gc();
                    mapTop = new byte[mapWidth];
                    mapTopFlags = new byte[mapWidth];
                    System.out.println("h=" + mapHeight + " /" + 20);
                    // Grids lower than 22 rows get five extra rows, so mapHeight - 21, the bottom
                    // view row, is 0 or more for grids of 16 rows and up.
                    if (mapHeight < 22) {
                        tileMap = new byte[mapWidth * (mapHeight + 5)];
                    } else {
                        tileMap = new byte[mapWidth * mapHeight];
                    }
                    // File layout: width byte, height byte, mapWidth header image bytes, the
                    // grid's image bytes, then the same for flags. Each loop adds up the partial
                    // reads until its range is full.
                    for (int n = 0; n < mapWidth; n += mapStream.read(mapTop, n, mapWidth - n)) {
                    }
                    for (int n = 0; n < mapWidth * mapHeight; n += mapStream.read(tileMap, n, mapWidth * mapHeight - n)) {
                    }
                    if (mapHeight < 22) {
                        tileFlags = new byte[mapWidth * (mapHeight + 5)];
                    } else {
                        tileFlags = new byte[mapWidth * mapHeight];
                    }
                    for (int n = 0; n < mapWidth; n += mapStream.read(mapTopFlags, n, mapWidth - n)) {
                    }
                    for (int n = 0; n < mapWidth * mapHeight; n += mapStream.read(tileFlags, n, mapWidth * mapHeight - n)) {
                    }
                    if (mapHeight < 22) {
                        // low maps are padded with five empty rows
                        System.out.println("dd");
                        int padded = 0;
                        // Clears the padding rows of both arrays, so they hold image 0 and type 0,
                        // which has no collision.
                        for (int j = tileMap.length - 1; j >= mapWidth * mapHeight; j--) {
                            padded++;
                            tileMap[j] = 0;
                            tileFlags[j] = 0;
                        }
                        System.out.println("i=" + padded);
                        // From here on mapHeight includes the padding while pixelHeight does not.
                        mapHeight += 5;
                    }
                    mapStream.close();
                    System.gc();
                } catch (Exception e) {
                }
                // Failures inside the step are swallowed, so loading always moves on.
                loadStep = 1;
                return;
            }
            case 1:
                try {
                    // For example a flag value of 31 gives tileset 1 and loads /tiles1.png.
                    tilesetIndex = (byte) ((mapTopFlags[0] & 0x7f) - 30);  //read tileset id from map
                    tileImages = loadTiles("/tiles" + tilesetIndex + ".png", (byte) 16, (byte) 16);
                    tileVariant = tilesetIndex;
                    // Taken from the number of tiles in the image, so mirrored codes depend on the
                    // tileset file's size.
                    tileCount = tileImages.length;
                    System.gc();
                } catch (Exception e) {
                }
                loadStep = 2;
                return;
            case 2:
                try {
                    int torchCount = 0;
                    // Two passes over the grid, count then fill, so the arrays have exactly one
                    // slot per torch.
                    if (tileVariant == 1) {
                        for (int k = 0; k < mapWidth * mapHeight; k++) {
                            if (tileMap[k] == 41) {
                                torchCount++;
                            }
                        }
                    }
                    torchX = new int[torchCount];
                    torchY = new int[torchCount];
                    torchPhase = 0;
                    int torchSlot = 0;
                    if (tileVariant == 1) {
                        for (int k = 0; k < mapWidth * mapHeight; k++) {
                            if (tileMap[k] == 41) {
                                // x is the centre of the torch cell and y its top; paint anchors
                                // the torch image's bottom centre there.
                                torchX[torchSlot] = (k % mapWidth << 4) + 8;
                                torchY[torchSlot] = k / mapWidth << 4;
                                torchSlot++;
                            }
                        }
                    }
                    int animCount = 0;
                    // Compares image indices in tileMap with the tileset's code, and fills
                    // animTileX and animTileY with two passes the same way.
                    for (int k = 0; k < mapWidth * mapHeight; k++) {
                        // animTileCodes gives the animated tile code for each tileset.
                        if (tileMap[k] == animTileCodes[tileVariant]) {
                            animCount++;
                        }
                    }
                    animTileX = new int[animCount];
                    animTileY = new int[animCount];
                    animTileFrame = 0;
                    int animSlot = 0;
                    for (int k = 0; k < mapWidth * mapHeight; k++) {
                        if (tileMap[k] == animTileCodes[tileVariant]) {
                            animTileX[animSlot] = k % mapWidth << 4;
                            animTileY[animSlot] = k / mapWidth << 4;
                            animSlot++;
                        }
                    }
                    animTileImage = null;
                    System.gc();
                    // The strip for this tileset and the spark strip are loaded after the old
                    // strip is dropped.
                    animTileImage = Image.createImage("/w" + tileVariant + ".png");
                    sparkImage = Image.createImage("/el.png");
                } catch (Exception e) {
                }
                loadStep = 3;
                return;
            case 3:
                try {
                    blockImage = Image.createImage(32, 16);
                    Graphics stripGraphics = blockImage.getGraphics();
                    for (int i = 0; i < 2; i++) {
                        // A negative header flag takes the image counted from the end, tileCount -
                        // 1 - code, the same rule used for the grid.
                        if (mapTopFlags[i] >= 0) {
                            stripGraphics.drawImage(tileImages[mapTop[i]], i << 4, 0, 0);
                        } else {
                            stripGraphics.drawImage(tileImages[tileCount - 1 - mapTop[i]], i << 4, 0, 0);
                        }
                    }
                } catch (Exception e) {
                }
                loadStep = 4;
                return;
            case 4:
                try {
                    explosionImage = Image.createImage(32, 16);
                    Graphics smallGraphics = explosionImage.getGraphics();
                    for (int i = 0; i < 2; i++) {
                        if (mapTopFlags[i] >= 0) {
                            // Uses the image one index before each header cell's. For the mirrored
                            // case tileCount - code equals tileCount - 1 - (code - 1).
                            smallGraphics.drawImage(tileImages[mapTop[i] - 1], i << 4, 0, 0);
                        } else {
                            smallGraphics.drawImage(tileImages[tileCount - mapTop[i]], i << 4, 0, 0);
                        }
                    }
                    tallBlockImage = Image.createImage(32, 32);
                    Graphics bigGraphics = tallBlockImage.getGraphics();
                    // Header cells 10 to 13 become top-left, top-right, bottom-left and
                    // bottom-right of the 32 x 32 image.
                    for (int i = 10; i < 14; i++) {
                        int part = i - 10;
                        if (mapTopFlags[i] >= 0) {
                            bigGraphics.drawImage(tileImages[mapTop[i]], part % 2 << 4, part / 2 << 4, 0);
                        } else {
                            bigGraphics.drawImage(tileImages[tileCount - 1 - mapTop[i]], part % 2 << 4, part / 2 << 4, 0);
                        }
                    }
                    // Header cells 2 to 9 go into tileCache, with bit 0x80 marking codes whose
                    // image counts from the end. swapTiles later uses the first four.
                    for (int i = 0; i < 8; i++) {
                        tileCache[i] = mapTop[i + 2];
                        if (mapTopFlags[i + 2] < 0) {
                            tileCache[i] |= 0x80;
                        }
                    }
                } catch (Exception e) {
                }
                loadStep = 5;
                return;
            case 5:
                try {
                    // The tileset's row of spriteIds lists the sprite ids loaded as /e<id>.png.
                    // spriteList follows that order, and indexOfSprite maps a sprite type back to
                    // its position.
                    int length = spriteIds[tilesetIndex].length;
                    // A sprite type missing from the list gives index 100 in indexOfSprite, and
                    // using that index throws inside the enemy drawing code.
                    spriteList = new Sprite[length];
                    for (int i = 0; i < length; i++) {
                        byte id = spriteIds[tilesetIndex][i];
                        spriteList[i] = new Sprite(Image.createImage("/e" + id + ".png"), spriteWidths[id], spriteHeights[id]);
                        // Sprite transforms pivot on the reference pixel, so a centred reference
                        // keeps mirrored frames in place.
                        spriteList[i].defineReferencePixel(spriteWidths[id] / 2, spriteHeights[id] / 2);
                    }
                } catch (Exception e) {
                }
                loadStep = 6;
                return;
            case 6:
                try {
                    // Each reference pixel is near the frame's centre, so mirroring with transform
                    // 2 flips the sprite in place.
                    playerSprite = new Sprite(Image.createImage("/player.png"), 26, 30);
                    playerSprite.defineReferencePixel(13, 15);
                    player2Sprite = new Sprite(Image.createImage("/player2.png"), 32, 19);
                    player2Sprite.defineReferencePixel(16, 9);
                    player3Sprite = new Sprite(Image.createImage("/player3.png"), 34, 27);
                    player3Sprite.defineReferencePixel(16, 9);
                    System.gc();
                } catch (Exception e) {
                }
                loadStep = 7;
                return;
            case 7:
                // The header row is no longer needed once the composite images and tileCache are
                // built.
                mapTop = null;
                mapTopFlags = null;
                System.gc();
                try {
                    torchImage1 = Image.createImage("/torch1.png");
                    torchImage2 = Image.createImage("/torch2.png");
                    // 256 x 336 px is 16 columns by 21 rows, one tile more than the 240 x 320
                    // screen each way, so sub-tile offsets of up to 15 px stay inside the buffer.
                    sceneBuffer = Image.createImage(256, 336);
                    sceneGraphics = sceneBuffer.getGraphics();
                } catch (Exception e) {
                }
                loadStep = 8;
                return;
            case 8: {
                // doorCount starts at 1, so the door array has one more slot than the number of
                // doors.
                int floorCount = 0;
                int doorCount = 1;
                int bossCount = 0;
                int warpCount = 0;
                int liftCount = 0;
                itemCount = 0;
                chestCount = 0;
                blockCount = 0;
                int rowOffset = 0;
                // First pass over the flag codes only counts objects, so every array can be
                // allocated at its final size.
                for (int row = 0; row < mapHeight; row++) { //count objects
                    for (int col = 0; col < mapWidth; col++) {
                        switch (tileFlags[rowOffset + col] & 0x7f) {
                            case 3:
                                warpCount++;
                                break;
                            case 7:
                            case 18:
                                blockCount++;
                                break;
                            case 12:
                            case 19:
                                // A chest's right neighbour is the target it controls. A block or
                                // door there is a linked target, so the count made for it is taken
                                // back.
                                chestCount++;
                                switch (tileAt(rowOffset + col + 1)) {
                                    case 7:
                                    case 18:
                                        blockCount--;
                                        break;
                                    case 13:
                                        doorCount--;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 13:
                                doorCount++;
                                break;
                            case 15:
                            case 26:
                            case 28:
                                itemCount++;
                                break;
                            case 21:
                                floorCount++;
                                break;
                            case 24:
                                bossCount++;
                                break;
                            case 27:
                                liftCount++;
                                break;
                            case 40:
                            case 41:
                            case 42:
                            case 43:
                            case 44:
                            case 45:
                            case 46:
                                if ((tileFlags[rowOffset + col - 1] & 0x7f) != 24) { //if not boss drop
                                    itemCount++;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    rowOffset += mapWidth;
                }
                // Blocks and lifts share these arrays, with lifts in the slots from blockCount on.
                blockX = new int[blockCount + liftCount];
                blockY = new int[blockCount + liftCount];
                blockVX = new int[blockCount + liftCount];
                blockVY = new int[blockCount + liftCount];
                blockStopped = new boolean[blockCount + liftCount];
                blockType = new byte[blockCount + liftCount];
                liftState = new byte[liftCount];
                int liftIndex = 0;
                floorX = new int[floorCount];
                floorY = new int[floorCount];
                floorShake = new int[floorCount];
                floorTime = new long[floorCount];
                int floorIndex = 0;
                doorSlots = new int[doorCount];
                // -1 marks an empty slot. The placing pass fills slots as it meets doors, and
                // keyPressed looks the partner door up here.
                for (int i = 0; i < doorCount; i++) {
                    doorSlots[i] = -1;
                }
                warpSlots = new int[warpCount];
                for (int i = 0; i < warpCount; i++) {
                    warpSlots[i] = -1;
                }
                // 15 extra slots are kept for items spawned during play, such as shots, sparks,
                // splashes and drops. spawnItem drops any that do not fit.
                itemType = new byte[itemCount + 15];
                itemState = new byte[itemCount + 15];
                itemX = new int[itemCount + 15];
                itemY = new int[itemCount + 15];
                itemVelocity = new int[itemCount + 15];
                itemTime = new long[itemCount + 15];
                // The counters are reset and reused as fill positions in the second pass.
                itemCount = 0;
                chestX = new int[chestCount];
                chestY = new int[chestCount];
                chestOpened = new boolean[chestCount];
                chestCount = 0;
                bossType = new byte[bossCount];
                bossSprite = new byte[bossCount];
                bossHealth = new byte[bossCount];
                bossFrame = new byte[bossCount];
                bossDrop = new byte[bossCount];
                bossX = new int[bossCount];
                bossY = new int[bossCount];
                bossVX = new int[bossCount];
                bossVY = new int[bossCount];
                bossTime = new long[bossCount];
                int bossIndex = 0;
                try {
                    int offset = 0;
                    // Second pass places each object at the pixel position of its marker cell.
                    for (int row = 0; row < mapHeight; row++) { //place objects
                        for (int col = 0; col < mapWidth; col++) {
                            int index = offset + col;
                            switch (tileAt(index)) {
                                case 3: {
                                    // Two digits from flag codes: the cell to the left gives the
                                    // tens and the cell below it the units, each code minus 30.
                                    // Codes 31 and 34 give warp 14.
                                    int warp = (tileAt(index - 1) - 30) * 10 + (tileAt(index - 1 + mapWidth) - 30);
                                    warpSlots[warp] = index;
                                    break;
                                }
                                case 7:
                                case 18:
                                    // A block right of a chest is a chest target and is still
                                    // placed through its own number, so only unlinked block
                                    // markers are handled here.
                                    if (tileAt(index - 1) != 12 && tileAt(index - 1) != 19) {
                                        // The number in the row above is used directly as the
                                        // array index, so blocks must be numbered 0..blockCount-1.
                                        int block = numberAbove(index);
                                        // Position comes from the marker cell. Type 0 keeps the
                                        // marker row as its top, and type 1 below moves up 16 px
                                        // so its bottom is level with the marker row.
                                        blockX[block] = col << 4;
                                        blockY[block] = row << 4;
                                        blockVY[block] = 0;
                                        blockVX[block] = 0;
                                        // A stop marker, code 25, two cells right in the row above
                                        // makes the block start stopped.
                                        if (tileAt(index + 2 - mapWidth) == 25) {
                                            blockStopped[block] = true;
                                        } else {
                                            blockStopped[block] = false;
                                        }
                                        if (tileAt(index) == 7) {
                                            blockType[block] = 0;
                                            break;
                                        }
                                        blockType[block] = 1;
                                        blockY[block] -= 16;
                                    }
                                    break;
                                case 12:
                                case 19:
                                    chestX[chestCount] = col << 4;
                                    chestY[chestCount] = row << 4;
                                    chestOpened[chestCount] = false;
                                    chestCount++;
                                    break;
                                case 13:
                                    if (tileAt(index - 1) != 12 && tileAt(index - 1) != 19) {
                                        // Door number n uses slots 2n and 2n + 1: the first door
                                        // found takes the even slot and the second one, seeing it
                                        // taken, the odd slot.
                                        int slot = numberAbove(index) << 1;
                                        if (doorSlots[slot] != -1) {
                                            slot++;
                                        }
                                        doorSlots[slot] = index;
                                        // For the highest door numbers the same cell is also
                                        // written into the next slot, so a lone exit door fills
                                        // its pair by itself.
                                        if (slot >= doorCount - 2) {
                                            doorSlots[slot + 1] = index;
                                        }
                                        // Unless a lock marker, code 25, sits to the right, the
                                        // door's 2x2 cells are set to the door images: the top row
                                        // gets doorTileIds and the bottom row the next index.
                                        if (tileAt(index + 1) != 25) {
                                            byte doorTile = (byte) (doorTileIds[tileVariant] + 1);
                                            tileMap[index + 1] = doorTile;
                                            tileMap[index] = doorTile;
                                            tileMap[index - mapWidth] = tileMap[index + 1 - mapWidth] = doorTileIds[tileVariant];
                                        }
                                    }
                                    break;
                                case 15:
                                    // Item type 7 shows dialog 34 + itemState when touched; the
                                    // number above the marker picks the dialog.
                                    itemType[itemCount] = 7;
                                    itemState[itemCount] = (byte) numberAbove(index);
                                    itemX[itemCount] = col << 4;
                                    // (row + 1) * 16 is the bottom of the marker row, so the item
                                    // stands on the cell below.
                                    itemY[itemCount] = (row + 1 << 4) - itemHeights[7];
                                    itemVelocity[itemCount] = 0;
                                    itemCount++;
                                    break;
                                case 21:
                                    // The floor is drawn one row above its marker cell, whose row
                                    // is the one cleared when it collapses.
                                    floorX[floorIndex] = col << 4;
                                    floorY[floorIndex] = row - 1 << 4;
                                    floorShake[floorIndex] = 1;
                                    floorTime[floorIndex] = 0L;
                                    floorIndex++;
                                    break;
                                case 24: {
                                    // The enemy type is two digits stored in the cells right of
                                    // and below the marker: codes at col + 1 and col + 2 in the
                                    // next row, each minus 30.
                                    int type = (tileAt(offset + mapWidth + col + 1) - 30) * 10 + tileAt(offset + mapWidth + col + 2) - 30;
                                    bossType[bossIndex] = (byte) type;
                                    bossSprite[bossIndex] = indexOfSprite(type, tilesetIndex);
                                    byte drop;
                                    // The cell right of the marker holds a drop item code of 40
                                    // plus the item type, or 0 for none.
                                    if ((drop = tileAt(index + 1)) == 0) {
                                        bossDrop[bossIndex] = -1;    //nothing dropped
                                    } else {
                                        bossDrop[bossIndex] = (byte) (drop - 40);
                                    }
                                    // spriteHealth serves as the starting health per type.
                                    bossHealth[bossIndex] = spriteHealth[type];
                                    bossFrame[bossIndex] = 0;
                                    bossX[bossIndex] = col << 4;
                                    // (row + 2) * 16 is the bottom of the row below the marker, so
                                    // the enemy stands on that row's floor.
                                    bossY[bossIndex] = (row + 2 << 4) - spriteHeights[type];
                                    bossVY[bossIndex] = 0;
                                    bossVX[bossIndex] = 0;
                                    bossTime[bossIndex] = 0L;
                                    // The hanging spike rests 8 px below its marker's top, minus
                                    // its height. bossVX keeps that resting y and bossVY the
                                    // lowest y, found by scanning down to the first cell of code 1
                                    // and subtracting 16.
                                    if (bossType[bossIndex] == 2) {
                                        bossY[bossIndex] = (row << 4) - spriteHeights[type] + 8;
                                        bossVX[bossIndex] = bossY[bossIndex]; //move range
                                        int depth;
                                        for (depth = 1; tileAt(index + depth * mapWidth) != 1; depth++) {
                                        }
                                        bossVY[bossIndex] = (row + depth << 4) - spriteWidths[2];
                                    }
                                    bossIndex++;
                                    break;
                                }
                                case 27: {
                                    // Lifts follow the blocks in the block arrays, and
                                    // liftState is indexed from blockCount.
                                    int lift = blockCount + liftIndex;
                                    // An up marker (8) above makes a rising lift. blockVX is its
                                    // resting y and blockVY the top of the shaft, the row under
                                    // the first wall cell above.
                                    if (tileAt(index - mapWidth) == 8) {
                                        blockType[lift] = 10;
                                        blockVX[lift] = blockY[lift] = row - 1 << 4;
                                        int depth;
                                        for (depth = -1; tileAt(index + depth * mapWidth) != 1; depth--) {
                                        }
                                        blockVY[lift] = row + depth + 1 << 4;
                                    } else if (tileAt(index + mapWidth) == 9) {
                                        blockType[lift] = 18;
                                        // A down marker, code 9, below makes a lowering lift.
                                        // blockVX is its resting y and blockVY the lowest y, 32 px
                                        // above the first wall cell found scanning down.
                                        blockVX[lift] = blockY[lift] = row << 4;
                                        int depth;
                                        for (depth = 1; tileAt(index + depth * mapWidth) != 1; depth++) {
                                        }
                                        blockVY[lift] = (row + depth << 4) - 32;
                                    }
                                    // Lifts never use the block direction markers; their motion
                                    // comes from liftState.
                                    blockStopped[lift] = true;
                                    blockX[lift] = col << 4;
                                    liftState[liftIndex] = 0;
                                    liftIndex++;
                                    break;
                                }
                                case 29: //player start
                                    playerX = col << 4;
                                    // Feet on the bottom of the marker row: y = (row + 1) * 16 -
                                    // 30 px, then shifted into fixed point.
                                    playerY = scaleValue(1, (row + 1 << 4) - 30, 0);
                                    break;
                                case 40:
                                case 41:
                                case 42:
                                case 43:
                                case 44:
                                case 45:
                                case 46:
                                    // A drop code right of an enemy marker was already taken as
                                    // that enemy's drop, so it is not placed as a free item.
                                    if (tileAt(index - 1) != 24) { //if not boss drop
                                        itemType[itemCount] = (byte) (tileAt(index) - 40);
                                        itemState[itemCount] = 0;
                                        itemX[itemCount] = col << 4;
                                        // The item type is the code minus 40, and the item stands
                                        // on the bottom of its row.
                                        itemY[itemCount] = (row + 1 << 4) - itemHeights[itemType[itemCount]];
                                        itemVelocity[itemCount] = 0;
                                        itemCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        offset += mapWidth;
                    }
                } catch (Exception e) {
                }
                loadStep = 9;
                return;
            }
            case 9:
                // Last step: clears per-level counters and puts the player at the start cell found
                // in step 8.
                platformIndex = -1;
                coinCount = 0;
                keyCount = 0;
                offsetY = 0;
                offsetX = 0;
                // resetPlayer sets full health, redraws the scene buffer around the player and
                // queues track 3.
                resetPlayer(playerX, playerY);
                // Screen 1 starts normal play; loadStep 10 matches no case, so further calls do
                // nothing.
                screen = 1;
                loadStep = 10;
                break;
            default:
                break;
        }
    }

    /**
     * Repaints the whole scene buffer around the player. Away from the edges the player's left
     * edge sits at screen x 112 and top at screen y 128. For playerX 200: viewCol = 12 - 7 = 5 and
     * offsetX = 8, so the view starts at 88 and the player shows at 112.
     */
    private void redrawView() {
        int top = shiftLong(playerY);
        if (playerX <= 112) {
            viewCol = 0;
            offsetX = 0;
        } else if (playerX >= pixelWidth - 128) {
            viewCol = mapWidth - viewRadius - 1;
            offsetX = 15;
        } else {
            viewCol = playerX / 16 - 7;
            offsetX = (byte) (playerX % 16);
        }
        if (top <= 128) {
            viewRow = 0;
            offsetY = 0;
        } else if (top >= pixelHeight - 192) {
            viewRow = mapHeight - 20 - 1;
            offsetY = 15;
        } else {
            viewRow = top / 16 - 8;
            offsetY = (byte) (top % 16);
        }
        try {                         //draw buffer
            // tileIndex walks the grid row by row; cells outside the map are skipped and x moves
            // on only for cells drawn.
            int tileIndex = viewRow * mapWidth + viewCol;
            int y = 0;
            for (int row = 0; row < 21; row++) {
                if (viewRow + row < mapHeight) {
                    int x = 0;
                    for (int col = 0; col < 16; col++) {
                        if (viewCol + col < mapWidth) {
                            if (tileFlags[tileIndex + col] >= 0) {
                                sceneGraphics.drawImage(tileImages[tileMap[tileIndex + col]], x, y, 0);
                            } else {
                                sceneGraphics.drawImage(tileImages[tileCount - tileMap[tileIndex + col] - 1], x, y, 0);
                            }
                            x += 16;
                        }
                    }
                    tileIndex += mapWidth;
                    y += 16;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Moves the view by moveX and moveY pixels. When an offset leaves 0..15, the buffer is shifted
     * a whole tile and only the new column or row is drawn, which costs far less than redrawView.
     * viewCol, viewRow and the offsets are then recomputed from the player position with the same
     * rules as redrawView.
     */
    private void scrollView(int moveX, int moveY) {
        int scrollX = 0;
        int scrollY = 0;
        int startX = 0;
        int startY = 0;
        int top = shiftLong(playerY);
        // Example: offsetX 14 and moveX 3 give 17, so scrollX is -16 and column 15 is redrawn at x
        // 240.
        offsetX += moveX;
        offsetY += moveY;
        if (offsetX < 0) {
            scrollX = 16;
            startX = 0;
        } else if (offsetX >= 16) {
            scrollX = -16;
            startX = 15;
        }
        if (offsetY < 0) {
            scrollY = 16;
            startY = 0;
        } else if (offsetY >= 16) {
            scrollY = -16;
            startY = 20;
        }
        // The clamps below set the final view. If the view was already at that edge, the shift
        // requested above is cancelled, because the buffer already holds those tiles.
        if (playerX <= 112) {
            if (viewCol == 0) {
                scrollX = 0;
            }
            viewCol = 0;
            offsetX = 0;
        } else if (playerX >= pixelWidth - 128) {
            if (viewCol == mapWidth - viewRadius - 1) {
                scrollX = 0;
            }
            viewCol = mapWidth - viewRadius - 1;
            offsetX = 15;
        } else {
            viewCol = playerX / 16 - 7;
            offsetX = (byte) (playerX % 16);
        }
        if (top <= 128) {  //screen top
            if (viewRow == 0) {
                scrollY = 0;
            }
            viewRow = 0;
            offsetY = 0;
        } else if (top >= pixelHeight - 192) {
            if (viewRow == mapHeight - 20 - 1) {
                scrollY = 0;
            }
            viewRow = mapHeight - 20 - 1;
            offsetY = 15;
        } else {
            viewRow = top / 16 - 8;
            offsetY = (byte) (top % 16);
        }
        if (scrollX == 0 && scrollY == 0) {
            return;
        }
        // 1 when shifting right with no upward shift, 2 when shifting down only or down and left,
        // and 0 otherwise.
        int direction = 0;  //for combined scroll
        if (scrollX > 0) {
            if (scrollY >= 0) {
                direction = 1;
            }
        } else if (scrollY > 0) {
            direction = 2;
        }
        // the buffer is copied onto itself, so overlapping copies go strip by strip
        switch (direction) {
            case 0:
                sceneGraphics.setClip(0, 0, 256, 336);
                sceneGraphics.drawImage(sceneBuffer, scrollX, scrollY, 0);
                break;
            case 1:
                // Copies 16 px columns from right to left, so each column reads its left neighbour
                // before that one is overwritten.
                for (int x = 240; x >= 0; x -= 16) {
                    sceneGraphics.setClip(x, 0, 16, 336);
                    sceneGraphics.drawImage(sceneBuffer, 16, scrollY, 0);
                }
                break;
            case 2:
                // Copies 16 px rows from bottom to top for the same reason.
                for (int y = 320; y >= 0; y -= 16) {
                    sceneGraphics.setClip(0, y, 256, 16);
                    sceneGraphics.drawImage(sceneBuffer, scrollX, 16, 0);
                }
                break;
            default:
                break;
        }
        // Clip is reset so the new tiles can be drawn anywhere in the buffer.
        sceneGraphics.setClip(0, 0, 256, 336);
        try {
            if (scrollX != 0) {
                // Draws the 21 cells of the new column at startX, which is 0 for a left shift or
                // 15 for a right shift.
                int tileIndex = viewRow * mapWidth + viewCol + startX;
                int x = startX << 4;
                int row = 0;
                int y = 0;
                while (row < 21) {
                    if (tileFlags[tileIndex] >= 0) {
                        sceneGraphics.drawImage(tileImages[tileMap[tileIndex]], x, y, 0);
                    } else {
                        sceneGraphics.drawImage(tileImages[tileCount - 1 - tileMap[tileIndex]], x, y, 0);
                    }
                    row++;
                    tileIndex += mapWidth;
                    y += 16;
                }
            }
            if (scrollY != 0) {
                // Draws the 16 cells of the new row at startY, which is 0 for a top shift or 20
                // for a bottom shift.
                int tileIndex = (viewRow + startY) * mapWidth + viewCol;
                int y = startY << 4;
                int col = 0;
                int x = 0;
                while (col < 16) {
                    if (tileFlags[tileIndex] >= 0) {
                        sceneGraphics.drawImage(tileImages[tileMap[tileIndex]], x, y, 0);
                    } else {
                        sceneGraphics.drawImage(tileImages[tileCount - 1 - tileMap[tileIndex]], x, y, 0);
                    }
                    col++;
                    tileIndex++;
                    x += 16;
                }
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Puts the player at x, y with full health, standing frame, facing left and no motion, and
     * repaints the scene buffer. Lives and the stun are left to the callers, which set the stun
     * after respawning.
     */
    private void resetPlayer(int x, int y) {
        playerX = x;
        playerY = y;
        frameBase = 0;
        frame = 0;
        // playerSprite must exist, so this may run only after load step 6.
        playerSprite.setFrame(frame);
        frameTarget = 0;
        keyHeld = false;
        state = 0;
        damageFlash = 0;
        health = 100;
        facing = 0;
        velocityY = 0;
        knockback = 0;
        lookAheadX = 0;
        lookAheadY = 0;
        canMove = true;
        slowing = false;
        stunned = false;
        onSlope = false;
        lastInputTime = System.currentTimeMillis();
        screen = 1;
        redrawView();
        stepCount = 0;
        strokePending = false;
        pickupTime = 0L;
        platformIndex = -1;
        // Track 3 is queued on every reset, for example on each respawn.
        queueSound((byte) 3, (byte) -1);
    }

    /**
     * Draws and also drives the non-game screens. Menu keys are handled here because updateGame
     * runs only below screen 20, transitional screens and level loading return early, and gameplay
     * is drawn in layers: scene buffer, chest lights, torches, animated tiles, blocks, floors,
     * enemies, player, items, HUD, overlays and the pickup message.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        try {
            if (screen >= 101) {
                // Screen 108 is set by the exit entry just before the thread stops, so nothing
                // more is drawn.
                if (screen == 108) { //quit and don't redraw
                    return;
                }
                // Menu and dialog keys are taken once: keyHeld is cleared so the next paint does
                // not repeat the action.
                if (keyHeld) {
                    keyHeld = false;
                    switch (screen) {
                        case 105:
                            needRedraw = true;
                            switch (pendingKey) {
                                case -7:
                                case -6:
                                case FIRE: { // select menu option
                                    needRedraw = true;
                                    System.gc();
                                    needRedraw = true;
                                    animStep = 0;
                                    // menuTypes values: 0 new game, 1 continue, 2 music, 3 sound,
                                    // 4 about, 5 help, 6 exit, 8 resume and 9 end game.
                                    switch (menuTypes[menuIndex]) {
                                        case 0: //new game
                                            // New game: level 0, three lives, weapon 4 and five
                                            // shots of each ammo. Screen 107 fades to black and
                                            // returnScreen 23 then loads the level.
                                            currentLevel = 0;
                                            lives = 3;
                                            loadStep = 0;
                                            screen = 107;
                                            returnScreen = 23;
                                            animStep = 0;
                                            crushed = false;
                                            weapon = 4;
                                            ammo[2] = 5;
                                            ammo[1] = 5;
                                            ammo[0] = 5;
                                            break;
                                        case 1: //continue
                                            openStore();
                                            // Continue reads the level saved by load step 0. The
                                            // title menu lists this entry only when the saved
                                            // value is not 99.
                                            currentLevel = readLevelByte((byte) 1);
                                            closeStore();
                                            lives = 3;
                                            loadStep = 0;
                                            screen = 107;
                                            returnScreen = 23;
                                            animStep = 0;
                                            crushed = false;
                                            weapon = 4;
                                            ammo[2] = 5;
                                            ammo[1] = 5;
                                            ammo[0] = 5;
                                            break;
                                        case 2: //music
                                            musicOn = !musicOn;
                                            // In the pause menu the level music, track 3, comes
                                            // back; on the title track 0 plays once. Turning music
                                            // off asks run to stop the player.
                                            if (musicOn) {
                                                if (inMenuOverlay) {
                                                    queueSound((byte) 3, (byte) -1);
                                                    break;
                                                }
                                                queueSound((byte) 0, (byte) 1);
                                                break;
                                            }
                                            // Any value other than -1 makes run stop playback.
                                            pendingStop = 1;
                                            break;
                                        case 3: //sound effects
                                            sfxOn = !sfxOn;
                                            break;
                                        case 4: //about
                                            // Screen 117 is the paged text dialog; closing it with
                                            // -7 returns to the menu.
                                            screen = 117;
                                            returnScreen = 105;
                                            dialogId = 14;
                                            break;
                                        case 5: //help
                                            screen = 117;
                                            returnScreen = 105;
                                            dialogId = 9;
                                            break;
                                        case 6: //exit
                                            openStore();
                                            writeFlag((byte) 2, musicOn);
                                            writeFlag((byte) 3, sfxOn);
                                            closeStore();
                                            // The settings are written before stopping. Screen 108
                                            // blocks further drawing, and running false ends run's
                                            // loop.
                                            screen = 108;
                                            running = false;
                                            break;
                                        case 8: { //resume, shift timers by the paused time
                                            int length = bossX.length;
                                            for (int i = 0; i < length; i++) {
                                                if (bossType[i] != 2) {
                                                    // Type 2 uses bossTime as its drop state, not as a
                                                    // time, so it is not shifted. titleStart holds the
                                                    // time the pause menu opened.
                                                    bossTime[i] += System.currentTimeMillis() - titleStart;
                                                }
                                            }
                                            // waterTime is the water timer. Shifting it keeps the
                                            // 25 s air limit from running during the pause.
                                            waterTime += System.currentTimeMillis() - titleStart;
                                            // Drops the menu arrays and returns to play on screen
                                            // 1.
                                            resetMenu();
                                            screen = 1;
                                            break;
                                        }
                                        case 9: //end game
                                            resetMenu();
                                            // With lives at 0, the fade on screen 107 ends on the
                                            // game over screen.
                                            lives = 0;
                                            animStep = 0;
                                            screen = 107;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // The cursor wraps at both ends. An entry of type 3 is stepped
                                // over, so the cursor never rests on it.
                                case UP:
                                    if (menuIndex == 0) {
                                        menuIndex = (byte) (menuLabels.length - 1);
                                    } else {
                                        menuIndex--;
                                        if (menuTypes[menuIndex] == 3) {
                                            menuIndex--;
                                        }
                                    }
                                    needRedraw = true;
                                    break;
                                case DOWN:
                                    if (menuIndex == menuLabels.length - 1) {
                                        menuIndex = 0;
                                    } else {
                                        menuIndex++;
                                        if (menuTypes[menuIndex] == 3) {
                                            menuIndex++;
                                        }
                                    }
                                    needRedraw = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 109:
                            // Screen 115 is the title picture; any key moves on to the menu on
                            // 105.
                            titleImage = null;
                            System.gc();
                            needRedraw = true;
                            screen = 115;
                            break;
                        case 115:
                            screen = 105;
                            break;
                        case 117:
                            switch (pendingKey) {
                                case -7:
                                    // Soft key -7 closes the dialog; UP and DOWN move between
                                    // pages up to dialogPages.
                                    dialogLineStarts = null;
                                    titleImage = null;
                                    System.gc();
                                    screen = returnScreen;
                                    break;
                                case UP:
                                    if (animStep > 0) {
                                        animStep--;
                                    }
                                    break;
                                case DOWN:
                                    if (animStep < dialogPages) {
                                        animStep++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            needRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                // The fades must repaint every frame, so redrawing is forced on 107.
                if (screen == 107) {
                    needRedraw = true;
                }
                spriteTick = 0;
                animTick = 0;
                if (!needRedraw) {
                    return;
                }
                // A full-screen menu is drawn by drawScreen alone, and only the fades 107 and 116
                // go on to the code below. As a pause overlay the game scene is drawn first and
                // drawScreen runs again near the end of paint.
                if (!inMenuOverlay) {
                    drawScreen(g);
                    if (screen != 107 && screen != 116) {
                        return;
                    }
                }
            } else if (!needRedraw) {
                return;
            }
        } catch (Exception e) {
        }
        // Screens handled in this block return after drawing; gameplay screens leave it through
        // break and are drawn below.
        drawLevel: {
            try {
                switch (screen) {
                    case 11: //game over
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        // Game over: centred text on black and an arrow hint at the bottom; any
                        // key returns to the title.
                        g.setColor(16777215);
                        g.setFont(Font.getFont(0, 1, 8));
                        drawText(g, texts[7], 120, 160, 1);
                        drawArrow(g, 118, 311, true);
                        return;
                    case 22:
                    case 27:
                    case 107:
                        g.setColor(0);
                        // 13 bars, 20 px apart, each widened by 4 px per frame. After 6 frames
                        // they exceed 20 px and the screen is black.
                        for (int i = 0; i <= 13; i++) {
                            g.fillRect(i * 20, 0, animStep, 320);
                        }
                        animStep += 4;
                        if (animStep > 20) {
                            g.fillRect(0, 0, 240, 320);
                            // Fades that do not load a level go to game over when no lives are
                            // left. Otherwise screen 107 hands over to the closing fade 116, and
                            // in-game fades to the closing fade 21, both starting at width 20.
                            if (returnScreen != 24 && returnScreen != 23) {
                                if (lives == 0) {
                                    screen = 11;
                                    queueSound((byte) 2, (byte) 1);
                                    return;
                                }
                                if (screen == 107) {
                                    screen = 116;
                                } else {
                                    screen = 21;
                                }
                                animStep = 20;
                                return;
                            }
                            if (returnScreen == 24) {
                                // returnScreen 24 means the level was finished. When no next map
                                // exists, the level data is freed and the completion dialog opens
                                // with the title menu as its return.
                                currentLevel++;
                                if (currentLevel == mapCount) { //all levels done
                                    clearLevel();
                                    returnScreen = 105;
                                    inMenuOverlay = false;
                                    dialogId = 8;
                                    showScreen((byte) 117);
                                    menuIndex = 0;
                                    animStep = 0;
                                    return;
                                }
                            }
                            g.setColor(0);
                            g.fillRect(226, 311, 20, 20);
                            g.setFont(Font.getFont(0, 1, 8));
                            g.setColor(16777215);
                            // Shows the level number, one higher than currentLevel, between two
                            // text pieces; screen then becomes 23 to load or 24 to clear and load.
                            drawText(g, texts[19] + (currentLevel + 1) + texts[20], 120, 160, 1);
                            screen = returnScreen;
                            needRedraw = true;
                            return;
                        }
                        return;
                    case 23:
                        break;
                    case 24:
                        // Frees the finished level, then falls to runLoadStep below with loadStep
                        // 0 on screen 23.
                        clearLevel();
                        loadStep = 0;
                        screen = 23;
                        break;
                    case 28: {
                        needRedraw = false;
                        drawPanel(g, 10, 10, 220, 300); //dialog background
                        int measured;
                        // dialogW is 0 before the first call, which only measures. That pass
                        // breaks out to draw the game scene, and the panel is drawn over it by
                        // case 28 near the end of paint. With the size already known, only the
                        // panel and text are drawn.
                        if (dialogW == 0) {
                            measured = 0;
                        } else {
                            measured = 1;
                        }
                        savedX = showDialogText(g, texts[dialogId], 15, 15, 210, 290, animStep, 17);
                        if (measured == 1) {
                            return;
                        }
                        break drawLevel;
                    }
                    case 116:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i < 13; i++) {
                            g.fillRect(i * 20, 0, animStep, 320);
                        }
                        animStep -= 4;
                        if (animStep <= 0) {
                            animStep = 0;
                            screen = returnScreen;
                        }
                        needRedraw = true;
                        return;
                    default:
                        break drawLevel;
                }
                // Keys and coins are per level: cleared on every loading frame.
                keyCount = 0;
                coinCount = 0;
                runLoadStep();
                // One icon per finished step, 11 px apart from x 65, on a row 10 px above y 314.
                for (int i = 0; i < loadStep; i++) { //loading progress
                    g.drawImage(itemImages[10], 115 - 5 * itemWidths[10] + i * (itemWidths[10] + 1), 314 - itemHeights[10], 0);
                }
                return;
            } catch (Exception e) {
            }
        }
        // Sprites exist only after load step 6; until then nothing of the level is drawn.
        if (playerSprite == null) {
            return;
        }
        try {
            g.setClip(0, 0, 240, 320);
            g.drawImage(sceneBuffer, -offsetX, -offsetY, 0);
        } catch (Exception e) {
        }
        // left and top are the world coordinates of the screen's top-left corner. Sprites and
        // items use spriteTop, 3 px higher, so they are drawn 3 px lower than tiles.
        int left = (viewCol << 4) + offsetX; //scroll position
        int top;
        int spriteTop = (top = (viewRow << 4) + offsetY) - 3;
        int playerScreenX = playerX - left;
        int playerScreenY = shiftLong(playerY) - spriteTop;
        // On a slope the sprite is drawn 3 px higher.
        if (onSlope) {
            playerScreenY -= 3;
        }
        spriteTick++;
        animTick++;
        int chest = 0;
        try {
            // A closed chest blinks its lights for 7 of every 14 ticks; an opened one shows a
            // fixed mark above.
            for (; chest < chestCount; chest++) { //draw chest lights
                int x = chestX[chest] - left - 1;
                int y = chestY[chest] - top - 1;
                if (!chestOpened[chest]) {
                    if (tickCount % 14 < 7) {
                        g.setColor(0, 255, 12);
                        g.fillRect(x + 8, y, 3, 2);
                        g.drawLine(x + 7, y, x + 7, y);
                        g.fillRect(x + 22, y, 3, 2);
                        g.drawLine(x + 25, y, x + 25, y);
                    }
                } else {
                    g.setColor(0, 255, 12);
                    g.fillRect(x + 15, y - 16 + 10, 4, 3);
                }
            }
        } catch (Exception e) {
        }
        for (int t = torchX.length - 1; t >= 0; t--) { //draw torches with their glow
            int x = torchX[t] - left;
            int y = torchY[t] - top;
            // Only torches whose glow can reach the screen are drawn; the glow is centred on the
            // torch and starts 5 px below the glow box's top.
            if (x + 9 > 0 && x - 9 < 240 && y > 0 && y - 18 < 320) {
                try {
                    if (torchPhase == 1) {
                        g.drawRGB(smallGlow, 0, 15, x - 7, y - 15 + 5, 15, 15, true);
                    } else {
                        g.drawRGB(largeGlow, 0, 18, x - 9, y - 18 + 5, 18, 18, true);
                    }
                } catch (Exception e) {
                }
                if (torchPhase == 0) {
                    // Anchor 33 is horizontal centre and bottom, so the torch hangs with its
                    // bottom on the top of its cell.
                    g.drawImage(torchImage1, x, y, 33);
                } else {
                    g.drawImage(torchImage2, x, y, 33);
                }
            }
        }
        // Every 10 ticks the torch image and glow size swap.
        if (tickCount % 10 == 0) {
            if (torchPhase == 0) {
                torchPhase = 1;
            } else {
                torchPhase = 0;
            }
        }
        try {
            // animTileFrame advances per tile so neighbouring tiles show different frames. It is
            // restored afterwards so only the 10-tick step below moves it on.
            int savedAnim = animTileFrame;
            for (int c = animTileX.length - 1; c >= 0; c--) { //animated tiles
                int x;
                int clipX = x = animTileX[c] - left;
                int y;
                int clipY = y = animTileY[c] - top;
                int clipH = 16;
                int clipW = 16;
                // For partly visible tiles the clip is trimmed to the screen, so the strip's other
                // frames stay hidden.
                if (x + 16 > 0 && x < 240 && y + 16 > 0 && y < 320) {
                    if (clipY + 16 > 320) {
                        clipH = 320 - clipY;
                    } else if (clipY < 0) {
                        clipY = 0;
                        clipH = y + 16;
                    }
                    if (clipX + 16 > 240) {
                        clipW = 240 - clipX;
                    } else if (clipX < 0) {
                        clipX = 0;
                        clipW = x + 16;
                    }
                    g.setClip(clipX, clipY, clipW, clipH);
                    animTileFrame = (animTileFrame + 1) % 4;
                    // animTileImage is a strip of 16 px frames, and the clip shows one of them.
                    g.drawImage(animTileImage, x - (animTileFrame << 4), y, 0);
                }
            }
            animTileFrame = savedAnim;
        } catch (Exception e) {
        }
        // One shared step every 10 ticks, on top of the per-tile offsets.
        if (tickCount % 10 == 0) {
            animTileFrame = (animTileFrame + 1) % 4;
        }
        try {
            g.setClip(0, 0, 240, 320);
            int length = blockX.length;
            for (int i = 0; i < length; i++) {
                int x = blockX[i] - left;
                int y = blockY[i] - top;
                // Type 0 uses the 32 x 16 image; tall blocks and both lift types use the 32 x 32
                // image.
                if (blockType[i] == 0) {
                    if (x + 32 > 0 && x < 240 && y + 16 > 0 && y < 320) {
                        g.drawImage(blockImage, x, y, 0);
                    }
                } else if (x + 32 > 0 && x < 240 && y + 32 > 0 && y < 320) {
                    g.drawImage(tallBlockImage, x, y, 0);
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i = floorX.length - 1; i >= 0; i--) { //collapsing floors
                // Collapsed floors, floorTime -1, are skipped. A touched floor shakes by flipping
                // its offset every third tick.
                if (floorTime[i] >= 0L) {
                    int x = floorX[i] - left;
                    int y = floorY[i] - top;
                    if (x + 32 > 0 && x < 240 && y + 16 > 0 && y < 320) {
                        if (floorTime[i] > 0L && tickCount % 3 == 0) {
                            floorShake[i] = -floorShake[i];
                        }
                        g.drawImage(blockImage, x, y + floorShake[i], 0);
                    }
                }
            }
        } catch (Exception e) {
        }
        int bossTotal = bossX.length;
        try {
            g.setClip(0, 0, 240, 320);
            for (int i = 0; i < bossTotal; i++) {
                byte currentFrame;
                // Negative frames mean dead: such enemies are neither drawn nor animated.
                if ((currentFrame = bossFrame[i]) >= 0) {
                    int x = bossX[i] - left;
                    int y = bossY[i] - spriteTop;
                    byte sprite = bossSprite[i];
                    byte type = bossType[i];
                    byte width = spriteWidths[type];
                    byte height = spriteHeights[type];
                    if (x + width > 0 && x < 240 && y + height > 0 && y < 320) {
                        spriteList[sprite].setPosition(x, y);
                        if (bossTime[i] < 0L && System.currentTimeMillis() + bossTime[i] < 500L && spriteEndFrame[i] != 100) {
                            spriteList[sprite].setFrame(spriteEndFrame[i]);
                        } else {
                            spriteList[sprite].setFrame(bossFrame[i]);
                        }
                        // A negative x velocity draws the sprite mirrored; the hanging spike keeps
                        // a positive resting y in bossVX, so it is never mirrored.
                        if (bossVX[i] >= 0) {
                            spriteList[sprite].setTransform(0);
                            spriteList[sprite].paint(g);
                        } else {
                            spriteList[sprite].setTransform(2);
                            spriteList[sprite].paint(g);
                        }
                    }
                    if (type == 2) { //spike thread
                        g.setClip(0, 0, 240, 320);
                        g.setColor(255, 255, 255);
                        // Draws the thread from the resting y down to 3 px into the sprite.
                        g.drawLine(x + width / 2, bossVX[i] - spriteTop, x + width / 2, y + 3);
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            // Enemy frames advance every 4 paints. Frames up to spriteFrameMax loop back to 0, and
            // frames above it are one-shot sequences.
            if (spriteTick >= 4) {
                for (int j = 0; j < bossTotal; j++) {
                    if (bossFrame[j] >= 0) {
                        byte type = bossType[j];
                        if (bossFrame[j] != spriteFrameMax[type]) {
                            bossFrame[j]++;
                            // Shooters enter frame 4 when they decide to shoot. Frame 5 spawns a
                            // shot moving 4 px per tick on the side the enemy faces, and frame 6
                            // returns to 0. The shot types are 13, 4, 15 and 16 for enemy types 4
                            // to 7.
                            switch (bossType[j]) { //shooters fire on frame 5
                                case 4:
                                    switch (bossFrame[j]) {
                                        case 5:
                                            if (bossVX[j] < 0) {
                                                spawnItem((byte) 13, (byte) 2, bossX[j] - 4, bossY[j] + 9, -4);
                                                break;
                                            }
                                            spawnItem((byte) 13, (byte) 2, bossX[j] + 14, bossY[j] + 9, 4);
                                            break;
                                        case 6:
                                            bossFrame[j] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    switch (bossFrame[j]) {
                                        case 5:
                                            if (bossVX[j] < 0) {
                                                spawnItem((byte) 4, (byte) 2, bossX[j] - 4, bossY[j] + 9, -4);
                                                break;
                                            }
                                            spawnItem((byte) 4, (byte) 2, bossX[j] + 14, bossY[j] + 9, 4);
                                            break;
                                        case 6:
                                            bossFrame[j] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 6:
                                    switch (bossFrame[j]) {
                                        case 5:
                                            if (bossVX[j] < 0) {
                                                spawnItem((byte) 15, (byte) 2, bossX[j] - 4, bossY[j] + 9, -4);
                                                break;
                                            }
                                            spawnItem((byte) 15, (byte) 2, bossX[j] + 14, bossY[j] + 9, 4);
                                            break;
                                        case 6:
                                            bossFrame[j] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 7:
                                    switch (bossFrame[j]) {
                                        case 5:
                                            if (bossVX[j] < 0) {
                                                spawnItem((byte) 16, (byte) 2, bossX[j] - 4, bossY[j] + 9, -4);
                                                break;
                                            }
                                            spawnItem((byte) 16, (byte) 2, bossX[j] + 14, bossY[j] + 9, 4);
                                            break;
                                        case 6:
                                            bossFrame[j] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A death sequence runs through the sprite's remaining frames. Past
                            // the last one the frame becomes -12, below the -10 limit of the
                            // update loop, so the enemy is gone.
                            if (bossFrame[j] < spriteList[bossSprite[j]].getRawFrameCount()) {
                                continue;
                            }
                            if (bossFrame[j] > spriteEndFrame[type]) {
                                bossFrame[j] = -12;
                                continue;
                            }
                        }
                        bossFrame[j] = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            // Drawn when free, or while stunned only in 3 of every 6 ticks, which makes it
            // flicker. A dying player is drawn further down with player3Sprite.
            if ((canMove || stunned && tickCount % 6 < 3) && state != 14) {
                // The stun lasts 2 s from stunTime; after it the player can move again and
                // crushing may be detected again.
                if (stunned && System.currentTimeMillis() - stunTime > 2000L) {
                    canMove = true;
                    stunned = false;
                    crushed = false;
                }
                // During the camera trip playerX and playerY follow the camera, so the player is
                // drawn at the saved position.
                if (screen == 10) {
                    playerScreenX = savedX - left;
                    playerScreenY = shiftLong(savedY) - spriteTop;
                }
                if (facing != 0) { //facing right
                    // Swimming and drowning use the 19 px tall swimming sprite, drawn 7 px lower
                    // and given its frame here. playerSprite gets its frame from the animation
                    // code.
                    if (state != 6 && state != 15) {
                        playerSprite.setPosition(playerScreenX, playerScreenY);
                        playerSprite.setTransform(0);
                        playerSprite.paint(g);
                    } else {
                        player2Sprite.setPosition(playerScreenX, playerScreenY + 7);
                        player2Sprite.setFrame(frame);
                        player2Sprite.setTransform(0);
                        player2Sprite.paint(g);
                    }
                    // Frame 9 is the attack pose; weapons 5 and 6 add an arm image clipped to its
                    // size in front of the body.
                    if (frame == 9) {
                        switch (weapon) {
                            case 5:
                                g.setClip(playerScreenX + 20, playerScreenY + 8, 11, 5);
                                g.drawImage(armImages[1], playerScreenX + 20, playerScreenY + 8, 0);
                                break;
                            case 6:
                                g.setClip(playerScreenX + 20, playerScreenY + 8, 11, 7);
                                g.drawImage(armImages[2], playerScreenX + 20, playerScreenY + 8, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } else { //facing left
                    if (state != 6 && state != 15) {
                        playerSprite.setPosition(playerScreenX, playerScreenY);
                        playerSprite.setTransform(2);
                        playerSprite.paint(g);
                    } else {
                        player2Sprite.setPosition(playerScreenX, playerScreenY + 7);
                        player2Sprite.setFrame(frame);
                        player2Sprite.setTransform(2);
                        player2Sprite.paint(g);
                    }
                    if (frame == 9) {
                        switch (weapon) {
                            case 5:
                                g.setClip(playerScreenX - 4, playerScreenY + 8, 11, 5);
                                // Facing left, the arm image is drawn 11 px left of its clip, so
                                // the clip shows the image's second, left-facing half.
                                g.drawImage(armImages[1], playerScreenX - 4 - 11, playerScreenY + 8, 0);
                                break;
                            case 6:
                                g.setClip(playerScreenX - 4, playerScreenY + 8, 11, 7);
                                g.drawImage(armImages[2], playerScreenX - 4 - 11, playerScreenY + 8, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int j = 0; j < itemCount; j++) { //draw items
                byte type = itemType[j];
                int x = itemX[j] - left;
                int y = itemY[j] - spriteTop;
                switch (type) {
                    case 8:
                    case 22:
                        if (x + platformWidth > 0 && x < 240 && y + platformHeight > 0 && y < 320) {
                            // Item images 19 and 20 are used for these moving types.
                            g.drawImage(itemImages[19], x, y, 0);
                        }
                        break;
                    case 9:
                        if (x + platformWidth > 0 && x < 240 && y + platformHeight > 0 && y < 320) {
                            g.drawImage(itemImages[20], x, y, 0);
                        }
                        break;
                    case 10:
                    case 18:
                        if (x + 32 > 0 && x < 240 && y + 32 > 0 && y < 320) {
                            g.drawImage(tallBlockImage, x, y, 0);
                        }
                        break;
                    case 11:
                        if (x + itemWidths[11] > 0 && x < 240 && y + itemHeights[11] > 0 && y < 320) {
                            g.setClip(x, y, itemWidths[11], itemHeights[11]);
                            // The splash is a strip of frames: itemState picks the frame, it
                            // advances every 2 paints and is removed after frame 3.
                            g.drawImage(itemImages[11], x - itemState[j] * itemWidths[11], y, 0);
                            g.setClip(0, 0, 240, 320);
                        }
                        if (animTick >= 2) {
                            if (itemState[j] == 3) {
                                removeItem(j);
                                break;
                            }
                            itemState[j]++;
                        }
                        break;
                    case 21:
                        if (x + 8 > 0 && x - 8 < 240 && y + 8 > 0 && y - 8 < 320) {
                            g.setClip(x - 8, y - 8, 16, 16);
                            g.drawImage(sparkImage, x - (itemState[j] << 4) - 8, y - 8, 0);
                            g.setClip(0, 0, 240, 320);
                        }
                        // The spark has 6 frames from sparkImage, one per 4 paints. j-- revisits
                        // the item moved into this slot.
                        if (spriteTick >= 4) {
                            itemState[j]++;
                            if (itemState[j] == 6) {
                                removeItem(j);
                                j--;
                            }
                        }
                        break;
                    default:
                        // Items with a negative velocity are drawn 1 width to the left inside a
                        // clip, which shows the second half of a double-width image.
                        if (x + itemWidths[type] > 0 && x < 240 && y + itemHeights[type] > 0 && y < 320) {
                            g.setClip(x, y, itemWidths[type], itemHeights[type]);
                            if (itemVelocity[j] >= 0) {
                                g.drawImage(itemImages[type], x, y, 0);
                            } else {
                                g.drawImage(itemImages[type], x - itemWidths[type], y, 0);
                            }
                            g.setClip(0, 0, 240, 320);
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
        try {
            // Dying player uses the dying sprite with its current frame, 5 px lower; canMove and
            // stunned are cleared so the stun flicker does not apply.
            if (state == 14) { //dying
                canMove = true;
                stunned = false;
                byte deathFrame = frame;
                playerScreenY += 5;
                if (facing != 0) {
                    player3Sprite.setPosition(playerScreenX, playerScreenY);
                    player3Sprite.setFrame(deathFrame);
                    player3Sprite.setTransform(0);
                    player3Sprite.paint(g);
                } else {
                    player3Sprite.setPosition(playerScreenX, playerScreenY);
                    player3Sprite.setFrame(deathFrame);
                    player3Sprite.setTransform(2);
                    player3Sprite.paint(g);
                }
            }
        } catch (Exception e) {
        }
        try {
            // The player animation steps every 2 paints; each state has its own timing.
            if (animTick >= 2) {
                animTick = 0;
                stepCount++;
                switch (state) {
                    case 2:
                        // Attack frames last 4 steps. When the last one is reached, the animation
                        // saved in next* takes over and state returns to 0.
                        if (stepCount < 4 && stepCount >= 0) {
                            break;
                        }
                        stepCount = 0;
                        if (frame == frameTarget) {
                            frame = frameBase;
                            switch (state) {
                                case 2:
                                    frame = frameBase = nextFrameBase;
                                    frameTarget = nextFrameTarget;
                                    state = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        frame++;
                        break;
                    case 6:
                        // Swimming waits on frame 0 until a stroke sets strokePending. Setting
                        // stepCount to 100 fails the "< 4" test, so the stroke starts at once.
                        if (frame == 0) {
                            if (strokePending) {
                                frame++;
                                strokePending = false;
                            }
                            break;
                        }
                        if (stepCount < 4 && stepCount >= 0) {
                            break;
                        }
                        if (frame == frameTarget) {
                            frame = frameBase;
                        } else {
                            frame++;
                        }
                        stepCount = 0;
                        break;
                    case 14:
                        // Dying frames last 4 steps. On the last frame, after 2 s from stunTime,
                        // either the game-over fade starts or the player respawns stunned at the
                        // last safe ground.
                        if (stepCount < 4 && stepCount >= 0) {
                            break;
                        }
                        stepCount = 0;
                        if (frame == frameTarget) {
                            if (System.currentTimeMillis() - stunTime > 2000L) {
                                if (lives == 0) {
                                    screen = 27;
                                    returnScreen = 11;
                                    animStep = 0;
                                    break;
                                }
                                resetPlayer(respawnX, respawnY);
                                canMove = false;
                                stunned = true;
                                stunTime = System.currentTimeMillis();
                            }
                            break;
                        }
                        frame++;
                        break;
                    case 15:
                        break;
                    default:
                        // Walking and standing loop from frameBase to frameTarget one frame per
                        // step.
                        if (frame == frameTarget) {
                            frame = frameBase;
                            break;
                        }
                        frame++;
                        break;
                }
                playerSprite.setFrame(frame);
            }
        } catch (Exception e) {
        }
        try {
            g.setClip(0, 0, 240, 320);
            if (itemImages[17] != null) {
                g.drawImage(itemImages[17], 3, 3, 0);
            }
            g.setColor(0);
            // Health bar 51 px wide. Health 60 shows 51 * 60 / 100 = 30 px green; a hit of 20 adds
            // 10 px of orange after it until damageFlash clears.
            g.drawRect(24, 4, 52, 4);  //healthbar
            g.setColor(0, 81, 2);
            g.fillRect(25, 5, 51, 3);
            g.setColor(0, 196, 5);
            g.fillRect(25, 5, 51 * health / 100, 3);
            g.setColor(255, 76, 0);
            g.fillRect(25 + 51 * health / 100, 5, 51 * damageFlash / 100, 3);
            if (state == 6) {
                // This is the air left out of 25 s, counted from waterTime, which is set on
                // entering water.
                int timeLeft = (int) (25000L - System.currentTimeMillis() + waterTime);
                g.setColor(0);
                g.drawRect(24, 8, 52, 4);
                g.setColor(0, 0, 128);
                g.fillRect(25, 9, 51, 3);
                g.setColor(0, 0, 255);
                // For example 12500 ms left gives 12500 * 51 / 25000 = 25 px of blue.
                g.fillRect(25, 9, timeLeft * 51 / 25000, 3);
            }
            drawArrow(g, 226, 311, true);
            // The coin and key icons share a baseline below the taller of the two; anchor 36 is
            // left and bottom.
            byte hudY = itemHeights[9];
            if (itemHeights[10] > hudY) {
                hudY = itemHeights[10];
            }
            g.drawImage(itemImages[9], 195, hudY + 3, 36);
            g.drawImage(itemImages[10], 215, hudY + 3, 36);
            // Text is placed 12 px above the icon baseline, plus 3 px when lineHeight is 12.
            if (lineHeight == 12) {
                drawText(g, "" + lives, 3 + itemWidths[17] + 1, hudY + 3 - 12 + 3, 0);
                drawText(g, "" + coinCount, 195 + itemWidths[9] + 1, hudY + 3 - 12 + 3, 0);
                drawText(g, "" + keyCount, 215 + itemWidths[10] + 1, hudY + 3 - 12 + 3, 0);
            } else {
                drawText(g, "" + lives, 3 + itemWidths[17] + 1, hudY + 3 - 12, 0);
                drawText(g, "" + coinCount, 195 + itemWidths[9] + 1, hudY + 3 - 12, 0);
                drawText(g, "" + keyCount, 215 + itemWidths[10] + 1, hudY + 3 - 12, 0);
            }
            // Weapon icon at the bottom-left, clipped to its size, then the ammo for that weapon
            // right of it.
            g.setClip(3, 317 - itemHeights[weapon], itemWidths[weapon], itemHeights[weapon]);
            g.drawImage(itemImages[weapon], 3, 317 - itemHeights[weapon], 0);
            g.setClip(0, 0, 240, 320);
            drawText(g, "" + ammo[weapon - 4], 3 + itemWidths[weapon] + 1, 305, 0); //ammo
            // The damage part of the bar lasts 250 ms after the hit.
            if (damageFlash > 0 && System.currentTimeMillis() - damageTime > 250L) {
                damageFlash = 0;
            }
        } catch (Exception e) {
        }
        try {
            g.setClip(0, 0, 240, 320);
            switch (screen) {
                case 10:
                    if (pauseStart != 0L) {
                        switch (warpType) {
                            // Warp type 1 draws the four replaced cells at the warp cell, whose
                            // position is the camera target minus the 30 and 53 px offsets
                            // keyPressed added. After 0.5 s they move up 2 px per frame for 32 px.
                            case 1: {
                                int x = playerX - 30 - left;
                                int y = shiftLong(playerY) + 53 - top;
                                if (x < 0) {
                                    x = 0;
                                }
                                if (y < 0) {
                                    y = 0;
                                }
                                g.setClip(x, y, 32, 32);
                                drawSavedTiles(g, x, y - animStep);
                                if (System.currentTimeMillis() - pauseStart > 500L && animStep < 32) {
                                    animStep += 2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                // Door opening: a black area grows up from the door's bottom by 2 px per frame. A
                // locked door starts at 0, an unlocked one at 32, so it opens at once.
                case 13: { //door opening
                    int x = (doorTargetX % mapWidth << 4) - left;
                    int y = (doorTargetX / mapWidth - 1 << 4) - top;
                    g.setColor(0);
                    g.fillRect(x + 8, y + 32 - animStep, 16, animStep - 2);
                    playerSprite.setPosition(playerScreenX, playerScreenY);
                    if (facing != 0) {
                        playerSprite.setTransform(0);
                    } else {
                        playerSprite.setTransform(2);
                    }
                    playerSprite.paint(g);
                    if (animStep == 32) {
                        // The 2x2 door is reset to the door images after the animation.
                        tileMap[doorTargetX] = tileMap[doorTargetX + 1] = (byte) (doorTileIds[tilesetIndex] + 1);
                        tileMap[doorTargetX - mapWidth] = tileMap[doorTargetX - mapWidth + 1] = doorTileIds[tilesetIndex];
                        // The exit door opens dialog 22, which closes into the fade 22 and then
                        // screen 24 to load the next level.
                        if (doorTargetY == -1) { //exit door
                            redrawView();
                            openDialog((byte) 22, (byte) 22, (byte) 24);
                            queueSound((byte) 1, (byte) 1);
                            return;
                        }
                        tileMap[doorTargetY] = tileMap[doorTargetY + 1] = (byte) (doorTileIds[tilesetIndex] + 1);
                        tileMap[doorTargetY - mapWidth] = tileMap[doorTargetY - mapWidth + 1] = doorTileIds[tilesetIndex];
                        returnScreen = 1;
                        // Moves the player to the partner door, feet on its bottom row, then fades
                        // out on 22 and back in on 21 to screen 1.
                        playerX = doorTargetY % mapWidth << 4;
                        playerY = scaleValue(1, (doorTargetY / mapWidth + 1 << 4) - 30, 0);
                        redrawView();
                        screen = 22;
                        animStep = 0;
                        break;
                    }
                    animStep += 2;
                    break;
                }
                case 21:
                    g.setColor(0, 0, 0);
                    // 13 bars shrink by 4 px per frame, showing the scene again; at 0 the screen
                    // becomes returnScreen.
                    for (int i = 0; i < 13; i++) {
                        g.fillRect(i * 20, 0, animStep, 320);
                    }
                    animStep -= 4;
                    if (animStep <= 0) {
                        animStep = 0;
                        screen = returnScreen;
                    }
                    break;
                case 28: {
                    drawPanel(g, 10, 10, 220, 300);
                    savedX = showDialogText(g, texts[dialogId], 15, 15, 210, 290, animStep, 17);
                    if (dialogId != 22) {
                        // screen is switched to 99 while the OK panel is drawn, so drawPanel uses
                        // the given size instead of the measured dialog size.
                        screen = 99;
                        int okX = 235 - texts[33].length() * 7 - 4;
                        drawPanel(g, okX, 295, 240 - okX, 25);
                        screen = 28;
                        // Anchor 40 is right and bottom, so the label ends at x 235 with its
                        // bottom at 313.
                        drawText(g, texts[33], 235, 313, 40);
                    }
                    needRedraw = false;
                    return;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
        try {
            // A pause menu opened over the game is drawn on top of the scene here.
            if (screen >= 101) {
                g.setClip(0, 0, 240, 320);
                drawScreen(g);
            }
        } catch (Exception e) {
        }
        if (spriteTick >= 4) {
            spriteTick = 0;
        }
        // For 3 s after a pickup, the item's text and a shared suffix are shown above the weapon
        // icon.
        if (System.currentTimeMillis() - pickupTime < 3000L) {
            int shift = itemHeights[weapon] + 12 + 4;
            if (12 > itemHeights[weapon]) {
                shift = 28;
            }
            shift += 4;
            drawText(g, texts[25 + lastPickup] + " " + texts[24], 3, 320 - shift, 0);
        }
    }

    /**
     * One game tick: read the held key, move blocks and lifts, run the player's physics and
     * collisions, update items and enemies, then scroll the view. It reads and writes the same
     * fields paint draws from, and both run on the game thread.
     */
    private void updateGame() {
        // Position before this tick's changes. Collision uses it to know which way the player
        // moved, and the scroll at the end moves by the difference.
        prevX = playerX;
        prevY = shiftLong(playerY);
        switch (screen) {
            // Game over, door opening and fades freeze the world.
            case 11:
            case 13:
            case 21:
            case 22:
            case 27:
                return;
            default: {
                blockContact = false;
                try {
                    // Input is read only during normal play and while alive; screen 2 after a
                    // death keeps the world moving without control.
                    if (keyHeld && health > 0 && screen == 1) {
                        switch (pendingKey) {
                            case UP:
                            case KEY_NUM2:
                                lastInputTime = System.currentTimeMillis();
                                // In water, UP gives one stroke upward and clears keyHeld, so each
                                // press is one stroke. Out of water jump runs every tick while
                                // held, which gives a higher jump the longer the key is held.
                                if (state == 6) {
                                    if (frame == 0) {
                                        stepCount = 100;
                                        strokePending = true;
                                    }
                                    velocityY = -strokeImpulse;
                                    keyHeld = false;
                                    break;
                                }
                                jump();
                                break;
                            case LEFT:
                            case KEY_NUM4:
                                lastInputTime = System.currentTimeMillis();
                                if (state != 2) {
                                    // The first press toward the other side only turns the player.
                                    // Each held tick then moves 3 px.
                                    if (facing == 10) {
                                        facing = 0;
                                        break;
                                    }
                                    if (state == 6 && frame == 0) {
                                        stepCount = 100;
                                        strokePending = true;
                                    }
                                    playerX -= 3;
                                    if (onSlope) {
                                        // 6 * 2948 = 17688 downward keeps the player on a slope
                                        // while walking.
                                        velocityY = 6 * frictionStep;
                                    }
                                }
                                break;
                            case RIGHT:
                            case KEY_NUM6:
                                lastInputTime = System.currentTimeMillis();
                                if (state != 2) {
                                    if (facing == 0) {
                                        facing = 10;
                                        break;
                                    }
                                    if (state == 6 && frame == 0) {
                                        stepCount = 100;
                                        strokePending = true;
                                    }
                                    playerX += 3;
                                    if (onSlope) {
                                        velocityY = 6 * frictionStep;
                                    }
                                }
                                break;
                            case DOWN:
                            case KEY_NUM8:
                                lastInputTime = System.currentTimeMillis();
                                if (state == 6) {
                                    if (frame == 0) {
                                        stepCount = 100;
                                        strokePending = true;
                                    }
                                    // In water DOWN dives at 4 px per tick, once per press.
                                    velocityY = scaleValue(1, 4, 0);
                                    keyHeld = false;
                                }
                                break;
                            case FIRE: //if not busy and has ammo, attack
                                // Attacks start only from state 0. Without ammo the attack pose
                                // still plays but no shot is spawned.
                                if (state == 0) {
                                    if (ammo[weapon - 4] > 0) {
                                        ammo[weapon - 4]--;
                                        int shot = 0;
                                        switch (weapon) {
                                            case 4:
                                                shot = 4;
                                                break;
                                            case 5:
                                                shot = 12;
                                                break;
                                            case 6:
                                                shot = 14;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (facing != 0) { //fire direction
                                            // The shot starts in front of the player, 8 px below
                                            // the top, with item state 1 marking it as the
                                            // player's and 6 px per tick toward the facing side.
                                            spawnItem((byte) shot, (byte) 1, playerX + 26 - 10, shiftLong(playerY) + 8, 6);
                                        } else {
                                            spawnItem((byte) shot, (byte) 1, playerX - itemWidths[shot] + 10, shiftLong(playerY) + 8, -6);
                                        }
                                    }
                                    state = 2;
                                    frameBase = 9;
                                    frame = 9;
                                    playerSprite.setFrame(frame);
                                    frameTarget = 9;
                                    stepCount = 0;
                                }
                                keyHeld = false;
                                break;
                            case KEY_NUM1:
                                lastInputTime = System.currentTimeMillis();
                                if (state != 6) {
                                    if (state != 2) {
                                        if (facing == 10) {
                                            facing = 0;
                                        }
                                        playerX -= 3;
                                    }
                                    jump();
                                }
                                break;
                            case KEY_NUM3:
                                lastInputTime = System.currentTimeMillis();
                                if (state != 6) {
                                    if (state != 2) {
                                        if (facing == 0) {
                                            facing = 10;
                                        }
                                        playerX += 3;
                                    }
                                    jump();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                }
                // Set again below only when the feet are on a slope this tick.
                onSlope = false;
                try {
                    // Starts as the player's foot y. Iterating from the end visits the lifts
                    // before the blocks, so the lift checks read it before the block code reuses
                    // it as a row number.
                    int probeY = prevY + 30;
                    int firstLift = blockCount;
                    for (int e = blockX.length - 1; e >= 0; e--) {
                        switch (blockType[e]) {
                            case 0:
                            case 1:
                                if (!blockStopped[e]) {
                                    blockX[e] += blockVX[e];
                                    blockY[e] += blockVY[e];
                                    // Velocities are 2 px, so an even-aligned block meets a tile
                                    // boundary every 8 ticks. There it reads the marker in the
                                    // cell one tile right of its left edge: 8 up, 9 down, 10 left,
                                    // 11 right, 25 stop.
                                    if (blockX[e] % 16 == 0 && blockY[e] % 16 == 0) { //tile aligned, check direction tiles
                                        int col = (blockX[e] + 16) / 16;
                                        if (blockType[e] == 0) {
                                            probeY = blockY[e] / 16;
                                        } else {
                                            probeY = (blockY[e] + 16) / 16;
                                        }
                                        switch (tileAt(probeY * mapWidth + col)) {
                                            case 8:
                                                blockVX[e] = 0;
                                                blockVY[e] = -2;
                                                break;
                                            case 9:
                                                blockVX[e] = 0;
                                                blockVY[e] = 2;
                                                break;
                                            case 10:
                                                blockVX[e] = -2;
                                                blockVY[e] = 0;
                                                break;
                                            case 11:
                                                blockVX[e] = 2;
                                                blockVY[e] = 0;
                                                break;
                                            case 25:
                                                blockVX[e] = 0;
                                                blockVY[e] = 0;
                                                blockStopped[e] = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 10:
                                // A rising lift starts when the player's centre is within 20 px of
                                // the lift's centre and the feet are below the shaft top and no
                                // lower than 32 px under the resting y. It rises 3 px per tick,
                                // waits at the top while the player stays, then sinks back 2 px
                                // per tick.
                                if (Math.abs(playerX + 13 - blockX[e] - 16) < 20 && probeY > blockVY[e] && probeY - 30 <= blockVX[e] + 32) {
                                    if (liftState[e - firstLift] == 0) {
                                        liftState[e - firstLift] = 1;
                                    }
                                } else if (liftState[e - firstLift] == 2) {
                                    liftState[e - firstLift] = 3;
                                }
                                if (liftState[e - firstLift] == 1) {
                                    blockY[e] -= 3;
                                    if (blockY[e] <= blockVY[e]) {
                                        liftState[e - firstLift] = 2;
                                        blockY[e] = blockVY[e];
                                    }
                                    break;
                                }
                                if (liftState[e - firstLift] == 3) {
                                    blockY[e] += 2;
                                    if (blockY[e] >= blockVX[e]) {
                                        liftState[e - firstLift] = 0;
                                        blockY[e] = blockVX[e];
                                    }
                                }
                                break;
                            case 18:
                                // The lowering lift mirrors this: the player must be on or above
                                // it, and it goes down 3 px per tick and back up 2 px per tick.
                                if (Math.abs(playerX + 13 - blockX[e] - 16) < 20 && probeY <= blockVY[e] + 32 && probeY - 30 > blockVX[e]) {
                                    if (liftState[e - firstLift] == 0) {
                                        liftState[e - firstLift] = 1;
                                    }
                                } else if (liftState[e - firstLift] == 2) {
                                    liftState[e - firstLift] = 3;
                                }
                                if (liftState[e - firstLift] == 1) {
                                    blockY[e] += 3;
                                    if (blockY[e] > blockVY[e]) {
                                        liftState[e - firstLift] = 2;
                                        blockY[e] = blockVY[e];
                                    }
                                    break;
                                }
                                if (liftState[e - firstLift] == 3) {
                                    blockY[e] -= 2;
                                    if (blockY[e] <= blockVX[e]) {
                                        liftState[e - firstLift] = 0;
                                        blockY[e] = blockVX[e];
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                }
                for (int i = floorX.length - 1; i >= 0; i--) { //collapsing floors fall
                    // 800 ms after first contact, both cells of the floor lose their type bits, so
                    // they no longer hold the player, and the floor drops 9 px per tick until
                    // below the map, then is marked -1.
                    if (floorTime[i] > 0L && System.currentTimeMillis() - floorTime[i] > 800L) {
                        if (floorShake[i] != 0) {
                            tileFlags[floorY[i] / 16 * mapWidth + floorX[i] / 16] &= 0x80;
                            tileFlags[floorY[i] / 16 * mapWidth + floorX[i] / 16 + 1] &= 0x80;
                            floorShake[i] = 0;
                        }
                        floorY[i] += 9;
                        if (floorY[i] >= pixelHeight) {
                            floorTime[i] = -1L;
                        }
                    }
                }
                // On screen 10 playerX and playerY serve as the camera position, moved toward the
                // target at loadStep px per tick; collisions and enemies are skipped.
                if (screen == 10) { //camera travels to the unlocked target and back
                    int moveY = 0;
                    int moveX = 0;
                    if (targetX != playerX) {
                        int oldX = playerX;
                        if (targetX < playerX) {
                            playerX -= loadStep;
                            if (targetX > playerX) {
                                playerX = targetX;
                            }
                            moveX = playerX - oldX;
                        } else {
                            playerX += loadStep;
                            if (targetX < playerX) {
                                playerX = targetX;
                            }
                            moveX = playerX - oldX;
                        }
                    }
                    if (targetY != playerY) {
                        int oldY = playerY;
                        if (targetY < playerY) {
                            // The same speed in fixed point for the y axis.
                            playerY -= scaleValue(1, loadStep, 0);
                            if (targetY > playerY) {
                                playerY = targetY;
                            }
                            moveY = shiftLong(playerY - oldY);
                        } else {
                            playerY += scaleValue(1, loadStep, 0);
                            if (targetY < playerY) {
                                playerY = targetY;
                            }
                            moveY = shiftLong(playerY - oldY);
                        }
                    }
                    if (moveX == 0 && moveY == 0) {
                        // On arrival the effect is applied once: warp type 1 swaps the 2x2 tiles,
                        // type 2 starts or stops the block. After 3 s the saved position is
                        // restored and a fade returns to play.
                        if (pauseStart == 0L) {
                            pauseStart = System.currentTimeMillis();
                            switch (warpType) {
                                case 1:
                                    swapTiles(warpSlots[warpIndex], 0);
                                    redrawView();
                                    animStep = 0;
                                    break;
                                case 2:
                                    blockStopped[warpIndex] = !blockStopped[warpIndex];
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (System.currentTimeMillis() - pauseStart > 3000L) {
                            playerX = savedX;
                            playerY = savedY;
                            canMove = true;
                            redrawView();
                            animStep = 0;
                            lastInputTime = System.currentTimeMillis();
                            screen = 22;
                            returnScreen = 1;
                        }
                    } else {
                        scrollView(moveX, moveY);
                        // The speed grows by 1 px per tick every 4 ticks, up to 7.
                        menuIndex++;
                        if (menuIndex >= 4 && loadStep < 7) {
                            menuIndex = 0;
                            loadStep++;
                            return;
                        }
                    }
                    return;
                }
                // While on a moving block the player moves with it and stays on its top.
                if (platformIndex != -1 && !blockStopped[platformIndex]) { //ride the platform
                    playerX += blockVX[platformIndex];
                    playerY = scaleValue(1, blockY[platformIndex], 0) - playerHeight;
                }
                // Drowning: the body floats up 2 px per tick until the cell at head height is the
                // surface, code 16, or a cell above is solid. After 2 s the player respawns or the
                // game-over fade starts.
                if (state == 15) {
                    int col = (playerX + 13) / 16;
                    int row = (shiftLong(playerY) + 8) / 16 + 1;
                    byte above;
                    if (tileAt(row * mapWidth + col) != 16 && ((above = tileAt((row - 1) * mapWidth + col)) == 0 || above >= 7)) {
                        playerY -= waterSpeed;
                    }
                    if (System.currentTimeMillis() - stunTime > 2000L) {
                        if (lives != 0) {
                            resetPlayer(respawnX, respawnY);
                            canMove = false;
                            stunned = true;
                            stunTime = System.currentTimeMillis();
                            return;
                        }
                        screen = 27;
                        returnScreen = 11;
                        animStep = 0;
                    }
                }
                // 25 s without leaving the water kills the player by drowning.
                if (state == 6 && System.currentTimeMillis() - waterTime > 25000L) {
                    health = 0;
                    killPlayer();
                }
                // A dying player on land falls 4 px per tick until the feet reach a solid cell,
                // code 1 to 6, and then rests on its top.
                if (state == 14) {
                    int col = (playerX + 13) / 16;
                    int row = (shiftLong(playerY) + 30) / 16;
                    byte tile;
                    if ((tile = tileAt(row * mapWidth + col)) > 0 && tile < 7) {
                        playerY = scaleValue(1, (row << 4) - 30, 0);
                    } else {
                        playerY += gravityStep;
                    }
                }
                try {
                    if (state < 14) {
                        // Only whole pixels are applied. For example a push of 4 gives knockback 2
                        // * 2948 * 7 = 41272, which moves 10 px first and dies out after 14 ticks
                        // of decay.
                        playerX += shiftLong(knockback);
                        if (knockback > 0) {
                            knockback -= frictionStep;
                        } else if (knockback < 0) {
                            knockback += frictionStep;
                        }
                        if (knockback < frictionStep && knockback > -frictionStep) {
                            knockback = 0;
                        }
                        // In water the speed is only accelerated toward 2 px per tick; out of
                        // water toward 9 px.
                        if (state == 6) {
                            if (velocityY < waterSpeed) {
                                velocityY += frictionStep;
                            }
                        } else if (velocityY < fallCap) {
                            velocityY += frictionStep;
                        }
                        if (velocityY > maxVelocity) {
                            velocityY -= frictionStep;
                        }
                        playerY += velocityY;
                        int checkX;
                        // The ground column is under the sprite's centre, x + 13; the swimming
                        // sprite is wider and uses x + 20.
                        if (state == 6) {
                            checkX = playerX + 20;
                        } else {
                            checkX = playerX + 13;
                        }
                        int col = checkX / 16;
                        byte subX = (byte) (checkX % 16);
                        if (state == 6) {
                            int row = (shiftLong(playerY) + 12) / 16 + 1;
                            if (tileAt(row * mapWidth + col) == 16) {
                                // Leaving water needs an upward speed of at least 204, about 0.05
                                // px per tick. The player then jumps out with a splash; a slower
                                // upward move is held at the surface.
                                if (velocityY <= scaleValue(-1, 0, 500)) { //leave the water
                                    waterTime = System.currentTimeMillis();
                                    spawnItem((byte) 11, (byte) 0, playerX + 13 - itemWidths[11] / 2, row - 2 << 4, 0);
                                    animTick = 0;
                                    frameBase = 7;
                                    frame = 7;
                                    playerSprite.setFrame(frame);
                                    frameTarget = 7;
                                    state = 1;
                                    velocityY = -bounceImpulse;
                                } else if (velocityY < 0) {
                                    playerY = scaleValue(1, prevY, 0);
                                }
                            }
                        }
                        int footY;
                        int row = (footY = shiftLong(playerY) + 30) / 16;
                        byte subY = (byte) (footY % 16);
                        // More than two rows below the grid counts as falling off: a life is lost
                        // and the player respawns. The stun runs from 2 s in the future, so it
                        // lasts 4 s.
                        if (row - 2 - 1 >= mapHeight) { //fell off the map
                            lives--;
                            resetPlayer(respawnX, respawnY);
                            if (lives == 0) {
                                screen = 27;
                                returnScreen = 11;
                                animStep = 0;
                            } else {
                                screen = 22;
                                returnScreen = 1;
                            }
                            canMove = false;
                            stunned = true;
                            stunTime = System.currentTimeMillis() + 2000L;
                            return;
                        }
                        if (row >= mapHeight) {
                            row = mapHeight - 1;
                        }
                        if (velocityY > 0) {
                            byte tile;
                            // Entering water: the feet are in the lower half of a surface cell, or
                            // the cell above the feet is a surface cell while not already
                            // swimming. A splash is placed on the surface row and the 25 s air
                            // timer starts.
                            if ((tile = tileAt(row * mapWidth + col)) == 16 && subY > 8
                                    || tileAt((row - 1) * mapWidth + col) == 16 && state != 6) { //enter the water
                                if (tile == 16) {
                                    spawnItem((byte) 11, (byte) 0, playerX + 13 - itemWidths[11] / 2, row - 2 << 4, 0);
                                } else {
                                    spawnItem((byte) 11, (byte) 0, playerX + 13 - itemWidths[11] / 2, row - 3 << 4, 0);
                                }
                                frameBase = 0;
                                frame = 0;
                                playerSprite.setFrame(frame);
                                frameTarget = 2;
                                state = 6;
                                waterTime = System.currentTimeMillis();
                            } else if (tile > 0 && tile < 7) { //solid ground or slope
                                platformIndex = -1;
                                int flat = 1;
                                if (tile == 5) {
                                    onSlope = true;
                                    // Example for code 5: subX 10 and subY 12 put the feet on row
                                    // top + 10; subY 8 is still above the slope, so the player
                                    // keeps falling.
                                    if (subY < subX) {
                                        flat = 0;
                                    } else {
                                        velocityY = 0;
                                        playerY = scaleValue(1, (row << 4) + subX, 0) - playerHeight;
                                        slowing = false;
                                        flat = 0;
                                    }
                                } else if (tile == 4) {
                                    onSlope = true;
                                    if (subY < 15 - subX) {
                                        flat = 0;
                                    } else {
                                        velocityY = 0;
                                        playerY = scaleValue(1, (row << 4) + 16 - 1 - subX, 0) - playerHeight;
                                        slowing = false;
                                        flat = 0;
                                    }
                                }
                                if (flat != 0) {
                                    byte upper;
                                    // When the feet have sunk into the cell below a slope, the
                                    // slope in the row above is checked with subY + 16.
                                    if ((upper = tileAt((row - 1) * mapWidth + col)) == 5) {
                                        onSlope = true;
                                        if (subY + 16 < subX) {
                                            flat = 0;
                                        } else {
                                            velocityY = 0;
                                            playerY = scaleValue(1, (row - 1 << 4) + subX, 0) - playerHeight;
                                            slowing = false;
                                            flat = 0;
                                        }
                                    } else if (upper == 4) {
                                        onSlope = true;
                                        if (subY + 16 < 15 - subX) {
                                            flat = 0;
                                        } else {
                                            velocityY = 0;
                                            playerY = scaleValue(1, (row - 1 << 4) + 16 - 1 - subX, 0) - playerHeight;
                                            slowing = false;
                                            flat = 0;
                                        }
                                    }
                                }
                                // Flat ground: the feet go on the row top. A collapsing floor
                                // under the centre takes precedence and starts its 800 ms timer on
                                // first contact.
                                if (flat != 0) {
                                    velocityY = 0;
                                    playerY = scaleValue(1, row << 4, 0) - playerHeight;
                                    slowing = false;
                                    int floor = floorX.length - 1;
                                    while (floor >= 0) {
                                        if (floorTime[floor] < 0L || checkX < floorX[floor] || checkX > floorX[floor] + 32
                                                || footY < floorY[floor] || footY >= floorY[floor] + 16) {
                                            floor--;
                                            continue;
                                        }
                                        velocityY = 0;
                                        playerY = scaleValue(1, floorY[floor], 0) - playerHeight;
                                        if (floorTime[floor] == 0L) {
                                            floorTime[floor] = System.currentTimeMillis();
                                        }
                                        break;
                                    }
                                    if (floor < 0 && state != 6 && state != 15) { //safe ground becomes the checkpoint
                                        respawnX = playerX;
                                        respawnY = playerY;
                                    }
                                }
                            } else { //check standing on a block
                                // No ground: blocks and lifts are checked. Moving up, only the
                                // upper half of a block catches the feet, so the player can jump
                                // through its lower half.
                                int falling = 1;
                                if (velocityY != 0) {
                                    platformIndex = -1;
                                    blockContact = false;
                                    for (int e = blockX.length - 1; e >= 0; e--) {
                                        int height;
                                        if (blockType[e] == 0) {
                                            height = 16;
                                        } else {
                                            height = 32;
                                        }
                                        if (checkX >= blockX[e] && checkX <= blockX[e] + 32 && footY >= blockY[e] && footY < blockY[e] + height
                                                && (velocityY >= 0 || footY <= blockY[e] + height / 2)) {
                                            if (blockType[e] != 0) {
                                                // crushed marks a crush death already triggered.
                                                // The player then falls through tall blocks.
                                                if (crushed) {
                                                    break;
                                                }
                                                blockContact = true;
                                            }
                                            falling = 0;
                                            // Landing ends a held jump, so it does not relaunch at
                                            // once.
                                            if (pendingKey == UP) {
                                                keyHeld = false;
                                            }
                                            slowing = false;
                                            platformIndex = e;
                                            velocityY = 0;
                                            playerY = scaleValue(1, blockY[e], 0) - playerHeight;
                                            break;
                                        }
                                    }
                                }
                                if (falling != 0) {
                                    slowing = false;
                                    // Walking off an edge switches to the airborne frame unless
                                    // the player already jumps, attacks or swims.
                                    if (state != 1 && state != 2 && state != 6) {
                                        frameBase = 7;
                                        frame = 7;
                                        playerSprite.setFrame(frame);
                                        frameTarget = 7;
                                        state = 1;
                                    }
                                }
                            }
                            if (velocityY == 0) {
                                // On landing the loop saved in next* takes over, which is walking
                                // if a direction is still held.
                                if (state == 1) { //landed
                                    lastInputTime = System.currentTimeMillis();
                                    frame = frameBase = nextFrameBase;
                                    playerSprite.setFrame(frame);
                                    frameTarget = nextFrameTarget;
                                    state = 0;
                                } else if (state == 0 && System.currentTimeMillis() - lastInputTime > 3000L) {
                                    lastInputTime = System.currentTimeMillis();
                                    frameBase = 0;
                                    frame = 0;
                                    playerSprite.setFrame(frame);
                                    frameTarget = 0;
                                    state = 0;
                                }
                                // Diagonal jumps end on landing; keyHeld is cleared so they do not
                                // repeat.
                                if (pendingKey == KEY_NUM1 || pendingKey == KEY_NUM3) {
                                    keyHeld = false;
                                }
                            } else if (frame == 7) {
                                frameBase = 8;
                                frame = 8;
                                playerSprite.setFrame(frame);
                                frameTarget = 8;
                            }
                        }
                        int headY;
                        // Moving up: a solid cell at the head stops the rise, or kills the player
                        // when a tall block below is pushing them into it.
                        if ((headY = shiftLong(playerY)) < prevY) { //moving up, check the roof
                            if (state == 6) {
                                headY += 8;
                            }
                            int headRow = headY / 16;
                            byte tile;
                            if ((tile = tileAt(headRow * mapWidth + col)) > 0 && tile < 7) {
                                if (blockContact && !crushed) { //squashed between roof and block
                                    killPlayer();
                                    crushed = true;
                                } else {
                                    if (state == 6) {
                                        playerY = scaleValue(1, (headRow << 4) + 8, 0);
                                    } else {
                                        // Undoes this tick's rise so the head stays below the
                                        // ceiling.
                                        playerY -= velocityY;
                                    }
                                    velocityY = 0;
                                    slowing = true;
                                }
                            } else if (velocityY < 0) {
                                // A tall block above the head stops the rise and puts the head at
                                // its bottom.
                                for (int e = blockX.length - 1; e >= 0; e--) {
                                    if (blockType[e] != 0 && checkX >= blockX[e] && checkX <= blockX[e] + 32 && headY > blockY[e]
                                            && headY < blockY[e] + 32) {
                                        velocityY = 0;
                                        playerY = scaleValue(1, blockY[e] + 32, 0);
                                        slowing = true;
                                        break;
                                    }
                                }
                            }
                        }
                        int bodyY;
                        int bodyRow;
                        // Kept 2 rows above the last one, so the row loop below stays inside the
                        // grid.
                        if ((bodyRow = (bodyY = shiftLong(playerY)) / 16) + 2 >= mapHeight) {
                            bodyRow = mapHeight - 1 - 2;
                        }
                        int free = 1;
                        // A moving tall block whose leading edge is inside the player's 26 px
                        // width pushes the player to its edge.
                        for (int e = blockX.length - 1; e >= 0; e--) { //pushed by moving blocks
                            if (blockType[e] == 1 && blockVX[e] != 0) {
                                if (blockVX[e] > 0) {
                                    if (blockX[e] + 32 > playerX && blockX[e] + 32 < playerX + 26 && bodyY >= blockY[e]
                                            && bodyY < blockY[e] + 32) {
                                        if (crushed) {
                                            stunTime = System.currentTimeMillis();
                                        } else {
                                            playerX = blockX[e] + 32;
                                            blockContact = true;
                                        }
                                    }
                                } else if (blockX[e] < playerX + 26 && blockX[e] > playerX && bodyY >= blockY[e]
                                        && bodyY < blockY[e] + 32) {
                                    if (crushed) {
                                        stunTime = System.currentTimeMillis();
                                    } else {
                                        playerX = blockX[e] - 26;
                                        blockContact = true;
                                    }
                                }
                            }
                        }
                        // Sideways collision uses the body from x + 5 to x + 21, or 3 to 29 while
                        // swimming, inside the sprite.
                        int leftPad;
                        int rightPad;
                        if (state == 6) {
                            leftPad = 3;
                            rightPad = 29;
                        } else {
                            rightPad = 21;
                            leftPad = 5;
                        }
                        int edgeX;
                        // The edge checked is the one the player moves toward; without movement it
                        // follows facing.
                        if (playerX > prevX) {
                            edgeX = playerX + rightPad;
                        } else if (playerX >= prevX && facing == 0) {
                            edgeX = playerX + rightPad;
                        } else {
                            edgeX = playerX + leftPad;
                        }
                        int edgeCol = edgeX / 16;
                        if (!onSlope) { //wall collision
                            if (playerX < 0) {
                                free = 0;
                                knockback = 0;
                                playerX = 0;
                            } else if (playerX + 26 < pixelWidth) {
                                // Two rows are checked, or three when the body reaches into a
                                // third. For a top at 37, 37 % 16 = 5 and 14 - 11 = 3 > 0, so rows
                                // 2, 3 and 4 are checked.
                                int rows = 2;
                                if (14 - (16 - bodyY % 16) > 0) {
                                    rows++;
                                }
                                if (state == 6) {
                                    bodyRow++;
                                    rows--;
                                }
                                int remaining = rows;
                                while (remaining > 0) {
                                    byte tile;
                                    // Codes 1 to 3 are walls; slopes 4 to 6 let the player pass
                                    // sideways.
                                    if ((tile = tileAt(bodyRow * mapWidth + edgeCol)) > 0 && tile < 4) {
                                        // A wall while a tall block pushes and no platform carries
                                        // the player crushes the player.
                                        if (!blockContact || platformIndex != -1) {
                                            free = 0;
                                            knockback = 0;
                                            if (playerX > prevX) {
                                                // Moving right puts the body's right edge on the
                                                // wall cell's left edge; moving left, the left edge
                                                // on the cell's right edge.
                                                playerX = (edgeCol << 4) - rightPad;
                                                break;
                                            }
                                            if (playerX < prevX) {
                                                playerX = (edgeCol + 1 << 4) - leftPad;
                                                break;
                                            }
                                            if (facing == 0) {
                                                playerX = (edgeCol << 4) - rightPad;
                                                break;
                                            }
                                            playerX = (edgeCol + 1 << 4) - leftPad;
                                            break;
                                        }
                                        if (!crushed) {
                                            killPlayer();
                                            crushed = true;
                                        }
                                    }
                                    remaining--;
                                    bodyRow++;
                                }
                            } else {
                                free = 0;
                                knockback = 0;
                                playerX = pixelWidth - 26;
                            }
                        }
                        if (free != 0) {
                            // In water the checked band is 14 to 23 px below the top, otherwise 3
                            // to 30 px.
                            bodyY += 15;
                            if (free != 0) {
                                int reachBottom;
                                int reachTop;
                                if (state == 6) {
                                    reachBottom = 19;
                                    reachTop = 10;
                                    bodyY = bodyY - 30 + 19;
                                } else {
                                    bodyY -= 15;
                                    reachBottom = 30;
                                    reachTop = 3;
                                }
                                // Side contact with a tall block puts the player back beside it.
                                // While crushed is set, only the stun timer is refreshed.
                                for (int e = blockX.length - 1; e >= 0; e--) { //side collision with blocks
                                    // The block being ridden is skipped; only contact at the
                                    // leading edge counts.
                                    if (blockType[e] != 0 && platformIndex != e && edgeX >= blockX[e] && edgeX <= blockX[e] + 32
                                            && bodyY + reachBottom >= blockY[e] && bodyY + reachTop < blockY[e] + 32) {
                                        if (state == 6) {
                                            // Only when the player's middle is outside the block
                                            // does it count as side contact, so a player
                                            // overlapping mostly from above is left to the landing
                                            // code.
                                            if (playerX + 16 <= blockX[e] || playerX + 16 >= blockX[e] + 32) {
                                                if (!crushed) {
                                                    knockback = 0;
                                                    if (playerX > prevX) {
                                                        playerX = blockX[e] - rightPad;
                                                        break;
                                                    }
                                                    if (playerX < prevX) {
                                                        playerX = blockX[e] + 32 - leftPad;
                                                        break;
                                                    }
                                                    if (facing == 0) {
                                                        playerX = blockX[e] - rightPad;
                                                        break;
                                                    }
                                                    playerX = blockX[e] + 32 - leftPad;
                                                    break;
                                                }
                                                stunTime = System.currentTimeMillis();
                                            }
                                        } else if (playerX + 13 <= blockX[e] || playerX + 13 >= blockX[e] + 32) {
                                            if (!crushed) {
                                                knockback = 0;
                                                if (playerX > prevX) {
                                                    playerX = blockX[e] - 21;
                                                    break;
                                                }
                                                if (playerX < prevX) {
                                                    playerX = blockX[e] + 32 - 5;
                                                    break;
                                                }
                                                if (facing == 0) {
                                                    playerX = blockX[e] - 21;
                                                    break;
                                                }
                                                playerX = blockX[e] + 32 - 5;
                                                break;
                                            }
                                            stunTime = System.currentTimeMillis();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // A tall block moving down with its bottom edge between the player's top and feet,
                // over the player's centre, crushes a standing player.
                if (velocityY == 0) { //crushed by a descending block
                    int feetY = shiftLong(playerY);
                    for (int e = blockX.length - 1; e >= 0; e--) {
                        if (blockType[e] != 0 && playerX + 13 < blockX[e] + 32 && blockX[e] < playerX + 13 && blockY[e] + 32 > feetY
                                && blockY[e] + 32 < feetY + 30 && blockVY[e] > 0 && !crushed) {
                            crushed = true;
                            killPlayer();
                        }
                    }
                }
                // Items are visited from the end so that removeItem, which moves the last item
                // into the freed slot, works with a single revisit.
                int footY = shiftLong(playerY) + 30;
                for (int it = itemCount - 1; it >= 0; it--) { //update items
                    byte type;
                    switch (type = itemType[it]) {
                        case 4:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            // State 0 items of these types are not flying; they fall into the
                            // falling-item code below.
                            if (itemState[it] > 0) { //flying shot
                                int shotX = itemX[it] += itemVelocity[it];
                                int shotY = itemY[it];
                                byte front;
                                if (itemVelocity[it] > 0) {
                                    front = itemWidths[type];
                                } else {
                                    front = 0;
                                }
                                // Hitting a cell of code 1 with the front edge leaves a spark and
                                // moves the shot to x -240, so the range check below removes it.
                                if (shotX + itemWidths[type] >= 0 && shotX + itemWidths[type] < pixelWidth
                                        && tileAt((shotY + itemHeights[type] / 2) / 16 * mapWidth + (shotX + front) / 16) == 1) {
                                    spawnItem((byte) 21, (byte) 0, shotX + front / 2, shotY + itemHeights[type] / 2, -1);
                                    shotX = -240;
                                }
                                // Shots more than 120 px from the player are removed.
                                if (shotX <= playerX + 120 && shotX >= playerX - 120) {
                                    // Player shots hit a living enemy whose box, shrunk by 5 px on
                                    // each side, overlaps the shot. Type 12 does 2 damage, type 14
                                    // does 3 and type 4 does 1.
                                    if (itemState[it] == 1 && (type == 4 || type == 12 || type == 14)) { //player shot
                                        int hit = 0;
                                        for (int b = bossX.length - 1; b >= 0; b--) {
                                            if (bossHealth[b] > 0) {
                                                byte bossKind = bossType[b];
                                                if (shotX <= bossX[b] + spriteWidths[bossKind] - 5 && shotX + 16 >= bossX[b] + 5
                                                        && shotY <= bossY[b] + spriteHeights[bossKind] && shotY + 16 >= bossY[b]) {
                                                    int damage;
                                                    if (type == 12) {
                                                        damage = 2;
                                                    } else if (type == 14) {
                                                        damage = 3;
                                                    } else {
                                                        damage = 1;
                                                    }
                                                    damageSprite(b, bossKind, damage);
                                                    spawnItem((byte) 21, (byte) 0, shotX + front / 2, shotY + itemHeights[type] / 2, -1);
                                                    b = -1;
                                                    hit = 1;
                                                    // The last item now sits in this slot, so it++ makes
                                                    // the loop's it-- visit it again; nothing moves if
                                                    // the removed item was the last.
                                                    removeItem(it);
                                                    if (it != itemCount) {
                                                        it++;
                                                    }
                                                }
                                            }
                                        }
                                        if (hit != 0) {
                                            continue;
                                        }
                                    }
                                    break;
                                }
                                removeItem(it);
                                if (it != itemCount) {
                                    it++;
                                }
                                continue;
                            }
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                            // Dropped items start with a negative speed, for example -25000, which
                            // rises 7 px in the first tick. Gravity adds 2948 per tick until the
                            // bottom lands on a code 1 cell.
                            if (itemVelocity[it] != 0) { //falling
                                itemVelocity[it] += frictionStep;
                                itemY[it] += shiftLong(itemVelocity[it]);
                                int dropRow = (itemY[it] + itemHeights[type]) / 16;
                                int centerCol = (itemX[it] + (itemWidths[type] >> 1)) / 16;
                                if (itemVelocity[it] > 0 && tileAt(dropRow * mapWidth + centerCol) == 1) {
                                    itemVelocity[it] = 0;
                                    itemY[it] = (dropRow << 4) - itemHeights[type];
                                }
                            }
                            break;
                        // Moves like a rising lift: when the player is near and below, it climbs 3
                        // px per tick to itemVelocity, then sinks 2 px per tick back to itemTime.
                        case 8: {
                            byte width;
                            byte height;
                            if (type == 10) {
                                width = 32;
                                height = 32;
                            } else {
                                width = platformWidth;
                                height = platformHeight;
                            }
                            if (Math.abs(playerX + 13 - itemX[it] - width / 2) < 20 && footY > itemVelocity[it]
                                    && footY - 30 <= itemTime[it] + height) {
                                if (itemState[it] == 0) {
                                    itemState[it] = 1;
                                }
                            } else if (itemState[it] == 2) {
                                itemState[it] = 3;
                            }
                            if (itemState[it] == 1) {
                                itemY[it] -= 3;
                                if (itemY[it] <= itemVelocity[it]) {
                                    itemState[it] = 2;
                                    itemY[it] = itemVelocity[it];
                                }
                                break;
                            }
                            if (itemState[it] == 3) {
                                itemY[it] += 2;
                                if (itemY[it] >= itemTime[it]) {
                                    itemState[it] = 0;
                                    itemY[it] = (int) itemTime[it];
                                }
                            }
                            break;
                        }
                        // Mirrors case 8: goes down 3 px per tick to itemVelocity and returns 2 px
                        // per tick to itemTime.
                        case 9: {
                            byte width;
                            byte height;
                            if (type == 18) {
                                width = 32;
                                height = 32;
                            } else {
                                width = platformWidth;
                                height = platformHeight;
                            }
                            if (Math.abs(playerX + 13 - itemX[it] - width / 2) < 20 && footY <= itemVelocity[it] + height
                                    && footY - 30 > itemTime[it]) {
                                if (itemState[it] == 0) {
                                    itemState[it] = 1;
                                }
                            } else if (itemState[it] == 2) {
                                itemState[it] = 3;
                            }
                            if (itemState[it] == 1) {
                                itemY[it] += 3;
                                if (itemY[it] > itemVelocity[it]) {
                                    itemState[it] = 2;
                                    itemY[it] = itemVelocity[it];
                                }
                                break;
                            }
                            if (itemState[it] == 3) {
                                itemY[it] -= 2;
                                if (itemY[it] <= itemTime[it]) {
                                    itemState[it] = 0;
                                    itemY[it] = (int) itemTime[it];
                                }
                            }
                            break;
                        }
                        // Splashes, type 20 and sparks are effects only, with no touch check.
                        case 11:
                        case 20:
                        case 21:
                            continue;
                        case 22:
                            // Slides right 1 px per tick and jumps back to itemTime after reaching
                            // itemVelocity.
                            if (itemX[it] >= itemVelocity[it]) {
                                itemX[it] = (int) itemTime[it];
                                break;
                            }
                            itemX[it]++;
                            break;
                        // Patrols 1 px per tick between itemTime and itemVelocity; the sign of
                        // itemState is the direction.
                        case 60:
                            if (itemState[it] > 0) {
                                itemX[it]++;
                            } else {
                                itemX[it]--;
                            }
                            if (itemX[it] > itemVelocity[it]) {
                                itemState[it] = (byte) -itemState[it];
                                break;
                            }
                            if (itemX[it] < itemTime[it]) {
                                itemState[it] = (byte) -itemState[it];
                            }
                            break;
                        default:
                            break;
                    }
                    if (state < 14) { //player touches item
                        int x = itemX[it];
                        int y = itemY[it];
                        // Touch box: the player's body from x + 5 to x + 21, and from the feet up
                        // 30 px.
                        if (x <= playerX + 21 && playerX + 5 <= x + itemWidths[type] && y <= footY && footY - 30 <= y + itemHeights[type]) {
                            int remove = 1;
                            switch (itemType[it]) {
                                case 0:
                                    pickupTime = System.currentTimeMillis();
                                    lastPickup = itemType[it];
                                    keyCount++;
                                    break;
                                case 1:
                                    pickupTime = System.currentTimeMillis();
                                    lastPickup = itemType[it];
                                    coinCount++;
                                    break;
                                case 2:
                                    pickupTime = System.currentTimeMillis();
                                    lastPickup = itemType[it];
                                    // Health grows by 20, capped at 100.
                                    health += 20;
                                    if (health > 100) {
                                        health = 100;
                                    }
                                    break;
                                case 3:
                                    // On the last map this item ends the level through the exit
                                    // dialog instead of adding a life, and the tick ends there.
                                    if (currentLevel == mapCount - 1) {
                                        openDialog((byte) 22, (byte) 22, (byte) 24);
                                        queueSound((byte) 1, (byte) 1);
                                        return;
                                    }
                                    pickupTime = System.currentTimeMillis();
                                    lastPickup = itemType[it];
                                    lives++;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                    pickupTime = System.currentTimeMillis();
                                    lastPickup = itemType[it];
                                    // State 0 is a refill adding five shots for that weapon and
                                    // state 2 an enemy shot that hurts; the item is removed in
                                    // every case.
                                    if (itemState[it] == 0) {
                                        ammo[itemType[it] - 4] += 5;
                                        break;
                                    }
                                    if (itemState[it] == 2) {
                                        damagePlayer(10, itemVelocity[it] / 2);
                                    }
                                    break;
                                case 7:
                                    // The dialog returns to the current screen when closed.
                                    openDialog((byte) (34 + itemState[it]), screen, screen);
                                    break;
                                case 8:
                                case 9:
                                case 22:
                                case 23:
                                case 60:
                                    // Hazards hurt by 10 with a push of 2 and stay in place; the
                                    // stun that follows keeps them from hurting again at once.
                                    damagePlayer(10, 2);
                                    remove = 0;
                                    break;
                                case 10:
                                case 18:
                                    // Standing on these items puts the feet on their top.
                                    if (playerX + 13 >= x && playerX + 13 <= x + 32 && footY >= y && footY < y + 32) {
                                        playerY = scaleValue(1, y - 30, 0);
                                    }
                                    remove = 0;
                                    break;
                                case 12:
                                    remove = 0;
                                    break;
                                case 13:
                                case 15:
                                case 16:
                                    // Enemy shots hurt by 10, pushing half their speed; a speed of
                                    // 4 gives push 2, which becomes knockback (2 >> 1) * 2948 * 7
                                    // = 20636, about 5 px.
                                    damagePlayer(10, itemVelocity[it] / 2);
                                    break;
                                default:
                                    break;
                            }
                            if (remove != 0) {
                                removeItem(it);
                                if (it != itemCount) {
                                    it++;
                                }
                            }
                        }
                    }
                }
                int playerTop;
                int playerMid = playerTop = shiftLong(playerY);
                playerMid += 15;
                // Enemies are updated after items; dead ones, with frame -12, are skipped.
                for (int b = bossX.length - 1; b >= 0; b--) { //update enemies
                    if (bossTime[b] >= 0L || System.currentTimeMillis() + bossTime[b] >= 500L) {
                        byte type = bossType[b];
                        if (bossFrame[b] >= -10) {
                            byte width = spriteWidths[type];
                            byte height = spriteHeights[type];
                            switch (type) {
                                case 0:
                                case 1:
                                case 3: {
                                    // Walkers move by their velocity, which updateSprite sets from
                                    // marker cells and reverses at walls. Touching their centre
                                    // costs 20 health with a push in their direction.
                                    int x = bossX[b] += bossVX[b];
                                    int y = bossY[b] += bossVY[b];
                                    updateSprite(b, x, y);
                                    int centerX = x + (spriteWidths[type] >> 1);
                                    int centerY = y + (spriteHeights[type] >> 1);
                                    int top = shiftLong(playerY);
                                    if (centerX > playerX && centerX < playerX + 26 && centerY > top && centerY < top + 30) {
                                        damagePlayer(20, bossVX[b]);
                                    }
                                    break;
                                }
                                case 2: { //spike on a thread
                                    // The spike drops when the player's centre is within 20 px
                                    // horizontally and the player is below it. It falls 3 px per
                                    // tick to bossVY and rises back 2 px per tick, using bossTime
                                    // as the state.
                                    if (Math.abs(playerX + 13 - bossX[b] - width / 2) < 20 && playerTop <= bossVY[b] + height
                                            && playerTop - 30 > bossVX[b]) {
                                        if (bossTime[b] == 0L) {
                                            bossTime[b] = 1L;
                                        }
                                    } else if (bossTime[b] == 2L) {
                                        bossTime[b] = 3L;
                                    }
                                    if (bossTime[b] == 1L) {
                                        bossY[b] += 3;
                                        if (bossY[b] > bossVY[b]) {
                                            bossTime[b] = 2L;
                                            bossY[b] = bossVY[b];
                                        }
                                    } else if (bossTime[b] == 3L) {
                                        bossY[b] -= 2;
                                        if (bossY[b] <= bossVX[b]) {
                                            bossTime[b] = 0L;
                                            bossY[b] = bossVX[b];
                                        }
                                    }
                                    int x = bossX[b];
                                    int y = bossY[b];
                                    int centerX = x + (spriteWidths[type] >> 1);
                                    int centerY = y + (spriteHeights[type] >> 1);
                                    int top = shiftLong(playerY);
                                    if (centerX > playerX && centerX < playerX + 26 && centerY > top && centerY < top + 30) {
                                        damagePlayer(20, 0);
                                    }
                                    break;
                                }
                                case 4:
                                case 5:
                                case 6:
                                case 7: { //shooters turn to the player at medium range
                                    // A shooter turns and starts its shot sequence when the player
                                    // is 40 to 70 px away horizontally, near in height, not
                                    // stunned, and its last shot was over 2.5 s ago.
                                    int dx = bossX[b] + (width >> 1) - (playerX + 13);
                                    if (Math.abs(bossY[b] + (spriteHeights[type] >> 1) - playerMid) < 3 * spriteHeights[type]
                                            && Math.abs(dx) < 70 && Math.abs(dx) > 40 && canMove
                                            && System.currentTimeMillis() - bossTime[b] > 2500L && bossFrame[b] < 4) {
                                        if (dx < 0) {
                                            bossVX[b] = 1;
                                        } else {
                                            bossVX[b] = -1;
                                        }
                                        bossFrame[b] = 4;
                                        bossTime[b] = System.currentTimeMillis();
                                        break;
                                    }
                                    // Between shots, frames 0 to 3, the shooter walks; during the
                                    // shot sequence it stands still.
                                    if (bossFrame[b] < 4) {
                                        updateSprite(b, bossX[b] += bossVX[b], bossY[b] += bossVY[b]);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Holding DOWN, KEY_NUM9 or KEY_NUM7 for over 0.5 s while standing shifts the
                // camera by 8 px per tick, up to 32 px. The player position is offset only for the
                // scroll call and restored at once.
                if (state != 14) { //camera, holding a direction looks ahead
                    if (keyHeld && pendingKey == DOWN && System.currentTimeMillis() - keyTime > 500L && velocityY == 0) {
                        int keepY = playerY;
                        int dy = shiftLong(playerY) - prevY;
                        if (lookAheadY < 32) {
                            lookAheadY += 8;
                            playerY += scaleValue(1, lookAheadY, 0);
                            scrollView(playerX - prevX, dy + 8);
                        } else {
                            playerY += scaleValue(1, lookAheadY, 0);
                            scrollView(playerX - prevX, dy);
                        }
                        playerY = keepY;
                        return;
                    }
                    if (keyHeld && pendingKey == KEY_NUM9 && System.currentTimeMillis() - keyTime > 500L && velocityY == 0) {
                        int keepX = playerX;
                        int dx = playerX - prevX;
                        if (lookAheadX < 32) {
                            lookAheadX += 8;
                            playerX += lookAheadX;
                            scrollView(dx + 8, shiftLong(playerY) - prevY);
                        } else {
                            playerX += lookAheadX;
                            scrollView(dx, shiftLong(playerY) - prevY);
                        }
                        playerX = keepX;
                        return;
                    }
                    if (keyHeld && pendingKey == KEY_NUM7 && System.currentTimeMillis() - keyTime > 500L && velocityY == 0) {
                        int keepX = playerX;
                        int dx = playerX - prevX;
                        if (lookAheadX > -32) {
                            lookAheadX -= 8;
                            playerX += lookAheadX;
                            scrollView(dx - 8, shiftLong(playerY) - prevY);
                        } else {
                            playerX += lookAheadX;
                            scrollView(dx, shiftLong(playerY) - prevY);
                        }
                        playerX = keepX;
                        return;
                    }
                    // Without look-ahead the camera simply follows the player's movement this
                    // tick.
                    if (lookAheadY == 0 && lookAheadX == 0) {
                        scrollView(playerX - prevX, shiftLong(playerY) - prevY);
                        return;
                    }
                    int dx = playerX - prevX;
                    int dy = shiftLong(playerY) - prevY;
                    // After a look key is released, the offsets ease back 8 px per tick,
                    // subtracted from this tick's scroll.
                    if (lookAheadY != 0) {
                        dy -= 8;
                        lookAheadY -= 8;
                    }
                    if (lookAheadX > 0) {
                        dx -= 8;
                        lookAheadX -= 8;
                    }
                    if (lookAheadX < 0) {
                        dx += 8;
                        lookAheadX += 8;
                    }
                    int keepY = playerY;
                    int keepX = playerX;
                    playerY += scaleValue(1, lookAheadY, 0);
                    playerX += lookAheadX;
                    scrollView(dx, dy);
                    playerY = keepY;
                    playerX = keepX;
                }
                return;
            }
        }
    }

    /**
     * Starts a jump from the ground or adds lift while the key stays held. Each held tick adds
     * -9500 while velocityY is between -28500 and 0 and slowing is clear; once it is faster than
     * -28500 or falling, slowing is set and the boosting stops until landing.
     */
    private void jump() {
        if (state != 1) {
            // -9200 is about 2.25 px per tick upward; gravity takes 2948 off each tick.
            velocityY = -9200;
            // Leaving the ground ends riding a block.
            platformIndex = -1;
            frameBase = 7;
            frame = 7;
            playerSprite.setFrame(frame);
            frameTarget = 7;
            state = 1;
            return;
        }
        if (velocityY > -28500 && velocityY <= 0 && !slowing) {
            velocityY -= 9500;
            return;
        }
        slowing = true;
    }

    /**
     * Reads the cell at the enemy's bottom row on its leading side: the right edge when moving
     * right, otherwise 1 px inside the left edge. A wall, code 1, reverses x, and markers 8 to 11
     * set a new direction at 2 px per tick.
     */
    private void updateSprite(int index, int x, int y) {
        int col;
        if (bossVX[index] > 0) {
            col = (x - 1 + spriteWidths[bossType[index]]) / 16;
        } else {
            col = (x + 1) / 16;
        }
        switch (tileAt((y + spriteHeights[bossType[index]] - 1) / 16 * mapWidth + col)) {
            case 1:
                bossVX[index] = -bossVX[index];
                break;
            case 8:
                bossVX[index] = 0;
                bossVY[index] = -2;
                return;
            case 9:
                bossVX[index] = 0;
                bossVY[index] = 2;
                return;
            case 10:
                bossVX[index] = -2;
                bossVY[index] = 0;
                return;
            case 11:
                bossVX[index] = 2;
                bossVY[index] = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Hurts the player unless already dead, stunned or dying. The push sets knockback, a non-fatal
     * hit stuns for 2 s, and a fatal one calls killPlayer. Level index 2 doubles all damage.
     */
    private void damagePlayer(int damage, int push) {
        if (health > 0 && !stunned && state < 14) {
            int keepFacing = facing;
            // For example push 4 gives (4 >> 1) * 2948 * 7 = 41272, about 10 px in the first tick.
            knockback = (push >> 1) * frictionStep * 7;
            if (currentLevel == 2) {
                damage <<= 1;
            }
            damageFlash = (byte) damage;
            health -= damage;
            damageTime = System.currentTimeMillis();
            // On land, in frame 0, the player turns to face the push's source and shows the
            // standing frame.
            if (state != 6 && frame == 0) {
                if (knockback <= 0) {
                    facing = 10;
                } else {
                    facing = 0;
                }
                frameBase = 0;
                frame = 0;
                playerSprite.setFrame(frame);
                frameTarget = 0;
            }
            if (health <= 0) {
                // A killing hit keeps the old facing for the death animation.
                facing = keepFacing;
                health = 0;
            } else {
                canMove = false;
                stunned = true;
                stunTime = System.currentTimeMillis();
            }
            if (health <= 0) {
                killPlayer();
            }
            return;
        }
    }

    /**
     * Starts a death once. Lives drop here, screen 2 keeps the world running without input, and
     * the dying or drowning animation is timed from stunTime; the respawn happens after it.
     */
    private void killPlayer() {
        if (state >= 14) {
            return;
        }
        animStep = 0;
        lives--;
        screen = 2;
        // In water the drowning state 15 uses swimming frame 3; on land state 14 plays dying
        // frames 0 and 1.
        if (state == 6) {
            state = 15;
            frameBase = 3;
            frame = 3;
            frameTarget = 3;
        } else {
            state = 14;
            frameBase = 0;
            frame = 0;
            frameTarget = 1;
        }
        stepCount = 0;
        keyHeld = false;
        stunTime = System.currentTimeMillis();
    }

    /**
     * Takes damage off an enemy. At 0 or below it starts the death sequence, or removes the enemy
     * at once with a spark when it has no death frames, and drops its item.
     */
    private void damageSprite(int index, int type, int damage) {
        if (bossHealth[index] <= 0) {
            return;
        }
        bossHealth[index] -= damage;
        if (bossHealth[index] <= 0) {
            int x = bossX[index];
            int y = bossY[index];
            if (spriteEndFrame[type] == 100) {
                bossFrame[index] = -12;
                spawnItem((byte) 21, (byte) 0, bossX[index] + spriteWidths[type] / 2, y + spriteHeights[type] / 2, -1);
            } else {
                bossFrame[index] = spriteEndFrame[type];
            }
            bossTime[index] = System.currentTimeMillis();
            // The drop appears at the sprite's middle moving up, and is cleared so it spawns only
            // once. spawnItem loses it when the item arrays are full.
            if (bossDrop[index] >= 0) { //drop item
                spawnItem(bossDrop[index], (byte) 0, x + (spriteWidths[type] >> 1) - (itemWidths[bossDrop[index]] >> 1),
                        y + (spriteHeights[type] >> 1), -25000);
                bossDrop[index] = -1;
            }
        }
    }

    /**
     * Swaps the 2x2 block at index with tileCache[0..3] and saves the old cells, mirror bit
     * included, into tileCache[8..11] for drawSavedTiles.
     */
    private void swapTiles(int index, int unusedDirection) {
        // Offsets to the four cells of a 2x2 square: the cell, its right neighbour, and the two
        // below.
        byte[] offsets = {0, 1, mapWidth, (byte) (mapWidth + 1)};
        for (int i = 0; i < 4; i++) {
            tileCache[i + 8] = tileMap[index + offsets[i]];
            // The high bit marks a cell whose flag was negative, so drawSavedTiles draws the same
            // image later.
            if (tileFlags[index + offsets[i]] < 0) {
                tileCache[i + 8] |= 0x80;
            }
            // Replacement cells get type 0, so they have no collision, and their flag sign chooses
            // the image side.
            if (tileCache[i] >= 0) {
                tileMap[index + offsets[i]] = tileCache[i];
                tileFlags[index + offsets[i]] = 0;
            } else {
                tileMap[index + offsets[i]] = (byte) (tileCache[i] & 0x7f);
                tileFlags[index + offsets[i]] = -128;
            }
        }
        System.gc();
        // The whole scene buffer is rebuilt, since the changed cells may be anywhere in view.
        redrawView();
    }

    /**
     * Draws the four cells saved by swapTiles as a 2x2 square at x, y, picking each image by the
     * high bit as the grid does.
     */
    private void drawSavedTiles(Graphics g, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int tileX = x + (i % 2 << 4);
            int tileY = y + (i / 2 << 4);
            if (tileCache[i + 8] >= 0) {
                g.drawImage(tileImages[tileCache[i + 8]], tileX, tileY, 0);
            } else {
                g.drawImage(tileImages[tileCount - 1 - (tileCache[i + 8] & 0x7f)], tileX, tileY, 0);
            }
        }
    }

    /**
     * O(1) removal: the last item is moved into the freed slot, so the order changes. Callers
     * iterating downward must revisit the index.
     */
    private void removeItem(int index) {
        itemCount--; //move the last item into the freed slot
        itemType[index] = itemType[itemCount];
        itemX[index] = itemX[itemCount];
        itemY[index] = itemY[itemCount];
        itemVelocity[index] = itemVelocity[itemCount];
        itemState[index] = itemState[itemCount];
        itemTime[index] = itemTime[itemCount];
    }

    /**
     * Appends an item with the given type, state, position and velocity, with itemTime set to now.
     * When the arrays are full the item is dropped.
     */
    private void spawnItem(byte type, byte itemStateValue, int x, int y, int velocity) {
        if (itemCount == itemType.length) {
            return;
        }
        itemType[itemCount] = type;
        itemX[itemCount] = x;
        itemY[itemCount] = y;
        itemVelocity[itemCount] = velocity;
        itemState[itemCount] = itemStateValue;
        itemTime[itemCount] = System.currentTimeMillis();
        itemCount++;
    }

    // two digit number stored in the tile flags of the row above
    private int numberAbove(int index) {
        // Digits come from the flag codes of the cell above and the cell right of it, each minus
        // 30: codes 31 and 35 give 15.
        int above = index - mapWidth;
        return (tileAt(above) - 30) * 10 + tileAt(above + 1) - 30;
    }

    /**
     * Masks off the high bit, which only chooses the image, leaving the type code 0 to 127.
     */
    private byte tileAt(int index) {
        return (byte) (tileFlags[index] & 0x7f);
    }

    /**
     * Linear search of the tileset's sprite list; 100 means the type has no sprite in this
     * tileset.
     */
    private static byte indexOfSprite(int type, int tileset) {
        byte pos;
        for (pos = 0; pos < spriteIds[tileset].length && spriteIds[tileset][pos] != type; pos++) {
        }
        if (pos == spriteIds[tileset].length) {
            return 100;
        }
        return pos;
    }

    /**
     * Drops all level arrays and images before another map loads. playerSprite becomes null, which
     * makes paint skip level drawing until load step 6.
     */
    private void clearLevel() { //cleanup before change map
        tileMap = null;
        tileFlags = null;
        blockX = null;
        blockY = null;
        blockVX = null;
        blockVY = null;
        blockStopped = null;
        blockType = null;
        liftState = null;
        floorX = null;
        floorY = null;
        floorShake = null;
        floorTime = null;
        doorSlots = null;
        warpSlots = null;
        itemType = null;
        itemState = null;
        itemX = null;
        itemY = null;
        itemVelocity = null;
        itemTime = null;
        bossType = null;
        bossSprite = null;
        bossHealth = null;
        bossDrop = null;
        bossX = null;
        bossY = null;
        bossVX = null;
        bossVY = null;
        bossTime = null;
        bossFrame = null;
        chestY = null;
        chestX = null;
        chestOpened = null;
        System.gc();
        torchX = null;
        torchY = null;
        sceneGraphics = null;
        sceneBuffer = null;
        torchImage2 = null;
        torchImage1 = null;
        animTileImage = null;
        playerSprite = null;
        player2Sprite = null;
        player3Sprite = null;
        if (spriteList != null) {
            for (int i = 0; i < spriteList.length; i++) {
                spriteList[i] = null;
            }
            spriteList = null;
        }
        System.gc();
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        blockImage = null;
        explosionImage = null;
        tallBlockImage = null;
        System.gc();
    }

    /**
     * Records the pressed key for paint or updateGame to act on, and runs a few actions at once:
     * pause, weapon change, using doors and chests, and dialog paging.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (screen) {
            // On game over any key returns to the title menu and plays track 0.
            case 11:
                inMenuOverlay = false;
                showScreen((byte) 115);
                menuIndex = 0;
                clearLevel();
                queueSound((byte) 0, (byte) 1);
                return;
            case 25:
                openDialog((byte) 18, screen, screen);
                return;
            case 26:
                screen = 22;
                returnScreen = 24;
                return;
            default:
                // Only one key is tracked at a time; presses while another is held are ignored.
                if (keyHeld) {
                    return;
                }
                pendingKey = 0;
                keyTime = System.currentTimeMillis();
                if (keyCode == -7 || keyCode == -6) { //soft keys
                    if (screen == 1) {
                        // The right soft key in play opens the pause menu as an overlay over the
                        // frozen game.
                        if (keyCode == -7) { //pause menu
                            returnScreen = screen;
                            inMenuOverlay = true;
                            showScreen((byte) 105);
                            return;
                        }
                    } else if (screen != 28) {
                        if (keyCode == -7) {
                            pendingKey = -7;
                        } else if (keyCode == -6) {
                            pendingKey = -6;
                        } else {
                            pendingKey = keyCode;
                        }
                        keyHeld = true;
                        return;
                    }
                }
                if (screen != 1 && screen < 101) {
                    // A dialog handles keys here. -7 closes it; other keys turn pages until the
                    // last, where dialog 22 closes on any key and the others wait for -7.
                    if (screen == 28) {
                        if (keyCode == -7) {
                            animStep = 0;
                            screen = returnScreen;
                            returnScreen = dialogReturnScreen;
                            dialogLineStarts = null;
                            System.gc();
                        }
                        // savedX holds the page result of showDialogText: the next page number, or
                        // 0 on the last page.
                        if (animStep >= savedX) {
                            if (dialogId != 22) {
                                if (keyCode != -7) {
                                    return;
                                }
                            } else if (keyCode != -7) { //-7 has closed it above
                                animStep = 0;
                                screen = returnScreen;
                                returnScreen = dialogReturnScreen;
                                dialogLineStarts = null;
                                System.gc();
                            }
                        } else {
                            animStep++;
                        }
                        // A zero size makes the next paint measure the new page.
                        dialogH = 0;
                        dialogW = 0;
                        needRedraw = true;
                        keyHeld = false;
                    }
                } else {
                    keyHeld = true;
                    pendingKey = keyCode;
                    switch (keyCode) {
                        case -7:
                            pendingKey = -7;
                            keyHeld = true;
                            return;
                        // The left soft key cycles weapons 4, 5, 6 and back to 4.
                        case -6: //next weapon
                            if (weapon == 6) {
                                weapon = 4;
                            } else {
                                weapon++;
                            }
                            pendingKey = -6;
                            keyHeld = false;
                            return;
                        case KEY_STAR: //use door or chest
                            if (screen < 101) {
                                // Doors and chests are used only while standing. The search covers
                                // the feet row and the row above, in the cells left of and at the
                                // player's centre.
                                if (velocityY == 0) {
                                    int col = (playerX + 13) / 16;
                                    int row = (shiftLong(playerY) + 15) / 16 + 1;
                                    if (col <= 1) {
                                        col = 2;
                                    }
                                    warpType = -1;
                                    search:
                                    for (int r = row; r >= row - 1; r--) {
                                        int rowStart = r * mapWidth;
                                        for (int c = col - 1; c < col + 1; c++) {
                                            byte tile;
                                            if ((tile = tileAt(rowStart + c)) == 13) { //door
                                                int door = rowStart + c;
                                                // Finds which half of the door pair is this door;
                                                // the other becomes the destination.
                                                int slot = numberAbove(door) << 1;
                                                if (doorSlots[slot] == door) {
                                                    doorTargetY = doorSlots[slot + 1];
                                                    doorTargetX = doorSlots[slot];
                                                } else {
                                                    doorTargetY = doorSlots[slot];
                                                    doorTargetX = doorSlots[slot + 1];
                                                }
                                                // A lock marker to the right costs one coin; without
                                                // one, dialog 18 explains. The lock markers of both
                                                // doors are cleared, so the pair stays open.
                                                if (tileAt(door + 1) == 25) { //locked door
                                                    if (coinCount == 0) {
                                                        openDialog((byte) 18, screen, screen);
                                                        break search;
                                                    }
                                                    coinCount--;
                                                    tileFlags[door + 1] &= 0x80;
                                                    tileFlags[doorTargetY + 1] &= 0x80;
                                                    animStep = 0;
                                                } else {
                                                    animStep = 32;
                                                }
                                                // The last pair is the level exit, marked by
                                                // doorTargetY -1 for the door animation.
                                                if (slot >= doorSlots.length - 2) {
                                                    doorTargetY = -1;
                                                }
                                                velocityY = 0;
                                                knockback = 0;
                                                screen = 13;
                                                break search;
                                            }
                                            // A chest costs one key; without one, dialog 23
                                            // explains.
                                            if (tile == 12) { //chest
                                                if (keyCount == 0) {
                                                    openDialog((byte) 23, screen, screen);
                                                    break search;
                                                }
                                                for (int ch = 0; ch < chestCount; ch++) {
                                                    if (c == chestX[ch] / 16 && r == chestY[ch] / 16) {
                                                        chestOpened[ch] = true;
                                                        break;
                                                    }
                                                }
                                                // The chest cell loses its type so it cannot be used
                                                // again; its number picks the target.
                                                tileFlags[rowStart + c] &= 0x80;
                                                keyCount--;
                                                rowStart += c;
                                                int target = numberAbove(rowStart);
                                                savedX = playerX;
                                                savedY = playerY;
                                                // A block right of the chest sends the camera to
                                                // that block and toggles it; a warp marker, code 23,
                                                // sends it to the warp whose tiles will be swapped.
                                                switch (tileAt(rowStart + 1)) {
                                                    case 7:
                                                        warpIndex = (byte) target;
                                                        targetX = blockX[target] + 16 + 30;
                                                        if (blockType[target] == 0) {
                                                            targetY = scaleValue(1, blockY[target] + 8 - 53, 0);
                                                        } else {
                                                            targetY = scaleValue(1, blockY[target] + 16 - 53, 0);
                                                        }
                                                        warpType = 2;
                                                        break;
                                                    case 23:
                                                        warpType = 1;
                                                        warpIndex = (byte) target;
                                                        targetX = (warpSlots[target] % mapWidth << 4) + 30;
                                                        targetY = scaleValue(1, (warpSlots[target] / mapWidth << 4) - 53, 0);
                                                        tileFlags[rowStart] &= 0x80;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (targetX < 0) {
                                                    targetX = 0;
                                                }
                                                if (targetY < 0) {
                                                    targetY = 0;
                                                }
                                                // Screen 10 starts the camera trip at 1 px per tick.
                                                pauseStart = 0L;
                                                screen = 10;
                                                animStep = 0;
                                                loadStep = 1;
                                                menuIndex = 0;
                                                break search;
                                            }
                                        }
                                    }
                                }
                            }
                            keyHeld = false;
                            return;
                        case KEY_NUM1:
                        case KEY_NUM3:
                            // Diagonal jump keys pressed in the air only stop the jump boost.
                            if (velocityY != 0) {
                                slowing = true;
                                return;
                            }
                            break;
                        case KEY_NUM2:
                            // UP in the air out of water stops the boost; on the ground or in
                            // water it starts a jump or stroke.
                            if (velocityY != 0 && state != 6) {
                                slowing = true;
                                keyHeld = false;
                                return;
                            }
                            pendingKey = UP;
                            keyHeld = true;
                            return;
                        case KEY_NUM4:
                            if (screen < 101) {
                                // Walking keys start walking frames 1 to 6 when standing, and
                                // store them for after a jump or attack.
                                if (state == 0) {
                                    frameBase = 1;
                                    frame = 1;
                                    playerSprite.setFrame(frame);
                                    frameTarget = 6;
                                }
                                nextFrameBase = 1;
                                nextFrameTarget = 6;
                            }
                            pendingKey = LEFT;
                            keyHeld = true;
                            return;
                        case KEY_NUM5:
                            pendingKey = FIRE;
                            keyHeld = true;
                            return;
                        case KEY_NUM6:
                            if (screen < 101) {
                                if (state == 0) {
                                    frameBase = 1;
                                    frame = 1;
                                    playerSprite.setFrame(frame);
                                    frameTarget = 6;
                                }
                                nextFrameBase = 1;
                                nextFrameTarget = 6;
                            }
                            pendingKey = RIGHT;
                            keyHeld = true;
                            return;
                        case KEY_NUM7:
                            // KEY_NUM7 stays in pendingKey for the camera look-ahead; there is
                            // nothing else to do.
                            return;
                        case KEY_NUM8:
                            pendingKey = DOWN;
                            keyHeld = true;
                            return;
                        default:
                            switch (gameAction) {
                                case UP:
                                    if (velocityY != 0 && state != 6) {
                                        slowing = true;
                                        keyHeld = false;
                                        return;
                                    }
                                    pendingKey = UP;
                                    keyHeld = true;
                                    return;
                                case LEFT:
                                    if (screen < 101) {
                                        if (state == 0) {
                                            frameBase = 1;
                                            frame = 1;
                                            playerSprite.setFrame(frame);
                                            frameTarget = 6;
                                        }
                                        nextFrameBase = 1;
                                        nextFrameTarget = 6;
                                    }
                                    pendingKey = LEFT;
                                    keyHeld = true;
                                    return;
                                case RIGHT:
                                    if (screen < 101) {
                                        if (state == 0) {
                                            frameBase = 1;
                                            frame = 1;
                                            playerSprite.setFrame(frame);
                                            frameTarget = 6;
                                        }
                                        nextFrameBase = 1;
                                        nextFrameTarget = 6;
                                    }
                                    pendingKey = RIGHT;
                                    keyHeld = true;
                                    return;
                                case DOWN:
                                    pendingKey = DOWN;
                                    keyHeld = true;
                                    return;
                                case FIRE:
                                    pendingKey = FIRE;
                                    keyHeld = true;
                                    return;
                                case GAME_A:
                                    pendingKey = UP;
                                    keyHeld = true;
                                    return;
                                default:
                                    return;
                            }
                    }
                }
                return;
        }
    }

    /**
     * Releasing a walk key returns to standing when on the ground; releasing a diagonal jump key
     * cuts an upward motion to 0.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
        // Only normal play cares about releases; keyHeld is cleared on every screen.
        if (screen != 1) {
            return;
        }
        switch (pendingKey) {
            case LEFT:
            case RIGHT:
            case KEY_NUM4:
            case KEY_NUM6:
                if (state == 0 || state == 4) {
                    frameBase = 0;
                    frame = 0;
                    playerSprite.setFrame(frame);
                    frameTarget = 0;
                    state = 0;
                }
                nextFrameBase = 0;
                nextFrameTarget = 0;
                break;
            case KEY_NUM1:
            case KEY_NUM3:
                if (velocityY < 0) {
                    velocityY = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // the game thread starts the sound on its next frame
    private void queueSound(byte sound, byte loops) {
        // The pending sound is started by run after the next repaint.
        this.pendingSound = sound;
        this.pendingLoops = loops;
    }

    /**
     * Plays pendingSound as /<n>.mid with pendingLoops. Sounds 0 to 7 need musicOn and higher ones
     * sfxOn. run calls it with true first to stop the current player, then with false to start the
     * new one.
     */
    private void playMusic(boolean stop) {
        byte sound = this.pendingSound;
        byte loops = this.pendingLoops;
        if (stop) {
            stopMusic();
            return;
        }
        if (sound <= 7) {
            if (!musicOn) {
                return;
            }
        } else if (!sfxOn) {
            return;
        }
        if (player != null) {
            stopMusic();
        }
        try {
            // Volume is set to 50 on a scale of 0 to 100 before starting.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + sound + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(50);
            player.start();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stops and frees the current player; null means nothing is playing.
     */
    private void stopMusic() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * /t.txt layout: a skipped first line, the number of texts, a line height, then one text per
     * line.
     */
    private void loadTexts(boolean unusedDefault) {
        try {
            InputStream in;
            readLine(in = getClass().getResourceAsStream("/t.txt")); //first line is skipped
            int count = Integer.parseInt(readLine(in));
            lineHeight = Byte.parseByte(readLine(in));
            // The line height from the file is replaced by 12.
            lineHeight = 12;
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                texts[i] = readLine(in);
            }
            in.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads one line, stopping at LF and dropping CR, and decodes it as UTF-8. An empty line gives
     * "", the end of the stream with nothing read gives null, and an error gives "x".
     */
    private static String readLine(InputStream stream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read()) != -1 && read != 10) {
                if (read != 13) {
                    out.write(read);
                }
            }
            out.close();
            byte[] buffer;
            if ((buffer = out.toByteArray()).length > 0) {
                return decodeUtf(buffer);
            }
            if (read != -1) {
                return "";
            }
            return null;
        } catch (Exception e) {
            return "x";
        }
    }

    // prefixes the length so DataInputStream can decode the bytes as UTF-8
    private static String decodeUtf(byte[] input) {
        // readUTF expects a two-byte big-endian length before the bytes, so it is added here;
        // lengths above 65535 do not fit in it.
        if (input == null) {
            return null;
        }
        try {
            int length;
            byte[] buffer;
            (buffer = new byte[(length = input.length) + 2])[0] = (byte) (length >>> 8);
            buffer[1] = (byte) length;
            System.arraycopy(input, 0, buffer, 2, length);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            return new DataInputStream(byteStream).readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    protected final void showNotify() {
    }

    /**
     * Losing the screen during play opens the pause menu, so the game does not run on unseen.
     */
    protected final void hideNotify() {
        if (screen == 1) {
            returnScreen = screen;
            inMenuOverlay = true;
            showScreen((byte) 105);
            return;
        }
    }

    /**
     * Game loop of about 20 frames per second: update, repaint and wait for it, start or stop
     * queued sounds, then sleep for what is left of 50 ms. When running ends, it frees images and
     * tells the host to exit.
     */
    public final void run() {
        running = true;
        tickCount = 0;
        while (running) {
            long frameStart = System.currentTimeMillis();
            try {
                // Only screens below 20 advance the world; menus, loading and dialogs leave it
                // still.
                if (screen < 20) {
                    updateGame();
                }
            } catch (Exception e) {
            }
            try {
                // serviceRepaints waits until paint has finished, so updateGame and paint never
                // overlap.
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }
            if (pendingSound != -1) {
                // Starting a sound first stops the current one.
                playMusic(true);
                playMusic(false);
                pendingSound = -1;
            }
            if (pendingStop != -1) {
                stopMusic();
                pendingStop = -1;
            }
            long elapsed = System.currentTimeMillis() - frameStart;
            tickCount++;
            if (elapsed < 50 && running) {
                try {
                    Thread.sleep(50 - elapsed);
                } catch (Exception e) {
                }
            }
        }
        gameThread = null;
        ammo = null;
        tileCache = null;
        tileImages = null;
        tileFlags = null;
        tileMap = null;
        borderImage = null;
        if (itemImages != null) {
            for (int i = 0; i < itemImages.length; i++) {
                if (itemImages[i] != null) {
                    itemImages[i] = null;
                }
            }
            itemImages = null;
        }
        if (armImages != null) {
            for (int i = 0; i < armImages.length; i++) {
                if (armImages[i] != null) {
                    armImages[i] = null;
                }
            }
            armImages = null;
        }
        fontImage = null;
        System.gc();
        resetMenu();
        System.gc();
        host.exitGame();
    }

    /**
     * Draws menus, splash screens, the title and the paged dialog 117, and moves between splash
     * screens by time. During fade 116 it draws the screen being faded to.
     */
    private void drawScreen(Graphics g) {
        Font font = Font.getFont(0, 1, 8);
        if (!needRedraw) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        byte shown = screen;
        if (screen == 116) {
            shown = returnScreen;
        } else if (screen == 107) {
            return;
        }
        switch (shown) {
            case 105:
            case 115:
            case 117:
                // The title image is loaded only for full-screen menus; the pause overlay draws
                // over the game.
                if (titleImage == null && !inMenuOverlay) {
                    try {
                        titleImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                }
                if (!inMenuOverlay) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (titleImage != null) {
                    g.drawImage(titleImage, 120, 0, 17);
                }
                if (screen == 115) {
                    if (lineHeight == 6) {
                        drawText(g, "( c) NORTHWIND", 120, 317, 33);
                        break;
                    }
                    drawText(g, "(c) NORTHWIND", 120, 317, 33);
                }
                break;
            case 113: //splash logos
                // Splash: loads the logo for menuIndex 0 or 1, then fades in through 107 to screen
                // 114.
                if (titleImage == null) {
                    try {
                        if (menuIndex == 0) {
                            titleImage = Image.createImage("/gamgo.png");
                        } else {
                            titleImage = Image.createImage("/inphiny.png");
                        }
                        screen = 107;
                        returnScreen = 114;
                        animStep = 0;
                        titleStart = System.currentTimeMillis();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            case 114:
                if (menuIndex == 0) {
                    g.setColor(0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.fillRect(0, 0, 240, 320);
                g.drawImage(titleImage, 120, 160, 3);
                break;
            default:
                break;
        }
        switch (shown) {
            case 114:
                // Each logo shows for 2.5 s; after the second, the title screen fades in with
                // track 0.
                if (System.currentTimeMillis() - titleStart > 2500L) {
                    titleImage = null;
                    System.gc();
                    if (menuIndex == 0) {
                        menuIndex = 1;
                        animStep = 0;
                        screen = 113;
                        return;
                    }
                    screen = 107;
                    returnScreen = 115;
                    animStep = 0;
                    menuIndex = 0;
                    queueSound((byte) 0, (byte) 1);
                }
                return;
            case 115:
                // Title prompt text under the picture.
                drawText(g, texts[32], 120, 240, 1);
                break;
            default:
                break;
        }
        g.setFont(font);
        switch (shown) {
            case 105:
            case 107:
                if (inMenuOverlay || !inMenuOverlay) {
                    needRedraw = false;
                    int longest = 0; //longest menu label
                    for (int i = 0; i < menuLabels.length; i++) {
                        if (menuLabels[i].length() > longest) {
                            longest = menuLabels[i].length();
                        }
                    }
                    // Panel width is 10 px per character of the longest label plus the cursor
                    // icon's width. A longest label of 8 gives 90 px at x 75.
                    int width = longest * 7 + longest * 3 + itemWidths[10];
                    int x = (240 - width) / 2;
                    // Centres the list on y 160 with 17 px per line; seven entries start at 160 -
                    // 3 * 17 = 109.
                    int y = 160 - menuLabels.length / 2 * (lineHeight + 5);
                    drawPanel(g, x, y, width, menuLabels.length * (lineHeight + 5) + 10);
                    y += 15;
                    int line = 0;
                    int i = 0;
                    while (i < menuLabels.length) {
                        // Type 3 entries are not drawn, and the lines close up behind them.
                        if (menuTypes[i] == 3) {
                            i++;
                        }
                        if (i == menuIndex) {
                            g.drawImage(itemImages[10], x + 5, y + line * (lineHeight + 5) + lineHeight / 2 - itemWidths[10] / 2, 0);
                        }
                        if (menuTypes[i] == 2) {
                            // Music and sound entries add the on or off suffix, texts 10 and 11.
                            if (musicOn) {
                                drawText(g, menuLabels[i] + texts[10], 120, y + line * (lineHeight + 5), 1);
                            } else {
                                drawText(g, menuLabels[i] + texts[11], 120, y + line * (lineHeight + 5), 1);
                            }
                        } else if (menuTypes[i] == 3) {
                            if (sfxOn) {
                                drawText(g, menuLabels[i] + texts[10], 120, y + line * (lineHeight + 5), 1);
                            } else {
                                drawText(g, menuLabels[i] + texts[11], 120, y + line * (lineHeight + 5), 1);
                            }
                        } else {
                            drawText(g, menuLabels[i], 120, y + line * (lineHeight + 5), 1);
                        }
                        i++;
                        line++;
                    }
                }
                needRedraw = false;
                break;
            case 117: {
                // The page table here has 30 entries, so animStep is kept below 30.
                if (dialogLineStarts == null) {
                    dialogLineStarts = new int[30];
                    for (int i = 0; i < 30; i++) {
                        dialogLineStarts[i] = -1;
                    }
                }
                if (animStep > 29) {
                    animStep = 0;
                }
                drawPanel(g, 10, 10, 220, 320 - lineHeight - 15);
                // Draws one page and keeps the return value, so DOWN stops on the last page.
                dialogPages = (byte) showDialogText(g, texts[dialogId], 22, 15, 210, 320 - lineHeight - 25, animStep, 17);
                int okY = 320 - lineHeight - 2;
                g.setColor(16777215);
                // Up and down arrows appear only when there is a page in that direction.
                if (animStep != 0) {
                    drawArrow(g, 118, 2, false);
                }
                if (animStep < dialogPages) {
                    drawArrow(g, 118, 311, true);
                }
                drawText(g, texts[33], 237, okY, 8);
                needRedraw = false;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Switches to newScreen and builds the menu for it: the title menu when not an overlay,
     * otherwise the pause menu.
     */
    private void showScreen(byte newScreen) {
        screen = newScreen;
        titleImage = null;
        System.gc();
        if (!inMenuOverlay) { //title menu, "continue" only with a saved level
            animStep = 7;
            openStore();
            // Record 1 holds 99 until a level is first loaded; then the continue entry is left
            // out, giving six entries instead of seven.
            if (readLevelByte((byte) 1) == 99) {
                animStep = 6;
            }
            closeStore();
            menuLabels = new String[animStep];
            menuTypes = new byte[animStep];
            menuLabels[0] = texts[0];
            menuTypes[0] = 0;
            int text;
            int slot;
            if (animStep == 7) {
                menuLabels[1] = texts[1];
                menuTypes[1] = 1;
                text = 2;
                slot = 2;
            } else {
                slot = 1;
                text = 2;
            }
            // Title entries after the first ones use texts 2 to 6, and each entry's menuTypes
            // value equals its text index.
            while (slot < animStep) {
                menuLabels[slot] = texts[text];
                menuTypes[slot] = (byte) text;
                slot++;
                text++;
            }
        } else { //pause menu
            // Pause menu: resume, music, sound, about and end game.
            menuLabels = new String[5];
            menuTypes = new byte[5];
            menuLabels[0] = texts[12];
            menuTypes[0] = 8;
            menuLabels[1] = texts[2];
            menuTypes[1] = 2;
            menuLabels[2] = texts[3];
            menuTypes[2] = 3;
            menuLabels[3] = texts[4];
            menuTypes[3] = 4;
            menuLabels[4] = texts[13];
            menuTypes[4] = 9;
        }
        titleStart = System.currentTimeMillis();
        menuIndex = 0;
        // animStep is reset after it served as the menu length.
        animStep = 255;
        needRedraw = true;
    }

    /**
     * Draws a 7 px wide arrow hint with a white outline and dark fill, pointing down or up.
     */
    private static void drawArrow(Graphics g, int x, int y, boolean down) {
        if (down) {
            g.setColor(255, 255, 255);
            g.drawLine(x, y, x + 6, y);
            g.drawLine(x, y + 1, x + 3, y + 4);
            g.drawLine(x + 3, y + 4, x + 6, y + 1);
            g.setColor(50, 50, 50);
            g.drawLine(x + 1, y + 1, x + 5, y + 1);
            g.drawLine(x + 2, y + 2, x + 4, y + 2);
            g.drawLine(x + 3, y + 3, x + 3, y + 3);
            return;
        }
        g.setColor(255, 255, 255);
        g.drawLine(x, y + 6, x + 6, y + 6);
        g.drawLine(x, y + 5, x + 3, y + 2);
        g.drawLine(x + 3, y + 2, x + 6, y + 5);
        g.setColor(50, 50, 50);
        g.drawLine(x + 1, y + 5, x + 5, y + 5);
        g.drawLine(x + 2, y + 4, x + 4, y + 4);
        g.drawLine(x + 3, y + 3, x + 3, y + 3);
    }

    private void resetMenu() {
        titleImage = null;
        menuLabels = null;
        menuTypes = null;
        System.gc();
    }

    /**
     * Fills a rough disc in 15 rows: each row group's width is centred on column 7 and repeated,
     * 1+1+1+2+5+2+1+1+1 = 15 rows in all.
     */
    private void initSmallGlow() {
        int[] rowRepeats = {1, 1, 1, 2, 5, 2, 1, 1, 1};
        int[] rowWidths = {5, 9, 11, 13, 15, 13, 11, 9, 5};
        int k = 0;
        for (int i = 0; i < rowRepeats.length; i++) {
            for (int j = 0; j < rowRepeats[i]; j++) {
                for (int l = 0; l < rowWidths[i]; l++) {
                    smallGlow[k + l - rowWidths[i] / 2 + 7] = 1358949888;
                }
                k += 15;
            }
        }
    }

    /**
     * Same shape at 18 x 18: the repeats add up to 18 rows, centred on column 9.
     */
    private void initLargeGlow() {
        int[] rowRepeats = {1, 1, 1, 3, 6, 3, 1, 1, 1};
        int[] rowWidths = {7, 10, 13, 15, 18, 15, 13, 10, 7};
        int k = 0;
        for (int i = 0; i < rowRepeats.length; i++) {
            for (int j = 0; j < rowRepeats[i]; j++) {
                for (int l = 0; l < rowWidths[i]; l++) {
                    largeGlow[k + l - rowWidths[i] / 2 + 9] = 1358949888;
                }
                k += 18;
            }
        }
    }

    /**
     * Draws a framed panel with brown fill, double edge lines and corner art. On screen 28 the
     * measured dialog size replaces the arguments and the panel is centred; before measuring
     * nothing is drawn.
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height) {
        if (screen == 28) { //dialog panel uses the measured size, centered
            if (dialogW == 0) {
                return;
            }
            width = dialogW;
            height = dialogH;
            x = (240 - width) / 2;
            y = (320 - height) / 2;
        }
        g.setColor(85, 68, 34);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(51, 34, 0);
        // Edge lines start 13 px in, where the corner art ends.
        g.drawLine(x + 13, y, x + width, y);
        g.drawLine(x + 13, y + 2, x + width, y + 2);
        g.drawLine(x + 13, y + height - 1, x + width, y + height - 1);
        g.drawLine(x + 13, y + height - 3, x + width, y + height - 3);
        g.drawLine(x, y + 13, x, y + height);
        g.drawLine(x + 2, y + 13, x + 2, y + height);
        g.drawLine(x + width - 1, y + 13, x + width - 1, y + height);
        g.drawLine(x + width - 3, y + 13, x + width - 3, y + height);
        g.setColor(187, 187, 102);
        g.drawLine(x + 13, y + 1, x + width, y + 1);
        g.drawLine(x + 13, y + height - 2, x + width, y + height - 2);
        g.drawLine(x + 1, y + 13, x + 1, y + height);
        g.drawLine(x + width - 2, y + 13, x + width - 2, y + height);
        //corners
        g.setClip(x, y, 13, 13);
        g.drawImage(borderImage, x, y, 0);
        g.setClip(x + width - 13, y, 13, 13);
        // Each corner clip shows one quarter of borderImage, chosen by offsetting the image by 13
        // px.
        g.drawImage(borderImage, x + width - 13 - 13, y, 0);
        g.setClip(x, y + height - 13, 13, 13);
        g.drawImage(borderImage, x, y + height - 13 - 13, 0);
        g.setClip(x + width - 13, y + height - 13, 13, 13);
        g.drawImage(borderImage, x + width - 13 - 13, y + height - 13 - 13, 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Opens dialog screen 28 for text dialog. returnTo is the screen after closing and
     * dialogReturn the returnScreen after that. A standing player is reset to the standing frame.
     */
    private void openDialog(byte dialog, byte returnTo, byte dialogReturn) {
        dialogH = 0;
        dialogW = 0;
        this.returnScreen = returnTo;
        this.dialogReturnScreen = dialogReturn;
        screen = 28;
        animStep = 0;
        this.dialogId = dialog;
        keyHeld = false;
        // A small page table is enough for these short dialogs.
        if (dialogLineStarts == null) {
            dialogLineStarts = new int[5];
            for (int i = 0; i < 5; i++) {
                dialogLineStarts[i] = -1;
            }
        }
        if (velocityY == 0) {
            nextFrameBase = 0;
            frameBase = 0;
            frame = 0;
            playerSprite.setFrame(frame);
            nextFrameTarget = 0;
            frameTarget = 0;
            state = 0;
            return;
        }
        nextFrameBase = 0;
        nextFrameTarget = 0;
    }

    // word wraps text; on screen 28 the first call only measures the panel size
    private int showDialogText(Graphics g, String text, int x, int top, int width, int height, int page, int anchor) {
        // Word-wraps text from the start of page, drawing centred lines from top. It returns the
        // next page number when the page fills, or 0 after the last line. On screen 28 with no
        // measured size it only measures: dialogW gets the widest line and dialogH the height.
        int lineStart = 0;
        int y = 5;
        int lineStep = lineHeight + 5;
        int breakNow = 0;
        int skipTag = 0;
        int fullLine = 1;
        int drawing = 1;
        // The measuring pass asks for another paint to draw with the measured size.
        if (screen == 28) {
            if (dialogW == 0) {
                dialogH = 10;
                needRedraw = true;
                drawing = 0;
            } else {
                needRedraw = false;
                top = (320 - dialogH) / 2;
                if (screen == 28) {
                    top += 3;
                }
            }
        }
        try {
            int pos;
            int color;
            // The page start comes from the table; a negative stored start means the page begins
            // in grey.
            if ((pos = dialogLineStarts[page]) == -1) {
                pos = 0;
                color = 11184810;
            } else if (pos < 0) { //negative start means the page begins in grey
                pos = -pos;
                color = 11184810;
            } else {
                color = 16777215;
            }
            g.setColor(color);
            int wordEnd = pos;
            lineStart = pos;
            int length = text.length();
            for (; pos < length; pos++) {
                char ch;
                // Codes in the text: #C2 switches to grey and #C with another character to white,
                // #h ends the line with a shorter step, #n ends the line with a full step.
                if ((ch = text.charAt(pos)) == '#') {
                    pos++;
                    switch (text.charAt(pos)) {
                        case 'C': //color
                            pos++;
                            if (text.charAt(pos) == '2') {
                                color = 11184810;
                            } else {
                                color = 16777215;
                            }
                            g.setColor(color);
                            pos++;
                            lineStart += 3;
                            break;
                        case 'h':
                            wordEnd = pos - 1;
                            skipTag = 1;
                            breakNow = 1;
                            fullLine = 0;
                            break;
                        case 'n': //new line
                            wordEnd = pos - 1;
                            skipTag = 1;
                            breakNow = 1;
                            fullLine = 1;
                            break;
                        default:
                            break;
                    }
                } else {
                    if (ch == ' ') {
                        wordEnd = pos;
                    }
                    // A line breaks when its width passes 200 px; at the last character it also
                    // breaks if the next line would not fit.
                    if (measureText(text.substring(lineStart, pos)) > 200) {
                        fullLine = 0;
                        breakNow = 1;
                    } else if (pos == length - 1 && y + lineStep - 5 >= height) {
                        fullLine = 0;
                        breakNow = 1;
                        wordEnd--;
                    }
                }
                if (breakNow != 0) {
                    int lineY = y;
                    if (fullLine != 0) {
                        y += lineStep;
                    } else {
                        y += lineStep - 4;
                    }
                    if (drawing == 0) {
                        if (fullLine != 0) {
                            dialogH += lineStep;
                        } else {
                            dialogH += lineStep - 4;
                        }
                    }
                    // When the next line would pass the height, the current line start becomes the
                    // next page's start, negated if the colour is grey.
                    if (lineY + lineStep - 5 >= height) { //page full
                        if (color == 11184810) {
                            lineStart = -lineStart;
                        }
                        dialogLineStarts[page + 1] = lineStart;
                        return page + 1;
                    }
                    if (drawing != 0) {
                        drawText(g, text.substring(lineStart, wordEnd), 120, top + lineY, 17);
                    } else {
                        // Measured width: 7 px per character plus 12, less 8 when lineHeight is
                        // 12.
                        int lineWidth = text.substring(lineStart, wordEnd).length() * 7 + 12;
                        if (lineHeight == 12) {
                            lineWidth -= 8;
                        }
                        if (lineWidth > dialogW) {
                            dialogW = lineWidth;
                        }
                    }
                    // The next line starts after the break character, and also skips the code
                    // letter after #.
                    lineStart = wordEnd + 1;
                    if (skipTag != 0) {
                        lineStart++;
                    }
                    wordEnd = pos + 1;
                    skipTag = 0;
                    breakNow = 0;
                }
            }
        } catch (Exception e) {
        }
        // Draws or measures the text after the last break.
        if (lineStart != text.length()) {
            if (drawing != 0) {
                drawText(g, text.substring(lineStart, text.length()), 120, top + y, 17);
            } else {
                int lineWidth = text.substring(lineStart, text.length()).length() * 7 + 12;
                if (lineHeight == 12) {
                    lineWidth -= 8;
                }
                if (lineWidth > dialogW) {
                    dialogW = lineWidth;
                }
                dialogH += lineStep;
            }
        }
        return 0;
    }

    // bitmap font: digits, letters and a few punctuation marks
    private void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Draws s in the bitmap font. Anchor bit 1 centres on x, bit 8 ends at x, and bit 32 puts
        // the bottom at y; each glyph is clipped out of fontImage at its offset.
        try {
            int glyph = 0;
            if ((anchor & 1) == 1) {
                x -= measureText(s) / 2;
            } else if ((anchor & 8) == 8) {
                x -= measureText(s);
            }
            if ((anchor & 0x20) == 32) {
                y -= 12;
            }
            int length = s.length();
            for (int i = 0; i < length; i++) {
                char upper;
                // Letters are upper-cased; digits map to glyphs 0 to 9 and A to Z to 10 to 35. A
                // space only moves x by 3 px.
                if ((upper = Character.toUpperCase(s.charAt(i))) >= '0' && upper <= '9') {
                    glyph = upper - 48;
                } else if (upper >= 'A' && upper <= 'Z') {
                    glyph = upper + 10 - 65;
                } else {
                    switch (upper) {
                        case ' ':
                            x += 3;
                            continue;
                        case '!':
                            glyph = 38;
                            break;
                        case '(':
                            glyph = 40;
                            break;
                        case ')':
                            glyph = 41;
                            break;
                        case ',':
                            glyph = 36;
                            break;
                        case '.':
                            glyph = 37;
                            break;
                        case ':':
                            glyph = 39;
                            break;
                        case '<':
                            glyph = 42;
                            break;
                        case '>':
                            glyph = 43;
                            break;
                        default:
                            break;
                    }
                }
                g.setClip(x, y, glyphAdvance[glyph], 12);
                g.drawImage(fontImage, x - glyphOffset[glyph], y, 0);
                x += glyphAdvance[glyph];
            }
            g.setClip(0, 0, 240, 320);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Width of s in pixels with the same glyph mapping as drawText: the sum of glyph widths plus 3
     * px per space.
     */
    private int measureText(String s) {
        int glyph = 0;
        int width = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char upper;
            if ((upper = Character.toUpperCase(s.charAt(i))) >= '0' && upper <= '9') {
                glyph = upper - 48;
            } else if (upper >= 'A' && upper <= 'Z') {
                glyph = upper + 10 - 65;
            } else {
                switch (upper) {
                    case ' ':
                        width += 3;
                        continue;
                    case '!':
                        glyph = 38;
                        break;
                    case '(':
                        glyph = 40;
                        break;
                    case ')':
                        glyph = 41;
                        break;
                    case ',':
                        glyph = 36;
                        break;
                    case '.':
                        glyph = 37;
                        break;
                    case ':':
                        glyph = 39;
                        break;
                    case '<':
                        glyph = 42;
                        break;
                    case '>':
                        glyph = 43;
                        break;
                    default:
                        break;
                }
            }
            width += glyphAdvance[glyph];
        }
        return width;
    }

    /**
     * Opens or creates the record store. A new store gets record 1, the saved level, and records 2
     * and 3, the music and sound flags.
     */
    private void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("Maya", true);
            if (recordStore.getNumRecords() == 0) {
                addRecord("99"); //saved level, 99 = none
                addRecord("1"); //music
                addRecord("1"); //sound effects
            }
            return;
        } catch (Exception e) {
            System.out.println(e.toString());
            return;
        }
    }

    /**
     * Appends the text's bytes as a new record; record ids start at 1 in the order added.
     */
    private void addRecord(String text) {
        byte[] data = text.getBytes();
        try {
            recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        System.gc();
    }

    /**
     * Overwrites record index with the text's bytes.
     */
    private void setRecord(int index, String text) {
        byte[] data = text.getBytes();
        try {
            recordStore.setRecord(index, data, 0, data.length);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        System.gc();
    }

    /**
     * Reads a record into a 30-byte buffer as a string; on failure size stays 0 and the result is
     * "".
     */
    private String getRecord(int index) {
        byte[] data = new byte[30];
        int size = 0;
        try {
            size = recordStore.getRecord(index, data, 0);
        } catch (Exception e) {
            System.err.println("read record " + index + " " + e.toString());
        }
        return new String(data, 0, size);
    }

    /**
     * Closes the store and drops the reference; the next access must open it again.
     */
    private void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        recordStore = null;
        System.gc();
    }

    // always reads record 1, the saved level
    private byte readLevelByte(byte unusedRecord) {
        // Parses record 1 as a number; 99 means no level has been saved.
        return Integer.valueOf(getRecord(1)).byteValue();
    }

    /**
     * Only the text "1" counts as on.
     */
    private boolean readFlag(byte record) {
        if (Integer.valueOf(getRecord(record)).intValue() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Flags are stored as the text "1" or "0".
     */
    private void writeFlag(byte record, boolean value) {
        if (value) {
            setRecord(record, "1");
            return;
        }
        setRecord(record, "0");
    }

    // whole part plus fraction given in 1/10000, in 12 bit fixed point
    private static int scaleValue(int sign, int whole, int fraction) {
        // The fraction is in ten-thousandths and is scaled by 4095 instead of 4096. For example
        // (1, 0, 500) gives 204, and (1, 16, 0) gives 65536.
        return ((whole << 12) + fraction * 4095 / 10000) * sign;
    }

    /**
     * Arithmetic shift, so negative values round down: -204 gives -1.
     */
    private static int shiftLong(long value) {
        return (int) (value >> 12);
    }

    /**
     * Cuts the tileset image into 16 x 16 tiles left to right, row by row, each in its own image.
     * A load failure returns null.
     */
    private static Image[] loadTiles(String fileName, byte unusedWidth, byte unusedHeight) {
        Image tiles;
        try {
            tiles = Image.createImage(fileName);
        } catch (Exception e) {
            return null;
        }
        int across = tiles.getWidth() / 16;
        int down = tiles.getHeight() / 16;
        int index = 0;
        Image[] images = new Image[across * down];
        for (int row = 0; row < down; row++) {
            for (int col = 0; col < across; col++) {
                images[index] = Image.createImage(16, 16);
                // Anchor 20 is top-left; the offset puts the wanted tile at the new image's
                // origin.
                images[index].getGraphics().drawImage(tiles, -(col << 4), -(row << 4), 20);
                index++;
            }
        }
        System.gc();
        return images;
    }
}
