/*
 * Runs every AudioScreenTest job on the Audio491212 screen with that screen's row titles, remote
 * file URL and first clip's tags.
 */
package com.mivorio.dev603083.app925372;

public class Audio491212Test extends AudioScreenTest {
    public Audio491212Test() {
        super(Audio491212.class,
                "[Sunrise Bells, Harbour Tones, Evening Lecture, Mivorio Live, Episode 1, Episode 2]",
                "http://media.example.com/audio491212/lecture.mp3",
                "audio/a491212_sunrise.ogg", "Sunrise Bells", "Mivorio Ensemble", "Daybreak", "2020");
    }
}
