package calbefen;

import java.applet.AudioClip;

/**
The Audio interface provides basic methods to play, loop, and stop a
sound. These methods are inherited from the
java.applet.AudioClip interface. The interface also provides methods
for specifying an AudioListener to notify the end of an audio and
for releasing the audio system allocation.

@see calbefen.AudioListener
@see java.applet.AudioClip
*/
public interface Audio extends AudioClip
{
    /**
    Sets the AudioListener.
    
    @param audioListener an object that is notified when
    this Audio stops playing
    */
    public void setAudioListener(AudioListener audioListener);

    /**
    Removes the AudioListener.
    */
    public void clearAudioListener();
    
    /**
    Frees up the system resources which are dedicated to this Audio.
    Also, stops this Audio if it is playing. Once this method is called,
    this Audio is defunct and any further usage of it is an error.
    */
    public void dispose();
}
