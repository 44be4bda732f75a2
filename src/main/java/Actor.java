/*
 * Holds one sprite's map position, collision box, motion and per-type state, and steps it each
 * frame. tileKind and solidColumn read the shared tileMap. move uses them for walking, gravity,
 * landing and ceilings, and patrol builds turning on top of move. update runs one enemy frame by
 * type, or a shot when it gets no hero; it chases and hurts the hero through sees and hitBy, and
 * it hands the giant spider to updateSpider. draw then paints the current frame relative to the
 * view's scroll.
 */
import javax.microedition.lcdui.Image;

// A sprite in the world: enemies, shots, the pickup and (through Hero) the characters. Positions
// are the top-left of the sprite frame in map pixels; tiles are 16x16 and their kinds come from
// GameCanvas.TILE_TYPES (0 solid, 1 platform, 3 empty).
public class Actor
{
    /**
     * Shared by every actor and replaced whenever init or Effect.place gets a non-null map; it is
     * read as one byte per 16x16 tile, row by row, with mapWidth tiles to a row.
     */
    public static byte tileMap[];
    public GameCanvas view;
    public Image image;
    public byte frames[];
    public int x;
    public int y;
    public int width;
    public int height;
    public int frameCount;
    /**
     * The collision box, as offsets from the sprite's top-left plus a size; every tile test,
     * landing and overlap uses this box rather than width and height.
     */
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int centerX;
    // a placed actor starts this far above its feet, so it drops onto the tile row it is put on
    public int feetOffset = 44;
    public int moveX;
    public int moveY;
    public int health = 100;
    public int energy;
    /**
     * Reused by role: a shot keeps its x times 128 here, and a type 3 enemy keeps the base height
     * of its wave.
     */
    public int storedValue;
    public int counter;
    /**
     * Counts the frames a shot has flown and is reset to 0 when the shot meets a solid tile; a
     * type 7 actor is removed once it passes 90.
     */
    public int life;
    /**
     * For a shot this is its y times 128; for a type 3 enemy a negative value makes it wake when
     * the hero reaches x plus this value.
     */
    public int delay;
    public int state;
    public int type;
    public int pose;
    public int baseFrame;
    public int frame;
    public int direction = 1;
    // 0 on the ground, 1 in the air, 2 a jump about to start, -1 not known
    public int airState;
    // 2 while guarding
    public int mode;
    public int linkedIndex = -1;
    public int anchorOffset;
    /**
     * Ends of the giant spider's web strand in map pixels; both ends sit at the thread point
     * except while the strand reaches out.
     */
    public int lineStartX;
    public int lineStartY;
    public int lineEndX;
    public int lineEndY;
    public boolean active = true;
    public boolean visible = true;
    public boolean landed;
    public boolean alerted;
    // a shot turned back by a guard
    public boolean flipped;
    public boolean bounce;
    public boolean recalled;

    public Actor(GameCanvas view)
    {
        this.view = view;
    }

    /**
     * Resets motion, landing, frame and visibility along with the sprite; a null map leaves the
     * shared tileMap as it was.
     */
    public void init(Image image, int width, int height, int frameCount, int x, int y, byte frames[], byte map[])
    {
        this.image = image;
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        this.x = x;
        this.y = y;
        this.frames = frames;
        if(map != null)
            tileMap = map;
        centerX = width >> 1;
        moveX = 0;
        moveY = 0;
        landed = false;
        frame = 0;
        active = true;
        visible = true;
    }

    // a shot: velocities in 1/128 pixel a frame
    public void init(int x, int y, int vx, int vy)
    {
        this.x = x;
        this.y = y;
        storedValue = x << 7;
        delay = y << 7;
        moveX = vx;
        moveY = vy;
        direction = vx < 0 ? -1 : 1;
        life = 0;
        flipped = false;
    }

    public void setBox(int x, int y, int w, int h)
    {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
    }

