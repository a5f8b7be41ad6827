/*
 * Opens Area 5's hidden door at the top gate into a boss fight, checks that escape is refused, and
 * wins by setting the boss to 1 hp. It then checks flag bit 2 and that the gate leads on to Area
 * 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest
{
  @Test
  public void area5sHiddenDoorHoldsABossWhoseDefeatOpensTheGate() throws Exception
  {
    GameCanvas game = Phone.area(5);
    game.textSpeed = 0; // fast battle messages
    // This is the column of the top gate's middle tile, and the player returns to it after the
    // fight.
    int door = game.topGateX * 7 + 3;
    Phone.place(door, 1, 3);
    Phone.press(Phone.FIRE);
    assertEquals(61, game.subState);
    assertTrue(game.message.startsWith("There's something hidden!"));
    Phone.press(Phone.FIRE); // Yes
    Phone.waitFor(31, 40);
    assertEquals(5, game.enemyType[1]); // Destroyer Robot
    Phone.press(Phone.DOWN, Phone.RIGHT, Phone.FIRE);
    assertEquals("You can't escape!", game.message.trim());
    Phone.waitFor(31, 20);
    Phone.press(Phone.LEFT, Phone.UP); // back to Arm
    game.enemyHp[1] = 1;
    game.hp = 999;
    Phone.pressUntil(Phone.FIRE, 10, 60);
    assertEquals(2, game.flags & 2);
    Phone.place(door, 1, 3);
    Phone.press(Phone.UP); // through the opened gate
    Phone.waitFor(10, 15);
    assertEquals(6, game.areaIndex);
  }
}
