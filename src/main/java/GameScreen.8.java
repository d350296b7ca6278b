import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends PixelCanvas implements Runnable
{
    public int mapIndex;
    Image image;
    int frameCount;
    static ResourceLoader battleResources;
    static ResourceLoader loader;
    static int highlightColor = 16711680;
    static int textColor = 16777215;
    static int fillColor = 0;
    static final byte KEY_FIVE = 53;
    boolean enemyPhase;
    boolean damageVisible;
    static boolean battleStarted;
    boolean enemyAttacking;
    static boolean attackPhase;
    boolean effectActive;
    boolean flashFlag;
    int attackDamage;
    int damageAmount;
    int effectType;
    static Actor player;
    static ObjectList entities = new ObjectList(30);
    static ObjectList activeEntries = new ObjectList(3);
    static Actor[] partyMembers;
    static Actor[] activeMembers;
    String[] mapTexts;
    int animFrame2;
    int animX;
    static Image[] effectImages = new Image[3];
    static Image cursorFrame;
    int lastTileIndex;
    public static Random random = new Random();
    int[][] formation;
    static int[] extraValues = new int[3];
    public static int gameState;
    public int[] activeIndices;
    public int[] enemyOrder;
    public int counter;
    public int activeIndex3;
    public int activeIndex;
    public final int[] heroLevels;
    public final int[] heroExp;
    public int baseScreenX;
    public int baseScreenY;
    public int hitTimer;
    public int moveDx;
    public int spawnRate;
    public ObjectList effectQueue2;
    int[] pathX;
    int[] pathY;
    public boolean dirty2;
    public int gridSel;
    public int encounterStartTurn;
    public int encounterRate;
    public int pendingResult;
    public boolean healing;

    public void drawBattle(Graphics g)
    {
        g.setFont(PixelCanvas.defaultFont);
        if (this.effectActive || this.enemyAttacking)
        {
            switch (this.effectType)
            {
                case 5: {
                    // The flash covers the whole buffer only when frameCount % 3 == 1, so it
                    // blinks on one frame in three.
                    if (this.frameCount % 3 != 1) break;
                    g.setColor(textColor);
                    g.fillRect(0, 0, PixelCanvas.bufferWidth, PixelCanvas.screenWidth);
                    break;
                }
                default:
                    break;
            }
        }
        if (this.damageVisible)
        {
            String s = "-" + this.damageAmount;
            Actor[] actorArray = activeMembers;
            int baseX = Actor.enemyBaseX;
            int baseY = Actor.enemyBaseY;
            if (this.healing)
            {
                s = "+" + this.damageAmount;
                actorArray = partyMembers;
                baseX = Actor.partyBaseX;
                baseY = Actor.partyBaseY - cursorFrame.getHeight() - 10;
            } else {
                // The struck enemy is drawn before the number, so the number lands on top. The
                // loop below skips this index when not healing so the enemy is not drawn twice.
                activeMembers[this.activeIndex3].draw(g, this.heroLevels[this.activeIndex3], this.heroExp[this.activeIndex3]);
            }
            if (this.flashFlag)
            {
                switch (this.effectType)
                {
                    case 1: case 3: case 6: case 7: case 10: {
                        for (int i = 0; i < actorArray.length; ++i)
                        {
                            if (actorArray[i].usesImage) continue;
                            // The hit reaction is started once, on frame 1 only, and never for a
                            // heal.
                            if (this.animFrame2 == 1 && !this.healing)
                            {
                                actorArray[i].setPhase(3);
                            }
                            // The number rises 2 px per frame: at frame 4 it sits 13 px above the
                            // slot's base plus offset.
                            drawText(g, s, baseX + this.heroLevels[i] + 5, baseY + this.heroExp[i] - 5 - this.animFrame2 * 2, 0, textColor);
                        }
                        break;
                    }
                    default: {
                        if (this.animFrame2 == 1 && !this.healing)
                        {
                            actorArray[this.activeIndex3].setPhase(3);
                        }
                        drawText(g, s, baseX + this.heroLevels[this.activeIndex3] + 5, baseY + this.heroExp[this.activeIndex3] - 5 - this.animFrame2 * 2, 0, textColor);
                        break;
                    }
                }
            } else {
                if (this.animFrame2 == 1)
                {
                    activeMembers[this.activeIndex3].setPhase(3);
                }
                drawText(g, "-" + this.damageAmount, Actor.enemyBaseX + this.heroLevels[this.activeIndex3] + 5, Actor.enemyBaseY + this.heroExp[this.activeIndex3] - 5 - this.animFrame2 * 2, 0, textColor);
            }
            for (int i = 0; i < activeMembers.length; ++i)
            {
                // Enemies at 0 hp or below are not drawn.
                if ((!this.healing && i == this.activeIndex3) || activeMembers[i].hp <= 0) continue;
                activeMembers[i].draw(g, this.heroLevels[i], this.heroExp[i]);
            }
        } else if (battleStarted && this.animFrame2 >= 6) {
            for (int i = 0; i < activeMembers.length; ++i) {
                if (i == this.enemyOrder[0] || activeMembers[i].hp <= 0) {
                    if (this.animFrame2 == 8) {
                        activeMembers[this.enemyOrder[0]].pose = 1;
                    }
                    // While spawnRate lasts, the frame is pushed back from 6 to 5, so the jump
                    // lingers there for extra calls. A defeated enemy also takes this branch
                    // instead of being drawn itself.
                    if (this.animFrame2 == 6 && this.spawnRate > 0) {
                        --this.animFrame2;
                        --this.spawnRate;
                    }
                    int savedFrame = this.animFrame2;
                    // The counter is clamped only for positioning and restored afterwards, so
                    // frames past 7 still reach the checks for 8 and 9.
                    if (this.animFrame2 >= 7) {
                        this.animFrame2 = 7;
                    }
                    // the attacking enemy jumps along a cubic arc
                    int n9 = (this.animFrame2 - 4) * (this.animFrame2 - 4) * (this.animFrame2 - 4) - 27;
                    // Worked numbers for n9 = (f-4)^3 - 27: frame 5 gives -26, frame 6 gives -19
                    // and frame 7 gives 0. The enemy ends level with its slot, and the same value
                    // goes into yOffset and into the drawn y.
                    activeMembers[this.enemyOrder[0]].yOffset = n9;
                    // The step is 26 px across and 13 px down per frame past 5, plus a third of
                    // hitTimer or moveDx. Multiplication comes before the division, so at frame 7
                    // with hitTimer 9 the x is baseScreenX + 52 + 6.
                    activeMembers[this.enemyOrder[0]].draw(g,
                            this.baseScreenX + (this.animFrame2 - 5) * 26 + (this.animFrame2 - 5) * this.hitTimer / 3,
                            this.baseScreenY + (this.animFrame2 - 5) * 13 + (this.animFrame2 - 5) * this.moveDx / 3 + n9);
                    this.animFrame2 = savedFrame;
                    if (this.animFrame2 != 9) continue;
                    // At frame 9 the attacker's pose is reset and spawnRate is refilled to 2,
                    // ready for the next jump.
                    activeMembers[this.enemyOrder[0]].pose = 0;
                    this.spawnRate = 2;
                    continue;
                }
                activeMembers[i].draw(g, this.heroLevels[i], this.heroExp[i]);
            }
        } else {
            for (int i = 0; i < activeMembers.length; ++i) {
                if (activeMembers[i].hp <= 0) continue;
                activeMembers[i].draw(g, this.heroLevels[i], this.heroExp[i]);
            }
        }
        if (this.enemyPhase) {
            for (int i = 0; i < partyMembers.length; ++i) {
                if (i == this.activeIndices[0]) {
                    // This works the same way as the enemy jump. Frame 4 is held while spawnRate
                    // lasts, and the position is clamped at frame 5.
                    if (this.animFrame2 == 4 && this.spawnRate > 0) {
                        --this.animFrame2;
                        --this.spawnRate;
                    }
                    int savedFrame = this.animFrame2;
                    if (this.animFrame2 >= 5) {
                        this.animFrame2 = 5;
                    }
                    // The fifth power gives a symmetric hop: frame 1 gives 0, frame 3 gives -32
                    // (the peak) and frame 5 gives 0 again.
                    int n11 = Math.abs((this.animFrame2 - 3) * (this.animFrame2 - 3) * (this.animFrame2 - 3) * (this.animFrame2 - 3) * (this.animFrame2 - 3)) - 32;
                    partyMembers[this.activeIndices[0]].yOffset = n11;
                    // The leader moves left 11 px and up 6 px per frame, plus a fifth of hitTimer
                    // or moveDx. At frame 5 with hitTimer 0 that is baseScreenX - 55.
                    partyMembers[this.activeIndices[0]].draw(g,
                            this.baseScreenX - this.animFrame2 * 11 - this.animFrame2 * this.hitTimer / 5,
                            this.baseScreenY - this.animFrame2 * 6 - this.animFrame2 * this.moveDx / 5 + n11);
                    this.animFrame2 = savedFrame;
                    // spawnRate is refilled at frame 8 so the next attack can pause again.
                    if (this.animFrame2 != 8) continue;
                    this.spawnRate = 2;
                    continue;
                }
                if (!partyMembers[i].usesImage) {
                    partyMembers[i].draw(g, this.heroLevels[i], this.heroExp[i]);
                    continue;
                }
                // Each portrait is loaded once on first draw and cached in the actor. Slot 0 reads
                // "/1.i", slot 1 reads "/2.i".
                if (partyMembers[i].image == null) {
                    partyMembers[i].image = loader.loadImage("/" + (i + 1) + ".i");
                }
                PixelCanvas.drawImageIfPresent(g, partyMembers[i].image, Actor.partyBaseX + this.heroLevels[i], Actor.partyBaseY + this.heroExp[i] + 10);
            }
        } else if (attackPhase) {
            if (this.enemyAttacking) {
                switch (this.effectType) {
                    // Here an area effect hits every party member. Effect 1 is not in this list,
                    // though it is among the area effects when enemies are hit.
                    case 3: case 6: case 7: case 10: {
                        for (int i = 0; i < partyMembers.length; ++i) {
                            if (this.animFrame2 == 1) {
                                partyMembers[i].setPhase(3);
                            }
                            drawText(g, "-" + this.attackDamage, Actor.partyBaseX + this.heroLevels[i],
                                    Actor.partyBaseY + this.heroExp[i] - cursorFrame.getHeight() - 10 - this.animFrame2 * 2, 0, textColor);
                        }
                        break;
                    }
                    default: {
                        if (this.animFrame2 == 1) {
                            partyMembers[this.activeIndex].setPhase(3);
                        }
                        drawText(g, "-" + this.attackDamage, Actor.partyBaseX + this.heroLevels[this.activeIndex],
                                Actor.partyBaseY + this.heroExp[this.activeIndex] - cursorFrame.getHeight() - 10 - this.animFrame2 * 2, 0, textColor);
                        break;
                    }
                }
            } else {
                if (this.animFrame2 == 1) {
                    partyMembers[this.activeIndex].setPhase(3);
                }
                drawText(g, "-" + this.attackDamage, Actor.partyBaseX + this.heroLevels[this.activeIndex],
                        Actor.partyBaseY + this.heroExp[this.activeIndex] - cursorFrame.getHeight() - 10 - this.animFrame2 * 2, 0, textColor);
            }
            for (int i = 0; i < partyMembers.length; ++i) {
                if (!partyMembers[i].usesImage) {
                    partyMembers[i].draw(g, this.heroLevels[i], this.heroExp[i]);
                    continue;
                }
                if (partyMembers[i].image == null) {
                    partyMembers[i].image = loader.loadImage("/" + (i + 1) + ".i");
                }
                PixelCanvas.drawImageIfPresent(g, partyMembers[i].image, Actor.partyBaseX + this.heroLevels[i], Actor.partyBaseY + this.heroExp[i] + 10);
            }
        } else {
            for (int i = 0; i < partyMembers.length; ++i) {
                if (!partyMembers[i].usesImage) {
                    partyMembers[i].draw(g, this.heroLevels[i], this.heroExp[i]);
                    continue;
                }
                if (partyMembers[i].image == null) {
                    partyMembers[i].image = loader.loadImage("/" + (i + 1) + ".i");
                }
                PixelCanvas.drawImageIfPresent(g, partyMembers[i].image, Actor.partyBaseX + this.heroLevels[i], Actor.partyBaseY + this.heroExp[i] + 10);
            }
        }
        if (this.effectActive || this.enemyAttacking) {
            // This is the value handed to exitState once the effect's last frame is passed. It
            // depends only on whether an enemy is attacking.
            int n = 58;
            if (this.enemyAttacking) {
                n = 59;
            }
            // effectType must be a valid index into spellList.
            drawText(g, spellList[this.effectType], 5, 5, fillColor, highlightColor);
            switch (this.effectType) {
                case 0: {
                    if (this.animFrame2 == 1) {
                        int n30 = 30;
                        GameObject gameObject = new GameObject(effectImages, n30, 1);
                        for (int i = 0; i < n30; ++i) {
                            // Math.abs of the remainder keeps the start inside 0..bufferWidth-1.
                            int n5 = Math.abs(random.nextInt() % PixelCanvas.bufferWidth);
                            int n31 = Math.abs(random.nextInt() % PixelCanvas.screenWidth);
                            // The velocity is a tenth of the distance to the target, so about ten
                            // steps bring a particle there. For example, from x 100 to a target at
                            // 40 the step is -6.
                            gameObject.setParticle(i, n5, n31,
                                    (Actor.partyBaseX + this.heroLevels[this.activeIndex3] - n5) / 10,
                                    (Actor.partyBaseY + this.heroExp[this.activeIndex3] - n31) / 10, 15);
                        }
                        this.effectQueue2.add(gameObject);
                    }
                    if (this.animFrame2 <= 16) break;
                    this.exitState(n);
                    break;
                }
                case 1: {
                    // The rise cycles 0..3 and restarts every 4 frames, lifting the image 8 px per
                    // step.
                    int n35 = (this.animFrame2 - 1) % 4;
                    for (int i = 0; i < 6; ++i) {
                        int n36 = Math.abs(random.nextInt() % 3);
                        int n37 = 0;
                        for (int i2 = 0; i2 < partyMembers.length; ++i2) {
                            if (partyMembers[i2].usesImage) continue;
                            // The member's width must exceed the effect image width. If they are
                            // equal, the remainder is taken by zero and throws
                            // ArithmeticException.
                            int n38 = Math.abs(random.nextInt() % (partyMembers[i2].width - effectImages[n36].getWidth()));
                            PixelCanvas.drawImageIfPresent(g, effectImages[n36], Actor.partyBaseX + this.heroLevels[i2] + n38,
                                    Actor.partyBaseY + this.heroExp[i2] + partyMembers[i2].height - effectImages[n36].getHeight() - n35 * 8);
                        }
                    }
                    if (this.animFrame2 <= 20) break;
                    this.exitState(n);
                    break;
                }
                case 2: {
                    int baseX = Actor.enemyBaseX;
                    int target = this.activeIndex3;
                    if (this.enemyAttacking) {
                        baseX = Actor.partyBaseX;
                        target = this.activeIndex;
                    }
                    int n44 = 4;
                    GameObject gameObject = new GameObject(effectImages[0], n44, 1);
                    for (int i = 0; i < n44; ++i) {
                        // A new group of 4 particles is queued on every frame, not just once. The
                        // remainder can be negative, so x spreads by up to 29 px either side.
                        gameObject.setParticle(i, baseX + this.heroLevels[target] + random.nextInt() % 30, 0, 0, random.nextInt() % 20, 10);
                    }
                    this.effectQueue2.add(gameObject);
                    if (this.animFrame2 <= 9) break;
                    this.exitState(n);
                    break;
                }
                case 3: {
                    int baseX = Actor.partyBaseX;
                    int baseY = Actor.partyBaseY;
                    int target = this.activeIndices[0];
                    // This sets the horizontal direction of the burst: -1 (left) when the party
                    // casts, 1 when an enemy does.
                    int n49 = -1;
                    if (this.enemyAttacking) {
                        baseX = Actor.enemyBaseX;
                        baseY = Actor.enemyBaseY;
                        target = this.enemyOrder[0];
                        n49 = 1;
                    }
                    // The image shows 30 px above the target for frames 0-1 and 85 px above it for
                    // frames 2-3. At frame 4 it bursts from that height.
                    if (this.animFrame2 < 2) {
                        PixelCanvas.drawImageIfPresent(g, effectImages[0], baseX + this.heroLevels[target], baseY + this.heroExp[target] - 30);
                    } else if (this.animFrame2 < 4) {
                        PixelCanvas.drawImageIfPresent(g, effectImages[0], baseX + this.heroLevels[target], baseY - 55 + this.heroExp[target] - 30);
                    } else if (this.animFrame2 == 4) {
                        int n54 = 15;
                        GameObject gameObject = new GameObject(effectImages[1], n54, 1);
                        for (int i = 0; i < n54; ++i) {
                            // The burst speed is 10..19 across and 5..14 vertical.
                            gameObject.setParticle(i, baseX + this.heroLevels[target], baseY + this.heroExp[target] - 85,
                                    n49 * (Math.abs(random.nextInt() % 10) + 10), Math.abs(random.nextInt() % 10) + 5, 10);
                        }
                        this.effectQueue2.add(gameObject);
                    }
                    if (this.animFrame2 <= 13) break;
                    this.exitState(n);
                    break;
                }
                case 4: {
                    int baseX = Actor.enemyBaseX;
                    int baseY = Actor.enemyBaseY;
                    int target = this.activeIndex3;
                    if (this.enemyAttacking) {
                        baseX = Actor.partyBaseX;
                        baseY = Actor.partyBaseY;
                        target = this.activeIndex;
                    }
                    for (int i = 0; i < 20; ++i) {
                        // The screen must be larger than the image on both axes, or the remainder
                        // is taken by zero or a negative bound.
                        int n60 = Math.abs(random.nextInt() % (PixelCanvas.bufferWidth - effectImages[0].getWidth()));
                        int n64 = Math.abs(random.nextInt() % (PixelCanvas.screenWidth - effectImages[0].getHeight()));
                        PixelCanvas.drawImageIfPresent(g, effectImages[0], n60, n64);
                    }
                    if (this.animFrame2 == 7 || this.animFrame2 == 8) {
                        // Frames 7 and 8 draw a 2x2 block at offsets (0,0), (16,0), (0,-8) and
                        // (16,-8), using image 1 and then image 2.
                        int[] nArray2 = new int[]{0, 16, 0, 16};
                        int[] nArray3 = new int[]{0, 0, -8, -8};
                        int n65 = 1;
                        if (this.animFrame2 == 8) {
                            n65 = 2;
                        }
                        for (int i = 0; i < nArray2.length; ++i) {
                            PixelCanvas.drawImageIfPresent(g, effectImages[n65], baseX + this.heroLevels[target] + nArray2[i], baseY + this.heroExp[target] + nArray3[i]);
                        }
                    }
                    if (this.animFrame2 <= 8) break;
                    this.exitState(n);
                    break;
                }
                case 5: {
                    int baseX = Actor.partyBaseX;
                    int baseY = Actor.partyBaseY;
                    int target = this.activeIndices[0];
                    int n67 = 1;
                    if (this.enemyAttacking) {
                        baseX = Actor.enemyBaseX;
                        baseY = Actor.enemyBaseY;
                        target = this.enemyOrder[0];
                        n67 = -1;
                    }
                    // every other frame the sprite is drawn with the alternate transform
                    int n68 = this.animFrame2 % 2 == 0 ? 0 : PixelCanvas.currentMode;
                    if (this.animFrame2 <= 4) {
                        PixelCanvas.drawSpriteAt(g, effectImages[0], baseX + this.heroLevels[target], baseY + this.heroExp[target] - 10, n68);
                    } else {
                        // After frame 4 the sprite flies 16 px across per frame in the n67
                        // direction. At frame 6 with n67 = 1 and hitTimer 0, x is baseScreenX -
                        // 32.
                        int n71 = this.baseScreenX - n67 * (this.animFrame2 - 4) * 16 - (this.animFrame2 - 4) * this.hitTimer / 5;
                        int n72 = this.baseScreenY - 10 - n67 * (this.animFrame2 - 4) * 6 - (this.animFrame2 - 4) * this.moveDx / 5;
                        PixelCanvas.drawSpriteAt(g, effectImages[0], n71, n72, n68);
                    }
                    if (this.animFrame2 <= 9) break;
                    this.exitState(n);
                    break;
                }
                case 6: {
                    if (this.effectActive) {
                        // The old tail's y becomes the new head's y, so the y values rotate
                        // through the trail while the head moves 6 px left per frame. pathX and
                        // pathY must be the same length.
                        int n73 = this.pathY[this.pathY.length - 1];
                        for (int i = this.pathX.length - 1; i > 0; --i) {
                            this.pathX[i] = this.pathX[i - 1];
                            this.pathY[i] = this.pathY[i - 1];
                        }
                        this.pathX[0] = this.pathX[0] - 6;
                        this.pathY[0] = n73;
                        for (int i = 0; i < this.pathX.length; ++i) {
                            int n58 = 1;
                            int n63 = 0;
                            int n62 = 0;
                            if (i == 0) {
                                n58 = 0;
                                n63 = -40;
                            }
                            // Only the head (index 0) uses image 0 and is drawn 40 px further
                            // left.
                            PixelCanvas.drawImageIfPresent(g, effectImages[n58], this.baseScreenX + this.pathX[i] + n63, this.baseScreenY + this.pathY[i] + n62);
                        }
                    }
                    if (this.enemyAttacking) {
                        // This is the mirror of the caster trail: entries shift toward the start,
                        // and the last entry advances 6 px right and takes the old first y.
                        int n74 = this.pathY[0];
                        for (int i = 0; i < this.pathX.length - 1; ++i) {
                            this.pathX[i] = this.pathX[i + 1];
                            this.pathY[i] = this.pathY[i + 1];
                        }
                        this.pathX[this.pathX.length - 1] = this.pathX[this.pathX.length - 1] + 6;
                        this.pathY[this.pathX.length - 1] = n74;
                        for (int i = 0; i < this.pathX.length; ++i) {
                            int n58 = 1;
                            int n63 = 0;
                            int n62 = 0;
                            if (i == this.pathX.length - 1) {
                                n58 = 0;
                                int n5 = 40;
                            }
                            PixelCanvas.drawImageIfPresent(g, effectImages[n58], this.baseScreenX + this.pathX[i], this.baseScreenY + this.pathY[i] + n62);
                        }
                    }
                    if (this.animFrame2 <= 20) break;
                    this.exitState(n);
                    break;
                }
                case 7: {
                    int baseX = Actor.enemyBaseX;
                    int baseY = Actor.enemyBaseY;
                    if (this.enemyAttacking) {
                        baseX = Actor.partyBaseX;
                        baseY = Actor.partyBaseY;
                    }
                    // This loop runs over activeMembers' length but draws at party positions when
                    // an enemy attacks. heroLevels and heroExp need at least that many entries.
                    for (int i = activeMembers.length - 1; i >= 0; --i) {
                        int n80 = 1;
                        int[] nArray6 = new int[]{-16, 0, 16, 32};
                        int[] nArray7 = new int[]{-8, 0, 8, 16};
                        // Image 0 is shown on frames 1, 4, 7, 10 and so on; image 1 otherwise.
                        if ((this.animFrame2 - 1) % 3 == 0) {
                            n80 = 0;
                        }
                        for (int i2 = 0; i2 < nArray6.length; ++i2) {
                            PixelCanvas.drawImageIfPresent(g, effectImages[n80], baseX + this.heroLevels[i] + nArray6[i2], baseY + this.heroExp[i] + nArray7[i2]);
                        }
                    }
                    if (this.animFrame2 <= 12) break;
                    this.exitState(n);
                    break;
                }
                case 8: {
                    int n82 = Actor.enemyBaseX;
                    int n83 = Actor.enemyBaseY;
                    int n85 = 1;
                    if (this.enemyAttacking) {
                        n82 = Actor.partyBaseX;
                        n83 = Actor.partyBaseY;
                        n85 = -1;
                    }
                    int n86 = 0;
                    // There are three phases. A projectile flies through frames 0-5, impacts on
                    // every slot at frames 6-7, and then four images spread outward.
                    if (this.animFrame2 <= 5) {
                        int[] nArray8 = new int[]{0, 16, -16};
                        int[] nArray9 = new int[]{0, -8, 8};
                        int n87 = this.animFrame2 % 2;
                        for (int i = 0; i < nArray8.length; ++i) {
                            PixelCanvas.drawImageIfPresent(g, effectImages[n87],
                                    this.baseScreenX - n85 * this.animFrame2 * 16 - n85 * (this.animFrame2 * this.hitTimer) / 5 + nArray8[i],
                                    this.baseScreenY - 5 - n85 * this.animFrame2 * 4 - n85 * (this.animFrame2 * this.moveDx) / 5 + nArray9[i]);
                        }
                    } else if (this.animFrame2 <= 7) {
                        for (int i = activeMembers.length - 1; i >= 0; --i) {
                            int n63 = 1;
                            int[] nArray10 = new int[]{0, 16};
                            int[] nArray11 = new int[]{0, 8};
                            if (this.animFrame2 % 2 == 0) {
                                n63 = 0;
                            }
                            for (int i2 = 0; i2 < nArray10.length; ++i2) {
                                PixelCanvas.drawImageIfPresent(g, effectImages[n63], n82 + this.heroLevels[i] + nArray10[i2], n83 + this.heroExp[i] + nArray11[i2]);
                            }
                        }
                    } else {
                        int n87 = 1;
                        if (this.animFrame2 % 2 == 0) {
                            n87 = 0;
                        }
                        // The arrays are rebuilt on every call, so the offsets below never
                        // accumulate. Each image moves 16 px across and 8 px vertically per frame
                        // past 7; at frame 9 the first image is at (64, 32).
                        int[] nArray12 = new int[]{32, 32, -32, -32};
                        int[] nArray13 = new int[]{16, -16, 16, -16};
                        for (int i = 0; i < nArray12.length; ++i) {
                            if (i / 2 == 0) {
                                nArray12[i] = nArray12[i] + (this.animFrame2 - 7) * 16;
                            } else {
                                nArray12[i] = nArray12[i] - (this.animFrame2 - 7) * 16;
                            }
                            if (i % 2 == 0) {
                                nArray13[i] = nArray13[i] + (this.animFrame2 - 7) * 8;
                            } else {
                                nArray13[i] = nArray13[i] - (this.animFrame2 - 7) * 8;
                            }
                            PixelCanvas.drawImageIfPresent(g, effectImages[n87], n82 + nArray12[i], n83 + nArray13[i]);
                        }
                    }
                    if (this.animFrame2 <= 16) break;
                    this.exitState(n);
                    break;
                }
                case 9: {
                    int baseX = Actor.enemyBaseX;
                    int baseY = Actor.enemyBaseY;
                    int target = this.activeIndex3;
                    if (this.enemyAttacking) {
                        baseX = Actor.partyBaseX;
                        baseY = Actor.partyBaseY;
                        target = this.activeIndex;
                    }
                    // The image falls 9 px per frame from the top of the screen. Only the target's
                    // offset is added, not baseY.
                    PixelCanvas.drawImageIfPresent(g, effectImages[0], baseX + this.heroLevels[target], this.animFrame2 * 9 + this.heroExp[target]);
                    // Both images are loaded again each time frame 10 is reached, and 40 particles
                    // burst from the target.
                    if (this.animFrame2 == 10) {
                        Image[] imageArray = new Image[2];
                        imageArray[0] = loader.loadImage("/mg01.i");
                        imageArray[1] = loader.loadImage("/mg02.i");
                        int n88 = 40;
                        GameObject gameObject = new GameObject(imageArray, n88, 1);
                        for (int i = 0; i < n88; ++i) {
                            gameObject.setParticle(i, baseX + this.heroLevels[target], baseY + this.heroExp[target], random.nextInt() % 10, random.nextInt() % 10, 20);
                        }
                        this.effectQueue2.add(gameObject);
                    }
                    if (this.animFrame2 <= 10) break;
                    this.exitState(n);
                    break;
                }
                default:
                    break;
            }
        }
        // Queued particle groups are drawn last so they sit above all sprites and effect text.
        // Nothing is removed from the queue here.
        for (int i = 0; i < this.effectQueue2.size(); ++i) {
            GameObject gameObject = (GameObject)this.effectQueue2.get(i);
            gameObject.draw(g);
        }
    }

    /**
     * Searches activeEntries when n2 is 0, otherwise entities. Returns the position in that list,
     * or -1 if no actor has that unitId.
     */
    public int indexOfUnitById(int n, int n2)
    {
        int n3 = -1;
        ObjectList objectList = entities;
        if (n2 == 0)
        {
            objectList = activeEntries;
        }
        for (int i = 0; i < objectList.size(); ++i)
        {
            if (n != ((Actor)objectList.get(i)).unitId) continue;
            objectList = null;
            return i;
        }
        objectList = null;
        return n3;
    }

    /**
     * Returns the first matching actor's slot field, not its list position, and -1 if none
     * matches. name must not be null, since compareTo throws on null.
     */
    public int indexOfUnitByName(String name)
    {
        int n = -1;
        for (int i = 0; i < entities.size(); ++i)
        {
            if (name.compareTo(((Actor)entities.get(i)).name) != 0) continue;
            return ((Actor)entities.get(i)).slot;
        }
        return n;
    }
    
    public void updateFrame(int direction)
    {
        player.move(direction);
        // The tile is looked up at the centre of the hit box. For example, mapX 100, hitOffsetX 4
        // and hitWidth 16 give x 112.
        int idx = tileIndexAt(player.mapX + player.hitOffsetX + player.hitWidth / 2,
                player.mapY + player.hitOffsetY + player.hitHeight / 2);
        int idx2 = indexOfId(idx);
        // The battle data loads only on stepping onto a different tile while in state 5. Because
        // lastTileIndex is updated every call, standing still on the tile does not reload it.
        if (idx2 != -1 && this.lastTileIndex != idx && gameState == 5)
        {
            loadResource(battleResources, "/" + mapTexts[idx2]);
            gameState = 3;
        }
        this.lastTileIndex = idx;
        player.facing = direction;
        int nxtDirection = -1;
        this.gridSel = 0;
        // When the way is blocked, the direction stored in animX is carried over. On a passable
        // move animX becomes -1.
        if ((isPassable(player)))
        {
        	panCamera(player.direction);
        } 
        else if (animX != 0)
        {
            nxtDirection = animX;
        }
        player.move(player.direction);
        animX = nxtDirection;
    	
        // shift the trail of past positions and record the current one
        for (int i = this.formation.length - 1; i > 0; --i)
        {
        	this.formation[i][0] = this.formation[i - 1][0];
            this.formation[i][1] = this.formation[i - 1][1];
            this.formation[i][2] = this.formation[i - 1][2];
        }
        this.formation[0][0] = player.mapX;
        this.formation[0][1] = player.mapY;
        this.formation[0][2] = player.direction;
        // pendingResult counts steps. Encounters are rolled only after encounterStartTurn steps,
        // with dirty2 set and encounterRate positive.
        ++pendingResult;
        if (dirty2 && pendingResult > encounterStartTurn && encounterRate > 0)
        {
            // The chance is about 1 in 70 per step, since only a remainder of exactly 0 passes.
            // encounterRate only switches the roll on.
            if (Math.abs(random.nextInt() % 70) == 0)
            {
                initBattle(null);
            }
        }
    }
    
}
