// A character steered by the keys (the player), or chasing the player (the rival of levels 7
// and 10, held in the enemy array). The player is drawn through GameCanvas' character arrays of the
// selected slot, which advance() keeps in step.
public class Hero extends Actor
{
    public static final int IDLE = 0;
    public int specialCost[] = {
        40, 30, 30
    };
    public int hazardTime;
    public int stuckTime;
    // the tile row of the ground the hero last stood on
    public int groundRow;
    // the walking direction asked for; 0 stands still
    public int command;
    public int unseenTime;
    public boolean fireHeld;

    public Hero(GameCanvas view)
    {
        super(view);
    }

    /**
     * The player uses the selected slot; the rival always uses slot 6.
     */
    public final int slot()
    {
        return this == view.game.player ? view.game.selectedSlot : 6;
    }

    public void move(int dx, int dy, int prevDy, boolean fire)
    {
        // State 66 freezes the hero: no movement, no damage handling.
        if(state == 66)
            return;
        if(health <= 0 || !active)
        {
            // Particles are spawned only on the step the hero goes down, not on every step after.
            if(active || health > 0)
            {
                health = 0;
                active = false;
                view.spawnParticles(x + 14, y + 14, this == view.game.player ? 3 : -1, 0);
            }
            return;
        }
        if(recalled)
        {
            // the key that closed a message or the menu does not act in play
            recalled = false;
            fireHeld = fire;
        }
        if(bounce)
        {
            bounce = false;
            x -= direction * 4;
        }
        // True only on the step fire goes down, so holding fire does not repeat a strike.
        boolean firePressed = fire && !fireHeld;
        fireHeld = fire;
        if(stuckTime > 0)
        {
            // caught in web: each new key press tears at it until it gives
            hazardTime++;
            // Each press adds 3. Starting from 2, the eleventh press passes 33 and frees the hero.
            if(firePressed || dy != 0 && prevDy == 0)
                stuckTime += 3;
            if(stuckTime > 33)
                stuckTime = 0;
            // After 100 steps stuck, one health point is lost every 10 steps.
            if(hazardTime > 100 && hazardTime % 10 == 0)
                health--;
            dx = 0;
            dy = 0;
            firePressed = false;
        }
        if(unseenTime > 0 && --unseenTime == 0)
            visible = true;
        // Holding down on the ground guards and stops walking.
        mode = dy > 0 && landed ? 2 : 0;
        if(mode == 2)
            dx = 0;
        command = dx;
        if(dx != 0)
            direction = dx > 0 ? 1 : -1;
        // A jump starts only on the step up is first pressed, and only on the ground.
        if(dy < 0 && prevDy >= 0 && landed)
            airState = 2;
        if(airState == 2)
        {
            // the first step rises 10 pixels: the feet go up 55 in all
            moveY = -11;
            airState = 1;
        }
        super.move(dx, 0, 0, false);
        if(landed)
        {
            airState = 0;
            int feet = y + boxY + boxH;
            groundRow = feet >> 4;
            // a crumbling tile under the feet starts to give way
            int index = groundRow * view.mapWidth + (x + 14 >> 4);
            for(int i = 0; view.scriptEntries != null && i < view.scriptEntries.length; i++)
                if(view.scriptEntries[i][0] == index && view.scriptEntries[i][1] == 0)
                    view.scriptEntries[i][1] = 1;
            // on stages with a burning floor the last row hurts
            if((view.stageMode & 2) != 0 && groundRow >= view.mapHeight - 1)
            {
                hazardTime++;
                health -= 2;
            }
        } else
        {
            airState = 1;
        }
        if(pose > 0)
            pose--;
        if(firePressed && pose == 0)
        {
            pose = 8;
            int reach = direction > 0 ? x + 14 : x - 10;
            // Slot 1 hits for 20, the others for 10.
            strike(reach, y + 6, 24, 20, slot() == 1 ? 20 : 10);
        }
    }

