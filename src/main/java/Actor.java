import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map character, map object or battle combatant.
 *
 * Per-type data: row typeId of /g.spr (GameScreen.readSpriteValue(typeId, col)), 18 columns:
 *   0 category: 5 bomb (expires, clears its cell), 6 scripted object (expires, runs a script),
 *     other values nothing special
 *   1 frame width (also the actor width)       6 frame height (also the actor height)
 *   2 hit points                               3 mana
 *   4 gauge speed                              5 gauge maximum
 *   7 attack                                   8 defence
 *   9 reward (experience and gold)             10 enemy skill id, -1 none
 *   11 walk step in pixels (speed), > 0        12 frames per facing row (frameStep), > 0
 *   13 move delay (> 0: the entity steps by itself and ages; bombs need it)
 *   14 hit box x offset                        15 hit box y offset
 *   16 hit box width                           17 hit box height
 *   Keep the hit box inside one map cell (e.g. 2, h-14, 12, 12 on 16 px cells): the map probes
 *   test the box edges, so a box as wide as a cell catches the next cell.
 * Name: GameScreen.spriteNames[typeId] (/g.sps).
 * Sheet: imagePath "/a" + (typeId + 1) + ".i" from GameScreen.resourceLoader (/co.pak), cut into
 *   width x height frames row by row (pure white is transparent). Row r holds frameStep frames
 *   facing down, left, up, right for r = 0..3 (script direction codes 1..4). Map: animation
 *   column; battle: the party uses the left row, enemies the right row, column = pose (0 stand,
 *   1 attack). A sheet with fewer rows wraps (frame index modulo the frame count).
 *
 * Directions: at rest direction holds the script codes 1 down, 2 left, 3 up, 4 right, 5-8 the
 * diagonals up-left, up-right, down-left, down-right. GameScreen's movement code (isPassable,
 * panCamera, advance, moveWithin) numbers them the other way round (1 up, 2 right, 3 down,
 * 4 left): move(d) stores that opposite code; walkPlayer calls move twice per step, which
 * restores the script code.
 */
public class Actor {

    /** Battle origins; draw adds them to the slot offsets. */
    static int partyBaseX, partyBaseY, enemyBaseX, enemyBaseY;

    static {
        int w = PixelCanvas.bufferWidth;
        int h = PixelCanvas.screenHeight;
        enemyBaseX = w / 2 - 58;
        enemyBaseY = h / 2 - 64;
        partyBaseX = w / 2 + 18;
        partyBaseY = h / 2 - 30;
    }

    /** Components of each direction code 0..8, in script codes. */
    static final byte[][] COMPONENTS = {{}, {1}, {2}, {3}, {4}, {3, 2}, {3, 4}, {1, 2}, {1, 4}};
    /** Sheet row for each direction code 0..8 (diagonals use their vertical part). */
    static final int[] ROWS = {0, 0, 1, 2, 3, 2, 2, 0, 0};

    byte typeId;
    int id;
    int category;
    String name;
    String scriptPath;
    String defaultScript;
    boolean inParty, following, turnable, active, usesImage, selected;
    boolean moving, fixedPosition, isPlayer;
    Image image;
    byte faceFrame;
    String imagePath;
    Image[] frames;
    int frameStep, animTick, animState, pose, yOffset;

    int mapX, mapY, screenX, screenY, width, height;
    int hitOffsetX, hitOffsetY, hitWidth, hitHeight;
    int targetX, targetY, homeX, homeY;
    int speed;
    byte direction;
    byte[] directions;
    int facing, moveDelay, moveTimer, stepCount, age;

    int hitPoints, attack, defense, mana, gaugeMax, gaugeSpeed, rewardValue, skillType;
    boolean dead, acting;

    /** id: 0 the player, 1, 2, ... map entities, -1, -2, ... battle enemies. */
    public Actor(int typeId, int id) {
        this.typeId = (byte) typeId;
        this.id = id;
        category = GameScreen.readSpriteValue(typeId, 0);
        width = GameScreen.readSpriteValue(typeId, 1);
        hitPoints = GameScreen.readSpriteValue(typeId, 2);
        mana = GameScreen.readSpriteValue(typeId, 3);
        gaugeSpeed = GameScreen.readSpriteValue(typeId, 4);
        gaugeMax = GameScreen.readSpriteValue(typeId, 5);
        height = GameScreen.readSpriteValue(typeId, 6);
        attack = GameScreen.readSpriteValue(typeId, 7);
        defense = GameScreen.readSpriteValue(typeId, 8);
        rewardValue = GameScreen.readSpriteValue(typeId, 9);
        skillType = GameScreen.readSpriteValue(typeId, 10);
        speed = GameScreen.readSpriteValue(typeId, 11);
        frameStep = GameScreen.readSpriteValue(typeId, 12);
        moveDelay = GameScreen.readSpriteValue(typeId, 13);
        hitOffsetX = GameScreen.readSpriteValue(typeId, 14);
        hitOffsetY = GameScreen.readSpriteValue(typeId, 15);
        hitWidth = GameScreen.readSpriteValue(typeId, 16);
        hitHeight = GameScreen.readSpriteValue(typeId, 17);
        name = GameScreen.spriteNames[typeId];
        imagePath = "/a" + (typeId + 1) + ".i";
        frames = GameScreen.loadCachedFrames(GameScreen.resourceLoader, imagePath, width, height);
        // The player is never created through createEntity, which sets this for entities.
        active = true;
        setDirection(1);
    }

