// The actors that the map and the game place by type: enemies, the spare actor (a dropped orc or
// a falling shot) and the pickup that a beaten enemy leaves.
public class Effect extends Actor
{
    // one period of a wave, amplitude 4
    public static final int WAVE[] = {
        0, 2, 3, 4, 4, 4, 3, 2, 0, -2, -3, -4, -4, -4, -3, -2
    };

    public Effect(GameCanvas view)
    {
        super(view);
    }

    // puts the pickup at a point; it pops up a little and falls onto the ground below
    public void place(byte map[], int x, int y)
    {
        if(map != null)
            tileMap = map;
        this.x = x;
        this.y = y;
        // A negative speed lifts the pickup first. move() then adds 1 a step until it falls.
        moveY = -6;
        landed = false;
        counter = 0;
    }
}
