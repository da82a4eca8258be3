/*
 * Drives the real game headlessly: the MIDlet starts once, its loop is stopped, and each test
 * feeds keys straight to the key handlers and calls tick itself. Asserted positions are world
 * pixels, so tiles follow from dividing by 24. Static state carries between tests, so every test
 * first releases all keys and reloads level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as the MIDlet starts it in MicroEmulator's headless phone: keys go through the
 * GameScreen's own key handling and the test steps the ticks in place of the 80 ms loop.
 */
public class GameTest
{
	private static GameScreen game;
	private static int startLevel, startX, startY, startState;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
		// Polls for the displayed screen every 50 ms, for up to five seconds.
		for(int i = 0; i < 100 && game == null; i++)
		{
			Thread.sleep(50);
			game = (GameScreen)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		// With the loop stopped only the test ticks; the start values are saved before any test
		// reloads the level.
		game.stop();
		startLevel = GameScreen.level;
		startX = game.hero.posX;
		startY = game.hero.posY;
		startState = game.hero.state;
	}

	/** Every test starts from level 1 with no key down. */
	@Before
	public void loadLevelOne()
	{
		// Releasing the game-action keys also clears the bits shared by 2, 4, 5, 6 and 8; 1 and 3
		// have their own. The next tick clears the released bits.
		int[] keys = {key(Canvas.UP), key(Canvas.DOWN), key(Canvas.LEFT), key(Canvas.RIGHT), key(Canvas.FIRE), Canvas.KEY_NUM1, Canvas.KEY_NUM3};
		for(int i = 0; i < keys.length; i++) game.keyReleased(keys[i]);
		game.loadLevel(1);
	}

	private static int key(int gameAction)
	{
		return game.getKeyCode(gameAction);
	}

	private static void tap(int keyCode)
	{
		// Press and release before a tick: the held bit is gone, but the pressed bit is seen by
		// the next tick only.
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
	}

	private static void run(int ticks)
	{
		for(int i = 0; i < ticks; i++) game.tick();
	}

	private static void runUntil(BooleanSupplier done, int most)
	{
		for(int i = 0; i < most; i++)
		{
			game.tick();
			if(done.getAsBoolean()) return;
		}
		fail("not reached in " + most + " ticks");
	}

	private static Hero hero()
	{
		return game.hero;
	}

	/** S is at column 2, row 6 of level 1: the hero's box stands on row 7. */
	@Test
	public void midletShowsLevelOneWithHeroStandingAtS()
	{
		assertEquals(1, startLevel);
		// 48 and 120 are column 2 and row 5 in pixels, one row above S.
		assertEquals(48, startX);
		assertEquals(120, startY);
		assertEquals(0, startState);
	}

	@Test
	public void walksRightAndLeftWithinTheMap()
	{
		game.keyPressed(key(Canvas.RIGHT));
		// Three ticks with RIGHT held move the hero 30 px from 48.
		run(3);
		assertEquals(78, hero().posX);
		game.keyReleased(key(Canvas.RIGHT));
		run(1);
		assertEquals(0, hero().state);
		game.keyPressed(Canvas.KEY_NUM4);
		// Ten ticks left run past column 0, and tick clamps posX to 0.
		run(10);
		game.keyReleased(Canvas.KEY_NUM4);
		run(1);
		assertEquals(0, hero().posX);
		assertEquals(-1, hero().facing);
		assertEquals(120, hero().posY);
	}

	@Test
	public void jumpsAndLands()
	{
		// KEY_NUM2 maps to the UP bit: five ticks rise 60 px, and the landing is 72 px ahead, on
		// row 7 again.
		tap(Canvas.KEY_NUM2);
		run(5);
		assertEquals(60, hero().posY);
		runUntil(() -> hero().state == 0, 20);
		assertEquals(120, hero().posY);
		assertEquals(120, hero().posX);
	}

	@Test
	public void longJumpsRightAndLeft()
	{
		// The long jump goes 108 px right, then back to 48.
		tap(Canvas.KEY_NUM3);
		runUntil(() -> hero().state == 0, 30);
		assertEquals(156, hero().posX);
		assertEquals(120, hero().posY);
		tap(Canvas.KEY_NUM1);
		runUntil(() -> hero().state == 0, 30);
		assertEquals(48, hero().posX);
		assertEquals(-1, hero().facing);
	}

	@Test
	public void crouchWalksThenStandsAgain()
	{
		tap(key(Canvas.DOWN));
		run(1);
		assertEquals(12, hero().state);
		runUntil(() -> hero().state == 0, 12);
		assertEquals(108, hero().posX);
	}

