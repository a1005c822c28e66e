/*
 * Lays out a banner ad inside rootView as a full image, as an icon with text, or as text only.
 * addImages sizes the bitmap through AdImageUtil.getBannerSize. On a portrait screen, an image no
 * wider than half the screen is switched to the "img_txt" type and passed to doImageTxt.
 * doImageTxt fetches the icon through Volley, and the listeners route a usable bitmap to addIcon
 * and a null bitmap or an error to doTxt. Both text paths end in addText, which reports
 * RequestSuccess, or RequestFail when there is no text. Every guard casts ctx to Activity, so ctx
 * must be an Activity.
 */
package com.weltaria.api.adview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltaria.api.base.BaseView;
import com.weltaria.api.utils.AdData;
import com.weltaria.api.utils.AdImageUtil;
import com.weltaria.api.utils.AdLogger;
import com.weltaria.api.utils.BannerSize;

public class BannerView extends BaseView {
	
	/**
	 * Passed to the base constructor and used as the log tag throughout.
	 */
	private final static String ADAPTERTYPE = "ban";

	/**
	 * Defaults to hidden; only getCloseButtomType reads it, and showClose sets it.
	 */
	private boolean showClose = false;

    /**
     * Volley success callback for the icon request made in doImageTxt; a null bitmap falls back to
     * text instead of an icon layout.
     */
    private Response.Listener<Bitmap> doIconSuccess = new Response.Listener<Bitmap>() {
        @Override
        public void onResponse(final Bitmap bitmap) {
        	// The response can arrive after the activity started finishing, so views are not
        	// touched then.
        	if (ctx == null || ((Activity)ctx).isFinishing()) {
        		return ;
        	}
            if (bitmap == null) {
                AdLogger.LogW(ADAPTERTYPE,"图文广告bitmap为空,转为文字广告处理.");
                doTxt();
                return;
            }
            addIcon(bitmap);
        }
    };

