package calbefen;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

public class MidiMusic implements Audio
{
    /**
     * MIDI meta event type for end of track.
     */
    private static final int END_OF_TRACK = 47;

    /**
     * One sequencer is shared by every MidiMusic; it is opened by the first and closed when the
     * last is disposed.
     */
    private static volatile Sequencer sequencer;
    /**
     * Holds the instances not yet disposed; an empty set means the sequencer can be closed.
     */
    private static Set midiMusicSet;

    private Sequence sequence;
    private AudioListener audioListener;

    // the listener that receives the end-of-track notification of the last set sequence
    private static volatile AudioListener controlListener;

    // initialize the userListener
    private final AudioListener USER_LISTENER = new AudioListener()
    {
        // Fires only when this instance started playback with play; controlListener is compared to
        // this listener by identity.
        public void audioStopped()
        {
            synchronized (MidiMusic.class)
            {
                if (sequencer == null) return;

                // the last set sequence did not notify when it finished
                if (controlListener != this) return;

                AudioListener audioListener = MidiMusic.this.audioListener;
                
                // call the callback function that notifies the end of audio
                if (audioListener != null) audioListener.audioStopped();
            }
        }
    };

    // initialize the loopListener
    private static final AudioListener LOOP_LISTENER = new AudioListener()
    {
        public void audioStopped()
        {
            synchronized (MidiMusic.class)
            {
                // The listener runs on the sequencer's event thread and may arrive after a dispose
                // has already nulled the sequencer.
                if (sequencer == null) return;

                // the last set sequence did not notify when it finished
                if (controlListener != this) return;

                // keep looping
                if (sequencer.isRunning()) sequencer.stop();
                // Looping means rewind and restart on every end of track.
                sequencer.setTickPosition(0);
                sequencer.start();
            }
        }
    };

    // a meta event listener that is used to callback the Midi end-of-track events
    private static final MetaEventListener META_EVENT_LISTENER = new MetaEventListener()
    {
        public void meta(MetaMessage meta)
        {
            // no sequencer was created
            if (sequencer == null) return;

            if (meta.getType() == END_OF_TRACK)
            {
                AudioListener listener = controlListener;

                // when the sequence has ended
                if (listener != null) listener.audioStopped();
            }
        }
    };

    public MidiMusic(URL url)
    {
        this(url, null);
    }

    public MidiMusic(URL fileURL, AudioListener audioListener)
    {
        try
        {
            // The instance joins the shared set before the sequence loads, so a failed load still
            // counts it as a user.
            initSequencer();

            sequence = MidiSystem.getSequence(fileURL);

            // initialize the end-of-audio listener
            setAudioListener(audioListener);
        }

        catch(Throwable throwable)
        {
            throw new RuntimeException("Error loading music \"" + fileURL + "\".", throwable);
        }
    }

    // the userListener plays the sequence once
    public void play()
    {
        startSequence(USER_LISTENER);
    }

    // the loopListener loops the sequence forever
    public void loop()
    {
        startSequence(LOOP_LISTENER);
    }

    private void startSequence(AudioListener listener)
    {
        synchronized(MidiMusic.class)
        {
            // After the last dispose, play and loop do nothing.
            if (sequencer == null) return;

            try
            {
                // stop the sequencer from playing the current sequence
                stop();

                // set the current sequence to the sequencer
                sequencer.setSequence(sequence);

                // set the tick position back to the starting point
                sequencer.setTickPosition(0);

                // save the current listener so that the end-of-track callback reaches it
                controlListener = listener;

                // start the sequence from the begining
                sequencer.start();
            }
            catch (Throwable throwable)
            {
                throw new RuntimeException("Unable to play midi sequence.", throwable);
            }
        }
    }

    public void stop()
    {
        synchronized (MidiMusic.class)
        {
            // controlListener is cleared first so that an end-of-track event already on its way is
            // ignored.
            if (sequencer == null) return;

            // removes the controlListener so that no callback message is sent
            controlListener = null;

            // calls the sequencer's stop() method which prevents the end-of-track message from happening
            if (sequencer.isRunning()) sequencer.stop();
        }
    }

    public void setAudioListener(AudioListener audioListener)
    {
        this.audioListener = audioListener;
    }

    public void clearAudioListener()
    {
        audioListener = null;
    }

    public void dispose()
    {
        synchronized(MidiMusic.class)
        {
            // handle case where dispose is called twice
            if (sequencer == null) return;

            // stop the music only if it is this instance's, and close the sequencer if this is the
            // last sound
            if (sequencer.getSequence() == sequence) stop();
            // A second dispose of the same instance while others remain changes nothing more.
            midiMusicSet.remove(this);
            if (midiMusicSet.size() != 0) return;

            sequencer.removeMetaEventListener(META_EVENT_LISTENER);
            sequencer.close();
            sequencer = null;
        }
    }

    /**
     * Finalization disposes the instance, so a dropped instance still releases its share of the
     * sequencer.
     */
    protected void finalize() throws Throwable
    {
        dispose();
    }

    private void initSequencer()
    {
        synchronized(MidiMusic.class)
        {
            if (midiMusicSet == null) midiMusicSet
                = Collections.synchronizedSet(new HashSet());

            midiMusicSet.add(this);

            // check to see if we already initialized the sequencer
            if (sequencer != null) return;

            try
            {
                // get a reference to a sequencer that is not yet connected to a synthesizer
                sequencer = MidiSystem.getSequencer(false);
                // getSequencer may give null on some systems, and this turns that into an error.
                if (sequencer == null) throw new RuntimeException("Unable to obtain any midi system sequencer.");

                // open the sequencer
                sequencer.open();
                sequencer.addMetaEventListener(META_EVENT_LISTENER);

                // Connect it to the synthesizer; the loading causes a delay
                if (!(sequencer instanceof Synthesizer))
                {
                    // A sequencer that is not itself a synthesizer is wired to the default
                    // synthesizer so it can make sound.
                    Synthesizer synth = MidiSystem.getSynthesizer();
                    synth.open();
                    Receiver synthReceiver = synth.getReceiver();
                    Transmitter seqTransmitter = sequencer.getTransmitter();
                    seqTransmitter.setReceiver(synthReceiver);
                }
            }
            catch (Throwable throwable)
            {
                // leave no half set up sequencer for the next instance to take as ready
                if (sequencer != null) sequencer.close();
                sequencer = null;
                throw new RuntimeException("Error initializing midi system sequencer.", throwable);
            }
        }
    }
}
