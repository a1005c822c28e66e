/*
 * Shows an interstitial ad as a dimmed full-screen overlay: either a static image, GIF or HTML
 * creative sized to fit 80% of the screen, or a video played in a separate activity. For static
 * ads, addRootView installs a backdrop that swallows touches, and the layout-param methods compute
 * a centered box. addImages then adds the image, logo, ad label and close button before calling
 * the base class. For video, doVideo must run before showView, because showView reads every
 * playback field from the VideoController that doVideo creates. The outcome comes back through
 * onActivityResult, which reports click and completion and then closes the view.
 */
package com.weltaria.api.adview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltaria.api.act.VideoAct;
import com.weltaria.api.base.BaseView;
import com.weltaria.api.utils.AdData;
import com.weltaria.api.utils.AdLogger;
import com.weltaria.api.video.VideoController;
import com.weltaria.common.UserApp;

/**
 * 插屏广告视图
 */
public class InterstitialAdView extends BaseView {
	
	/**
	 * Tag passed to the base class and used in log calls; onActivityResult also requires the
	 * returned position type to equal it.
	 */
	private static final String ADAPTERTYPE = "itst";

	/**
	 * 1 selects a close button inside the ad and 2 one outside it; any other value, including the
	 * default 0, falls back to the base class style.
	 */
	private int mClsPosition = 0; // 关闭按钮样式

	/**
	 * Used as the close button width only when above 10; for styles 1 and 2 it also drives the
	 * height.
	 */
	private int mWidth = 0; // 关闭按钮大小

	public InterstitialAdView(Context context, int apiID, String adapterType, String PositionType, AdData baseData) {
		super(context, ADAPTERTYPE, apiID, adapterType, PositionType, baseData);
	}
	
	/**
	 * Created by doVideo; showView dereferences it, so showView must not run before doVideo.
	 */
	private VideoController mVideoController;