    // hurts every enemy that the area touches
    public final void strike(int ax, int ay, int aw, int ah, int damage)
    {
        // The player hits the enemy array; the rival can only hit the player.
        Actor actors[] = this == view.game.player ? view.game.actors : new Actor[] { view.game.player };
        for(int i = 0; actors != null && i < actors.length; i++)
        {
            Actor a = actors[i];
            if(a == null || a == this || !a.active || a.health <= 0 || !view.game.rectOverlap(ax, ay, aw, ah, a.x + a.boxX, a.y + a.boxY, a.boxW, a.boxH))
                continue;
            if(a instanceof Hero)
            {
                ((Hero) a).hurt(damage, direction);
                continue;
            }
            a.health -= damage;
            a.alerted = true;
            // the giant spider hangs on its thread and is not pushed back
            if(a.type != 5)
                a.x += direction * 4;
            if(a.health <= 0 && a.type != 5)
            {
                a.active = false;
                view.spawnParticles(a.x + a.boxX + a.boxW / 2, a.y + a.boxY + a.boxH / 2, 0, 0);
            }
        }
        // The spark is placed even when nothing was hit.
        view.sparkX = ax + aw / 2;
        view.sparkY = ay + ah / 2;
    }

    public final void hurt(int damage, int from)
    {
        // The player takes at most one hit while hitSparkTimer runs; the rival is safe while its
        // pose counts down.
        if(this == view.game.player)
        {
            if(view.hitSparkTimer > 0)
                return;
            view.hitSparkTimer = 1;
        } else
        if(pose > 0)
        {
            return;
        }
        health -= damage;
        // the push back stops at walls, so the hero is never put inside a tile
        if(!solidColumn(x + boxX + (from > 0 ? boxW - 1 + 6 : -6), y + boxY, y + boxY + boxH - 1))
            x += from * 6;
        // Every hit knocks the hero up and holds pose for 6 steps.
        moveY = -4;
        pose = 6;
    }

    // the character's special move, paid with energy: the first slot turns unseen, the others
    // sweep all around
    public void performAction()
    {
        int slot = slot();
        // Nothing is spent when energy is short or the hero is down.
        if(energy < specialCost[slot] || !active)
            return;
        energy -= specialCost[slot];
        if(slot == 0)
        {
            unseenTime = 100;
            visible = false;
        } else
        {
            // An 80 by 44 area around the hero, 30 damage to everything in it.
            strike(x - 26, y - 8, 80, 44, 30);
            view.shakeX = 2;
            view.shakeY = 2;
        }
    }

    public void stop()
    {
        command = 0;
        moveX = 0;
        pose = 0;
        // Recomputes the frame at once, so the character arrays show the hero standing.
        advance();
    }

    // the frame for what the hero does, kept in step with the character arrays for the player
    public void advance()
    {
        counter++;
        int f;
        // Order of priority: in the air, hit or striking, guarding, walking (frames 1 to 4,
        // changing every 3 steps), standing.
        if(!landed)
            f = 6;
        else
        if(pose > 0)
            f = 7;
        else
        if(mode == 2)
            f = 10;
        else
        if(command != 0)
            f = 1 + counter / 3 % 4;
        else
            f = 0;
        frame = f + (direction < 0 ? 15 : 0);
        if(this != view.game.player)
            return;
        int slot = slot();
        view.characterX[slot] = x;
        view.characterY[slot] = y;
        view.characterTargetX[slot] = x;
        view.characterFrame[slot] = frame;
        view.characterVisible[slot] = active && visible;
    }

    // the rival: runs at the player, jumps up after it and strikes when close
    public void update(Hero hero)
    {
        if(state == 66 || hero == null)
            return;
        // A 4-pixel dead zone keeps the rival from turning back and forth under the player.
        int dx = hero.x < x - 4 ? -3 : hero.x > x + 4 ? 3 : 0;
        boolean close = Math.abs(hero.x - x) < 24 && Math.abs(hero.y - y) < 20;
        int front = x + 14 + (dx > 0 ? 12 : -12);
        // Jumps when the player is more than 20 above or a wall is 12 pixels ahead.
        int dy = hero.y < y - 20 || solidColumn(front, y + boxY, y + boxY + boxH - 1) ? -1 : 0;
        // On the ground prevDy 0 lets move() see a fresh up press, so a jump can start. Close by
        // it strikes every 20 steps instead of walking.
        move(close ? 0 : dx, dy, landed ? 0 : -1, close && counter % 20 == 0);
        if(dx != 0)
            direction = dx > 0 ? 1 : -1;
        advance();
        if(!close && hitBy(hero))
            hero.hurt(8, direction);
    }

    public void draw()
    {
        if(!active || image == null)
            return;
        // Drawn 4 pixels lower; frame already holds the mirror offset.
        view.drawSprite(image, x - view.scrollX, y - view.scrollY + 4, frame, frames, 3);
    }
}
