/*
 * Checks walking in town and the town's people and buildings on the shared game. The tests cover
 * steps, walls and room scrolling, dialog lines chosen by flags and max hp, the shop's gold and
 * bag limits, and the hospital. Each test ends back in walking state, sub-state 10, so the next
 * test can start from town.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;

public class TownTest
{
  @Test
  public void walkingMovesOneTileStopsAtWallsAndScrollsToTheNextRoom() throws Exception
  {
    GameCanvas game = Phone.town();
    // x 17 and y 25 give room row 3 and tile row 4 in room column 2, tile column 3.
    Phone.place(17, 25, 3);
    Phone.press(Phone.DOWN);
    assertEquals(5, game.tileY);
    Phone.press(Phone.DOWN); // the town wall
    assertEquals(5, game.tileY);
    // Five steps take the tile row from 5 to 0.
    Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
    assertEquals(3, game.roomY);
    assertEquals(0, game.tileY);
    Phone.press(Phone.UP); // past the room's edge
    Phone.waitFor(10, 10);
    Phone.frames(2);
    // Crossing the edge scrolls to room row 2 and enters at tile row 6, with the tile column
    // unchanged.
    assertEquals(2, game.roomY);
    assertEquals(6, game.tileY);
    assertEquals(3, game.tileX);
  }

  @Test
  public void facingATownspersonAndPressing5ShowsTheirLine() throws Exception
  {
    GameCanvas game = Phone.town();
    // The townsperson stands on the tile above (9, 11).
    Phone.place(9, 11, 3);
    Phone.press(Phone.FIRE);
    assertEquals(60, game.subState);
    assertTrue(game.message.startsWith(GameCanvas.dialogText[0]));
    Phone.press(Phone.FIRE);
    assertEquals(10, game.subState);
  }

  @Test
  public void wendyGivesShieldLOnceKevinWasFound() throws Exception
  {
    GameCanvas game = Phone.town();
    Phone.place(23, 15, 2);
    Phone.press(Phone.FIRE);
    assertTrue(game.message.startsWith(GameCanvas.dialogText[16]));
    Phone.pressUntil(Phone.FIRE, 10, 3);
    game.flags = 1; // Kevin was found in Area 15
    Phone.press(Phone.FIRE);
    assertTrue(game.message.startsWith(GameCanvas.dialogText[17]));
    assertTrue(IntStream.of(game.items).anyMatch(i -> i == 17));
    Phone.pressUntil(Phone.FIRE, 10, 3);
    Phone.press(Phone.FIRE);
    assertTrue(game.message.startsWith(GameCanvas.dialogText[18]));
    Phone.pressUntil(Phone.FIRE, 10, 3);
  }

  @Test
  public void annaGivesTheLightningGunAt200MaxHp() throws Exception
  {
    GameCanvas game = Phone.town();
    Phone.place(10, 24, 1);
    game.maxHp = 200;
    Phone.press(Phone.FIRE);
    assertTrue(game.message.startsWith(GameCanvas.dialogText[22]));
    assertTrue(IntStream.of(game.items).anyMatch(i -> i == 14));
    Phone.pressUntil(Phone.FIRE, 10, 3);
  }

  @Test
  public void shopSellsForGoldWhileTheBagHasRoom() throws Exception
  {
    GameCanvas game = Phone.town();
    Phone.place(10, 10, 3);
    Phone.press(Phone.UP);
    Phone.waitFor(20, 3);
    Phone.press(Phone.FIRE); // Medicine, 10 G
    assertEquals("Thank you very much.", game.message.trim());
    // 50 - 10 leaves 40 G, and the Medicine, item 1, sorts to slot 0.
    assertEquals(40, game.money);
    assertEquals(1, game.items[0]);
    Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Protein H, 200 G
    assertEquals("You don't have enough GOLD.", game.message.trim());
    assertEquals(40, game.money);
    Phone.press(Phone.FIRE);
    int[] bag = game.items.clone();
    // Every slot is filled, so the purchase is refused and gold stays at 40.
    Arrays.fill(game.items, 1);
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    assertEquals("You cannot hold any more.", game.message.trim());
    assertEquals(40, game.money);
    game.items = bag;
    Phone.press(Phone.FIRE, Phone.MENU);
    Phone.waitFor(10, 3);
    // Leaving puts the player back on tile row 3, just below the shop door.
    assertEquals(3, game.tileY);
  }

  @Test
  public void leavingTheHospitalRestoresHpAndAp() throws Exception
  {
    GameCanvas game = Phone.town();
    game.hp = 1;
    game.ap = 2;
    Phone.place(24, 10, 3);
    Phone.press(Phone.UP);
    Phone.waitFor(21, 3);
    Phone.press(Phone.MENU);
    Phone.waitFor(10, 3);
    // Leaving the hospital with MENU sets hp and AP to their maximums.
    assertEquals(game.maxHp, game.hp);
    assertEquals(game.maxAp, game.ap);
  }
}
