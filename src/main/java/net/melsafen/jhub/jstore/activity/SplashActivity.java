/*
 * Shows the splash screen, then routes to the intro slides or the dashboard. onCreate attaches a
 * GLSurfaceView whose renderer stores the GPU renderer string in preferences and logs renderer and
 * vendor. onStart calls setupViews, which animates the footer. With more than two CPUs it then
 * plays staggered fade-ins on the six logo views; otherwise it waits two seconds. Both paths end
 * in goNext, which picks the next screen from isFirstTime and finishes the splash.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.NotificationUtil;
import net.melsafen.jhub.util.PrefsHelper;

public class SplashActivity extends BaseActivity {

    LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("SplashActivity");
    /**
     * Logo views faded in by startLogoAnimations; its loop indexes 0 to 5, so it depends on this
     * array holding six ids.
     */
    private int[] logoIds = new int[]{R.id.imgLogo1, R.id.imgLogo2, R.id.imgLogo3, R.id.imgLogo4, R.id.imgLogo5, R.id.imgLogo6};

    /**
     * Counts sysfs entries named cpu followed by digits; cpu0 to cpu3 gives 4, while names such as
     * cpufreq or cpuidle fail the pattern. Any exception, including the null array returned when
     * the directory can't be listed, yields 1.
     */
    private int countCpuFiles() {
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }

            });
            return files.length;
        } catch (Exception ignored) {
            return 1;
        }
    }

    private int getCpuCount() {
        // From API 17 the runtime count is used; older releases fall back to counting sysfs
        // entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return countCpuFiles();
        }
    }

    private void startLogoAnimations() {
        for (int i = 0; i < 6; i++) {
            final int index = i;
            // For index i the fade lasts i*200+80 ms and starts after i*80 ms. View 0 runs from 0
            // to 80 ms; view 5 starts at 400 ms and lasts 1,080 ms, ending at 1,480 ms, the latest
            // of all six.
            Animation animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(i * 200 + 80);
            animation.setStartOffset(i * 80);
            findViewById(logoIds[i]).startAnimation(animation);
            // Only the last animation gets a listener because it ends last; navigation follows 500
            // ms after it ends, using that logo as the shared view.
            if (i == 5) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation a) {
                    }

                    public void onAnimationRepeat(Animation a) {
                    }

                    public void onAnimationEnd(Animation a) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goNext(findViewById(logoIds[index]));
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * Returns early if the activity is already finishing, so a late delayed callback starts no
     * second screen.
     */
    protected void goNext(View sharedView) {
        log.info("layout size: " + GeneralUtil.getScreenSizeLabel());
        log.info("layout dpi: " + GeneralUtil.getDensityLabel());

        if (isFinishing()) {
            return;
        }
        if (isFirstTime()) {
            GeneralUtil.startActivityWithTransition(this, new Intent(getBaseContext(), IntroSlidingActivity.class), sharedView);
        } else {
            GeneralUtil.startActivityWithTransition(this, new Intent(getBaseContext(), ParsHubDashboardActivity.class), sharedView);
        }
        finish();
    }

    /**
     * Returns true only when PREFS_FIRST_TIME is still true (default true) and no pending install
     * prompt applies. A prompt key is built from the bundle package name plus version code, or
     * from content type plus uuid. If that key reads true (default true), this returns false,
     * which sends the user past the intro to the dashboard.
     */
    protected boolean isFirstTime() {
        boolean firstTime = PrefsHelper.getBooleanPref(this, "PREFS_FIRST_TIME", true);
        if (!firstTime) {
            return false;
        } else {
            if(JHubApp.bundlePackageName != null &&
                    PrefsHelper.getBooleanPref(this, "PREFS_PROMPT_INSTALL_ASSET" +
                    JHubApp.bundlePackageName + JHubApp.bundleVersionCode, true)){
                return false;
            } else if(JHubApp.uuid != null && JHubApp.contentType != null &&
                    PrefsHelper.getBooleanPref(this, "PREFS_PROMPT_INSTALL_ASSET" +
                            JHubApp.contentType + JHubApp.uuid, true)){
                return false;
            }
        }
        return true;
    }

    /**
     * Layout inflated in onCreate.
     */
    protected int getLayoutId() {
        return R.layout.splash_parshub;
    }

    /**
     * Runs from onStart, so returning to this screen restarts the footer animation and the logo
     * animations or timer.
     */
    protected void setupViews() {
        ((TextView) findViewById(R.id.textVersion)).setText("ver." + GeneralUtil.getAppVersionName(this));
        Animation in = AnimationUtils.loadAnimation(this, R.anim.translate_in_up);
        findViewById(R.id.linFooter).startAnimation(in);
        // Devices with more than two CPUs get the logo animation; others leave after a fixed 2,000
        // ms delay, using the first logo as the shared view.
        if (getCpuCount() > 2) {
            // Posting to the content view defers the animations until the view is attached and
            // laid out.
            findViewById(android.R.id.content).post(new Runnable() {
                @Override
                public void run() {
                    startLogoAnimations();
                }
            });
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goNext(findViewById(logoIds[0]));
                }
            }, 2 * 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.global);
        ThemedActivityHelper.setTranslucentStatus(this);

        setContentView(getLayoutId());

        try {
            // Throwable is caught so a missing or failing GL surface is only logged and the splash
            // still proceeds.
            GLSurfaceView dGLView = (GLSurfaceView) findViewById(R.id.spsurface);
            dGLView.setEGLContextClientVersion(2);
            // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
            // stencil buffer.
            dGLView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            dGLView.setRenderer(new GlRenderer());
        } catch (Throwable t) {
            log.error("Unable to detect GPU", t);
        }

        DialogPal.clearShownIds();
    }

    /**
     * Renderer used only to read GL strings; each frame just clears to the transparent black set
     * in onSurfaceCreated.
     */
    private class GlRenderer implements GLSurfaceView.Renderer {
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        /**
         * Runs on the GL thread and stores the GL_RENDERER string under PREFS_GPU_RENDERER.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            try {
                gl.glClearColor(0, 0, 0, 0);
                PrefsHelper.putStringPref(SplashActivity.this, "PREFS_GPU_RENDERER", gl.glGetString(GL10.GL_RENDERER));
                log.info("GL_RENDERER: " + gl.glGetString(GL10.GL_RENDERER));
                log.info("GL_VENDOR: " + gl.glGetString(GL10.GL_VENDOR));
            } catch (Throwable t) {
                log.error("Unable to detect GPU", t);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupViews();
        NotificationUtil.clearAll();
    }

}
