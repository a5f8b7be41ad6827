/*
 * Runs a complete tile-based role-playing game on a full-screen canvas. A game thread enters run,
 * which steps the state machine in updateGame and then paints synchronously through renderGame,
 * once per frame of about 180 ms. The key callbacks only record masks, and readKeys turns them
 * into a held action and a one-shot event each frame. subState selects the logic branch and
 * screenId the drawing branch; setScreen sets both, while showMessage and showDialog change only
 * subState, so the current screen keeps drawing under the text box. The world lives in tileMap,
 * built by loadTownMap or generateMaze and reached through getTile and setTile; progress is packed
 * into saveData for the record store, and music requests queue in pendingMusic until run starts
 * them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * State is held in instance fields that are read by the game thread in run and written by the
 * paint, key and visibility callbacks as well.
 */
final class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * A nonzero value takes effect when the intro ends in updateGame: slots 0..16 receive item ids
   * 1..17 and the list is then sorted.
   */
  static int debugItems = 0; // gives every item on a new game
  /**
   * Applied at the same point: max HP, max AP and money become 998 and the three stats 98, just
   * under the 999 and 99 caps used by the code that raises them.
   */
  static int debugStats = 0; // maxes the stats on a new game
  Font font; // normal font
  /**
   * Sprite sheets that drawTileSprite cuts into cells by clipping to one cell and offsetting the
   * whole image; titleImage is drawn whole.
   */
  Image titleImage;
  Image playerImage;
  Image monsterImage;
  Image floorImage;
  Image effectImage;
  Image bgImage;
  Image etcImage;
  Image menuImage;
  Image backImage;
  Image logoImage;
  Image quitImage;
  /**
   * Filled from getWidth and getHeight in loadResources; clearScreen and fillBlack cover this
   * whole area.
   */
  int width; // screen width/height
  int height;
  int mx = 8; // x offset that centres the 176x208 screen
  int my = 23; // y offset that centres the 176x208 screen
  /**
   * Pixel position of tile (0,0) of the current room inside the 176x208 layout; drawMap also draws
   * a ring of tiles at -1, so the left column lands at x = 18 - 20 = -2.
   */
  int mapOffsetX; // map draw offset x
  int mapOffsetY; // map draw offset y
  /**
   * message holds the padded text of the open box; msgStart is where the current three-line page
   * begins, and lineEnd1..3 are the exclusive ends of its lines as computed by layoutMessage.
   */
  String message = null; // message string
  int msgStart = 0; // message start index
  int lineEnd1 = 0; // message line break 1
  int lineEnd2 = 0; // message line break 2
  int lineEnd3 = 0; // message line break 3
  int nextState = 0; // state after the message
  /**
   * screenId picks what renderGame draws and may differ from subState while a message box or
   * dialog is open.
   */
  int screenId = 0; // current screen id
  int textSpeed = 1; // text speed index
  /**
   * Frames a battle message page stays before it advances on its own: index 0 is Fast, 1 Normal, 2
   * Slow.
   */
  final int[] textSpeeds = {3, 8, 13}; // text speed
  /**
   * Numerator and divisor for drawProgressBar on the continue and save screens; loadTotal is set
   * to 400 before loading or saving.
   */
  int loadProgress = 0;
  int loadTotal = 1;
  int pendingMusic = -1; // next requested music track
  int currentMusic = -1; // last started music track
  int musicRepeats = -1; // remaining plays of the current track
  /**
   * While nonzero, run neither starts a queued track nor re-requests the current one; musicRepeats
   * counts how many more times run queues currentMusic again.
   */
  int musicHold = 0;
  int musicDelay = 0; // frames until the next track may start
  int soundOn = 1; // sound setting on=1
  int holdCounter = 0; // frames the player keeps walking
  /**
   * Frames during which run zeroes both key masks, so readKeys sees no input.
   */
  static int keyLockFrames = 0;
  /**
   * renderGame skips painting while this is above 1; at 1 it clears the screen once and forces a
   * full redraw.
   */
  static int skipFrames = 0;
  /**
   * True while a key is down; readKeys recomputes it from the latched mask each frame.
   */
  boolean keyHeld = false;
  boolean musicReady = true;
  boolean musicPlaying = false;
  boolean resumeSound = false; // sound was on when the canvas was hidden
  int currentTrack = 0; // loaded track number
  /**
   * 0 loads resources, 1 waits for FIRE or the second tick, 2 runs the game; only run changes it.
   */
  int gameMode = 0;
  int tickCount = 0; // main loop ticker
  /**
   * Paint hint: 2 asks for a full redraw of the loading screen or the current game panel, 1 for
   * the loading bar only; paint sets it back to 0 after every frame.
   */
  int repaintFlag = 0;
  /**
   * Width minus one of the orange loading bar; loadResources steps it through 0..139, and run
   * leaves mode 0 only when it ends at 139.
   */
  int loadingFrame = 0;
  /**
   * One player exists at a time; playTrack closes it before loading a different track.
   */
  public Player musicPlayer;
  /**
   * keyMask is the key currently held and is cleared on release; lastKeyMask latches the last
   * press so a press released within one frame is still seen by readKeys.
   */
  int keyMask = 0;
  int lastKeyMask = 0;
  int softKeysAfterMessage; // soft keys to set when the message closes
  int softKeys; // soft key labels: 0 none, 1 menu, 2 back
  Random random = new Random();
  /**
   * Per-frame input from readKeys: keyAction repeats while a key is held, keyEvent is nonzero only
   * on the frame its value changes, and prevKeyEvent remembers the last value reported.
   */
  int keyAction;
  int keyEvent;
  int prevKeyEvent;
  /**
   * subState is the state the logic runs in; stateTimer counts frames since the last setScreen,
   * showMessage or showDialog, and many states act on exact values of it.
   */
  int subState = 0;
  int stateTimer = 0;
  /**
   * Indexed by facing: 0 down, 1 left, 2 right, 3 up, since screen y grows downward.
   */
  final int[] dirDx = {0, -1, 1, 0}; // direction X offsets
  final int[] dirDy = {1, 0, 0, -1}; // direction Y offsets
  /**
   * Read at stateTimer % 8 * 4, which picks every fourth entry: 100, 70, 0, -70, -100, -70, 0, 70;
   * scaled by 95/100 and offset by 160 these give the glow levels 255, 226, 160, 94, 65, 94, 160,
   * 226.
   */
  final int[] sineTable = {100, 0, 92, 38, 70, 70, 38, 92, 0, 100, -38, 92, 
  -70, 70, -92, 38, -100, 0, -92, -38, -70, -70, -38, -92, 0, -100, 38, -92, 
  70, -70, 92, -38}; // sine/cosine pairs for the blinking cursor
  /**
   * Ten ints per map row and 40 rows: each 7-tile room uses 8 byte columns and 8 rows, one of each
   * spare, so tile x sits in byte column x + x / 7 and tile y in row y + y / 7 (see getTile).
   */
  int[] tileMap = new int[400]; // four tiles packed per int
  int bottomGateX = 0; // room column of the lower gate
  int topGateX = 0; // room column of the upper gate
  /**
   * Inventory of 24 item ids with 0 for empty; addItem, removeItem and sortItems keep the empty
   * slots at the end, so a nonzero items[23] means the bag is full.
   */
  int[] items = new int[24]; // item ids
  /**
   * Bit 0 is set by the tile-61 event in a maze area and bits 1..4 after beating boss type 1..4;
   * saveState keeps only the low 16 bits.
   */
  int flags = 0;
  int money = 50;
  /**
   * roomX and roomY pick one of the 5x5 rooms of the current area, and tileX and tileY a tile in
   * its 7x7 grid; the global tile is roomX * 7 + tileX.
   */
  int roomX = 2; // room grid x
  int roomY = 3; // room grid y
  int tileX = 3; // player tile x inside the room
  int tileY = 4; // player tile y inside the room
  int areaIndex = 0; // current area
  int facing = 3; // player facing direction
  int moving = 0; // player moving flag
  int maxArea = 0; // max area reached
  /**
   * HP, AP and money are capped at 999 and str, def and agi at 99 by the code that raises them;
   * saveState stores the first group in 16 bits and the stats in single bytes.
   */
  int maxHp = 100;
  int hp = 100;
  int maxAp = 30;
  int ap = 30;
  int str = 20;
  int def = 15;
  int agi = 15;
  /**
   * Weapon ids 0..8, indexing weaponNames and weaponStats (weapon * 4).
   */
  int[] armWeapon = new int[2]; // weapon per arm
  int[] armTarget = new int[2]; // target per arm, 3 = all, 4 = none
  int damageFlash = 0; // red flash after stepping on damage tiles
  /**
   * Three enemy slots; enemyType -1 together with enemyHp -1 marks an empty slot, and enemyHp 0 a
   * defeated enemy.
   */
  int enemyCount = 1;
  int[] enemyType = new int[3];
  int[] enemyHp = new int[3];
  int[] enemyHidden = new int[3]; // blink while hit
  /**
   * Laid out as a 2x2 grid whose index equals the battle cursor: 0 and 1 on the top row, 2 and 3
   * below.
   */
  static final String[] battleMenuItems = {
    "Arm", "Arm2", "Items", "Escape"
  };
  int battleSub = 0; // battle sub-state
  /**
   * Frame counter for battle animations, reset by the turn loop; it is separate from stateTimer,
   * which showMessage resets.
   */
  int battleTimer = 0;
  int turnIndex = 0; // battle order step
  int[] turnOrder = new int[4]; // battle order list, 3 = player
  /**
   * Per arm and enemy slot, 1 when that arm's hit on that slot is dodged; dodgeFlags[0][3] is
   * reused on an enemy's turn, 1 meaning the player dodges and 2 + slot naming a slot being filled
   * by a summon.
   */
  int[][] dodgeFlags = new int[2][4];
  int[] shieldState = new int[2]; // shield type and remaining turns
  /**
   * 0 for a random encounter, 1..4 for the fixed fights set up in battle setup; a nonzero value
   * also blocks escape.
   */
  int bossType = 0;
  /**
   * While positive the battle backdrop jitters by up to two pixels; enemy attacks set it.
   */
  int shakeTimer = 0;
  int itemReturnScreen = 0; // screen to return to from the item list
  /**
   * Global tile coordinates of the box holding this area's listed item and of the tile-61 spot in
   * area 15, chosen by generateMaze and saved with the game.
   */
  int hiddenItemX = 0;
  int hiddenItemY = 0;
  int kevinX = 0;
  int kevinY = 0;
  /**
   * Shared selection index for whichever menu is open; in battle it also keeps the chosen command
   * (0 Arm, 1 Arm2, 2 Items, 3 Escape) until the turns finish, and on the save screen 2 hides the
   * prompt.
   */
  int cursor = 0;
  /**
   * Index into items, clamped to 0..23 on the item list.
   */
  int itemCursor = 0;
  int dialogAction = 0; // what Yes does: 0-3 fights boss 1-4, 16 takes the Linear Car to town
  static final String[] mainMenuItems = {
    "Status", "Items", "Setting", "Save"
  };
  static final String[] itemNames = {
    "--------", "Medicine", "Potent Medicine", "AP Medicine", "Protein H", "Protein S", "Protein D", "Psychic Arm", "Psychic Arm 2", "Memory [Baton]", "Memory [Gun]", 
    "Memory [Machine Gun]", "Memory [Sword]", "Memory [Bazooka]", "Memory [Lightning Gun]", "Memory [Tank]", "Memory [Shield S]", "Memory [Shield L]"
  }; // item names list
  /**
   * Entry n prices item id n + 1; only the first six entries are offered by the shop.
   */
  static final int[] itemPrices = {
    10, 100, 20, 200, 200, 200, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0
  }; // shop price
  /**
   * Order matches weapon ids 0..8 and the memory items 9..17, so weapon w is usable when item w +
   * 9 is in the inventory.
   */
  static final String[] weaponNames = {
    "Baton", "Gun", "Machine Gun","Sword", "Bazooka", "Lightning Gun", "Tank", "Shield S", "Shield L"
  };
  static final int[] hiddenItems = {2563, 2822, 4105, 3085, 3345}; // item id << 8 | area
  static final int[] weaponStats =  {3, 3,0, 0, 8, 8,5, 0, 6,6, 8, 3,-5, 20,12, 0,15,15,14,0,20,10,20,3,30,30,30,0
  ,0,0,5,4,0,0,10,4}; // two attack values, AP cost, target per weapon
  /**
   * Indexed by enemyType; types 0..7 come from pickEnemy and 8..9 only from setEnemy in the fixed
   * fights.
   */
  static final String[] enemyNames = {
    "Vampire Weed", "Recon Robot", "Chimera Dog", "Search Robot", "Twin Shark ", "Destroyer Robot", "Biorex", "Slaughter Robot", "Dummy XX", "RuneX"
  };
  static final int[] enemyStats = {27, 19, 13, 15, 0, 27, 21, 14, 18, 4, 57, 29, 20, 
  22, 1, 60, 31, 22, 26, 5, 110, 39, 28, 30, 2, 120, 41, 30, 34, 6, 200, 49, 35, 
  40, 3, 250, 51, 34, 45, 7, 900, 110, 75, 75, 8, 900, 110, 75, 75, 8}; // hp, attack, defence, speed, sprite
  /**
   * x, y pairs per enemy slot: slot n uses entries 2n and 2n + 1.
   */
  static final int[] enemyPositions = {125, 65, 80, 80, 125, 95};
  static final int[] townEvents = {
    151650304, 252248065, 302514178, 319422467, 420085764, 185597957, 
    269549574, 286392327, 303104008, 186122249, 202899466, 253165579, 
    320339980, 387448845, 403640336, 152571924, -1
  }; // x << 24 | y << 16 | type << 12 | message
  /**
   * Intro page counter, raised by FIRE or #; it lifts the cap that updateGame puts on stateTimer.
   */
  private int introPage; 
  /**
   * Rebuilt each paint: bit 1 shows a three-line message box, bit 2 a two-line yes/no box, bit 4
   * the HP/AP panel.
   */
  int overlayFlags;
  /**
   * renderGame reads intro lines from index 0 and ending lines from 40 in pages of 13, and credit
   * pairs from 72.
   */
  static final String[] storyText = {"In the year 2053, there was", "a town called City Z located",
            "on the moon. City Z was created", "in collaboration with multiple", "countries to promote ",
            "technological advances in science,", "medicine, and weaponry, with ", "researchers taking up residence ",
            "there. The city was monitored ", "by a computer called RuneX that", "created the same environment as ",
            "that of Earth. However, one day ", "RuneX suddenly went out of ", "control and  started destroying",
            " the city. As a scientist ", "researching the latest in ", "psycho-kinetic weaponry,",
            "called Psychic Arms, you attempt ", "to stop RuneX in its path of ", "destruction. You put on the ",
            "experimental device that was ", "being  tested at your research  ", "facility, in hopes of unleashing",
            "its potential.", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "A rescue team arrived and the", "survivors were taken back to", "Earth. News of RuneX spread ",
            "rapidly, and the media reported", "that the cause of the computer's", "sudden malfunction was still",
            "under investigation. You kept", "RuneX's prophecy hidden deep with", "in your heart, and never disclosed",
            "it to the media. Eventually, you ", "quit your job as a researcher and", "transferred to an environmental",
            "research facility.", "", "You must believe that the", "world's future is not covered", "in darkness...",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "THE END.", "(C)NOVAGAMES 2003,2006", "Sound",
            "\ufffd\u038c\ufffd \ufffd\ufffd\ufffd_(WWS)", "Production cooperation",
            "\ufffdL\ufffd\ufffd \ufffd\u0402\u0182\ufffd(WWS)", "Production cooperation",
            "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffdm", "", "", "", "", "", "", "", "",
            "Production advance assistance", "\ufffd_\ufffdc & \ufffd\u00d0\ufffd", "(C)NOVAGAMES 2003,2006", "",
            "\ufffd\ufffd\ufffd\ufffd\ufffd\u0327\ufffd<\u07b0", "\ufffde\ufffd\ufffd\ufffd\ufffd\ufffdD"}; // intro, ending and staff credits
  /**
   * Reached by index: event messages come from townEvents and map events, 26 is the Linear Car
   * question, and 32..44 are fragments joined with numbers for item and level-up messages.
   */
  static final String[] dialogText = new String[] {"You can buy medical supplies   here.",
                "If you clear 5 Areas, you can  return to the last Area safely by Linear Car.                 ",
                "You'll be in the next Area onceyou pass through this gate.    However, the malfunctioning    machine is still on its        destructive rampage and every  time I go there the landscape  seems to have changed. There   are even creatures that escapedfrom the gene manipulation     research facility lurking      around. It's way too dangerous.                             ",
                "This is Area 0. Once you pass  the gate, you'll be in Area 1. RuneX is in Area 20.  We need  to get there and destroy RuneX We have no weapons though, so  what can we do!?",
                "This is the hospital. Since    this Area is not under RuneX's control, our facility is       running smoothly.",
                "There were talks of creating a vegetable garden here, but it'sbeen postponed.            ",
                "Areas 1-5 had similar towns    and research facilities, but itseems they were all destroyed  by robots.",
                "This city is made of 21 Areas. This is Area 0.",
                "Areas 6-10 have gene           manipulation research          facilities, and 11-15 was      dedicated to study ocean       resources. Areas 16-20 have    computer facilities, and RuneX is located in Area 20.",
                "I noticed RuneX's odd behavior and hacked the mainframe from  my home PC to separate this    Area from RuneX's control. We  should be okay for now.                ",
                "We were saved because Joseph   next door isolated this Area   from RuneX's network.",
                "[Somebody speaks to you from   inside] Sword have high        offensive abilities against    living creatures. The electric device can also damage all     enemies. Remember that.",
                "All the Areas except for this  one seemed to have been        completely  destroyed. The     rescue team from Earth won't behere for a couple  more days.  I wonder how long we can last  like this...              ",
                "I want to go back to Earth.    I miss my mommy...",
                "You've come from Area 0? That  must mean it's still safe thereI'm Kevin. I need to ask you a favor. Wendy should still be inArea 0. Please tell her that   I'm alright and I'm coming homeonce I recover the research    materials.",
                "[RuneX] I have calculated all  potential futures through the  laws of physics. I have        for seen that by the 22nd      century, the Earth  will be    destroyed  by the toxic waste  produced by mankind. To avoid  being wiped out, mankind will  colonize other planets, doomingthose innocent stars to the    same fate. In order to stop thehuman plague from destroying   the galaxy, I  have developed apowerful explosive that will   wipe out the human race, savingthe stars from their ultimate  destruction by human hands.    I will not allow anyone to     stand in my way!",
                "He was working in Area 15.. ButI heard that all the areas     beyond here were destroyed.. Ohmy dear Kevin..",
                "What ?? Kevin is alright ?! Oh,thank you! Here, take this.    I found it when I evacuated to this place. You may be able to use it with that device of     yours(You received Shield L    Memory!)",
                "Kevin, hurry home... ",
                "What ?? Kevin is alright ?! Oh,thank you! I found this when I evacuated to this place, but itlooks like you can't carry any more... ",
                "[Anna]  Come here. I took this from the lab when I left. It   can help strengthen your Arm.",
                "I'm busy developing new optionsfor your Arm.",
                "I managed to build a memory    that can deliver electrical    atacks. Take it with you.      (You received Lightning Gun    Memory!)",
                "I success fully built a PsychicArm that you can equip on both arms! Here! Take it!           (You received Psychic          Arm 2!)",
                "Joseph managed to steal data   from the military, and I used  it to build a new memory.      (You received Tank             Memory!)",
                "[Anna] I believe in you.", "Take the Linear Car back to    town?    ", "", "", "", "", "",
                "HP recovered.                  ", "HP fully recovered.", "AP recovered.                 ",
                "MHP                            ", "STR                            ", "DEF                            ",
                "AGI                            ", "                              ",
                "Can't use.                              ", "MAP                            ", "AP fully recovered.",
                " increased.                              ", " G received.                              "}; // dialogue messages
  /**
   * Save buffer as laid out by saveState: 4 header bytes, state in bytes 4..34, items in 35..58
   * and the map in 59..1658.
   */
  private byte[] saveData;

  /**
   * Allocates the 1659-byte save buffer: 59 bytes of header, state and items plus 400 map ints of
   * 4 bytes each.
   */
  GameCanvas()
  {
    System.getProperty("Platform");
    overlayFlags = 0;
    saveData = new byte[1659];
  }

  // main loop
  public final void run()
  {
    // Runs until an exception escapes the frame body; each pass advances one frame of logic,
    // paints synchronously, services the music queue and sleeps out the rest of a 180 ms frame.
    try
    {
      while (true)
      {
        long frameStart = System.currentTimeMillis();

        tickCount += 1;
        // During a key lock both masks are zeroed every frame, so readKeys sees no input.
        if (keyLockFrames > 0)
        {
          keyMask = 0;
          lastKeyMask = 0;
          keyLockFrames -= 1;
        }
        switch (gameMode)
        {
          // loading
          case 0: 
            // Mode 0 retries loadResources every frame until it returns with the bar at 139; if an
            // image fails to load, the exception skips the bar loop and the next frame tries
            // again.
            clearMusicRequest();
            loadResources();
            if (loadingFrame == 139)
              gameMode = 2;
            break;
          case 1: 
            // Mode 1 exits on FIRE or as soon as tickCount passes 1.
            if (((keyMask == 65536) || (tickCount > 1))){
              gameMode = 2;
            }
            break;
          case 2: 
            updateGame();
            break;
          default:
            break;
        }
        // serviceRepaints blocks until paint has run, so logic and drawing alternate without
        // overlapping.
        repaint(); 
        serviceRepaints();
        
        // playTrack sets musicDelay to 5, so music calls are spaced at least five frames apart.
        if (musicDelay > 0) {
          musicDelay -= 1;
        }

        // Starts the queued track, or, when nothing is queued and repeats remain, queues the
        // current track again; for a track already playing, playTrack only updates the counters,
        // so continuous playback comes from the player's loop count.
        if ((soundOn == 1) && (musicDelay <= 0)) {
          if (pendingMusic >= 0) {
            if (musicHold == 0) {
              if (pendingMusic != 0) {
                playTrack(pendingMusic);
              } else {
                playTrack(0);
              }
            }
          }
          else if ((musicRepeats > 0) && (musicHold == 0)) {
            pendingMusic = currentMusic;
          }
        }
        // Runs on ticks 1, 101, 201 and so on.
        if (tickCount % 100 == 1)
        {
          System.gc();
        }

        int wait;

        // Example: a frame that took 60 ms sleeps 120 ms; a frame longer than 180 ms skips the
        // sleep.
        if ((wait = (int)(frameStart + 180L - System.currentTimeMillis())) > 0)
        {
          try { Thread.sleep(wait); } catch (Exception e) {
          }
        }
      }
    }
    catch (Exception e)
    {
      return;
    }
  }

  // main draw
  public final void paint(Graphics g)
  {
    // Draws according to gameMode; in mode 0, repaintFlag 2 draws a first full frame, 1 the logo
    // and progress bar, and any other value draws nothing.
    g.setFont(font);
    switch (gameMode)
    {
    case 0: 
      if (repaintFlag == 2)
      {
        clearScreen(g);

        drawColorRect(g, 10, 55, 100, 10, 16777215);

        drawCenteredLine(g, "Now loading..", 40);

        drawCenteredLine(g, "(C)NOVAGAMES 2003,2006", 80);

        repaintFlag = 1;
      }
      
      if (repaintFlag == 1)
      {
        // The filled width is loadingFrame + 1, so the bar grows from 1 to 140 pixels inside its
        // 140-pixel outline.
        g.setClip(0, 0, 176, 208);
        setColorValue(g, 0);
        fillBlack(g);

        g.setClip(16, 18, 149, 52);
        g.drawImage(logoImage, 16, 18, 0);
        g.setClip(0, 0, 176, 208);
        fillColorRect(g, 19, 114, loadingFrame + 1, 17, 16744192);

        drawColorRect(g, 19, 114, 140, 17, 16777215);
        
        g.setColor(16777215); 
        drawCenteredLine(g, "Now loading..", 83);
        drawCenteredLine(g, "(C)NOVAGAMES 2003,2006", 154);
      }
      break;
    case 1: 
      clearScreen(g);
      g.setColor(16777215);
      break;
    case 2:
      renderGame(g);
      break;
    default:
      break;
    }
    // Reset after every paint, so a 2 seen by renderGame was set since the previous paint by
    // updateGame or showNotify.
    repaintFlag = 0;
  }
  
  /**
   * Both keyMask and lastKeyMask are set, so readKeys sees the press even if the key is released
   * before the next frame.
   */
  public final void keyPressed(int keyCode)
  {
    keyHeld = true;
    keyMask = keyToMask(keyCode);
    lastKeyMask = keyMask;
  }

  /**
   * Release clears only keyMask; lastKeyMask keeps the press until readKeys copies keyMask into
   * it.
   */
  public final void keyReleased(int keyCode) {
    keyHeld = false;
    keyMask = 0;
  }

  /**
   * Maps a key code to one value: digits, star and pound to the single bits 1..2048, the soft keys
   * to 73728 and 77824, and the negative arrow codes to the same bits as keys 2, 8, 4 and 6.
   * Checks run in order, so a game action from getGameAction replaces the earlier result; unknown
   * keys give 0.
   */
  private int keyToMask(int keyCode)
  {
    int mask = 0;

    if (keyCode == KEY_NUM0) {
      mask = 1;
    }
    if (keyCode == KEY_NUM1) {
      mask = 2;
    }
    if (keyCode == KEY_NUM2) {
      mask = 4;
    }
    if (keyCode == KEY_NUM3) {
      mask = 8;
    }
    if (keyCode == KEY_NUM4) {
      mask = 16;
    }
    if (keyCode == KEY_NUM5) {
      mask = 32;
    }
    if (keyCode == KEY_NUM6) {
      mask = 64;
    }
    if (keyCode == KEY_NUM7) {
      mask = 128;
    }
    if (keyCode == KEY_NUM8) {
      mask = 256;
    }
    if (keyCode == KEY_NUM9) {
      mask = 512;
    }
    if (keyCode == KEY_STAR) {
      mask = 1024;
    }
    if (keyCode == KEY_POUND) {
      mask = 2048;
    }
    // Soft keys get their own values, compared as whole numbers elsewhere: 73728 acts as back or
    // menu, 77824 opens the quit prompt from the main menu.
    if (keyCode == -6) {
      mask = 73728;
    }
    if (keyCode == -7) {
      mask = 77824;
    }

    if (keyCode == -1) {
      mask = 4;
    }
    if (keyCode == -2) {
      mask = 256;
    }
    if (keyCode == -3) {
      mask = 16;
    }
    if (keyCode == -4) {
      mask = 64;
    }

    int gameAction;

    if ((gameAction = getGameAction(keyCode)) == FIRE)
      mask = 65536;
    if (gameAction == UP) {
      mask = 4096;
    }
    if (gameAction == DOWN) {
      mask = 32768;
    }
    if (gameAction == LEFT) {
      mask = 8192;
    }
    if (gameAction == RIGHT) {
      mask = 16384;
    }
    return mask;
  }

  /**
   * Updates softKeys only when it is already nonzero, then copies any nonzero softKeys into
   * softKeysAfterMessage for the message box to restore on close.
   */
  private void setSoftKeys(int keys)
  {
    if (softKeys != 0) {
      softKeys = keys;
    }
    if (softKeys != 0)
      softKeysAfterMessage = softKeys;
  }

  /**
   * Drops any queued track; the loading mode calls it every frame.
   */
  private void clearMusicRequest() {
    pendingMusic = -1;
  }

  /**
   * Tracks 4 and 5 play once and every other track loops without end (loop count -1); pendingMusic
   * is read here before playTrack clears it. Exceptions from the player are ignored and startMusic
   * runs either way.
   */
  private void updateMusicLoop() {
    try {
      if ((pendingMusic == 4) || (pendingMusic == 5))
        musicPlayer.setLoopCount(1);
      else
        musicPlayer.setLoopCount(-1);
    }
    catch (Exception e) {
    }
    startMusic();
  }

  /**
   * musicPlaying prevents a second start and stays false if start throws.
   */
  private void startMusic() {
    if (musicPlaying) {
      return;
    }
    try {
      musicPlayer.start();
      musicPlaying = true;
    } catch (Exception e) {
    }
  }

  /**
   * Stops the track, then releases the player; the closed player stays referenced in musicPlayer.
   */
  private void stopAndCloseMusic() {
    stopMusic();
    try {
      musicPlayer.close();
      musicPlaying = false;
    } catch (Exception e) {
    }
  }

  private void stopMusic() {
    if (!musicPlaying) {
      return;
    }
    try {
      musicPlayer.stop();
      musicPlaying = false;
    } catch (Exception e) {
    }
  }

  /**
   * Queues a track for run to start; repeats 0 means unlimited (Integer.MAX_VALUE), and 1 plays
   * once with no re-request.
   */
  private void requestMusic(int track, int repeats) {
    this.pendingMusic = track;
    if (repeats == 0) {
      repeats = Integer.MAX_VALUE;
    }
    musicRepeats = repeats;
  }

  /**
   * Loads and starts /0Nau.mid for track N - 1 when the track differs from the one loaded or
   * nothing is playing. Either way it records currentMusic, clears the queue, spends one repeat
   * and holds music work off for five frames.
   */
  private void playTrack(int track) {
    int trackNo;
    // currentTrack is one-based, so track 0 is file 01au.mid and a change of number closes the old
    // player.
    if ((trackNo = track + 1) != currentTrack) {
      musicPlaying = false;
      currentTrack = trackNo;
      if (musicPlayer != null) {
        musicPlayer.close();
      }
    }
    if (!musicPlaying)
    {
      switch (trackNo)
      {
      case 1: 
        try
        {
          musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/01au.mid"), "audio/midi");
          musicPlayer.prefetch();
          musicPlaying = false;
        } catch (Exception e) {
        }
        break;
      case 2: 
        try
        {
          musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/02au.mid"), "audio/midi");
          musicPlayer.prefetch();
          musicPlaying = false;
        } catch (Exception e) {
        }
        break;
      case 3: 
        try
        {
          musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/03au.mid"), "audio/midi");
          musicPlayer.prefetch();
          musicPlaying = false;
        } catch (Exception e) {
        }
        break;
      case 4: 
        try
        {
          musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/04au.mid"), "audio/midi");
          musicPlayer.prefetch();
          musicPlaying = false;
        } catch (Exception e) {
        }
        break;
      case 5: 
        try
        {
          musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/05au.mid"), "audio/midi");
          musicPlayer.prefetch();
          musicPlaying = false;
        } catch (Exception e) {
        }
        break;
      case 6: 
        try
        {
          musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/06au.mid"), "audio/midi");
          musicPlayer.prefetch();
          musicPlaying = false;
        } catch (Exception e) {
        }
        break;
      case 7: 
        try
        {
          musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/07au.mid"), "audio/midi");
          musicPlayer.prefetch();
          musicPlaying = false;
        } catch (Exception e) {
        }
        break;
      default:
        break;
      }
      // The track is marked playing whether or not creation succeeded; later calls for the same
      // number skip loading while the flag stays set.
      updateMusicLoop();
      musicPlaying = true;
    }
    currentMusic = pendingMusic;
    pendingMusic = -1;
    musicRepeats -= 1;
    musicDelay = 5;
  }

  /**
   * Empties the queue and the repeat count so run stops re-requesting music; the credits use it
   * before returning to the title.
   */
  private void clearMusicState()
  {
    pendingMusic = -1;
    currentMusic = -1;
    musicRepeats = -1;
  }

  /**
   * Computes the centring offsets, loads every image, animates the progress bar through 140
   * synchronous repaints and reads the saved game into saveData.
   */
  private void loadResources()
  {
    width = getWidth();
    height = getHeight();
    // Centres the fixed 176x208 layout: a 240x320 screen gives mx = 32 and my = 56, and a smaller
    // screen gives negative offsets.
    mx = ((this.width - 176) / 2);
    my = ((this.height - 208) / 2);

    // Puts room tile (0,0) at pixel (18, 34) of the layout, leaving space for the neighbouring
    // ring drawn at -1.
    mapOffsetX = 18;
    mapOffsetY = 34;
    
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.font.stringWidth("@");
    this.font.getHeight();
    
    try
    {
      logoImage = Image.createImage("/sega_logo_l.png");
      titleImage = Image.createImage("/title.png");
      playerImage = Image.createImage("/player.png");
      monsterImage = Image.createImage("/monster.png");
      floorImage = Image.createImage("/floor.png");
      effectImage = Image.createImage("/effect.png");
      bgImage = Image.createImage("/bg.png");
      etcImage = Image.createImage("/etc.png");
      menuImage = Image.createImage("/menu.png");
      backImage = Image.createImage("/back.png");
      quitImage = Image.createImage("/quit.png");
      Image.createImage("/601.png");

      // loading bar animation
      for (int frame = 0; frame < 140; frame++)
      {
        // Each pass paints at once; with repaintFlag 1, paint draws only the logo and a bar of
        // width loadingFrame + 1.
        loadingFrame = frame;
        repaintFlag = 1;
        repaint();
        serviceRepaints();
      }
      // always throws; the exception is swallowed below
      ((InputStream) null).close();
    } catch (Exception e) {
    }

    // Reads the record store after the images, so the title screen knows whether a save can be
    // continued.
    loadRecord();
    System.gc();
  }

  /**
   * Stops the music, then calls notifyDestroyed on wwsStart.instance to end the application.
   */
  private void exitGame()
  {
    stopAndCloseMusic();
    wwsStart.instance.notifyDestroyed();
  }

  /**
   * Draws sprite number spriteIndex with its top-left at (drawX, drawY) in layout coordinates.
   * Each case clips to the sprite's cell and shifts its sheet so the cell lands there; cases 1..62
   * are 20x20 floor cells with column (n - 1) % 10 and row (n - 1) / 10, e.g. 23 shifts by (-40,
   * -40) for cell (2, 2). Tile type t is drawn as sprite t + 1.
   */
  private void drawTileSprite(Graphics g, int spriteIndex, int drawX, int drawY) {
    switch (spriteIndex) {
    // Sprite 0 draws the whole title image without a clip.
    case 0: 
      g.drawImage(titleImage, mx + drawX, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 1: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 2: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 20, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 3: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 40, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 4: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 60, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 5: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 80, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 6: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 100, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 7: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 120, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 8: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 140, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 9: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 160, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 10: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 180, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 11: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 12: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 20, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 13: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 40, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 14: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 60, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 15: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 80, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 16: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 100, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 17: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 120, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 18: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 140, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 19: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 160, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 20: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 180, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 21: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 22: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 20, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 23: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 40, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 24: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 60, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 25: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 80, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 26: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 100, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 27: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 120, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 28: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 140, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 29: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 160, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 30: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 180, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 31: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 32: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 20, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 33: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 40, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 34: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 60, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 35: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 80, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 36: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 100, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 37: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 120, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 38: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 140, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 39: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 160, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 40: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 180, my + drawY - 60, Graphics.TOP | Graphics.LEFT);
      break;
    case 41: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 42: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 20, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 43: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 40, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 44: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 60, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 45: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 80, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 46: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 100, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 47: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 120, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 48: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 140, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 49: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 160, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 50: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 180, my + drawY - 80, Graphics.TOP | Graphics.LEFT);
      break;
    case 51: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 52: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 20, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 53: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 40, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 54: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 60, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 55: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 80, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 56: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 100, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 57: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 120, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 58: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 140, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 59: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 160, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 60: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 180, my + drawY - 100, Graphics.TOP | Graphics.LEFT);
      break;
    case 61: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX, my + drawY - 120, Graphics.TOP | Graphics.LEFT);
      break;
    case 62: 
      g.setClip(mx + drawX, my + drawY, 20, 20);
      g.drawImage(floorImage, mx + drawX - 20, my + drawY - 120, Graphics.TOP | Graphics.LEFT);
      break;
    case 63: 
      // 63 and 64 are 40x24 cells of etcImage, drawn by drawShop and drawHospital.
      g.setClip(mx + drawX, my + drawY, 40, 24);
      g.drawImage(etcImage, mx + drawX, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 64: 
      g.setClip(mx + drawX, my + drawY, 40, 24);
      g.drawImage(etcImage, mx + drawX - 40, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 65: 
      // 65..68 are 20x100 background strips; drawBattleBackdrop picks one per stage.
      g.setClip(mx + drawX, my + drawY, 20, 100);
      g.drawImage(bgImage, mx + drawX, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 66: 
      g.setClip(mx + drawX, my + drawY, 20, 100);
      g.drawImage(bgImage, mx + drawX - 20, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 67: 
      g.setClip(mx + drawX, my + drawY, 20, 100);
      g.drawImage(bgImage, mx + drawX - 40, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 68: 
      g.setClip(mx + drawX, my + drawY, 20, 100);
      g.drawImage(bgImage, mx + drawX - 60, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 69: 
      // 69..76 are overworld player frames of varying widths, chosen as 69 + facing * 2 plus a 0
      // or 1 animation step and drawn 2 pixels right of the tile edge.
      g.setClip(mx + drawX + 2, my + drawY, 15, 19);
      g.drawImage(playerImage, mx + drawX + 2, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 70: 
      g.setClip(mx + drawX + 2, my + drawY, 16, 20);
      g.drawImage(playerImage, mx + drawX - 16 + 2, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 71: 
      g.setClip(mx + drawX + 2, my + drawY, 14, 20);
      g.drawImage(playerImage, mx + drawX - 32 + 2, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 72: 
      g.setClip(mx + drawX + 2, my + drawY, 13, 20);
      g.drawImage(playerImage, mx + drawX - 47 + 2, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 73: 
      g.setClip(mx + drawX - 1 + 2 + 2, my + drawY, 14, 20);
      g.drawImage(playerImage, mx + drawX - 61 - 1 + 2 + 2, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 74: 
      g.setClip(mx + drawX + 2 + 2, my + drawY, 13, 20);
      g.drawImage(playerImage, mx + drawX - 76 + 2 + 2, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 75: 
      g.setClip(mx + drawX + 2, my + drawY, 15, 20);
      g.drawImage(playerImage, mx + drawX - 89 + 2, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 76: 
      g.setClip(mx + drawX + 2, my + drawY, 15, 20);
      g.drawImage(playerImage, mx + drawX - 104 + 2, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 77: 
      // 77..80 are the battle poses 0..3 of drawBattlePlayer.
      g.setClip(mx + drawX, my + drawY, 17, 30);
      g.drawImage(playerImage, mx + drawX, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 78: 
      g.setClip(mx + drawX, my + drawY, 20, 29);
      g.drawImage(playerImage, mx + drawX - 17, my + drawY - 21, Graphics.TOP | Graphics.LEFT);
      break;
    case 79: 
      g.setClip(mx + drawX, my + drawY, 20, 29);
      g.drawImage(playerImage, mx + drawX - 37, my + drawY - 21, Graphics.TOP | Graphics.LEFT);
      break;
    case 80: 
      g.setClip(mx + drawX, my + drawY, 17, 30);
      g.drawImage(playerImage, mx + drawX - 58, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 81: 
      // 81..89 are enemy sprites, chosen as 81 plus the sprite entry of enemyStats.
      g.setClip(mx + drawX, my + drawY, 36, 35);
      g.drawImage(monsterImage, mx + drawX, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 82: 
      g.setClip(mx + drawX, my + drawY, 40, 40);
      g.drawImage(monsterImage, mx + drawX - 36, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 83: 
      g.setClip(mx + drawX, my + drawY, 39, 40);
      g.drawImage(monsterImage, mx + drawX - 76, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 84: 
      g.setClip(mx + drawX, my + drawY, 40, 40);
      g.drawImage(monsterImage, mx + drawX - 115, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 85: 
      g.setClip(mx + drawX, my + drawY, 28, 29);
      g.drawImage(monsterImage, mx + drawX - 50, my + drawY - 41, Graphics.TOP | Graphics.LEFT);
      break;
    case 86: 
      g.setClip(mx + drawX, my + drawY, 40, 35);
      g.drawImage(monsterImage, mx + drawX - 79, my + drawY - 41, Graphics.TOP | Graphics.LEFT);
      break;
    case 87: 
      g.setClip(mx + drawX, my + drawY, 39, 40);
      g.drawImage(monsterImage, mx + drawX - 121, my + drawY - 43, Graphics.TOP | Graphics.LEFT);
      break;
    case 88: 
      g.setClip(mx + drawX, my + drawY, 33, 41);
      g.drawImage(monsterImage, mx + drawX - 127, my + drawY - 83, Graphics.TOP | Graphics.LEFT);
      break;
    case 89: 
      g.setClip(mx + drawX, my + drawY, 50, 50);
      g.drawImage(monsterImage, mx + drawX, my + drawY - 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 90: 
      // 90..98 are the arm weapons 0..8 drawn by drawArmWeapon as 90 + weapon; the cells after
      // them are the hit effects used by drawHitEffectSprites.
      g.setClip(mx + drawX, my + drawY, 10, 20);
      g.drawImage(effectImage, mx + drawX, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 91: 
      g.setClip(mx + drawX, my + drawY, 10, 10);
      g.drawImage(effectImage, mx + drawX - 10, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 92: 
      g.setClip(mx + drawX, my + drawY, 20, 10);
      g.drawImage(effectImage, mx + drawX - 10, my + drawY - 10, Graphics.TOP | Graphics.LEFT);
      break;
    case 93: 
      g.setClip(mx + drawX, my + drawY, 16, 20);
      g.drawImage(effectImage, mx + drawX - 30, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 94: 
      g.setClip(mx + drawX, my + drawY, 31, 18);
      g.drawImage(effectImage, mx + drawX - 46, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 95: 
      g.setClip(mx + drawX, my + drawY, 19, 15);
      g.drawImage(effectImage, mx + drawX - 77, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 96: 
      g.setClip(mx + drawX, my + drawY, 60, 26);
      g.drawImage(effectImage, mx + drawX, my + drawY - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 97: 
      g.setClip(mx + drawX, my + drawY, 8, 20);
      g.drawImage(effectImage, mx + drawX - 96, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 98: 
      g.setClip(mx + drawX, my + drawY, 8, 30);
      g.drawImage(effectImage, mx + drawX - 104, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 99: 
      g.setClip(mx + drawX, my + drawY, 5, 4);
      g.drawImage(effectImage, mx + drawX - 112, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 100: 
      g.setClip(mx + drawX, my + drawY, 9, 7);
      g.drawImage(effectImage, mx + drawX - 112, my + drawY - 4, Graphics.TOP | Graphics.LEFT);
      break;
    case 101: 
      g.setClip(mx + drawX, my + drawY, 20, 29);
      g.drawImage(effectImage, mx + drawX - 140, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 102: 
      g.setClip(mx + drawX, my + drawY, 18, 40);
      g.drawImage(effectImage, mx + drawX - 180, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 103: 
      g.setClip(mx + drawX, my + drawY, 19, 19);
      g.drawImage(effectImage, mx + drawX - 121, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 104: 
      g.setClip(mx + drawX, my + drawY, 20, 30);
      g.drawImage(effectImage, mx + drawX - 160, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    case 105: 
      g.setClip(mx + drawX, my + drawY, 20, 29);
      g.drawImage(effectImage, mx + drawX - 140, my + drawY, Graphics.TOP | Graphics.LEFT);
      break;
    default:
      break;
    }
    // Restores the clip for callers that draw text or rectangles next.
    g.setClip(0, 0, 176, 208);
  }
  
  private static void setColorValue(Graphics g, int color) {
    g.setColor(color);
  }

  /**
   * Fills the 14-pixel strips at the top and bottom of the layout in black and leaves the clip on
   * the lower strip, so callers set their own clip afterwards.
   */
  private static void drawBars(Graphics g) {
    g.setColor(0);

    g.setClip(0, 0, 176, 14);
    g.fillRect(0, 0, 176, 14);
    g.setClip(0, 194, 176, 14);
    g.fillRect(0, 194, 176, 14);
  }

  private static void setColorRgb(Graphics g, int red, int green, int blue)
  {
    g.setColor(red, green, blue);
  }

  /**
   * Fills the whole physical screen black; callers use it before redrawing a screen from scratch.
   */
  private void clearScreen(Graphics g)
  {
    setColorRgb(g, 0, 0, 0);
    g.fillRect(0, 0, width, height);
  }

  private void fillBlack(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, width, height);
  }

  /**
   * y names the top of the line: the string's bottom-left anchor sits 11 pixels lower, and both
   * coordinates are shifted by the centring offsets.
   */
  private void drawTextAt(Graphics g, String text, int x, int y)
  {
    y += 11;
    g.drawString(text, mx + x, my + y, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Centres on x = 88, the middle of the 176-pixel layout; e.g. a 60-pixel string starts at x 58.
   */
  private void drawCenteredLine(Graphics g, String text, int y)
  {
    y += 11;
    g.drawString(text, mx + 88 - font.stringWidth(text) / 2, my + y, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Centres the string on x instead of on 88.
   */
  private void drawTextCentered(Graphics g, String text, int x, int y)
  {
    y += 11;
    g.drawString(text, mx + x - font.stringWidth(text) / 2, my + y, Graphics.BOTTOM | Graphics.LEFT);
  }

  private void drawRectAt(Graphics g, int x, int y, int w, int h)
  {
    g.drawRect(mx + x, my + y, w, h);
  }

  private void fillRectAt(Graphics g, int x, int y, int w, int h)
  {
    g.fillRect(mx + x, my + y, w, h);
  }

  private void drawColorRect(Graphics g, int x, int y, int w, int h, int color){
    g.setColor(color);
    g.drawRect(mx + x, my + y, w, h);
  }

  private void fillColorRect(Graphics g, int x, int y, int w, int h, int color)
  {
    g.setColor(color);
    g.fillRect(mx + x, my + y, w, h);
  }

  /**
   * Returns 0..bound - 1: the unsigned shift clears the sign bit, so the remainder is never
   * negative. bound must be positive; 0 makes % throw ArithmeticException, which would end run.
   */
  private int randomInt(int bound)
  {
    return (random.nextInt() >>> 1) % bound;
  }

  /**
   * Turns the callback masks into this frame's input. keyAction takes the latched press, the
   * digits 2, 4, 6, 8 and 5 fold into the arrow and fire values, and keyEvent keeps a value only
   * on the frame it differs from the last one, so holding FIRE acts once.
   */
  private void readKeys()
  {
    keyAction = lastKeyMask;
    if (lastKeyMask != keyMask) {
      lastKeyMask = keyMask;
    }
    // Soft keys act once: both masks are cleared after being read, so holding one does not repeat.
    if ((keyMask == 73728) || (keyMask == 77824))
    {
      lastKeyMask = (keyMask = 0);
    }
    if (keyAction == 4) {
      keyAction = 4096;
    }
    if (keyAction == 16) {
      keyAction = 8192;
    }
    if (keyAction == 64) {
      keyAction = 16384;
    }
    if (keyAction == 256) {
      keyAction = 32768;
    }
    if (keyAction == 32) {
      keyAction = 65536;
    }
    if (keyAction == 0) {
      keyHeld = false;
    } else {
      keyHeld = true;
    }
    keyEvent = keyAction;

    // only report a key once until it changes
    if (keyEvent == prevKeyEvent) {
      // Example: FIRE held over three frames gives 65536, 0, 0; releasing it yields 0, which
      // differs and resets prevKeyEvent, so the next press counts again.
      keyEvent = 0;
    } else
      prevKeyEvent = keyEvent;
  }
    
  // main game logic
  private void updateGame()
  {
    // Advances the game one frame: counts stateTimer, reads keys, toggles sound on key 0 from any
    // state, then runs the branch for subState. Branches move on with setScreen, showMessage or
    // showDialog, and some return early to end the frame.
    stateTimer += 1;
    readKeys();

    if (keyEvent == 1)
    {
      // Key 0 (mask 1) switches sound off and on; turning it on restarts the current player
      // through updateMusicLoop.
      soundOn = (1 - soundOn);

      if (soundOn == 0) {
        stopMusic();
      }
      if (soundOn == 1)
      {
        updateMusicLoop();
      }
    }
    switch (subState)
    {
      // title screen setup
      case 0:
        // battleSub doubles as the count of extra title options: saveData[20] holds the saved str,
        // which starts at 20, so a nonzero byte there means a save exists and CONTINUE is offered.
        setScreen(1);
        loadProgress = 0;
        battleSub = 0;
        if (saveData[20] != 0) {
          battleSub = 1;
        }
        cursor = battleSub;
        break;
      // title menu
      case 1:
        // The cursor wraps over 0..battleSub, so with no save it stays on GAME START.
        if (keyEvent == 4096) {
          cursor -= 1;
        }
        if (keyEvent == 32768) {
          cursor += 1;
        }
        if (cursor > battleSub) {
          cursor = 0;
        }
        if (cursor < 0) {
          cursor = battleSub;
        }

        if (keyEvent == 65536)
        {
          if (cursor == 0) {
            setScreen(2);
            introPage = 0;
          }
          if (cursor == 1) {
            setScreen(5);
          }
          setSoftKeys(0);
        }
        break;
      // intro text
      case 2:
        // Intro pages last 80 frames; stateTimer is capped at page end minus 31 (49 on page 0, 129
        // on page 1), holding the text lit until FIRE raises the cap.
        if (keyEvent == 65536) {
          introPage += 1;
        }
        if (stateTimer > (introPage + 1) * 80 - 31) {
          stateTimer = ((introPage + 1) * 80 - 31);
        }
        // # skips ahead: before frame 22 it jumps to 22, otherwise to 22 frames into the next
        // page, e.g. 49 becomes ((49 - 22) / 80 + 1) * 80 + 22 = 102.
        if (keyEvent == 2048) {
          introPage += 1;
          if (stateTimer < 22) {
            stateTimer = 22;
          } else {
            stateTimer = (((stateTimer - 22) / 80 + 1) * 80 + 22);
          }
        }
        // Frame 160 ends the two intro pages and starts a new game in the town holding item ids 7
        // and 9.
        if (stateTimer >= 160)
        {
          loadTownMap();
          setScreen(10);
          setSoftKeys(1);
          requestMusic(0, 0);
          addItem(7);
          addItem(9);
          if (debugItems != 0) {
            for (int n = 0; n < 17; n++) {
              items[n] = (n + 1);
            }
            sortItems();
          }
          if (debugStats != 0) { 
            maxHp = 998;
            maxAp = 998;
            str = 98;
            def = 98;
            agi = 98;
            money = 998;
          }
        }
        break;
      // end credits
      case 3:
        // The ending uses the same 160-frame, two-page timing; the credits then run to frame 1000
        // before the title returns.
        if (stateTimer >= 160) {
          setScreen(4);
        }
        break;
      case 4:
        if (stateTimer > 1000) {
          // Clearing the music state stops run from re-requesting the ending track once its player
          // is closed.
          clearMusicState();
          if (musicPlayer != null) {
            musicPlayer.close();
          }
          setScreen(0);
        }
        break;
      // loading save state
      case 5:
        // saveData already holds the record read by loadResources, so continuing only unpacks it.
        loadTotal = 400;
        loadProgress = 0;
        loadState();
        loadProgress = 0;
        setScreen(10);
        // With sound on, the old player is released and restarted before the area's track is
        // queued.
        if (soundOn == 1) {
          stopAndCloseMusic();
          updateMusicLoop();
        }
        setSoftKeys(1);
        // The town uses track 0 and every maze area track 1.
        if (areaIndex == 0) {
          requestMusic(0, 0);
        } else {
          requestMusic(1, 0);
        }	
        break;
      // overworld
      case 10:
      {
        // idle becomes 1 on frames where the player was standing; a step started by input on such
        // a frame is applied only on the next one.
        int idle = 0;
				
        if (moving == 0)
        {
          idle = 1;
          if (keyEvent == 73728)
          {
            cursor = 0;
            setScreen(50);
            setSoftKeys(2);
          }
					
          if (keyEvent == 65536)
          {
            // Global coordinates of the tile in front: e.g. roomX 2, tileX 3 facing right (dx 1)
            // gives targetX 2 * 7 + 3 + 1 = 18.
            int targetX = roomX * 7 + tileX + dirDx[facing];
            int targetY = roomY * 7 + tileY + dirDy[facing];
						
            // 16 means nothing was found; 0..15 is a town event index or one of the four map
            // events.
            int event = 16;
          
            if (areaIndex == 0)
            {
              // Only the first 16 entries are searched, so the -1 after them is not reached.
              for (int n = 0; n < 16; n++) {
                if ((targetX == (townEvents[n] >> 24 & 0xFF)) && (targetY == (townEvents[n] >> 16 & 0xFF)))
                {
                  event = n;
                  break;
                }
              }
            }
            else {
              int tile;
              // In maze areas four tiles start events: 59 a box, 60 an opened box, 61 the tile
              // generateMaze places in area 15, and 31 the Linear Car.
              if ((tile = getTile(targetX, targetY)) == 59) {
                event = 0;
              }
              if (tile == 60) {
                event = 1;
              }
              if (tile == 61) {
                event = 2;
              }
              if (tile == 31) {
                event = 3;
              }
            }
						
            if (event < 16)
            {
              if (areaIndex == 0)
              {
                // Bits 12..15 give the event kind: 0 shows the message in bits 0..7, 1 runs the
                // special cases for events 14 and 15.
                if ((townEvents[event] >> 12 & 0xF) == 0)
                {
                  showMessage(dialogText[(townEvents[event] >> 0 & 0xFF)], 10);
                }
							
                if ((townEvents[event] >> 12 & 0xF) == 1)
                {
                  if (event == 14)
                  {
                    // Event 14 picks a message relative to its base: +2 once item 17 is owned, +1
                    // with item 17 given once flag 0 is set and the bag has room, +3 if the bag is
                    // full, otherwise the base.
                    int msg = townEvents[event] >> 0 & 0xFF;
                    if (countItem(17) != 0)
                    {
                      msg += 2;
                    }
                    else if (getFlag(0) != 0)
                    {
                      if (items[23] == 0)
                      {
                        msg++;
                        addItem(17);
                      }
                      else {
                        msg += 3;
                      }
                    }
                    showMessage(dialogText[msg], 10);
                  }
                  if (event == 15)
                  {
                    // Event 15 hands out items 14, 8 and 15 in that order as max HP reaches 200,
                    // 300 and 400, one per talk; +5 once all three are owned, +1 when the next is
                    // due but the bag is full or when max HP is at least 150, otherwise the base.
                    int msg = townEvents[event] >> 0 & 0xFF;
                    if ((countItem(14) != 0) && (countItem(8) != 0) && (countItem(15) != 0))
                    {
                      msg += 5;
                    }
                    else if ((maxHp >= 200) && (countItem(14) == 0))
                    {
                      if (items[23] == 0)
                      {
                        msg += 2;
                        addItem(14);
                      }
                      else {
                        msg++;
                      }
                    } else if ((maxHp >= 300) && (countItem(8) == 0))
                    {
                      if (items[23] == 0)
                      {
                        msg += 3;
                        addItem(8);
                      }
                      else {
                        msg++;
                      }
                    } else if ((maxHp >= 400) && (countItem(15) == 0))
                    {
                      if (items[23] == 0)
                      {
                        msg += 4;
                        addItem(15);
                      }
                      else {
                        msg++;
                      }
                    }
                    else if (maxHp >= 150) {
                      msg++;
                    }
                    showMessage(dialogText[msg], 10);
                  }
                }
              }
              else
              {
                if (event == 0)
                {
                  // A box gives an item only when items[23] is empty, that is when the sorted bag
                  // has a free slot.
                  if (items[23] == 0)
                  {
                    int itemId;
                    int n;
                    // Finds the hiddenItems entry whose low byte matches this area; n stays 5 when
                    // none does.
                    for (n = 0; (n < 5) && ((hiddenItems[n] & 0xFF) != areaIndex); n++) {  }
                    // The listed item comes only from the box at hiddenItemX/Y and only while it
                    // is not owned; other boxes roll at random.
                    if ((n < 5) && (targetX == hiddenItemX) && (targetY == hiddenItemY) && (countItem(hiddenItems[n] >> 8 & 0xFF) == 0))
                    {
                      itemId = hiddenItems[n] >> 8 & 0xFF;
                    }
                    else
                    {
                      // With chance (20 + area)%: 20% each of ids 4, 5 and 6 and 40% of id 2;
                      // otherwise id 1 or 3 with equal odds. E.g. area 10 uses the rarer table 30%
                      // of the time.
                      if (randomInt(100) < 20 + areaIndex)
                      {
                        int kind;
                        if ((kind = randomInt(100)) < 20) {
                          itemId = 4;
                        } else if (kind < 40) {
                          itemId = 5;
                        } else if (kind < 60) {
                          itemId = 6;
                        } else
                          itemId = 2;
                      }
                      else {
                        itemId = 1 + randomInt(2) * 2;
                      }
                    }
                    showMessage(new StringBuffer().append("You received ").append(itemNames[itemId]).toString(), 10);
									
                    addItem(itemId);
                    // The box becomes tile 60, which later answers "Seems empty."
                    setTile(targetX, targetY, 60);
                  }
                  else
                  {
                    showMessage("Can't hold anymore.", 10);
                  }
                }
                if (event == 1) {
                  showMessage("Seems empty.", 10);
                }
                if (event == 2)
                {
                  showMessage(dialogText[14], 10);
                  // Flag 0 unlocks the event-14 reward in town.
                  setFlag(0);
                }
                if (event == 3)
                {
                  // Yes in this dialog (dialogAction 16) goes back to the town through the
                  // area-change state.
                  showDialog(dialogText[26], 10);
                  dialogAction = 16;
                  cursor = 0;
                  event = 0;
                }
              }
            }
            if (event == 16)
            {
              // In town, where townEvents found nothing, tile 31 opens area selection; in maze
              // areas it was already handled as event 3, which cleared event.
              if (getTile(targetX, targetY) == 31)
              {
                cursor = 0;
                setScreen(55);
                setSoftKeys(2);
                event = 0;
              }
							
              // Tile 28 is a closed gate: in town it opens by animation; in areas 5, 10, 15 and 20
              // it offers the boss fight, with dialogAction = area / 5 - 1 so Yes sets bossType
              // 1..4.
              if (getTile(targetX, targetY) == 28) {
                if (areaIndex == 0)
                {
                  setScreen(13);
                  event = 0;
                }
                else {
                  showDialog("There's something hidden! Would you like to open it?", 10);
									
                  dialogAction = (areaIndex / 5 - 1);
                  cursor = 0;
                  event = 0;
                }
              }
							
              // Tile 26 leads to battle with bossType 4 once its message closes, because the
              // message's next state is 30.
              if (getTile(targetX, targetY) == 26) {
                showMessage(dialogText[15], 30);
                bossType = 4;
                event = 0;
              }
            }
						
            if (event == 16) {
              showMessage("There's nothing in this area.", 10);
            }
          }
          else
          {
            // Direction keys use keyAction, which repeats while held, so walking continues without
            // pressing again.
            if (keyAction == 4096)
            {
              facing = 3;
              moving = 1;
            }
            
            if (keyAction == 32768)
            {
              facing = 0;
              moving = 1;
            }
						
            if (keyAction == 8192)
            {
              facing = 1;
              moving = 1;
            }
						
            if (keyAction == 16384)
            {
              facing = 2;
              moving = 1;
            }
            // With no key held, holdCounter is reset while standing and counts up while a step is
            // under way.
            if (!keyHeld) {
              if (moving == 0) {
                holdCounter = 0;
              } else {
                holdCounter += 1;
              }
            }
            if (moving == 1) {
              // Pressing down while standing on tile 8, the lower gate, leaves the area instead of
              // stepping.
              if ((facing == 0) && (getTile(roomX * 7 + tileX, roomY * 7 + tileY) == 8)) {
                moving = 0;
                setScreen(12);
              }
							
              // Tiles numbered 24 and above block movement; getTile returns 58 outside the map, so
              // the area edge blocks too.
              if (getTile(roomX * 7 + tileX + dirDx[facing], roomY * 7 + tileY + dirDy[facing]) >= 24) {
                moving = 0;
              }
            }
          }
        }
				
        if (moving != 0) {
          // a step started this frame moves on the next one
          if (idle != 0)
            return;
          // A step moves one whole tile; drawPlayer shows the in-between position by offsetting
          // the sprite 8 pixels while moving is 1.
          tileX += dirDx[facing];
          tileY += dirDy[facing];
          moving = 0;
					
          int tile = getTile(roomX * 7 + tileX, roomY * 7 + tileY);
					
          if ((tileX == -1) || (tileX == 7) || (tileY == -1) || (tileY == 7))
          {
            // left the room: scroll to the neighbour
            tileX -= dirDx[facing] * 3;
            // Example, leaving to the right: tileX 7 becomes 4, the scroll state subtracts 2 on
            // each of three frames to -2, adds 1 to -1 as roomX advances, and because moving stays
            // 1 the next overworld frame finishes the step onto tile 0.
            tileY -= dirDy[facing] * 3;
            moving = 1;
            setScreen(11);
            // Starting at 1 makes the scroll finish when the update loop has raised stateTimer to
            // 4, three frames later.
            stateTimer = 1;
          }
          else
          {
            if (areaIndex == 0) {
              // Tile 6 is the shop door in room column 1 and the hospital door in column 3.
              if (tile == 6)
              {
                cursor = 0;
                if (roomX == 1) {
                  setScreen(20);
                }
                if (roomX == 3) {
                  setScreen(21);
                }
                setSoftKeys(2);
              }
              if (tile == 7) {
                setScreen(12);
              }
            }
						
            if (areaIndex > 0)
            {
              // Tile 7 is the upper gate; 13 and 14 are the two animation phases of the damage
              // tile.
              if (tile == 7)
              {
                setScreen(12);
              } else if ((tile == 13) || (tile == 14))
              {
                damageFlash = 1;
                // Damage tiles cost 10 HP but never drop it below 1, so walking alone cannot
                // defeat the player.
                hp -= 10;
                if (hp < 1) {
                  hp = 1;
                }
              }
              else
              {
                // Any other step has a 400 in 10000 (4%) chance of a random battle.
                if (randomInt(10000) < 400)
                {
                  bossType = 0;
                  setScreen(30);
                }
              }
            }
          }
        }
        break;
      }
      // room scroll
      case 11:
        // Each frame moves the player back two tiles while renderGame moves the map origin forward
        // two, so the sprite scrolls along with the map.
        tileX -= dirDx[facing] * 2;
        tileY -= dirDy[facing] * 2;
				
        if (stateTimer == 4)
        {
          tileX += dirDx[facing];
          tileY += dirDy[facing];
					
          roomX += dirDx[facing];
          roomY += dirDy[facing];
				
          setScreen(10);
        }
        break;
      // area change
      case 12:
        // Frame 6 swaps the area while the view is blank between the closing and opening
        // animations.
        if (stateTimer == 6) {
          // Leaving the town always counts as going up through a top gate in column 2, so area 1
          // is entered from its bottom gate in that column.
          if (areaIndex == 0) {
            roomY = 0;
            topGateX = 2;
          }
          // roomY 0 means the player left through the top gate: the old top gate column becomes
          // the new bottom gate, a new top gate column is drawn at random, and the player appears
          // on tile (3, 6) of the bottom room. Otherwise the move is downward and the roles swap.
          if (roomY == 0)
          {
            bottomGateX = topGateX;
            topGateX = randomInt(5);
            tileX = 3;
            tileY = 6;
            roomX = bottomGateX;
            roomY = 4;
						
            areaIndex += 1;
          }
          else {
            topGateX = bottomGateX;
            bottomGateX = randomInt(5);
            tileX = 3;
            tileY = 1;
            roomX = topGateX;
            roomY = 0;
						
            areaIndex -= 1;
          }
          // Area 0 loads the fixed town map and places the player at tile (3, 1) of room (2, 1).
          if (areaIndex == 0)
          {
            tileX = 3;
            tileY = 1;
            roomX = 2;
            roomY = 1;
						
            loadTownMap();
            requestMusic(0, 0);
          }
          else {
            generateMaze();
						
            // Music switches to the maze track only when area 1 is entered from below; other area
            // changes keep the current track.
            if ((roomY == 4) && (areaIndex == 1))
            {
              requestMusic(1, 0);
            }
          }
        }
        if (stateTimer == 10)
        {
          // maxArea decides how many Linear Car destinations are offered.
          if (maxArea < areaIndex) {
            maxArea = areaIndex;
          }
          setScreen(10);
        }
        break;
      // opening the hidden door in town
      case 13:
        if (stateTimer == 8)
        {
          // After 8 frames of the door animation the tile in front becomes 7, an open gate.
          setTile(roomX * 7 + tileX + dirDx[facing], roomY * 7 + tileY + dirDy[facing], 7);
					
          setScreen(10);
        }
        break;
      // shop
      case 20:
        // Six wares with the cursor wrapping over 0..5; ware n is item id n + 1 and costs
        // itemPrices[n].
        if (keyEvent == 4096)
        {
          cursor -= 1;
          if (cursor < 0) {
            cursor = 5;
          }
        }
        if (keyEvent == 32768)
        {
          cursor += 1;
          if (cursor > 5) {
            cursor = 0;
          }
        }
        if (keyEvent == 65536)
        {
          // Checks run in order, full bag before gold, so a full bag is reported even when gold is
          // short.
          if (items[23] != 0)
          {
            showMessage("You cannot hold any more.", 20);
          }
          else if (money < itemPrices[cursor])
          {
            showMessage("You don't have enough GOLD.", 20);
          }
          else
          {
            showMessage("Thank you very much.", 20);
						
            addItem(cursor + 1);
            sortItems();
						
            money -= itemPrices[cursor];
          }
        }
				
        if (keyEvent == 73728)
        {
          // Leaving moves the player one tile down off the door and faces down.
          tileY += 1;
          facing = 0;
          setScreen(10);
          setSoftKeys(1);
        }
        break;
      // hospital
      case 21:
        if (keyEvent == 73728)
        {
          tileY += 1;
          facing = 0;
          setScreen(10);
          setSoftKeys(1);
					
          // The hospital is free: leaving restores HP and AP to their maximums.
          hp = maxHp;
          ap = maxAp;
        }
        break;
      // battle setup
      case 30:
        // Frame 1 queues the boss track to play once, or the battle track to loop.
        if (stateTimer == 1)
        {
          if (bossType > 0) {
            requestMusic(6, 1);
          } else {
            requestMusic(2, 0);
          }
        }
        // From frame 5 on; boss fights also wait while musicHold is set.
        if ((stateTimer > 4) && ((bossType == 0) || (musicHold == 0))) {
          if (bossType > 0) {
            requestMusic(2, 0);
          }
          int roll;
          // Areas up to 5 give one enemy; deeper, a roll of 50..79 gives two and 80..99 three.
          if (((roll = randomInt(100)) >= 50) && (areaIndex > 5))
          {
            if (roll < 80) {
              enemyCount = 2;
            } else
              enemyCount = 3;
          }
          else {
            enemyCount = 1;
          }
						
          for (int n = 0; n < 3; n++)
          {
            enemyType[n] = -1;
            enemyHp[n] = -1;
            enemyHidden[n] = 0;
          }
						
          if (bossType == 0)
          {
            // A single enemy takes the middle slot 1 and a pair takes slots 0 and 2, matching the
            // enemyPositions layout.
            if (enemyCount == 1) {
              pickEnemy(1);
            }
							
            if (enemyCount == 2)
            {
              pickEnemy(0);
              pickEnemy(2);
            }
							
            if (enemyCount == 3)
            {
              pickEnemy(0);
              pickEnemy(1);
              pickEnemy(2);
            }
          }
          else
          {
            // Boss fights count three slots even when only the middle one is filled; empty slots
            // keep type -1.
            enemyCount = 3;
          }

          if (bossType == 1) {
            setEnemy(1, 5);
          }
          if (bossType == 2) {
            setEnemy(1, 7);
          }
          if (bossType == 3)
          { 
            setEnemy(0, 6);
            setEnemy(1, 7);
            setEnemy(2, 6);
          }
          if (bossType == 4) {
            setEnemy(1, 9);
          }
						
          // Shields and dodge marks from the previous battle are cleared.
          for (int n = 0; n < 2; n++)
          {
            shieldState[n] = 0;
            for (int m = 0; m < 4; m++) {
              dodgeFlags[n][m] = 0;
            }
          }
          setSoftKeys(0);
						
          battleSub = 0;
						
          cursor = 0;
						
          if (enemyCount > 1) {
            showMessage("A Battle has begun!", 31);
          } else
            showMessage("A Battle has begun!", 31);
          // showMessage left screenId at 30, so it is set to 31 here to draw the battle scene
          // behind the opening message.
          screenId = 31;
        }
        break;
      // battle command menu
      case 31:
        // Any blink left from a hit animation is cleared so every living enemy shows in the menu.
        for (int n = 0; n < 3; n++)
        {
          enemyHidden[n] = 0;
        }
        // 1 every frame; the input code below raises it to 2 when the panel must be rebuilt.
        repaintFlag = 1;
        switch (battleSub)
        {
        case 0:
          // XOR 2 flips between rows and XOR 1 between columns of the 2x2 menu; Arm2 (1) is
          // skipped without item 8, e.g. up from Escape (3) lands on 1 and falls back to 3.
          if ((keyEvent == 4096) || (keyEvent == 32768))
          {
            cursor ^= 2;
						
            if ((cursor == 1) && (countItem(8) == 0)) {
              cursor = 3;
            }
          }
					
          if ((keyEvent == 8192) || (keyEvent == 16384))
          {
            cursor ^= 1;
					
            if ((cursor == 1) && (countItem(8) == 0)) {
              cursor = 0;
            }
          }
					
          if (keyEvent == 65536) {
						
            if (cursor == 0) {
              battleSub = 1;
              setSoftKeys(2);
            }
            if (cursor == 1) {
              battleSub = 1;
              setSoftKeys(2);
            }
					
            if (cursor == 2) {
              setScreen(52);
              setSoftKeys(2);
							
              itemReturnScreen = 31;
              itemCursor = 0;
            }
            if (cursor == 3) {
              if (bossType == 0) {
                assignBattleOrder(1);
                turnIndex = 0;
                setScreen(32);
                setSoftKeys(0);
              }
              else {
                showMessage("You can't escape!", 31);
              }
            }
          }
          break;
        // weapon selection
        case 1:
        case 3:
        {
          // battleSub 1 and 3 choose weapons for arm 0 and arm 1, and (battleSub - 1) / 2 gives
          // that arm.
          int arm = (battleSub - 1) / 2;

          if (keyEvent == 73728)
          {
            if (battleSub == 1)
            {
              battleSub = 0;
              setSoftKeys(0);
            }
            // Backing out of the second arm returns to the first arm's target step, or to its
            // weapon step when that weapon has no target (4).
            if (battleSub == 3) {
              if (armTarget[0] == 4)
              {
                battleSub = 1;
              }
              else {
                battleSub = 2;
              }
            }
          }
					
          if (keyEvent == 4096) {
            armWeapon[arm] = prevWeapon(armWeapon[arm]);
          }
          if (keyEvent == 32768) {
            armWeapon[arm] = nextWeapon(armWeapon[arm]);
          }
          if (keyEvent == 65536)
          {
            // AP is checked against the total cost of the arms chosen so far, e.g. Gun (5) on arm
            // 0 and Bazooka (14) on arm 1 need 19 AP.
            int cost = 0;

            for (int n = 0; n < arm + 1; n++) {
              cost += weaponStats[(armWeapon[n] * 4 + 2)];
            }
            if (cost > ap)
            {
              showMessage("Not enough AP!     ", 31);
            }
            else
            {
              // A weapon's fourth value sets the default target: 0 a single enemy starting at slot
              // 0, 3 all enemies, 4 none.
              armTarget[arm] = weaponStats[(armWeapon[arm] * 4 + 3)];
							
              // A single target moves forward cyclically to the first living slot.
              if (armTarget[arm] < 3) {
                while (enemyHp[armTarget[arm]] <= 0)
                {
                  armTarget[arm] += 1;
								
                  if (armTarget[arm] > 2) {
                    armTarget[arm] = 0;
                  }
                }
              }
							
              // Target 4 needs no target step: in two-arm mode the first arm goes straight to the
              // second weapon (1 + 1 + 1 = 3), otherwise the turns begin.
              if (armTarget[arm] == 4) {
                if ((cursor == 1) && (battleSub == 1))
                {
                  battleSub += 1;
                }
                else {
                  assignBattleOrder(0);
                  turnIndex = 0;
                  setScreen(32);
                  setSoftKeys(0);
                }
              }
						
              // Moves to the target step for this arm (2 or 4).
              battleSub += 1;
            }
            // 2 asks renderGame to rebuild the battle panel.
            repaintFlag = 2;
          }
          break;
        }
        // target selection
        case 2:
        case 4:
        {
          int arm = (battleSub - 1) / 2;

          if (keyEvent == 73728)
          {
            battleSub -= 1;
            repaintFlag = 2;
          }
					
          // Only single targets can be moved; Up and Down step through the slots in either
          // direction, skipping fallen enemies.
          if (armTarget[arm] < 3) {
            if (keyEvent == 4096)
            {
              armTarget[arm] -= 1;
              if (armTarget[arm] < 0) {
                armTarget[arm] = 2;
              }
              while (enemyHp[armTarget[arm]] <= 0)
              {
                armTarget[arm] -= 1;
                if (armTarget[arm] < 0) {
                  armTarget[arm] = 2;
                }
              }
              repaintFlag = 2;
            }
				
            if (keyEvent == 32768)
            {
              armTarget[arm] += 1;
              if (armTarget[arm] > 2) {
                armTarget[arm] = 0;
              }
              while (enemyHp[armTarget[arm]] <= 0)
              {
                armTarget[arm] += 1;
                if (armTarget[arm] > 2) {
                  armTarget[arm] = 0;
                }
              }
              repaintFlag = 2;
            }
          }
          if (keyEvent == 65536)
          {
            // In two-arm mode the first arm's target leads on to the second arm's weapon;
            // otherwise the round starts with speed-ordered turns.
            if ((cursor == 1) && (battleSub == 2))
            {
              battleSub += 1;
            }
            else {
              assignBattleOrder(0);
              turnIndex = 0;
              setScreen(32);
              setSoftKeys(0);
            }
						
            repaintFlag = 2;
          }
          break;
        }
        default:
          break;
        }
        break;
      // next turn
      case 32:
        // Loops until a branch changes subState, skipping turn slots whose actor is empty or
        // fallen, so several slots can pass in one frame.
        while (subState == 32)
        {
          // Defeat is checked before victory, and both before the end of the round.
          if (hp <= 0)
          {
            setSoftKeys(0);
						
            requestMusic(5, 1);
            showMessage("It looks like someone has taken you to town.", 39);
            battleTimer = 0;
            return;
          }
          if ((enemyHp[0] <= 0) && (enemyHp[1] <= 0) && (enemyHp[2] <= 0))
          {
            setSoftKeys(0);
						
            requestMusic(4, 1);
            setScreen(38);
            return;
          }
          // After four turn slots the round is over and the command menu returns.
          if (turnIndex > 3)
          {
            battleSub = 0;
            setSoftKeys(0);
            setScreen(31);
            return;
          }
          int actor;
          // Actor 3 is the player; the chosen command is still in cursor.
          if ((actor = turnOrder[turnIndex]) == 3)
          {
            if (cursor < 2)
            {
              showMessage("Your attack          ", 33);
							
              // Each living targeted enemy has a 10% chance to dodge each arm; the damage step and
              // the hit animation read these flags.
              for (int arm = 0; arm < 2; arm++) {
                for (int enemy = 0; enemy < 3; enemy++)
                {
                  dodgeFlags[arm][enemy] = 0;
                  if ((enemyHp[enemy] > 0) && ((armTarget[arm] == enemy) || (armTarget[arm] == 3)) && (randomInt(100) < 10))
                  {
                    dodgeFlags[arm][enemy] = 1;
                  }
                }
              }
            }
							
            if (cursor == 2)
            {
              showMessage(new StringBuffer().append(itemNames[items[itemCursor]]).append(" Used ").toString(), 35);
            }
							
            if (cursor == 3)
            {
              showMessage("You have escaped!                    ", 37);
            }
          }
          else if ((actor <= 3) && (enemyType[actor] >= 0) && (enemyHp[actor] > 0))
          {
            // An enemy may call an ally with 5% chance when a slot is empty and fewer than three
            // enemies are active; the last empty slot is stored in dodgeFlags[0][3] as 2 + slot
            // and filled by pickEnemy.
            int emptySlots = 0;
            for (int n = 0; n < 3; n++) {
              if (enemyType[n] < 0) {
                emptySlots++;
              }
            }

            if ((emptySlots > 0) && (enemyCount < 3) && (randomInt(100) < 5))
            {
              for (int n = 0; n < 3; n++) {
                if (enemyType[n] < 0) {
                  dodgeFlags[0][3] = (2 + n);
                }
              }
              pickEnemy(dodgeFlags[0][3] - 2);
								
              enemyCount += 1;
								
              setScreen(36);
            }
            else
            {
              showMessage(new StringBuffer()
                .append(enemyNames[enemyType[actor]]).append("'s attacks                                      ").toString(), 33);
							
              // Otherwise the enemy attacks, and dodgeFlags[0][3] = 1 (10% chance) means the
              // player dodges.
              dodgeFlags[0][3] = 0;
              if (randomInt(100) < 10) {
                dodgeFlags[0][3] = 1;
              }
            }
          }
          else {
            // Empty, fallen or missing (4) actors pass their slot.
            turnIndex += 1;
          }
					
          battleTimer = 0;
        }
        break;
      // attack animation
      case 33:
      {
        int actor;
        // For an actor above 3 the animation ends at battle frame 5.
        if (((actor = turnOrder[turnIndex]) > 3) && (battleTimer == 5)) {
          setScreen(34);
        }
        if (actor == 3)
        {
          // Battle frame 0 announces arm 0's weapon; showMessage switched to the message state, so
          // subState is put back to keep the animation running while the text shows on top.
          if (battleTimer == 0)
          {
            switch (armWeapon[0])
            {
            case 0:
              showMessage("Baton has formed on your Arm!             ", 33);
              break;
            case 1:
              showMessage("Gun has formed on your Arm!             ", 33);
              break;
            case 2:
              showMessage("Machine Gun has formed on your Arm!             ", 33);
              break;
            case 3:
              showMessage("Sword has formed on your Arm!             ", 33);
              break;
            case 4:
              showMessage("Bazooka has formed on your Arm!             ", 33);
              break;
            case 5:
              showMessage("Lightning Gun has formed on    your Arm!             ", 33);
              break;
            case 6:
              showMessage("Tank has formed on your        Arm!             ", 33);
              break;
            case 7:
              showMessage("Shield S has formed on your    Arm!             ", 33);
              break;
            case 8:
              showMessage("Shield L has formed on your    Arm!             ", 33);
              break;
            default:
              break;
            }

            subState = 33;
          }
				
          // With two arms the second weapon is announced at frame 15 and damage follows at 30;
          // with one arm damage follows at 15.
          if (cursor == 1)
          {
            if (battleTimer == 15)
            {
              switch (armWeapon[1])
              {
              case 0:
                showMessage("Baton has formed on your Arm!             ", 33);
                break;
              case 1:
                showMessage("Gun has formed on your Arm!             ", 33);
                break;
              case 2:
                showMessage("Machine Gun has formed on your Arm!             ", 33);
                break;
              case 3:
                showMessage("Sword has formed on your Arm!             ", 33);
                break;
              case 4:
                showMessage("Bazooka has formed on your Arm!             ", 33);
                break;
              case 5:
                showMessage("Lightning Gun has formed on    your Arm!             ", 33);
                break;
              case 6:
                showMessage("Tank has formed on your Arm!             ", 33);
                break;
              case 7:
                showMessage("Shield S has formed on your    Arm!             ", 33);
                break;
              case 8:
                showMessage("Shield L has formed on your    Arm!             ", 33);
                break;
              default:
                break;
              }

              subState = 33;
            }

            if (battleTimer == 30)
            {
              setScreen(34);
            }
          }
          else {
            if (battleTimer == 15)
            {
              setScreen(34);
            }
          }
					
          // Since subState is not 60 here, the message-state page timing is repeated inline: after
          // textSpeeds frames the box either closes or lays out its next page.
          if ((stateTimer > textSpeeds[textSpeed]) && (message != null))
          {
            if (message.substring(lineEnd3, lineEnd3 + 1).equals(" "))
            {
              setScreen(nextState);
              
              if (softKeysAfterMessage != 0) {
                setSoftKeys(softKeysAfterMessage);
              }
              message = null;
            }
            else
            {
              msgStart = lineEnd3;
              layoutMessage();
					
              stateTimer = 0;
            }
          }
        }

        if (actor < 3)
        {
          // Enemy attacks shake the backdrop for 8 - battleTimer frames unless a shield is active
          // or the player dodged.
          if ((shieldState[1] == 0) && (dodgeFlags[0][3] == 0))
          {
            shakeTimer = 8 - battleTimer;
          }
          if (battleTimer == 8)
          {
            shakeTimer = 0;
            setScreen(34);
          }
        }
				
        // battleTimer drives the animation; renderGame uses battleTimer - 4 as the effect frame.
        battleTimer += 1;
        break;
      }
      // damage resolution
      case 34:
        // Waits three frames after the animation, then opens a blank message and builds the
        // results into it.
        if (stateTimer > 3)
        {
          int actor = turnOrder[turnIndex];
					
          // The tab and space text is only a placeholder: each result below rebuilds message from
          // its start, keeping one three-line page per earlier result.
          showMessage("\t\t\t\t\t\t\t\t\t\t\t\t                             ", 32);
          
          if (actor == 3)
          {
            // AP is paid here, after the animation: arm 0's cost for either attack command, plus
            // arm 1's for Arm2.
            if (cursor <= 1) {
              ap -= weaponStats[(armWeapon[0] * 4 + 2)];
            }
            
            if (cursor == 1) {
              ap -= weaponStats[(armWeapon[1] * 4 + 2)];
            }
            int lines = 0;

            // Every living enemy hit by either arm gets a result page, dodged or damage dealt, and
            // a further page if it falls.
            for (int enemy = 0; enemy < 3; enemy++) {
              if ((enemyHp[enemy] > 0) &&
              ((armTarget[0] == enemy) || (armTarget[0] == 3) || (((armTarget[1] == enemy) || (armTarget[1] == 3)) && (cursor == 1))))
              {
                int damage = 0;
                
                if (((armTarget[0] == enemy) || (armTarget[0] == 3)) && (dodgeFlags[0][enemy] == 0))
                {
                  // Attack power is str plus one of the weapon's two attack values: enemyType % 2
                  // picks the first for odd types and the second for even ones. Example: str 20
                  // with Gun (8, 8) against type 0 (defence 13) gives 28 + 0..2 - 13 = 15..17.
                  int power = str + weaponStats[(armWeapon[0] * 4 + 1 - enemyType[enemy] % 2)];
                                                          
                  if ((damage = 0 + (power + randomInt(power / 10 + 1) - enemyStats[(enemyType[enemy] * 5 + 2)])) <= 0)
                  {
                    damage = randomInt(2) + 1;
                  }
                }
								
                // A second arm adds its own roll; a total of zero or less becomes 1 or 2.
                if (((armTarget[1] == enemy) || (armTarget[1] == 3)) && (dodgeFlags[1][enemy] == 0) && (cursor == 1))
                {
                  int power = str + weaponStats[(armWeapon[1] * 4 + 1 - enemyType[enemy] % 2)];
									
                  if ((damage += (power + randomInt(power / 10 + 1) - enemyStats[(enemyType[enemy] * 5 + 2)])) <= 0)
                  {
                    damage = randomInt(2) + 1;
                  }
                }

                // Neither arm landed on this enemy, because both missed its slot, it dodged, or
                // arm 1 was unused; damage stays 0.
                if ((((armTarget[0] != enemy) && (armTarget[0] != 3)) || (dodgeFlags[0][enemy] != 0))
                    && (((armTarget[1] != enemy) && (armTarget[1] != 3)) || (dodgeFlags[1][enemy] != 0) || (cursor != 1)))
                {
                  if (enemyType[enemy] == 6)
                  {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append(enemyNames[enemyType[enemy]]).append(" has dodged the attack!                                    ").toString();
                  }
                  else
                  {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append(enemyNames[enemyType[enemy]]).append(" has dodged the attack!                                    ").toString();
                  }
						
                  // The padding keeps every substring taken later by findLineStart and
                  // layoutMessage inside the string.
                  message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
							
                  lines++;
                }
                else if (lines > 0)
                {
                  if (damage > 99) {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append("You inflicted ").append(damage).append(" points to    ").append(enemyNames[enemyType[enemy]]).append("                                                                         ").toString();
                  }
                  else if (damage > 10)
                  {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append("You inflicted ").append(damage).append(" points to      ").append(enemyNames[enemyType[enemy]]).append("                                                                         ").toString();
                  }
                  else if (damage > 1)
                  {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append("You inflicted ").append(damage).append(" points to      ").append(enemyNames[enemyType[enemy]]).append("                                                                         ").toString();
                  }
                  else
                  {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append("You inflicted ").append(damage).append(" point  to      ").append(enemyNames[enemyType[enemy]]).append("                                                                         ").toString();
                  }
						
                  message = new StringBuffer().append(message).append("                                                                                                                              ").toString();
							
                  lines++;
                }
                else
                {
                  if (damage > 99) {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append("You inflicted ").append(damage).append(" points to    ").append(enemyNames[enemyType[enemy]]).append("                                                                         ").toString();
                  }
                  else if (damage > 10)
                  {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append("You inflicted ").append(damage).append(" points to      ").append(enemyNames[enemyType[enemy]]).append("                                                                         ").toString();
                  }
                  else if (damage > 1)
                  {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append("You inflicted ").append(damage).append(" points to      ").append(enemyNames[enemyType[enemy]]).append("                                                                         ").toString();
                  }
                  else
                  {
                    message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append("You inflicted ").append(damage).append(" point  to      ").append(enemyNames[enemyType[enemy]]).append("                                                                         ").toString();
                  }
						
                  message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
							
                  lines++;
                }

                // Fallen enemies are held at 0 HP; the turn loop skips them and the victory check
                // tests all three slots for <= 0.
                enemyHp[enemy] -= damage;
                if (enemyHp[enemy] <= 0)
                {
                  enemyHp[enemy] = 0;
						
                  message = new StringBuffer()
                    .append(message.substring(msgStart, findLineStart(lines * 3))).append("You defeated ").append(enemyNames[enemyType[enemy]]).toString();
							
                  message = new StringBuffer().append(message).append("                                                                                             ").toString();
						
                  lines++;
                }
              }
            }

            // A shield on any used arm sets the shield type (0 for S, 1 for L) and three enemy
            // hits of protection.
            for (int arm = 0; (arm < cursor + 1) && (arm < 2); arm++) {
              if ((armWeapon[arm] == 7) || (armWeapon[arm] == 8))
              {
                shieldState[0] = (armWeapon[arm] - 7);
							
                shieldState[1] = 3;
              }
            }
            layoutMessage();
						
            // No result pages means no living enemy was targeted (e.g. a shield), so the turn loop
            // resumes at once.
            if (lines == 0) {
              setScreen(32);
            }
          }
          else if (dodgeFlags[0][3] == 0) {
            int attack;
            // Enemy damage is attack + 0..attack / 10 - def: type 0 (attack 19) against def 15
            // gives 4 or 5; Shield S keeps 80% and Shield L 50% with integer division, so 4
            // becomes 3 or 2, and anything below 1 becomes 1 or 2.
            int damage = (attack = enemyStats[(enemyType[actor] * 5 + 1)]) + randomInt(attack / 10 + 1) - def;
					
            if (shieldState[1] > 0) {
              if (shieldState[0] == 0) {
                damage = damage * 8 / 10;
              }
              if (shieldState[0] == 1) {
                damage = damage * 5 / 10;
              }
            }
					
            if (damage <= 0) {
              damage = randomInt(2) + 1;
            }
            hp -= damage;

            if (damage > 99) {
              showMessage(new StringBuffer().append("Got ").append(damage).append(" points damage by       ").append(enemyNames[enemyType[actor]]).toString(), 32);
            }
            else if (damage > 10) {
              showMessage(new StringBuffer().append("Got ").append(damage).append(" points damage by        ").append(enemyNames[enemyType[actor]]).toString(), 32);
            }
            else if (damage > 1) {
              showMessage(new StringBuffer().append("Got ").append(damage).append(" points damage by         ").append(enemyNames[enemyType[actor]]).toString(), 32);
            } else {
              showMessage(new StringBuffer().append("Got ").append(damage).append(" point damage by          ").append(enemyNames[enemyType[actor]]).toString(), 32);
            }
					
            // Each enemy attack that lands uses up one shield turn.
            if (shieldState[1] > 0) {
              shieldState[1] -= 1;
            }
            if (hp <= 0)
            {
              // HP is clamped at 0; the next pass of the turn loop sees it and sends the player to
              // town.
              hp = 0;

              message = new StringBuffer().append(message.substring(msgStart, lineEnd3)).append(" It looks like   ").toString();

              message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
            }
          }
          else {
            showMessage("You dodged the attack!                        ", 32);
          }

          // The turn ends here for player and enemy alike; the message's next state 32 resumes the
          // loop.
          turnIndex += 1;
        }
        break;
      // item used in battle
      case 35:
        // Items used in battle act like their menu versions and also spend the player's turn.
        if (items[itemCursor] == 1)
        {
          showMessage(dialogText[32], 32);
						
          removeItem(itemCursor);
          hp += 100;
          if (hp > maxHp)
            hp = maxHp;
        }
        else if (items[itemCursor] == 2)
        {
          showMessage(dialogText[33], 32);
						
          removeItem(itemCursor);
          hp = maxHp;
        }
        else if (items[itemCursor] == 3)
        {
          showMessage(dialogText[34], 32);
						
          removeItem(itemCursor);
          ap += 100;
          if (ap > maxAp)
            ap = maxAp;
        }
        else if (items[itemCursor] == 4)
        {
          // Gains are capped: max HP 998 + 3 = 1001 is cut to 999 and the message reports a gain
          // of 1.
          int gain = 3;
          maxHp += 3;
          if (maxHp > 999) {
            gain = 3 - (maxHp - 999);
            maxHp = 999;
          }
          showMessage(new StringBuffer().append(dialogText[35]).append(gain).append(dialogText[43]).toString(), 32);
					
          removeItem(itemCursor);
        }
        else if (items[itemCursor] == 5)
        {
          int gain = 2;
          str += 2;
          if (str > 99) {
            gain = 2 - (str - 99);
            str = 99;
          }
          showMessage(new StringBuffer().append(dialogText[36]).append(gain).append(dialogText[43]).toString(), 32);
					
          removeItem(itemCursor);
        }
        else if (items[itemCursor] == 6)
        {
          int gain = 1;
          def += 1;
          if (def > 99) {
            gain = 1 - (def - 99);
            def = 99;
          }
          showMessage(new StringBuffer().append(dialogText[37]).append(gain).append(dialogText[43]).toString(), 32);
					
          removeItem(itemCursor);
        }
        else {
          showMessage(dialogText[40], 52);
        }
				
        turnIndex += 1;
        break;
      // enemy calls an ally
      case 36:
        // The summoned enemy slides in over 10 frames before the message; the summon uses up the
        // enemy's turn.
        if (battleTimer == 10)
        {
          showMessage("Ally summoned!                       ", 32);
					
          turnIndex += 1;
        }
        battleTimer += 1;
        break;
      // escape attempt
      case 37:
        // Escape succeeds with even odds.
        if (randomInt(20) < 10)
        {
          setScreen(40);
        }
        else
        {
          turnIndex += 1;
          showMessage("However, you were cut off", 32);
        }
        break;
      // victory
      case 38:
      {
        // showMessage moves to state 60 with next state 40, so this block runs once per victory.
        showMessage("You have won the battle!", 40);
				
        int lines = 1;
				
        // Each stat rises by a chance scaled by enemy count, e.g. two enemies give 40% for max HP
        // and strength and 31% for max AP, defence and agility; each rise adds one three-line page
        // to the message.
        if ((randomInt(100) < 20 + enemyCount * 10) && (maxHp < 999))
        {
          int gain = 3;
          maxHp += 3;
          if (maxHp > 999) {
            gain = 3 - (maxHp - 999);
            maxHp = 999;
          }
          message = new StringBuffer().append(message.substring(msgStart, findLineStart(3))).append(dialogText[35]).append(gain).append(dialogText[43]).toString();
					
          message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
					
          lines++;
        }
        if ((randomInt(100) < 15 + enemyCount * 8) && (maxAp < 999))
        {
          int gain = 2;
          maxAp += 2;
          if (maxAp > 999) {
            gain = 2 - (maxAp - 999);
            maxAp = 999;
          }
          message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append(dialogText[41]).append(gain).append(dialogText[43]).toString();
					
          message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
					
          lines++;
        }
        if ((randomInt(100) < 20 + enemyCount * 10) && (str < 99))
        {
          int gain = 1;
          str += 1;
          if (str > 99) {
            gain = 1 - (str - 99);
            str = 99;
          }
          message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append(dialogText[36]).append(gain).append(dialogText[43]).toString();
					
          message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
					
          lines++;
        }
        if ((randomInt(100) < 15 + enemyCount * 8) && (def < 99))
        {
          int gain = 1;
          def += 1;
          if (def > 99) {
            gain = 1 - (def - 99);
            def = 99;
          }
          message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append(dialogText[37]).append(gain).append(dialogText[43]).toString();
					
          message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
					
          lines++;
        }
        if ((randomInt(100) < 15 + enemyCount * 8) && (agi < 99))
        {
          int gain = 1;
          agi += 1;
          if (agi > 99) {
            gain = 1 - (agi - 99);
            agi = 99;
          }
          message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append(dialogText[38]).append(gain).append(dialogText[43]).toString();
					
          message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
					
          lines++;
        }
					
        // Gold is enemyCount * (area / 2 + 2), e.g. two enemies in area 7 give 2 * (3 + 2) = 10,
        // cut so money stays at most 999.
        if (money < 999)
        {
          int gain = enemyCount * (areaIndex / 2 + 2);
					
          money += gain;
          if (money > 999) {
            gain -= (money - 999);
            money = 999;
          }
						
          message = new StringBuffer().append(message.substring(msgStart, findLineStart(lines * 3))).append(dialogText[39]).append(gain).append(dialogText[44]).toString();
					
          message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
        }
				
        layoutMessage();
				
        if (bossType > 0)
        {
          // Boss type b sets flag b, which generateMaze tests as flag area / 5, and opens the
          // area's top gate (tile 7) at once.
          setFlag(1 + bossType - 1);
					
          setTile(topGateX * 7 + 3, 0, 7);
        }
        break;
      }
      // defeated: back to town
      case 39:
        if (stateTimer > 5)
        {
          // On the first frame after the wait the player moves to the town with 1 HP and half the
          // gold, rounded down.
          if (battleTimer == 0) {
            roomX = 3;
            roomY = 1;
            tileX = 3;
            tileY = 3;
            facing = 0;
            areaIndex = 0;
            hp = 1;
            money /= 2;
          
            loadTownMap();
          }
					
          // The post-increment lets battleTimer pass 0..5 before the overworld returns; renderGame
          // uses 5 - battleTimer to open the town view.
          if (battleTimer++ >= 5)
          {
            requestMusic(0, 0);
            setScreen(10);
            setSoftKeys(1);
          }
        }
        break;
      // battle over
      case 40:
        // Beating the type-4 boss leads to the ending; any other end of battle returns to the
        // overworld with the area's track.
        if (bossType == 4)
        {
          setScreen(3);
					
          requestMusic(3, 0);
        }
        else
        {
          if (areaIndex == 0) {
            requestMusic(0, 0);
          }
          else {
            requestMusic(1, 0);
          }
          setScreen(10);
					
          setSoftKeys(1);
        }
        break;
      // main menu
      case 50:
        if (keyEvent == 4096)
        {
          cursor -= 1;
          if (cursor < 0) {
            cursor = 3;
          }
        }
        if (keyEvent == 32768)
        {
          cursor += 1;
          if (cursor > 3) {
            cursor = 0;
          }
        }
        // The left soft key (73728) closes the menu; the right soft key (77824) opens the quit
        // prompt.
        if (keyEvent == 73728)
        {
          setScreen(10);
					
          setSoftKeys(1);
        }
        if (keyEvent == 77824)
        {
          cursor = 0;
          setScreen(62);
        }
        if (keyEvent == 65536)
        {
          if (cursor == 0) {
            setScreen(51);
          }
          if (cursor == 1) {
            setScreen(52);
						
            itemReturnScreen = 50;
            itemCursor = 0;
          }
          if (cursor == 2) {
            setScreen(53);
            cursor = 0;
          }
          if (cursor == 3) {
            setScreen(54);
            cursor = 0;
          }
        }
        break;
      // status
      case 51:
        if (keyEvent == 73728)
        {
          setScreen(50);
          cursor = 0;
        }
        break;
      // item list
      case 52:
        // The list moves one item per press and shows eight rows starting at itemCursor.
        if (keyEvent == 4096)
        {
          itemCursor -= 1;
          if (itemCursor < 0) {
            itemCursor = 0;
          }
        }
        if (keyEvent == 32768)
        {
          itemCursor += 1;
          if (itemCursor > 23) {
            itemCursor = 23;
          }
        }
        if (keyEvent == 73728)
        {
          setScreen(itemReturnScreen);
          cursor = 0;
          if (itemReturnScreen == 31) {
            setSoftKeys(0);
          }
        }
        if (keyEvent == 65536)
        {
          // In battle only ids 1..6 are accepted; the player is then put first in turn order, and
          // state 35 applies the item on the player's turn.
          if (itemReturnScreen == 31)
          {
            if (((items[itemCursor] >= 1) && (items[itemCursor] <= 6)))
            {
              assignBattleOrder(1);
              turnIndex = 0;
              setScreen(32);
              setSoftKeys(0);
            }
            else
            {
              showMessage(dialogText[40], 52);
            }
          }
          if (itemReturnScreen == 50)
          {
            // Outside battle the item acts at once; removeItem shifts later items up, so
            // itemCursor then points at the next one.
            if (items[itemCursor] == 1)
            {
              showMessage(dialogText[32], 50);
              removeItem(itemCursor);
              hp += 100;
              if (hp > maxHp) {
                hp = maxHp;
              }
            }
            else if (items[itemCursor] == 2)
            {
              showMessage(dialogText[33], 50);
              removeItem(itemCursor);
              hp = maxHp;
            }
            else if (items[itemCursor] == 3)
            {
              showMessage(dialogText[34], 50);
              removeItem(itemCursor);
              ap += 100;
              if (ap > maxAp) {
                ap = maxAp;
              }
            }
            else if (items[itemCursor] == 4)
            {
              int gain = 3;
              maxHp += 3;
              if (maxHp > 999) {
                gain = 3 - (maxHp - 999);
                maxHp = 999;
              }
              showMessage(new StringBuffer().append(dialogText[35]).append(gain).append(dialogText[43]).toString(), 50);
							
              removeItem(itemCursor);
            }
            else if (items[itemCursor] == 5)
            {
              int gain = 2;
              str += 2;
              if (str > 99) {
                gain = 2 - (str - 99);
                str = 99;
              }
              showMessage(new StringBuffer().append(dialogText[36]).append(gain).append(dialogText[43]).toString(), 50);
							
              removeItem(itemCursor);
            }
            else if (items[itemCursor] == 6)
            {
              int gain = 1;
              def += 1;
              if (def > 99) {
                gain = 1 - (def - 99);
                def = 99;
              }
              showMessage(new StringBuffer().append(dialogText[37]).append(gain).append(dialogText[43]).toString(), 50);
							
              removeItem(itemCursor);
            }
            else
            {
              showMessage(dialogText[40], 52);
            }
          }
        }
        break;
      // settings
      case 53:
        if (keyEvent == 4096)
        {
          cursor -= 1;
          if (cursor < 0) {
            cursor = 0;
          }
        }
        if (keyEvent == 32768)
        {
          cursor += 1;
          if (cursor > 1) {
            cursor = 1;
          }
        }
        if (keyEvent == 65536)
        {
          if (cursor == 0)
          {
            // Switching sound on resumes the current player; in town it only restarts it,
            // elsewhere the loop count is set again first.
            soundOn = (1 - soundOn);
					
            if (soundOn == 0) {
              stopMusic();
            }
					
            if (soundOn == 1) {
              if (areaIndex == 0) {
                startMusic();
              } else {
                updateMusicLoop();
              }
            }
          }

          if (cursor == 1)
          {
            // Cycles Fast, Normal, Slow: 0, 1, 2 and back to 0.
            textSpeed = ((textSpeed + 1) % 3);
          }
        }
        if (keyEvent == 73728)
        {
          setScreen(50);
          cursor = 0;
        }
        break;
      // save
      case 54:
        // Left and Right move between Yes (0) and No (1).
        if (keyEvent == 8192)
        {
          cursor -= 1;
          if (cursor < 0) {
            cursor = 0;
          }
        }
        if (keyEvent == 16384)
        {
          cursor += 1;
          if (cursor > 1) {
            cursor = 1;
          }
        }
        if (keyEvent == 73728)
        {
          setScreen(50);
          cursor = 0;
        }
        if (keyEvent == 65536)
        {
          if (cursor == 0)
          {
            setSoftKeys(0);
						
            loadTotal = 400;
            loadProgress = 0;
						
            // cursor 2 hides the Yes/No prompt while saving; saveState packs the game into
            // saveData before it is written.
            cursor = 2;
            saveState();
            boolean saved = saveRecord();
            loadProgress = 0;
						
            if (saved) {
              showMessage("              Game saved.                    ", 50);
            } else {
              showMessage("              Save failed.                   ", 50);
            }
						
            cursor = 0;
            // Leaves soft key label 2 for the message box to apply when it closes.
            softKeysAfterMessage = 2;
          }
          if (cursor == 1) {
            setScreen(50);
            cursor = 0;
          }
        }
        break;
      // area selection by linear car
      case 55:
        if (keyEvent == 4096)
        {
          cursor -= 1;
          if (cursor < 0) {
            cursor = 0;
          }
        }
        if (keyEvent == 32768)
        {
          cursor += 1;
          // Destinations are areas 1, 6, 11 and 16 as they unlock: maxArea 12 allows cursor 0..2.
          if (cursor > (maxArea - 1) / 5) {
            cursor = ((maxArea - 1) / 5);
          }
        }
        if (keyEvent == 65536)
        {
          // The area-change state is entered at frame 5 with roomY 0, so next frame it treats the
          // trip as climbing from area cursor * 5 into cursor * 5 + 1 through a random bottom
          // gate; for cursor 0 the town rule fixes that gate at column 2.
          bottomGateX = randomInt(5);
          topGateX = randomInt(5);
					
          roomY = 0;
          facing = 3;
          areaIndex = (cursor * 5);
					
          setSoftKeys(1);
          setScreen(12);
          stateTimer = 5;
					
          if (areaIndex > 0) {
            requestMusic(1, 0);
          }
        }
        if (keyEvent == 73728)
        {
          setScreen(10);
          setSoftKeys(1);
        }
        break; 
      // message box: battle messages advance by themselves, others on a key
      case 60:
        if (((nextState > 30) && (nextState <= 40) && (nextState != 39)) 
            ? (stateTimer > textSpeeds[textSpeed]) : (keyEvent == 65536)) {
          // A message ends when the character right after its third line is a space; the padding
          // from showMessage guarantees one, while text continuing without a space starts a new
          // page at lineEnd3.
          if (message.substring(lineEnd3, lineEnd3 + 1).equals(" "))
          {
            setScreen(nextState);
					
            if (softKeysAfterMessage != 0) {
              setSoftKeys(softKeysAfterMessage);
            }
            message = null;
          }
          else
          {
            msgStart = lineEnd3;
            layoutMessage();
				
            stateTimer = 0;
          }
        }
        break;
      // yes/no dialog
      case 61:
        // Left and Right pick Yes (0) or No (1); the question stays in message until FIRE.
        if (keyEvent == 8192)
        {
          cursor -= 1;
          if (cursor < 0) {
            cursor = 0;
          }
        }
        if (keyEvent == 16384)
        {
          cursor += 1;
          if (cursor > 1) {
            cursor = 1;
          }
        }

        if (keyEvent == 65536)
        {
          if (cursor == 0)
          {
            // dialogAction 0..3 starts boss fight 1..4; 16 returns to town, because roomY 4 makes
            // the area-change state treat it as a descent from area 1 to area 0.
            if (dialogAction < 16)
            {
              bossType = (dialogAction + 1);
              setScreen(30);
            }
						
            if (dialogAction == 16)
            {
              facing = 0;
              roomX = bottomGateX;
              roomY = 4;
						
              areaIndex = 1;
              setScreen(12);
              stateTimer = 5;
            }
          }
          else {
            setScreen(10);
          }
          if (softKeysAfterMessage != 0) {
            setSoftKeys(softKeysAfterMessage);
          }
          message = null;
        }
        break;
      // quit
      case 62:
        if (keyEvent == 8192)
        {
          cursor -= 1;
          if (cursor < 0) {
            cursor = 0;
          }
        }
        if (keyEvent == 16384)
        {
          cursor += 1;
          if (cursor > 1) {
            cursor = 1;
          }
        }
        if (keyEvent == 73728)
        {
          setScreen(50);
          cursor = 0;
        }
        if (keyEvent == 65536)
        {
          // Yes ends the application through exitGame.
          if (cursor == 0)
          {
            if (soundOn == 1) {
              updateMusicLoop();
            } else {
              stopAndCloseMusic();
            }
            exitGame();
          }
          if (cursor == 1)
          {
            setScreen(50);
            cursor = 0;
          }
        }
        break;
      default:
        break;
    }
  }

  // graphics only
  private void renderGame(Graphics g)
  {
    // Draws the screen for screenId, then the sprites over it, then the overlays chosen through
    // overlayFlags: message or yes/no box, HP/AP panel and damage flash. Large parts are drawn
    // only on a screen's first frames or when repaintFlag is 2; other frames paint just the parts
    // that change.
    boolean redraw = false;
    // skipFrames above 1 drops this paint entirely; the last skipped frame clears the screen and
    // forces a full redraw.
    if (skipFrames > 1)
    {
      skipFrames -= 1;
      return;
    }
    // The first two frames of any screen count as fresh: redraw is set and the overworld map is
    // drawn in full.
    if ((skipFrames != 0) || (stateTimer <= 1))
    {
      if (skipFrames != 0)
      {
        clearScreen(g);
        skipFrames = 0;
      }
      redraw = true;
      switch (screenId)
      {
      case 10: 
        drawMap(g, roomX * 7, roomY * 7);
        break;
      default:
        break;
      }
    }
    overlayFlags = 0;
      
    switch (screenId){
      case 0: 
        clearScreen(g);
        break;
      // title
      case 1: 
      {
        clearScreen(g);
        drawTileSprite(g, 0, 30, 50);
        // Glow cycles every 8 frames between 255 and 65 (see sineTable).
        int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
        // battleSub holds the title option count set by the title setup: 0 shows only GAME START.
        if (battleSub == 0)
        {
          setColorRgb(g, glow, glow, glow);
          drawCenteredLine(g, "GAME START", 125);
        }
        else {
          if (cursor == 0) {
            setColorRgb(g, glow, glow, glow);
          }
          else {
            setColorRgb(g, 0, 0, 255);
          }
          drawCenteredLine(g, "GAME START", 123);
						
          if (cursor == 1) {
            setColorRgb(g, glow, glow, glow);
          }
          else {
            setColorRgb(g, 0, 0, 255);
          }
          drawCenteredLine(g, "CONTINUE", 137);
        }
					
        setColorRgb(g, 255, 255, 255);
        drawCenteredLine(g, "(C)NOVAGAMES 2003,2006", 150);
        break;
      }
      // intro and ending text
      case 2: 
      case 3:
      {
        clearScreen(g);

        // The ending reads storyText from 40, the intro from 0.
        int offset = 0;
				
        if (subState == 3)
        {
          offset = 40;
        }
        if (stateTimer < 160)
        {
          for (int line = 0; line < 13; line++)
          {
            int fade;
            int colorRgb;

            // Each line fades with a delay of 2 frames per line: within the 80-frame page, fade
            // below 15 brightens by 9 per frame, 15..49 is full white and 50 on dims, e.g. fade 60
            // gives (65 - 60) * 9 = 45.
            if ((fade = stateTimer % 80 - line * 2) < 15)
            {
              colorRgb = fade * 9;
            }
            else if (fade < 50)
            {
              colorRgb = 255;
            }
            else {
              colorRgb = (65 - fade) * 9;
            }
            if (colorRgb < 0) {
              colorRgb = 0;
            }
            if (colorRgb > 255) {
              colorRgb = 255;
            }
            setColorRgb(g, colorRgb, colorRgb, colorRgb);
					
            // Page p shows lines p * 13 through p * 13 + 12 after the offset.
            drawCenteredLine(g, storyText[(line + offset + stateTimer / 80 * 13)], line * 15);
          }
        }
        break;
      }
      // staff credits
      case 4: 
      {
        clearScreen(g);
					
        int timer;
				
        // Past frame 960 the clock is held at 980, leaving the last credit page on screen at full
        // brightness.
        if ((timer = stateTimer) > 960) {
          timer = 980;
        }
        int phase;
        int colorRgb;

        // The last 20 frames of each 100-frame page dim by 11 per frame (phase 90 gives 145), and
        // in the first 60 the two lines slide together from (60 - phase) * 2 pixels either side of
        // y 89.
        if ((phase = timer % 100) > 80)
        {
          colorRgb = 255 - (phase - 80) * 11;
        }
        else
        {
          colorRgb = 255;
        }
        setColorRgb(g, colorRgb, colorRgb, colorRgb);
					
        int page = timer / 100;

        for (int line = 0; line < 2; line++)
        {
          int lineY;
          if (phase < 60) {
            lineY = (60 - phase) * 2;
          } else
            lineY = 0;
          if (line == 0)
          {
            lineY = 89 - lineY;
          }
          if (line == 1)
          {
            lineY = 89 + lineY;
          }
          // Page p shows the credit pair at 72 + 2p and 73 + 2p.
          drawCenteredLine(g, storyText[(72 + line + page * 2)], lineY + line * 20);
        }
        break;
      }
      case 5: 
        clearScreen(g);

        if (loadProgress > 0)
        {
          drawProgressBar(g, "Loading", loadProgress, loadTotal);
        }
        break;
      // overworld
      case 10: 
        // stateTimer 0 or repaintFlag 2 draws the whole map; otherwise drawPlayerView refreshes a
        // third of the rows each frame.
        if ((stateTimer == 0) || (repaintFlag == 2)) {
          drawMap(g, roomX * 7, roomY * 7);
        }
        drawPlayerView(g, roomX * 7, roomY * 7, stateTimer % 3);
        drawBars(g);
				
        // The menu label sits in the left soft-key corner.
        g.setClip(1, 195, 25, 12);
        g.drawImage(menuImage, 1, 195, Graphics.TOP | Graphics.LEFT);
        break;
      // room scroll
      case 11: 
        // The origin moves two tiles per frame in the walking direction, scrolling the
        // neighbouring room into view.
        drawMap(g, roomX * 7 + stateTimer * 2 * dirDx[facing], roomY * 7 + stateTimer * 2 * dirDy[facing]);
				
        drawBars(g);
        break;
      // area change
      case 12: 
        clearScreen(g);
				
        // Frames 0..5 close the view row by row from top and bottom; frames 6..9 open it column by
        // column from the centre out (inset 10 - stateTimer).
        if (stateTimer < 6)
        {
          drawRevealRows(g, roomX * 7, roomY * 7, stateTimer);
        }
        else {
          drawRevealColumns(g, roomX * 7, roomY * 7, 10 - stateTimer);
        }
        break;
      // hidden door opening
      case 13: 
      {
        drawMap(g, roomX * 7, roomY * 7);
				
        int frontX = tileX + dirDx[facing];
        int frontY = tileY + dirDy[facing];
				
        // The opening gate draws floor cell 8, door cell 29 rising 2 pixels a frame, and cell 59
        // on the tile above.
        drawTileSprite(g, 8, frontX * 20 + mapOffsetX, frontY * 20 + mapOffsetY);
        drawTileSprite(g, 29, frontX * 20 + mapOffsetX, frontY * 20 + mapOffsetY - stateTimer * 2);
        drawTileSprite(g, 59, frontX * 20 + mapOffsetX, (frontY - 1) * 20 + mapOffsetY);
				
        drawBorders(g);
        break;
      }
      case 20: 
        clearScreen(g);
				
        drawShop(g);
				
        g.setClip(1, 195, 25, 12);
        g.drawImage(backImage, 2, 195, Graphics.TOP | Graphics.LEFT);
				
        g.setClip(0, 0, 176, 220);
        break;
      case 21: 
        clearScreen(g);
				
        drawHospital(g);
				
        g.setClip(1, 195, 25, 12);
        g.drawImage(backImage, 2, 195, Graphics.TOP | Graphics.LEFT);
				
        g.setClip(0, 0, 176, 220);
        break;
      case 30: 
        clearScreen(g);
				
        // The encounter flashes the map and player on even frames only, with the screen cleared
        // every frame.
        if (stateTimer % 2 == 0) {
          drawMap(g, roomX * 7, roomY * 7);
        }
        break;
      case 31: 
        // The backdrop is rebuilt only on fresh frames or when the input code asked (repaintFlag
        // 2); the command panel is drawn on top every frame.
        if ((redraw) || (repaintFlag == 2))
        {
          clearScreen(g);
						
          drawBattleBackdrop(g);
        }
				
        switch (battleSub)
        {
        case 0: 
        {
          setColorRgb(g, 0, 0, 0);
          fillRectAt(g, 0, 143, 176, 45);
          setColorRgb(g, 255, 255, 255);
          drawRectAt(g, 0, 143, 175, 44);
						
          int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
          for (int n = 0; n < 4; n++) {
            if ((n != 1) || (countItem(8) > 0))
            {
              if (n != cursor) {
                setColorRgb(g, 0, 192, 192);
              }
              else {
                setColorRgb(g, glow, glow, glow);
              }
							
              // Grid positions are x 44 or 132 and y 150 or 168; Arm2 stays hidden until item 8 is
              // owned.
              drawTextCentered(g, battleMenuItems[n], 44 + n % 2 * 176 / 2, 150 + n / 2 * 18);
            }
          }
          break;
        }
        case 1:
        case 3:
        {
          setColorRgb(g, 0, 0, 0);
          fillRectAt(g, 0, 143, 176, 45);
          setColorRgb(g, 255, 255, 255);
          drawRectAt(g, 0, 143, 175, 44);
						
          int arm = (battleSub - 1) / 2;
          setColorRgb(g, 0, 192, 192);
					
          int prev;
          // Shows the neighbouring owned weapons above and below the current one with AP cost in
          // brackets; a line is left out when no other weapon lies in that direction.
          if ((prev = prevWeapon(armWeapon[arm])) != armWeapon[arm])
          {
            drawCenteredLine(g, new StringBuffer().append(weaponNames[prev]).append(" (").append(weaponStats[(prev * 4 + 2)]).append(")").toString(), 148);
          }
					
          int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
          setColorRgb(g, glow, glow, glow);
					
          drawCenteredLine(g, new StringBuffer().append(weaponNames[armWeapon[arm]]).append(" (").append(weaponStats[(armWeapon[arm] * 4 + 2)]).append(")").toString(), 161);
				
          setColorRgb(g, 0, 192, 192);
				
          int next;
          if ((next = nextWeapon(armWeapon[arm])) != armWeapon[arm])
          {
            drawCenteredLine(g, new StringBuffer().append(weaponNames[next]).append(" (").append(weaponStats[(next * 4 + 2)]).append(")").toString(), 177);
          }
				
          g.setClip(1, 195, 25, 12);
          g.drawImage(backImage, 1, 195, Graphics.TOP | Graphics.LEFT);
          break;
        }
        case 2:
        case 4:
          drawTargetFrames(g, (battleSub - 1) / 2);
					
          g.setClip(1, 195, 25, 12);
          g.drawImage(backImage, 1, 195, Graphics.TOP | Graphics.LEFT);
          break;
        default:
          break;
        }
        break;
      case 32:
      case 34:
      case 35: 
      case 37:
        // These states draw the backdrop only on fresh frames; enemies and the player are drawn
        // again every frame below.
        if (redraw)
        {
          clearScreen(g);
					
          drawBattleBackdrop(g);
        }
        break;
      case 33:
      case 36:
      case 38: 
        clearScreen(g);
				
        drawBattleBackdrop(g);
        break;
      case 39: 
        clearScreen(g);
				
        // Reopens the town view as battleTimer goes from 0 to 5 (inset 5 down to 0).
        drawRevealRows(g, roomX * 7, roomY * 7, 5 - battleTimer);
        break;
      // main menu
      case 50: 
      {
        clearScreen(g);
				
        drawPanel(g, "Menu");
				
        int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
				
        for (int n = 0; n < 4; n++)
        {
          if (n != cursor) {
            setColorRgb(g, 0, 192, 192);
          }
          else {
            setColorRgb(g, glow, glow, glow);
          }
				
          drawCenteredLine(g, mainMenuItems[n], 50 + n * 15);
        }
				
        setColorRgb(g, 192, 192, 192);
        // padLeftZero gives fixed widths, e.g. HP 57 in area 3 reads HP057 Area 03.
        drawCenteredLine(g, new StringBuffer().append("HP").append(padLeftZero(hp, 3)).append(" Area ").append(padLeftZero(areaIndex, 2)).toString(), 110);
				
        g.setClip(1, 195, 25, 12);
        g.drawImage(backImage, 1, 195, Graphics.TOP | Graphics.LEFT);
				
        g.setClip(150, 195, 25, 12);
        g.drawImage(quitImage, 150, 195, Graphics.TOP | Graphics.LEFT);
        break;
      }
      // status
      case 51: 
        clearScreen(g);
				
        drawPanel(g, "Status");
				
        setColorRgb(g, 255, 255, 255);
				
        drawCenteredLine(g, new StringBuffer().append("HP/MHP ").append(padLeftSpace(hp, 3)).append("/").append(padLeftSpace(maxHp, 3)).toString(), 48);
        drawCenteredLine(g, new StringBuffer().append("AP/MAP ").append(padLeftSpace(ap, 3)).append("/").append(padLeftSpace(maxAp, 3)).toString(), 63);
				
        drawCenteredLine(g, new StringBuffer().append("S T R    ").append(padLeftSpace(str, 4)).toString(), 78);
        drawCenteredLine(g, new StringBuffer().append("D E F    ").append(padLeftSpace(def, 4)).toString(), 93);
        drawCenteredLine(g, new StringBuffer().append("A G I    ").append(padLeftSpace(agi, 4)).toString(), 108);
				
        drawCenteredLine(g, new StringBuffer().append("G O L D  ").append(padLeftSpace(money, 4)).toString(), 123);
				
        g.setClip(1, 195, 25, 12);
        g.drawImage(backImage, 1, 195, Graphics.TOP | Graphics.LEFT);
        break;
      // item list
      case 52: 
      {
        clearScreen(g);
				
        // The title shows the position out of 24, e.g. Items 3/24.
        drawPanel(g, new StringBuffer().append("Items").append(padLeftSpace(itemCursor + 1, 2)).append("/").append(padLeftSpace(24, 2)).toString());

        int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
        setColorRgb(g, glow, glow, glow);
					
        g.setClip(1, 195, 25, 12);
        g.drawImage(backImage, 1, 195, Graphics.TOP | Graphics.LEFT);
					
        g.setClip(0, 0, 176, 208);
					
        // The first row, the selected item, uses the glow colour; the other seven use the cyan set
        // at the end of each pass.
        for (int n = 0; n < 8; n++)
        {
          if (n + itemCursor < 24)
          {
            drawCenteredLine(g, itemNames[items[(n + itemCursor)]], 50 + n * 17);
          }
				
          setColorRgb(g, 0, 192, 192);
        }
        break;
      }
      // settings
      case 53: 
      {
        clearScreen(g);
				
        drawPanel(g, "Setting");
				
        int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
        setColorRgb(g, 255, 255, 255);
				
        drawCenteredLine(g, "Sound            ", 50);
        drawCenteredLine(g, "Battle Messages                      ", 67);
				
        // The colours are swapped so the value on the selected row glows and the other is cyan.
        if (cursor == 0) {
          setColorRgb(g, glow, glow, glow);
        }
				
        if (cursor == 1) {
          setColorRgb(g, 0, 192, 192);
        }
				
        if (soundOn == 0) {
          drawCenteredLine(g, "                          O F F", 50);
        }
				
        if (soundOn == 1) {
          drawCenteredLine(g, "                           O N", 50);
        }
				
        if (cursor == 0) {
          setColorRgb(g, 0, 192, 192);
        }
				
        if (cursor == 1) {
          setColorRgb(g, glow, glow, glow);
        }
				
        if (textSpeed == 0) {
          drawCenteredLine(g, "                                Fast", 67);
        }
        if (textSpeed == 1) {
          drawCenteredLine(g, "                               Normal", 67);
        }
        if (textSpeed == 2) {
          drawCenteredLine(g, "                                Slow", 67);
        }
				
        g.setClip(1, 195, 25, 12);
        g.drawImage(backImage, 1, 195, Graphics.TOP | Graphics.LEFT);
        break;
      }
      // save
      case 54: 
        clearScreen(g);
				
        drawPanel(g, "Save");
				
        // cursor 2 means saving is under way, and the prompt gives way to the progress bar while
        // loadProgress is positive.
        if (cursor < 2)
        {
          for (int n = 0; n < 3; n++)
          {
            // Three stacked blue bands (255, 191, 127) form the box background.
            setColorRgb(g, 0, 0, 255 - 64 * n);
					
            fillRectAt(g, 0, 208 - 15 * (n + 1) - 20, 176, 20);
          }
          setColorRgb(g, 255, 255, 255);
		
          drawRectAt(g, 0, 142, 175, 50);
          drawCenteredLine(g, "Would you like to ", 145);
						
          drawCenteredLine(g, "save your game?", 160);
					
          int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
          if (cursor == 0) {
            setColorRgb(g, glow, glow, glow);
          }
          else {
            setColorRgb(g, 0, 0, 0);
          }
          drawCenteredLine(g, "Yes             ", 173);
					
          if (cursor == 1) {
            setColorRgb(g, glow, glow, glow);
          }
          else {
            setColorRgb(g, 0, 0, 0);
          }
          drawCenteredLine(g, "               No", 173);
        }
        else if (loadProgress > 0)
        {
          drawProgressBar(g, "Saving", loadProgress, loadTotal);
        }
        break;
      // area selection
      case 55: 
      {
        clearScreen(g);
				
        drawPanel(g, "Area Selection");
				
        int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
				
        // One line per unlocked destination: Area 1, 6, 11, 16.
        for (int n = 0; n < (maxArea - 1) / 5 + 1; n++)
        {
          if (n == cursor) {
            setColorRgb(g, glow, glow, glow);
          }
          else {
            setColorRgb(g, 0, 192, 192);
          }
          drawCenteredLine(g, new StringBuffer().append("Area    ").append(padLeftSpace(n * 5 + 1, 2)).toString(), 50 + n * 15);
        }
				
        g.setClip(1, 195, 25, 12);
        g.drawImage(backImage, 1, 195, Graphics.TOP | Graphics.LEFT);
        break;
      }
      // quit
      case 62: 
        clearScreen(g);
				
        drawPanel(g, "Menu");
				
        g.setClip(1, 195, 25, 12);
        g.drawImage(backImage, 1, 195, Graphics.TOP | Graphics.LEFT);
				
        g.setClip(0, 0, 176, 208);
				
        if (cursor < 2)
        {
          for (int n = 0; n < 3; n++)
          {
            setColorRgb(g, 0, 0, 255 - 64 * n);
					
            fillRectAt(g, 0, 208 - 15 * (n + 1) - 20, 176, 20);
          }
          setColorRgb(g, 255, 255, 255);
				
          drawRectAt(g, 0, 142, 175, 50);
          
          drawCenteredLine(g, "Do you really quit ", 145);
		
          drawCenteredLine(g, "the game?", 160);
					
          int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
          
          if (cursor == 0) {
            setColorRgb(g, glow, glow, glow);
          }
          else {
            setColorRgb(g, 0, 0, 0);
          }
          
          drawCenteredLine(g, "Yes             ", 173);
					
          if (cursor == 1) {
            setColorRgb(g, glow, glow, glow);
          }
          else {
            setColorRgb(g, 0, 0, 0);
          }
          
          drawCenteredLine(g, "               No", 173);
        }
        else if (loadProgress > 0)
        {
          drawProgressBar(g, "Exit", loadProgress, loadTotal);
        }
        break;
      default:
        break;
    }

    // sprites over the screen
    switch (screenId){
      case 0: 
        clearScreen(g);
        break;
      // The overworld, scroll and door screens draw the walking player on top of the map.
      case 10: 
        drawPlayer(g);
        break;
      case 11: 
        drawPlayer(g);
        break;
      case 13: 
        drawPlayer(g);
        break;
      case 30: 
        if (stateTimer % 2 == 0) {
          drawPlayer(g);
        }
        break;
      // drawEnemies with 3 shifts no enemy; only during its own attack is an enemy drawn shifted.
      case 31: 
        drawEnemies(g, 3);
        drawBattlePlayer(g, 0);
        overlayFlags |= 4;
        break;
      case 32: 
        drawEnemies(g, 3);
        drawBattlePlayer(g, 0);
        overlayFlags |= 4;
        break;
      case 33: 
      {
        // During an attack the acting enemy is drawn 4 pixels left; the player's weapon and hit
        // effects play with effect frame battleTimer - 4, switching to arm 1 at battle frame 15.
        int actor = turnOrder[turnIndex];
        drawEnemies(g, actor);
          
        if (actor > 3) {
          drawBattlePlayer(g, 0);
        }
          
        if (actor == 3)
        {
          if (battleTimer < 15)
          {
            drawArmWeapon(g, armWeapon[0], armTarget[0], battleTimer - 4, 0);
          }
          else if (cursor == 1)
          {
            drawArmWeapon(g, armWeapon[1], armTarget[1], battleTimer - 4 - 15, 1);
          }
          drawBattlePlayer(g, 1);
          if (message != null) {
            overlayFlags |= 1;
          }
        }
          
        if (actor < 3)
        {
          // While shielded, enemy attacks show shield cell 7 + type with the attack pose instead
          // of the hit pose; a dodge keeps the idle pose.
          if (shieldState[1] > 0)
          {
            drawArmWeapon(g, shieldState[0] + 7, 0, battleTimer - 4, 0);
            drawBattlePlayer(g, 1);
          }
          else if (dodgeFlags[0][3] == 0)
          {
            drawBattlePlayer(g, 2);
          }
          else
          {
            drawBattlePlayer(g, 0);
          }
        }
        overlayFlags |= 4;
        break;
      }
      case 34: 
        drawEnemies(g, 3);
        drawBattlePlayer(g, 0);
        overlayFlags |= 4;
        break;
      case 35: 
        drawEnemies(g, 3);
        drawBattlePlayer(g, 0);
        overlayFlags |= 4;
        break;
      case 36: 
        drawSummon(g);
        drawBattlePlayer(g, 0);
        overlayFlags |= 4;
        break;
      case 37: 
        drawEnemies(g, 3);
        drawBattlePlayer(g, 0);
        overlayFlags |= 4;
        break;
      case 38: 
        drawEnemies(g, 3);
        // Victory alternates the idle pose and pose 3 every two frames.
        drawBattlePlayer(g, stateTimer / 2 % 2 * 3);
        overlayFlags |= 4;
        break;
      default:
        break;
    }
    
    // message box
    if (subState == 60) {
      overlayFlags |= 1;
    }
    if (subState == 61) {
      overlayFlags |= 2;
    }
    
    // The box shows three lines for messages, or two lines plus Yes/No for dialogs; both read
    // message, which showMessage and showDialog fill before entering those states.
    if (((overlayFlags & 1) != 0) || ((overlayFlags & 2) != 0)) {
      for (int n = 0; n < 3; n++)
      {
        setColorRgb(g, 0, 0, 255 - 64 * n);
        
        fillRectAt(g, 0, 208 - 15 * (n + 1) - 20, 176, 20);
      }
      setColorRgb(g, 255, 255, 255);
              
      drawRectAt(g, 0, 142, 175, 50);
      drawTextAt(g, message.substring(msgStart, lineEnd1), 5, 146);
              
      drawTextAt(g, message.substring(lineEnd1, lineEnd2), 5, 161);
              
      if ((overlayFlags & 1) != 0) {
        drawTextAt(g, message.substring(lineEnd2, lineEnd3), 5, 176);
      }
               
      if ((overlayFlags & 2) != 0)
      {
        int glow = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
        if (cursor == 0) {
          setColorRgb(g, glow, glow, glow);
        }
        else {
          setColorRgb(g, 0, 0, 0);
        }
        drawCenteredLine(g, "Yes          ", 173);
                
        if (cursor == 1) {
          setColorRgb(g, glow, glow, glow);
        }
        else {
          setColorRgb(g, 0, 0, 0);
        }
        drawCenteredLine(g, "            No", 173);
      }
    }
    // HP/AP box
    if ((overlayFlags & 4) != 0)
    {
      setColorRgb(g, 0, 0, 255);
              
      // HP/AP panel at the top-left of the battle layout.
      fillRectAt(g, 0, 5, 50, 32);
      
      setColorRgb(g, 255, 255, 255);
      
      drawRectAt(g, 0, 5, 49, 31);
            
      drawTextCentered(g, new StringBuffer().append("HP:").append(padLeftSpace(hp, 3)).toString(), 25, 8);
            
      drawTextCentered(g, new StringBuffer().append("AP:").append(padLeftSpace(ap, 3)).toString(), 25, 20);
    }
    
    // The damage flash lasts one frame; zeroing stateTimer makes the next frame count as fresh, so
    // the overworld map is drawn again over the red.
    if (damageFlash != 0)
    {
      stateTimer = 0;
      damageFlash = 0;
      
      setColorRgb(g, 255, 0, 0);
      fillRectAt(g, 0, 0, width, height);
    }
    
    repaintFlag = 2;
  }
  
  /**
   * Draws a 9x9 block of tiles, the room's 7x7 plus a one-tile ring from the neighbours, drawing
   * tile type t as sprite t + 1; e.g. column -1 lands at x = -20 + 18 = -2.
   */
  private void drawMap(Graphics g, int originX, int originY)
  {
    for (int row = -1; row < 8; row++) {
      for (int col = -1; col < 8; col++)
      {
        drawTileSprite(g, getTile(originX + col, originY + row) + 1, col * 20 + mapOffsetX, row * 20 + mapOffsetY);
      }
    }
    drawBorders(g);
  }
  
  // redraws every third row plus the tiles under and behind the player
  private void drawPlayerView(Graphics g, int originX, int originY, int phase)
  {
    // phase is stateTimer % 3, so rows -1, 2, 5 then 0, 3, 6 then 1, 4, 7 are refreshed over three
    // frames.
    for (int row = -1 + phase; row < 8; row += 3)
    {
      for (int col = -1; col < 8; col++)
      {
        drawTileSprite(g, getTile(originX + col, originY + row) + 1, col * 20 + mapOffsetX, row * 20 + mapOffsetY);
      }
    }
    int px = tileX;
    int py = tileY;
    
    // The player's own tile and the one behind are drawn every frame so the walking sprite leaves
    // no trail.
    drawTileSprite(g, getTile(originX + px, originY + py) + 1, px * 20 + mapOffsetX, py * 20 + mapOffsetY);
    
    int bx = px - dirDx[facing];
    int by = py - dirDy[facing];
    
    drawTileSprite(g, getTile(originX + bx, originY + by) + 1, bx * 20 + mapOffsetX, by * 20 + mapOffsetY);
    
    drawBorders(g);
  }
  
  /**
   * Draws rows -1 + inset through 7 - inset: inset 0 draws all 9 rows and 5 draws none.
   */
  private void drawRevealRows(Graphics g, int originX, int originY, int inset){
    for (int row = -1 + inset; row < 8 - inset; row++) {
      for (int col = -1; col < 8; col++)
      {
        drawTileSprite(g, getTile(originX + col, originY + row) + 1, col * 20 + mapOffsetX, row * 20 + mapOffsetY);
      }
    }
    drawBorders(g);
  }
  
  /**
   * Same as drawRevealRows but trims columns instead of rows.
   */
  private void drawRevealColumns(Graphics g, int originX, int originY, int inset)
  {
    for (int row = -1; row < 8; row++) {
      for (int col = -1 + inset; col < 8 - inset; col++)
      {
        drawTileSprite(g, getTile(originX + col, originY + row) + 1, col * 20 + mapOffsetX, row * 20 + mapOffsetY);
      }
    }
    drawBorders(g);
  }
  
  // blacks out everything outside the 176x208 play area
  private void drawBorders(Graphics g)
  {
    setColorRgb(g, 0, 0, 0);
    // With mx or my at 0 these rectangles have zero width or height and draw nothing.
    fillRectAt(g, -mx, -my, 176 + mx * 2, my);
    fillRectAt(g, -mx, 208, 176 + mx * 2, my + 1);
    fillRectAt(g, -mx, 0, mx, 208);
    fillRectAt(g, 176, 0, mx, 208);
  }
  
  private void drawShop(Graphics g)
  {
    // Shop screen: two header boxes, sign cell 63 between them, and six rows of name and price
    // with the selected row in yellow.
    setColorRgb(g, 0, 0, 255);
    
    fillRectAt(g, 0, 0, 68, 24);
    fillRectAt(g, 108, 0, 68, 24);
    setColorRgb(g, 255, 255, 255);
    
    drawRectAt(g, 0, 0, 67, 23);
    drawRectAt(g, 108, 0, 67, 23);
    
    drawTextCentered(g, "Shop", 34, 6);
    
    drawTextCentered(g, new StringBuffer().append(padLeftSpace(money, 3)).append("G").toString(), 142, 6);
    
    drawTileSprite(g, 63, 68, 0);
    
    setColorRgb(g, 192, 192, 192);
    for (int n = 0; n < 6; n++)
    {
      if (n == cursor)
      {
        setColorRgb(g, 255, 255, 0);
      }
      drawTextAt(g, itemNames[(n + 1)], 8, 30 + 15 * n);
      
      drawTextCentered(g, new StringBuffer().append(padLeftSpace(itemPrices[n], 3)).append("G").toString(), 142, 30 + 15 * n);
      
      if (n == cursor) {
        setColorRgb(g, 192, 192, 192);
      }
    }
    drawBorders(g);
  }
  
  private void drawHospital(Graphics g)
  {
    setColorRgb(g, 0, 0, 255);
    
    fillRectAt(g, 0, 0, 68, 24);
    fillRectAt(g, 108, 0, 68, 24);
    setColorRgb(g, 255, 255, 255);
    
    drawRectAt(g, 0, 0, 67, 23);
    drawRectAt(g, 108, 0, 67, 23);
    
    drawTextCentered(g, "Hospital", 34, 6);
    
    drawTextCentered(g, "Free", 142, 6);
    
    drawTileSprite(g, 64, 68, 0);
    // The recovery text appears after 5 frames on the hospital screen.
    if (stateTimer > 5)
    {
      setColorRgb(g, 255, 255, 255);
      drawCenteredLine(g, dialogText[33], 75);
      drawCenteredLine(g, dialogText[42], 90);
    }
    
    drawBorders(g);
  }
  
  private void drawBattleBackdrop(Graphics g){
    // Stage 0..3 for areas 1-5, 6-10, 11-15 and 16-20 picks strip 68 - stage; integer division
    // makes area 0 stage 0 as well.
    int stage = (areaIndex - 1) / 5;
    int shake = 0;
    
    if (shakeTimer > 0) {
      shake = randomInt(5) - 2;
    }
    // Ten 20-pixel strips from x -20 to 160 cover the width even when shifted by 2 pixels.
    for (int n = -1; n < 9; n++)
    {
      drawTileSprite(g, 3 - stage + 65, n * 20 + shake, 42);
    }
    drawBorders(g);
  }
  
  /**
   * Full-height panel with a blue title bar and a double white frame, shared by the menu screens.
   */
  private void drawPanel(Graphics g, String title)
  {
    setColorRgb(g, 0, 0, 0);
    
    fillRectAt(g, 0, 14, 176, 208);
    
    setColorRgb(g, 0, 0, 255);
    fillRectAt(g, 2, 14, 174, 20);
    
    setColorRgb(g, 255, 255, 255);
    drawRectAt(g, 0, 14, 175, 179);
    drawRectAt(g, 2, 16, 171, 175);
    
    drawCenteredLine(g, title, 22);
    
    drawBorders(g);
  }
  
  // player sprite on the map
  private void drawPlayer(Graphics g)
  {
    if (moving == 0)
    {
      // The frame changes every 2 frames; while a step is starting the sprite is drawn 8 pixels
      // toward the next tile.
      drawSpriteAt(g, 69 + facing * 2 + stateTimer / 2 % 2, tileX * 20 + mapOffsetX, tileY * 20 + mapOffsetY);
      return;
    }
    drawSpriteAt(g, 69 + facing * 2 + stateTimer / 2 % 2, tileX * 20 + dirDx[facing] * 8 + mapOffsetX, tileY * 20 + dirDy[facing] * 8 + mapOffsetY);
  }
  
  // player sprite in battle, 0 = idle, 1 = attacking, 2 = hit, 3 = victory
  private void drawBattlePlayer(Graphics g, int pose)
  {
    // Attacking leans 8 pixels right; being hit jitters 2 pixels on odd battle frames.
    int drawX = 2;
    
    if (pose == 1)
    {
      drawX += 8;
    }
    if (pose == 2)
    {
      drawX += battleTimer % 2 * 2;
    }
    
    drawSpriteAt(g, 77 + pose, drawX, 85);
  }
  
  private void drawEnemies(Graphics g, int active)
  {
    for (int n = 0; n < 3; n++)
    {
      int shift = 0;
      
      // Fallen enemies and those blinking in a hit effect (enemyHidden 1) are skipped.
      if (n == active)
      {
        shift = -4;
      }
      if ((enemyHp[n] > 0) && (enemyHidden[n] == 0))
      {
        drawSpriteAt(g, 81 + enemyStats[(enemyType[n] * 5 + 4)], enemyPositions[(n * 2 + 0)] + shift, enemyPositions[(n * 2 + 1)]);
      }
    }
  }
  
  private void drawSummon(Graphics g){
    // The summoned slot, stored as dodgeFlags[0][3] - 2, slides in from 66 pixels to the right at
    // 6 per frame; the others are drawn in place.
    for (int n = 0; n < 3; n++)
    {
      if (dodgeFlags[0][3] - 2 == n)
      {
        drawSpriteAt(g, 81 + enemyStats[(enemyType[n] * 5 + 4)], enemyPositions[(n * 2 + 0)] + 66 - battleTimer * 6, enemyPositions[(n * 2 + 1)]);
      }
      else if ((enemyHp[n] > 0) && (enemyHidden[n] == 0))
      {
        drawSpriteAt(g, 81 + enemyStats[(enemyType[n] * 5 + 4)], enemyPositions[(n * 2 + 0)], enemyPositions[(n * 2 + 1)]);
      }
    }
  }
  
  // frames the enemies targeted by the given arm
  private void drawTargetFrames(Graphics g, int arm)
  {
    int brightness = sineTable[(stateTimer % 8 * 2 * 2)] * 95 / 100 + 160;
    setColorRgb(g, brightness, brightness, brightness);
    for (int enemy = 0; enemy < 3; enemy++)
    {
      if ((enemyHp[enemy] > 0) && ((armTarget[arm] == enemy) || (armTarget[arm] == 3)))
      {
        // Regular enemies get a 33-pixel frame and types 8 and 9 a 41-pixel one.
        if (enemyType[enemy] < 8)
        {
          drawRectAt(g, enemyPositions[(enemy * 2 + 0)] - 1, enemyPositions[(enemy * 2 + 1)] - 1, 33, 33);
        }
        else
        {
          drawRectAt(g, enemyPositions[(enemy * 2 + 0)] - 1, enemyPositions[(enemy * 2 + 1)] - 1, 41, 41);
        }
      }
    }
  }
  
  // draws the weapon on the arm and its hit effect
  private void drawArmWeapon(Graphics g, int weapon, int target, int frame, int arm)
  {
    int xOffset = 0;
    int yOffset = 0;
    int effect = 0;
    // Each weapon has its own arm offset and effect type: 0 and 1 fly to the target, 2 draws
    // bolts, 3 and 4 play at the target, and the shields use 5, which drawHitEffectSprites handles
    // with no branch, so only the shield appears.
    if (weapon == 0)
    {
      xOffset = 20;
      yOffset = 84;
      effect = 4;
    }
    if (weapon == 1)
    {
      xOffset = 21;
      yOffset = 93;
      effect = 0;
    }
    if (weapon == 2)
    {
      xOffset = 20;
      yOffset = 93;
      effect = 0;
    }
    if (weapon == 3)
    {
      xOffset = 19;
      yOffset = 84;
      effect = 3;
    }
    if (weapon == 4)
    {
      xOffset = 22;
      yOffset = 90;
      effect = 1;
    }
    if (weapon == 5)
    {
      xOffset = 25;
      yOffset = 93;
      effect = 2;
    }
    if (weapon == 6)
    {
      xOffset = 0;
      yOffset = 87;
      effect = 1;
    }
    if (weapon == 7)
    {
      xOffset = 25;
      yOffset = 90;
      effect = 5;
    }
    if (weapon == 8)
    {
      xOffset = 25;
      yOffset = 85;
      effect = 5;
    }
    xOffset += 8;
    drawSpriteAt(g, 90 + weapon, xOffset, yOffset);
    // Negative frames (battleTimer below 4) show the weapon without effects.
    if (frame >= 0)
    {
      drawHitEffectSprites(g, effect, target, frame, arm);
    }
  }
  
  private void drawHitEffectSprites(Graphics g, int type, int target, int frame, int arm)
  {
    // Lightning first draws sprite 102 at a fixed point near the player.
    if (type == 2)
    {
      drawSpriteDirect(g, 102, 10, 39);
      
      drawSpriteDirect(g, 102, 10, 39);
    }
    // target 3 hits every enemy
    for (int enemy = target % 3; (enemy < target + 1) && (enemy < 3); enemy++)
    {
      if (enemyHp[enemy] > 0)
      {
        if (type == 0)
        {
          // Types 0 and 1 travel 40 pixels in three frames toward the enemy, starting 40 pixels
          // left of the impact point, switch to an impact sprite at frame 3 and vanish from frame
          // 5.
          int effectX = enemyPositions[(enemy * 2 + 0)] + 12 - 40 + 40 * frame / 3;
          int effectY = enemyPositions[(enemy * 2 + 1)] + 12;
          int sprite = 99;
          if (frame >= 3)
          {
            effectX = enemyPositions[(enemy * 2 + 0)] + 8;
            effectY = enemyPositions[(enemy * 2 + 1)] + 8;
            sprite = 103;
          }
          if (frame < 5)
          {
            drawSpriteAt(g, sprite, effectX, effectY);
          }
          // The hit enemy blinks (enemyHidden = frame % 2) over frames 3..6 unless it dodged;
          // frame 6 leaves it visible.
          if ((frame >= 3) && (frame <= 6) && (dodgeFlags[arm][enemy] == 0))
          {
            enemyHidden[enemy] = (frame % 2);
          }
        }
        if (type == 1)
        {
          int effectX = enemyPositions[(enemy * 2 + 0)] + 12 - 40 + 40 * frame / 3;
          int effectY = enemyPositions[(enemy * 2 + 1)] + 12;
          int sprite = 100;
          if (frame >= 3)
          {
            effectX = enemyPositions[(enemy * 2 + 0)] + 8;
            effectY = enemyPositions[(enemy * 2 + 1)] + 8;
            sprite = 101;
          }
          if (frame < 5)
          {
            drawSpriteAt(g, sprite, effectX, effectY);
          }
          if ((frame >= 3) && (frame <= 6) && (dodgeFlags[arm][enemy] == 0))
          {
            enemyHidden[enemy] = (frame % 2);
          }
        }
        if (type == 2)
        {
          for (int idx = 0; idx < 2; idx++)
          {
            // Two bolts stack above the enemy, 32 pixels apart.
            drawSpriteDirect(g, 102, enemyPositions[(enemy * 2 + 0)] + 8, enemyPositions[(enemy * 2 + 1)] - 32 + idx * 32 - 15);
          }
          if ((frame >= 4) && (frame <= 8) && (dodgeFlags[arm][enemy] == 0))
          {
            enemyHidden[enemy] = (frame % 2);
          }
        }
        if (type == 3)
        {
          drawSpriteDirect(g, 104, enemyPositions[(enemy * 2 + 0)] + 8, enemyPositions[(enemy * 2 + 1)] + 4);
          if ((frame >= 2) && (frame <= 6) && (dodgeFlags[arm][enemy] == 0))
          {
            enemyHidden[enemy] = (frame % 2);
          }
        }
        if (type == 4)
        {
          if ((frame >= 0) && (frame < 2))
          {
            drawSpriteAt(g, 103, enemyPositions[(enemy * 2 + 0)] + 8, enemyPositions[(enemy * 2 + 1)] + 8);
          }
          if ((frame >= 2) && (frame <= 6) && (dodgeFlags[arm][enemy] == 0))
          {
            enemyHidden[enemy] = (frame % 2);
          }
        }
      }
    }
  }
  
  /**
   * Fill width is 99 * (progress + 1) / total, e.g. progress 199 of 400 gives 49 pixels.
   */
  private void drawProgressBar(Graphics g, String label, int progress, int total)
  {
    setColorRgb(g, 255, 255, 255);
    drawCenteredLine(g, label, 48);
    drawRectAt(g, 10, 70, 100, 10);
    g.setColor(0, 0, 255);
    fillRectAt(g, 11, 71, 99 * (progress + 1) / total, 9);
  }
  
  /**
   * Opens the message box: pads the text with 133 spaces, lays out its first page and enters state
   * 60 without touching screenId, so the current screen stays underneath; the box moves to next
   * after its last page.
   */
  private void showMessage(String text, int next)
  {
    message = text;
    message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
      
    msgStart = 0;
    layoutMessage();
    nextState = next;
    subState = 60;
    stateTimer = 0;
  }
  
  /**
   * Same layout as showMessage but enters the yes/no state 61, which shows only two lines.
   */
  private void showDialog(String text, int next)
  {
    message = text;
    message = new StringBuffer().append(message).append("                                                                                                                                     ").toString();
      
    msgStart = 0;
    layoutMessage();
    nextState = next;
    subState = 61;
    stateTimer = 0;
  }
  
  // splits the message into three lines of 32 bytes
  private void layoutMessage()
  {
    // Each line grows from 8 characters until its text plus the next character reaches 32 bytes,
    // so single-byte text gives 31 characters per line, e.g. msgStart 0 gives lineEnd1 31,
    // lineEnd2 62 and lineEnd3 93; the dialogue strings are written in 31-column chunks to match.
    for (lineEnd1 = (msgStart + 8); message.substring(msgStart, lineEnd1 + 1).getBytes().length < 32; lineEnd1 += 1) {}
    lineEnd2 = (lineEnd1 + 8);
    for (; message.substring(lineEnd1, lineEnd2 + 1).getBytes().length < 32; lineEnd2 += 1) {}
    lineEnd3 = (lineEnd2 + 8);
    for (; message.substring(lineEnd2, lineEnd3 + 1).getBytes().length < 32; lineEnd3 += 1) {}
  }
  
  /**
   * Returns where line number lines begins, counting from the start of message with the same
   * 32-byte rule; result pages pass lines * 3, e.g. 3 gives 93.
   */
  private int findLineStart(int lines)
  {
    int start = 0;
    for (int n = 0; n < lines; n++)
    {
      int end;
      for (end = start + 8; message.substring(start, end + 1).getBytes().length < 32; end++) {}
      start = end;
    }
    return start;
  }
  
  /**
   * Flags are saved as 16 bits, so only indexes 0..15 survive a save.
   */
  private void setFlag(int flagIndex)
  {
    flags |= 1 << flagIndex;
  }
  
  private int getFlag(int flagIndex){
    return flags >> flagIndex & 0x1;
  }
  
  // sorts by id with empty slots last
  private void sortItems()
  {
    // Insertion sort in which 0 counts as larger than any id: each item moves left while the slot
    // before it is empty or larger. Example: [0, 3, 1] becomes [3, 0, 1], then [3, 1, 0], then [1,
    // 3, 0].
    for (int n = 1; n < 24; n++) {
      for (int i = n - 1; i >= 0; i--)
      {
        if (((items[i] <= items[(i + 1)]) && (items[i] != 0)) || (items[(i + 1)] <= 0)) {
          break;
        }
        int swap;
        if ((swap = items[i]) != items[(i + 1)])
        {
          items[i] = items[(i + 1)];
          items[(i + 1)] = swap;
        }
      }
    }
  }
  
  /**
   * Stores the item in the first empty slot and re-sorts; a full bag stores nothing and returns 0,
   * otherwise 1.
   */
  private int addItem(int item)
  {
    boolean found = false;
    for (int n = 0; (n < 24) && (!found); n++) {
      if (items[n] == 0)
      {
        items[n] = item;found = true;
      }
    }
    sortItems();
    return found ? 1 : 0;
  }
  
  /**
   * Clears slot target and shifts every later slot left by one, keeping the empty slots at the
   * end: removing index 1 from [1, 2, 5, 0] gives [1, 5, 0, 0].
   */
  private void removeItem(int target)
  {
    int removed = 0;
    for (int i = 0; i < 24; i++) {
      if (removed == 0)
      {
        if (i == target)
        {
          items[i] = 0;removed++;
        }
      }
      else
      {
        items[(i - 1)] = items[i];
        items[i] = 0;
      }
    }
  }
  
  /**
   * Counts copies of an id; weapon availability and quest checks compare the result with 0.
   */
  private int countItem(int item)
  {
    int n = 0;
    for (int i = 0; i < 24; i++) {
      if (items[i] == item) {
        n++;
      }
    }
    return n;
  }
  
  /**
   * Picks a random type from a band of four that rises every 4 areas: base ((area - 1) / 4 - 1) *
   * 2, with results below 0 raised by 2, above 7 lowered by 2, and 6 or 7 lowered to 4 or 5 before
   * area 16. Example: area 9 has base 2 and gives types 2..5; area 1 gives 0 or 1. HP starts full.
   */
  private void pickEnemy(int slot)
  {
    enemyType[slot] = (((areaIndex - 1) / 4 - 1) * 2 + randomInt(4));
    
    if (enemyType[slot] < 0) {
      enemyType[slot] += 2;
    }
    if (enemyType[slot] > 7) {
      enemyType[slot] -= 2;
    }
    if ((enemyType[slot] > 5) && (areaIndex < 16)) {
      enemyType[slot] -= 2;
    }
    
    enemyHp[slot] = enemyStats[(enemyType[slot] * 5 + 0)];
  }
  
  /**
   * Places a fixed type in a slot with full HP; the boss fights use it.
   */
  private void setEnemy(int slot, int type)
  {
    enemyType[slot] = type;
    
    enemyHp[slot] = enemyStats[(enemyType[slot] * 5 + 0)];
  }
  
  // previous weapon whose memory the player owns
  private int prevWeapon(int weapon)
  {
    int other;
    // Weapon w is available when item w + 9, its memory, is owned; with none found below, the
    // weapon comes back unchanged.
    for (other = weapon - 1; (other >= 0) && (countItem(other + 9) == 0); other--) {}
    if (other >= 0) {
      weapon = other;
    }
    return weapon;
  }
  
  // next weapon whose memory the player owns
  private int nextWeapon(int weapon)
  {
    // Searches upward to weapon 8 with the same rule.
    int other;
    for (other = weapon + 1; (other < 9) && (countItem(other + 9) == 0); other++) {}
    if (other < 9) {
      weapon = other;
    }
    return weapon;
  }
  
  /**
   * Moves logic and drawing to the same screen and restarts its frame count.
   */
  private void setScreen(int screen)
  {
    stateTimer = 0;
    subState = screen;
    screenId = screen;
  }
  
  /**
   * Keeps the last digits characters after four leading zeros: 7 with 3 digits gives 007, and 1234
   * with 3 gives 234.
   */
  private static String padLeftZero(int value, int digits)
  {
    String s = new StringBuffer().append("0000").append(value).toString();
      
    return s.substring(s.length() - digits, s.length());
  }
  
  /**
   * Same with spaces, e.g. 57 with 4 digits gives two spaces then 57.
   */
  private static String padLeftSpace(int value, int digits)
  {
    String s = new StringBuffer().append("    ").append(value).toString();
      
    return s.substring(s.length() - digits, s.length());
  }
  
  /**
   * Packs the game after the 4-byte header: bytes 4..11 position and progress, 12..19 max HP, HP,
   * max AP and AP as big-endian 16-bit values, 20..22 the stats, 23..26 money and flags, 27..34
   * settings and placements, 35..58 items, and 59..1658 the 400 map ints.
   */
  private void saveState()
  {
    saveData[4] = ((byte)roomX);
    saveData[5] = ((byte)roomY);
    saveData[6] = ((byte)tileX);
    saveData[7] = ((byte)tileY);
    saveData[8] = ((byte)areaIndex);
    saveData[9] = ((byte)facing);
    saveData[10] = ((byte)moving);
    saveData[11] = ((byte)maxArea);
    // HP 300 is stored as 0x01 followed by 0x2C.
    saveData[12] = ((byte)(maxHp >> 8 & 0xFF));
    saveData[13] = ((byte)(maxHp & 0xFF));
    saveData[14] = ((byte)(hp >> 8 & 0xFF));
    saveData[15] = ((byte)(hp & 0xFF));
    saveData[16] = ((byte)(maxAp >> 8 & 0xFF));
    saveData[17] = ((byte)(maxAp & 0xFF));
    saveData[18] = ((byte)(ap >> 8 & 0xFF));
    saveData[19] = ((byte)(ap & 0xFF));
    saveData[20] = ((byte)str);
    saveData[21] = ((byte)def);
    saveData[22] = ((byte)agi);
    saveData[23] = ((byte)(money >> 8 & 0xFF));
    saveData[24] = ((byte)(money & 0xFF));
    saveData[25] = ((byte)(flags >> 8 & 0xFF));
    saveData[26] = ((byte)(flags & 0xFF));
    saveData[27] = ((byte)soundOn);
    saveData[28] = ((byte)textSpeed);
    saveData[29] = ((byte)bottomGateX);
    saveData[30] = ((byte)topGateX);
    saveData[31] = ((byte)hiddenItemX);
    saveData[32] = ((byte)hiddenItemY);
    saveData[33] = ((byte)kevinX);
    saveData[34] = ((byte)kevinY);
    for (int n = 0; n < 24; n++) {
      saveData[(35 + n)] = ((byte)items[n]);
    }
    for (int n = 0; n < 400; n++)
    {
      saveData[(59 + n * 4 + 0)] = ((byte)(tileMap[n] >> 24 & 0xFF));
      saveData[(59 + n * 4 + 1)] = ((byte)(tileMap[n] >> 16 & 0xFF));
      saveData[(59 + n * 4 + 2)] = ((byte)(tileMap[n] >> 8 & 0xFF));
      saveData[(59 + n * 4 + 3)] = ((byte)(tileMap[n] & 0xFF));
    }
  }
  
  /**
   * Reverses saveState. Single-byte fields are read as signed bytes; the 16-bit fields mask each
   * byte, so 0x01, 0xC8 rebuild 456 rather than 256 - 56.
   */
  private void loadState()
  {
    roomX = saveData[4];
    roomY = saveData[5];
    tileX = saveData[6];
    tileY = saveData[7];
    areaIndex = saveData[8];
    facing = saveData[9];
    moving = saveData[10];
    maxArea = saveData[11];
    maxHp = ((saveData[12] << 8 & 0xFF00) + (saveData[13] & 0xFF));
    hp = ((saveData[14] << 8 & 0xFF00) + (saveData[15] & 0xFF));
    maxAp = ((saveData[16] << 8 & 0xFF00) + (saveData[17] & 0xFF));
    ap = ((saveData[18] << 8 & 0xFF00) + (saveData[19] & 0xFF));
    str = saveData[20];
    def = saveData[21];
    agi = saveData[22];
    money = ((saveData[23] << 8 & 0xFF00) + (saveData[24] & 0xFF));
    flags = ((saveData[25] << 8 & 0xFF00) + (saveData[26] & 0xFF));
    soundOn = saveData[27];
    textSpeed = saveData[28];
    bottomGateX = saveData[29];
    topGateX = saveData[30];
    hiddenItemX = saveData[31];
    hiddenItemY = saveData[32];
    kevinX = saveData[33];
    kevinY = saveData[34];
    for (int n = 0; n < 24; n++) {
      items[n] = saveData[(35 + n)];
    }
    for (int n = 0; n < 400; n++)
    {
      tileMap[n] = ((saveData[(59 + n * 4 + 0)] << 24 & 0xFF000000) + (saveData[(59 + n * 4 + 1)] << 16 & 0xFF0000) + (saveData[(59 + n * 4 + 2)] << 8 & 0xFF00) + (saveData[(59 + n * 4 + 3)] & 0xFF));
    }
  }
  
  /**
   * Loads record 1 of the store named "data" into saveData; when the header bytes do not match
   * that name, the buffer gets a fresh header and is written back, so the title sees index 20 as
   * zero and offers no Continue.
   */
  private void loadRecord()
  {
    try {
      readRecordStore("data", saveData);
      if ((saveData[0] != (byte)"data".charAt(0)) || 
        (saveData[1] != (byte)"data".charAt(1)) || 
        (saveData[2] != (byte)"data".charAt(2)) || 
        (saveData[3] != (byte)"data".charAt(3)))
      {
        initSaveHeader();
        saveRecord();
      }
    }
    catch (Exception e)
    {
      // Any other failure only writes the header into the buffer.
      initSaveHeader();
    }
  }
  
  /**
   * Writes the whole buffer and reports false when the record store throws.
   */
  private boolean saveRecord()
  {
    try {
      writeRecordStore("data", saveData);
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }
  
  private void initSaveHeader()
  {
    saveData[0] = ((byte)"data".charAt(0));
    saveData[1] = ((byte)"data".charAt(1));
    saveData[2] = ((byte)"data".charAt(2));
    saveData[3] = ((byte)"data".charAt(3));
  }
  
  /**
   * Opens or creates the store and copies record 1 into bytes; a missing record or other
   * record-store error is caught after closing the store, leaving bytes as they were.
   */
  private static void readRecordStore(String name, byte[] bytes) throws RecordStoreException
  {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, true);
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();
      rs = null;
      for (int i = 0; i < data.length; i++)
        bytes[i] = data[i];
    }
    catch (RecordStoreException e) {
      if (rs != null) {
        rs.closeRecordStore();
      }
    }
  }
  
  /**
   * Adds the first record to an empty store and otherwise overwrites record 1, closing the store
   * on both paths and rethrowing failures to saveRecord.
   */
  private static void writeRecordStore(String name, byte[] bytes) throws RecordStoreException
  {
    RecordStore rs = null;
    try {
      if ((rs = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
        rs.addRecord(bytes, 0, bytes.length);
      else
        rs.setRecord(1, bytes, 0, bytes.length);
      rs.closeRecordStore();
      rs = null;
    }
    catch (RecordStoreException e) {
      if (rs != null) {
        rs.closeRecordStore();
      }
      throw e;
    }
  }
  
  /**
   * Both helpers pass straight to drawTileSprite with layout coordinates.
   */
  private void drawSpriteAt(Graphics g, int sprite, int x, int y)
  {
    drawSpriteDirect(g, sprite, x, y);
  }
  
  private void drawSpriteDirect(Graphics g, int sprite, int x, int y)
  {
    drawTileSprite(g, sprite, x, y);
  }
  
  // town map (area 0)
  private void loadTownMap()
  {
    int[] map = { 
      505290784, 538844672, 505290268, 488513024, 505290784, 538844672, 690561316, 556345600, 688063232, 738404608, 690561315, 556345600, 690561542, 573122816, 690888448, 207104, 
      690561542, 573122816, 688073731, 50529024, 50528257, 2884352, 50529027, 771959040, 688062464, 0, 1, 0, 0, 207104, 688063235, 50529024, 
      50528257, 197376, 50529027, 50538752, 690563369, 690563328, 688062465, 207104, 690563331, 690563328, 0, 0, 0, 0, 0, 0, 688194821, 86583552, 
      50528257, 207104, 688129027, 67381504, 84215045, 84224256, 50331648, 768, 67306286, 50529280, 84215045, 738394880, 50332419, 50332416, 50539050, 704840704, 
      84215045, 67108864, 11305, 738197504, 207402, 704840704, 84215045, 84148992, 50332462, 50332416, 50539050, 704840704, 84215045, 84224256, 50331648, 768, 
      67306243, 50529280, 688194821, 86583552, 688062465, 207104, 688129027, 67381504, 0, 0, 0, 0, 0, 0, 690563369, 690563328, 
      688062465, 207104, 690563331, 690563328, 690300164, 640025600, 623181825, 2500096, 69608963, 623192320, 690432004, 656933888, 656932865, 2566144, 
      69675011, 656943360, 688074243, 741212928, 50528257, 2884352, 50540035, 50538752, 688062464, 0, 0, 0, 0, 207104, 688063235, 50529024, 
      50529027, 50529024, 50529027, 50538752, 690563369, 690563328, 690563369, 690563328, 690563369, 690563328, 0, 0, 0, 0, 0, 0 };
    
    // Every int starts as a fixed filler; the 144 town ints then fill int columns 2..7 and rows
    // 8..31, i.e. rooms 1..3 both across and down, e.g. n = 6 goes to index 0 + 2 + 10 + 80 = 92.
    for (int i = 0; i < 400; i++) {
      tileMap[i] = 976894522;
    }
    for (int n = 0; n < 144; n++) {
      tileMap[(n % 6 + 2 + n / 6 * 10 + 80)] = map[n];
    }
  }
  
  // random maze of 5x5 rooms for areas 1-20
  private void generateMaze()
  {
    // map holds five 8x8 room templates of 16 ints each, one per stage 0..3 and one used for area
    // 20; areaTiles holds five tile types per stage, read as stage * 5 + k.
    int[] map = { 
      890306570, 1127680, 286326794, 1118464, 10, 0, 151587083, 151587072, 10, 0, 286326794, 1118464, 890306570, 1127680, 0, 0, 
      926355729, 288831232, 923865361, 286340864, 286331410, 303108352, 286331410, 303108352, 286340882, 890310912, 923865361, 286340864, 926355729, 288831232, 0, 0, 
      808456465, 288370688, 808456465, 288370688, 286331153, 286331136, 286331153, 286331136, 286331153, 286331136, 842141969, 288502272, 808456465, 288370688, 0, 0, 
      943208467, 943208448, 943274259, 960051200, 957289235, 319764736, 320017172, 320017152, 320017172, 320017152, 940512019, 319764480, 943208467, 943208448, 0, 0, 
      943208504, 943208448, 943274264, 960051200, 940513562, 453982208, 940510996, 252655616, 940510996, 252655616, 940510996, 252655616, 943208468, 943208448, 0, 0 };
    int[] areaTiles = {17, 53, 52, 54, 55, 17, 55, 0, 54, 0, 17, 48, 0, 54, 0, 19, 56, 0, 56, 0};
    
    // maze is an 11x11 grid in which odd coordinates are the 5x5 rooms and even ones the walls or
    // openings between them; 1 is wall and 0 open.
    int[] maze = new int[121];
    int stage = (areaIndex - 1) / 5;
    int stageTiles = stage * 5;
    // Area 20 fixes its top gate at column 2.
    if (areaIndex == 20) { topGateX = 2; }
    
    for (int i = 0; i < 121; i++) {
      int x = i % 11;int y = i / 11;
      maze[(x + y * 11)] = 0;
      if ((x == 0) || (x == 10) || (y == 0) || (y == 10)) {
        maze[(x + y * 11)] = 1;
      }
    }
    // Each inner pillar at even (x, y) extends a wall to one random neighbour that is still open:
    // down, left or right, and on the top row also up; area 20 forces the pillars at x 4 and 6 of
    // that row upward.
    for (int y = 2; y < 9; y += 2) {
      for (int x = 2; x < 9; x += 2) {
        maze[(x + y * 11)] = 1;
        int pos;
        
        do {
          if (y != 2) {
            pos = randomInt(3);
          }
          else {
            pos = randomInt(4);
            if ((areaIndex == 20) && ((x == 4) || (x == 6))) {
              pos = 3;
            }
          }
        } while (maze[(x + dirDx[pos] + (y + dirDy[pos]) * 11)] != 0);
        maze[(x + dirDx[pos] + (y + dirDy[pos]) * 11)] = 1;
      }
    }
    
    // Opens the wall above the top gate room and below the bottom gate room, e.g. topGateX 2 opens
    // cell 5 of row 0.
    maze[(1 + topGateX * 2 + 0)] = 0;
    maze[(1 + bottomGateX * 2 + 110)] = 0;
    
    // each room gets a bit per open side
    for (int x = 1; x < 11; x += 2) {
      for (int y = 1; y < 11; y += 2) {
        for (int k = 0; k < 4; k++) {
          // The bits follow the dirDx/dirDy order: 1 down, 2 left, 4 right, 8 up.
          if (maze[(x + dirDx[k] + (y + dirDy[k]) * 11)] == 0) {
            maze[(x + y * 11)] |= 1 << k;
          }
        }
      }
    }
    // Every room first gets the stage template; col % 2 and row % 8 repeat it in each 8x8 room
    // block.
    for (int col = 0; col < 10; col++) {
      for (int row = 0; row < 40; row++) {
        tileMap[(col + row * 10)] = map[(stage * 8 * 2 + col % 2 + row % 8 * 2)];
      }
    }
    for (int bx = 0; bx < 5; bx++) {
      for (int by = 0; by < 5; by++)
      {
        int type;
        
        // Closed sides get a full wall row or column of areaTiles[stage * 5 + 1] along the room's
        // edge.
        if (((type = maze[(bx * 2 + 1 + (by * 2 + 1) * 11)]) & 0x1) == 0){
          for (int i = 0; i < 7; i++) {
            setTile(bx * 7 + i, by * 7 + 6, areaTiles[(stageTiles + 1)]);
          }
        }
        if ((type & 0x2) == 0) {
          for (int i = 0; i < 7; i++)
            setTile(bx * 7 + 0, by * 7 + i, areaTiles[(stageTiles + 1)]);
        }
        if ((type & 0x4) == 0) {
          for (int i = 0; i < 7; i++)
            setTile(bx * 7 + 6, by * 7 + i, areaTiles[(stageTiles + 1)]);
        }
        if ((type & 0x8) == 0) {
          for (int i = 0; i < 7; i++)
            setTile(bx * 7 + i, by * 7 + 0, areaTiles[(stageTiles + 1)]);
        }
        // Stage 0 (areas 1..5) adds corridor walls, an inner ring of areaTiles[+0] on closed sides
        // with one tile just inside cleared, a centre tile chosen by the open sides, and random
        // scatter.
        if (stage == 0)
        {
          if (by > 0) {
            int above = maze[(bx * 2 + 1 + ((by - 1) * 2 + 1) * 11)];
            // When this room and the one above are both closed left and right, the side walls run
            // from the room above through this one.
            if (((type & 0x6) == 0) && ((above & 0x6) == 0)) {
              for (int n = -7; n < 7; n++)
              {
                setTile(bx * 7 + 0, by * 7 + n, areaTiles[(stageTiles + 4)]);
              }
              for (int n = -7; n < 7; n++)
              {
                setTile(bx * 7 + 6, by * 7 + n, areaTiles[(stageTiles + 4)]);
              }
            }
          }
          if ((type & 0x1) == 0)
          {
            for (int n = 1; n < 6; n++)
            {
              setTile(bx * 7 + n, by * 7 + 5, areaTiles[(stageTiles + 0)]);
            }
            setTile(bx * 7 + 3, by * 7 + 4, 0);
          }
          
          if ((type & 0x2) == 0)
          {
            for (int n = 1; n < 6; n++)
            {
              setTile(bx * 7 + 1, by * 7 + n, areaTiles[(stageTiles + 0)]);
            }
            setTile(bx * 7 + 2, by * 7 + 3, 0);
          }
          
          if ((type & 0x4) == 0)
          {
            for (int n = 1; n < 6; n++)
            {
              setTile(bx * 7 + 5, by * 7 + n, areaTiles[(stageTiles + 0)]);
            }
            setTile(bx * 7 + 4, by * 7 + 3, 0);
          }
          
          if ((type & 0x8) == 0)
          {
            for (int n = 1; n < 6; n++)
            {
              setTile(bx * 7 + n, by * 7 + 1, areaTiles[(stageTiles + 0)]);
            }
            setTile(bx * 7 + 3, by * 7 + 2, 0);
          }
          // Centre tile: 9 when left and right are both open, 10 when up and down are both open,
          // 11 otherwise.
          if ((type & 0x6) == 6) {
            setTile(bx * 7 + 3, by * 7 + 3, 9);
          } else if ((type & 0x9) == 9) {
            setTile(bx * 7 + 3, by * 7 + 3, 10);
          } else {
            setTile(bx * 7 + 3, by * 7 + 3, 11);
          }
          
          // 0..3 scatter tiles and 0..4 tiles of type 11 or 12 go on random empty tiles; the loops
          // retry until enough empty tiles are found.
          int count = randomInt(4);
          while (count > 0) {
            int px = bx * 7 + randomInt(5) + 1;
            int py = by * 7 + randomInt(5) + 1;
            if (getTile(px, py) == 0) {
              setTile(px, py, areaTiles[(stageTiles + 2)]);
              count--;
            }
          }
          
          int decorations = randomInt(5);
          while (decorations > 0) {
            int px = bx * 7 + randomInt(7);
            int py = by * 7 + randomInt(7);
            if (getTile(px, py) == 0) {
              setTile(px, py, 11 + randomInt(2));
              decorations--;
            }
          }
          
          // One room in ten gets a slanted 3x3 patch of damage tile 13 starting at (3, 2) or (3,
          // 3), each row one tile further left; a roll of exactly 1 gives a 2x2 patch instead.
          int pond;
          if ((pond = randomInt(10)) == 0) {
            pond = 3 + (2 + randomInt(2)) * 7;
            int yy = 0;
            while (yy < 3) {
              for (int xx = 0; xx < 3; xx++) {
                setTile(bx * 7 + xx + pond % 7, by * 7 + yy + pond / 7, 13);
              }
              yy++;
              pond--;
            }
          }
          if (pond == 1) {
            int spot = 3 + (2 + randomInt(3)) * 7;
            int yy = 0;
            while (yy < 2) {
              for (int xx = 0; xx < 2; xx++) {
                setTile(bx * 7 + xx + spot % 7, by * 7 + yy + spot / 7, 13);
              }
              yy++;
              spot--;
            }
          }
        }
        // Stage 2 (areas 11..15) lines closed sides with tile 50 along the bottom and wall tiles
        // on the other three.
        if (stage == 2)
        {
          if ((type & 0x1) == 0) {
            for (int n = 1; n < 6; n++)
              setTile(bx * 7 + n, by * 7 + 5, 50);
          }
          if ((type & 0x2) == 0) {
            for (int n = 1; n < 6; n++)
              setTile(bx * 7 + 1, by * 7 + n, areaTiles[(stageTiles + 1)]);
          }
          if ((type & 0x4) == 0) {
            for (int n = 1; n < 6; n++)
              setTile(bx * 7 + 5, by * 7 + n, areaTiles[(stageTiles + 1)]);
          }
          if ((type & 0x8) == 0) {
            for (int n = 1; n < 6; n++)
              setTile(bx * 7 + n, by * 7 + 1, areaTiles[(stageTiles + 1)]);
          }
        }
        // Stage 3 puts tile 57 under a closed top side.
        if ((stage == 3) && 
          ((type & 0x8) == 0)) {
          setTile(bx * 7 + 3, by * 7 + 1, 57);
        }
      }
    }
    
    // Three boxes (tile 59) go on random room centres and may land on the same one.
    for (int n = 0; n < 3; n++) {
      setTile(randomInt(5) * 7 + 3, randomInt(5) * 7 + 3, 59);
    }
    // Row 0 of the area is refilled with areaTiles[+3] before the gates are placed.
    for (int n = 0; n < 35; n++) {
      setTile(n, 0, areaTiles[(stageTiles + 3)]);
    }
    
    // Areas 5, 10, 15 and 20 get a closed gate (28) until the matching boss flag is set; all
    // others get an open gate (7).
    if ((areaIndex % 5 == 0) && (getFlag(1 + areaIndex / 5 - 1) == 0)) {
      setTile(topGateX * 7 + 3, 0, 28);
    } else
      setTile(topGateX * 7 + 3, 0, 7);
    // The lower gate is tile 8 on the bottom row; the Linear Car tile 31 goes to its right.
    setTile(bottomGateX * 7 + 3, 34, 8);
    
    int n;
    // If this area lists an item not yet owned, its box goes at the centre of one of the inner
    // rooms 1..3; event 0 gives that item only there.
    for (n = 0; (n < 5) && ((hiddenItems[n] & 0xFF) != areaIndex); n++) {}
    if ((n < 5) && (countItem(hiddenItems[n] >> 8 & 0xFF) == 0))
    {
      hiddenItemX = (randomInt(3) + 1) * 7 + 3;
      hiddenItemY = (randomInt(3) + 1) * 7 + 3;
      setTile(hiddenItemX, hiddenItemY, 59);
    }
    
    // Area 15 places tile 61 the same way.
    if (areaIndex == 15)
    {
      kevinX = (randomInt(3) + 1) * 7 + 3;
      kevinY = (randomInt(3) + 1) * 7 + 3;
      setTile(kevinX, kevinY, 61);
    }
    
    setTile(bottomGateX * 7 + 4, 34, 31);
    
    // Area 20 replaces the top room of column 2 (int columns 4 and 5, rows 0..7) with the fifth
    // template, which also replaces the gate tile set above.
    if (areaIndex == 20) {
      for (int col = 4; col < 6; col++) {
        for (int yy = 0; yy < 8; yy++) {
          tileMap[(col + yy * 10)] = map[(64 + col % 2 + yy % 8 * 2)];
        }
      }
    }
  }
  
  // check tile map
  private int getTile(int x, int y)
  {
    // Returns 58 outside 0..34 on either axis. Inside, x + x / 7 selects the byte column and y + y
    // / 7 the row, skipping each room's spare column and row; e.g. (10, 10) reads int 2 + 11 * 10
    // = 112, lowest byte.
    int type = 0;
  
    if (y <= -1) {
      type = 58;
    }
    if (y >= 35) {
      type = 58;
    }
    if (x <= -1) {
      type = 58;
    }
    if (x >= 35) {
      type = 58;
    }
    if (type == 0) {
      int col = (x + x / 7) / 4;
      int row = y + y / 7;
      int pos = (x + x / 7) % 4;
      int num = tileMap[(col + row * 10)];
      if (pos == 0) num >>= 24;
      if (pos == 1) num >>= 16;
      if (pos == 2) num >>= 8;
      type = num & 0xFF;
    }
  
    // animated tiles
    if ((type == 13) || (type == 15) || (type == 42) || (type == 44) || (type == 46) || (type == 48) || (type == 50)) {
      // Adds 1 on alternate 4-frame spans, so checks must accept both values, as the damage test
      // does with 13 and 14.
      type += stateTimer / 4 % 2;
    }
    return type;
  }
  
  // setup tile map
  private void setTile(int x, int y, int type)
  {
    // Same addressing as getTile with no range check, so x and y must lie in 0..34; only the
    // target byte of the int is replaced.
    int col = (x + x / 7) / 4;
    int row = y + y / 7;
    int pos = (x + x / 7) % 4;
    int num = tileMap[(col + row * 10)];
    if (pos == 0) num = (num & 0xFFFFFF) + ((type << 24) & 0xFF000000);
    if (pos == 1) num = (num & 0xFF00FFFF) + ((type << 16) & 0xFF0000);
    if (pos == 2) num = (num & 0xFFFF00FF) + ((type << 8) & 0xFF00);
    if (pos == 3) num = (num & 0xFFFFFF00) + (type & 0xFF);
    tileMap[(col + row * 10)] = num;
  }
  
  // orders the turns by random speed; the player goes first when escaping or using an item
  private void assignBattleOrder(int playerFirst){
    // Enemy speed is 1..agi + enemy speed, the player's is agi + 1, or 65535 to act first, and
    // empty slots get 0. Turns go from fastest to slowest, earlier slots winning ties, with 4
    // filling unused turns. Example: agi 15 against a type-0 enemy (speed 15): the enemy rolls
    // 1..30 and acts first on 16 or more.
    int[] speed = new int[4];
    
    for (int n = 0; n < 3; n++) {
      if (enemyType[n] < 0) {
        speed[n] = 0;
      } else {
        speed[n] = (randomInt(agi + enemyStats[(enemyType[n] * 5 + 3)]) + 1);
      }
    }
    
    speed[3] = (agi + 1);
    if (playerFirst > 0) {
      speed[3] = 65535;
    }
    for (int turn = 0; turn < 4; turn++)
    {
      int fastest = 4;
      
      for (int n = 0; n < 4; n++) {
        if ((speed[n] > 0) && 
          ((fastest > 3) || (speed[fastest] < speed[n]))) {
          fastest = n;
        }
      }
      turnOrder[turn] = fastest;
      
      if (fastest < 4) {
        speed[fastest] = 0;
      }
    }
  }

  // pause stop all music
  protected final void hideNotify()
  {
    // soundOn is turned off while hidden and resumeSound remembers that it was on.
    if (soundOn == 1)
    {
      resumeSound = true;
      soundOn = 0;
      stopAndCloseMusic();
      return;
    }
    resumeSound = false;
  }
  
  /**
   * Restores sound if it was on when hidden and asks for a full redraw.
   */
  protected final void showNotify()
  {
    if (resumeSound)
    {
      soundOn = 1;
      updateMusicLoop();
    }
    repaintFlag = 2;
  }
}
