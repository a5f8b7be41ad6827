/*
 * Covers startup in the headless device: loading up to the title, the intro pages of a new game,
 * the host's pause and resume, and the sound key. Name order runs the loading test first and the
 * new-game test second within the class, while the title menu is still showing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
  @Test
  public void loadingRunsToTheTitleWithGameStartAlone() throws Exception
  {
    GameCanvas game = Phone.start();
    // The loading count stands at 139 once the title shows.
    assertEquals(139, game.loadingFrame);
    assertEquals(0, game.battleSub); // no save: GAME START alone
    Phone.press(Phone.DOWN);
    // With a single entry, DOWN leaves the cursor at 0.
    assertEquals(0, game.cursor);
  }

  @Test
  public void newGameTurnsTheIntroPagesToTown() throws Exception
  {
    GameCanvas game = Phone.start();
    Phone.press(Phone.FIRE);
    assertEquals(2, game.subState);
    Phone.press(Phone.FIRE);
    // FIRE turns no intro page, and only # does.
    assertEquals(2, game.subState);
    Phone.press(Phone.PAGE, Phone.PAGE, Phone.PAGE);
    Phone.waitFor(10, 50);
    assertEquals(0, game.areaIndex);
    assertEquals(7, game.items[0]); // Psychic Arm
    assertEquals(9, game.items[1]); // Memory [Baton]
    assertEquals(0, game.items[2]);
    assertEquals(50, game.money);
    assertEquals(100, game.hp);
    assertEquals(30, game.ap);
  }

  @Test
  public void theHostsPauseAndResumeShowTheGameAgain() throws Exception
  {
    GameCanvas game = Phone.town();
    wwsStart.instance.pauseApp();
    wwsStart.instance.startApp();
    // Resuming reuses the same canvas and puts it back on the display.
    assertSame(game, wwsStart.canvas);
    assertSame(game, Display.getDisplay(wwsStart.instance).getCurrent());
    assertEquals(0, GameCanvas.debugItems);
    Phone.frames(5); // keys wait out the frames locked after the resume
    Phone.press(Phone.UP);
    assertEquals(10, game.subState);
    assertEquals(3, game.tileY);
  }

  @Test
  public void soundKeyTurnsTheTownTuneOffAndOn() throws Exception
  {
    GameCanvas game = Phone.town();
    assertNotNull(game.musicPlayer);
    assertEquals(1, game.currentTrack); // 01au.mid
    Phone.press(Phone.SOUND);
    // SOUND toggles soundOn and stops or restarts the town music with it.
    assertEquals(0, game.soundOn);
    assertFalse(game.musicPlaying);
    Phone.press(Phone.SOUND);
    assertEquals(1, game.soundOn);
    assertTrue(game.musicPlaying);
  }
}