	@Override
	protected void addRootView(RelativeLayout contentView) {
		int rootViewHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
		int rootViewWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
		RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(rootViewWidth, rootViewHeight);
		// Semi-transparent black backdrop with alpha 0xb0.
		rootView.setBackgroundColor(0xb0000000);
		// Consuming every touch keeps taps from reaching the content underneath the overlay.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;// 直接消费触摸事件
			}
		});
		// Detaching first avoids the IllegalStateException Android throws when adding a view that
		// already has a parent.
		if (rootView != null && rootView.getParent() != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		AdLogger.LogD(ADAPTERTYPE, "addRootView rootView " + rootView);
		this.addView(rootView, LP);
	}

	protected RelativeLayout.LayoutParams getHtmlLayoutParams() {
		if(data.getIsVideoAd()){
			return super.getHtmlLayoutParams();
		}
		// When the ad data gives no positive size, a 480 by 700 box is assumed before scaling.
		int width = data.getWidth();
		int height = data.getHeight();
		if (width > 0 && height > 0) {

		} else {// 默认大小
			width = 480;
			height = 700;
		}
		int scS = (int) (this.dbtRequestUtil.getDeviceSceenWidth(ctx) * 0.8);
		int sch = (int) (this.dbtRequestUtil.getDeviceSceenHeight(ctx) * 0.8);
		float radioW = scS / (float) width;
		float radioH = sch / (float) height;
		// Scale to 80% of the screen width unless the resulting height would reach 80% of the
		// screen height, in which case scale by height. Example: a 1080x1920 screen gives
		// 864x1536; for 480x700, radioW is 1.8 and 1.8*700 = 1260 < 1536, so the view is 864 by
		// 1260.
		float zoom = (radioW * height) < sch ? radioW : radioH;
		int wid = (int) (width * zoom);
		int hig = (int) (height * zoom);
		RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(wid, hig);
		LP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		LP.setMargins(0, 0, 0, 0);
		AdLogger.LogD(ADAPTERTYPE, "html webview size:" + wid + "-" + hig);
		return LP;
	}

	protected void addImages(android.graphics.Bitmap bitmap) {
		// The context is cast to Activity, and nothing is added once that activity is finishing.
		if (ctx == null || ((Activity) ctx).isFinishing())
			return;
		AdLogger.LogD(ADAPTERTYPE, "图片广告获取成功,开始填充图片广告");
		int ivWidth = bitmap.getWidth();
		int ivHeight = bitmap.getHeight();
		int sceenW = (int) (this.dbtRequestUtil.getDeviceSceenWidth(ctx) * 0.8);
		int sceenH = (int) (this.dbtRequestUtil.getDeviceSceenHeight(ctx) * 0.8);
		float radioW = sceenW / (float) ivWidth;
		float radioH = sceenH / (float) ivHeight;
		// Same fit-to-80% rule as getHtmlLayoutParams, applied to the bitmap's pixel size.
		// Example: a 400x400 bitmap on a 864x1536 area gives radioW 2.16, and 864 < 1536, so the
		// image becomes 864x864.
		float zoom = (radioW * ivHeight) < sceenH ? radioW : radioH;
		ivWidth = (int) (ivWidth * zoom);
		ivHeight = (int) (ivHeight * zoom);
		RelativeLayout.LayoutParams tmp_ivAdParams = new RelativeLayout.LayoutParams(ivWidth, ivHeight);
		tmp_ivAdParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		tmp_ivAdParams.setMargins(0, 0, 0, 0);

		ImageView tmp_ivAd = new ImageView(ctx);
		tmp_ivAd.setImageBitmap(bitmap);
		// FIT_XY does not distort here because the box already keeps the bitmap's aspect ratio, up
		// to integer truncation.
		tmp_ivAd.setScaleType(ImageView.ScaleType.FIT_XY);
		tmp_ivAd.setId(100);
		tmp_ivAd.setPadding(0, 0, 0, 0);
		rootView.addView(tmp_ivAd, tmp_ivAdParams);

		// The logo is added only when the response flag is false.
		if (data.getDbtApiResponse() == false)
			addLogo(tmp_ivAd);
		addAdsFont();	//添加广告字样

		addCloseButton(tmp_ivAd);
		tmp_ivAd.setOnTouchListener(onTouchListener);// 添加图片点击事件
		// The base implementation is called with null once the image is already in place.
		super.addImages(null);
	}

	@Override
	protected void doImageTxt(android.graphics.Bitmap bitmap) {
		// Image-plus-text and text-only assemblies are rejected with RequestFail rather than
		// rendered.
		super.setAdStatus(AdStatus.RequestFail, "插屏暂不支持使用图文拼装广告");
	}

	@Override
	protected void doTxt() {
		super.setAdStatus(AdStatus.RequestFail, "插屏暂不支持使用文本拼装广告");
	}

	/**
	 * 关闭按钮样式，界面显示大小的设置调用
	 * 
	 * @param clsPosition 关闭按钮样式
	 * @param wid 关闭按钮大小
	 */
	public void setClsBtn(int clsPosition, int wid) {
		this.mClsPosition = clsPosition;
		this.mWidth = wid;
	}

	@Override
	protected CloseButtomType getCloseButtomType() {
		if (this.mClsPosition == 1) {
			return CloseButtomType.CLOSEBUTTONTYPE_NORMAL_IN_ADVIEW;
		} else if (this.mClsPosition == 2) {
			return CloseButtomType.CLOSEBUTTONTYPE_NORMAL_OUT_ADVIEW;
		} else {
			return super.getCloseButtomType();
		}
	}

	@Override
	protected int getCloseBtnWidth() {
		// Values of 10 or less, including the default 0, use the base width.
		if (mWidth > 10) {
			return mWidth;
		} else {
			return super.getCloseBtnWidth();
		}
	}

	@Override
	protected int getCloseBtnHeight() {
		if (this.mClsPosition == 1) {
			// The style 1 button is square. Its height is mWidth even when mWidth is 10 or less,
			// unlike the width getter.
			return mWidth;
		} else if (this.mClsPosition == 2) {
			// The style 2 height is 53/32 of the width, using integer division. For example, width
			// 32 gives 53, and width 40 gives 2120/32 = 66.
			return mWidth * 53 / 32;
		} else {
			return super.getCloseBtnHeight();
		}
	}

	@Override
	protected RelativeLayout.LayoutParams getGifParams(byte[] gifresult) {
		// The bytes are decoded only to read the image dimensions; null is returned when they
		// cannot be decoded.
		Bitmap b = BitmapFactory.decodeByteArray(gifresult, 0, gifresult.length);

		if (b == null)
			return null;

		int width = b.getWidth();
		int height = b.getHeight();
		AdLogger.LogD(ADAPTERTYPE, "width : " + width + " height : " + height);
		int scS = (int) (this.dbtRequestUtil.getDeviceSceenWidth(ctx) * 0.8);
		int sch = (int) (this.dbtRequestUtil.getDeviceSceenHeight(ctx) * 0.8);

		float radioW = scS / (float) width;
		float radioH = sch / (float) height;
		float zoom = (radioW * height) < sch ? radioW : radioH;
		int wid = (int) (width * zoom);
		int hig = (int) (height * zoom);

		RelativeLayout.LayoutParams LP1 = new RelativeLayout.LayoutParams(wid, hig);
		LP1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		LP1.setMargins(0, 0, 0, 0);
		return LP1;
	}
	
	
