import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless device, as the phone does, and presses its keys.
final class Phone
{
  /**
   * The number keys the game reads: 2, 8, 4, 6, 5, 0 and #.
   */
  static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
      FIRE = Canvas.KEY_NUM5, SOUND = Canvas.KEY_NUM0, PAGE = Canvas.KEY_POUND;
  static final int MENU = -6, QUIT = -7; // left and right soft keys
  /**
   * One game for every test class in this JVM, so each test starts where the last one left off.
   */
  static GameCanvas game;

  // the running game, started once in this JVM; the first call waits for the title menu
  static GameCanvas start() throws InterruptedException
  {
    if (game == null) {
      // Its own thread, so start() can poll for the canvas.
      new Thread(new Runnable() {
        public void run() {
          // An in-memory record store, so each JVM starts with no save.
          Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "wwsStart"});
        }
      }).start();
      waitForCanvas(null);
    }
    return game;
  }

  // the host starts the MIDlet again: a new canvas loads the record store and shows the title
  static GameCanvas restart() throws InterruptedException
  {
    GameCanvas old = game;
    wwsStart.instance.startApp();
    waitForCanvas(old);
    return game;
  }

  private static void waitForCanvas(GameCanvas old) throws InterruptedException
  {
    // The first start passes null, so any canvas ends the wait; a restart waits for one other than
    // the old.
    while (wwsStart.canvas == old) {
      Thread.sleep(10);
    }
    game = wwsStart.canvas;
    // tickCount 0 means the game loop has not run a frame yet.
    while (game.tickCount == 0) {
      Thread.sleep(10);
    }
    waitFor(1, 200);
  }

  // a game in town: from the title, GAME START with the intro pages turned by #
  static GameCanvas town() throws InterruptedException
  {
    start();
    // Only the title (1) gets the new-game keys; a game already past it is left as it is.
    if (game.subState == 1) {
      press(FIRE, PAGE, PAGE, PAGE);
    }
    waitFor(10, 50);
    return game;
  }

  // a game in an area: from town, the Linear Car terminal takes the player to Area 1;
  // a later area is reached through the upper gate of the one before it
  static GameCanvas area(int area) throws InterruptedException
  {
    town();
    if (game.areaIndex == 0) {
      place(17, 9, 1);
      press(FIRE, FIRE);
      waitFor(10, 15);
    }
    if (game.areaIndex != area) {
      // One below the wanted area, so the upper gate loads the requested one: area(5) sets 4.
      game.areaIndex = area - 1;
      place(game.topGateX * 7 + 3, 1, 3);
      press(UP);
      waitFor(10, 15);
    }
    return game;
  }

  // puts the player on a tile of the area's 35x35 map, facing 0 down, 1 left, 2 right or 3 up
  static void place(int x, int y, int facing)
  {
    // x 17 gives room 2, tile 3.
    game.roomX = x / 7;
    game.roomY = y / 7;
    game.tileX = x % 7;
    game.tileY = y % 7;
    game.facing = facing;
  }

  // gives the player a bag of 24 with these items first and empty slots after
  static void bag(int... items)
  {
    game.items = new int[24];
    System.arraycopy(items, 0, game.items, 0, items.length);
  }

  // waits for frames of the game loop, or a second a frame when the loop has stopped
  static void frames(int n) throws InterruptedException
  {
    int end = game.tickCount + n;
    // A second a frame, so a stopped loop cannot hang the test.
    long deadline = System.currentTimeMillis() + 1000L * n;
    while ((game.tickCount < end) && (System.currentTimeMillis() < deadline)) {
      Thread.sleep(5);
    }
  }

  // each key is held for a frame; the game sees its release a frame late
  static void press(int... keys) throws InterruptedException
  {
    for (int key : keys) {
      game.keyPressed(key);
      frames(1);
      game.keyReleased(key);
      frames(2);
    }
  }

  // presses a key until the game reaches a sub-state
  static void pressUntil(int key, int subState, int maxPresses) throws InterruptedException
  {
    for (int n = 0; (n < maxPresses) && (game.subState != subState); n++) {
      press(key);
    }
    // Fails if maxPresses ran out before the sub-state.
    waitFor(subState, 1);
  }

  // waits at most the given frames for the game to reach a sub-state
  static void waitFor(int subState, int maxFrames) throws InterruptedException
  {
    for (int n = 0; (n < maxFrames) && (game.subState != subState); n++) {
      frames(1);
    }
    if (game.subState != subState) {
      // An AssertionError, so JUnit reports it as a failed test with the message.
      throw new AssertionError("sub-state " + game.subState + ", not " + subState + "; message: " + game.message);
    }
  }
}
