import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest
{
  @Test
  public void beatingRuneXShowsTheEndingAndAllTheCreditsThenTheTitle() throws Exception
  {
    GameCanvas game = Phone.area(20);
    game.textSpeed = 0; // fast battle messages
    Phone.place(17, 3, 3); // before RuneX
    Phone.press(Phone.FIRE);
    assertTrue(game.message.startsWith(GameCanvas.dialogText[15].substring(0, 30)));
    Phone.pressUntil(Phone.FIRE, 31, 30);
    assertEquals(9, game.enemyType[1]); // RuneX
    game.enemyHp[1] = 1;
    game.hp = 999;
    // One enemy HP and 999 player HP end the fight in a few presses; 3 is the ending state.
    Phone.pressUntil(Phone.FIRE, 3, 60);
    game.stateTimer = 150; // the last frames of the ending text
    Phone.waitFor(4, 20);
    // 110 more frames still show the credits.
    Phone.frames(110);
    assertEquals(4, game.subState); // the credits go on past their first page
    game.stateTimer = 990; // the last page
    Phone.waitFor(1, 20);
    assertEquals(0, game.battleSub); // no save: GAME START alone
    assertEquals(0, game.cursor);
  }
}
