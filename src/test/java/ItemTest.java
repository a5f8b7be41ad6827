/*
 * Uses items from the menu's item list in sub-state 52 and checks hp, stat caps, unusable items
 * and how the bag keeps its order. Each test replaces the bag with Phone.bag and leaves the menu
 * again, so that walking resumes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemTest
{
  // Menu, Items: the item list at its first slot
  private static GameCanvas itemList() throws InterruptedException
  {
    GameCanvas game = Phone.town();
    Phone.press(Phone.MENU, Phone.DOWN, Phone.FIRE);
    Phone.waitFor(52, 1);
    return game;
  }

  @Test
  public void medicineFromTheMenuRestoresHp() throws Exception
  {
    GameCanvas game = itemList();
    Phone.bag(1, 7, 9);
    game.maxHp = 200;
    game.hp = 20;
    Phone.press(Phone.FIRE);
    assertTrue(game.message.startsWith(GameCanvas.dialogText[32]));
    // 20 + 100 gives 120, and the used Medicine leaves slot 0, so 7 moves up.
    assertEquals(120, game.hp);
    assertEquals(7, game.items[0]);
    Phone.press(Phone.FIRE, Phone.MENU);
    Phone.waitFor(10, 3);
  }

  @Test
  public void proteinRaisesItsStatUpTo99And999() throws Exception
  {
    GameCanvas game = itemList();
    Phone.bag(4, 5, 5, 7, 9);
    game.maxHp = 998;
    game.str = 98;
    Phone.press(Phone.FIRE); // Protein H
    // 998 + 1 reaches the 999 cap, and the message reports a rise of 1.
    assertEquals(999, game.maxHp);
    assertTrue(game.message.startsWith("MHP"));
    assertTrue(game.message.contains("1 increased."));
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE); // back to the list: Protein S
    assertEquals(99, game.str);
    assertTrue(game.message.contains("1 increased."));
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE); // Protein S at 99
    // At 99 Protein S adds nothing but is still used up: all three proteins are gone, and slot 0
    // holds 7.
    assertEquals(99, game.str);
    assertTrue(game.message.contains("0 increased."));
    assertEquals(7, game.items[0]);
    Phone.press(Phone.FIRE, Phone.MENU);
    Phone.waitFor(10, 3);
  }

  @Test
  public void aMemoryCantBeUsed() throws Exception
  {
    GameCanvas game = itemList();
    Phone.bag(7, 9);
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals("Can't use.", game.message.trim());
    Phone.press(Phone.FIRE);
    assertEquals(52, game.subState);
    assertEquals(9, game.items[1]);
    Phone.press(Phone.MENU, Phone.MENU);
    Phone.waitFor(10, 3);
  }

  @Test
  public void theBagStaysSortedWithEmptySlotsLast() throws Exception
  {
    GameCanvas game = Phone.town();
    Phone.bag(7, 9);
    game.money = 50;
    Phone.place(10, 10, 3);
    Phone.press(Phone.UP, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // AP Medicine
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.MENU); // Medicine
    Phone.waitFor(10, 3);
    // Bought items fall into ascending item order, with empty slots after them.
    assertArrayEquals(new int[] {1, 3, 7, 9, 0}, java.util.Arrays.copyOf(game.items, 5));
    Phone.press(Phone.MENU, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE); // AP Medicine used
    // Using AP Medicine from slot 1 closes the gap it leaves.
    assertArrayEquals(new int[] {1, 7, 9, 0, 0}, java.util.Arrays.copyOf(game.items, 5));
    Phone.press(Phone.FIRE, Phone.MENU);
    Phone.waitFor(10, 3);
  }
}