	@Test
	public void roarsThenStands()
	{
		tap(key(Canvas.FIRE));
		run(1);
		assertEquals(10, hero().state);
		run(4);
		assertEquals(0, hero().state);
		assertEquals(48, hero().posX);
	}

	@Test
	public void walksOffLedgeFallsAndLands()
	{
		game.keyPressed(key(Canvas.RIGHT));
		runUntil(() -> hero().state == 6, 40);
		assertEquals(298, hero().posX);
		runUntil(() -> hero().state == 1, 10);
		game.keyReleased(key(Canvas.RIGHT));
		// posY 144 puts the feet at 192, the top of row 8, one row below the start.
		assertEquals(144, hero().posY);
	}

	/** The block at columns 6 and 7 of row 3 is a ledge: a jump from S with RIGHT held reaches its corner. */
	private static void hangFromLedge()
	{
		tap(key(Canvas.UP));
		game.keyPressed(key(Canvas.RIGHT));
		runUntil(() -> hero().state == 3, 12);
		game.keyReleased(key(Canvas.RIGHT));
		run(1);
		// The corner is x 144, the left edge of column 6, so the hero hangs at grabX 144 - 24 =
		// 120 and grabY 3 * 24 = 72.
		assertEquals(120, hero().posX);
		assertEquals(72, hero().posY);
	}

	@Test
	public void grabsLedgeHangsAndClimbsUp()
	{
		hangFromLedge();
		run(5);
		assertEquals(3, hero().state);
		assertEquals(18, hero().spriteIndex);
		tap(key(Canvas.UP));
		runUntil(() -> hero().state == 0, 10);
		// After climbing, the feet at 24 + 48 = 72 rest on the top of row 3.
		assertEquals(144, hero().posX);
		assertEquals(24, hero().posY);
		run(5);
		assertEquals(0, hero().state);
		assertEquals(24, hero().posY);
	}

	@Test
	public void dropsFromHang()
	{
		hangFromLedge();
		tap(key(Canvas.DOWN));
		runUntil(() -> hero().state == 0, 12);
		assertEquals(120, hero().posY);
	}

	@Test
	public void jumpsAwayFromHang()
	{
		hangFromLedge();
		tap(key(Canvas.LEFT));
		run(1);
		assertEquals(2, hero().state);
		runUntil(() -> hero().state == 0, 20);
		assertEquals(-1, hero().facing);
		assertTrue(hero().posX < 120);
		assertEquals(120, hero().posY);
	}

	/** Holds RIGHT until the hero is at x or further, then lets it go. */
	private static void walkRightTo(int x, int most)
	{
		game.keyPressed(key(Canvas.RIGHT));
		runUntil(() -> hero().posX >= x, most);
		game.keyReleased(key(Canvas.RIGHT));
	}

	/** Walks right to x, then jumps onto the pole ahead. */
	private static void jumpOntoPole(int x)
	{
		walkRightTo(x, 60);
		run(1);
		tap(key(Canvas.UP));
		runUntil(() -> hero().state == 8, 6);
	}

	/** The pole is at column 17, row 4: a jump from x 370 on the lower ground reaches it. */
	@Test
	public void hangsRollingOnPoleThenRollJumpsOff()
	{
		jumpOntoPole(370);
		// tick snaps the hero to the pole's column: 17 * 24 = 408.
		assertEquals(408, hero().posX);
		int y = hero().posY;
		run(8);
		assertEquals(8, hero().state);
		assertEquals(y, hero().posY);
		tap(key(Canvas.RIGHT));
		run(1);
		assertEquals(9, hero().state);
		runUntil(() -> hero().state == 0, 20);
		assertEquals(448, hero().posX);
		assertEquals(144, hero().posY);
	}

	/** Level 2's pole is at column 20, row 4, with a block right beside it: a roll jump from the pole lands on the block. */
	@Test
	public void rollJumpLandsOnBlockBesidePole()
	{
		game.loadLevel(2);
		jumpOntoPole(440);
		tap(key(Canvas.RIGHT));
		runUntil(() -> hero().state == 0, 20);
		// Feet at 48 + 48 = 96 are on the top of row 4, the block's top.
		assertEquals(520, hero().posX);
		assertEquals(48, hero().posY);
	}

	/** The gun at column 27 fires left every 30 ticks while on screen. */
	private static void standBeforeGun()
	{
		walkRightTo(560, 60);
	}

	@Test
	public void gunBulletHitsStandingHeroOnce()
	{
		standBeforeGun();
		int before = game.health;
		runUntil(() -> game.health != before, 60);
		// One bullet costs 12; twenty more ticks show it is not applied twice and knockedBack
		// ends.
		assertEquals(before - 12, game.health);
		assertTrue(hero().knockedBack);
		run(20);
		assertEquals(before - 12, game.health);
		assertTrue(!hero().knockedBack);
	}