    /**
     * Types without a case keep the health and box they already had.
     */
    public void setType(int type)
    {
        this.type = type;
        active = true;
        visible = true;
        alerted = false;
        counter = 0;
        baseFrame = 0;
        switch(type)
        {
        case 0:
            health = 60;
            setBox(18, 17, 16, 36);
            break;

        case 2:
            health = 20;
            setBox(10, 10, 8, 18);
            break;

        case 3:
            health = 10;
            setBox(6, 2, 20, 8);
            // The type 3 wave swings around this height.
            storedValue = y;
            break;

        case 4:
            health = 20;
            state = 0;
            setBox(5, 7, 20, 36);
            // Placed 96 pixels right of and 60 above the player, so view.game.player must already
            // be set.
            x = view.game.player.x + 96;
            y = view.game.player.y - 60;
            direction = -1;
            break;

        case 5:
            health = 300;
            energy = 0;
            // The spider's thread starts at x+25, and the web strand leaves from 10 pixels lower.
            anchorOffset = 25;
            setBox(5, 20, 40, 30);
            break;

        case 6:
            health = 10;
            setBox(1, 4, 10, 8);
            break;

        case 7:
            health = 1;
            setBox(11, 11, 6, 6);
            moveY = 0;
            break;
        }
    }

    /**
     * Bytes are read unsigned and values of 32 or more count as empty; for example px 40, py 70
     * reads column 2 of row 4, at index 4*mapWidth+2.
     */
    public final int tileKind(int px, int py)
    {
        // beside the map is wall (the exits fire before it), above and below is open
        if(tileMap == null || py < 0 || py >= view.mapHeight * 16)
            return 3;
        if(px < 0 || px >= view.mapWidth * 16)
            return 0;
        int tile = tileMap[(py >> 4) * view.mapWidth + (px >> 4)] & 0xff;
        return tile < 32 ? GameCanvas.TILE_TYPES[view.terrainStyle][tile] : 3;
    }

    /**
     * Samples every 16 pixels with the last sample clamped to bottom, so each tile row the span
     * touches is tested: top 20, bottom 55 samples 20, 36, 52 and 55.
     */
    public final boolean solidColumn(int px, int top, int bottom)
    {
        for(int py = top; py < bottom + 16; py += 16)
            if(tileKind(px, Math.min(py, bottom)) == 0)
                return true;
        return false;
    }

    // one physics step: walk dx (stopped by solid tiles), fall, and land on solid tiles or
    // platforms; the other arguments are the Hero's input
    public void move(int dx, int dy, int prevDy, boolean fire)
    {
        if(dx != 0)
        {
            // The box column that the leading edge would reach; if that column meets a solid tile
            // the actor does not move this step at all.
            int edge = x + dx + boxX + (dx > 0 ? boxW - 1 : 0);
            if(!solidColumn(edge, y + boxY, y + boxY + boxH - 1))
                x += dx;
        }
        // Gravity adds one pixel a frame, capped at 8, which is below a tile's 16, so no step
        // passes more than one tile top and the single row check below catches every landing.
        moveY = Math.min(moveY + 1, 8);
        int feet = y + boxY + boxH;
        landed = false;
        if(moveY > 0)
        {
            // The first tile row whose top is at or below the feet. Feet at 30 give row 2 (top
            // 32); with moveY 3 the feet would reach 33, so row 2 is tested and a hit puts the
            // feet at 32. Feet resting at 32 test the same row every frame, which keeps landed
            // true.
            int row = (feet + 15) >> 4;
            if((row << 4) <= feet + moveY && feet >= 0)
            {
                int left = tileKind(x + boxX, row << 4);
                int right = tileKind(x + boxX + boxW - 1, row << 4);
                // Any kind below 3 under either bottom corner stops the fall, so solid tiles and
                // platforms both carry the actor; the return skips the y += moveY.
                if(left < 3 || right < 3)
                {
                    y = (row << 4) - boxY - boxH;
                    moveY = 0;
                    landed = true;
                    return;
                }
            }
        } else
        if(moveY < 0)
        {
            // The box top after this rising step. On a solid tile the top is put just under that
            // tile, so a head at 37 gives a box top of 48.
            int head = y + boxY + moveY;
            if(tileKind(x + boxX, head) == 0 || tileKind(x + boxX + boxW - 1, head) == 0)
            {
                y = ((head >> 4) + 1 << 4) - boxY;
                moveY = 0;
                return;
            }
        }
        y += moveY;
    }

