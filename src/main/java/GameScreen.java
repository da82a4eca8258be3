/*
 * Runs a tile platformer on a canvas. loadLevel parses a text level into tileMap and places the
 * hero and the h and v elements, then a thread calls tick every 80 ms. Each tick finds the ground
 * and ledge under the hero, draws everything into an off-screen buffer that paint copies, lets the
 * hero update, clamps it to the map, and applies poles, death and the exit. Keys set bits in
 * static masks under the screen's lock, and the Vector of elements is filled by loading, guns,
 * bridges and death and pruned while drawing.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game: the level's tiles, the keys, the camera and the live elements, stepped once a tick.
 * Tiles are 24 by 24 px; the hero's box is posX, posY, width by height.
 */
public final class GameScreen extends Canvas implements Runnable {

	public static Image bulletImage, ringImage, objectsImage;
	public static int level;
	public static int screenWidth, screenHeight;
	/** the hero stands on a tile or a platform this tick */
	public static boolean grounded;
	/** a ledge corner is at the hero's front hands; grabX, grabY is where the hero hangs from it */
	public static boolean canGrab;
	/**
	 * Held bits last until release; pressed and released bits are cleared at the end of every
	 * tick, so each press is seen by one tick only, and the synchronized handlers never change
	 * them in the middle of a tick.
	 */
	private static int keysHeld, keysPressed, keysReleased;
	/**
	 * World position of the screen's top-left corner, set in render so the hero appears at viewX,
	 * viewY; isVisible reads it.
	 */
	private static int cameraX, cameraY;
	private static Random random = new Random();

	public Hero hero;
	/** [row][col], one character a tile */
	public byte[][] tileMap;
	public Vector elements = new Vector();
	/** Four shorts a frame: x, y, w, h in objectsImage. 3 to 7 bridge pieces, 8 vertical and 9 horizontal platform. */
	public short[] objectFrames =
	{
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 24, 24,
		24, 0, 24, 24,
		48, 0, 24, 24,
		72, 0, 24, 24,
		96, 0, 24, 24,
		0, 24, 24, 10,
		0, 40, 48, 12
	};
	public int objectFrame;
	/** Six shorts a frame: x, y, w, h in ringImage, then two unused. */
	public short[] ringFrames =
	{
		0, 0, 8, 8, 0, 0,
		8, 0, 16, 16, 0, 0,
		24, 0, 24, 24, 0, 0,
		48, 0, 32, 32, 0, 0,
		80, 0, 40, 40, 0, 0,
		120, 0, 48, 48, 0, 0
	};
	public int grabX, grabY;
	/** where on screen the hero is kept */
	public int viewX, viewY;
	/** 9 death transition, 18 level-end transition, any other value plays */
	public int gameState;
	public int transitionTimer, transitionLength;
	public int health;
	private int ticks;
	private Image buffer;
	private Thread thread;
	private boolean running;