/******************************视频处理代码*********************************************/
	
	@Override
	public void doVideo() {
		//进来就处理视频逻辑
		AdLogger.LogD(ADAPTERTYPE, "开始处理视频做插屏广告");
		// The load outcome reaches the listener below, which sets RequestSuccess or RequestFail.
		mVideoController = new VideoController(ctx);
		mVideoController.setVideoData(data);
		mVideoController.setVideoStateListener(new VideoController.VideoStateListener() {
			@Override
			public void LoadSuccess(Boolean success) {//根据加载结果设置广告状态
				setAdStatus(success?AdStatus.RequestSuccess:adStatus.RequestFail);
			}

		});
		mVideoController.load();		
	}
	
	@Override
	public void showView() {
		AdLogger.LogD(ADAPTERTYPE, "showView");
		// Every playback parameter from the controller is copied into the bundle for VideoAct,
		// together with this view's api id and position type.
		Bundle b = new Bundle();
		b.putString("videoPath",mVideoController.getFilePath());
		b.putInt("videoDura", mVideoController.getVideoDura());
		b.putSerializable("videoPgtMap", mVideoController.getPgtMap());
		b.putSerializable("videoEvtMap", mVideoController.getEvtMap());
		b.putString("cadStart", mVideoController.getCadStartFile());
		b.putString("cadEnd", mVideoController.getCadEndFile());
		b.putString("dpUrl", mVideoController.getDeepLink());
		b.putSerializable("dpUrlList", mVideoController.getDeepLinkList());
		b.putInt("urlAtt", mVideoController.getUrlAtt());
		b.putString("urlAtu", mVideoController.getUrlAtu());
		b.putInt("clickPosType",mVideoController.getClickPosType());
		b.putSerializable("trackMap", mVideoController.getTrackMap());
		b.putString("positionType", positionType);
		b.putInt("apiId", mApiID);
		b.putString("dlpkg", mVideoController.getDlPkg());
		b.putInt("keep", mVideoController.getKeepTime());
		UserApp.startActivityForResult(ctx, VideoAct.class, false, b);
		super.showView();
	}
	
	@Override
	public void removeVideo(){
		AdLogger.LogD(ADAPTERTYPE, "removeVideo");
		super.removeVideo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AdLogger.LogD(ADAPTERTYPE,"onActivityResult  requestCode : " + requestCode + "  resultCode : " + resultCode + "  data : " + data);
		// A null result intent is ignored and leaves the view open.
		if (data == null)
			return;
		int apiId = data.getIntExtra("api_id", -1);
		String positionType = data.getStringExtra("position_type");
		// Only an OK result whose api id and position type match this view is handled, so results
		// meant for other ad views are skipped.
		if(resultCode == Activity.RESULT_OK && mApiID == apiId && TextUtils.equals(positionType, ADAPTERTYPE)){
			
			Boolean click = data.getBooleanExtra("video_click",false);
			if(click){//点击视频广告
				// Click and completion are checked independently, so one playback can report both,
				// click first.
				setAdStatus(AdStatus.ClickAPI,"");
			}
			Boolean complete = data.getBooleanExtra("video_complete",false);
			if(complete){
				setAdStatus(AdStatus.Complete);
			}
			this.close();
		}
	}
			
}
