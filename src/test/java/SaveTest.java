/*
 * Saves in town after setting a position, hp, gold, str and an item, then reads the record store
 * named data directly. Then the MIDlet restarts, CONTINUE is chosen, and the test checks that
 * these values and the tile map come back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest
{
  @Test
  public void saveWritesTheRecordStoreAndTheNextStartContinuesFromIt() throws Exception
  {
    GameCanvas game = Phone.town();
    Phone.place(18, 25, 2);
    game.hp = 77;
    game.money = 123;
    game.str = 30;
    game.items[2] = 1;
    int[] items = game.items.clone();
    int[] map = game.tileMap.clone();
    Phone.press(Phone.MENU, Phone.UP, Phone.FIRE); // Save
    assertEquals(54, game.subState);
    Phone.press(Phone.FIRE); // Yes
    assertEquals("Game saved.", game.message.trim());
    RecordStore store = RecordStore.openRecordStore("data", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    assertEquals("data", new String(record, 0, 4));
    // The record starts with the bytes of "data", and byte 20 holds str.
    assertEquals(30, record[20]);
    Phone.press(Phone.FIRE, Phone.MENU);
    Phone.waitFor(10, 3);

    game = Phone.restart();
    assertEquals(1, game.battleSub); // CONTINUE is offered
    assertEquals(1, game.cursor);
    Phone.press(Phone.FIRE);
    Phone.waitFor(10, 10);
    // 18 = 2*7+4 and 25 = 3*7+4 come from the room and tile that place set.
    assertEquals(18, game.roomX * 7 + game.tileX);
    assertEquals(25, game.roomY * 7 + game.tileY);
    assertEquals(77, game.hp);
    assertEquals(123, game.money);
    assertEquals(30, game.str);
    assertArrayEquals(items, game.items);
    assertTrue(Arrays.equals(map, game.tileMap));
  }
}
