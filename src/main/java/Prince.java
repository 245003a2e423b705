/*
 * Sprite that blocks others, driven by a state machine across update calls: onActivate moves idle
 * state 0 to 1, whose sequence plays once, then state 2 waits waitLimit ticks, then state 3 plays
 * and returns to 0. During state 3 it pushes sprites in its row out to either side, and layer-0
 * drawing adds a narrow strip.
 */
import javax.microedition.lcdui.Graphics;

public class Prince extends Sprite
{
    /**
     * Ticks spent in state 2; reset to 0 when state 1 finishes.
     */
    int waitCounter;
    /**
     * State 2 ends on the tick waitCounter reaches this, so a value of 30 gives 30 waiting ticks.
     */
    int waitLimit;
    Lever[] levers;
    int leverCount;

    public Prince(boolean load)
    {
        if (load)
        {
            loadSequences("g", false, false);
        }
        else
        {
            copyFrom(Game.door);
        }
        waitCounter = 0;
        leverCount = 0;
        collidable = false;
        autoFallEnabled = false;
        levers = new Lever[4];
    }

    final void draw(int whatLayer)
    {
        if (whatLayer == 0)
        {
            short frameColumn = sequence.imageX[frameIndex];
            // The strip sits 7 pixels right of x and 46 above y in screen space, and is drawn only
            // if its 3 by 34 box overlaps the 176 by 208 screen.
            int stripX = (x - Game.level.targetX) + 7;
            int stripY = (y - Game.level.targetY) - 46;
            if (stripX < 176 && stripY < 208 && stripX + 3 >= 0 && stripY + 34 >= 0)
            {
                Game.graphics.setClip(0, 0, 176, 208);
                Game.graphics.clipRect(stripX, stripY, 3, 34);
                // Shifting the image left by 65 puts image column 65 at stripX, so the clip shows
                // only columns 65 to 67.
                Game.directGraphics.drawImage(image, stripX - 65, stripY, Graphics.LEFT + Graphics.TOP, 0);
            }
        }
        super.draw(whatLayer);
    }

    final void update()
    {
        super.update();
        // Draws behind the player while the player is to the right with no sword drawn, otherwise
        // in front.
        if (Game.player.x > x && !Game.player.swordDrawn)
        {
            layer = 0;
        }
        else
        {
            layer = 1;
        }
        if (state == 1)
        {
            // frameTimer is 0 only on the tick frame 1 was entered, so the sound plays once per
            // run of state 1.
            if (frameIndex == 1 && frameTimer == 0)
            {
                Game.playSound(1);
            }
            if (isSequenceDone())
            {
                waitCounter = 0;
                setState(2, 2);
                // Returning here skips the state 2 branch on this tick, so counting starts on the
                // next update.
                return;
            }
        }
        if (state == 2)
        {
            waitCounter++;
            if (waitCounter >= waitLimit)
            {
                setState(3, 3);
            }
        }
        else if (state == 3)
        {
            if (isSequenceDone())
            {
                setState(0, 0);
            }
            int limit = 38;
            // This is the same image-column threshold of 38 that move and canMove use to treat a
            // Prince as blocking.
            if (sequence.imageX[0] <= limit && !isOffScreen())
            {
				int i = 0;
                while (i < Game.level.spriteCount)
                {
                    Sprite sprite = Game.level.sprites[i];
                    int spriteY = sprite.y;
                    limit = this.y - 8;
                    if (spriteY > limit)
                    {
                        limit = this.y;
                        if (spriteY < limit + 3)
                        {
                            int spriteEdge = sprite.x 
								+ ((sprite.facing == 0) 
									? -sprite.sequence.anchorX[0] 
									: (int)sprite.sequence.anchorX[0]);
							
                            int edgeRight = 0, edgeLeft = 0;
                            if (sprite.facing == 0)
                            {
                                edgeLeft = spriteEdge;
                                edgeRight = spriteEdge + sprite.sequence.width[0];
                            }
                            else
                            {
								edgeLeft = spriteEdge - sprite.sequence.width[0];
								edgeRight = spriteEdge;
                            }
                            
							// se justapos
                            if (x + 2 >= edgeLeft && x - 2 <= edgeRight)
                            {
                                int newLeft = 0;
                                int distanceToMove = 0;
                                int spriteWidth = 0;
								
								distanceToMove = sprite.x - edgeLeft;	// distancia que o sprite esta da borda esquerda
								
								// empurra o sprite pra fora do Prince, pro lado em que ele ja estava
                                if (sprite.x >= x)
                                {
                                    sprite.x = x + 9 + distanceToMove;
                                }
                                else
                                {
									spriteWidth = edgeRight - edgeLeft; // tamanho do sprite
									newLeft = x - 8 - spriteWidth;	// realoca o sprite pra fora do limite esquerdo do Prince
									sprite.x = newLeft + distanceToMove;
                                }
                            }
                        }
                    }
                    i++;
                }
            }
        }
    }

    final void onActivate()
    {
        // Activations during states 1 to 3 are ignored.
        if (state == 0)
        {
            setState(1, 1);
        }
    }

    final void reset()
    {
        setState(0, 0);
        layer = 1;
    }

    final void addLever(Lever lever)
    {
        // There is no bounds check; a fifth lever overflows the array of four.
        levers[leverCount++] = lever;
    }

}
