/*
 * Presents a server-supplied native ad through views that the publisher binds, reusing banner-ad
 * plumbing from the parent class. After a load, cacheFilesAndReturn copies the result into an
 * AASNativeAdData, downloads the icon and/or main asset, and reports exactly one ready or
 * fail-to-load callback to the controller. The publisher then hands over views through the
 * setters, registers clicks with setClickableViews and calls render, which may start the video and
 * begins viewability tracking. Video state is shared by pause, resume, onClick and the prepared
 * listener: a saved position, a user-pause flag and the MediaPlayer captured on preparation.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aas.R;
import prinerel.sdk.aasads.model.AASAdLoadResult;
import prinerel.sdk.aasads.sdk.AASSdk;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

public class AASNativeAd extends AASBannerAd implements View.OnClickListener {

    private TextView titleView;
    private TextView descriptionView;
    private ImageView iconImageView;
    private View mediaView;
    private TextView callToActionView;
    private ImageView privacyIconImageView;

    /**
     * onClick acts only on view ids listed here; while this is null every click is ignored.
     */
    private int[] clickableViewIds;
    private ImageView soundIconView;


    private AASNativeAdData nativeAdData;
    private MediaPlayer mMediaPlayer;
    private View mRootView;

    /**
     * Once true it stays true through loading, because cacheFilesAndReturn ORs it with the
     * server's autoPlay flag.
     */
    private boolean isVideoAutoStartDisabled;
    private boolean playWithSound;

    /**
     * Position saved by pause and restored by resume through seekTo; destroy resets it to 0 so a
     * reused view starts from the beginning.
     */
    private int videoPausePosition = 0;
    /**
     * Set when the user taps a playing video, so that render or lifecycle resume calls do not
     * restart it until the user taps again.
     */
    private boolean isPausedByUser = false;

    public AASNativeAd(Context context, String adSize, String space) {
        super(context, adSize, space);
    }


    /**
     * Stores the data in the field as well as returning it, so getData and the click handlers see
     * it; sound is the inverse of the server's muted flag.
     */
    private AASNativeAdData convertResultToNativeData(AASAdLoadResult loadResult) {
        nativeAdData = new AASNativeAdData();
        nativeAdData.callToAction = loadResult.getCtaText();
        nativeAdData.clickUrl = loadResult.getCtaURL();
        nativeAdData.detail = loadResult.getDesc();
        nativeAdData.header = loadResult.getTitle();
        nativeAdData.iconUrl = loadResult.getIconURL();
        nativeAdData.imageUrl = loadResult.getImageURL();
        nativeAdData.videoUrl = loadResult.getVideoURL();
        nativeAdData.autoPlay = loadResult.isAutoPlay();
        nativeAdData.sound = !loadResult.isMuted();
        nativeAdData.privacyIconUrl = loadResult.getPrivacyURL();
        return nativeAdData;
    }


    /**
     * Does nothing until the prepared listener has captured the player; the listener re-applies
     * the current sound state at that point, so earlier calls are not lost.
     */
    private void setVolume() {
        if (mMediaPlayer == null) {
            return;
        }
        if (isVideoSoundMuted()) {
            mMediaPlayer.setVolume(0f, 0f);
        } else
            mMediaPlayer.setVolume(1f, 1f);
    }


    /**
     * The "banner" size needs only the icon; any other size needs a main asset, with video
     * preferred over image. Each path ends in exactly one ACTION_AD_READY or
     * ACTION_AD_FAIL_TO_LOAD callback.
     */
    protected void cacheFilesAndReturn(AASAdLoadResult loadResult) {
        convertResultToNativeData(loadResult);
        if (getAdSize().equals("banner")) {
            // A missing icon URL or one of length 0 or 1 (such as "x") counts as no icon, and the
            // ad is reported ready without a download.
            if (nativeAdData.iconUrl == null || nativeAdData.iconUrl.length() <= 1) {
                mADViewController.returnCallback("ACTION_AD_READY", null);
                return;
            }
            AASUtil.downloadFile(AASSdk.getInstance().getContext(), nativeAdData.iconUrl, new AASResponseListener<Integer>() {
                @Override
                public void onResponse(Integer response) {
                    // Download status 0 means success; any other code is reported as load failure
                    // with error 111.
                    if (response == 0) {  // SUCCESS
                        mADViewController.returnCallback("ACTION_AD_READY", null);
                    } else {
                        Log.d("PRINEREL", "icon downloadFile error. Response:" + response);
                        mADViewController.returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(111, "downloadFile error!"));
                    }
                }

                @Override
                public void onError(String message, Exception ex) {
                    Log.e("PRINEREL", "downloadFile error! message : " + message);
                    mADViewController.returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(111, "downloadFile error!"));
                }
            });
            return;
        }

        // For example, if the publisher left auto-start enabled (false) but the server sent
        // autoPlay=false, the result is true; a publisher's true is never cleared here.
        isVideoAutoStartDisabled = isVideoAutoStartDisabled || !nativeAdData.autoPlay;
        // Sound is enabled if either the publisher or the server asks for it; the call also
        // updates the sound icon and the player volume.
        playWithSound(playWithSound || nativeAdData.sound);
        final String url = nativeAdData.videoUrl != null && !nativeAdData.videoUrl.isEmpty() ? nativeAdData.videoUrl : nativeAdData.imageUrl;
        // The URL must contain a "/" to be treated as a usable asset, so a value such as "abc"
        // fails the load.
        if (url == null || url.length() <= 0 || !url.contains("/")) {
            mADViewController.returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(111, "MPU doesn't have main asset!"));
            return;
        }
        // When the main asset is already on disk, the ad is reported ready at once and the icon is
        // not downloaded either.
        if (AASUtil.getFile(AASSdk.getInstance().getContext(), url).exists()) {
            mADViewController.returnCallback("ACTION_AD_READY", null);
            return;
        }

        if (nativeAdData.iconUrl == null || nativeAdData.iconUrl.length() <= 1) {
            AASUtil.downloadFile(AASSdk.getInstance().getContext(), url, new AASResponseListener<Integer>() {
                @Override
                public void onResponse(Integer response) {
                    if (response == 0) {
                        mADViewController.returnCallback("ACTION_AD_READY", null);
                    } else {
                        Log.d("PRINEREL", "downloadFile error. Response:" + response);
                        mADViewController.returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(111, "downloadFile error response : " + response));
                    }
                }

                @Override
                public void onError(String message, Exception ex) {
                    Log.e("PRINEREL", "downloadFile error! message : " + message + " , ex:" + ex);
                    mADViewController.returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(111, "downloadFile error main asset!"));
                }
            });
            return;
        }

        // Download the icon first, then the main asset
        AASUtil.downloadFile(AASSdk.getInstance().getContext(), nativeAdData.iconUrl, new AASResponseListener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                AASUtil.downloadFile(AASSdk.getInstance().getContext(), url, new AASResponseListener<Integer>() {
                    @Override
                    public void onResponse(Integer response) {
                        if (response == 0) {
                            mADViewController.returnCallback("ACTION_AD_READY", null);
                        } else {
                            Log.d("PRINEREL", "downloadFile error. Response:" + response);
                            mADViewController.returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(111, "downloadFile error response : " + response));
                        }
                    }

                    @Override
                    public void onError(String message, Exception ex) {
                        Log.e("PRINEREL", "downloadFile error! message : " + message + " , ex:" + ex);
                        mADViewController.returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(111, "downloadFile error main asset!"));
                    }
                });
            }

            @Override
            public void onError(String message, Exception ex) {
                mADViewController.returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(111, "downloadFile error iconURL!"));
            }
        });
    }


    @Override
    public void destroy() {
        // Releases the captured player and drops every bound view; after this, pause, resume and
        // startVideo do nothing because the instanceof checks see null.
        super.destroy();
        videoPausePosition = 0;
        if (mediaView instanceof VideoView)
            ((VideoView) mediaView).stopPlayback();

        try {
            if (mMediaPlayer != null)
                mMediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMediaPlayer = null;

        mediaView = null;
        titleView = null;
        descriptionView = null;
        callToActionView = null;
        privacyIconImageView = null;
        iconImageView = null;
    }

    public AASNativeAdData getData() {
        return nativeAdData;
    }

    /**
     * The click is reported to the controller even when clickUrl is empty, because openWebPage
     * then returns without opening anything.
     */
    public void goToContentUrl() {
        if (getData() == null)
            return;
        openWebPage(AASSdk.getInstance().getContext(), getData().clickUrl);
        mADViewController.returnCallback("ACTION_AD_CLICK", null);
    }

    /**
     * Only matters if called before cacheFilesAndReturn and render: loading ORs it with the server
     * flag, and render reads it to decide whether to autoplay.
     */
    public void isAutoVideoStartDisabled(boolean isAutoVideoStartDisabled) {
        this.isVideoAutoStartDisabled = isAutoVideoStartDisabled;
    }

    public boolean isVideoSoundMuted() {
        return !playWithSound;
    }

    /**
     * The branch order matters: a VideoView media view toggles playback before the generic media
     * check, so tapping the video never opens the content URL, while a non-video media view does.
     * Exceptions from unbound views are caught and logged as a warning.
     */
    @Override
    public void onClick(View v) {
        if (clickableViewIds == null || getData() == null)
            return;
        int id = v.getId();
        for (int clickableViewId : clickableViewIds) {
            if (id == clickableViewId) {
                try {
                    if (mediaView != null && id == mediaView.getId() && mediaView instanceof VideoView) {
                        if (((VideoView) mediaView).isPlaying()) {
                            isPausedByUser = true;
                            pause();
                        } else {
                            isPausedByUser = false;
                            resume();
                        }
                    } else if (privacyIconImageView != null && id == privacyIconImageView.getId()) {
                        openWebPage(v.getContext(), getData().privacyIconUrl);
                    } else if (
                            (descriptionView != null && id == descriptionView.getId()) ||
                                    id == titleView.getId() ||
                                    id == callToActionView.getId() ||
                                    (iconImageView != null && id == iconImageView.getId()) ||
                                    (mediaView != null && id == mediaView.getId())) {
                        goToContentUrl();
                    } else if (soundIconView != null && id == soundIconView.getId()) {
                        playWithSound(!playWithSound);
                    }
                } catch (Exception e) {
                    Log.w("PRINEREL", "Error: please check your native layout. There are some missing assets!");
                }
                // Stops at the first matching id, so listing the same id twice has no extra
                // effect.
                break;
            }
        }
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a
     * non-activity context, such as the SDK's context used by goToContentUrl. Both Exceptions and
     * Errors from parsing or launching are printed and swallowed.
     */
    public void openWebPage(Context context, String destUrl) {
        if (destUrl == null || destUrl.isEmpty())
            return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * The position is saved only while the video is playing, so repeated pause calls do not
     * overwrite it with a stale value.
     */
    @Override
    public void pause() {
        if (mediaView instanceof VideoView && ((VideoView) mediaView).isPlaying()) {
            Log.i("PRINEREL", "video pasue");
            VideoView videoView = (VideoView) mediaView;
            videoPausePosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    /**
     * Keeps the flag, the sound icon and the player volume in step; onClick flips it through the
     * sound icon.
     */
    public void playWithSound(boolean isEnabled) {
        playWithSound = isEnabled;
        if (soundIconView != null)
            soundIconView.setImageResource(isEnabled ? R.drawable.icon_soundon : R.drawable.icon_soundoff);
        setVolume();
    }


    /**
     * Call this after the view setters, because both autoplay and viewability tracking look at the
     * type of the bound media view.
     */
    public AASNativeAdView render(View container) {
        mRootView = container;
        if (!isVideoAutoStartDisabled)
            resume();
        startViewabilityTracking(mRootView, mediaView instanceof VideoView);
        return new AASNativeAdView(mADViewController.getContext(), mRootView, this);
    }


    /**
     * Skipped after a user pause; otherwise playback restarts from videoPausePosition, which is 0
     * for a fresh video.
     */
    @Override
    public void resume() {
        if (mediaView instanceof VideoView && !((VideoView) mediaView).isPlaying() && !isPausedByUser) {
            Log.i("PRINEREL", "video resume");
            VideoView videoView = (VideoView) mediaView;
            if (!videoView.isPlaying()) {
                videoView.seekTo(videoPausePosition);
                startVideo();
            }
        }
    }

    public void setCallToAction(TextView callToActionView) {
        this.callToActionView = callToActionView;
    }

    /**
     * The title and call-to-action views are used without null checks here, so setTitle and
     * setCallToAction must be called first; the other views are optional.
     */
    public void setClickableViews(int[] viewIds) {
        clickableViewIds = viewIds;
        if (mediaView != null)
            mediaView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        if (descriptionView != null)
            descriptionView.setOnClickListener(this);
        callToActionView.setOnClickListener(this);
        if (iconImageView != null)
            iconImageView.setOnClickListener(this);
        if (privacyIconImageView != null)
            privacyIconImageView.setOnClickListener(this);
        if (soundIconView != null)
            soundIconView.setOnClickListener(this);
    }

    public void setDescription(TextView descriptionView) {
        this.descriptionView = descriptionView;
    }

    public void setIconImageView(ImageView iconImageView) {
        this.iconImageView = iconImageView;
    }

    /**
     * For a VideoView, the listener captures the MediaPlayer when it is prepared, makes it loop,
     * and re-applies the current sound state through setVolume.
     */
    public void setMediaView(View mediaView) {
        this.mediaView = mediaView;
        if (mediaView instanceof VideoView) {
            final VideoView videoView = (VideoView) mediaView;
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mMediaPlayer = mp;
                        mMediaPlayer.setLooping(true);
                        playWithSound(playWithSound);
                    }
                }
            });
        }

    }

    public void setPrivacyIcon(ImageView privacyIconView) {
        this.privacyIconImageView = privacyIconView;
    }

    public void setSoundIcon(ImageView soundIconView) {
        this.soundIconView = soundIconView;
    }

    public void setTitle(TextView titleView) {
        this.titleView = titleView;
    }

    /**
     * Does nothing for a non-video media view or a video that is already playing.
     */
    public void startVideo() {
        if (mediaView instanceof VideoView) {
            VideoView videoView = (VideoView) mediaView;
            if (!videoView.isPlaying())
                videoView.start();
        }
    }
}
