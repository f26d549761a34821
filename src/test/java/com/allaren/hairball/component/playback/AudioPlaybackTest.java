/*
 * Opens MainActivity, attaches a ListAudioView for an audio item served by the backend, and clicks
 * it. It waits until PlaybackManager's singleton holds that exact item and the main screen's audio
 * name label is shown with its description. It then clicks the mini-bar's close button and waits
 * for the manager's state to return to STOP and the label to hide. The manager is a static
 * singleton, so its state is shared by every test in the same process.
 */
package com.allaren.hairball.component.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.business.main.view.audio.ListAudioView;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An audio view starts playback through PlaybackManager; the main screen's mini-bar follows and stops it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {

    /** PlaybackManager.PlaybackState.STOP */
    private static final int STOP = 0;

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void tapAudioShowsTheMiniBarAndCloseStops() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().windowFocusChanged(true);
        MainActivity main = c.get();
        ListTopMediaBean song = new ListTopMediaBean();
        song.setFileType(MediaBean.AUDIO);
        // Worked example: a base URL ending in "api-client/" has that suffix removed, so the file
        // is read from "files/song.mp3" at the server root.
        song.setUrl(TestBackend.start().getBaseUrl().replace("api-client/", "") + "files/song.mp3");
        song.setDescription("测试歌曲");
        song.setAuthor("歌手");
        ListAudioView audio = new ListAudioView(main);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(audio);
        audio.setAudioMedia(song);
        audio.performClick();

        // == checks that the manager received this very bean. The label lookup is null-checked
        // because the mini-bar's view may not exist yet.
        TestBackend.waitFor(() -> PlaybackManager.getInstance().getCurrentMedia() == song
                && main.findViewById(R.id.tv_audio_name) != null && main.findViewById(R.id.tv_audio_name).isShown());
        // Any state other than STOP passes, so playback that is still preparing counts as started.
        assertNotEquals(STOP, PlaybackManager.getInstance().getState());
        assertEquals(true, ((TextView) main.findViewById(R.id.tv_audio_name)).getText().toString().contains("测试歌曲"));

        main.findViewById(R.id.btn_close_audio).performClick();
        TestBackend.waitFor(() -> PlaybackManager.getInstance().getState() == STOP);
        assertEquals(false, main.findViewById(R.id.tv_audio_name).isShown());
        c.pause().stop().destroy();
    }

}
