import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pool of particles. GameObject(count) is the map weather pool: rain drops (update, paintRain,
 * images from GameScreen.rainImages) or splashes (updateSplashes, setOrigin, paintSplashes). The other
 * constructors make an effect burst: setParticle fills it, step moves it one tick, paint draws it,
 * finished turns true when every particle's life has run out.
 */
public class GameObject {
    private static final Random random = new Random();

    public boolean finished;

    private Image[] frames;
    private int frameMode;
    private final int[] x;
    private final int[] y;
    private final int[] vx;
    private final int[] vy;
    private final int[] life;
    private int age;
    private int gravity;
    private int drag;
    private int originX;
    private int originY;

    public GameObject(int count) {
        x = new int[count];
        y = new int[count];
        vx = new int[count];
        vy = new int[count];
        life = new int[count];
    }

    /** mode 0: particle i keeps frame i; mode 1: all particles cycle through the frames. */
    public GameObject(Image[] frames, int count, int frameMode) {
        this(count);
        this.frames = frames;
        this.frameMode = frameMode;
    }

    public GameObject(Image frame, int count, int frameMode) {
        this(new Image[] { frame }, count, frameMode);
    }

    /** Start position, velocity in pixels per step, and life in steps. */
    public void setParticle(int i, int x, int y, int vx, int vy, int life) {
        this.x[i] = x;
        this.y[i] = y;
        this.vx[i] = vx;
        this.vy[i] = vy;
        this.life[i] = life;
    }

    /** gravity is added to the vertical speed each step; drag > 0 takes speed/drag off each step. */
    public void setMotion(int gravity, int drag) {
        this.gravity = gravity;
        this.drag = drag;
    }

    public void step() {
        boolean alive = false;
        for (int i = 0; i < life.length; i++) {
            if (life[i] <= 0)
                continue;
            x[i] += vx[i];
            y[i] += vy[i];
            vy[i] += gravity;
            if (drag > 0) {
                vx[i] -= vx[i] / drag;
                vy[i] -= vy[i] / drag;
            }
            if (--life[i] > 0)
                alive = true;
        }
        age++;
        finished = !alive;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < life.length; i++) {
            if (life[i] <= 0)
                continue;
            Image image = frames[(frameMode == 0 ? i : age / 2) % frames.length];
            if (image != null)
                g.drawImage(image, x[i], y[i], Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Rain: drops fall and slant left; a drop below the screen restarts above it. */
    public void updateRain() {
        for (int i = 0; i < life.length; i++) {
            x[i] += vx[i];
            y[i] += vy[i];
            if (life[i] == 0 || y[i] > PixelCanvas.screenHeight) {
                x[i] = random.nextInt(PixelCanvas.bufferWidth + PixelCanvas.screenHeight / 4);
                y[i] = -16 - random.nextInt(PixelCanvas.screenHeight);
                vx[i] = -2;
                vy[i] = 10 + random.nextInt(6);
                life[i] = 1;
            }
        }
    }

    /** level 1 draws half of the drops, 2 and above all of them. */
    public void paintRain(Graphics g, int level) {
        Image[] images = GameScreen.rainImages;
        if (images == null)
            return;
        int n = life.length * level / 2;
        for (int i = 0; i < n && i < life.length; i++)
            if (life[i] > 0)
                PixelCanvas.drawImageIfPresent(g, images[i % images.length], x[i], y[i]);
    }

    /** Splashes: each lives a few ticks, then reappears at a random place on the screen. */
    public void updateSplashes() {
        for (int i = 0; i < life.length; i++) {
            if (--life[i] < 0) {
                x[i] = random.nextInt(PixelCanvas.bufferWidth);
                y[i] = random.nextInt(PixelCanvas.screenHeight);
                life[i] = 2 + random.nextInt(3);
            }
        }
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public void paintSplashes(Graphics g, Image image) {
        for (int i = 0; i < life.length; i++)
            if (life[i] > 0)
                g.drawImage(image, originX + x[i], originY + y[i], Graphics.HCENTER | Graphics.VCENTER);
    }
}