    /**
     * On any request error the ad drops the icon and is shown as text only.
     */
    private Response.ErrorListener doIconFail = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        	if (ctx == null || ((Activity)ctx).isFinishing()) {
        		return ;
        	}
            AdLogger.LogW(ADAPTERTYPE,
                    "图文广告bitmap为空,转为文字广告处理."+"请求错误:"+error.getMessage());
            doTxt();
        }
    };

	public BannerView(Context context,int apiID, String positionType, String adId, AdData data) {
		super(context, ADAPTERTYPE, apiID, positionType, adId,data);
	}

	@Override
	protected void addRootView(RelativeLayout layout) {
		// A view can have only one parent, so addView below would throw IllegalStateException if
		// rootView were still attached elsewhere.
		if (rootView.getParent() != null) {
			ViewGroup group = (ViewGroup)rootView.getParent();
			group.removeView(rootView);
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				dbtRequestUtil.changeDensity(ctx,100));
		addView(rootView, layoutParams);
	}

	@Override
	protected LayoutParams getHtmlLayoutParams() {
		// In landscape the width is capped at 720 density-scaled units; for example on a 1920x1080
		// screen the 1920 is replaced by changeDensity(ctx, 720).
		int width = dbtRequestUtil.getDeviceSceenWidth(ctx);
		if (width > dbtRequestUtil.getDeviceSceenHeight(ctx)) {
			width = dbtRequestUtil.changeDensity(ctx, 720);
		}
		LayoutParams layoutParams = new LayoutParams(width,
				dbtRequestUtil.changeDensity(ctx,100));// 宽-高
		// -1 stands for RelativeLayout.TRUE for verb rules like CENTER_IN_PARENT.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		layoutParams.setMargins(0, 0, 0, 0);
		AdLogger.LogD(ADAPTERTYPE, "html webview size:" + width+"-100");
		return layoutParams;
	}

	@Override
	protected void addImages(Bitmap bitmap) {
		if (ctx == null || ((Activity)ctx).isFinishing()) {
			return ;
		}
		// Clears any earlier layout so a reload does not stack views.
		rootView.removeAllViews();
		
		int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
		
		BannerSize bs = AdImageUtil.getBannerSize(ctx,width,height); 
		
		
		// Example: on a portrait 1080x1920 screen, a banner sized to 500 wide is at most 540 (half
		// of 1080), so it is shown as icon plus text.
		if (dbtRequestUtil.getDeviceSceenWidth(ctx) < dbtRequestUtil.getDeviceSceenHeight(ctx) && (bs.width <= dbtRequestUtil.getDeviceSceenWidth(ctx)/2)) {
			AdLogger.LogD(ADAPTERTYPE, String.format("当前Banner图片宽高:(%d, %d), 不适合作为Banenr, 转为图文广告处理。", width, height));
			// The type is changed before doImageTxt(null), which then requests the icon URL
			// instead of reusing this bitmap.
			data.setAdType("img_txt");
			doImageTxt(null);
			return;
		}
		AdLogger.LogD(ADAPTERTYPE, "图片广告获取成功,开始填充图片广告");
		
		
        // add icon
        LayoutParams iconParams =new LayoutParams(
        		bs.width, bs.height);
        iconParams.addRule(CENTER_IN_PARENT, -1);
        iconParams.setMargins(0, 0, 0, 0);
        ImageView icon = new ImageView(ctx);
        icon.setImageBitmap(bitmap);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // Id 100 is the anchor that RIGHT_OF rules refer to when text is placed beside an icon.
        icon.setId(100);
        icon.setPadding(0, 0, 0, 0);
        rootView.addView(icon, iconParams);
        
        // The logo is only added when getDbtApiResponse is false.
        if (!data.getDbtApiResponse()) {
        	addLogo(icon);
        }
        
        addAdsFont();

        addCloseButton(icon);

        // In image mode only the image area reacts to touches, not the whole root.
        icon.setOnTouchListener(onTouchListener);

        super.addImages(null);
		
	}

	@Override
	protected void doImageTxt(Bitmap bitmap) {
		if (ctx == null || ((Activity)ctx).isFinishing()) {
			return ;
		}
		rootView.removeAllViews();
        AdLogger.LogD(ADAPTERTYPE, "开始处理图文广告");
        // With no bitmap the icon is downloaded; maxWidth and maxHeight of 0 mean Volley does not
        // downscale it, and RGB_565 decodes without alpha at 2 bytes per pixel.
        if (bitmap == null) {
            String url = data.getIconUrl();
            AdLogger.LogD(ADAPTERTYPE, "图文广告URL:" + url);
            ImageRequest request = new ImageRequest(url, doIconSuccess, 0, 0, ImageView.ScaleType.FIT_XY,
                    Bitmap.Config.RGB_565, doIconFail);
            volleySingleton.addToRequestQueue(request);
        } else {
            addIcon(bitmap);
        }
	}

	@Override
	protected void doTxt() {
		AdLogger.LogD(ADAPTERTYPE, "开始处理文本广告");
        // A null icon makes the text helpers clear rootView and lay text out without a RIGHT_OF
        // anchor.
        addText(null, data.getTitle(), data.getText());
        rootView.setOnTouchListener(onTouchListener);
	}
	
	@Override
    protected void addIcon(Bitmap bitmap) {
        // 如果是Banner,转换成图文
        if (!ADAPTERTYPE.equals("ban")) {
            AdLogger.LogW(ADAPTERTYPE, "图文广告只适配banner广告位。");
            data.setAdType("txt");
            setAdStatus(AdStatus.RequestFail);
            return;
        }
        // The resized bitmap's dimensions are then passed through changeDensity to get the view
        // size.
        bitmap = AdImageUtil.resizeImage(ctx,bitmap, 100);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        AdLogger.LogD(ADAPTERTYPE, "图文广告获取成功,开始填充图文广告");
        // add icon
        LayoutParams iconParams =new LayoutParams(dbtRequestUtil.changeDensity(ctx,width),dbtRequestUtil.changeDensity(ctx,height));
        iconParams.addRule(CENTER_HORIZONTAL,-1);
        iconParams.addRule(ALIGN_PARENT_LEFT,-1);
        // setMargins takes raw pixels, so the 10 is not density-scaled.
        iconParams.setMargins(10, 0, 0, 0);

        ImageView icon = new ImageView(ctx);
        icon.setImageBitmap(bitmap);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setId(100);
        icon.setPadding(0, 0, 0, 0);
        rootView.addView(icon, iconParams);
        // Passing the icon makes the text sit right of it and keeps rootView from being cleared.
        addText(icon, data.getTitle(), data.getText());
        rootView.setOnTouchListener(onTouchListener);
    }

	@Override
	protected void addText(View icon, String title, String subhead) {
		// Null and empty strings count the same; with neither title nor subhead nothing is added.
		if ((title == null || title.length() == 0) && (subhead == null || subhead.length() == 0)) {
			setAdStatus(AdStatus.RequestFail, "文本(图文)广告请求错误,文本内容为空");
			return;
		}
		
		// With only a subhead or only a title one line is shown; with both, two lines are shown.
		// Example: title "A" and empty subhead give one line "A".
		if ((title == null || title.length() == 0) && (subhead != null && subhead.length() > 0)) {
			//只添加一行文本,显示subhead
			setTextOnlyOneLine(icon, subhead);
		} else if ((title != null && title.length() > 0) && (subhead == null || subhead.length() == 0)) {
			//只添加一行文本,显示title
			setTextOnlyOneLine(icon, title);
		} else {
			//两行文本
			setTextTwoLine(icon, title, subhead);
		}

        // Logo and close button get no anchor view in the text layouts.
        addLogo(null);
        addAdsFont();
        addCloseButton(null);

        rootView.setBackgroundColor(Color.WHITE);

        // Success is reported only after all views are in place.
        setAdStatus(AdStatus.RequestSuccess);
	}

	/**
	 * Shows one string, which may be the title despite the parameter name, bold at 16sp.
	 */
	private void setTextOnlyOneLine(View icon, String subhead) {
		TextView text = new TextView(ctx);
		text.setText(subhead);
		text.setTextSize(16);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.getPaint().setFakeBoldText(true);
		text.setEllipsize(TextUtils.TruncateAt.END);
		// The string may wrap to two lines, with an ellipsis at the end beyond that.
		text.setMaxLines(2);
		text.setTextColor(Color.parseColor("#333333"));
		
		int rightOfIconId = -1;
		if (icon != null) {
			rightOfIconId = icon.getId();
		} else {
			// Without an icon the root is cleared here, which is why doTxt does not clear it
			// itself.
			rootView.removeAllViews();
		}
		
		LayoutParams textLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// -1 marks that there is no icon to sit beside.
		if (rightOfIconId != -1)
		textLayoutParams.addRule(RIGHT_OF, rightOfIconId);
		textLayoutParams.addRule(CENTER_VERTICAL, -1);
		textLayoutParams.setMargins(15, 2, 0, 0);
		rootView.addView(text, textLayoutParams);
	}
	
	private void setTextTwoLine(View icon, String title, String subhead) {
		TextView titleView = new TextView(ctx);
		titleView.setText(title);
		titleView.setTextSize(16);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.getPaint().setFakeBoldText(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setSingleLine();
		titleView.setTextColor(Color.parseColor("#333333"));

		TextView subheadView = new TextView(ctx);
		subheadView.setTextSize(12);
		subheadView.setText(subhead != null && subhead.length() != 0 ? subhead : title);
		subheadView.setGravity(Gravity.CENTER_VERTICAL);
		subheadView.setEllipsize(TextUtils.TruncateAt.END);
		subheadView.setSingleLine();
		subheadView.setTextColor(Color.parseColor("#333333"));
		
		int rightOfIconId = -1;
		if (icon != null) {
			rightOfIconId = icon.getId();
		} else {
			rootView.removeAllViews();
		}
		LayoutParams titleLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (rightOfIconId != -1)
		titleLayoutParams.addRule(RIGHT_OF, rightOfIconId);
		// Title is pinned to the top and subhead to the bottom of the 100-unit-high root, both
		// offset 15px from the icon or left edge.
		titleLayoutParams.addRule(ALIGN_PARENT_TOP, -1);
		titleLayoutParams.setMargins(15, 2, 0, 0);
		
		LayoutParams subLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (rightOfIconId != -1)
		subLayoutParams.addRule(RIGHT_OF, rightOfIconId);
		subLayoutParams.addRule(ALIGN_PARENT_BOTTOM, -1);
		subLayoutParams.setMargins(15, 0, 0, 2);
		rootView.addView(titleView, titleLayoutParams);
		rootView.addView(subheadView, subLayoutParams);
	}

	@Override
	protected CloseButtomType getCloseButtomType() {
		if (!showClose) {
			return CloseButtomType.CLOSEBUTTONTYPE_HIDDEN;
		} else {
			return CloseButtomType.CLOSEBUTTONTYPE_NORMAL_IN_ADVIEW;
		}
	}

	/**
	 * Only changes what getCloseButtomType returns on later calls.
	 */
	public void showClose(boolean show) {
		showClose = show;
	}

	@Override
	protected LayoutParams getGifParams(byte[] data) {
		// The bytes are decoded only to read width and height; undecodable data yields null
		// params.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    AdLogger.LogD(ADAPTERTYPE,"width : " + width + " height : " + height);
	    // Same sizing as addImages, so a GIF banner gets the same centred box as a static one.
	    BannerSize bs = AdImageUtil.getBannerSize(ctx,width,height);
        LayoutParams iconParams =new LayoutParams(
        		bs.width, bs.height);
        iconParams.addRule(CENTER_IN_PARENT, -1);
        iconParams.setMargins(0, 0, 0, 0);
        return iconParams;
	}

}
