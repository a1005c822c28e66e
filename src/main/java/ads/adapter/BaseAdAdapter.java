/*
 * Defines the contract that every ad-network adapter implements, covering interstitials, rewarded
 * video, banners, splash, icons, collapsible banners and native-over ads. Thirteen methods are
 * abstract: the core interstitial, video and banner operations, plus pause, resume and stop. Every
 * other hook has a default that does nothing or returns false, 0.0, null or a fixed banner height.
 * An adapter therefore overrides only the formats it supports, and callers can still invoke any
 * method on any adapter. Formats generally follow the pattern init with a config, Context and
 * listener, then load, a readiness check and show.
 */
package ads.adapter;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import app.common.DateUtil;

import adbean.AdPlatConfig;
import adbean.AdPlatListener;
import adbean.AdzConfig;
import adbean.BannerConfig;
import adbean.IconConfig;
import adbean.NativeOverConfig;
import adbean.RewardAdConfig;

import com.jh.adapters.AdapterBinding;

import adlistener.BannerResultListener;
import adlistener.CollaspBannerShowListener;
import adlistener.ConfigResult;
import adlistener.IconListener;
import adlistener.Logger2;
import adlistener.SplashResultListener;
import adlistener.VideoResultListener;

import core.AppContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseAdAdapter {
    /**
     * Default banner height is 50 dp converted to pixels by DateUtil.dip2px with the context held
     * by AppContext, so AppContext must already hold a context; adapters with other banner sizes
     * override this.
     */
    public int getBannerHeight() {
        return DateUtil.dip2px(AppContext.getInstance().getContext(), 50.0F);
    }

    /**
     * hiddenBanner through initBanner, together with stop below, are the only abstract methods, so
     * a concrete adapter compiles only once it implements all of them.
     */
    public abstract void hiddenBanner();

    /**
     * Interstitial readiness and showing take a placement location string, while the core
     * isVideoReady and loadVideo take none.
     */
    public abstract boolean isInterstitialReady(String location);

    public abstract boolean isVideoReady();

    public abstract void loadInterstitial();

    public abstract void loadVideo();

    public abstract void pause(Context ctx);

    public abstract void resume(Context ctx);

    public abstract void showInterstitial(String location);

    public abstract void showVideo(String location);

    public abstract void initInterstitial(AdPlatConfig bp, Context ctx, ConfigResult sst);

    public abstract void initVideo(RewardAdConfig vBean, Context ctx, VideoResultListener sst);

    public abstract void initBanner(BannerConfig bp, Context ctx, BannerResultListener sst, ViewGroup bannerLayout);

    /**
     * Second banner slot, paired with loadBanner3, isBanner3Ready, showBanner3, hiddenBanner3 and
     * reportBanner3Request, all of which default to no-ops or false.
     */
    public void initBanner3(BannerConfig bp, Context ctx, BannerResultListener sst, ViewGroup bannerLayout) {
    }

    public void loadBanner() {
    }

    public void initNativeOver(NativeOverConfig nativeOver, Context ctx, Logger2 logger) {
    }

    public void initSplash(ViewGroup container, AdPlatListener adListener,
                           Context context, SplashResultListener splashResultListener) {
    }

    public void initAndLoadHotSplash(ViewGroup container, AdPlatListener adListener,
                                     Context context, SplashResultListener splashResultListener) {
    }

    public void loadAdsFirstinit() {
    }

    public void StarActPause() {
    }

    public void StarActResume() {
    }

    public void onDestroy() {
    }

    public abstract void stop(Context ctx);

    public void openTestMode() {
    }

    public void removeSplash(Context ctx) {
    }

    public void startRquestAds(Context ctx) {
    }

    public void reSetConfig(Map<String, AdzConfig> config) {
    }

    public void updateVideoClusterPrice(double price) {
    }

    /**
     * Both price getters return a boxed 0.0 by default, so an adapter without pricing reports zero
     * unless it overrides them.
     */
    public Double getClusterBestVideo1Price() {
        return 0.0;
    }

    public Double getBestInterstitial1Price() {
        return 0.0;
    }

    public void initCustomVideo(RewardAdConfig vBean, Context ctx, VideoResultListener sst) {

    }

    public void initInsertVideo(RewardAdConfig vBean, Context ctx, VideoResultListener sst) {

    }
    public void intToVideoNewRequestVideoByPrice(){

    }
    public void initExploratoryVideo(List<RewardAdConfig> vBean, Context ctx, VideoResultListener sst) {

    }

    public void showSplash() {

    }

    public void loadExploratoryVideo() {

    }

    public void playNativeOverAds() {
    }

    public void initExploratoryInterstitial(List<AdPlatConfig> bp, Context ctx, ConfigResult sst) {

    }

    /**
     * Defaults to null rather than an empty map, so callers must null-check the result before
     * reading prices from it.
     */
    public HashMap<String, Double> getIntToVideoPrice(AdapterBinding bind, int price) {
        return null;
    }

    public void showInterstitialToVideo(double intToVideo) {
    }

    public void initGamePlayInterstitial(AdPlatConfig bp, Context ctx, ConfigResult sst) {

    }


    public void initIcon(IconConfig iconBean, Context ctx, IconListener sst){
        
    }
    public void loadIconAds(){
        
    }
    public boolean isIconReady(){
        return false;
    }
    public void showIconAds(){
        
    }

    /**
     * Readiness checks for optional formats default to false, so a caller that checks before
     * showing skips any format the adapter does not override.
     */
    public boolean isCustomVideoReady() {
        return false;
    }

    public boolean isInsertVideoReady() {
        return false;
    }

    public boolean isExploratoryVideoReady() {
        return false;
    }

    public boolean isExploratoryInterstitialReady(String location) {
        return false;
    }

    public boolean isGamePlayInterstitialReady(String location) {
        return false;
    }

    public void showCustomVideo() {
    }

    public void showInsertVideo() {
    }

    public void showExploratoryVideo(String location) {
    }

    public void showExploratoryInterstitial(String location) {
    }

    public void showGamePlayInterstitial(String location) {
    }

    /**
     * The report hooks are empty by default; only adapters that track request, click and back
     * events override them.
     */
    public void reportCustomVideoRequest(){

    }

    public void reportCustomVideoClick(){

    }

    public void reportCustomVideoBack(){

    }

    public void reportInsertVideoRequest(){

    }

    public void reportInsertVideoClick(){

    }

    public void reportInsertVideoBack(){

    }

    public void reportExploratoryVideoRequest(){

    }

    public void reportExploratoryVideoClick(){

    }

    public void reportExploratoryVideoBack(){

    }

    public void reportVideoRequest(){

    }

    public void reportVideoClick(){

    }

    public void reportVideoBack(){

    }

    public void reportIconClick(){

    }

    public void loadCustomVideo(){

    }

    public void loadInsertVideo(){

    }

    public void loadExploratoryInterstitial(){

    }

    public void loadGamePlayInterstitial(){

    }





    public void initSplashSdk(Application application) {

    }

    /**
     * orientation, adaptive and gravity are the same three parameters used by showBanner3 and
     * showCollaspBanner; the default ignores them.
     */
    public void showBanner(int orientation,boolean adaptive,int gravity){

    }



    public void showBanner3(int orientation,boolean adaptive,int gravity){

    }

    public void loadBanner3(){

    }

    public boolean isBanner3Ready(){
        return false;
    }

    public void reportBanner3Request(){

    }

    public void hiddenBanner3(){

    }

    /**
     * The default shows nothing and returns false; adapters that support a hot splash return their
     * own result.
     */
    public boolean showHotSplash(){
        return false;
    }

    public void initCollaspBanner(BannerConfig bannerBean,
                                  Context context, BannerResultListener bannerResultListener,
                                  ViewGroup bannerLayout){

    }

    public void reportCollaspBannerRequest(){

    }

    public boolean isCollaspBannerReady(){
        return false;
    }

    public void loadCollaspBanner(){

    }

    public void showCollaspBanner(int orientation,boolean adaptive,int gravity){

    }

    public void hiddenCollaspBanner(){

    }

    /**
     * The default discards the listener, so registering one has no effect on an adapter that does
     * not override this method.
     */
    public void setCollaspBannerShowListener(CollaspBannerShowListener l){

    }

    /**
     * This hook and initSplashSdk take an Application rather than a Context, and both are no-ops
     * by default.
     */
    public void initAdsSdk(Application mainActivity){

    }



    public void loadNativeOverAds(){

    }

    public void showNativeOverAds(){

    }

    public void stopNativeOverAds(){

    }
}
