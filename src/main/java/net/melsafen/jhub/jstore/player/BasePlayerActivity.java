/*
 * Gives full-screen player activities their shared lifecycle. onCreate resets QualityManager,
 * applies the theme, sets the subclass's layout, reads the data Uri and an optional PARAM_UUID
 * extra, and installs a shared cookie manager. It then loads the resume position, prepares the
 * view and calls the subclass's initPlayer, which creates the player field. onPause, onResume,
 * onRestart and onDestroy each pass that field to a helper that acts only when it is non-null. The
 * view gets this activity as its playback preparer, so d() reruns initPlayer.
 */
package net.melsafen.jhub.jstore.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import b.b.a.a.j0;
import b.b.a.a.t0.v;
import b.b.a.a.z;

import app.log.LoggerFactory;

import com.google.android.exoplayer2.ui.PlayerView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.activity.ActivityFlag;
import net.melsafen.jhub.jstore.activity.BaseActivity;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.jstore.service.AppService;

public abstract class BasePlayerActivity extends BaseActivity implements ActivityFlag, z {

    private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("ExoPlayerActivity");
    
    /**
     * Durations in milliseconds (15000, 50000, 1000, 2000). Each subclass's initPlayer passes them
     * in this order to its load-control builder.
     */
    protected static final int MIN_BUFFER = 15 * 1000;
    protected static final int MAX_BUFFER = 50 * 1000;
    protected static final int MIN_START_BUFFER = 1 * 1000;
    protected static final int MIN_REBUFFER = 2 * 1000;
    
    protected ThemedActivityHelper activityHelper;

    protected PlayerView playerView;
    protected j0 player;
    protected v mediaSource;
    protected b.b.a.a.v0.c_2 trackSelector;
    
    protected Uri uri;
    /**
     * Stays null when the intent has no PARAM_UUID extra, and is then passed on as null. If the
     * extra is present but not a long, getLongExtra yields -1.
     */
    protected Long uuid;
    /**
     * Set by loadResumePosition before initPlayer runs. When it is null, initPlayer skips its
     * position step.
     */
    protected Long position;
    
    /**
     * Static, so every player activity in the process shares it. Its policy accepts only cookies
     * from the server that sent them.
     */
    private static final CookieManager cookieManager = new CookieManager();
    static {
    	cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
    
    protected abstract int getLayoutId();
    
    /**
     * The default reads the stored position for uuid. It must run before initPlayer, which reads
     * position.
     */
    protected void loadResumePosition() {
    	position = AppService.getInstance().getPlayerPosition(uuid);
    }
    
    private void initPlayerView() {
    	playerView = (PlayerView) findViewById(R.id.player_view);
		
		// These dimensions are only logged, and nothing below uses them.
		int height = playerView.getResources().getConfiguration().screenHeightDp;
		int width = playerView.getResources().getConfiguration().screenWidthDp;
		
		log.debug("height : " + height + " width: " + width);
		
		playerView.setUseController(true);
		playerView.requestFocus();
		playerView.setErrorMessageProvider(new com.google.android.exoplayer2.ui.c_2());
		playerView.setPlaybackPreparer(this);
    }
    
    protected abstract void initPlayer();
    
    protected void onPlaybackEnded() {
    	AppService.getInstance().deletePlayerMeta(uuid);
    }
    
    private void pausePlayback() {
        if (player != null) {
        	player.a(false);
        	player.getPlaybackState();
        }
    }
    
    private void releasePlayer() {
        if (player != null) {
        	player.z();
            player = null;
        }
    }
    
    /**
     * Called from onResume, so a pause without a stop is also undone, and from onRestart.
     */
    protected void resumePlayback() {
        if (player != null) {
        	player.a(true);
        	player.getPlaybackState();
        }
    }
    
	public void prepareHelper() {
		activityHelper.applyTheme();
	}
    
    @Override
    public void onBackPressed() {
    	if (player != null) {
    		// Saves a value read from the player under uuid and sets RESULT_OK only when a player
    		// exists. If back is pressed before the player is built, the caller sees the default
    		// cancelled result.
    		AppService.getInstance().savePlayerMeta(uuid, player.u());
    		setResult(Activity.RESULT_OK);
    	}
    	super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Runs before anything else because QualityManager is a process-wide singleton, and
    	// options or selections from a previous playback would otherwise carry over.
    	QualityManager.getInstance().reset();
    	
        super.onCreate(savedInstanceState);
        
        activityHelper = new ThemedActivityHelper(this);
		prepareHelper();
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutId());
        
        Intent intent = getIntent();
        uri = intent.getData();
        if (intent.hasExtra("PARAM_UUID")) {
	        uuid = intent.getLongExtra("PARAM_UUID", -1);
        }
        
        // Installs the cookie manager only when the default handler is something else, so creating
        // the activity again leaves an identical default alone.
        if (CookieHandler.getDefault() != cookieManager) {
        	CookieHandler.setDefault(cookieManager);
        }
        
        // Order matters here. position must be loaded before initPlayer reads it, and
        // initPlayerView can find the view only after setContentView.
        loadResumePosition();
        
        initPlayerView();
        initPlayer();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// releasePlayer also nulls the field, so any later helper call that checks for null does
    	// nothing.
    	releasePlayer();
    }

	@Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	resumePlayback();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	resumePlayback();
    }
    
    @Override
	public void d() {
		// With a player already built, initPlayer only repeats the position step and hands
		// mediaSource to the player again.
		initPlayer();
	}
    
}
