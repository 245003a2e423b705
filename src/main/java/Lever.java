public class Lever extends Sprite
{
    boolean triggered;
    Sprite target;	// qual o objeto de efeito da alavanca

    public Lever(boolean load)
    {
        if (load)
        {
            loadSequences("s", false, false);
        }
        else
        {
            copyFrom(Game.lever);
        }
        triggered = false;
        collidable = false;
        autoFallEnabled = false;
    }

    /**
     * Triggers on the first airborne tick inside the box. Leaving the box while still airborne
     * re-arms it; landing inside the box keeps it triggered.
     */
    final void update()
    {
        int playerX = Game.player.x;
        int playerY = Game.player.y;

		// se player nao pulando, nao faz nada
        if (Game.player.airborne)
        {
			// se player colide com o sprite
            if (playerY < y && playerY > y - 6 && 
				   playerX > x - 14 && playerX < x + 10)
            {
				// ativa a alavanca
                if (!triggered)
                {
                    triggered = true;
                    // target must be set before the player can reach the lever.
                    target.onActivate();
                }
            }
            else
            {
				// volta a alavanca pra situacao desativada
                if (triggered)
                {
                    triggered = false;
                }
            }
        }		
    }

    final void drawIdle()
    {
        if (!triggered)
        {
            super.draw(0);
        }
    }

    final void clearTriggered()
    {
        triggered = false;
    }
}
