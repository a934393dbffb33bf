/*
 * Runs the shared AudioScreenTest jobs on the Audio501153 screen, giving its six expected row
 * titles, remote file URL and first clip's tags.
 */
package com.mivorio.dev603083.app925372;

public class Audio501153Test extends AudioScreenTest {
    public Audio501153Test() {
        super(Audio501153.class,
                "[Harbour Bell, Lighthouse Bell, Tide Report, Mivorio Coast Radio, Episode 1, Episode 2]",
                "http://media.example.com/audio501153/tide-report.mp3",
                "audio/a501153_harbour.ogg", "Harbour Bell", "Mivorio Sound Lab", "Coastal Bells", "2021");
    }
}