    /** Facing and its step components (script codes). */
    public void setDirection(int d) {
        direction = (byte) d;
        directions = COMPONENTS[d];
    }

    /** Facing only; the step components stay. */
    public void turnTo(int d) {
        direction = (byte) d;
    }

    /** Faces someone who faces d. */
    public void turnBack(int d) {
        direction = (byte) opposite(d);
    }

    /** Stores the movement code of script direction d (see the class comment). */
    public void move(int d) {
        direction = (byte) opposite(d);
    }

    /** Before GameScreen's three walkPlayer(direction) calls: they walk away from facing d. */
    public void pushBack(int d) {
        direction = (byte) opposite(d);
    }

    /** One step of the map position in movement code dir while the camera scrolls along. */
    public void advance(int dir) {
        mapX += stepX(dir);
        mapY += stepY(dir);
    }

    /** One step of map and screen position, unless the sprite would leave the screen box. */
    public void moveWithin(int dir, int minX, int minY, int maxX, int maxY) {
        int x = screenX + stepX(dir);
        int y = screenY + stepY(dir);
        if (x < minX || y < minY || x + width > maxX || y + height > maxY) {
            return;
        }
        screenX = x;
        screenY = y;
        advance(dir);
    }

    /** Map point inside the hit box, edges included. */
    public boolean contains(int x, int y) {
        int left = mapX + hitOffsetX;
        int top = mapY + hitOffsetY;
        return x >= left && x <= left + hitWidth && y >= top && y <= top + hitHeight;
    }

    /** Back to the map origin, on screen and on the map. */
    public void reset() {
        mapX = 0;
        mapY = 0;
        screenX = 0;
        screenY = 0;
    }

    /** Map sprite; camX/camY are the (non-positive) camera offsets. */
    public void paint(Graphics g, int camX, int camY) {
        drawFrame(g, ROWS[direction], (animTick >> 1) + stepCount, mapX + camX, mapY + camY);
    }

    /** Battle sprite at a formation slot offset. */
    public void draw(Graphics g, int slotX, int slotY) {
        int x;
        int y;
        int row;
        if (id < 0) {
            x = enemyBaseX;
            y = enemyBaseY;
            row = 3;
        } else {
            x = partyBaseX;
            y = partyBaseY;
            row = 1;
            // the member whose command menu is open steps forward
            if (acting) {
                x -= 8;
            }
        }
        x += slotX;
        y += slotY + yOffset;
        // hit reaction: shake for a few frames
        if (animState == 3) {
            x += (animTick & 1) == 0 ? 2 : -2;
            if (++animTick > 6) {
                animState = 0;
            }
        }
        drawFrame(g, row, pose, x, y);
        if (selected && GameScreen.cursorFrame != null) {
            PixelCanvas.drawImageIfPresent(g, GameScreen.cursorFrame,
                    x + (width - GameScreen.cursorFrame.getWidth()) / 2, y - GameScreen.cursorFrame.getHeight());
        }
    }

    /** 3 = hit. */
    public void setPhase(int phase) {
        animState = phase;
        animTick = 0;
    }

    /** Action 0 = attack pose; the caller ends it with endAction(), so duration is not kept. */
    public void startAction(int action, int duration) {
        pose = action + 1;
    }

    public void endAction() {
        pose = 0;
    }

    private void drawFrame(Graphics g, int row, int column, int x, int y) {
        int index = (row * frameStep + column % frameStep) % frames.length;
        PixelCanvas.drawImageIfPresent(g, frames[index], x, y);
    }

    private static int opposite(int d) {
        if (d > 4) {
            return 13 - d;
        }
        return (d + 1) % 4 + 1;
    }

    private int stepX(int dir) {
        if (dir == 2) {
            return speed;
        }
        if (dir == 4) {
            return -speed;
        }
        return 0;
    }

    private int stepY(int dir) {
        if (dir == 1) {
            return -speed;
        }
        if (dir == 3) {
            return speed;
        }
        return 0;
    }
}
