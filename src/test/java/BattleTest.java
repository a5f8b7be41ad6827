/*
 * Runs fights that start with encounter(), which clears Area 1's floor and seeds the game's random
 * source so the first step meets one enemy, then waits for the command menu in sub-state 31. Each
 * test sets stats, items, enemy hp and seeds directly, presses through the menus and checks hp,
 * AP, gold and messages. Each test ends back in walking state by victory, defeat or escape() and
 * puts back the stats and items it changed, so the next test on the shared game starts from the
 * same footing.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class BattleTest
{
  // walks an open floor in Area 1 until an enemy appears, then waits for the command menu
  private static GameCanvas encounter() throws InterruptedException
  {
    GameCanvas game = Phone.area(1);
    game.textSpeed = 0; // fast battle messages
    Arrays.fill(game.tileMap, 0);
    Phone.place(17, 17, 3);
    game.random.setSeed(24); // an enemy on the first step
    // Alternating UP and DOWN paces between two tiles until the sub-state leaves 10 when the fight
    // begins, with a cap of 300 presses.
    for (int n = 0; (n < 300) && (game.subState == 10); n++) {
      Phone.press(n % 2 == 0 ? Phone.UP : Phone.DOWN);
    }
    Phone.waitFor(31, 40);
    assertEquals(1, game.enemyCount);
    assertTrue(game.enemyHp[1] > 0); // a lone enemy stands in the middle
    return game;
  }

  // from Arm in the command menu: Escape until it works
  private static void escape(GameCanvas game) throws InterruptedException
  {
    // 999 hp outlasts the enemy's hits during failed escape attempts.
    game.maxHp = 999;
    game.hp = 999;
    // From Arm, DOWN then RIGHT reaches Escape, and FIRE repeats until the fight is left.
    Phone.press(Phone.DOWN, Phone.RIGHT);
    Phone.pressUntil(Phone.FIRE, 10, 60);
  }

  @Test
  public void armWithAChosenWeaponAndTargetWinsGold() throws Exception
  {
    GameCanvas game = encounter();
    game.items[23] = 10; // Memory [Gun]
    game.str = 99;
    game.ap = 30;
    int money = game.money;
    Phone.press(Phone.FIRE, Phone.DOWN); // Arm: Baton, then Gun
    assertEquals(1, game.armWeapon[0]);
    Phone.press(Phone.FIRE);
    assertEquals(2, game.battleSub); // the target
    assertEquals(1, game.armTarget[0]);
    Phone.press(Phone.FIRE);
    Phone.waitFor(10, 300);
    assertEquals(0, game.enemyHp[1]);
    assertEquals(25, game.ap); // the Gun costs 5 AP
    assertTrue(game.money > money);
    assertEquals(1, game.areaIndex);
    // This removes the Gun so later fights offer the Baton alone.
    game.items[23] = 0;
  }

  @Test
  public void anAttackOnThreeEnemiesReportsEachHit() throws Exception
  {
    GameCanvas game = encounter();
    for (int n = 0; n < 3; n++) { // three enemies stand
      // n runs from 0 to 2, so slots 0 and 2 copy the middle enemy's type.
      game.enemyType[n] = game.enemyType[1];
      game.enemyHp[n] = 999;
    }
    game.items[23] = 11; // Memory [Machine Gun], aimed at all
    game.ap = 30;
    game.def = 99;
    game.random.setSeed(1); // nobody dodges
    Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
    for (int n = 0; (n < 300) && !String.valueOf(game.message).contains("You inflicted"); n++) {
      Phone.frames(1);
    }
    // Three hits split the message into four pieces, so length minus 1 counts the phrase.
    assertEquals(game.message, 3, String.valueOf(game.message).split("You inflicted").length - 1);
    Phone.waitFor(31, 300);
    // def and the weapon return to the values the other tests also restore.
    game.def = 15;
    escape(game);
    game.items[23] = 0;
    game.armWeapon[0] = 0; // the Baton again
  }

  @Test
  public void notEnoughApKeepsTheWeaponMenu() throws Exception
  {
    GameCanvas game = encounter();
    game.items[23] = 10; // Memory [Gun]
    game.ap = 0;
    Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
    // The Gun costs 5 AP and the player has 0, so the shot isn't fired.
    assertEquals("Not enough AP!", game.message.trim());
    Phone.waitFor(31, 30);
    // The battle stays in the weapon list, and MENU steps back to the command level.
    assertEquals(1, game.battleSub);
    Phone.press(Phone.MENU);
    assertEquals(0, game.battleSub);
    game.ap = 30;
    escape(game);
    game.items[23] = 0;
  }

  @Test
  public void defeatTakesYouToTownWithOneHpAndHalfTheGold() throws Exception
  {
    GameCanvas game = encounter();
    game.enemyHp[1] = 999;
    game.hp = 1;
    game.def = 0;
    game.money = 51;
    Phone.pressUntil(Phone.FIRE, 10, 60);
    assertEquals(0, game.areaIndex);
    assertEquals(1, game.hp);
    // Integer division halves 51 gold to 25.
    assertEquals(25, game.money);
  }

  @Test
  public void escapingLeavesTheFightWithoutGold() throws Exception
  {
    GameCanvas game = encounter();
    game.enemyHp[1] = 999;
    int money = game.money;
    escape(game);
    assertEquals(1, game.areaIndex);
    assertEquals(money, game.money);
  }

  @Test
  public void damageIsNeverBelowOne() throws Exception
  {
    GameCanvas game = encounter();
    game.random.setSeed(37); // the player first; nobody dodges
    game.enemyHp[1] = 999;
    game.hp = 100;
    game.str = 0;
    game.def = 99;
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
    Phone.waitFor(31, 300);
    // With str 0 against def 99, each side still loses one or two points, from 999 and from 100.
    assertTrue(game.enemyHp[1] == 997 || game.enemyHp[1] == 998);
    assertTrue(game.hp == 98 || game.hp == 99);
    game.str = 20;
    game.def = 15;
    escape(game);
  }

  @Test
  public void aLoneEnemyDodgesTheArmAimedAtIt() throws Exception
  {
    GameCanvas game = encounter();
    game.random.setSeed(129); // the player first; the dodge roll hits
    game.enemyHp[1] = 999;
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
    for (int n = 0; (n < 100) && !String.valueOf(game.message).contains(" has dodged the attack!"); n++) {
      Phone.frames(1);
    }
    assertTrue(String.valueOf(game.message).contains(" has dodged the attack!"));
    assertEquals(999, game.enemyHp[1]);
    Phone.waitFor(31, 300);
    escape(game);
  }

  @Test
  public void medicineInBattleRestoresHp() throws Exception
  {
    GameCanvas game = encounter();
    Phone.bag(1, 7, 9);
    game.enemyHp[1] = 999;
    game.hp = 10;
    game.def = 99;
    Phone.press(Phone.DOWN, Phone.FIRE); // Items
    assertEquals(52, game.subState);
    Phone.press(Phone.FIRE); // Medicine
    Phone.waitFor(31, 300);
    // 10 hp rises to at least 98, and the used Medicine leaves slot 0, so the Psychic Arm moves
    // up.
    assertTrue(game.hp >= 98);
    assertEquals(7, game.items[0]);
    game.def = 15;
    Phone.press(Phone.UP); // back to Arm
    escape(game);
  }
}
