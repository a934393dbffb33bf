/*
 * Runs the shared AudioScreenTest jobs on the Audio491209 screen, giving its expected row titles,
 * remote file URL and first clip's tags.
 */
package com.mivorio.dev603083.app925372;

public class Audio491209Test extends AudioScreenTest {
    public Audio491209Test() {
        super(Audio491209.class,
                "[Morning Chime, Evening Chime, Studio Interview, Mivorio Radio, Episode 1, Episode 2]",
                "http://media.example.com/audio491209/interview.mp3",
                "audio/a491209_morning.ogg", "Morning Chime", "Mivorio Studio", "Chimes", "2019");
    }
}