    public boolean hitBy(Actor other)
    {
        return view.game.rectOverlap(x + boxX, y + boxY, boxW, boxH, other.x + other.boxX, other.y + other.boxY, other.boxW, other.boxH);
    }

    /**
     * Compares the hero point 14 across and 28 down with this box's middle across and its bottom
     * down; range sets the horizontal window and the vertical one is fixed at 56. A hero that is
     * unseen or inactive is never seen.
     */
    public final boolean sees(Hero hero, int range)
    {
        return hero.visible && hero.active && Math.abs(hero.x - x - boxX - boxW / 2 + 14) < range && Math.abs(hero.y + 28 - y - boxY - boxH) < 56;
    }

    // turns at walls and at the end of the ground ahead
    public final void patrol(int speed)
    {
        // The column speed pixels past the leading box edge. Turning needs landed, so an actor in
        // the air never turns.
        int front = x + boxX + (direction > 0 ? boxW + speed : -speed);
        int feet = y + boxY + boxH;
        if(landed && (tileKind(front, feet) == 3 || solidColumn(front, y + boxY, feet - 1)))
            direction = -direction;
        move(direction * speed, 0, 0, false);
    }

    // enemies by type; with a null hero, a flying shot
    public void update(Hero hero)
    {
        // A shot gets no gravity and no tile stop; only the tile kind at (x+8, y+16) is checked.
        if(hero == null)
        {
            life++;
            storedValue += moveX;
            delay += moveY;
            x = storedValue >> 7;
            y = delay >> 7;
            if(tileKind(x + 8, y + 16) == 0)
                life = 0;
            return;
        }
        counter++;
        // While pose counts down, the enemy only falls: it does not look, turn or hurt on contact.
        if(pose > 0)
        {
            pose--;
            move(0, 0, 0, false);
            return;
        }
        // Type 0 sees 120 pixels across and the others 96; any enemy that sees the hero sets the
        // game's alarmRaised.
        alerted = sees(hero, type == 0 ? 120 : 96);
        if(alerted)
            view.game.alarmRaised = true;
        // -1 when the hero's x+14 lies left of the box middle, else 1; it is used for facing,
        // chasing and the push of a hit. Damage is 10 unless a case changes it.
        int toward = hero.x + 14 < x + boxX + boxW / 2 ? -1 : 1;
        int damage = 10;
        switch(type)
        {
        case 0:
            if(state == 5 && alerted)
            {
                state = 0;
                view.game.spawnEffect(x + 12, y + 25, toward, 2);
            }
            if(alerted)
                direction = toward;
            patrol(1);
            damage = 15;
            break;

        case 2:
            if(alerted)
            {
                direction = toward;
                if(counter % 40 == 0)
                    view.game.fireBullet(x + 14 + direction * 8, y + 6, direction);
                move(0, 0, 0, false);
            } else
            {
                patrol(1);
            }
            break;

        case 3:
            if(state != 3)
            {
                // A negative delay wakes the enemy by position alone, seen or not; otherwise being
                // seen wakes it. Until it wakes it stays put, but it still hurts on contact.
                if(delay < 0 ? hero.x >= x + delay : alerted)
                    state = 3;
                break;
            }
            x += toward * 2;
            direction = toward;
            storedValue += storedValue < hero.y + 14 ? 1 : -1;
            // Height is the base plus WAVE times 3, a swing of 12 pixels each way over 16 frames,
            // while the base creeps 1 pixel a frame toward hero.y+14.
            y = storedValue + Effect.WAVE[counter % 16] * 3;
            frame = counter / 3 % 2;
            damage = 5;
            break;

        case 4:
            // After 150 frames of chasing, counted from setType, it rises 4 pixels a frame and
            // switches off once it is more than 60 pixels above the top of the view.
            if(state == 3)
            {
                y -= 4;
                if(y < view.scrollY - 60)
                    active = false;
                break;
            }
            x += toward * 2;
            direction = toward;
            y += y < hero.y - 10 ? 2 : 0;
            if(counter > 150)
                state = 3;
            break;

        case 5:
            updateSpider(hero);
            return;

        case 6:
            if(landed)
                direction = toward;
            patrol(2);
            damage = 5;
            break;

        case 7:
            move(0, 0, 0, false);
            // Removed on landing, or once life passes 90 if it never lands; life only counts while
            // in the air, because of the short circuit.
            if(landed || life++ > 90)
            {
                active = false;
                view.spawnParticles(x + 14, y + 20, 1, 0);
            }
            break;
        }
        if(hitBy(hero))
        {
            hero.hurt(damage, toward);
            if(type == 7)
                active = false;
            if(type == 6)
            {
                // a bite ties the hero up in web, then the spider backs off for a while
                if(hero.stuckTime == 0)
                    hero.stuckTime = 2;
                pose = 40;
            }
        }
        // Math.max keeps the modulo off zero when frameCount is 0.
        if(type == 0 || type == 2 || type == 6)
            frame = counter / 6 % Math.max(1, frameCount);
    }

