/*
 * Runs the AudioScreenTest jobs on the Audio491217 screen, passing its row titles, remote file URL
 * and first clip's tags.
 */
package com.mivorio.dev603083.app925372;

public class Audio491217Test extends AudioScreenTest {
    public Audio491217Test() {
        super(Audio491217.class,
                "[Harbor Bell, Meadow Tone, Field Recording, Mivorio Live, Episode 1, Episode 2]",
                "http://media.example.com/audio491217/field.mp3",
                "audio/a491217_harbor.ogg", "Harbor Bell", "Mivorio Coast", "Bells", "2020");
    }
}
