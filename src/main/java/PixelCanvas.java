/*
 * Static drawing helpers for the game canvas, most of them working on arrays and images owned by
 * GameScreen. fillAlphaRect paints solid rectangles either into GameScreen's back buffer or
 * straight onto a Graphics from the shared shotPixels array. It caches the last colour in each
 * case, so repeated fills skip rebuilding pixels, and the unrolled fillTenPixels and
 * fillHundredPixels do its refills. drawDigits renders a string from a strip of glyph images,
 * drawSpriteAt draws an image through one reused Sprite with a transform, and splitImageFrames
 * cuts a sheet into frames with opaque white keyed out. The canvas itself runs full screen and its
 * paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PixelCanvas extends Canvas {

    public static int frameCounter;
    public static int rowOffset;
    /**
     * bufferWidth and screenHeight set how many shotPixels entries fillAlphaRect refills
     * (bufferWidth times a quarter of screenHeight) and when it splits a draw into strips.
     */
    public static int bufferWidth;
    public static int screenHeight;
    public static int fontHeight = 15;
    public static int playAreaX;
    public static int playAreaY;
    public static int cellSize = 15;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final int TOP_LEFT_ANCHOR = Graphics.TOP | Graphics.LEFT;
    static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Raw negative key codes; nothing in this class passes them through getGameAction.
     */
    static final byte KEY_UP = -1;
    static final byte KEY_DOWN = -2;
    static final byte KEY_LEFT = -3;
    static final byte KEY_RIGHT = -4;
    static final byte KEY_FIRE = -5;
    static final byte KEY_SOFT_LEFT = -6;
    static final byte KEY_SOFT_RIGHT = -7;

    public PixelCanvas() {
        // Full-screen mode gives the canvas the whole display instead of leaving room for a title
        // and commands.
        setFullScreenMode(true);
    }

    // Fills a rectangle with one colour, reusing the cached pixel data while the colour is unchanged.
    public static void fillAlphaRect(Graphics g, int color, int x, int y, int rectWidth, int rectHeight, boolean tintBackBuffer) {
        // This branch fills the back buffer's top-left rectWidth x rectHeight area. backBufferColor
        // holds the last colour written there, so the array is built only when the colour changes.
        if (tintBackBuffer) {
            if (color != GameMidlet.gameScreen.backBufferColor) {
                // On the first colour change this only sets backBufferTinted. On later changes the scene
                // is repainted first.
                if (GameScreen.backBufferTinted) {
                    GameMidlet.gameScreen.fullRedrawPending = true;
                    GameMidlet.gameScreen.paintScene();
                } else {
                    GameScreen.backBufferTinted = true;
                }
                // Each new colour builds a fresh rectWidth * rectHeight array; for example, 176 by
                // 208 gives 36608 ints.
                int totalCount = rectWidth * rectHeight;
                int pixelArray[] = new int[totalCount];
                // loopLimit rounds totalCount down to a multiple of ten. The for step plus nine
                // body increments advance index by ten per pass, and the second loop fills the
                // remaining 0 to 9 entries, so with 36608 entries the first loop covers 36600 and
                // the tail covers 8.
                int loopLimit = (totalCount / 10) * 10;
                for (int index = 0; index < loopLimit; index++) {
                    pixelArray[index] = color;
                    index++;
                    pixelArray[index] = color;
                    index++;
                    pixelArray[index] = color;
                    index++;
                    pixelArray[index] = color;
                    index++;
                    pixelArray[index] = color;
                    index++;
                    pixelArray[index] = color;
                    index++;
                    pixelArray[index] = color;
                    index++;
                    pixelArray[index] = color;
                    index++;
                    pixelArray[index] = color;
                    index++;
                    pixelArray[index] = color;
                }
                for (int index = loopLimit; index < totalCount; index++) {
                    pixelArray[index] = color;
                }

                // The pixels always land at 0,0 of the back buffer, whatever x and y are. Because
                // processAlpha is true, the colour's alpha byte blends it with what the buffer
                // already holds.
                GameMidlet.gameScreen.backBuffer.getGraphics().drawRGB(pixelArray, 0, rectWidth, 0, 0, rectWidth, rectHeight, true);
                GameMidlet.gameScreen.backBufferColor = color;
            }
            // drawFrame(g) runs on every call of this branch, whether or not the buffer was
            // refilled.
            GameMidlet.gameScreen.drawFrame(g);
        } else {
            // The other branch draws from the shared GameScreen.shotPixels array. It must hold at
            // least bufferWidth * (screenHeight >> 2) entries, because that many are refilled.
            int drawInQuarters = 0;
            // For example, screenHeight 208 gives quarterHeight 52.
            int quarterHeight = screenHeight >> 2;
            // The rectangle is drawn in four strips when it is full buffer width and taller than a
            // quarter of screenHeight, or when its area exceeds shotPixels. Each strip then reads
            // only rectWidth * (rectHeight >> 2) entries.
            if (rectHeight > quarterHeight && rectWidth == bufferWidth || ((rectWidth * rectHeight) > GameScreen.shotPixels.length)) {
                // With bufferWidth 176 and screenHeight 208, a 176 by 100 rectangle is split
                // because 100 > 52, and it then draws four strips of 25 rows. Since && binds
                // before ||, a narrower rectangle is split only by the area test.
                drawInQuarters = 1;
            }
            // shotPixelsColor holds the colour already in shotPixels, so the refill is skipped when
            // the colour is unchanged.
            if (GameScreen.shotPixelsColor != color) {
                // loopLimit is the number of entries refilled; 176 * 52 gives 9152.
                int loopLimit = bufferWidth * quarterHeight;
                // thousandsLimit rounds loopLimit down to a thousand, 9000 here. Each pass of the
                // next loop writes ten blocks of 100, because the for step and nine body steps add
                // 1000 to index.
                int thousandsLimit = (loopLimit / 1000) * 1000;
                for (int index = 0; index < thousandsLimit; index += 100) {
                    fillHundredPixels(index, color);
                    index += 100;
                    fillHundredPixels(index, color);
                    index += 100;
                    fillHundredPixels(index, color);
                    index += 100;
                    fillHundredPixels(index, color);
                    index += 100;
                    fillHundredPixels(index, color);
                    index += 100;
                    fillHundredPixels(index, color);
                    index += 100;
                    fillHundredPixels(index, color);
                    index += 100;
                    fillHundredPixels(index, color);
                    index += 100;
                    fillHundredPixels(index, color);
                    index += 100;
                    fillHundredPixels(index, color);
                }

                // The later loops finish the remainder in blocks of 100, then 10, then single
                // entries. For 9152 that is 9000 to 9100 by hundreds, 9100 to 9150 by tens, and
                // 9150 and 9151 singly.
                int hundredsLimit = thousandsLimit + ((loopLimit - thousandsLimit) / 100) * 100;
                for (int index = thousandsLimit; index < hundredsLimit; index += 100) {
                    fillHundredPixels(index, color);
                }
                int tensLimit = hundredsLimit + ((loopLimit - hundredsLimit) / 10) * 10;
                for (int index = hundredsLimit; index < tensLimit; index += 10) {
                    fillTenPixels(index, color);
                }
                for (int index = tensLimit; index < loopLimit; index++) {
                    GameScreen.shotPixels[index] = color;
                }
                // The colour is recorded only after all loopLimit entries hold it, so a later call
                // with the same colour reuses them as they are.
                GameScreen.shotPixelsColor = color;
            }
            if (drawInQuarters != 0) {
                for (int part = 0; part < 4; part++) {
                    // Every strip reuses the same top rows of shotPixels, since all rows hold one
                    // colour. Strip k is drawn at y + k * (rectHeight >> 2).
                    g.drawRGB(GameScreen.shotPixels, 0, rectWidth, x, y + (rectHeight >> 2) * part, rectWidth, rectHeight >> 2, true);
                }

            } else {
                // An unsplit draw reads rectWidth * rectHeight entries with scanlength rectWidth;
                // only the first loopLimit entries are refilled by this method.
                g.drawRGB(GameScreen.shotPixels, 0, rectWidth, x, y, rectWidth, rectHeight, true);
            }
        }
    }

    /**
     * Writes colorValue to shotPixels[index] through shotPixels[index + 9]. index is a local copy,
     * so callers step their own index by ten, and at least ten entries from index must lie inside
     * the array.
     */
    public static void fillTenPixels(int index, int colorValue) {
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
    }


    /**
     * Pre-fill one hundred integers in the shared pixel buffer.
     * <p>
     * Writes <paramref name="colorValue"/> into <c>GameScreen.shotPixels[index..index+99]</c> sequentially,
     * updating <paramref name="index"/> as it progresses.
     */
    public static void fillHundredPixels(int index, int colorValue) {
        // Works like fillTenPixels over a hundred entries. Callers advance their own index by 100
        // between calls, as fillAlphaRect does.
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
        GameScreen.shotPixels[index] = colorValue;
        index++;
    }

    // Draws each character of s as a glyph cut out of a horizontal strip of digit images.
    public static void drawDigits(Graphics g, Image numberSprite, String s, int digitsX, int digitsY, int glyphWidth, int glyphGap) {
        String digit = null;
        int glyphIndex = 0;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        // The current clip is saved here and restored after the loop, because each glyph narrows
        // it.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        for (int currentIndex = 0; currentIndex < s.length(); currentIndex++) {
            digit = s.substring(currentIndex, currentIndex + 1);
            // The hashCode of a one-character string equals that character's code, so glyphIndex
            // starts as the char value, for example 55 for '7'.
            glyphIndex = digit.hashCode();
            // Characters are laid out glyphWidth + glyphGap apart; with width 8 and gap 2, the
            // third character starts at digitsX + 20.
            int startX = currentIndex * (glyphWidth + glyphGap) + digitsX;
            // A slash is mapped to ':', the code after '9', so it takes cell 10 of the strip,
            // right after the digits 0 to 9.
            if (glyphIndex == '/') {
                glyphIndex = ':';
            }
            // Subtracting '0' turns the character into a cell index; '7' gives 7, so the strip is
            // drawn 7 * glyphWidth pixels left of startX.
            glyphIndex -= '0';

            // The clip is limited to one glyph cell. The whole strip is then drawn shifted left by
            // glyphIndex cells, so only that glyph shows.
            g.setClip(startX, digitsY, glyphWidth, numberSprite.getHeight());
            g.drawImage(numberSprite, startX - glyphIndex * glyphWidth, digitsY, TOP_LEFT_ANCHOR);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws nothing; drawing is done by the static helpers on Graphics objects supplied by their
     * callers.
     */
    public void paint(Graphics g) {
    }

    /**
     * A null image is skipped without drawing anything.
     */
    public static void drawImageIfPresent(Graphics g, Image image, int drawX, int drawY) {
        if (image != null) {
            g.drawImage(image, drawX, drawY, TOP_LEFT_ANCHOR);
        }
    }

    /**
     * Every call reuses the single Sprite in GameScreen.sharedSprite. The first call creates it,
     * and later calls swap in the new image as one whole-image frame. The transform and position
     * are set again on each call, so nothing from the previous image's placement carries over.
     */
    public static void drawSpriteAt(Graphics g, Image image, int xPosition, int yPosition, int orientation) {

        if (GameScreen.sharedSprite == null) {
            GameScreen.sharedSprite = new Sprite(image, image.getWidth(), image.getHeight());
        } else {
            GameScreen.sharedSprite.setImage(image, image.getWidth(), image.getHeight());
        }
        GameScreen.sharedSprite.setTransform(orientation);
        GameScreen.sharedSprite.setPosition(xPosition, yPosition);
        GameScreen.sharedSprite.paint(g);
    }

    // Cuts the source into frames, turning opaque white pixels transparent; keepFrame >= 0 returns only that frame.
    public static Image[] splitImageFrames(Image source, int frameWidth, int frameHeight, int keepFrame) {
        int frameSkip = 0;
        // Integer division drops leftover pixels at the right and bottom edges; a 45-pixel-wide
        // sheet with frameWidth 10 yields 4 columns.
        int columns = source.getWidth() / frameWidth;
        int rows = source.getHeight() / frameHeight;
        Image[] allFrames = new Image[columns * rows];
        for (int frameIndex = 0; frameIndex < allFrames.length; frameIndex++) {
            // A new mutable image starts with every pixel white, so any part of the frame not
            // covered by the sheet is keyed out along with the sheet's own white.
            allFrames[frameIndex] = Image.createImage(frameWidth, frameHeight);
            // frameSkip falls by frameWidth per frame, and the source is drawn at that negative
            // offset. For example, width 40 and frameWidth 10 give frame 5 frameSkip -50, so
            // introRow is -10 and introCol is -frameHeight (row 1, column 1).
            int offsetX = frameSkip % source.getWidth();
            int offsetY = frameSkip / source.getWidth() * frameHeight;
            // When keepFrame matches, a one-element array is returned at once and the frames built
            // so far are dropped. A negative keepFrame, or one at or past columns * rows, returns
            // all frames.
            if (keepFrame >= 0 && keepFrame == frameIndex) {
                Image oneFrame[] = new Image[1];
                oneFrame[0] = Image.createImage(frameWidth, frameHeight);
                oneFrame[0].getGraphics().drawImage(source, offsetX, offsetY, TOP_LEFT_ANCHOR);
                int pixelArray[] = new int[frameWidth * frameHeight];
                oneFrame[0].getRGB(pixelArray, 0, frameWidth, 0, 0, frameWidth, frameHeight);
                for (int pixelIndex = 0; pixelIndex < pixelArray.length; pixelIndex++) {
                    // Only fully opaque white, 0xffffffff, becomes 0 (fully transparent);
                    // near-white and translucent white pixels stay as they are.
                    if (pixelArray[pixelIndex] == 0xffffffff) {
                        pixelArray[pixelIndex] = 0;
                    }
                }
                // createRGBImage with processAlpha true gives an immutable image that keeps the
                // transparency made above.
                oneFrame[0] = Image.createRGBImage(pixelArray, frameWidth, frameHeight, true);
                return oneFrame;
            }
            allFrames[frameIndex].getGraphics().drawImage(source, offsetX, offsetY, TOP_LEFT_ANCHOR);
            int pixelArray[] = new int[frameWidth * frameHeight];
            allFrames[frameIndex].getRGB(pixelArray, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            for (int pixelIndex = 0; pixelIndex < pixelArray.length; pixelIndex++) {
                if (pixelArray[pixelIndex] == 0xffffffff) {
                    pixelArray[pixelIndex] = 0;
                }
            }
            // The mutable frame is replaced by the keyed, immutable copy in the same array slot.
            allFrames[frameIndex] = Image.createRGBImage(pixelArray, frameWidth, frameHeight, true);
            frameSkip -= frameWidth;

        }
        // Clearing the parameter only drops this method's reference; the caller's reference to the
        // sheet is unaffected.
        source = null;
        return allFrames;

    }
}
