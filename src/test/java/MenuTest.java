/*
 * Checks the field menu in sub-state 50: the Setting toggles, the Status screen and the quit
 * question on the right soft key. Name order makes the quit test run last in the class, since its
 * Yes ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  @Test
  public void settingSwitchesSoundAndBattleMessageSpeed() throws Exception
  {
    GameCanvas game = Phone.town();
    Phone.press(Phone.MENU, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(53, game.subState);
    Phone.press(Phone.FIRE);
    // Each FIRE toggles sound between 1 and 0.
    assertEquals(0, game.soundOn);
    Phone.press(Phone.FIRE);
    assertEquals(1, game.soundOn);
    Phone.press(Phone.DOWN, Phone.FIRE);
    // Speed cycles through 1, 2, 0 and back to 1.
    assertEquals(2, game.textSpeed); // Slow
    Phone.press(Phone.FIRE);
    assertEquals(0, game.textSpeed); // Fast
    Phone.press(Phone.FIRE);
    assertEquals(1, game.textSpeed); // Normal
    Phone.press(Phone.MENU, Phone.MENU);
    Phone.waitFor(10, 3);
  }

  @Test
  public void statusOpensFromTheMenuAndGoesBack() throws Exception
  {
    GameCanvas game = Phone.town();
    Phone.press(Phone.MENU, Phone.FIRE);
    assertEquals(51, game.subState);
    Phone.press(Phone.MENU);
    assertEquals(50, game.subState);
    Phone.press(Phone.MENU);
    Phone.waitFor(10, 3);
  }

  @Test
  public void theRightSoftKeyAsksToQuitAndYesEndsTheMIDlet() throws Exception
  {
    GameCanvas game = Phone.town();
    Phone.press(Phone.MENU, Phone.QUIT);
    assertEquals(62, game.subState);
    Phone.press(Phone.MENU); // No, for now
    assertEquals(50, game.subState);
    assertSame(wwsStart.instance, MIDletBridge.getCurrentMIDlet());
    // QUIT then FIRE answers Yes, and another MIDlet becomes current.
    Phone.press(Phone.QUIT, Phone.FIRE);
    assertNotSame(wwsStart.instance, MIDletBridge.getCurrentMIDlet());
  }
}
