/*
 * Each call to draw advances one element by a step of its type code and paints it, then
 * checkCollision tests it against the hero on its new position. Type 0 is a bullet, 1 a six-frame
 * ring effect, 2 and 3 platforms that swing horizontally or vertically and carry the hero, and 4 a
 * tile explosion that can spawn more explosions beside it. The done flag is the only outward
 * signal that an element has finished; animations, a bullet hit and leaving the screen set it.
 * baseX and baseY are static, shared by every element, and each constructor call resets both to 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Element {

	/**
	 * Selects the branch in both draw and checkCollision: 0 bullet, 1 ring, 2 horizontal swing, 3
	 * vertical swing, 4 explosion.
	 */
	public byte type;
	/**
	 * Animation step for rings and explosions, and the decoration picked for type 3 on level 3.
	 */
	public byte variant=0;
	public int posX,posY;
	public byte tick;
	public int width,height;
	public byte velX,velY;
	public boolean done;
	public boolean collided;
	private int frameIndex;
	public int col, row;
	/**
	 * Centre of the swing range for types 2 and 3; with both at 0 the horizontal offset spans
	 * about -60..60 px and the vertical about -15..15 px.
	 */
	public static int baseX=0;
	public static int baseY=0;
	/**
	 * Current swing offset added to posX (type 2) or posY (type 3) for drawing and collision.
	 */
	private int swingX,swingY;
	public int lowerBound, upperBound;
	public int minOffsetX=60, maxOffsetX=60;
	public int minOffsetY=15, maxOffsetY=15;
	/**
	 * True while the swing offset is moving back toward lowerBound.
	 */
	private boolean reversing;
	/**
	 * Vertical drift of an explosion, growing by velY for each frame drawn.
	 */
	private int riseOffset;
	private GameScreen game;
	/**
	 * Velocities are cast to byte, so values outside -128..127 wrap.
	 */
	public Element(int x, int y, int width, int height, int velx, int vely, boolean done, int type, int c, int r, GameScreen game)
	{
		this.game = game;
		this.posX = x;
		this.posY = y;
		baseX = 0;
		baseY = 0;
		this.width = width;
		this.height = height;
		this.velX = (byte)velx;
		this.velY = (byte)vely;
		this.done = done;
		this.col = c;
		this.row = r;
		this.type = (byte)type;
	}
	/**
	 * Movement, drawing and the collision test are bundled, so calling this twice in one frame
	 * doubles an element's speed.
	 */
	public final void draw(Graphics g)
	{
		try
		{
			switch(type)
			{
				
				case 0: //BULLET
						// The bullet moves first and is drawn two steps behind its new position:
						// velX 4 at posX 100 gives posX 104, drawn at x 96.
						posX += velX;
						posY += velY;
						g.drawRegion( GameScreen.bulletImage, 0, 0, 5, 5, Sprite.TRANS_NONE, posX - 2 * velX, posY - 2 * velY, 0 );
					break;
					
					case 1: // DYING EFFECT RINGS
                        // Each ring frame takes six ints, of which the first four give the source
                        // region; it is drawn ending at posX and centred vertically on posY.
                        frameIndex = variant * 6;
                        g.drawRegion( GameScreen.ringImage, game.ringFrames[ frameIndex + 0 ], game.ringFrames[ frameIndex + 1 ], game.ringFrames[ frameIndex + 2 ], 
                                game.ringFrames[ frameIndex + 3 ], Sprite.TRANS_NONE, posX - game.ringFrames[ frameIndex + 2 ], posY - ( game.ringFrames[ frameIndex + 3 ] >> 1 ), 0 );
                        variant++;
                        // After variant 5 is drawn variant becomes 6, so the ring shows six frames
                        // and is done.
                        if( variant > 5 )
                            done = true;
					break;
					
					case 2: // swings horizontally, carries the hero
							// Only level 4 paints the horizontal platform, but its swing and
							// collision run on every level.
							switch( GameScreen.level )
							{
								case 4:
                                    game.objectFrame = 9;
                                    g.drawRegion(GameScreen.objectsImage,
                                        game.objectFrames[(game.objectFrame << 2)], game.objectFrames[(game.objectFrame << 2) + 1], game.objectFrames[(game.objectFrame << 2) + 2],
                                        game.objectFrames[(game.objectFrame << 2) + 3], Sprite.TRANS_NONE, posX + swingX, posY, 0);
								break;
							}
							lowerBound = baseX - minOffsetX;
							upperBound = baseX + maxOffsetX;
							if(!reversing)
							{
								// The bound is tested before stepping, so the offset can overshoot
								// by up to velX - 1: velX 7 from 0 reaches 56, then 63, then
								// turns, and the turning call itself does not move.
								if(swingX >= upperBound) reversing = true;
								else swingX += velX;
							}
							else if(reversing)
							{
								if(swingX <= lowerBound) reversing = false;
								else swingX -= velX;
							}
							
					break;
							
					case 3: // swings vertically, carries the hero
							switch( GameScreen.level )
							{
								case 3:
									// The decoration is picked again on every draw; the switch
									// draws one of three 24x32 cells stacked 33 px apart at x 134
									// for 0, 1 or 2.
									variant = (byte)GameScreen.randomInt(0, 2);
									switch( variant )
									{
									case 0:
										g.drawRegion( GameScreen.objectsImage, 134, 0, 24, 32, Sprite.TRANS_NONE, posX, posY, 0 );
										break;
									case 1:
										g.drawRegion( GameScreen.objectsImage, 134, 33, 24, 32, Sprite.TRANS_NONE, posX, posY, 0 );
										break;
									case 2:
										g.drawRegion( GameScreen.objectsImage, 134, 66, 24, 32, Sprite.TRANS_NONE, posX, posY, 0 );
										break;
									}
									game.objectFrame = 8;
									g.drawRegion( GameScreen.objectsImage, game.objectFrames[ ( game.objectFrame << 2 ) + 0 ], game.objectFrames[ ( game.objectFrame << 2 ) + 1 ], game.objectFrames[ ( game.objectFrame << 2 ) + 2 ], 
											game.objectFrames[ ( game.objectFrame << 2 ) + 3 ], Sprite.TRANS_NONE, posX, posY + swingY, 0 );
									game.objectFrame = 8;
									// A mirrored copy (TRANS_MIRROR) is placed left of posX by its
									// width, making the pair symmetric about posX.
									g.drawRegion( GameScreen.objectsImage, game.objectFrames[ ( game.objectFrame << 2 ) + 0 ], game.objectFrames[ ( game.objectFrame << 2 ) + 1 ], game.objectFrames[ ( game.objectFrame << 2 ) + 2 ], 
											game.objectFrames[ ( game.objectFrame << 2 ) + 3 ], Sprite.TRANS_MIRROR, posX - game.objectFrames[ ( game.objectFrame << 2 ) + 2 ], posY + swingY, 0 );
								break;
							}
							System.out.println("hidden type " + done);
							
							// Same oscillation as type 2, applied to swingY with the ±15 px range.
							lowerBound = baseY - minOffsetY;
							upperBound = baseY + maxOffsetY;
							if(!reversing)
							{
								if(swingY >= upperBound) reversing = true;
								else swingY += velY;
							}
							else if(reversing)
							{
								if(swingY <= lowerBound) reversing = false;
								else swingY -= velY;
							}
					break;
					
					case 4: // EXPLOSION
						// Explosion frames are objectFrames entries 3 + variant, four ints each.
						frameIndex = 4 * ( 3 + variant );
						tick++;
						// Nothing is drawn on ticks 1 and 2; ticks 3 to 7 draw frames 3 to 7, and
						// tick 7 leaves variant at 5 and ends the explosion.
						if(tick >= 3)
						{
                                // The own tile is converted before neighbours spawn on tick 4, so
                                // a spawned neighbour checking back finds 64, not 126, and the
                                // chain spreads only outward.
                                if( game.tileMap[ row ][ col ] == 126 ) // '~'
                                    game.tileMap[ row ][ col ] = 64; // '@'
                                g.drawRegion( GameScreen.objectsImage, game.objectFrames[ frameIndex ], game.objectFrames[ frameIndex + 1 ], game.objectFrames[ frameIndex + 2 ], game.objectFrames[ frameIndex + 3 ], Sprite.TRANS_NONE, posX, posY + riseOffset, 0 );
                                riseOffset += velY;
                                variant++;
						}
                        // Neighbours are checked once, on tick 4; the else means the end test is
                        // skipped that tick, when variant is only 2.
                        if( tick == 4 )
                        {
                            // A new explosion is placed one 24 px tile to the side with velY 6; at
                            // col 0 the left check throws and the catch below ends this draw's
                            // switch.
                            if( game.tileMap[ row ][ col + 1 ] == 126 ) // CHECK RIGHT SIDE
                                        game.addElement( new Element( posX + 24, posY, 24, 24, 0, 6, false, 
                                                                                                        4, col + 1, row, game ) );
                            if( game.tileMap[ row ][ col - 1 ] == 126 ) // CHECK LEFT SIDE
                                        game.addElement( new Element( posX - 24, posY, 24, 24, 0, 6, false, 
                                                                                                        4, col - 1, row, game ) );
                        }
                        else if(variant > 4) // last frame of image
						{
							tick = 0;
							done = true;
						}
        
					break;
			}
		}
		catch(Exception e)
		{
			// Exceptions are only logged; the visibility test and collision below still run.
			System.out.println(""+variant +"err in Elements draw "+type+" type>>"+ e);
		}
		// Elements leaving the screen are finished, except types 2, 3 and 11, so swinging
		// platforms persist off-screen.
		if(!GameScreen.isVisible(posX, posY, width, height) && type != 11 && type != 2 && type != 3)
		{
			done = true;
			if(type == 2 || type == 3)
		    {
		    	game.tileMap[ row ][ col ] -= 32;
		    }
		}
		checkCollision();
	}
	/**
	 * Only types 0, 2 and 3 react to the hero; every other type passes through.
	 */
	private void checkCollision()
	{
		try
		{
			switch(type)
			{
				case 2:
					// The test box is 48x24, centred on the swung x; on a hit the hero is
					// re-snapped to that x on each call, so it rides the swing.
					if(GameScreen.intersects(game.hero.posX, game.hero.posY, game.hero.width, game.hero.height,
							posX+swingX - 24, posY, 48, 24))
					{
						game.hero.posX = posX + swingX;
						// height - 3 leaves the hero's box 3 px inside the platform, so the
						// next test still hits.
						game.hero.posY = posY - (game.hero.height - 3);
						GameScreen.grounded = true;
					}
			  break;
			  
			  case 3:
					if( GameScreen.intersects( game.hero.posX, game.hero.posY, game.hero.width / 2, game.hero.height,
					posX - 24, posY + swingY, 12, 10 ) )
				{
					// The hero is lifted onto the platform's swung y but keeps its own x, unlike
					// type 2.
					game.hero.posY = posY + swingY - (game.hero.height - 3);
					GameScreen.grounded = true;
				}
			  break;
			  
			  case 0:
					// A bullet hits at most once and is ignored while the hero is still recovering
					// from a hit.
					if(game.hero.knockedBack || done || collided)
						break;
					
	                // Both branches compare the bullet at posX - 2*velX relative to the hero, the
	                // x where draw painted it: velX -4 tests posX + 8 against hero.posX, velX 5
	                // tests posX - 5 against hero.posX + 5.
	                if(GameScreen.intersects((posX - ( velX < 0 ? velX << 1
	                                                   : velX )), posY, width, height,
	                        velX < 0 ? game.hero.posX : game.hero.posX + velX, game.hero.posY, game.hero.width, game.hero.height))
	                {
	                	// Hero.update takes 12 health for this and runs the knockback timer.
	                	game.hero.knockedBack = true; // wasHit
	                	done = true;
	                }
			  break;
			}
		}
		catch(Exception e)
		{
			System.out.println("err in elements type "+type+" checkCollison>>"+e);
		}
	}
}
