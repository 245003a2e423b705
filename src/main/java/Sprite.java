import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	// dados da sprite
    FrameData[] sequences;
    int sequenceCount;
    byte layer;
    Image image;
	// variaveis controladoras da sprite
    FrameData sequence;
    int frameIndex;
    int frameTimer;
    int facing;	// 0 = direita; 1 = esquerda;
    boolean dead = false;
	// posicao
    int x;
    int y;
	// controle de colisao
    boolean collidable;
    boolean autoFallEnabled;
	// outros
    int state;
    int prevState;
    int health;
    int flipWidth = 100;
    boolean visible = false;
    boolean moved;

	void onFall() {}	// empty

    void onTouch() {}	// empty

    boolean isActive() { return true; }

    final void disableCollision() { collidable = false; }

    final void disableGravity() { autoFallEnabled = false; }

    final void enableCollision() { collidable = true; }

	final void enableGravity() { autoFallEnabled = true; }

    final void loadSequences(String name,
					boolean objetoEstaEmOutroDiretorio,
					boolean arquivoEstaEmOutroDiretorio)
    {
        if (arquivoEstaEmOutroDiretorio)
            Game.loadStream(name);

        Game.skipBlock();

        layer = (byte)Game.readByte();
        sequenceCount = Game.readShort();
		
		// aloca espaco para todas as sequencias
        sequences = new FrameData[sequenceCount]; // novas sequencias
        for (int i = 0; i < sequenceCount; i++)
		{
			// FRAMEDATA
            sequences[i] = new FrameData();
            if ((byte)Game.readByte() == 1) // se a sequencia vai repetir ou nao (ciclo)
            {
                sequences[i].loops = true;
            }
            else
            {
                sequences[i].loops = false;
            }
			
            sequences[i].frameCount = Game.readShort();	// qtd de frames na sequencia
			
			// aloca espaco para todos os frames da sequencia
            sequences[i].imageX =   new short[sequences[i].frameCount];	// coluna na imagem
            sequences[i].imageY =   new short[sequences[i].frameCount];	// linha na imagem
            sequences[i].width =    new short[sequences[i].frameCount];	// largura do frame na imagem
            sequences[i].height =   new short[sequences[i].frameCount];	// altura do frame na imagem
            sequences[i].duration = new short[sequences[i].frameCount];	// por quanto tempo esse frame vai ser exibido
            sequences[i].deltaX =   new short[sequences[i].frameCount];	// deslocamento horizontal aplicado no frame
            sequences[i].deltaY =   new short[sequences[i].frameCount];	// deslocamento vertical aplicado no frame
            sequences[i].anchorX =  new short[sequences[i].frameCount];	// coordenada horizontal daonde comeca a desenhar
		
			// preenche todos os frames da sequencia
            for (int i2 = 0; i2 < sequences[i].frameCount; i2++)
            {
                sequences[i].imageX[i2] = (short)Game.readShort();
                sequences[i].imageY[i2] = (short)Game.readShort();
                sequences[i].width[i2] = (short)Game.readShort();
                sequences[i].height[i2] = (short)Game.readShort();
                sequences[i].duration[i2] = (short)Game.readShort();
                sequences[i].deltaX[i2] = (short)Game.readShort();
                sequences[i].deltaY[i2] = (short)Game.readShort();
                sequences[i].anchorX[i2] = (short)Game.readByte();
            }

        }

    }

    final void move(int myX, int myY)
    {
        // Deltas are authored for a right-facing sprite, so a left-facing sprite negates dx;
        // canMove applies the same rule, and the two must agree.
        if (facing != 0)
        {
            myX = 0 - myX;
        }
        // Keeps the requested step so that moved reports whether collision shortened it.
        int cornerX = myX;
        // Horizontal position of the frame's anchor edge: anchorX is subtracted when facing right
        // (facing 0) and added when facing left, so the offset mirrors with the sprite.
        int sequenceX = x + ((facing == 0) ? -sequence.anchorX[frameIndex] : (int)sequence.anchorX[frameIndex]);
        if (collidable)
        {
            int aux = 0;
            if (facing == 0)
            {
                // Picks the leading edge in the direction of travel: the right edge (anchor plus
                // width) when moving right while facing right, the anchor edge otherwise.
                aux = ((myX > 0) ? (sequenceX + (int)sequence.width[frameIndex]) : sequenceX);
            }
            else
            {
                aux = ((myX >= 0) ? sequenceX : (sequenceX - (int)sequence.width[frameIndex]));
            }
            if (Game.level.probeCell(aux + myX, y, false) != -1)
            {
				// recua ate sair da celula ocupada
				if (myX > 0)
				{
					// Backs off one pixel at a time until the probe finds a free cell; it stops at
					// zero, so a sprite already inside a wall does not move.
					while (myX > 0 && Game.level.probeCell(aux + myX, y, false) != -1)
					{ myX--; }
				}
				else
				{
					while (myX < 0 && Game.level.probeCell(aux + myX, y, false) != -1)
					{ myX++; }
				}
            }
            else
            {
                for (int i = 0; i < Game.level.princeCount; i++)
                {
                    Prince prince = Game.level.princes[i];
                    // Only princes whose current frame column is at most 38 block movement, and
                    // only when this sprite's y lies strictly between prince.y - 8 and prince.y +
                    // 3.
                    if (prince.sequence.imageX[prince.frameIndex] <= 38
                            && y > prince.y - 8
                            && y < prince.y + 3)
                    {
                        // intersecao
                        int flag = 0;
                        int decremento = (myX > 0) ? 1 : -1;
                        int pos;
                        // Walks pixel by pixel from the leading edge toward the target; for myX ==
                        // 0 the loop never runs, so nothing is clipped.
                        for (pos = aux; pos != aux + myX; pos += decremento)
                        {
                            if (pos >= prince.x - 4 && pos < prince.x + 8)
                            {
                                flag = 1;
                                break;
                            }
                        }
                        if (flag != 0)
                        {
                            // Stops one pixel short of the first blocked pixel; for example, aux
                            // 10, myX 5 and a block at 13 gives myX = 13 - 1 - 10 = 2.
                            myX = pos - decremento - aux;
                            break;
                        }
                    }
                }
            }
        }
        x += myX;
        y += myY;
        // moved is true only when collision changed the step, not whenever the sprite moves.
        moved = (cornerX != myX);
    }

    /**
     * Every frame change also applies that frame's delta, so a sprite's position drifts with its
     * animation.
     */
    private final void setFrame(int frame)
    {
        frameIndex = frame;
        move(sequence.deltaX[frame], sequence.deltaY[frame]);
    }

    /**
     * A newSequence of -1 changes the state but keeps the current sequence.
     */
    void setState(int newState, int newSequence)
    {
        prevState = state;
        state = newState;
        if (newSequence != -1)
        {
            setSequence(newSequence);
        }
    }

    /**
     * Same edge and prince checks as move, but it only answers yes or no. The prince band here is
     * 10 pixels (x - 3 to x + 7), while move uses 12 (x - 4 to x + 8).
     */
    final boolean canMove(int dx, int dy)
    {
        if (facing != 0)
        {
            dx = 0 - dx;
        }
        int edgeX = x + ((facing == 0) ? -sequence.anchorX[frameIndex] : (int)sequence.anchorX[frameIndex]);
        if (collidable)
        {
            if (facing == 0)
            {
                edgeX = ((dx > 0) ? (edgeX + sequence.width[frameIndex]) : edgeX);
            }
            else
            {
                edgeX = ((dx >= 0) ? (edgeX) : (edgeX - sequence.width[frameIndex]));
            }
            
            if (Game.level.probeCell(edgeX + dx, y, false) != -1)
            {
                return false;
            }
            for (int i = 0; i < Game.level.princeCount; i++)
            {
                Prince prince = Game.level.princes[i];
                if (prince.sequence.imageX[prince.frameIndex] <= 38
                        && y > prince.y - 8
                        && y < prince.y + 3)
                {
                    int step = dx > 0 ? 1 : -1;
                    for (int pos = edgeX; pos != edgeX + dx; pos += step)
                    {
                        if (pos >= prince.x - 3 && pos < prince.x + 7)
                        {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    final boolean isOffScreen()
    {
        int screenX = x - Game.level.targetX;
		int screenY = y - Game.level.targetY;
        if (facing == 0)
        {
            screenX -= sequence.anchorX[frameIndex];
        }
        else
        {
            // When flipped, the anchor is measured from the frame's right side, so the left edge
            // is x - (width - 1 - anchorX).
            screenX -= sequence.width[frameIndex] - 1 - sequence.anchorX[frameIndex];
        }
        screenY -= sequence.height[frameIndex];
        // The screen is 176 by 208 pixels; y is the sprite's bottom edge, so height is subtracted
        // first.
        return 
			screenX >= 176 || 
			screenY >= 208 || 
			screenX + sequence.width[frameIndex] < 0 || 
			screenY + sequence.height[frameIndex] < 0;
    }

    void update()
    {
        if (dead)
        {
			return;
        }
		
        // The ground probe looks at the cell one pixel below the feet.
        if (autoFallEnabled && Game.level.probeCell(x, y + 1, true) == -1)
        {
			onFall();
        }
        if (sequence == null)
        {
			return;
        }

		// anima as sequencias
        if (sequence.duration[frameIndex] == 0)
        {
			return;
        }
        frameTimer++;
        if (frameTimer < sequence.duration[frameIndex])
        {
			// While a frame is held, its delta is applied every tick, not just once.
			move(sequence.deltaX[frameIndex], sequence.deltaY[frameIndex]);
			return;
        }
		
		// se no momento nao eh o ultimo frame da animacao, vai pro proximo 
        if (frameIndex < sequence.frameCount - 1)
        {
            frameTimer = 0;
            setFrame(++frameIndex);
            return;
        }
		
		// se eh o ultimo frame, mas nao eh pra repetir a animacao, nao faz nada
        if (!sequence.loops)
        {
			return;
        }
		// se eh o ultimo frame mas eh pra repetir a animacao, volta a animacao pro comeco
        frameTimer = 0;
        setFrame(0);
    }

    /**
     * Shares the frame tables and image with the source sprite rather than copying them, so they
     * must not be changed per instance.
     */
    final void copyFrom(Sprite copyMe)
    {
        sequences = copyMe.sequences;
        sequenceCount = copyMe.sequenceCount;
        layer = copyMe.layer;
        image = copyMe.image;
        // Requires copyMe to have at least one sequence.
        setSequence(0);
    }

    void draw(int whatLayer)
    {
        // 8192 is passed as the manipulation argument of drawImage to mirror the image
        // horizontally.
        int flip = facing == 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL;	// flipa a imagem horizontalmente? 8192 ou nada
        if (dead)
        {
			return;
        }
        if (isOffScreen())
        {
			return;
        }
		
        if (layer != whatLayer)
        {
			return;
        }

        int screenX = x - Game.level.targetX;
        int screenY = y - Game.level.targetY;
		
		int drawX = screenX;	// coluna donde comeca a desenhar o frame
		int drawY = screenY;	// linha donde comeca a desenhar o frame
		int img1x = 0;	// coluna daonde comeca a imagem a ser desenhada
		
        if (facing == 0)
        {
            drawX = screenX - sequence.anchorX[frameIndex];
            img1x = sequence.imageX[frameIndex];
        }
        else
        {
            drawX = screenX - (sequence.width[frameIndex] - 1 - sequence.anchorX[frameIndex]);
            // The flipped frame's column is measured from the right of an image that is flipWidth
            // wide: for flipWidth 100, imageX 20 and width 10, it starts at column 70.
            img1x = (flipWidth - sequence.imageX[frameIndex]) - sequence.width[frameIndex];
        }
        drawY = screenY - sequence.height[frameIndex];
        // Resets the clip to the whole screen first, so the frame's rectangle is not intersected
        // with a clip left over from an earlier draw.
        Game.graphics.setClip(0, 0, 176, 208);
        Game.graphics.clipRect(drawX, drawY, sequence.width[frameIndex], sequence.height[frameIndex]);
        Game.directGraphics.drawImage(
				image,
				drawX - img1x, 
				drawY - sequence.imageY[frameIndex], 
				Graphics.LEFT + Graphics.TOP, 
				flip);
    }

    /**
     * Re-selecting the current sequence does nothing, so a running animation is not restarted;
     * otherwise the sequence starts at frame 0 and its delta is applied.
     */
    private final void setSequence(int whatSeq)
    {
        FrameData frameData = sequences[whatSeq];
        if (sequence == frameData)
        {
			return;
        }
        sequence = frameData;
        setFrame(0);
        frameTimer = 0;
    }

    /**
     * True only on the last frame once its full duration has elapsed; false when there is no
     * sequence.
     */
    final boolean isSequenceDone()
    {
        if (sequence == null)
        {
			return false;
        }
        if (frameTimer > sequence.duration[frameIndex] - 1)
        {
            if (frameIndex < sequence.frameCount - 1)
            {
				return false;
            }
            return true;
        }
        return false;
    }

    final boolean hitsTrigger()
    {
        Minion[] minions = Game.level.minions;

        // Requires every entry of minions to be non-null.
        for (int i = 0; i < minions.length; i++)
        {
            if (minions[i].tryHit(this))
            {
                return true;
            }
        }
        return false;
    }

    void onActivate() {}	// empty!
}
