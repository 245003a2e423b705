// armazena os dados de uma sequencia
public class FrameData
{
    /**
     * Parallel arrays, one entry per frame, each frameCount long after load.
     */
    short[] imageX =	null;
    short[] imageY =	null;
    short[] width =		null;
    short[] height =	null;
    short[] duration =	null;
    short[] deltaX =	null;
    short[] deltaY =	null;
    short[] anchorX =	null;
    int frameCount;	// qtd de frames contidos nesse frameData
    boolean loops =	false;	// se a animacao do frameData vai repetir em ciclo
}
