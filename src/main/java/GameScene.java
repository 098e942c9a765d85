/*
 * Runs the in-game screen of a tile-based shooter with eight-way movement. load fetches the
 * images, resets the run, builds the player and the first stage, and then update and render
 * advance and draw one frame at a time, with onKeyPressed and onKeyReleased feeding input. A stage
 * is a byte grid read from a map resource and pre-rendered once into one large image, plus gate
 * frames and eleven actors placed on random qualifying tiles. Three layers of state steer control:
 * state selects loading, a wipe or the running game; sceneState selects play, title card, bomb
 * shake, message box or game over; menuOpen overlays a pause menu that freezes the scene. Public
 * tile, overlap and hit tests take an actor or a rectangle and read map data through the shared
 * singleton, while pickups, XP and gate use change firepower and the HUD values.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 在这里创建新物体相关的初始化
public class GameScene implements Screen {
    /**
     * Host canvas. Besides repaint, it supplies the sound flag and the music player, and it
     * receives score, message and pendingScreen when this scene hands control to another screen.
     */
    GameCanvas canvas;
    /**
     * Lazily created singleton. The tile tests read map data through this reference rather than
     * through this, so they only see the map of the instance that getInstance returned.
     */
    static GameScene instance = null;
    /**
     * Shared generator behind spawn points, wipe style and pickup reward codes.
     */
    public static Random random = new Random();
    /**
     * Outer mode read by update and render: 1 while load runs, 2 during a wipe, 0 while the game
     * runs. It stays at -1 until load is first called, and at -1 both methods draw and advance
     * nothing but the animation clock.
     */
    byte state = -1;
    final byte phaseA = 0;
    final byte phaseB = 1;
    final byte phaseC = 2;
    /**
     * Width in pixels of the loading-bar fill. load adds 20 after each of seven steps and ends at
     * 140, which fills the inside of the 141-pixel outline exactly.
     */
    int loadProgress = 0;
    /**
     * Counts update calls during a wipe. It sets the wipe widths and ends the wipe once it passes
     * 5.
     */
    byte frameTick = 0;
    /**
     * Outer state to enter when the wipe ends. Only 0 is handled; with any other value the wipe
     * would keep running.
     */
    int nextState = -1;
    final int frameLimit = 200;
    /**
     * Selects one of the three wipe drawings and is picked at random by beginTransition. Values
     * outside 0–2 draw nothing.
     */
    byte transitionStyle;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_FALL = 3;
    public static final byte STATE_HURT = 4;
    public static final byte STATE_ATTACK = 5;
    public static final byte STATE_DEAD = 6;
    public static final byte STATE_FLY = 7;
    public static final byte FACE_DOWN = 0;
    public static final byte FACE_UP = 1;
    public static final byte FACE_SIDE = 2;
    public static final byte MOVE_NONE = 0;
    public static final byte MOVE_LEFT = 1;
    public static final byte MOVE_RIGHT = 2;
    public static final byte MOVE_UP = 3;
    public static final byte SHOT_SINGLE = 0;
    public static final byte SHOT_DOUBLE = 1;
    public static final byte SHOT_TRIPLE = 2;
    public static final byte SHOT_QUAD = 3;
    public static final byte SIDE_LEFT = 0;
    public static final byte SIDE_RIGHT = 1;
    public static final byte ITEM_COIN = 0;
    public static final byte ITEM_KEY = 1;
    public static final byte ITEM_LIFE = 2;
    public static final byte ITEM_AMMO = 3;
    public static final byte ITEM_BOMB = 4;
    public static final byte ITEM_XP = 5;
    public static final byte ITEM_SPEED = 6;
    public static final byte ITEM_SHIELD = 7;
    public static final byte ITEM_BOOST = 8;
    /**
     * The sprite, HUD and menu images are filled by load. tileset comes from loadWorldImage,
     * mapImage from buildMapImage, and imgGameOver is loaded on the first game-over tick. unload
     * clears every image field.
     */
    Image imgPlayer;
    Image imgBossA;
    Image imgBossB;
    Image imgIconA;
    Image imgIconB;
    Image imgHand;
    Image imgFrog;
    Image imgBullet1;
    Image imgBullet2;
    Image imgBullet3;
    Image imgBullet4;
    Image imgBombA;
    Image imgBombB;
    Image imgBombC;
    Image tileset;
    Image mapImage;
    Image imgGate;
    Image imgExplosion;
    Image imgRockman;
    Image imgTank;
    Image imgGun;
    Image imgTextBox;
    Image imgToken;
    Image imgTokenBox;
    Image imgStatusBar;
    Image imgFace;
    Image imgFaceBg;
    Image imgNumber;
    Image imgBombIcon;
    Image imgGameText;
    Image imgSoundText;
    Image imgGameOver;
    Image imgSpare;
    Image imgKeyPress;
    /**
     * Pause-menu flag. While it is set, update skips updateScene and onKeyPressed sends keys to
     * the menu. onHide sets it when the screen is hidden during play.
     */
    boolean menuOpen = false;
    /**
     * Menu row under the cursor: 0 resume, 1 sound toggle, 2 quit to screen 1. Up and down wrap
     * within 0–2.
     */
    byte menuCursor = 0;
    Actor player;
    /**
     * Animation clock that wraps to 0 after 1000. Cycles divide it by 2 or 4 and take a remainder;
     * for example, frameCounter 37 gives walk step 37 / 4 % 4 = 1. During game over it advances
     * twice per tick, once in update and once in updateScene.
     */
    int frameCounter = 0;
    /**
     * Last pressed key, replayed through dispatchKey on every play tick until a key release resets
     * it to the -99 sentinel. Holding a direction therefore keeps the player moving.
     */
    int pendingKey = -99;
    /**
     * Tile ids indexed [row][col] and filled by loadMap. Each tile covers 24 by 24 map pixels.
     */
    byte[][] mapData;
    int mapCols;
    int mapRows;
    int mapPixelWidth;
    int mapPixelHeight;
    /**
     * Top-left corner of the view in map pixels. drawBackground, or the shake branch of paint,
     * recomputes it from the player position before anything else is drawn, and every later draw
     * call subtracts it.
     */
    int cameraX;
    int cameraY;
    /**
     * Tile-id tables for the current world, set by loadSolidTables and tested with isSolidIn.
     * findSpawnPoint accepts only tiles listed in the first table.
     */
    byte[] solidTilesA;
    byte[] solidTilesB;
    /**
     * Eleven actor slots for the current stage, rebuilt by spawnSprites. updateScene resets a
     * defeated actor in its slot instead of removing it.
     */
    Actor[] sprites;
    /**
     * Gate frames of the current stage, rebuilt by loadTriggers. The player uses a gate by
     * standing on it and pressing fire.
     */
    SpriteFrame[] triggers;
    /**
     * Current world, 1 to 3. Passing a world gate when this would go past 3 ends the run.
     */
    int level = 1;
    /**
     * Stage within the world. It must be set before loadStage because loadTriggers reads this
     * field directly for worlds 2 and 3.
     */
    int stage = 1;
    /**
     * True while the player's shrunk box overlaps an open gate. checkTriggers refreshes it on
     * every play tick.
     */
    boolean onGate = false;
    /**
     * Index into triggers of the gate found by the last successful checkTriggers.
     */
    byte triggerIndex = 0;
    /**
     * Set by fire or 5 while onGate is true. The next play tick of updateScene consumes it and
     * performs the stage change.
     */
    boolean actionPressed = false;
    /**
     * True while updateScene swaps stages, which makes paint return without drawing. It stays true
     * if the run ends after the last world.
     */
    boolean transitioning = false;
    /**
     * Inner mode, used only while state is 0: 0 play, 1 stage title card, 2 bomb shake, 3 message
     * box, 4 game over. setSceneState starts the matching countdown.
     */
    byte sceneState;
    final byte SCENE_LOAD = 0;
    final byte SCENE_PLAY = 1;
    final byte SCENE_DIE = 2;
    final byte SCENE_CLEAR = 3;
    final byte SCENE_PAUSE = 4;
    final byte SCENE_OVER = 5;
    /**
     * Ticks left on the stage title card, 30 when it is shown.
     */
    byte sceneTimer = 0;
    /**
     * Bombs left. KEY_0 spends one and pickup code 4 adds one.
     */
    int bombCount = 5;
    /**
     * Pickups on the floor, held as Effect objects. They are cleared at each stage load, so
     * pickups do not carry between stages.
     */
    Vector entities;
    /**
     * Ticks left of the bomb shake, 20 when it starts. Its parity picks the ±5-pixel map offset
     * that paint draws.
     */
    byte shakeTimer;
    /**
     * Ticks left of the message box, 25 when it is shown. Keys can dismiss the box once this drops
     * below 20.
     */
    byte messageTimer;
    String message;
    /**
     * Money collected. It is handed to the canvas as the score when the run ends.
     */
    int coins;
    /**
     * Player rank shown on the HUD, capped at 99 by addXp.
     */
    int rank;
    /**
     * XP needed for the next rank: 100 at rank 1, then 100 + rank × 10.
     */
    int nextRankXp;
    /**
     * XP toward the next rank. It starts at 10 and goes back to 0 on each rank-up.
     */
    int xp;
    /**
     * Game-over ticks, capped at 60. A key leaves game over only once this reaches 60, which is
     * also when the prompt appears.
     */
    int gameOverTick;
    /**
     * Vertical position of the game-over image in units of 1/32 pixel, stepped by drawGameOver.
     */
    int scrollPos;
    /**
     * Change of scrollPos per paint, in the same units. Gravity adds 34 per paint while the drop
     * is live.
     */
    int scrollVelocity;

    /**
     * Only seeds the progress fields and keeps the canvas. Images, player and stage exist only
     * after load, and until then state stays -1, so update and render do nothing visible.
     */
    public GameScene(GameCanvas canvas) {
        this.message = "";
        this.coins = 0;
        this.rank = 1;
        this.nextRankXp = 100;
        this.xp = 10;
        this.gameOverTick = 0;
        this.scrollPos = 0;
        this.scrollVelocity = 0;
        this.canvas = canvas;
    }

    /**
     * Returns the one shared scene and creates it on the first call. The canvas argument is
     * ignored on later calls.
     */
    public static GameScene getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new GameScene(canvas);
        }

        return instance;
    }

    /**
     * Drops every image, the player, the map, actors, gates, pickups and the message so the heap
     * can reclaim them. load must run again before update or render is used.
     */
    public void unload() {
        this.imgPlayer = null;
        this.imgBossA = null;
        this.imgBossB = null;
        this.imgIconA = null;
        this.imgIconB = null;
        this.imgGameOver = null;
        this.imgSpare = null;
        this.imgHand = null;
        this.imgFrog = null;
        this.imgBullet1 = null;
        this.imgBullet2 = null;
        this.imgBullet3 = null;
        this.imgBullet4 = null;
        this.imgBombA = null;
        this.imgBombB = null;
        this.imgBombC = null;
        this.tileset = null;
        this.mapImage = null;
        this.imgGate = null;
        this.imgExplosion = null;
        this.imgRockman = null;
        this.imgTank = null;
        this.imgGun = null;
        this.imgTextBox = null;
        this.imgToken = null;
        this.imgTokenBox = null;
        this.imgStatusBar = null;
        this.imgFace = null;
        this.imgFaceBg = null;
        this.imgNumber = null;
        this.imgBombIcon = null;
        this.imgGameText = null;
        this.imgSoundText = null;
        this.imgKeyPress = null;
        this.player = null;
        this.mapData = null;
        this.solidTilesA = null;
        this.solidTilesB = null;
        this.sprites = null;
        this.triggers = null;
        this.entities = null;
        this.message = null;
        // Asks for collection right away. The loaders follow the same pattern and clear the old
        // field before each large allocation.
        System.gc();
    }

    /**
     * Sets the two tile tables for a world. A world not listed here keeps the previous tables. For
     * example, world 3's first table holds only ids 0, 1 and 3, so findSpawnPoint can place actors
     * only on those tiles.
     */
    void loadSolidTables(int levelNo) {
        switch(levelNo) {
            case 1:
                this.solidTilesA = new byte[]{0, 1, 2, 3, 4, 8, 9, 10, 12, 13, 14, 27, 28, 29, 31, 33, 35, 37};
                this.solidTilesB = new byte[]{11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 32, 34, 36, 38, 39, 40, 41};
                break;
            case 2:
                this.solidTilesA = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 24, 36, 48, 49};
                this.solidTilesB = new byte[]{10, 11, 16, 17, 18, 19, 20, 21, 22, 23, 25, 28, 29, 30, 31, 32, 33, 34, 35, 37, 38, 39, 40, 42, 43, 44, 45, 46, 47};
                break;
            case 3:
                this.solidTilesA = new byte[]{0, 1, 3};
                this.solidTilesB = new byte[]{2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
                break;
            default:
                break;
        }

    }

    /**
     * Builds a stage in dependency order. It clears pickups, builds the gates (which need
     * imgGate), reads the map grid, and pre-renders the map image, which needs the grid and the
     * tileset from loadWorldImage. The actors come last because the spawn search needs the grid,
     * the tile tables and the player's new position.
     */
    void loadStage(int levelNo, int stageNo) {
        if (this.entities == null) {
            this.entities = new Vector();
        }

        // Pickups left in the previous stage are discarded here.
        this.entities.removeAllElements();
        this.loadTriggers(levelNo, stageNo);
        this.loadMap(levelNo, stageNo);
        this.buildMapImage();
        this.spawnSprites(levelNo, stageNo);
    }

    /**
     * Replaces the gate array with a fixed table for each world and stage, from 1 to 9 gates.
     * Every gate frame is built from imgGate, so load must have fetched that image first.
     * checkTriggers and drawTriggers read triggers.length directly, so only the world/stage pairs
     * listed here may be loaded.
     */
    void loadTriggers(int levelNo, int stageNo) {
        // Cleared before reallocation so the old array can be collected first.
        this.triggers = null;
        System.gc();
        switch(levelNo) {
            case 1:
                switch(stageNo) {
                    case 1:
                        this.triggers = new SpriteFrame[2];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 220, 260, 21, 16, false, 2, true, 168, 264);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 48, 24, 21, 16, false, 6, true, 264, 240);
                        break;
                    case 2:
                        this.triggers = new SpriteFrame[3];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 168, 264, 21, 16, false, 1, true, 220, 260);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 216, 264, 21, 16, false, 5, true, 24, 216);
                        this.triggers[2] = new SpriteFrame(this.imgGate, 336, 48, 21, 16, false, 3, true, 312, 336);
                        break;
                    case 3:
                        this.triggers = new SpriteFrame[3];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 312, 336, 21, 16, false, 2, true, 336, 48);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 240, 336, 21, 16, false, 1, true, 50, 264);
                        this.triggers[2] = new SpriteFrame(this.imgGate, 24, 0, 21, 16, false, 4, true, 48, 312);
                        break;
                    case 4:
                        this.triggers = new SpriteFrame[3];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 48, 312, 21, 16, false, 3, true, 24, 0);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 120, 168, 21, 16, false, 6, true, 264, 240);
                        this.triggers[2] = new SpriteFrame(this.imgGate, 336, 24, 21, 16, true, 7, true, 144, 264);
                        break;
                    case 5:
                        this.triggers = new SpriteFrame[1];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 216, 24, 21, 16, false, 2, true, 216, 264);
                        break;
                    case 6:
                        this.triggers = new SpriteFrame[1];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 216, 96, 21, 16, false, 1, true, 48, 24);
                        break;
                    case 7:
                        this.triggers = new SpriteFrame[4];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 144, 264, 21, 16, true, 4, true, 336, 24);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 0, 144, 21, 16, false, 1, true, 48, 24);
                        this.triggers[2] = new SpriteFrame(this.imgGate, 264, 144, 21, 16, false, 5, true, 24, 216);
                        this.triggers[3] = new SpriteFrame(this.imgGate, 144, 0, 21, 16, true, 5, true, 24, 216);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Worlds 2 and 3 switch on the stage field, not on stageNo. The field must already
                // hold the target stage, which updateScene and resetState ensure.
                switch(this.stage) {
                    case 1:
                        this.triggers = new SpriteFrame[2];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 336, 144, 21, 16, false, 1, true, 0, 312);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 0, 0, 21, 16, false, 2, true, 0, 120);
                        break;
                    case 2:
                        this.triggers = new SpriteFrame[4];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 0, 120, 21, 16, false, 1, true, 0, 0);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 672, 144, 21, 16, false, 1, true, 0, 120);
                        this.triggers[2] = new SpriteFrame(this.imgGate, 672, 0, 21, 16, false, 3, true, 0, 336);
                        this.triggers[3] = new SpriteFrame(this.imgGate, 672, 200, 21, 16, false, 2, true, 0, 120);
                        break;
                    case 3:
                        this.triggers = new SpriteFrame[3];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 0, 336, 21, 16, false, 2, true, 672, 0);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 120, 240, 21, 16, false, 1, true, 336, 144);
                        this.triggers[2] = new SpriteFrame(this.imgGate, 288, 336, 21, 16, false, 4, true, 24, 24);
                        break;
                    case 4:
                        this.triggers = new SpriteFrame[9];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 216, 24, 21, 16, false, 4, true, 24, 24);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 216, 120, 21, 16, false, 4, true, 24, 192);
                        this.triggers[2] = new SpriteFrame(this.imgGate, 216, 192, 21, 16, false, 4, true, 24, 192);
                        this.triggers[3] = new SpriteFrame(this.imgGate, 48, 24, 21, 16, false, 4, true, 192, 120);
                        this.triggers[4] = new SpriteFrame(this.imgGate, 48, 192, 21, 16, false, 4, true, 192, 192);
                        this.triggers[5] = new SpriteFrame(this.imgGate, 48, 120, 21, 16, false, 4, true, 192, 120);
                        this.triggers[6] = new SpriteFrame(this.imgGate, 96, 72, 21, 16, false, 3, true, 0, 336);
                        this.triggers[7] = new SpriteFrame(this.imgGate, 144, 72, 21, 16, false, 4, true, 192, 120);
                        this.triggers[8] = new SpriteFrame(this.imgGate, 120, 144, 21, 16, false, 5, true, 0, 216);
                        break;
                    case 5:
                        this.triggers = new SpriteFrame[3];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 0, 216, 21, 16, false, 4, true, 120, 144);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 96, 144, 21, 16, false, 1, true, 0, 0);
                        this.triggers[2] = new SpriteFrame(this.imgGate, 216, 216, 21, 16, true, 1, true, 0, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch(this.stage) {
                    case 1:
                        this.triggers = new SpriteFrame[1];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 0, 144, 21, 16, false, 2, true, 336, 192);
                        break;
                    case 2:
                        this.triggers = new SpriteFrame[5];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 336, 192, 21, 16, false, 1, true, 0, 144);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 336, 0, 21, 16, false, 1, true, 0, 216);
                        this.triggers[2] = new SpriteFrame(this.imgGate, 192, 48, 21, 16, false, 2, true, 336, 192);
                        this.triggers[3] = new SpriteFrame(this.imgGate, 48, 48, 21, 16, false, 3, true, 0, 72);
                        this.triggers[4] = new SpriteFrame(this.imgGate, 0, 0, 21, 16, false, 1, true, 0, 144);
                        break;
                    case 3:
                        this.triggers = new SpriteFrame[2];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 456, 96, 21, 16, false, 1, true, 0, 0);
                        this.triggers[1] = new SpriteFrame(this.imgGate, 456, 48, 21, 16, false, 4, true, 0, 264);
                        break;
                    case 4:
                        this.triggers = new SpriteFrame[1];
                        this.triggers[0] = new SpriteFrame(this.imgGate, 72, 120, 21, 16, true, 1, true, 0, 0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws random tiles until one is listed in solidTilesA and its top-left corner is more than
     * 20 pixels from the player on both axes. For example, with the player at x 50, column 2 (x
     * 48) is rejected on any row. The loop has no retry limit, so the map must contain at least
     * one such tile.
     */
    int[] findSpawnPoint() {
        int col;
        int row;
        do {
            col = GameMidlet.nextRandom(random, this.mapCols);
            row = GameMidlet.nextRandom(random, this.mapRows);
        } while(!this.isSolidIn(this.mapData[row][col], this.solidTilesA) || Math.abs(col * 24 - this.player.x) <= 20 || Math.abs(row * 24 - this.player.y) <= 20);

        int[] point = new int[2];
        point[0] = col * 24;
        point[1] = row * 24;
        return point;
    }

    /**
     * Same search with a ring condition: the tile must lie more than 30 and less than 100 pixels
     * from the player on each axis. With the player at x 264, only columns at x 168–216 or 312–360
     * pass the horizontal test.
     */
    int[] findSpawnPointFar() {
        int col;
        int row;
        do {
            col = GameMidlet.nextRandom(random, this.mapCols);
            row = GameMidlet.nextRandom(random, this.mapRows);
        } while(!this.isSolidIn(this.mapData[row][col], this.solidTilesA) || Math.abs(col * 24 - this.player.x) >= 100 || Math.abs(col * 24 - this.player.x) <= 30 || Math.abs(row * 24 - this.player.y) >= 100 || Math.abs(row * 24 - this.player.y) <= 30);

        int[] point = new int[2];
        point[0] = col * 24;
        point[1] = row * 24;
        return point;
    }

    /**
     * Fills all eleven slots for worlds 1–3 and stages 1–7, each actor at its own findSpawnPoint
     * result. Slots are filled in the order 0, 9, 1, 2, 3, 4, 5, 6, 10, 7, 8, so the random points
     * are drawn in that order. Any other world or stage leaves sprites null.
     */
    void spawnSprites(int levelNo, int stageNo) {
        this.sprites = null;
        System.gc();
        switch(levelNo) {
            case 1:
            case 2:
            case 3:
                switch(stageNo) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        this.sprites = new Actor[11];
                        // Each spawn search measures distance from the player, whose position
                        // callers set before loadStage runs.
                        int[] spot = this.findSpawnPoint();
                        this.sprites[0] = new Tracker(this, this.imgGun, spot[0], spot[1], 24, 24, (byte)0, (byte)0, (byte)1, 10, (byte)0, (byte)2, true, 10, (byte)0, 50, 2);
                        spot = this.findSpawnPoint();
                        this.sprites[9] = new Tracker(this, this.imgGun, spot[0], spot[1], 24, 24, (byte)0, (byte)0, (byte)1, 10, (byte)1, (byte)2, true, 10, (byte)1, 50, 2);
                        spot = this.findSpawnPoint();
                        this.sprites[1] = new Shooter(this, this.imgTank, spot[0], spot[1], 24, 24, (byte)0, (byte)0, (byte)4, 10, (byte)1, (byte)1, true, 10, (byte)0, 50, 2);
                        spot = this.findSpawnPoint();
                        this.sprites[2] = new Chaser(this, this.imgTank, spot[0], spot[1], 24, 24, (byte)0, (byte)0, (byte)4, 10, (byte)1, (byte)1, true, 10, (byte)1, 50, 2);
                        spot = this.findSpawnPoint();
                        this.sprites[3] = new Chaser(this, this.imgHand, spot[0], spot[1], 24, 24, (byte)0, (byte)0, (byte)4, 0, (byte)1, (byte)1, true, 10, (byte)0, 30, 2);
                        spot = this.findSpawnPoint();
                        this.sprites[4] = new Chaser(this, this.imgHand, spot[0], spot[1], 24, 24, (byte)0, (byte)0, (byte)4, 0, (byte)1, (byte)1, true, 10, (byte)0, 40, 2);
                        spot = this.findSpawnPoint();
                        this.sprites[5] = new Wanderer(this, this.imgFrog, spot[0], spot[1], 24, 24, (byte)0, (byte)0, (byte)5, 0, (byte)1, (byte)1, true, 10, (byte)0, 20, 2);
                        spot = this.findSpawnPoint();
                        this.sprites[6] = new Chaser(this, this.imgRockman, spot[0], spot[1], 24, 24, (byte)0, (byte)0, (byte)4, 0, (byte)1, (byte)1, true, 10, (byte)0, 30, 2);
                        spot = this.findSpawnPoint();
                        this.sprites[10] = new Chaser(this, this.imgRockman, spot[0], spot[1], 24, 24, (byte)0, (byte)0, (byte)4, 10, (byte)3, (byte)1, true, 10, (byte)0, 80, 2);
                        spot = this.findSpawnPoint();
                        // Slots 7 and 8 use the token-box image with a 25-by-29 frame instead of
                        // 24 by 24.
                        this.sprites[7] = new StatusUnit(this, this.imgTokenBox, spot[0], spot[1], 25, 29, (byte)0, (byte)0, (byte)1, 0, (byte)1, (byte)3, true, 10, (byte)0, 20, 2);
                        spot = this.findSpawnPoint();
                        this.sprites[8] = new StatusUnit(this, this.imgTokenBox, spot[0], spot[1], 25, 29, (byte)0, (byte)0, (byte)1, 0, (byte)1, (byte)3, true, 10, (byte)0, 20, 2);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Swaps in the tileset for a world. buildMapImage draws from it, so this must run before any
     * stage of a new world is loaded. An unknown world leaves tileset null.
     */
    void loadWorldImage(int levelNo) {
        this.tileset = null;
        System.gc();
        switch(levelNo) {
            case 1:
                this.tileset = GameMidlet.loadImageIfNull(this.tileset, "/world1");
                break;
            case 2:
                this.tileset = GameMidlet.loadImageIfNull(this.tileset, "/world2");
                break;
            case 3:
                this.tileset = GameMidlet.loadImageIfNull(this.tileset, "/world3");
                break;
            default:
                break;
        }

    }

    /**
     * Restores world, stage, score, rank, XP, bombs, menu, input and game-over animation fields to
     * a new-run state. Images, player and stage data are left alone, so load rebuilds those after
     * calling this.
     */
    void resetState() {
        this.menuOpen = false;
        this.menuCursor = 0;
        this.gameOverTick = 0;
        this.frameCounter = 0;
        this.pendingKey = -99;
        this.level = 1;
        this.stage = 1;
        this.onGate = false;
        this.triggerIndex = 0;
        this.actionPressed = false;
        this.transitioning = false;
        this.sceneTimer = 0;
        this.bombCount = 5;
        this.message = "";
        this.coins = 0;
        this.rank = 1;
        this.nextRankXp = 100;
        this.xp = 10;
        this.scrollPos = 0;
        this.scrollVelocity = 0;
    }

    /**
     * Starts a run from scratch. State 1 and a blocking repaint show the loading screen before
     * each batch of image loads, and loadProgress grows by 20 per step. After the images it resets
     * run state, loads the world-1 tileset, creates the player, places it, builds stage 1, and
     * then queues the title card and a wipe into play.
     */
    public void load() {
        this.state = 1;
        this.loadProgress = 0;
        this.canvas.repaint();
        // serviceRepaints waits until the pending paint is done, so the bar updates even though
        // this method keeps the thread busy loading.
        this.canvas.serviceRepaints();
        this.imgPlayer = GameMidlet.loadImageIfNull(this.imgPlayer, "/man");
        this.imgRockman = GameMidlet.loadImageIfNull(this.imgRockman, "/rockman");
        this.imgTank = GameMidlet.loadImageIfNull(this.imgTank, "/tank");
        this.imgGun = GameMidlet.loadImageIfNull(this.imgGun, "/gun");
        this.imgHand = GameMidlet.loadImageIfNull(this.imgHand, "/hand");
        this.imgFrog = GameMidlet.loadImageIfNull(this.imgFrog, "/frog");
        this.loadProgress += 20;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.imgBullet1 = GameMidlet.loadImageIfNull(this.imgBullet1, "/bullet1");
        this.imgBullet2 = GameMidlet.loadImageIfNull(this.imgBullet2, "/bullet2");
        this.imgBullet3 = GameMidlet.loadImageIfNull(this.imgBullet3, "/bullet3");
        this.imgBullet4 = GameMidlet.loadImageIfNull(this.imgBullet4, "/bullet4");
        this.imgBombA = GameMidlet.loadImageIfNull(this.imgBombA, "/bulletbomb0");
        this.loadProgress += 20;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.imgBombB = GameMidlet.loadImageIfNull(this.imgBombB, "/bulletbomb1");
        this.imgBombC = GameMidlet.loadImageIfNull(this.imgBombC, "/bulletbomb2");
        this.imgExplosion = GameMidlet.loadImageIfNull(this.imgExplosion, "/explosion");
        this.imgGate = GameMidlet.loadImageIfNull(this.imgGate, "/transgate");
        this.imgTextBox = GameMidlet.loadImageIfNull(this.imgTextBox, "/textbox");
        this.imgToken = GameMidlet.loadImageIfNull(this.imgToken, "/tokens");
        this.imgTokenBox = GameMidlet.loadImageIfNull(this.imgTokenBox, "/tokenbox");
        this.imgStatusBar = GameMidlet.loadImageIfNull(this.imgStatusBar, "/statebar");
        this.imgFaceBg = GameMidlet.loadImageIfNull(this.imgFaceBg, "/facebg");
        this.loadProgress += 20;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.imgFace = GameMidlet.loadImageIfNull(this.imgFace, "/face");
        this.imgNumber = GameMidlet.loadImageIfNull(this.imgNumber, "/number");
        this.imgBombIcon = GameMidlet.loadImageIfNull(this.imgBombIcon, "/bombicon");
        this.imgGameText = GameMidlet.loadImageIfNull(this.imgGameText, "/gametext");
        this.imgSoundText = GameMidlet.loadImageIfNull(this.imgSoundText, "/soundtext");
        this.imgKeyPress = GameMidlet.loadImageIfNull(this.imgKeyPress, "/keypress");
        this.loadProgress += 20;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // Must run before loadWorldImage and loadLevelStart, which both take the reset level
        // value.
        this.resetState();
        this.loadWorldImage(this.level);
        this.loadProgress += 20;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // The player must exist before loadLevelStart writes its position and before loadStage,
        // whose spawn search measures distance from it.
        this.player = new Actor(this, this.imgPlayer, 0, 0, 24, 24, (byte)0, (byte)0, (byte)6, 20, (byte)1, (byte)0, false, 5, (byte)1, 300, 2);
        // Starts the player stunned. drawPlayerLayer shows that as explosion frames, and while it
        // lasts contact, bullet damage and key input are ignored.
        this.player.stun();
        this.player.inPlay = true;
        this.loadLevelStart(this.level);
        this.loadProgress += 20;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.loadStage(this.level, this.stage);
        this.loadProgress += 20;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // Scene state 1 shows the stage title card for 30 ticks once the wipe is over.
        this.setSceneState((byte)1);
        if (this.canvas.midlet.soundOn) {
            this.canvas.resources.play((byte)1);
        }

        // Switches the outer state to 2; update returns to state 0 after six wipe ticks.
        this.beginTransition(0);
    }

    void setPlayerPos(int x, int y) {
        this.player.x = x;
        this.player.y = y;
    }

    /**
     * Sets the tile tables for a world and moves the player to that world's fixed start point. For
     * world gates, updateScene passes these coordinates on to advanceLevel. An unknown world
     * leaves the position unchanged.
     */
    void loadLevelStart(int levelNo) {
        this.loadSolidTables(levelNo);
        switch(levelNo) {
            case 1:
                this.player.x = 50;
                this.player.y = 264;
                break;
            case 2:
                this.player.x = 0;
                this.player.y = 312;
                break;
            case 3:
                this.player.x = 0;
                this.player.y = 216;
                break;
            default:
                break;
        }

    }

    /**
     * Shrinks both boxes by 5 pixels on every side before the overlap test, so a 24-pixel-wide
     * frame is tested as 14 wide. Returns on the first open gate in array order and stores its
     * index for updateScene.
     */
    boolean checkTriggers() {
        for(int i = 0; i < this.triggers.length; ++i) {
            if (this.triggers[i].open && this.rectsOverlap(this.player.x + 5, this.player.y + 5, this.player.frameWidth - 10, this.player.frameHeight - 10, this.triggers[i].x + 5, this.triggers[i].y + 5, this.triggers[i].width - 10, this.triggers[i].height - 10)) {
                this.triggerIndex = (byte)i;
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the pickup vector once for each element present at the start. A touched active pickup
     * is applied and removed, an inactive one is dropped, and any other is ticked. The player box
     * is shrunk by 5 pixels per side; the pickup box is not.
     */
    void updateEntities() {
        if (this.entities != null) {
            int count = this.entities.size();
            int index = 0;
            int picked = 0;

            for(int n = 0; n < count; ++n) {
                Effect effect = (Effect)this.entities.elementAt(index);
                // only one pickup is collected per frame
                if (picked == 0 && effect.active && this.rectsOverlap(this.player.x + 5, this.player.y + 5, this.player.frameWidth - 10, this.player.frameHeight - 10, effect.x, effect.y, effect.frameWidth, effect.frameHeight)) {
                    // applyReward also opens the message box, so play freezes while the reward
                    // text shows.
                    this.applyReward(effect.code);
                    // Removal shifts the next element into this slot, so index stays put and only
                    // advances when an element is kept.
                    this.entities.removeElementAt(index);
                    picked = 1;
                } else if (!effect.active) {
                    this.entities.removeElementAt(index);
                } else {
                    effect.tick();
                    ++index;
                }
            }

        }
    }

    /**
     * Advances one tick of the inner scene state. In play it first handles a pending gate use and
     * returns; otherwise it updates the player, pickups and actors, wakes nearby actors, refreshes
     * the gate flag and replays the held key. The timed states only count down and fall back to
     * play, and game over only animates.
     */
    void updateScene() {
        switch(this.sceneState) {
            case 0:
                // A gate use is handled before any movement, and the whole tick is spent on the
                // stage swap.
                if (this.actionPressed && this.onGate) {
                    this.actionPressed = false;
                    this.onGate = false;
                    // Set before advanceLevel because loadTriggers reads the field in worlds 2 and
                    // 3.
                    this.stage = this.triggers[this.triggerIndex].targetStage;
                    this.transitioning = true;
                    // A world gate moves to stage 1 of the next world at that world's start point;
                    // the gate's own target coordinates are not used on this path.
                    if (this.triggers[this.triggerIndex].nextWorld) {
                        ++this.level;
                        // Past the third world the run ends: coins become the score and the canvas
                        // is asked for screen 8 with the credits text. No stage is loaded.
                        if (this.level > 3) {
                            this.canvas.score = this.coins;
                            this.canvas.message = this.canvas.creditsText;
                            this.canvas.pendingScreen = 8;
                            return;
                        }

                        // Order matters here. The tileset must be in place before advanceLevel
                        // rebuilds the map image, and loadLevelStart sets the tables and the start
                        // position passed on below.
                        this.loadWorldImage(this.level);
                        this.loadLevelStart(this.level);
                        this.stage = 1;
                        this.advanceLevel(this.level, this.stage, this.player.x, this.player.y);
                    } else {
                        this.advanceLevel(this.level, this.stage, this.triggers[this.triggerIndex].targetX, this.triggers[this.triggerIndex].targetY);
                    }

                    this.transitioning = false;
                    this.setSceneState((byte)1);
                    this.beginTransition(0);
                    return;
                }

                // The player updates first, then pickups, then the actors, so the pickup and
                // contact tests see the player's new position.
                this.player.update();
                this.updateEntities();
                if (this.sprites != null) {
                    for(int i = 0; i < this.sprites.length; ++i) {
                        if (this.sprites[i].inPlay) {
                            this.sprites[i].update();
                            // Contact damage: any in-play actor except variant 3 takes 5 hp from
                            // the player when its full box overlaps the player's shrunk box. The
                            // hit is skipped while the player is stunned or its hurtTimer is
                            // running.
                            if (this.sprites[i].variant != 3 && this.player.inPlay && !this.player.stunned && this.player.hurtTimer == 0 && this.rectsOverlap(this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight, this.player.x + 5, this.player.y + 5, this.player.frameWidth - 10, this.player.frameHeight - 10)) {
                                this.damagePlayer(5);
                            }
                        } else if (this.sprites[i].hp <= 0) {
                            --this.sprites[i].removeTimer;
                            if (this.sprites[i].removeTimer <= 0) {
                                this.sprites[i].reset();
                            }
                        }
                    }
                }

                this.activateNearbySprites();
                // The gate flag is recomputed every tick from the player's current position.
                if (this.checkTriggers()) {
                    this.onGate = true;
                } else {
                    this.onGate = false;
                }

                // Replays the held key every tick, so moving and firing repeat while the key stays
                // down.
                if (this.pendingKey != -99) {
                    this.dispatchKey(this.pendingKey, this.player.state);
                }
                break;
            case 1:
                // The title card lasts 30 ticks unless a key skips it.
                --this.sceneTimer;
                if (this.sceneTimer <= 0) {
                    this.setSceneState((byte)0);
                }
                break;
            case 2:
                --this.shakeTimer;
                if (this.shakeTimer <= 0) {
                    this.setSceneState((byte)0);

                    // Bomb effect: when the 20-tick shake ends, each actor whose box reaches into
                    // the view (the same test drawSprites uses), is not stunned and is not dying
                    // takes 30 damage.
                    for(int i = 0; i < this.sprites.length; ++i) {
                        if (this.sprites[i].x >= this.cameraX - this.sprites[i].frameWidth && this.sprites[i].x <= this.cameraX + 176 && this.sprites[i].y >= this.cameraY - this.sprites[i].frameHeight && this.sprites[i].y <= this.cameraY + 208 && !this.sprites[i].stunned && this.sprites[i].deathTimer <= 0) {
                            this.sprites[i].takeDamage(30);
                        }
                    }
                }
                break;
            case 3:
                --this.messageTimer;
                if (this.messageTimer <= 0) {
                    this.setSceneState((byte)0);
                }
                break;
            case 4:
                // The game-over image is loaded only when first needed. paint shows nothing but
                // the HUD for this state until the image exists.
                if (this.imgGameOver == null) {
                    this.imgGameOver = GameMidlet.loadImageIfNull(this.imgGameOver, "/gameover");
                }

                ++this.frameCounter;
                if (this.frameCounter > 1000) {
                    this.frameCounter = 0;
                }

                ++this.gameOverTick;
                // Capped at 60, the value that onKeyPressed and drawGameOver wait for.
                if (this.gameOverTick > 60) {
                    this.gameOverTick = 60;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Routes the held key by player state. States 0 and 2 accept moving and firing, state 1
     * accepts only firing, and any other state ignores the key.
     */
    void dispatchKey(int key, byte playerState) {
        switch(playerState) {
            case 0:
                this.handleKeyCommand(key);
                break;
            case 1:
                this.handleKeyOne(key);
                break;
            case 2:
                this.handleKeyCommand(key);
                break;
            default:
                break;
        }

    }

    void handleKeyOne(int key) {
        switch(key) {
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                this.player.fire();
                break;
            default:
                break;
        }
    }

    /**
     * Each direction key puts the player into state 2, which drawPlayerLayer animates as the walk
     * cycle, and then asks the player to move. Keys 1, 3, 7 and 9 give the diagonals.
     * onKeyReleased returns the player to state 0.
     */
    void handleKeyCommand(int key) {
        switch(key) {
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                this.player.fire();
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_6:
                this.player.state = 2;
                this.player.tryMove(Direction.RIGHT);
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_4:
                this.player.state = 2;
                this.player.tryMove(Direction.LEFT);
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                this.player.state = 2;
                this.player.tryMove(Direction.DOWN);
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                this.player.state = 2;
                this.player.tryMove(Direction.UP);
                break;
            case KeyCodes.KEY_1:
                this.player.state = 2;
                this.player.tryMove(Direction.UP_LEFT);
                break;
            case KeyCodes.KEY_3:
                this.player.state = 2;
                this.player.tryMove(Direction.UP_RIGHT);
                break;
            case KeyCodes.KEY_7:
                this.player.state = 2;
                this.player.tryMove(Direction.DOWN_LEFT);
                break;
            case KeyCodes.KEY_9:
                this.player.state = 2;
                this.player.tryMove(Direction.DOWN_RIGHT);
                break;
            default:
                break;
        }

    }

    /**
     * Per-frame tick. It advances the animation clock, runs the scene while the game is running
     * and the menu is closed, and counts the wipe. The wipe ends when frameTick reaches 6; at 5
     * every wipe style already covers the whole screen.
     */
    public void update() {
        ++this.frameCounter;
        if (this.frameCounter > 1000) {
            this.frameCounter = 0;
        }

        switch(this.state) {
            case 0:
                if (!this.menuOpen) {
                    this.updateScene();
                }
                break;
            case 2:
                ++this.frameTick;
                if (this.frameTick > 5) {
                    switch(this.nextState) {
                        case 0:
                            this.state = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the player with the camera offset. While stunned it shows explosion frame 10 + (8 −
     * stunTimer): a stunTimer of 8 gives frame 10 and 1 gives frame 17. Otherwise the frame is
     * facing × frames plus 0 in state 0, 1 in state 1, or 2 plus a four-step cycle in state 2. For
     * example, with 6 frames per facing and facing 2, the walk uses frames 14 to 17.
     */
    void drawPlayerLayer(Graphics g) {
        if (this.player.stunned) {
            GameMidlet.drawTiledFrame(g, this.imgExplosion, this.player.x - this.cameraX, this.player.y - this.cameraY, 24, 24, 10 + (8 - this.player.stunTimer));
            return;
        }

        // blink while invulnerable after a hit
        if (this.player.hurtTimer > 0 && this.player.hurtTimer % 2 == 0) {
            // On blink ticks the body is skipped, but its bullets are still drawn.
            this.drawSpriteBoxes(g, this.player);
            return;
        }

        switch(this.player.state) {
            case 0:
                GameMidlet.drawTiledFrame(g, this.player.image, this.player.x - this.cameraX, this.player.y - this.cameraY, this.player.frameWidth, this.player.frameHeight, this.player.facing * this.player.frames);
                break;
            case 1:
                GameMidlet.drawTiledFrame(g, this.player.image, this.player.x - this.cameraX, this.player.y - this.cameraY, this.player.frameWidth, this.player.frameHeight, this.player.facing * this.player.frames + 1);
                break;
            case 2:
                GameMidlet.drawTiledFrame(g, this.player.image, this.player.x - this.cameraX, this.player.y - this.cameraY, this.player.frameWidth, this.player.frameHeight, this.player.facing * this.player.frames + 2 + this.frameCounter / 4 % 4);
                break;
            default:
                break;
        }

        // Bullets are drawn after the body, so they appear on top of it.
        this.drawSpriteBoxes(g, this.player);
    }

    /**
     * Draws the active bullets of one actor that reach into the view. A bullet with wait 0 is
     * drawn by its type: type 1 loops four frames every 4 ticks, type 2 loops three frames every 2
     * ticks, type 3 uses aim as the frame, and any other type draws the whole image.
     */
    void drawSpriteBoxes(Graphics g, Actor owner) {
        for(int i = 0; i < owner.units.length; ++i) {
            // The view test keeps anything whose box reaches into the 176-by-208 screen rectangle
            // placed at the camera offset.
            if (owner.units[i].x >= this.cameraX - owner.units[i].width && owner.units[i].x <= this.cameraX + 176 && owner.units[i].y >= this.cameraY - owner.units[i].height && owner.units[i].y <= this.cameraY + 208 && owner.units[i].active) {
                if (owner.units[i].wait == 0) {
                    switch(owner.units[i].type) {
                        case 1:
                            GameMidlet.drawTiledFrame(g, owner.units[i].image, owner.units[i].x - this.cameraX, owner.units[i].y - this.cameraY, owner.units[i].width, owner.units[i].height, this.frameCounter / 4 % 4);
                            break;
                        case 2:
                            GameMidlet.drawTiledFrame(g, owner.units[i].image, owner.units[i].x - this.cameraX, owner.units[i].y - this.cameraY, owner.units[i].width, owner.units[i].height, this.frameCounter / 2 % 3);
                            break;
                        case 3:
                            GameMidlet.drawTiledFrame(g, owner.units[i].image, owner.units[i].x - this.cameraX, owner.units[i].y - this.cameraY, owner.units[i].width, owner.units[i].height, owner.units[i].aim);
                            break;
                        default:
                            g.drawImage(owner.units[i].image, owner.units[i].x - this.cameraX, owner.units[i].y - this.cameraY, 0);
                            break;
                    }
                } else {
                    // While wait is non-zero a burst frame is drawn instead, centred by (burst
                    // size − width) >> 1; a 6-pixel bullet under the 15-pixel burst shifts left
                    // (15 − 6) >> 1 = 4 pixels. Types 1 and 2 show frame 8 − wait, type 3 shows
                    // frame 10 − wait, and type 0 cycles through 3 − wait % 3.
                    switch(owner.units[i].type) {
                        case 0:
                            GameMidlet.drawTiledFrame(g, this.imgBombC, owner.units[i].x - this.cameraX - (15 - owner.units[i].width >> 1), owner.units[i].y - this.cameraY, 15, 15, 3 - owner.units[i].wait % 3);
                            break;
                        case 1:
                        case 2:
                            GameMidlet.drawTiledFrame(g, this.imgBombA, owner.units[i].x - this.cameraX - (12 - owner.units[i].width >> 1), owner.units[i].y - this.cameraY, 12, 12, 8 - owner.units[i].wait);
                            break;
                        case 3:
                            GameMidlet.drawTiledFrame(g, this.imgBombB, owner.units[i].x - this.cameraX - (12 - owner.units[i].width >> 1), owner.units[i].y - this.cameraY, 12, 12, 10 - owner.units[i].wait);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Linear search for a tile id in a table; returns true when the id is listed. An empty table
     * lists nothing.
     */
    public boolean isSolidIn(byte tile, byte[] tiles) {
        for(int i = 0; i < tiles.length; ++i) {
            if (tile == tiles[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Places the camera so the player sits 88 pixels from the left and 72 from the top, then
     * clamps it to the map. For example, a player at x 300 on a 360-pixel-wide map gives 212,
     * which is clamped to 360 − 176 = 184. The vertical limit uses 175 because the HUD starts at y
     * 175.
     */
    void drawBackground(Graphics g) {
        this.cameraX = this.player.x - 88;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraX > this.mapPixelWidth - 176) {
            this.cameraX = this.mapPixelWidth - 176;
        }

        this.cameraY = this.player.y - 72;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        if (this.cameraY > this.mapPixelHeight - 175) {
            this.cameraY = this.mapPixelHeight - 175;
        }

        // The pre-rendered map is blitted in one call at minus the camera offset.
        g.drawImage(this.mapImage, -1 * this.cameraX, -1 * this.cameraY, 0);
    }

    /**
     * Draws every in-play actor that reaches into the view. Stunned actors show explosion frame 10
     * + (8 − stunTimer) and dying actors frame 10 − deathTimer; in both cases the body and bullets
     * are skipped for that frame.
     */
    void drawSprites(Graphics g) {
        if (this.sprites != null) {
            for(int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i].inPlay) {
                    if (this.sprites[i].x >= this.cameraX - this.sprites[i].frameWidth && this.sprites[i].x <= this.cameraX + 176 && this.sprites[i].y >= this.cameraY - this.sprites[i].frameHeight && this.sprites[i].y <= this.cameraY + 208) {
                        if (this.sprites[i].stunned) {
                            GameMidlet.drawTiledFrame(g, this.imgExplosion, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY, 24, 24, 10 + (8 - this.sprites[i].stunTimer));
                            continue;
                        }

                        if (this.sprites[i].deathTimer > 0) {
                            GameMidlet.drawTiledFrame(g, this.imgExplosion, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY, 24, 24, 10 - this.sprites[i].deathTimer);
                            continue;
                        }

                        // The small hp bar shows only while the actor's cooldown is running;
                        // hitTarget starts that cooldown on each hit.
                        if (this.sprites[i].cooldown > 0) {
                            this.drawHpBar(g, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY - 3, this.sprites[i].maxHp, this.sprites[i].hp);
                        }

                        // Variants 0 and 2 animate like the player. Variant 1 loops four frames
                        // from the facing base in states 1 and 2, and variant 3 always shows frame
                        // 0, raised 5 pixels.
                        switch(this.sprites[i].variant) {
                            case 0:
                            case 2:
                                switch(this.sprites[i].state) {
                                    case 0:
                                        GameMidlet.drawTiledFrame(g, this.sprites[i].image, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY, this.sprites[i].frameWidth, this.sprites[i].frameHeight, this.sprites[i].facing * this.sprites[i].frames);
                                        break;
                                    case 1:
                                        GameMidlet.drawTiledFrame(g, this.sprites[i].image, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY, this.sprites[i].frameWidth, this.sprites[i].frameHeight, this.sprites[i].facing * this.sprites[i].frames + 1);
                                        break;
                                    case 2:
                                        GameMidlet.drawTiledFrame(g, this.sprites[i].image, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY, this.sprites[i].frameWidth, this.sprites[i].frameHeight, this.sprites[i].facing * this.sprites[i].frames + 2 + this.frameCounter / 4 % 4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch(this.sprites[i].state) {
                                    case 0:
                                        GameMidlet.drawTiledFrame(g, this.sprites[i].image, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY, this.sprites[i].frameWidth, this.sprites[i].frameHeight, this.sprites[i].facing * this.sprites[i].frames);
                                        break;
                                    case 1:
                                    case 2:
                                        GameMidlet.drawTiledFrame(g, this.sprites[i].image, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY, this.sprites[i].frameWidth, this.sprites[i].frameHeight, this.sprites[i].facing * this.sprites[i].frames + this.frameCounter / 4 % 4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                GameMidlet.drawTiledFrame(g, this.sprites[i].image, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY - 5, this.sprites[i].frameWidth, this.sprites[i].frameHeight, 0);
                                break;
                            default:
                                break;
                        }
                    }

                    // Bullets are drawn even when the actor itself is out of view, so they stay
                    // visible after their shooter leaves the screen. Variant 3 never draws
                    // bullets, and variant 1 only when it has units.
                    switch(this.sprites[i].variant) {
                        case 0:
                        case 2:
                            this.drawSpriteBoxes(g, this.sprites[i]);
                            break;
                        case 1:
                            if (this.sprites[i].units != null) {
                                this.drawSpriteBoxes(g, this.sprites[i]);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Each open gate in view is drawn twice. The base loops frames 0–2 every 4 ticks, 10 pixels
     * lower; frame 3 is drawn 2 pixels left and lifted by 0, 4, 8 or 12 pixels in turn.
     */
    void drawTriggers(Graphics g) {
        for(int i = 0; i < this.triggers.length; ++i) {
            if (this.triggers[i].open && this.triggers[i].x >= this.cameraX - this.triggers[i].width && this.triggers[i].x <= this.cameraX + 176 && this.triggers[i].y >= this.cameraY - this.triggers[i].height && this.triggers[i].y <= this.cameraY + 208) {
                GameMidlet.drawTiledFrame(g, this.triggers[i].image, this.triggers[i].x - this.cameraX, this.triggers[i].y - this.cameraY + 10, this.triggers[i].width, this.triggers[i].height, this.frameCounter / 4 % 3);
                GameMidlet.drawTiledFrame(g, this.triggers[i].image, this.triggers[i].x - this.cameraX - 2, this.triggers[i].y - this.cameraY + 10 - this.frameCounter / 4 % 4 * 4, this.triggers[i].width, this.triggers[i].height, 3);
            }
        }

    }

    /**
     * Draws active pickups in view, using the reward code as the frame index, so the token image's
     * frames follow the order of applyReward's codes.
     */
    void drawEntities(Graphics g) {
        int count = this.entities.size();

        for(int i = 0; i < count; ++i) {
            Effect effect = (Effect)this.entities.elementAt(i);
            if (effect.active && effect.x >= this.cameraX - effect.width && effect.x <= this.cameraX + 176 && effect.y >= this.cameraY - effect.height && effect.y <= this.cameraY + 208) {
                // blink when about to expire
                if (effect.lifeTimer < 50) {
                    if (effect.lifeTimer % 2 == 0) {
                        GameMidlet.drawTiledFrame(g, effect.image, effect.x - this.cameraX, effect.y - this.cameraY, effect.width, effect.height, effect.code);
                    }
                } else {
                    GameMidlet.drawTiledFrame(g, effect.image, effect.x - this.cameraX, effect.y - this.cameraY, effect.width, effect.height, effect.code);
                }
            }
        }

    }

    /**
     * Draws the frame for the current inner state, then the HUD and, when it is open, the pause
     * menu on top. During a stage swap the play branch returns early and skips the HUD too.
     */
    void paint(Graphics g) {
        switch(this.sceneState) {
            case 0:
                if (this.transitioning) {
                    return;
                }

                this.drawBackground(g);
                this.drawTriggers(g);
                this.drawEntities(g);
                this.drawSprites(g);
                this.drawPlayerLayer(g);
                break;
            case 1: {
                this.drawBackground(g);
                // The box and the text are centred as (screen size − item size) >> 1, because the
                // shift binds after the subtraction; a 120-pixel box on the 176-pixel screen lands
                // at x 28.
                g.drawImage(this.imgTextBox, 176 - this.imgTextBox.getWidth() >> 1, 208 - this.imgTextBox.getHeight() >> 1, 0);
                String name = this.getStageName(this.level, this.stage);
                // The previous colour is saved and restored so later drawing is not left in white.
                int color = g.getColor();
                g.setColor(255, 255, 255);
                g.drawString(name, 176 - GameCanvas.font.stringWidth(name) >> 1, 100, 0);
                g.setColor(color);
                break;
            }
            case 2:
                // Bomb shake: the camera uses a 72-pixel left offset here, and the map jumps 5
                // pixels left or right on alternate ticks by the parity of shakeTimer. The player
                // is drawn before the actors in this state, so actors overlap it.
                this.cameraX = this.player.x - 72;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }

                if (this.cameraX > this.mapPixelWidth - 176) {
                    this.cameraX = this.mapPixelWidth - 176;
                }

                this.cameraY = this.player.y - 72;
                if (this.cameraY < 0) {
                    this.cameraY = 0;
                }

                if (this.cameraY > this.mapPixelHeight - 175) {
                    this.cameraY = this.mapPixelHeight - 175;
                }

                g.drawImage(this.mapImage, -1 * this.cameraX + (this.shakeTimer % 2 == 0 ? -5 : 5), -1 * this.cameraY, 0);
                this.drawTriggers(g);
                this.drawEntities(g);
                this.drawPlayerLayer(g);
                this.drawSprites(g);
                break;
            // Message box over the frozen play scene; the text comes from applyReward or addXp.
            case 3: {
                this.drawBackground(g);
                this.drawTriggers(g);
                this.drawEntities(g);
                this.drawPlayerLayer(g);
                this.drawSprites(g);
                g.drawImage(this.imgTextBox, 176 - this.imgTextBox.getWidth() >> 1, 208 - this.imgTextBox.getHeight() >> 1, 0);
                int color = g.getColor();
                g.setColor(255, 255, 255);
                g.drawString(this.message, 176 - GameCanvas.font.stringWidth(this.message) >> 1, 100, 0);
                g.setColor(color);
                break;
            }
            case 4:
                // Only the HUD shows until updateScene has loaded the game-over image.
                if (this.imgGameOver != null) {
                    this.drawBackground(g);
                    this.drawGameOver(g);
                }
                break;
            default:
                break;
        }

        this.drawHud(g);
        if (this.menuOpen) {
            this.drawSettingsMenu(g);
        }

    }

    /**
     * HUD strip from y 175 down: face, status bar, coin and rank numbers, bomb count, and the hp
     * and XP bars. The hp bar is red (0xFF0000) while hurtTimer is above 7, which damagePlayer
     * sets to 10, and yellow otherwise.
     */
    void drawHud(Graphics g) {
        g.drawImage(this.imgFaceBg, 0, 175, 0);
        GameMidlet.drawTiledFrame(g, this.imgFace, 5, 179, 25, 25, 0);
        g.drawImage(this.imgStatusBar, 32, 175, 0);
        this.drawNumber(g, this.coins, 122, 180);
        this.drawNumber(g, this.rank, 122, 193);
        g.drawImage(this.imgBombIcon, 140, 193, 0);
        this.drawNumber(g, this.bombCount, 160, 196);
        if (this.player.hurtTimer > 7) {
            this.drawBar(g, this.player.maxHp, this.player.hp, 61, 182, 16711680);
        } else {
            this.drawBar(g, this.player.maxHp, this.player.hp, 61, 182, 16776960);
        }

        this.drawBar(g, this.nextRankXp, this.xp, 61, 197, 255);
    }

    /**
     * Scales value with integer steps. For max 300 and value 150 the divisor is 30000 / 31 = 967
     * and the width is 15000 / 967 = 15, while value equal to max gives 31. max must be positive,
     * and a value above max draws a longer bar.
     */
    void drawBar(Graphics g, int max, int value, int x, int y, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        // bar is 31 pixels wide when full
        g.fillRect(x, y, value * 100 / (max * 100 / 31), 5);
        g.setColor(oldColor);
    }

    /**
     * Picks the drawing by outer state; during a wipe only the wipe is drawn.
     */
    public void render(Graphics g) {
        switch(this.state) {
            case 0:
                this.paint(g);
                break;
            case 1:
                this.drawLoading(g);
                break;
            case 2:
                this.drawTransition(g);
                break;
            default:
                break;
        }

    }

    /**
     * Ignores keys unless the game is running. With the menu open, keys only move the cursor,
     * confirm a row or close the menu. Otherwise the left soft key opens the menu in any scene
     * state, and every other key is handled by scene state.
     */
    public void onKeyPressed(int key) {
        if (this.state != 0) {
            return;
        }

        if (this.menuOpen) {
            switch(key) {
                case KeyCodes.KEY_SOFT_RIGHT:
                    this.menuOpen = false;
                    break;
                case KeyCodes.KEY_SOFT_LEFT:
                case KeyCodes.KEY_FIRE:
                case KeyCodes.KEY_5:
                    switch(this.menuCursor) {
                        case 0:
                            this.menuOpen = false;
                            break;
                        case 1:
                            // The sound row flips the midlet flag and stops or restarts track 1 to
                            // match.
                            if (this.canvas.midlet.soundOn) {
                                this.canvas.midlet.soundOn = false;
                                this.canvas.resources.stop((byte)1);
                                break;
                            }

                            this.canvas.midlet.soundOn = true;
                            this.canvas.resources.play((byte)1);
                            break;
                        case 2:
                            // Quit asks the canvas for screen 1 and stops the music; the menu flag
                            // stays set.
                            this.canvas.pendingScreen = 1;
                            if (this.canvas.midlet.soundOn) {
                                this.canvas.resources.stop((byte)1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case KeyCodes.KEY_DOWN:
                case KeyCodes.KEY_8:
                    // Cursor movement wraps, so down from row 2 goes to row 0 and up from row 0
                    // goes to row 2.
                    ++this.menuCursor;
                    if (this.menuCursor > 2) {
                        this.menuCursor = 0;
                    }
                    break;
                case KeyCodes.KEY_UP:
                case KeyCodes.KEY_2:
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = 2;
                    }
                    break;
                default:
                    break;
            }

            return;
        }

        if (key == KeyCodes.KEY_SOFT_LEFT) {
            this.menuOpen = true;
            return;
        }

        switch(this.sceneState) {
            case 0:
                // Keys are ignored while the player is stunned.
                if (!this.player.stunned) {
                    // On a gate, fire and 5 request the stage change instead of shooting, and they
                    // are not stored as the held key.
                    if (this.onGate) {
                        switch(key) {
                            case KeyCodes.KEY_FIRE:
                            case KeyCodes.KEY_5:
                                this.actionPressed = true;
                                return;
                            default:
                                break;
                        }
                    }

                    // The counter is decremented first and set back to 0 when it goes negative, so
                    // a press with no bombs left does nothing. KEY_0 still becomes the held key
                    // below.
                    if (key == KeyCodes.KEY_0) {
                        --this.bombCount;
                        if (this.bombCount >= 0) {
                            this.setSceneState((byte)2);
                        } else {
                            this.bombCount = 0;
                        }
                    }

                    // Every key that reaches this point, including fire when not on a gate,
                    // becomes the held key that updateScene replays.
                    this.pendingKey = key;
                }
                break;
            // Any key skips the rest of the title card.
            case 1:
                this.setSceneState((byte)0);
                break;
            case 3:
                // The box can be dismissed only after at least 6 of its 25 ticks, when
                // messageTimer has dropped below 20.
                if (this.messageTimer < 20) {
                    this.setSceneState((byte)0);
                }
                break;
            case 4:
                // Once the drop animation settles at tick 60, any key ends the run. Coins become
                // the score, and the canvas goes to screen 6 if GameMidlet reports a high score,
                // otherwise to screen 1.
                if (this.gameOverTick == 60) {
                    this.canvas.score = this.coins;
                    if (GameMidlet.isHighScore(this.coins)) {
                        this.canvas.pendingScreen = 6;
                    } else {
                        this.canvas.pendingScreen = 1;
                    }

                    if (this.canvas.midlet.soundOn) {
                        this.canvas.resources.stop((byte)1);
                    }
                }

                // In game over no key becomes the held key.
                return;
            default:
                break;
        }
    }

    /**
     * Any release, not only the release of the held key, returns the player from state 1 or 2 to
     * state 0 and clears the held key.
     */
    public void onKeyReleased(int key) {
        if (this.player != null && (this.player.state == 2 || this.player.state == 1)) {
            this.player.state = 0;
        }

        this.pendingKey = -99;
    }

    /**
     * Chooses the wipe drawing; each one is a black cover that grows with frameTick.
     */
    void drawTransition(Graphics g) {
        switch(this.transitionStyle) {
            case 0:
                this.drawWipeVertical(g);
                break;
            case 1:
                this.drawWipeHorizontal(g);
                break;
            case 2:
                this.drawWipeCenter(g);
                break;
            default:
                break;
        }

    }

    /**
     * Nineteen vertical strips 10 pixels apart, each frameTick × 2 wide. At frameTick 5 the strips
     * are 10 wide and meet, covering 190 pixels of the 176-pixel width.
     */
    void drawWipeVertical(Graphics g) {
        int color = g.getColor();
        g.setColor(0, 0, 0);

        for(int i = 0; i < 19; ++i) {
            g.fillRect(i * 10, 0, this.frameTick * 2, 208);
        }

        g.setColor(color);
    }

    /**
     * Twenty-two horizontal bands 10 pixels apart that grow by 2 pixels per tick. At frameTick 5
     * they cover 220 pixels of the 208-pixel height.
     */
    void drawWipeHorizontal(Graphics g) {
        int color = g.getColor();
        g.setColor(0, 0, 0);

        for(int i = 0; i < 22; ++i) {
            g.fillRect(0, i * 10, 176, this.frameTick * 2);
        }

        g.setColor(color);
    }

    /**
     * Two bars close in from the left and right at 18 pixels per tick. At frameTick 5 each is 90
     * wide, 180 in total, which exceeds the 176-pixel width.
     */
    void drawWipeCenter(Graphics g) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.frameTick * 18, 208);
        g.fillRect(176 - this.frameTick * 18, 0, this.frameTick * 18, 208);
        g.setColor(color);
    }

    /**
     * Starts a wipe toward nextState. It resets the counter, picks a style with
     * GameMidlet.nextRandom bounded by 3, and sets the outer state to 2.
     */
    void beginTransition(int nextState) {
        this.frameTick = 0;
        this.nextState = nextState;
        this.transitionStyle = (byte)GameMidlet.nextRandom(random, 3);
        this.state = 2;
    }

    /**
     * Black screen with a red 141-by-6 outline at (17, 93), filled in white from x 18 for
     * loadProgress pixels, with a centred caption below it.
     */
    void drawLoading(Graphics g) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        String text = "资源装载中";
        g.setColor(255, 0, 0);
        g.drawRect(17, 93, 141, 6);
        g.setColor(255, 255, 255);
        g.fillRect(18, 94, this.loadProgress, 5);
        g.drawString(text, 176 - GameCanvas.font.stringWidth(text) >> 1, 110, 0);
        g.setColor(color);
    }

    public void onShow() {
    }

    /**
     * Pauses by opening the menu when the screen is hidden during active play; other scene states
     * are left alone, and onShow does not close the menu.
     */
    public void onHide() {
        if (this.state == 0 && this.sceneState == 0) {
            this.menuOpen = true;
        }

    }

    /**
     * Reads the resource named /map + world + stage + .dat, for example /map23.dat for world 2
     * stage 3. The format is a row-count byte, a column-count byte, then rows × columns tile ids
     * row by row. An IOException keeps whatever part of the grid was already read.
     */
    void loadMap(int levelNo, int stageNo) {
        InputStream in = this.getClass().getResourceAsStream("/map" + levelNo + stageNo + ".dat");

        try {
            this.mapData = null;
            System.gc();
            // The counts are cast to signed bytes, so a map can have at most 127 rows and 127
            // columns.
            this.mapRows = (byte)in.read();
            this.mapCols = (byte)in.read();
            // 24 pixels per tile, so 15 columns give a 360-pixel-wide map.
            this.mapPixelWidth = this.mapCols * 24;
            this.mapPixelHeight = this.mapRows * 24;
            this.mapData = new byte[this.mapRows][this.mapCols];

            for(int row = 0; row < this.mapRows; ++row) {
                for(int col = 0; col < this.mapCols; ++col) {
                    this.mapData[row][col] = (byte)in.read();
                }
            }

            in.close();
        } catch (IOException e) {
        }

    }

    /**
     * Renders the whole grid once into an off-screen image the size of the map, filled black first
     * and then drawn with each tile id as the frame number in the tileset. drawBackground then
     * blits this single image every frame. Exceptions are swallowed, leaving mapImage null or only
     * partly drawn.
     */
    void buildMapImage() {
        try {
            this.mapImage = null;
            System.gc();
            // Image.createImage with a width and height returns a mutable image, whose Graphics
            // draws into it.
            this.mapImage = Image.createImage(this.mapPixelWidth, this.mapPixelHeight);
            Graphics g = this.mapImage.getGraphics();
            int color = g.getColor();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.mapPixelWidth, this.mapPixelHeight);
            g.setColor(color);

            for(int row = 0; row < this.mapRows; ++row) {
                for(int col = 0; col < this.mapCols; ++col) {
                    GameMidlet.drawTiledFrame(g, this.tileset, col * 24, row * 24, 24, 24, this.mapData[row][col]);
                }
            }

        } catch (Exception e) {
        }
    }

    // Tile test for a move in direction dir; positions outside the map count as a hit.
    public boolean collides(int x, int y, byte dir, byte step, int width, int height, byte[] tiles) {
        // Inside the bounds, dir counts clockwise from 0 in 45-degree steps (0 up, 2 right, 4
        // down, 6 left, odd values diagonal), as the offsets in each case show. Each case probes
        // one tile at the leading corner after a move of step pixels and returns whether that tile
        // is listed in tiles. Straight moves probe only the column or row of the top-left corner.
        if (x > 0 && x < this.mapPixelWidth - width && y > 0 && y < this.mapPixelHeight - height) {
            switch(dir) {
                case 0: {
                    if (y <= 0) {
                        return false;
                    }

                    // Clamping top at 0 keeps the row index valid when the step would reach past
                    // the top edge.
                    int top = y - step;
                    if (top < 0) {
                        top = 0;
                    }

                    int row = top / 24;
                    int col = x / 24;
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }

                    return false;
                }
                case 1: {
                    if (x >= instance.mapPixelWidth - width) {
                        return false;
                    }

                    int right = x + step;
                    if (right > instance.mapPixelWidth - width) {
                        right = instance.mapPixelWidth - width;
                    }

                    // Column under the right edge after the move. With x 100, width 24 and step 4
                    // it is (104 + 23) / 24 = 5, the column spanning x 120–143.
                    int col = (right + width - 1) / 24;
                    if (col >= instance.mapCols) {
                        col = instance.mapCols - 1;
                    }

                    if (y <= 0) {
                        return false;
                    }

                    int top = y - step;
                    if (top < 0) {
                        top = 0;
                    }

                    int row = top / 24;
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }

                    return false;
                }
                case 2: {
                    if (x >= instance.mapPixelWidth - width) {
                        return false;
                    }

                    int right = x + step;
                    if (right > instance.mapPixelWidth - width) {
                        right = instance.mapPixelWidth - width;
                    }

                    int col = (right + width - 1) / 24;
                    if (col >= instance.mapCols) {
                        col = instance.mapCols - 1;
                    }

                    int row = y / 24;
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }

                    return false;
                }
                case 3: {
                    if (x >= instance.mapPixelWidth - width) {
                        return false;
                    }

                    int right = x + step;
                    if (right > instance.mapPixelWidth - width) {
                        right = instance.mapPixelWidth - width;
                    }

                    int col = (right + width - 1) / 24;
                    if (col >= instance.mapCols) {
                        col = instance.mapCols - 1;
                    }

                    if (y >= instance.mapPixelHeight - height) {
                        return false;
                    }

                    int bottom = y + step;
                    if (bottom > instance.mapPixelHeight - height) {
                        bottom = instance.mapPixelHeight - height;
                    }

                    // Row under the bottom edge after the move, found the same way as the column
                    // under the right edge.
                    int row = (bottom + height - 1) / 24;
                    if (row >= instance.mapRows) {
                        row = instance.mapRows - 1;
                    }

                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }

                    return false;
                }
                case 4: {
                    if (y >= instance.mapPixelHeight - height) {
                        return false;
                    }

                    int bottom = y + step;
                    if (bottom > instance.mapPixelHeight - height) {
                        bottom = instance.mapPixelHeight - height;
                    }

                    int row = (bottom + height - 1) / 24;
                    if (row >= instance.mapRows) {
                        row = instance.mapRows - 1;
                    }

                    int col = x / 24;
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }

                    return false;
                }
                case 5: {
                    if (x <= 0) {
                        return false;
                    }

                    int left = x - step;
                    if (x - step < 0) {
                        left = 0;
                    }

                    int col = left / 24;
                    if (y >= instance.mapPixelHeight - height) {
                        return false;
                    }

                    int bottom = y + step;
                    if (bottom > instance.mapPixelHeight - height) {
                        bottom = instance.mapPixelHeight - height;
                    }

                    int row = (bottom + height - 1) / 24;
                    if (row >= instance.mapRows) {
                        row = instance.mapRows - 1;
                    }

                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }

                    return false;
                }
                case 6: {
                    if (x <= 0) {
                        return false;
                    }

                    int col = (x - step) / 24;
                    int row = y / 24;
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }

                    return false;
                }
                case 7: {
                    if (x <= 0) {
                        return false;
                    }

                    int left = x - step;
                    if (x - step < 0) {
                        left = 0;
                    }

                    int col = left / 24;
                    if (y <= 0) {
                        return false;
                    }

                    int top = y - step;
                    if (top < 0) {
                        top = 0;
                    }

                    int row = top / 24;
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }

                    return false;
                }
                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Decides whether a bullet at x, y hits. A bullet still in its wait phase never hits. Against
     * the player it deals a fixed 5 damage, whatever the bullet's own damage, under the same
     * vulnerability rule as contact damage.
     */
    public boolean hitTarget(Actor owner, MobileActor bullet, int x, int y, byte dir, byte step, int width, int height, boolean targetPlayer) {
        if (bullet.wait > 0) {
            return false;
        }

        if (targetPlayer) {
            if (this.player.inPlay && !this.player.stunned && this.player.hurtTimer == 0 && this.rectsOverlap(x, y, width, height, this.player.x + 5, this.player.y + 5, this.player.frameWidth - 10, this.player.frameHeight - 10)) {
                this.damagePlayer(5);
                return true;
            }
        } else {
            // Otherwise the first actor in slot order that is in play, not stunned and not dying
            // gets startCooldown and then takeDamage with the bullet's damage. One bullet hits at
            // most one target.
            for(int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i].inPlay && !this.sprites[i].stunned && this.sprites[i].deathTimer <= 0 && this.rectsOverlap(x, y, width, height, this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight)) {
                    this.sprites[i].startCooldown();
                    this.sprites[i].takeDamage(bullet.damage);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tests a bullet rectangle against other bullets. With targetPlayer set it checks the player's
     * active units; otherwise it checks the active units of in-play actors that have any. It only
     * reports an overlap and changes neither bullet.
     */
    public boolean hitBullet(Actor owner, MobileActor bullet, int x, int y, byte dir, byte step, int width, int height, boolean targetPlayer) {
        if (targetPlayer) {
            for(int i = 0; i < this.player.units.length; ++i) {
                if (this.player.units[i].active && this.rectsOverlap(x, y, width, height, this.player.units[i].x, this.player.units[i].y, this.player.units[i].width, this.player.units[i].height)) {
                    return true;
                }
            }
        } else {
            for(int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i].inPlay && this.sprites[i].units != null) {
                    for(int j = 0; j < this.sprites[i].units.length; ++j) {
                        if (this.sprites[i].units[j].active && this.rectsOverlap(x, y, width, height, this.sprites[i].units[j].x, this.sprites[i].units[j].y, this.sprites[i].units[j].width, this.sprites[i].units[j].height)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    // Returns true when the move is blocked by the map edge or by another actor.
    public boolean moveSprite(Actor actor, int x, int y, byte dir, byte step, int width, int height, boolean targetPlayer) {
        // The map-edge test in each case covers only the edges the move heads toward; dir 1, for
        // example, checks the right and top edges. The rectangle is then tested as given against
        // the player (unless actor is the player) and against every other slot in sprites, using
        // full frames without the 5-pixel shrink.
        switch(dir) {
            case 0: {
                if (y <= 0) {
                    return true;
                }

                if (actor != this.player && this.rectsOverlap(x, y, width, height, this.player.x, this.player.y, this.player.frameWidth, this.player.frameHeight)) {
                    return true;
                }

                for(int i = 0; i < this.sprites.length; ++i) {
                    if (actor != this.sprites[i] && this.rectsOverlap(x, y, width, height, this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight)) {
                        return true;
                    }
                }

                return false;
            }
            case 1: {
                if (x >= instance.mapPixelWidth - width) {
                    return true;
                }

                if (y <= 0) {
                    return true;
                }

                if (actor != this.player && this.rectsOverlap(x, y, width, height, this.player.x, this.player.y, this.player.frameWidth, this.player.frameHeight)) {
                    return true;
                }

                for(int i = 0; i < this.sprites.length; ++i) {
                    if (actor != this.sprites[i] && this.rectsOverlap(x, y, width, height, this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight)) {
                        return true;
                    }
                }

                return false;
            }
            case 2: {
                if (x >= instance.mapPixelWidth - width) {
                    return true;
                }

                if (actor != this.player && this.rectsOverlap(x, y, width, height, this.player.x, this.player.y, this.player.frameWidth, this.player.frameHeight)) {
                    return true;
                }

                for(int i = 0; i < this.sprites.length; ++i) {
                    if (actor != this.sprites[i] && this.rectsOverlap(x, y, width, height, this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight)) {
                        return true;
                    }
                }

                return false;
            }
            case 3: {
                if (x >= instance.mapPixelWidth - width) {
                    return true;
                }

                if (y >= instance.mapPixelHeight - height) {
                    return true;
                }

                if (actor != this.player && this.rectsOverlap(x, y, width, height, this.player.x, this.player.y, this.player.frameWidth, this.player.frameHeight)) {
                    return true;
                }

                for(int i = 0; i < this.sprites.length; ++i) {
                    if (actor != this.sprites[i] && this.rectsOverlap(x, y, width, height, this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight)) {
                        return true;
                    }
                }

                return false;
            }
            case 4: {
                if (y >= instance.mapPixelHeight - height) {
                    return true;
                }

                if (actor != this.player && this.rectsOverlap(x, y, width, height, this.player.x, this.player.y, this.player.frameWidth, this.player.frameHeight)) {
                    return true;
                }

                for(int i = 0; i < this.sprites.length; ++i) {
                    if (actor != this.sprites[i] && this.rectsOverlap(x, y, width, height, this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight)) {
                        return true;
                    }
                }

                return false;
            }
            case 5: {
                if (x <= 0) {
                    return true;
                }

                if (y >= instance.mapPixelHeight - height) {
                    return true;
                }

                if (actor != this.player && this.rectsOverlap(x, y, width, height, this.player.x, this.player.y, this.player.frameWidth, this.player.frameHeight)) {
                    return true;
                }

                for(int i = 0; i < this.sprites.length; ++i) {
                    if (actor != this.sprites[i] && this.rectsOverlap(x, y, width, height, this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight)) {
                        return true;
                    }
                }

                return false;
            }
            case 6: {
                if (x <= 0) {
                    return true;
                }

                if (actor != this.player && this.rectsOverlap(x, y, width, height, this.player.x, this.player.y, this.player.frameWidth, this.player.frameHeight)) {
                    return true;
                }

                for(int i = 0; i < this.sprites.length; ++i) {
                    if (actor != this.sprites[i] && this.rectsOverlap(x, y, width, height, this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight)) {
                        return true;
                    }
                }

                return false;
            }
            case 7: {
                if (x <= 0) {
                    return true;
                }

                if (y <= 0) {
                    return true;
                }

                if (actor != this.player && this.rectsOverlap(x, y, width, height, this.player.x, this.player.y, this.player.frameWidth, this.player.frameHeight)) {
                    return true;
                }

                for(int i = 0; i < this.sprites.length; ++i) {
                    if (actor != this.sprites[i] && this.rectsOverlap(x, y, width, height, this.sprites[i].x, this.sprites[i].y, this.sprites[i].frameWidth, this.sprites[i].frameHeight)) {
                        return true;
                    }
                }

                return false;
            }
            default:
                return false;
        }
    }

    // Like canStep, but when a straight step fails it looks up to three tiles to each side
    // and slides the actor diagonally toward the nearer opening.
    public boolean stepSprite(Actor actor, int x, int y, byte dir, byte step, int width, int height, byte[] tiles) {
        // Diagonal directions give the same single-corner result as canStep and never slide. For
        // straight directions the probe matches canStep: the tile under the leading edge is
        // checked, and when the actor straddles two tiles both must be listed. A passing probe
        // returns true and clears slideDir.
        switch(dir) {
            case 0: {
                if (y <= 0) {
                    return false;
                }

                int top = y - step;
                if (top < 0) {
                    top = 0;
                }

                int row = top / 24;
                int col = x / 24;
                if (x % 24 == 0) {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        actor.slideDir = 0;
                        return true;
                    }
                } else {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles) && instance.isSolidIn(instance.mapData[row][col + 1], tiles)) {
                        actor.slideDir = 0;
                        return true;
                    }

                    // When the actor straddles two columns, the side scan starts from the second
                    // of them.
                    ++col;
                }

                // The slide side is chosen once and kept in actor.slideDir, so repeated blocked
                // steps keep sliding the same way until a direct step succeeds. Up to three tiles
                // on each side of the target row are scanned for a listed tile. If both sides have
                // one, the nearer wins, and a tie goes to -1. For example, a listed tile two
                // columns ahead and one behind gives forwardSteps 2 and backSteps 1, so slide is
                // -1.
                byte slide;
                if (actor.slideDir == 0) {
                    int forwardSteps = 0;
                    boolean forwardOpen = false;
                    // The pre-increment counts before the test, so a hit next to the start counts
                    // as 1 and a fruitless scan ends above 3 or is cut short by the map edge.
                    for(int scan = col + 1; scan < this.mapCols && ++forwardSteps <= 3; ++scan) {
                        if (instance.isSolidIn(instance.mapData[row][scan], tiles)) {
                            forwardOpen = true;
                            break;
                        }
                    }

                    int backSteps = 0;
                    boolean backOpen = false;
                    for(int scan = col - 1; scan >= 0 && ++backSteps <= 3; --scan) {
                        if (instance.isSolidIn(instance.mapData[row][scan], tiles)) {
                            backOpen = true;
                            break;
                        }
                    }

                    // When neither side has a listed tile, slide stays 0 and is stored, so the
                    // scan runs again on the next blocked step and nothing moves now.
                    slide = 0;
                    if (forwardOpen && backOpen) {
                        if (backSteps <= forwardSteps) {
                            slide = -1;
                        } else {
                            slide = 1;
                        }
                    } else {
                        if (forwardOpen) {
                            slide = 1;
                        }

                        if (backOpen) {
                            slide = -1;
                        }
                    }

                    actor.slideDir = slide;
                } else {
                    slide = actor.slideDir;
                }

                // The sideways step is checked with canStep from the actor's stored position, not
                // from x and y. A successful slide shifts the actor one step sideways and one step
                // back against dir, which for an upward move means adding step to y.
                if (slide == -1 && this.canStep(actor.x, actor.y, Direction.LEFT, step, width, height, tiles)) {
                    actor.x -= step;
                    actor.y += step;
                    return true;
                }

                if (slide == 1 && this.canStep(actor.x, actor.y, Direction.RIGHT, step, width, height, tiles)) {
                    actor.x += step;
                    actor.y += step;
                    return true;
                }

                return false;
            }
            case 1: {
                if (x >= instance.mapPixelWidth - width) {
                    return false;
                }

                int right = x + step;
                if (right > instance.mapPixelWidth - width) {
                    right = instance.mapPixelWidth - width;
                }

                int col = (right + width - 1) / 24;
                if (col >= instance.mapCols) {
                    col = instance.mapCols - 1;
                }

                if (y <= 0) {
                    return false;
                }

                int top = y - step;
                if (top < 0) {
                    top = 0;
                }

                int row = top / 24;
                if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                    return true;
                }

                return false;
            }
            case 2: {
                if (x >= instance.mapPixelWidth - width) {
                    return false;
                }

                int right = x + step;
                if (right > instance.mapPixelWidth - width) {
                    right = instance.mapPixelWidth - width;
                }

                int col = (right + width - 1) / 24;
                if (col >= instance.mapCols) {
                    col = instance.mapCols - 1;
                }

                int row = y / 24;
                if (y % 24 == 0) {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        actor.slideDir = 0;
                        return true;
                    }
                } else {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles) && instance.isSolidIn(instance.mapData[row + 1][col], tiles)) {
                        actor.slideDir = 0;
                        return true;
                    }

                    ++row;
                }

                byte slide;
                if (actor.slideDir == 0) {
                    int forwardSteps = 0;
                    boolean forwardOpen = false;
                    for(int scan = row + 1; scan < this.mapRows && ++forwardSteps <= 3; ++scan) {
                        if (instance.isSolidIn(instance.mapData[scan][col], tiles)) {
                            forwardOpen = true;
                            break;
                        }
                    }

                    int backSteps = 0;
                    boolean backOpen = false;
                    for(int scan = row - 1; scan >= 0 && ++backSteps <= 3; --scan) {
                        if (instance.isSolidIn(instance.mapData[scan][col], tiles)) {
                            backOpen = true;
                            break;
                        }
                    }

                    slide = 0;
                    if (forwardOpen && backOpen) {
                        if (backSteps <= forwardSteps) {
                            slide = -1;
                        } else {
                            slide = 1;
                        }
                    } else {
                        if (forwardOpen) {
                            slide = 1;
                        }

                        if (backOpen) {
                            slide = -1;
                        }
                    }

                    actor.slideDir = slide;
                } else {
                    slide = actor.slideDir;
                }

                // Blocked to the right, the slide runs along the column: -1 moves up and 1 moves
                // down, each paired with one step back to the left.
                if (slide == -1 && this.canStep(actor.x, actor.y, Direction.UP, step, width, height, tiles)) {
                    actor.y -= step;
                    actor.x -= step;
                    return true;
                }

                if (slide == 1 && this.canStep(actor.x, actor.y, Direction.DOWN, step, width, height, tiles)) {
                    actor.y += step;
                    actor.x -= step;
                    return true;
                }

                return false;
            }
            case 3: {
                if (x >= instance.mapPixelWidth - width) {
                    return false;
                }

                int right = x + step;
                if (right > instance.mapPixelWidth - width) {
                    right = instance.mapPixelWidth - width;
                }

                int col = (right + width - 1) / 24;
                if (col >= instance.mapCols) {
                    col = instance.mapCols - 1;
                }

                if (y >= instance.mapPixelHeight - height) {
                    return false;
                }

                int bottom = y + step;
                if (bottom > instance.mapPixelHeight - height) {
                    bottom = instance.mapPixelHeight - height;
                }

                int row = (bottom + height - 1) / 24;
                if (row >= instance.mapRows) {
                    row = instance.mapRows - 1;
                }

                if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                    return true;
                }

                return false;
            }
            case 4: {
                if (y >= instance.mapPixelHeight - height) {
                    return false;
                }

                int bottom = y + step;
                if (bottom > instance.mapPixelHeight - height) {
                    bottom = instance.mapPixelHeight - height;
                }

                int row = (bottom + height - 1) / 24;
                if (row >= instance.mapRows) {
                    row = instance.mapRows - 1;
                }

                int col = x / 24;
                if (x % 24 == 0) {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        actor.slideDir = 0;
                        return true;
                    }
                } else {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles) && instance.isSolidIn(instance.mapData[row][col + 1], tiles)) {
                        actor.slideDir = 0;
                        return true;
                    }

                    ++col;
                }

                byte slide;
                if (actor.slideDir == 0) {
                    int forwardSteps = 0;
                    boolean forwardOpen = false;
                    for(int scan = col + 1; scan < this.mapCols && ++forwardSteps <= 3; ++scan) {
                        if (instance.isSolidIn(instance.mapData[row][scan], tiles)) {
                            forwardOpen = true;
                            break;
                        }
                    }

                    int backSteps = 0;
                    boolean backOpen = false;
                    for(int scan = col - 1; scan >= 0 && ++backSteps <= 3; --scan) {
                        if (instance.isSolidIn(instance.mapData[row][scan], tiles)) {
                            backOpen = true;
                            break;
                        }
                    }

                    slide = 0;
                    if (forwardOpen && backOpen) {
                        if (backSteps <= forwardSteps) {
                            slide = -1;
                        } else {
                            slide = 1;
                        }
                    } else {
                        if (forwardOpen) {
                            slide = 1;
                        }

                        if (backOpen) {
                            slide = -1;
                        }
                    }

                    actor.slideDir = slide;
                } else {
                    slide = actor.slideDir;
                }

                // Blocked downward, the slide moves left or right and one step back up.
                if (slide == -1 && this.canStep(actor.x, actor.y, Direction.LEFT, step, width, height, tiles)) {
                    actor.x -= step;
                    actor.y -= step;
                    return true;
                }

                if (slide == 1 && this.canStep(actor.x, actor.y, Direction.RIGHT, step, width, height, tiles)) {
                    actor.x += step;
                    actor.y -= step;
                    return true;
                }

                return false;
            }
            case 5: {
                if (x <= 0) {
                    return false;
                }

                int left = x - step;
                if (x - step < 0) {
                    left = 0;
                }

                int col = left / 24;
                if (y >= instance.mapPixelHeight - height) {
                    return false;
                }

                int bottom = y + step;
                if (bottom > instance.mapPixelHeight - height) {
                    bottom = instance.mapPixelHeight - height;
                }

                int row = (bottom + height - 1) / 24;
                if (row >= instance.mapRows) {
                    row = instance.mapRows - 1;
                }

                if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                    return true;
                }

                return false;
            }
            case 6: {
                if (x <= 0) {
                    return false;
                }

                int left = x - step;
                if (x - step < 0) {
                    left = 0;
                }

                int col = left / 24;
                int row = y / 24;
                if (y % 24 == 0) {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        actor.slideDir = 0;
                        return true;
                    }
                } else {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles) && instance.isSolidIn(instance.mapData[row + 1][col], tiles)) {
                        actor.slideDir = 0;
                        return true;
                    }

                    ++row;
                }

                byte slide;
                if (actor.slideDir == 0) {
                    int forwardSteps = 0;
                    boolean forwardOpen = false;
                    for(int scan = row + 1; scan < this.mapRows && ++forwardSteps <= 3; ++scan) {
                        if (instance.isSolidIn(instance.mapData[scan][col], tiles)) {
                            forwardOpen = true;
                            break;
                        }
                    }

                    int backSteps = 0;
                    boolean backOpen = false;
                    for(int scan = row - 1; scan >= 0 && ++backSteps <= 3; --scan) {
                        if (instance.isSolidIn(instance.mapData[scan][col], tiles)) {
                            backOpen = true;
                            break;
                        }
                    }

                    slide = 0;
                    if (forwardOpen && backOpen) {
                        if (backSteps <= forwardSteps) {
                            slide = -1;
                        } else {
                            slide = 1;
                        }
                    } else {
                        if (forwardOpen) {
                            slide = 1;
                        }

                        if (backOpen) {
                            slide = -1;
                        }
                    }

                    actor.slideDir = slide;
                } else {
                    slide = actor.slideDir;
                }

                // Blocked to the left, the slide moves up or down and one step back to the right.
                if (slide == -1 && this.canStep(actor.x, actor.y, Direction.UP, step, width, height, tiles)) {
                    actor.y -= step;
                    actor.x += step;
                    return true;
                }

                if (slide == 1 && this.canStep(actor.x, actor.y, Direction.DOWN, step, width, height, tiles)) {
                    actor.y += step;
                    actor.x += step;
                    return true;
                }

                return false;
            }
            case 7: {
                if (x <= 0) {
                    return false;
                }

                int left = x - step;
                if (x - step < 0) {
                    left = 0;
                }

                int col = left / 24;
                if (y <= 0) {
                    return false;
                }

                int top = y - step;
                if (top < 0) {
                    top = 0;
                }

                int row = top / 24;
                if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                    return true;
                }

                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Same probes as collides for diagonals, but without the outer bounds test. For straight
     * directions an actor off the grid covers two tiles, and both must be listed: moving up at x
     * 30 checks columns 1 and 2 of the row above, while at x 48 it checks only column 2. A move
     * that starts at an edge it heads toward returns false.
     */
    public boolean canStep(int x, int y, byte dir, byte step, int width, int height, byte[] tiles) {
        switch(dir) {
            case 0: {
                if (y <= 0) {
                    return false;
                }

                int top = y - step;
                if (top < 0) {
                    top = 0;
                }

                int row = top / 24;
                int col = x / 24;
                if (x % 24 == 0) {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }
                } else if (instance.isSolidIn(instance.mapData[row][col], tiles) && instance.isSolidIn(instance.mapData[row][col + 1], tiles)) {
                    return true;
                }

                return false;
            }
            case 1: {
                if (x >= instance.mapPixelWidth - width) {
                    return false;
                }

                int right = x + step;
                if (right > instance.mapPixelWidth - width) {
                    right = instance.mapPixelWidth - width;
                }

                int col = (right + width - 1) / 24;
                if (col >= instance.mapCols) {
                    col = instance.mapCols - 1;
                }

                if (y <= 0) {
                    return false;
                }

                int top = y - step;
                if (top < 0) {
                    top = 0;
                }

                int row = top / 24;
                if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                    return true;
                }

                return false;
            }
            case 2: {
                if (x >= instance.mapPixelWidth - width) {
                    return false;
                }

                int right = x + step;
                if (right > instance.mapPixelWidth - width) {
                    right = instance.mapPixelWidth - width;
                }

                int col = (right + width - 1) / 24;
                if (col >= instance.mapCols) {
                    col = instance.mapCols - 1;
                }

                int row = y / 24;
                if (y % 24 == 0) {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }
                } else if (instance.isSolidIn(instance.mapData[row][col], tiles) && instance.isSolidIn(instance.mapData[row + 1][col], tiles)) {
                    return true;
                }

                return false;
            }
            case 3: {
                if (x >= instance.mapPixelWidth - width) {
                    return false;
                }

                int right = x + step;
                if (right > instance.mapPixelWidth - width) {
                    right = instance.mapPixelWidth - width;
                }

                int col = (right + width - 1) / 24;
                if (col >= instance.mapCols) {
                    col = instance.mapCols - 1;
                }

                if (y >= instance.mapPixelHeight - height) {
                    return false;
                }

                int bottom = y + step;
                if (bottom > instance.mapPixelHeight - height) {
                    bottom = instance.mapPixelHeight - height;
                }

                int row = (bottom + height - 1) / 24;
                if (row >= instance.mapRows) {
                    row = instance.mapRows - 1;
                }

                if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                    return true;
                }

                return false;
            }
            case 4: {
                if (y >= instance.mapPixelHeight - height) {
                    return false;
                }

                int bottom = y + step;
                if (bottom > instance.mapPixelHeight - height) {
                    bottom = instance.mapPixelHeight - height;
                }

                int row = (bottom + height - 1) / 24;
                if (row >= instance.mapRows) {
                    row = instance.mapRows - 1;
                }

                int col = x / 24;
                if (x % 24 == 0) {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }
                } else if (instance.isSolidIn(instance.mapData[row][col], tiles) && instance.isSolidIn(instance.mapData[row][col + 1], tiles)) {
                    return true;
                }

                return false;
            }
            case 5: {
                if (x <= 0) {
                    return false;
                }

                int left = x - step;
                if (x - step < 0) {
                    left = 0;
                }

                int col = left / 24;
                if (y >= instance.mapPixelHeight - height) {
                    return false;
                }

                int bottom = y + step;
                if (bottom > instance.mapPixelHeight - height) {
                    bottom = instance.mapPixelHeight - height;
                }

                int row = (bottom + height - 1) / 24;
                if (row >= instance.mapRows) {
                    row = instance.mapRows - 1;
                }

                if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                    return true;
                }

                return false;
            }
            case 6: {
                if (x <= 0) {
                    return false;
                }

                int left = x - step;
                if (x - step < 0) {
                    left = 0;
                }

                int col = left / 24;
                int row = y / 24;
                if (y % 24 == 0) {
                    if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                        return true;
                    }
                } else if (instance.isSolidIn(instance.mapData[row][col], tiles) && instance.isSolidIn(instance.mapData[row + 1][col], tiles)) {
                    return true;
                }

                return false;
            }
            case 7: {
                if (x <= 0) {
                    return false;
                }

                int left = x - step;
                if (x - step < 0) {
                    left = 0;
                }

                int col = left / 24;
                if (y <= 0) {
                    return false;
                }

                int top = y - step;
                if (top < 0) {
                    top = 0;
                }

                int row = top / 24;
                if (instance.isSolidIn(instance.mapData[row][col], tiles)) {
                    return true;
                }

                return false;
            }
            default:
                return false;
        }
    }

    /**
     * The bullet-kind methods work together as one table giving image, size, damage and range per
     * kind. Kind 2 uses the fourth bullet image and kind 3 the third.
     */
    public Image getBulletImage(byte kind) {
        switch(kind) {
            case 0:
                return this.imgBullet1;
            case 1:
                return this.imgBullet2;
            case 2:
                return this.imgBullet4;
            case 3:
                return this.imgBullet3;
            default:
                return this.imgBullet1;
        }
    }

    public int getBulletWidth(byte kind) {
        switch(kind) {
            case 0:
                return 6;
            case 1:
                return 7;
            case 2:
                return 6;
            case 3:
                return 6;
            default:
                return 6;
        }
    }

    public int getBulletHeight(byte kind) {
        switch(kind) {
            case 0:
                return 6;
            case 1:
                return 7;
            case 2:
                return 6;
            case 3:
                return 6;
            default:
                return 6;
        }
    }

    /**
     * Damage rises with kind: 2, 5, 6, 8. Unknown kinds fall back to kind 0's damage.
     */
    public int getBulletDamage(byte kind) {
        switch(kind) {
            case 0:
                return 2;
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 8;
            default:
                return 2;
        }
    }

    /**
     * Unknown kinds get 50 here, not kind 0's 80.
     */
    public int getBulletRange(byte kind) {
        switch(kind) {
            case 0:
                return 80;
            case 1:
                return 60;
            case 2:
                return 70;
            case 3:
                return 50;
            default:
                return 50;
        }
    }

    /**
     * True when the interiors of the two rectangles intersect; shared edges do not count. For
     * example, (0, 0, 10, 10) and (10, 0, 10, 10) fail because 0 + 10 > 10 is false.
     */
    boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 > x2 && x1 + w1 < x2 + w2 && y1 > y2 && y1 + h1 < y2 + h2) {
            return true;
        } else if (x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the player to x, y, loads the stage there, stuns the player and lowers firepower by
     * one step. Firepower is the shotMode/type pair, climbing one step per pickup code 5: shotMode
     * 0 with types 0–3, then shotMode 1 with types 0–3. Here shotMode 1 type 0 drops to shotMode 0
     * type 3, and shotMode 0 type 0 stays at 0.
     */
    void advanceLevel(int newLevel, int newStage, int x, int y) {
        this.player.x = x;
        this.player.y = y;
        // The position is set before loadStage, so spawnSprites keeps the new actors away from the
        // arrival point.
        this.loadStage(newLevel, newStage);
        this.player.stun();
        this.player.type--;
        if (this.player.type < 0) {
            if (this.player.shotMode == 1) {
                this.player.shotMode = 0;
                this.player.type = 3;
            } else {
                this.player.type = 0;
            }
        }

    }

    /**
     * Switches the inner state and starts its countdown: 30 ticks for the title card, 20 for the
     * shake, 25 for the message box. Other states need no timer, and calling this again for the
     * same state restarts its count.
     */
    void setSceneState(byte newState) {
        this.sceneState = newState;
        switch(this.sceneState) {
            case 1:
                this.sceneTimer = 30;
                break;
            case 2:
                this.shakeTimer = 20;
                break;
            case 3:
                this.messageTimer = 25;
                break;
            default:
                break;
        }

    }

    /**
     * Small hp bar over an actor: 20 pixels of 0xFFCC00, with the lost share in red on the right.
     * scale is maxHp × 5, so maxHp 10 and hp 4 give scale 50 and a red part starting 400 / 50 = 8
     * pixels in, 600 / 50 = 12 wide. The bar sits 5 pixels above y, which drawSprites already
     * places 3 pixels above the actor.
     */
    void drawHpBar(Graphics g, int x, int y, int maxHp, int hp) {
        int color = g.getColor();
        g.setColor(16763904);
        g.fillRect(x, y - 5, 20, 3);
        g.setColor(16711680);
        int scale = maxHp * 100 / 20;
        int lostWidth = (maxHp - hp) * 100 / scale;
        g.fillRect(x + hp * 100 / scale, y - 5, lostWidth, 3);
        g.setColor(0, 0, 0);
        g.drawRect(x - 1, y - 6, 21, 4);
        g.setColor(color);
    }

    /**
     * Title-card text: the world's name followed by the stage number. An unknown world gives an
     * empty string.
     */
    String getStageName(int levelNo, int stageNo) {
        String name = "";
        switch(levelNo) {
            case 1:
                name = "死亡丛林 " + stageNo;
                break;
            case 2:
                name = "恐怖宫殿 " + stageNo;
                break;
            case 3:
                name = "神秘巢穴 " + stageNo;
                break;
            default:
                break;
        }

        return name;
    }

    /**
     * Drops a pickup with a random reward code from GameMidlet.nextRandom bounded by 9, the number
     * of codes applyReward handles. It is inset 5 pixels into the given spot.
     */
    public void spawnCoin(int x, int y) {
        int code = GameMidlet.nextRandom(random, 9);
        this.entities.addElement(new Effect(this, this.imgToken, x + 5, y + 5, 14, 14, (byte)code));
    }

    /**
     * Wakes out-of-play actors at full hp that are within 80 pixels of the player on both axes,
     * and stuns them as they appear. Actors below full hp are never woken here.
     */
    public void activateNearbySprites() {
        for(int i = 0; i < this.sprites.length; ++i) {
            if (!this.sprites[i].inPlay && this.sprites[i].hp == this.sprites[i].maxHp && Math.abs(this.sprites[i].x - this.player.x) < 80 && Math.abs(this.sprites[i].y - this.player.y) < 80) {
                this.sprites[i].inPlay = true;
                this.sprites[i].stun();
            }
        }

    }

    /**
     * Applies a pickup's reward, sets the message and opens the 25-tick message box. Health gains
     * are capped at maxHp, but the max-health gain (code 8) has no cap here, unlike the 400 in
     * addXp. For codes 6 and 7 a rank-up inside addXp replaces the message with its own, and the
     * box timer restarts when this method sets the state again.
     */
    public void applyReward(byte code) {
        switch(code) {
            case 0:
                this.message = "金钱+300";
                this.coins += 300;
                break;
            case 1:
                this.message = "生命+10";
                this.player.hp += 10;
                if (this.player.hp >= this.player.maxHp) {
                    this.player.hp = this.player.maxHp;
                }
                break;
            case 2:
                this.message = "金钱+500";
                this.coins += 500;
                break;
            case 3:
                this.message = "生命+30";
                this.player.hp += 30;
                if (this.player.hp >= this.player.maxHp) {
                    this.player.hp = this.player.maxHp;
                }
                break;
            case 4:
                this.message = "必杀+1";
                ++this.bombCount;
                break;
            case 5:
                this.message = "火力增强";
                // Firepower climbs one step along the ladder described at advanceLevel; at
                // shotMode 1 type 3 it stays at the top.
                ++this.player.type;
                if (this.player.type > 3) {
                    if (this.player.shotMode == 0) {
                        this.player.shotMode = 1;
                        this.player.type = 0;
                        break;
                    }

                    this.player.type = 3;
                }
                break;
            case 6:
                this.message = "经验+10";
                this.addXp(10);
                break;
            case 7:
                this.message = "经验+30";
                this.addXp(30);
                break;
            case 8:
                this.message = "生命上限+10";
                this.player.maxHp += 10;
                break;
            default:
                break;
        }

        this.setSceneState((byte)3);
    }

    /**
     * Draws value as decimal digits from the 6-by-8 number strip, 7 pixels apart; 305 fills x, x +
     * 7 and x + 14 with frames 3, 0 and 5. value must not be negative, because each character is
     * parsed as a digit.
     */
    void drawNumber(Graphics g, int value, int x, int y) {
        String digits = String.valueOf(value);
        int index = 0;
        int length = digits.length();
        int drawX = x;

        while (index < length) {
            int digit = Integer.parseInt(digits.substring(index, index + 1));
            index++;
            GameMidlet.drawTiledFrame(g, this.imgNumber, drawX, y, 6, 8, digit);
            drawX += 7;
        }

    }

    /**
     * Adds XP and ranks up at most once per call. On reaching the threshold, rank rises (up to
     * 99), the threshold becomes 100 + rank × 10, fire delay drops by 5 (floor 5), maxHp grows by
     * 20 (cap 400), and xp restarts at 0, so any surplus is lost. For example, xp 95 plus 30
     * reaches 125: rank 2, next threshold 120, xp 0.
     */
    public void addXp(int amount) {
        this.xp += amount;
        if (this.xp >= this.nextRankXp) {
            ++this.rank;
            if (this.rank > 99) {
                this.rank = 99;
            }

            this.nextRankXp = 100 + this.rank * 10;
            this.player.fireDelay -= 5;
            if (this.player.fireDelay < 5) {
                this.player.fireDelay = 5;
            }

            this.player.maxHp += 20;
            if (this.player.maxHp > 400) {
                this.player.maxHp = 400;
            }

            this.xp = 0;
            this.message = "恭喜你升级了!";
            this.setSceneState((byte)3);
        }

    }

    /**
     * Pause-menu panel with three rows of text frames at y 60, 80 and 100; the sound row shows the
     * current sound state. The cursor sits at y 60 + menuCursor × 20 and alternates between two
     * frames every 4 ticks.
     */
    void drawSettingsMenu(Graphics g) {
        GameMidlet.drawButton(g, 38, 50, 100, 70, 16640123, 16640123);
        GameMidlet.drawTiledFrame(g, this.imgGameText, 68, 60, 27, 13, 1);
        GameMidlet.drawTiledFrame(g, this.imgGameText, 95, 60, 27, 13, 2);
        GameMidlet.drawTiledFrame(g, this.imgGameText, 68, 80, 27, 13, 4);
        if (!this.canvas.midlet.soundOn) {
            GameMidlet.drawTiledFrame(g, this.imgSoundText, 95, 80, 14, 13, 0);
        } else {
            GameMidlet.drawTiledFrame(g, this.imgSoundText, 95, 80, 14, 13, 1);
        }

        GameMidlet.drawTiledFrame(g, this.imgGameText, 68, 100, 27, 13, 0);
        GameMidlet.drawTiledFrame(g, this.imgGameText, 95, 100, 27, 13, 2);
        GameMidlet.drawTiledFrame(g, this.imgKeyPress, 50, 60 + this.menuCursor * 20, 12, 12, this.frameCounter / 4 % 2);
    }

    /**
     * Lowers hp, clamps it at 0, and switches to game over when it runs out. It then sets the
     * 10-tick hurtTimer, which blocks further damage until it is back to 0 and also drives
     * blinking and the red hp bar.
     */
    void damagePlayer(int amount) {
        this.player.hp -= amount;
        if (this.player.hp <= 0) {
            this.player.hp = 0;
            this.setSceneState((byte)4);
        }

        this.player.hurtTimer = 10;
    }

    /**
     * Draws the game-over image falling and bouncing on a floor at y 100, stepping the motion once
     * per paint. Starting from rest, the position after k paints is 17 × k × (k − 1): 3094 at k
     * 14, then 3570 at k 15. That crosses 3200, reflects to 2830 (y 88) and halves the velocity of
     * 510 to −255.
     */
    void drawGameOver(Graphics g) {
        int floor = 100;
        // fixed-point position (5 fractional bits) that drops and bounces on the floor
        this.scrollPos += this.scrollVelocity;
        if (this.gameOverTick < 46) {
            this.scrollVelocity += 34;
        } else {
            this.scrollVelocity = 0;
        }

        if (this.scrollPos > floor << 5) {
            this.scrollPos = (floor << 5) - (this.scrollPos - (floor << 5));
            this.scrollVelocity = -(this.scrollVelocity / 2);
            // Once the tick count passes 45, any bounce stops the image where it lands.
            if (this.gameOverTick > 45) {
                this.scrollVelocity = 0;
            }
        }

        g.drawImage(this.imgGameOver, 0, this.scrollPos >> 5, 0);
        // The key prompt appears only at tick 60, the same moment onKeyPressed starts accepting a
        // key to leave.
        if (this.gameOverTick == 60) {
            GameMidlet.drawTiledFrame(g, this.imgKeyPress, 150, 140, 12, 12, this.frameCounter / 4 % 2);
        }

    }
}