    // the giant spider: hangs on its thread, lowers to the floor, lets small spiders down, casts
    // a web strand at the hero, and goes back up for good once beaten
    public final void updateSpider(Hero hero)
    {
        // The y at which the box bottom sits 32 pixels above the map's bottom edge.
        int floor = view.mapHeight * 16 - 32 - boxY - boxH;
        if(health <= 0)
        {
            health = 0;
            y -= 2;
            if(y < -height)
                energy = -1;
            return;
        }
        // A 240-frame cycle: frames 0 to 59 lower 4 pixels a frame down to floor, 60 to 179 hang,
        // and 180 to 239 climb 3 a frame until only 8 pixels of the sprite show at the map top.
        int phase = counter % 240;
        if(phase < 60)
            y = Math.min(y + 4, floor);
        else
        if(phase >= 180)
            y = Math.max(y - 3, -height + 8);
        frame = counter / 4 % 2;
        lineStartX = x + anchorOffset;
        lineStartY = y + anchorOffset + 10;
        // The small spider goes into the first inactive slot among actors 0 to 3; if all four are
        // active, none comes.
        if(phase == 100)
        {
            Actor actors[] = view.game.actors;
            for(int i = 0; i < 4; i++)
                if(!actors[i].active)
                {
                    actors[i].setType(6);
                    actors[i].x = lineStartX - 6;
                    actors[i].y = lineStartY;
                    break;
                }
        }
        if(phase >= 120 && phase < 140)
        {
            // step runs from 1 to 20, so the strand end moves a twentieth of the way to the hero
            // point each frame, halfway at step 10. At step 20 it binds a hero that is not
            // guarding, is visible and is not already stuck.
            int step = phase - 119;
            lineEndX = lineStartX + (hero.x + 14 - lineStartX) * step / 20;
            lineEndY = lineStartY + (hero.y + 14 - lineStartY) * step / 20;
            if(step == 20 && hero.mode != 2 && hero.visible && hero.stuckTime == 0)
                hero.stuckTime = 2;
        } else
        {
            lineEndX = lineStartX;
            lineEndY = lineStartY;
        }
        if(hitBy(hero))
            hero.hurt(10, hero.x + 14 < x + 25 ? -1 : 1);
    }

    public void draw()
    {
        if(!active || !visible || image == null)
            return;
        // Screen position is map position minus scroll; left-facing actors use frames 15 further
        // on.
        view.drawSprite(image, x - view.scrollX, y - view.scrollY, baseFrame + frame + (direction < 0 ? 15 : 0), frames, 3);
    }
}
