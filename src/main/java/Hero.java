/*
 * Drives the player character as a state machine: update reads keys through handleInput (skipped
 * while gameState is 18), then moves the hero and advances animState and frame for the current
 * state, and finally turns them into spriteIndex. draw uses spriteIndex to pick a source rectangle
 * from frameRects and an offset from offsetsRight or offsetsLeft, and paints it from
 * images[imageIndex] with the transform update chose. loadImages must have filled images before
 * the first draw. Movement depends on GameScreen's static grounded and canGrab flags and its grab
 * point grabX/grabY, and update writes back the view position, health and, on death, the game
 * state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Hero {

	private GameScreen game;
	/** x,y position */
	public int posX, posY;
	/** body's bounding box width, height */
	public int width, height;
	/** face is direction this is used for positioning at left/right positions */
	public byte facing = 1;
	
	/**
	 * frame counts within the current animation and is added to animBase[animState] to give
	 * spriteIndex; speed is the horizontal px per tick in jumps and falls.
	 */
	public byte frame, tick, spriteIndex, speed;
	/**
	 * jumpStep counts 12 px rises; jumpLimit 5 means an apex after five ticks and 60 px.
	 */
	public int jumpStep, jumpLimit;
	/** to track the highest point */
	public boolean reachedApex;
	public byte animState=0;
	/**
	 * Set by a bullet hit; update then drains health once and counts knockTimer from 1 to 16.
	 */
	public boolean knockedBack = false;
	private byte knockTimer=0;
	public boolean dying;
	public byte state=0;
	/**
	 * Selects the sheet in images that the frameRects coordinates for the current sprite refer to.
	 */
	public byte imageIndex;
	private byte transform;
	public static Image[] images;
	
	/**
	 * Draw transforms for the spinning roll, as Sprite transform constants: row 0 unmirrored, row
	 * 1 mirrored. State 9 steps through indices 3, 2, 1 of row 0 (90, 180, 270), a quarter turn each
	 * tick.
	 */
	public  byte[][] rollTransforms =
	{
		{Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90},
		{Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
	};
	/**
	 * Four shorts x, y, w, h per sprite, read at spriteIndex << 2; sprite 0 is (0,2,43,33), and
	 * sprite 52 is the 31x31 square spun in state 9, so rotation keeps its size.
	 */
	public short[] frameRects =
	{
		0, 2, 43, 33,
		43, 0, 41, 35,
		84, 8, 50, 27,
		134, 5, 52, 30,
		186, 0, 60, 35,
		246, 10, 60, 25,
		306, 8, 56, 27,
		362, 8, 51, 27,
		413, 0, 42, 47,
		0, 31, 48, 37,
		48, 5, 37, 63,
		85, 6, 36, 62,
		121, 31, 50, 37,
		171, 11, 47, 57,
		218, 6, 43, 62,
		261, 0, 40, 68,
		301, 16, 33, 52,
		334, 36, 39, 32,
		0, 26, 43, 54,
		43, 21, 43, 59,
		86, 4, 30, 76,
		116, 0, 29, 80,
		145, 6, 32, 74,
		177, 23, 38, 57,
		215, 33, 43, 47,
		258, 46, 48, 34,
		0, 0, 63, 41,
		63, 0, 50, 58,
		113, 0, 40, 61,
		0, 2, 52, 35,
		52, 0, 34, 37,
		86, 8, 33, 29,
		119, 7, 28, 30,
		147, 6, 31, 31,
		178, 7, 30, 30,
		208, 5, 31, 32,
		239, 5, 48, 32,
		0, 8, 52, 36,
		52, 12, 51, 32,
		103, 4, 58, 40,
		161, 0, 63, 44,
		224, 6, 48, 38,
		42, 4, 60, 43,
		42, 4, 60, 43,
		102, 11, 69, 36,
		171, 18, 76, 29,
		0, 0, 60, 45,
		60, 0, 43, 54,
		103, 0, 43, 59,
		146, 0, 49, 51,
		103, 0, 43, 59,
		60, 0, 43, 54,
		195, 0, 31, 31,
		0, 8, 52, 36,
		52, 12, 51, 32,
		103, 4, 58, 40,
		161, 0, 63, 44,
		103, 4, 58, 40,
		52, 12, 51, 32
	};

	/**
	 * One x, y pair per sprite, read at spriteIndex << 1 and added to posX, posY when facing
	 * right: sprite 0 is drawn at posX, posY + 2.
	 */
	private byte[] offsetsRight =
	{
		0, 2,
		2, 0,
		-1, 8,
		-1, 6,
		-7, 3,
		-10, 5,
		-9, 7,
		-5, 8,
		-8, 4,
		-3, -5,
		-1, -28,
		-2, -32,
		-5, -31,
		-2, -38,
		0, -36,
		5, -37,
		2, -23,
		2, -1,
		-19, -2,
		-5, -2,
		2, -2,
		4, -8,
		3, -12,
		6, -10,
		6, -24,
		13, -27,
		-19, 0,
		-6, 0,
		-21, 0,
		7, 0,
		7, 0,
		15, 0,
		11, 0,
		16, 0,
		0, 0,
		0, 0,
		0, 0,
		-10, -3,
		-9, -1,
		-4, -6,
		-3, -10,
		0, -5,
		10, 4,
		10, 4,
		5, 14,
		4, 26,
		-50, -20,
		-33, 0,
		-19, 0,
		-5, 0,
		-19, 0,
		-33, 0,
		0, 0,
		-14, -10,
		-3, -9,
		2, -4,
		-3, -8,
		-4, -4,
		-9, 2
	};
	/**
	 * Same layout for facing left; the pairs differ per sprite, so walk sprite 5 is shifted
	 * (-10,5) facing right but (-8,7) facing left.
	 */
	private byte[] offsetsLeft =
	{
		0, 2,
		0, 0,
		-6, 6,
		-4, 4,
		-9, 0,
		-8, 7,
		-6, 10,
		-3, 6,
		0, 0,
		-2, -5,
		7, -28,
		9, -32,
		-2, -31,
		-2, -38,
		0, -36,
		-2, -37,
		8, -23,
		2, -1,
		-4, -2,
		-18, -2,
		-13, -2,
		-12, -8,
		-10, -12,
		-26, -10,
		-29, -24,
		-41, -27,
		-1, 1,
		-32, 1,
		-2, 1,
		1, 0,
		-5, 0,
		-7, 0,
		-15, 0,
		-7, 0,
		0, 0,
		0, 0,
		0, 0,
		-10, -3,
		-9, -1,
		-4, -6,
		-3, -10,
		0, -5,
		-25, 4,
		-25, 4,
		-33, 14,
		-34, 26,
		8, -20,
		8, 0,
		-6, 0,
		-26, 0,
		-6, 0,
		8, 0,
		0, 0,
		-14, 1,
		0, 1,
		2, -11,
		-4, -18,
		-8, -11,
		-4, 1,
		1, 1
	};

	/**
	 * Changes only state and motion parameters; the movement itself happens in update. States
	 * without a case here take no input, so their animations run to their end.
	 */
	private void handleInput()
	{
		try
		{
			
			switch(state)
			{
				case 0: // idle
					// Keys 4 and 64 start walking right or left; the if-chain below runs
					// afterwards, so a jump, crouch or roar key in the same tick replaces walking.
					if(GameScreen.isKeyPressed(4) || GameScreen.isKeyHeld(4))
					{
						state = 1;
						facing = 1;
					}
					else if(GameScreen.isKeyPressed(64) || GameScreen.isKeyHeld(64))
					{
						state = 1;
						facing = -1;
					}
					// All jumps start with jumpLimit 5 and jumpStep 0; key 1 keeps facing at speed
					// 12, while keys 128 and 2 set facing and use speed 18.
					if(GameScreen.isKeyPressed(1))
					{
						state = 2;
						frame = -1;
						jumpLimit = 5;
						jumpStep = 0;
						speed = 12;
						reachedApex = false;
					}
					else if(GameScreen.isKeyPressed(16))
					{
						state = 12;
						frame = 0;
					}
					else if(GameScreen.isKeyPressed(128))
					{
						state = 2;
						frame = -1;
						jumpLimit = 5;
						jumpStep = 0;
						reachedApex = false;
						facing = -1;
						speed = 18;
					}
					else if(GameScreen.isKeyPressed(2))
					{
						state = 2;
						frame = -1;
						jumpLimit = 5;
						jumpStep = 0;
						reachedApex = false;
						facing = 1;
						speed = 18;
					}
					else if(GameScreen.isKeyPressed(256))
					{
						state = 10;
						frame = 0;
					}
					else if(GameScreen.isKeyPressed(2048))
					{
					}
				break;

				case 1: // walk
					// Releasing either direction returns to idle, but the test below resumes
					// walking if the other direction is still held.
					if(GameScreen.isKeyReleased(4) || GameScreen.isKeyReleased(64))
					{
						state = 0;
						frame = 0;
						tick = 0;
					}
					if(GameScreen.isKeyHeld(4))
					{
						state = 1;
						facing = 1;
					}
					else if(GameScreen.isKeyHeld(64))
					{
						state = 1;
						facing = -1;
					}
					if(GameScreen.isKeyPressed(1))
					{
						state = 2;
						frame = -1;
						jumpLimit = 5;
						jumpStep = 0;
						reachedApex = false;
						speed = 12;
					}
					else if(GameScreen.isKeyPressed(256))
					{
						state = 10;
						frame = 0;
					}
				break;

				case 2: // jump
					// Only jumps started with a lower limit, like the edge and crouch jumps with
					// 2, can be extended, by one 12 px rise per held tick up to 5.
					if(GameScreen.isKeyHeld(1) && jumpLimit < 5)
					{
						jumpLimit++;
					}
				break;

				case 3:
					//EDGE GRAB
					if(GameScreen.isKeyPressed(1))
					{
						// From a hang, jump climbs (state 16) from the grab point when canGrab,
						// otherwise pulls up with state 4.
						if(GameScreen.canGrab)
						{
							state = 16;
							posX = game.grabX;
							posY = game.grabY;
						}
						else
						{
							state = 4;
							frame = 0;
						}
					}
					else if(GameScreen.isKeyPressed(16))
					{
						// Dropping from a hang starts the fall 6 px lower.
						state = 6;
						posY += 6;
					}
					else if(facing > 0 && (GameScreen.isKeyPressed(64) || GameScreen.isKeyPressed(128)))
					{
						state = 2;
						facing = -1;
						frame = -1;
						jumpLimit = 2;
						jumpStep = 0;
						speed = 12;
						reachedApex = false;
					}
					else if(facing < 0 && (GameScreen.isKeyPressed(4) || GameScreen.isKeyPressed(2)))
					{
						state = 2;
						facing = 1;
						frame = -1;
						jumpLimit = 2;
						jumpStep = 0;
						speed = 12;
						reachedApex = false;
					}
				break;

				case 6:
					// Speed resets every airborne tick, so drift lasts only while a direction is
					// held (6 px per tick); with canGrab the hero snaps to the grab point and
					// hangs.
					speed = 0;
					if(GameScreen.isKeyHeld(4) || GameScreen.isKeyHeld(2))
					{
						if(GameScreen.canGrab)
						{
							state = 3;
							posX = game.grabX;
							posY = game.grabY;
							frame = 0;
						}
						facing = 1;
						speed = 6;
					}
					else if(GameScreen.isKeyHeld(64) || GameScreen.isKeyHeld(128))
					{
						if(GameScreen.canGrab)
						{
							state = 3;
							posX = game.grabX;
							posY = game.grabY;
							frame = 0;
						}
						facing = -1;
						speed = 6;
					}
				return;

				case 7: //CROUCHING
					if(GameScreen.isKeyPressed(1) || GameScreen.isKeyPressed(4) || GameScreen.isKeyPressed(64))
					{
						// Leaving a crouch moves the hero 48 px forward at once, then makes a low
						// jump at speed 5.
						speed = 5;
						if(facing == 1)
						{
							posX += 48;
						}
						else posX -= 48;
						state = 2;
						frame = 0;
						jumpLimit = 2;
						jumpStep = 0;
						reachedApex = false;
					}
					else if(GameScreen.isKeyPressed(16))
					{
						state = 6;
						frame = 0;
						speed = 0;
						posY += 6;
					}
				break;

				case 8: //rolling
					if(GameScreen.isKeyPressed(4) || GameScreen.isKeyPressed(64))
					{
						// tick 0 makes update's first spin step use transform index 3.
						speed = 8;
						state = 9;
						frame = -1;
						jumpLimit = 4;
						jumpStep = 0;
						reachedApex = false;
						tick = 0;
					}
					else return;
				break;

				case 11:
					// State 11 becomes idle here before update's switch runs, so update's case 11
					// only executes while gameState is 18.
					state = 0;
					frame = 0;
					tick = 0;
				return;
			}
		}
		catch(Exception e)
		{
			System.out.println("err in updateHero>>" + e);
		}
	}
	public final void update()
	{
		try
		{
			// While gameState is 18 input is ignored but the current state keeps animating and
			// moving.
			if(game.gameState != 18)
			{
				handleInput();
			}
			if(facing == 1)
			{
				// transform goes to drawRegion; the left-facing hero is drawn mirrored.
				transform = Sprite.TRANS_NONE;
				// Facing right, the view shifts left by width. Level 4 leaves viewY unchanged.
				game.viewX = (GameScreen.screenWidth >> 1) - width;
				if(GameScreen.level != 4)
				{
					game.viewY = GameScreen.screenHeight >> 1;
				}
			}
			else
			{
				transform = Sprite.TRANS_MIRROR;
				game.viewX = (GameScreen.screenWidth >> 1);
				if(GameScreen.level != 4)
				{
					game.viewY = GameScreen.screenHeight >> 1;
				}
			}
			switch(state)
			{
				case 0: // static
					speed = 0;
					animState = 0;
					// Idle alternates frames 0 and 1 every four ticks.
					if(++tick > 3)
					{
						++frame;
						tick = 0;
					}
					imageIndex = 0;
					if(frame > 1) frame = 0;
				// Losing ground while idle or walking switches to falling with jump frame 3.
				if(!GameScreen.grounded)
				{
					imageIndex = 1;
					frame = 3;
					state = 6;
					animState = 2;
				}
				break;

				case 1: // walk
					animState = 1;
					++frame;
					imageIndex = 0;
					if(frame > 5) frame = 0;
					// Walking moves 10 px per tick through frames 0..5, sprites 2..7.
					posX += 10 * facing;
				if(!GameScreen.grounded)
				{
					imageIndex = 1;
					frame = 3;
					state = 6;
					animState = 2;
				}
				break;

				case 2: // jump
					animState = 2;
					imageIndex = 1;
					posX += speed * facing;
					// Once the apex is reached the jump hands over to falling at frame 3, 6 px
					// lower, grounded or not.
					if(reachedApex && !GameScreen.grounded)
					{
						frame = 3;
						state = 6;
						posY += 6;
					}
					else if(reachedApex && GameScreen.grounded)
					{
						frame = 3;
						state = 6;
						posY += 6;
					}
					else
					{
						if(jumpStep < jumpLimit)
						{
							// frame starts at -1, so the rise shows frame 0 and then holds frame 1
							// (sprites 9 and 10).
							if(frame < 1)
							{
								++frame;
							}
							posY -= 12;
							jumpStep++;
							if(jumpStep >= jumpLimit)
							{
								reachedApex = true;
							}
						}
					}

				break;

				case 3: // hang
					animState = 3;
					imageIndex = 2;
				break;

				case 4: // hang UP
					animState = 3;
					imageIndex = 2;
					// Pulling up takes four ticks, then lifts the hero 48 px and lets it fall onto
					// the ledge.
					if(++frame == 4)
					{
						state = 6;
						posY -= 48;
					}
				break;

				case 5: // died
					imageIndex = 3;
					animState = 7;
					// The death frame advances every second tick; once past 3 and grounded it is
					// pinned at 3 (sprite 45) and the game moves to state 9 with a 48-tick
					// transition.
					if(tick < 1) tick++;
					else
					{
						++frame;
						tick = 0;
					}
					if(frame > 3 && GameScreen.grounded)
					{
						frame = 3;

						game.gameState = 9;
						game.transitionTimer = 0;
						game.transitionLength = 48;
					}
				break;

				case 6: // falling
					// A dying hero's fall switches to the death animation, dropping 12 px per
					// tick until grounded, then state 5.
					if(dying)
					{
						imageIndex = 3;
						animState = 7;
						frame = 0;
						posY += 12;
						if(GameScreen.grounded)
						{
							state = 5;
						}
					}
					else
					{
						animState = 2;
						// Landing shows walk frame 5 (sprite 7): the first two grounded ticks take
						// the else branch with tick 1 and 2, and the third returns to idle.
						if(GameScreen.grounded) // landed
						{
							tick++;
							if(frame == 5 && tick >= 3)
							{
								reachedApex = false;
								speed = 0;
								state = 0;
								frame = 0;
								animState = 0;
								imageIndex = 0;
								tick = 0;
							}
							else
							{
								imageIndex = 0;
								animState = 1;
								frame = 5;
						System.out.println("in hereeee");
							}
						}
						else
						{
							posX += speed * facing;
							tick = 0;
							animState = 2;
							imageIndex = 1;
							// In the air frame climbs to 6 (sprite 15) and holds while the hero
							// drops 12 px per tick.
							if(frame < 6) frame++;
							else frame = 6;
							posY += 12;
						}
					}

				break;

				case 7: // crouching
					animState = 4;
					imageIndex = 5;
				break;

				case 8: // rolling
					animState = 8;
					imageIndex = 4;
					++frame;
					// Rolling cycles frames 0..5, sprites 46..51.
					if(frame > 5) frame = 0;
					tick++;
				break;

				case 9: // jump rolls
				
					animState = 8;
					imageIndex = 4;
					frame = 6;
					if(tick > 1)
					{
						tick--;
					}
					else tick = 3;
					transform = rollTransforms[0][tick];
					posX += speed * facing;
					// The apex test comes before rising, so limit 4 gives four 12 px rises and the
					// fall starts on the next tick.
					if(reachedApex)
					{
						state = 6;
						posY += 6;
					}
					else if(jumpStep < jumpLimit)
					{
						posY -= 12;
						jumpStep++;
						if(jumpStep >= jumpLimit)
						{
							reachedApex = true;
						}
					}
				break;

				case 10: // roar
					imageIndex = 6;
					animState = 9;
					// Roar shows frames 1..4 (sprites 54..57) and returns to idle when frame
					// reaches 5.
					++frame;
					if(frame >= 5)
					{
						state = 0;
						imageIndex = 0;
						animState = 0;
						frame = 0;
					}
					System.out.println("ROAR  frame         >>" + frame);
				break;

				case 11: // crouching
					imageIndex = 5;
					animState = 5;
					frame = 7;
				if(!GameScreen.grounded)
				{
					imageIndex = 1;
					frame = 2;
					state = 6;
					animState = 2;
				}
				break;

				case 12: // crouching
					imageIndex = 5;
					animState = 5;
					// The crouch-in slides 10 px per tick for frames 1..6 and becomes state 11 at
					// frame 7.
					++frame;
					if( frame >= 7)
					{
						state = 11;
						frame = 0;
					}
					else posX += 10 * facing;
				if(!GameScreen.grounded)
				{
					imageIndex = 1;
					frame = 2;
					state = 6;
					animState = 2;
				}
				break;

				case 16: // hang UP
					animState = 3;
					imageIndex = 2;
					// Climbing shows frames 1..6 (sprites 19..24) before the hero is placed on the
					// ledge.
					++frame;
					// The climb ends after frame 6: lifted by height, then moved 24 px
					// right, or width px left.
					if(frame > 6)
					{
						state = 0;
						frame = 0;
						animState = 0;
						imageIndex = 0;
						tick = 0;
						posY -= height;
						if(facing == 1) posX += 24 * facing;
						else
						{
							posX += width * facing;
					System.out.println(posX + " " + frame + " " + posY);
						}
					}
				break;

				case 17: // back to hang
					animState = 3;
					imageIndex = 2;
					posX = game.grabX;
					posY = game.grabY;
					// Plays the climb backwards from the grab point until frame drops below 6,
					// then hangs.
					frame--;
					if(frame < 6)
					{
						state = 3;
					}
				break;
			}

			// Walk (animState 1) at frame 3 gives 2 + 3 = sprite 5.
			spriteIndex = (byte)(animBase[animState] + frame);
			if(knockedBack)
			{
				// Health drops by 12 once per hit; knockTimer runs 16 ticks, during which bullets
				// ignore the hero.
				if (knockTimer == 0) game.health -= 12;
				if(++knockTimer > 15)
				{
					knockedBack = false;
					knockTimer = 0;
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("err in hero update>>"+state+" "+e);
		}
	}
	/**
	 * The images are static and shared by every Hero; slot n matches imageIndex n for 0..6, and a
	 * failed load skips the later slots and is only logged.
	 */
	public static void loadImages()
	{

		try
		{
			
			images = new Image[8];
			images[0] = Image.createImage("/h_st_run.png");
			images[1] = Image.createImage("/h_jump.png");
			images[2] = Image.createImage("/h_eg_hang.png");
			images[3] = Image.createImage("/h_die.png");
			images[4] = Image.createImage("/h_poleRoll.png");
			images[5] = Image.createImage("/h_crouch.png");
			images[6] = Image.createImage("/hero_roar.png");
		}
		catch(Exception e)
		{
			System.out.println("Error in Hero Image Creation :" + e.toString());
		}
	}

	/**
	 * Images are not loaded here; loadImages must run before draw.
	 */
	public Hero(int xpos, int ypos, int width, int height, int facing, GameScreen gs)
	{
			
		game = gs;
		posX = xpos;
		posY = ypos;
		this.width = width;
		this.height = height;
		this.facing = (byte)facing;
	}
	public final void draw(Graphics g) 
	{
		try
		{
				// blink while knocked back, except when dead
				if(knockTimer % 2 == 0 || state == 5)
				{
				// Facing right, sprite 0 is drawn from (0,2,43,33) at posX, posY + 2.
				g.drawRegion(images[imageIndex],
				frameRects[spriteIndex << 2],
				frameRects[(spriteIndex << 2) + 1],
				frameRects[(spriteIndex << 2) + 2],
				frameRects[(spriteIndex << 2) + 3],
				transform,
				posX + (facing == 1 ? offsetsRight[spriteIndex << 1] : offsetsLeft[spriteIndex << 1]),
				posY + (facing == 1 ? offsetsRight[(spriteIndex << 1) + 1] : offsetsLeft[(spriteIndex << 1) + 1]),
				0);

				}
		}
		catch(Exception e)
		{
			System.out.println("err in hero draw>>" + e + ""+state);
		}
	}
	/**
	 * First sprite index per animState: idle 0, walk 2, jump 9, hang 18, crouch 26 and 29, death
	 * 42, roll 46, roar 53.
	 */
	public byte[] animBase =
	{
		0, 2, 9, 18,
		26, 29, 37, 42,
		46, 53
	};
}
