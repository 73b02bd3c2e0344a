package calbefen;

/**
The AudioListener interface allows an object to receive
notification whenever a sound completes.

@see calbefen.Audio
*/
public interface AudioListener
{
    /**
    Callback method that is called when an Audio stops because it finished
    playing.
    
    @see calbefen.Audio#stop
    */
    public void audioStopped();
}
