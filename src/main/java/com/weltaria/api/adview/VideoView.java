/*
 * Runs a full-screen video ad in two steps that must happen in order. doVideo creates a
 * VideoController, loads the ad data and maps the load result to RequestSuccess or RequestFail.
 * showView reads that controller into a Bundle and starts VideoAct, so calling it before doVideo
 * meets a null controller. onActivityResult takes the result back, reports a click and a
 * completion, and closes the ad.
 */
package com.weltaria.api.adview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltaria.api.act.VideoAct;
import com.weltaria.api.base.BaseView;
import com.weltaria.api.utils.AdData;
import com.weltaria.api.utils.AdLogger;
import com.weltaria.api.video.VideoController;
import com.weltaria.common.UserApp;

public class VideoView extends BaseView {

    private final static String ADAPTERTYPE = "video";

    /**
     * Null until doVideo runs; showView depends on it.
     */
    private VideoController mVideoController;

    public VideoView(Context context,int apiID,String positionType,String adId,AdData data) {
        super(context, ADAPTERTYPE, apiID, positionType, adId,data);

    }

    @Override
    protected void addRootView(RelativeLayout layout) {
        AdLogger.LogD(ADAPTERTYPE, "addRootView");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Black background behind the player; the touch listener below returns true so every touch
        // is consumed.
        rootView.setBackgroundColor(Color.BLACK);

        // consume all touches so they do not reach views underneath
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        addView(rootView, layoutParams);
    }

    @Override
    protected LayoutParams getHtmlLayoutParams() {
        // HTML content fills the whole ad view.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);// 宽-高
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        layoutParams.setMargins(0, 0, 0, 0);
        return layoutParams;
    }

    @Override
    public void doVideo() {
        // Each call creates a new controller, replacing any earlier one.
        mVideoController = new VideoController(ctx);
        mVideoController.setVideoData(data);
        // The listener is registered before load() is called.
        mVideoController.setVideoStateListener(new VideoController.VideoStateListener() {
            @Override
            public void LoadSuccess(Boolean result) {
                setAdStatus(result ? AdStatus.RequestSuccess : AdStatus.RequestFail);
            }
        });
        mVideoController.load();
    }

    @Override
    public void showView() {
        // Everything the player needs is read from the controller, plus positionType and mApiID,
        // which identify this ad.
        Bundle bundle = new Bundle();
        bundle.putString("videoPath", mVideoController.getFilePath());
        bundle.putInt("videoDura",mVideoController.getVideoDura());
        bundle.putSerializable("videoPgtMap", mVideoController.getPgtMap());
        bundle.putSerializable("videoEvtMap", mVideoController.getEvtMap());
        bundle.putString("cadStart", mVideoController.getCadStartFile());
        bundle.putString("cadEnd", mVideoController.getCadEndFile());
        bundle.putString("dpUrl", mVideoController.getDeepLink());
        bundle.putSerializable("dpUrlList",mVideoController.getDeepLinkList());
        bundle.putInt("urlAtt", mVideoController.getUrlAtt());
        bundle.putString("urlAtu", mVideoController.getUrlAtu());
        bundle.putInt("clickPosType",mVideoController.getClickPosType());
        bundle.putSerializable("trackMap",mVideoController.getTrackMap());
        bundle.putString("positionType",positionType);
        bundle.putInt("apiId",mApiID);
        bundle.putString("dlpkg",mVideoController.getDlPkg());
        bundle.putInt("keep",mVideoController.getKeepTime());
        bundle.putString("icon",mVideoController.getIconFile());
        bundle.putString("title",mVideoController.getTitle());
        bundle.putString("subtitle",mVideoController.getSubhead());
        bundle.putString("text",mVideoController.getText());

        // The activity is started before super.showView runs.
        UserApp.startActivityForResult(ctx, VideoAct.class, false, bundle);
        super.showView();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public void removeVideo() {
        AdLogger.LogD(ADAPTERTYPE,"removeVideo");
        super.removeVideo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AdLogger.LogD(ADAPTERTYPE,"onActivityResult  requestCode : " + requestCode + "  resultCode : " + resultCode + "  data : " + data);
        // Results not sent by this ad are ignored. A missing api_id reads as -1, which never
        // matches a real id, and position_type must equal "video". A result without data is ignored.
        if (data == null) {
            return;
        }
        int api_id = data.getIntExtra("api_id",-1);
        String positionType = data.getStringExtra("position_type");
        if ((resultCode == Activity.RESULT_OK) && (mApiID == api_id) && TextUtils.equals(positionType,ADAPTERTYPE)) {
            // Click and completion are independent flags, so one result can report both, click
            // first.
            Boolean click = data.getBooleanExtra("video_click", false);
            if (click) {
                setAdStatus(AdStatus.ClickAPI, "");
            }

            Boolean complete = data.getBooleanExtra("video_complete", false);
            if (complete) {
                setAdStatus(AdStatus.Complete);
            }

            // Any matching OK result closes the ad, even when neither flag is set.
            close();
        }
    }

}
