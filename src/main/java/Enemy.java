/**
 * Enemy sprite that animates each tick and picks its draw layer from the player's position. While
 * on screen and on its first frame, it calls onTouch on each live, non-visible level sprite inside
 * a small box around it.
 */
public class Enemy extends Sprite
{
    public Enemy(boolean load)
    {
        if (load)
        {
            loadSequences("b", false, false);
        }
        else
        {
            copyFrom(Game.enemy);
        }
        collidable = false;
        autoFallEnabled = false;
    }

    final void update()
    {
        super.update();
        if (isOffScreen())
        {
            return;
        }
        if (Game.player.state == 11)
        {
			layer = 0;
        }
        else
        {
			if (Game.player.x > x)
			{
				layer = 0;
			}
			else
			{
				layer = 1;
			}
        }
        int count = Game.level.spriteCount;
		int spriteFrame = frameIndex;
		
		// se nao for o primeiro frame, nao faz nada
		if(spriteFrame != 0)
			return;
		
		int i = 0;
		while (i < count)
		{
			Sprite s = Game.level.sprites[i];
			int spriteX = s.x;
			int spriteY = s.y;
			int life = s.health;
			// With enemy x=100, the default reaches accept sprite x 93 to 101. A left reach of 16
			// widens this to 85 to 101.
			int leftReach = 8;
			int rightReach = 2;
			// player sendo perseguido
			if (i == 0 && Game.player.swordDrawn)
			{
				if (s.facing == 0)
				{
					leftReach = 16;
				}
				else
				{
					rightReach = 12;
				}
			}
			
			// se o inimigo estiver tocando em algum sprite e esse sprite estiver vivo
			if (
				spriteX > x - leftReach && 
				spriteX < x + rightReach && 
				spriteY > y - 8 && 
				spriteY < y + 3 && 
				life > 0 && 
				!s.visible)
			{
				s.onTouch();
			}
			
			i++;
		}
    }
}
