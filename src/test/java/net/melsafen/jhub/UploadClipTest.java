/*
 * Follows a clip upload from the clip shop to the content list. The steps are the uploader
 * sign-up, picking the one video on the device, the upload form and the new title shown in the
 * list. Each screen change or condition gets a time limit, and Social.show returns a screen's
 * texts wherever a message is checked.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import net.melsafen.jhub.jstore.activity.MyContentActivity;
import net.melsafen.jhub.jstore.activity.UGCSignUpActivity;
import net.melsafen.jhub.jstore.activity.UploadClipActivity;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Upload a clip: the clip shop's upload button, sign-up as an uploader, the upload form, my content. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class UploadClipTest {

    @Test
    public void aNewUploaderSignsUpUploadsAClipAndFindsItInMyContent() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("omid");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file is written under target so that the path given to the video listing below
        // points at a file that exists.
        File video = new File("target/clip-rain.mp4");
        Files.write(video.toPath(), "a short video of rain".getBytes("UTF-8"));
        // Pairs this path and name with the DATA and DISPLAY_NAME video columns; the upload screen
        // must later show exactly one thumbnail for it.
        Social.deviceHolds(MediaStore.AUTHORITY, new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME },
                video.getAbsolutePath(), video.getName());

        Activity shop = Screens.start(GeneralUtil.createIntroShopIntent(RuntimeEnvironment.getApplication(), "CLIP", false));
        // For an account not yet signed up as an uploader, this button must lead to the sign-up
        // form, as the next assertion requires.
        shop.findViewById(R.id.btnVideoCall).performClick();
        Activity signUp = Social.next(shop, 3000);
        assertTrue(signUp instanceof UGCSignUpActivity);
        Screens.idle(1000);
        // Next on the empty form must keep the user on it and show the name_required message.
        signUp.findViewById(R.id.btnNext).performClick();
        assertTrue(Social.show(signUp, "ugc-empty").contains(signUp.getString(R.string.name_required)));
        ((EditText) signUp.findViewById(R.id.name)).setText("Omid");
        ((EditText) signUp.findViewById(R.id.family)).setText("Karimi");
        ((EditText) signUp.findViewById(R.id.email)).setText("omid@example.org");
        // With name, family name and email filled, Next moves on to the upload screen.
        signUp.findViewById(R.id.btnNext).performClick();

        Activity upload = Social.next(signUp, 3000);
        assertTrue(upload instanceof UploadClipActivity);
        RecyclerView thumbnails = (RecyclerView) upload.findViewById(R.id.recycler_view);
        assertTrue(Social.await(() -> thumbnails.getChildCount() == 1, 5000));
        Social.show(upload, "upload-videos");
        thumbnails.getChildAt(0).performClick();
        Screens.idle(500);
        // Sending the chosen video opens the form, whose preview list then gets up to 5 s to fill
        // with frames.
        upload.findViewById(R.id.btnSendServer).performClick();
        RecyclerView frames = (RecyclerView) upload.findViewById(R.id.recycler_preview);
        Social.await(() -> frames.getAdapter() != null && frames.getAdapter().getItemCount() > 0, 5000);
        Social.show(upload, "upload-form");
        // A new collection is typed and submitted, with a second of idle before the form itself is
        // submitted.
        upload.findViewById(R.id.addCollection).performClick();
        ((EditText) upload.findViewById(R.id.txtCollection)).setText("Weather");
        upload.findViewById(R.id.submitCollection).performClick();
        Screens.idle(1000);
        // Submitting without a title must raise the insert_title toast, which appears in
        // Social.show's texts with a "toast: " prefix.
        upload.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Social.show(upload, "upload-empty").contains("toast: " + upload.getString(R.string.insert_title)));
        ((EditText) upload.findViewById(R.id.title)).setText("Rain on the roof");
        ((EditText) upload.findViewById(R.id.tags)).setText("rain");
        upload.findViewById(R.id.addTags).performClick();
        ((EditText) upload.findViewById(R.id.commentSmall)).setText("Rain on a tin roof.");
        ((EditText) upload.findViewById(R.id.commentBig)).setText("Two minutes of rain falling on a tin roof at night.");
        upload.findViewById(R.id.btnSubmit).performClick();
        // The filled form gets up to 10 s to open the content list, which then gets 5 s to show
        // the new title among its rows.
        Activity mine = Social.next(upload, 10000);
        assertTrue(mine instanceof MyContentActivity);
        RecyclerView clips = (RecyclerView) mine.findViewById(R.id.recycler_view);
        assertTrue(Social.await(() -> Social.rows(mine.getWindow().getDecorView()).contains("Rain on the roof"), 5000));
        Social.show(mine, "mycontent");
    }
}
