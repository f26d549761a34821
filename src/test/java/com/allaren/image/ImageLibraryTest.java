/*
 * Exercises the image library through AdoreImageView. uploadPng places a generated PNG on
 * TestBackend through a multipart post to upload/user, view() builds a view wired to a Heard
 * listener, and each test calls displayImage and then polls until Heard records a source or an
 * error. Cache state is read through ImageLoader.with(...).getConfiguration(): the first test
 * loads one URL from the network, then from memory, then from disk after clearing memory. Other
 * tests check decoded sizes, shape styles and the error drawable.
 */
package com.allaren.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.decode.ImageDecoder;
import com.allaren.image.drawable.ImageAttrs;
import com.allaren.image.request.CancelCause;
import com.allaren.image.request.DisplayListener;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.ImageFrom;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The image library as App sets it up (ImageLoaderConfig): stand-in picture to AdoreImageView, caches, sizes, shapes, errors. */
@RunWith(RobolectricTestRunner.class)
public class ImageLibraryTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** What the view's listener heard last. */
    static class Heard implements DisplayListener {
        ImageFrom from;
        /**
         * Both stay null until a callback fires, and only the latest value is kept; the tests wait
         * until either is set.
         */
        ErrorCause error;

        @Override public void onStarted() { }
        @Override public void onCompleted(Drawable drawable, ImageFrom f, ImageAttrs attrs) { from = f; }
        @Override public void onError(ErrorCause cause) { error = cause; }
        @Override public void onCanceled(CancelCause cause) { }
    }

    /** Uploads a w x h PNG to the stand-in as the app does (upload/user) and returns its URL. */
    public static String uploadPng(int w, int h) throws IOException {
        // Signs in only when there is no session token, so later uploads reuse the existing
        // session.
        if (UserSession.getToken() == null) {
            TestBackend.signIn("13900077001", "pass1234");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank RGB image of the requested size is encoded with ImageIO on the JVM, so each
        // upload has exactly w x h pixels.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
        // Two parts: "parameter" with the token as JSON, and the file part named p.png.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("parameter", null, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        "{\"token\":\"" + UserSession.getToken() + "\"}"))
                .addFormDataPart("p.png", "p.png", RequestBody.create(MediaType.parse("multipart/form-data"), png.toByteArray()))
                .build();
        Request request = new Request.Builder().url(TestBackend.start().getBaseUrl() + "upload/user").post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The URL is read from data.url in the JSON reply.
            return JSON.parseObject(response.body().string()).getJSONObject("data").getString("url");
        }
    }

    static AdoreImageView view(Heard heard) {
        AdoreImageView view = new AdoreImageView(RuntimeEnvironment.getApplication());
        view.setDisplayListener(heard);
        return view;
    }

    @Test
    public void pictureFromTheStandInShowsAndIsCached() throws IOException {
        String url = uploadPng(80, 60);
        Heard heard = new Heard();
        AdoreImageView view = view(heard);
        view.displayImage(url);
        TestBackend.waitFor(() -> heard.from != null || heard.error != null);
        assertEquals(ImageFrom.NETWORK, heard.from);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Without size options the 80x60 picture is decoded at full size.
        assertEquals(80, shown.getWidth());
        assertEquals(60, shown.getHeight());
        ImageLoader loader = ImageLoader.with(RuntimeEnvironment.getApplication());
        assertTrue(loader.getConfiguration().getDiskCache().contains(url));

        // Same picture again: from memory at once, the very bitmap.
        Heard again = new Heard();
        AdoreImageView second = view(again);
        second.displayImage(url);
        // Checked without waiting, so the memory-cache hit must be delivered within displayImage
        // and reuse the same Bitmap instance.
        assertEquals(ImageFrom.MEMORY_CACHE, again.from);
        assertSame(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());

        // Memory gone: from the disk cache, not the network.
        loader.getConfiguration().getMemoryCache().clear();
        Heard disk = new Heard();
        view(disk).displayImage(url);
        TestBackend.waitFor(() -> disk.from != null || disk.error != null);
        assertEquals(ImageFrom.DISK_CACHE, disk.from);
    }

    @Test
    public void decodedSizeFollowsMaxSizeAndLongImagesKeepTheirShortSide() throws IOException {
        String url = uploadPng(800, 600);
        Heard heard = new Heard();
        AdoreImageView view = view(heard);
        view.getOptions().setMaxSize(200, 200);
        view.displayImage(url);
        TestBackend.waitFor(() -> heard.from != null || heard.error != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        // MaxSize 200x200 on an 800x600 picture gives 200x150, keeping the 4:3 ratio.
        assertEquals(150, shown.getHeight());

        // The app's size rules (ImageLoaderConfig): a tall 600x3000 picture for a 300x300 view keeps
        // its width readable (no sampling), a plain one is halved; a target larger on both sides is no long scale.
        ImageConfiguration config = ImageLoader.with(RuntimeEnvironment.getApplication()).getConfiguration();
        ImageDecoder decoder = new ImageDecoder(config);
        DisplayOptions plain = new DisplayOptions();
        // 600x3000 for a 300x300 target keeps sample size 1, while 600x700 is sampled by 2.
        assertEquals(1, decoder.calculateSampleSize(RuntimeEnvironment.getApplication(), plain, 600, 3000, 300, 300));
        assertEquals(2, decoder.calculateSampleSize(RuntimeEnvironment.getApplication(), plain, 600, 700, 300, 300));
        assertTrue(config.getSizeCalculator().needsLongImageScale(1000, 100, 500, 500));
        // 1000x100 into 500x500 needs long scaling, but a 100x10 picture smaller than the target
        // on both sides does not.
        assertFalse(config.getSizeCalculator().needsLongImageScale(100, 10, 500, 500));
        assertFalse(config.getSizeCalculator().isTallImage(100, 250));
        // For a width of 100, a height of 250 is not tall and 251 is, so the tall test is a ratio
        // above 2.5.
        assertTrue(config.getSizeCalculator().isTallImage(100, 251));
    }

    @Test
    public void circleAndRoundStylesShapeThePicture() throws IOException {
        String url = uploadPng(90, 60);
        Heard circle = new Heard();
        AdoreImageView avatar = view(circle);
        avatar.setOptionsByName(ImageStyle.CIRCLE);
        avatar.displayImage(url);
        TestBackend.waitFor(() -> circle.from != null || circle.error != null);
        Bitmap round = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The circle style crops the 90x60 picture to a 60x60 square on its short side, with alpha
        // for the transparent corners.
        assertEquals(60, round.getWidth());
        assertEquals(60, round.getHeight());
        assertTrue(round.hasAlpha());

        Heard rect = new Heard();
        AdoreImageView card = view(rect);
        card.setOptionsByName(ImageStyle.ROUND_RECT);
        card.displayImage(url);
        TestBackend.waitFor(() -> rect.from != null || rect.error != null);
        Bitmap corners = ((BitmapDrawable) card.getDrawable()).getBitmap();
        assertEquals(90, corners.getWidth());
        assertEquals(60, corners.getHeight());
        // The rounded-rectangle style keeps the full 90x60 size and uses ARGB_8888 for the
        // transparent corners.
        assertEquals(Bitmap.Config.ARGB_8888, corners.getConfig());
        // The shaped copy is kept on disk (setCacheProcessedImageInDisk).
        assertNotNull(ImageLoader.with(RuntimeEnvironment.getApplication()).getConfiguration().getDiskCache()
                .get(com.allaren.image.request.ImageRequest.makeKey(url, card.getOptions()) + "_processed"));
    }

    @Test
    public void failedUrlShowsTheStylesErrorImage() {
        Heard heard = new Heard();
        AdoreImageView avatar = view(heard);
        avatar.setOptionsByName(ImageStyle.CIRCLE);
        // A file path the backend does not serve, under the server root rather than api-client/.
        avatar.displayImage(TestBackend.start().getBaseUrl().replace("api-client/", "") + "files/none_404.png");
        TestBackend.waitFor(() -> heard.from != null || heard.error != null);
        assertEquals(ErrorCause.DOWNLOAD_FAIL, heard.error);
        Drawable expected = ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), R.drawable.shape_circle_loading);
        // The error drawable is compared by class and intrinsic width, since the view's drawable
        // is a separate instance from the one loaded here.
        assertEquals(expected.getClass(), avatar.getDrawable().getClass());
        assertEquals(expected.getIntrinsicWidth(), avatar.getDrawable().getIntrinsicWidth());
    }
}