	/** The bridge is columns 28 to 32 of row 8, over the ground of row 9. */
	@Test
	public void bridgeCollapsesOutwardUnderHero()
	{
		walkRightTo(600, 80);
		run(1);
		tap(Canvas.KEY_NUM3);
		int[] collapsedAt = new int[5];
		for(int t = 1; t <= 40; t++)
		{
			game.tick();
			for(int c = 0; c < 5; c++)
			{
				// A collapsed bridge tile reads as '@'; collapsedAt keeps the first tick each
				// column showed it.
				if(collapsedAt[c] == 0 && game.tileMap[8][28 + c] == '@') collapsedAt[c] = t;
			}
		}
		// the long jump lands on columns 29 and 30; from them the collapse spreads to 28 and 31, then 32
		assertTrue(collapsedAt[1] > 0);
		assertEquals(collapsedAt[1], collapsedAt[2]);
		assertTrue(collapsedAt[0] > collapsedAt[1]);
		assertEquals(collapsedAt[0], collapsedAt[3]);
		assertTrue(collapsedAt[4] > collapsedAt[3]);
		// posY 168 puts the feet at 216, the top of row 9.
		assertEquals(168, hero().posY);
		assertEquals(0, hero().state);
	}

	/** Level 4's platform swings in the pit right of S; walking off the edge lands on it. */
	@Test
	public void horizontalPlatformCarriesHeroSideways()
	{
		game.loadLevel(4);
		game.keyPressed(key(Canvas.RIGHT));
		// Feet at 147 + 48 = 195, off any tile edge, mark the hero as on the platform.
		runUntil(() -> hero().posY == 147, 20);
		game.keyReleased(key(Canvas.RIGHT));
		runUntil(() -> hero().state == 0, 10);
		int x = hero().posX;
		run(10);
		// 20 px in 10 ticks matches the 2 given to each h element at load.
		assertEquals(x + 20, hero().posX);
		assertEquals(147, hero().posY);
	}

	/** Level 3's platform hangs at row 4; a jump from S falls onto it. */
	@Test
	public void verticalPlatformCarriesHeroUpAndDown()
	{
		game.loadLevel(3);
		tap(key(Canvas.UP));
		runUntil(() -> hero().state == 0, 20);
		int top = hero().posY, bottom = top;
		for(int i = 0; i < 40; i++)
		{
			game.tick();
			top = Math.min(top, hero().posY);
			bottom = Math.max(bottom, hero().posY);
		}
		// The hero rides 32 px between posY 35 and 67 while staying in state 0.
		assertEquals(35, top);
		assertEquals(67, bottom);
		assertEquals(0, hero().state);
	}

	@Test
	public void healthOutKillsHeroAndRestartsLevel()
	{
		standBeforeGun();
		runUntil(() -> game.health <= 0, 400);
		assertTrue(hero().dying);
		assertEquals(6, hero().state);
		boolean rings = false;
		// tick adds the type 1 element once health reaches 0.
		for(int i = 0; i < game.elements.size(); i++) rings |= ((Element)game.elements.elementAt(i)).type == 1;
		assertTrue(rings);
		runUntil(() -> game.gameState == 9, 20);
		assertEquals(5, hero().state);
		// Only loadLevel sets health to 100, so this marks the reload.
		runUntil(() -> game.health == 100, 49);
		assertEquals(1, GameScreen.level);
		assertEquals(0, game.gameState);
		assertEquals(48, hero().posX);
		assertEquals(120, hero().posY);
	}

	@Test
	public void exitLeadsToNextLevelAndLevelFourToLevelOne()
	{
		game.keyPressed(key(Canvas.RIGHT));
		runUntil(() -> game.gameState == 18, 200);
		// input is ignored: the hero walks on after RIGHT is let go
		game.keyReleased(key(Canvas.RIGHT));
		int x = hero().posX;
		// The exit sets transitionLength 24 with the timer at 0; 23 ticks keep level 1 and the
		// 24th loads 1 % 4 + 1 = 2.
		run(23);
		assertTrue(hero().posX > x);
		assertEquals(1, GameScreen.level);
		run(1);
		assertEquals(2, GameScreen.level);
		// From level 4 the exit leads to 4 % 4 + 1 = 1, with the hero back at S.
		game.loadLevel(4);
		game.keyPressed(key(Canvas.LEFT));
		runUntil(() -> GameScreen.level == 1, 60);
		game.keyReleased(key(Canvas.LEFT));
		assertEquals(48, hero().posX);
	}
}