	public GameScreen()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		try
		{
			bulletImage = Image.createImage("/bullet.png");
			ringImage = Image.createImage("/rings.png");
			objectsImage = Image.createImage("/objects.png");
		}
		catch(Exception e)
		{
			System.out.println("err in GameScreen images>>" + e);
		}
		Hero.loadImages();
		loadLevel(1);
	}

	/** Reads /levelN.txt into tileMap, puts the hero at S and the platforms at h and v. */
	public void loadLevel(int n)
	{
		level = n;
		health = 100;
		gameState = 0;
		transitionTimer = 0;
		viewX = screenWidth >> 1;
		viewY = screenHeight >> 1;
		elements.removeAllElements();
		try
		{
			InputStream in = getClass().getResourceAsStream("/level" + n + ".txt");
			Vector rows = new Vector();
			ByteArrayOutputStream row = new ByteArrayOutputStream();
			int b;
			do
			{
				b = in.read();
				if(b == '\n' || b == -1)
				{
					// Blank lines, including a trailing newline, add no row; rows may differ in
					// length, which tileAt tolerates.
					if(row.size() > 0) rows.addElement(row.toByteArray());
					row.reset();
				}
				else if(b != '\r') row.write(b);
			}
			while(b != -1);
			in.close();
			tileMap = new byte[rows.size()][];
			rows.copyInto(tileMap);
			for(int r = 0; r < tileMap.length; r++)
			{
				for(int c = 0; c < tileMap[r].length; c++)
				{
					switch(tileMap[r][c])
					{
						case 'S':
							// The hero is 48 tall and placed one row above S, so its feet rest on
							// the row below: S at column 2, row 6 gives 48, 120.
							hero = new Hero(c * 24, (r - 1) * 24, 24, 48, 1, this);
						break;
						case 'h':
							// h and v build the same 48 by 24 element, differing only in the
							// values 2, 0 or 0, 2 and in type 2 or 3.
							addElement(new Element(c * 24, r * 24, 48, 24, 2, 0, false, 2, c, r, this));
						break;
						case 'v':
							addElement(new Element(c * 24, r * 24, 48, 24, 0, 2, false, 3, c, r, this));
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			// A missing resource throws before tileMap is assigned, so the previous map and hero
			// stay.
			System.out.println("err in loadLevel>>" + e);
		}
	}

	public void start()
	{
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stop()
	{
		running = false;
		try
		{
			thread.join();
		}
		catch(InterruptedException e)
		{
			System.out.println("err in stop>>" + e);
		}
	}

	public void run()
	{
		while(running)
		{
			tick();
			try
			{
				Thread.sleep(80);
			}
			catch(InterruptedException e)
			{
				System.out.println("err in run>>" + e);
			}
		}
	}

	/** One step of the game: ground and ledge, paint, the hero, then the level's rules. */
	public synchronized void tick()
	{
		// Ground and ledge are found before hero.update, so the hero acts on this tick's contact;
		// render also comes first, so the frame shows the previous update.
		findGround();
		findLedge();
		render(buffer.getGraphics());
		repaint();
		if(gameState != 9)
		{
			hero.update();
		}
		// Clamps the hero to the map using the length of row 0.
		int max = tileMap[0].length * 24 - hero.width;
		if(hero.posX < 0) hero.posX = 0;
		if(hero.posX > max) hero.posX = max;
		int pole = touchedColumn('|');
		// Touching a pole column in state 2 or 6 snaps the hero to state 8 at the pole's left
		// edge.
		if(pole >= 0 && (hero.state == 2 || hero.state == 6))
		{
			hero.state = 8;
			hero.frame = 0;
			hero.posX = pole * 24;
		}
		// dying makes this run once per life; the type 1 element starts at the hero's right edge,
		// half way down.
		if(health <= 0 && !hero.dying)
		{
			hero.dying = true;
			hero.state = 6;
			addElement(new Element(hero.posX + hero.width, hero.posY + (hero.height >> 1), hero.width, hero.height, 0, 0, false, 1, 0, 0, this));
		}
		if(gameState == 9 || gameState == 18)
		{
			// The reload comes on the transitionLength-th tick after the state is set: with 24, 23
			// ticks stay and the 24th loads. level % 4 + 1 cycles 1, 2, 3, 4 and back to 1; state
			// 9 reloads the same level.
			if(++transitionTimer >= transitionLength)
			{
				loadLevel(gameState == 9 ? level : level % 4 + 1);
			}
		}
		else if(touchedColumn('E') >= 0)
		{
			gameState = 18;
			transitionTimer = 0;
			transitionLength = 24;
		}
		keysPressed = 0;
		keysReleased = 0;
	}

	/** Grounded when a solid tile is under the hero's feet, which are then set on its top. A bridge tile starts to collapse. */
	private void findGround()
	{
		grounded = false;
		// The row just below the feet: posY 120 and height 48 give row 7, tested in every column
		// the box spans.
		int row = (hero.posY + hero.height) / 24;
		for(int c = hero.posX / 24; c <= (hero.posX + hero.width - 1) / 24; c++)
		{
			byte tile = tileAt(row, c);
			if(isSolid(tile))
			{
				grounded = true;
				hero.posY = row * 24 - hero.height;
				// isCollapsing keeps a bridge tile from getting a second type 4 element while one
				// is in the list.
				if(tile == '~' && !isCollapsing(c, row))
				{
					addElement(new Element(c * 24, row * 24, 24, 24, 0, 6, false, 4, c, row, this));
				}
			}
		}
	}

	/** A ledge corner is the nearest tile edge to the hero's front hands, on a solid tile with an empty one above, less than one fall step above the hands. */
	private void findLedge()
	{
		// Adding 12 rounds the front edge to the nearest tile edge: facing 1, posX 100, width 24
		// gives 136 / 24 * 24 = 120, column 5, grabX 96; facing the other way from 100 gives 96,
		// column 3, grabX 96.
		int cornerX = ((hero.facing == 1 ? hero.posX + hero.width : hero.posX) + 12) / 24 * 24;
		int col = hero.facing == 1 ? cornerX / 24 : cornerX / 24 - 1;
		int row = hero.posY / 24;
		// posY % 24 < 12 allows the grab only with the hands in the upper half of a row.
		canGrab = hero.posY >= 0 && hero.posY % 24 < 12 && isSolid(tileAt(row, col)) && !isSolid(tileAt(row - 1, col));
		grabX = hero.facing == 1 ? cornerX - hero.width : cornerX;
		grabY = row * 24;
	}

	private boolean isCollapsing(int col, int row)
	{
		for(int i = 0; i < elements.size(); i++)
		{
			Element e = (Element)elements.elementAt(i);
			if(e.type == 4 && e.col == col && e.row == row) return true;
		}
		return false;
	}

	/** The column of a tile of that character that the hero's box touches, or -1. */
	private int touchedColumn(char tile)
	{
		for(int r = hero.posY / 24; r <= (hero.posY + hero.height - 1) / 24; r++)
		{
			for(int c = hero.posX / 24; c <= (hero.posX + hero.width - 1) / 24; c++)
			{
				// Rows are scanned top down and columns left to right; the first match wins.
				if(tileAt(r, c) == tile) return c;
			}
		}
		return -1;
	}

	private byte tileAt(int row, int col)
	{
		// Outside the map reads as '.', which isSolid rejects and no check matches.
		if(row < 0 || row >= tileMap.length || col < 0 || col >= tileMap[row].length) return '.';
		return tileMap[row][col];
	}

	private static boolean isSolid(byte tile)
	{
		return tile == '#' || tile == '~';
	}

	/** Background, tiles, elements and hero, with the camera on the hero. Guns on screen fire every 30 ticks. */
	private void render(Graphics g)
	{
		cameraX = hero.posX - viewX;
		cameraY = hero.posY - viewY;
		g.setColor(0x80C0F0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.translate(-cameraX, -cameraY);
		// ticks counts renders, one per tick; guns fire on every 30th, and only visible ones,
		// since off-screen tiles are skipped.
		boolean fire = ++ticks % 30 == 0;
		for(int r = 0; r < tileMap.length; r++)
		{
			for(int c = 0; c < tileMap[r].length; c++)
			{
				if(!isVisible(c * 24, r * 24, 24, 24)) continue;
				switch(tileMap[r][c])
				{
					case '#':
						g.setColor(0x806040);
					break;
					case '~':
						g.setColor(0xC09050);
					break;
					case '|':
						g.setColor(0x909090);
					break;
					case 'E':
						g.setColor(0x30C030);
					break;
					case '<':
					case '>':
						g.setColor(0x404040);
						if(fire)
						{
							int velX = tileMap[r][c] == '<' ? -5 : 5;
							// The 5 by 5 element starts just outside the gun on its firing side,
							// 10 px below the tile top.
							addElement(new Element(velX < 0 ? c * 24 - 5 : c * 24 + 24, r * 24 + 10, 5, 5, velX, 0, false, 0, c, r, this));
						}
					break;
					default:
					continue;
				}
				g.fillRect(c * 24, r * 24, 24, 24);
			}
		}
		for(int i = 0; i < elements.size(); i++)
		{
			Element e = (Element)elements.elementAt(i);
			e.draw(g);
			// i-- keeps the next element from being skipped after a removal; elements added during
			// this loop are drawn in the same pass.
			if(e.done) elements.removeElementAt(i--);
		}
		hero.draw(g);
	}

	protected void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void addElement(Element e)
	{
		elements.addElement(e);
	}

	/** UP or 2 = 1, 3 = 2, RIGHT or 6 = 4, DOWN or 8 = 16, LEFT or 4 = 64, 1 = 128, FIRE or 5 = 256 */
	private int keyBit(int keyCode)
	{
		// Number keys are checked before game actions, so a key that is both maps by its digit.
		switch(keyCode)
		{
			case KEY_NUM1: return 128;
			case KEY_NUM2: return 1;
			case KEY_NUM3: return 2;
			case KEY_NUM4: return 64;
			case KEY_NUM5: return 256;
			case KEY_NUM6: return 4;
			case KEY_NUM8: return 16;
		}
		switch(getGameAction(keyCode))
		{
			case UP: return 1;
			case RIGHT: return 4;
			case DOWN: return 16;
			case LEFT: return 64;
			case FIRE: return 256;
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		keysHeld |= bit;
		keysPressed |= bit;
	}

	protected synchronized void keyReleased(int keyCode)
	{
		int bit = keyBit(keyCode);
		keysHeld &= ~bit;
		keysReleased |= bit;
	}

	public static boolean isKeyPressed(int mask)
	{
		return (keysPressed & mask) != 0;
	}

	public static boolean isKeyHeld(int mask)
	{
		return (keysHeld & mask) != 0;
	}

	public static boolean isKeyReleased(int mask)
	{
		return (keysReleased & mask) != 0;
	}

	/** The box, in world coordinates, meets the screen. */
	public static boolean isVisible(int x, int y, int w, int h)
	{
		return intersects(x, y, w, h, cameraX, cameraY, screenWidth, screenHeight);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Strict comparisons: boxes that only share an edge, such as x 0 width 24 and x 24, do not
		// intersect.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** From a to b, both included. */
	public static int randomInt(int a, int b)
	{
		// randomInt(3, 5) is 3 plus nextInt(3), so 3, 4 or 5; b must not be below a.
		return a + random.nextInt(b - a + 1);
	}
}
