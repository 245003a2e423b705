import javax.microedition.lcdui.Image;

public class Pickup extends Sprite
{
    int kind;
    boolean activated;

    public Pickup(boolean load)
    {
        if (load)
        {
            loadSequences("i", false, false);
        }
        else
        {
            copyFrom(Game.pickup);
        }
    }

    final void update()
    {
        if (dead)
        {
            return;
        }
        // Once activated, a pickup stops updating and animating until reset.
        if (activated)
        {
            return;
		}
		
        super.update();

        int playerX = Game.player.x;
        int playerY = Game.player.y;
		// se player pode interagir com o coletavel
        if (Game.player.airborne && 
				Game.player.state == 0 && 
				playerX >= x - 13 &&
				playerX <= x + 13 && 
				playerY <= y + 2 && 
				playerY >= y - 1)
        {
			// player nao esta pegando o coletavel de costas
			if (playerX > x + 4)
			{
				if (Game.player.facing == 0)
				{
					return;
				}
			}
			else
			{
				if (playerX < x - 4)
				{
					if (Game.player.facing != 0)
					{
						return;
					}
				}
			}
			
			// agora finalmente, se player pode pegar o item, o item sofre efeitos simples
			switch (kind)
			{
				case 0:
					// Kinds 0 to 2 need the down action held. Kind 0 is refused at
					// health 5 and kind 2 at health 3 or more; the rest is left to the
					// player's states.
					if (Game.player.health == 5 || !Game.grabHeld)
					{
						break;
					}
					Game.player.setState(25, 25);
					Game.player.potion = this;
					activated = true;
					break;
				
				case 1:
					if (!Game.grabHeld)
					{
						break;
					}
					Game.player.setState(26, 25);
					Game.player.potion = this;
					activated = true;
					break;	
				
				case 2:
					if (Game.player.health >= 3 || !Game.grabHeld)
					{
						break;
					}
					Game.player.setState(24, 25);
					Game.player.potion = this;
					activated = true;
					break;	
				
				case 3:
					dead = true;
					break;	
			}
        }

		// A kind 3 pickup also disappears when the player is near the checkpoint, whether or not it
		// was collected.
		if (playerX >= Game.level.checkpointX - 5 
				&& playerX <= Game.level.checkpointX + 5 
				&& playerY <= Game.level.checkpointY + 16 
				&& playerY >= Game.level.checkpointY - 16 
				&& kind == 3)
		{
			dead = true;
		}
    }

    final void reset()
    {
        dead = false;
        activated = false;
    }

    /**
     * Always draws on layer 0, ignoring the layer argument; kind 3 swaps in images[15] only for
     * that draw.
     */
    final void draw(int layer)
    {
        if (kind == 3)
        {
            Image currentImage = image;
			image = Game.images[15];
            super.draw(0);
            image = currentImage;
        }
        else
        {
            super.draw(0);
        }
    }


}
