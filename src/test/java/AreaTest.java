/*
 * Checks travel between areas on the one shared running game: the town's hidden door and gate into
 * Area 1 and the lower gate back, the Linear Car terminal, treasure boxes and damage floors. Each
 * test sets game fields directly, presses keys and inherits the state the previous test left, so
 * the annotation fixes the order by name to make that inheritance repeat.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AreaTest
{
  // the hidden door opens to the gate, and the gate leads to a new Area 1
  private static int[] throughTheGate(GameCanvas game) throws InterruptedException
  {
    // x 17 and y 8 give room (2, 1) and tile (3, 1), facing up at the hidden door.
    Phone.place(17, 8, 3);
    Phone.press(Phone.FIRE);
    Phone.waitFor(10, 12);
    Phone.press(Phone.UP);
    Phone.waitFor(10, 15);
    assertEquals(1, game.areaIndex);
    // The arrival is room row 4, tile row 6, that is map row 4*7+6=34, the last of 35.
    assertEquals(4, game.roomY);
    assertEquals(6, game.tileY);
    return game.tileMap.clone();
  }

  @Test
  public void areasOpenFromTheTownsHiddenDoorAndTheLowerGateLeadsBack() throws Exception
  {
    GameCanvas game = Phone.town();
    int[] town = game.tileMap.clone();
    int[] maze = throughTheGate(game);
    assertFalse(Arrays.equals(town, maze));
    assertEquals(1, game.maxArea);
    Phone.press(Phone.DOWN);
    Phone.waitFor(10, 15);
    assertEquals(0, game.areaIndex);
    assertArrayEquals(town, game.tileMap);
    assertEquals(1, game.maxArea);
    // A second entry builds a map that differs from the first maze.
    assertFalse(Arrays.equals(maze, throughTheGate(game)));
    // This ends in town because Phone.area takes the Linear Car only when areaIndex is 0.
    Phone.press(Phone.DOWN);
    Phone.waitFor(10, 15);
  }

  @Test
  public void linearCarTakesYouToAReachedAreaAndBackToTown() throws Exception
  {
    GameCanvas game = Phone.town();
    game.maxArea = 11;
    Phone.place(17, 9, 1);
    Phone.press(Phone.FIRE);
    assertEquals(55, game.subState);
    // Three presses from 0 stop at 2, the last entry, instead of wrapping.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN); // Area 1, 6 and 11 are offered
    assertEquals(2, game.cursor);
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.waitFor(10, 15);
    assertEquals(6, game.areaIndex);
    // This is the middle tile of the bottom gate's room on the last row, facing right.
    Phone.place(game.bottomGateX * 7 + 3, 34, 2);
    Phone.press(Phone.FIRE);
    assertTrue(game.message.startsWith(GameCanvas.dialogText[26]));
    Phone.press(Phone.FIRE); // Yes
    Phone.waitFor(10, 15);
    assertEquals(0, game.areaIndex);
    assertEquals(11, game.maxArea);
  }

  @Test
  public void treasureBoxGivesAnItemThenSeemsEmpty() throws Exception
  {
    GameCanvas game = Phone.area(1);
    Arrays.fill(game.tileMap, 0x3B3B3B3B); // boxes everywhere
    game.facing = 3;
    Phone.press(Phone.FIRE);
    assertTrue(game.message.startsWith("You received "));
    assertTrue(game.items[2] != 0);
    // FIRE dismisses the message, then FIRE opens the same box again, which now gives nothing.
    Phone.press(Phone.FIRE, Phone.FIRE);
    assertEquals("Seems empty.", game.message.trim());
    Phone.press(Phone.FIRE);
    int[] bag = game.items.clone();
    // With no empty slot the bag is full, so the box to the left can't be taken.
    Arrays.fill(game.items, 1);
    game.facing = 1;
    Phone.press(Phone.FIRE);
    assertEquals("Can't hold anymore.", game.message.trim());
    game.items = bag;
    Phone.press(Phone.FIRE);
    Phone.waitFor(10, 1);
  }

  @Test
  public void walkingOnDamageFloorsCosts10HpButNeverTheLast() throws Exception
  {
    GameCanvas game = Phone.area(1);
    Arrays.fill(game.tileMap, 0x0D0D0D0D);
    Phone.place(17, 17, 3);
    game.hp = 25;
    Phone.press(Phone.UP);
    assertEquals(15, game.hp);
    Phone.press(Phone.UP);
    assertEquals(5, game.hp);
    Phone.press(Phone.UP);
    // 25-10-10 leaves 5, and a third step would reach -5, but hp stops at 1.
    assertEquals(1, game.hp);
  }
}
