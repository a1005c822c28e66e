/*
 * Builds the parameter map sent with each configuration request: package, device, build, channel,
 * locale and user data. User attributes are merged last. The map is built once and kept, so later
 * calls only refresh cache_code, and values such as is_new and _inst_time stay as they were on the
 * first call. If building throws, the fields put so far are returned once and the next call builds
 * the map again.
 */
package online.torranor;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.common.ChannelInfo;
import app.common.LaunchDayTracker;
import app.common.UnionIdStore;
import app.platform.DeviceCheck;
import app.statistic.UserAttributes;

import com.common.common.AppType;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import core.AppContext;

/**
 * 构造远程配置请求参数（设备、包名、版本等）。
 */
public class RequestParams {

    private Map<String, Object> params;

    private boolean isNewUser() {
        int daysSinceInstall = LaunchDayTracker.getInstance().getDaysSinceFirstPlay(AppContext.getContext());
        // New while getDaysSinceFirstPlay returns 0 or 1; from day 2 on the user counts as
        // returning.
        return daysSinceInstall < 2;
    }

    public Map<String, Object> buildParams(Context context, String requestHash) {
        // A cached map gets the newest requestHash; a null hash leaves any earlier cache_code in
        // place rather than removing it.
        if (this.params != null) {
            if (requestHash != null) {
                this.params.put("cache_code", requestHash);
            }
            return this.params;
        }
        try {
            String deviceGuid = AppContext.getDeviceId();
            String appVersion = AppContext.getAppVersion(context);
            String merchantCode = AppContext.getAppChannel();
            // Defaults to the device id; SDK-type apps send the UnionIdStore user id instead.
            String userGuid = deviceGuid;
            if (AppType.SDK.equals(AppContext.getAppType())) {
                userGuid = UnionIdStore.getUserId(AppContext.getContext());
            }
            // The current time is formatted in Asia/Shanghai whatever the device zone, so
            // timestamp 0 becomes 1970-01-01 08:00:00.
            TimeZone beijingTimeZone = TimeZone.getTimeZone("Asia/Shanghai");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            long timestamp = AppContext.getCurrentTimeMillis();
            sdf.setTimeZone(beijingTimeZone);
            String dateTimeStr = sdf.format(new Date(timestamp));
            boolean isDebugModule = false;
            if (com.common.common.ConfigProvider.getAppDebugStatic() != 0) {
                isDebugModule = true;
            }

            this.params = new HashMap<>();
            this.params.put("_pkg", AppContext.getPackageName(context));
            // Build fields fall back to UNKNOWN when null, so these keys always hold a string.
            this.params.put("_manufacturer", Build.MANUFACTURER!=null?Build.MANUFACTURER:"UNKNOWN");
            this.params.put("_brand", Build.BRAND!=null?Build.BRAND:"UNKNOWN");
            this.params.put("zone", AppContext.getZone(context));
            this.params.put("", com.common.common.ConfigProvider.getAdzConfigAppId());
            this.params.put("_dev_model", Build.MODEL!=null?Build.MODEL:"UNKNOWN");
            this.params.put("_inst_time", dateTimeStr);
            this.params.put("", com.common.common.ConfigProvider.getInstallVersion(context));
            this.params.put("", AppContext.getDeviceOaid());
            this.params.put("_os_version", Build.VERSION.SDK_INT);

            this.params.put("", ChannelInfo.getInstance().getChannelId());
            this.params.put("", ChannelInfo.getInstance().getChannelName());
            this.params.put("_chnl_country", ChannelInfo.getInstance().getChannelCountry());
            this.params.put("", ChannelInfo.getInstance().getChannelSource());
            this.params.put("", ChannelInfo.getInstance().getChannelTag());

            this.params.put(ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), userGuid);
            // _dev_id is an empty string when DeviceCheck reports it unavailable.
            this.params.put("_dev_id", DeviceCheck.isAvailable()?AppContext.getDeviceIdentifier(false):"");

            this.params.put("", merchantCode);

            this.params.put("lang", LocaleUtils.getInstance().getLanguage(context));
            this.params.put("_app_version", appVersion);

            this.params.put("is_new", isNewUser());

            this.params.put("_region", DevicesUtils.getRegion(context));

            this.params.put("client_callback", true);

            if (requestHash!=null){
                this.params.put("cache_code", requestHash);
            }

            // is_test, proxy and _company_name are added only when their condition holds;
            // otherwise the keys are absent rather than false.
            if(isDebugModule){
                this.params.put("is_test", true);
            }

            if(AppType.SDK.equals(AppContext.getAppType())){
                this.params.put("proxy", "1");
            }

            if(!TextUtils.isEmpty(UnionIdStore.getCompany())){
                this.params.put("_company_name",UnionIdStore.getCompany());
            }

            this.params.put("", 1.2);


            // 合并用户属性
            Map<String,Object> attributes = UserAttributes.getAttributes();
            if(attributes==null){
                OnlineConfigUtils.logInfo("注意，用户设置的用户属性获取不到");
            }else {
                OnlineConfigUtils.logInfo("用户设置的用户属性为 = " + attributes.toString());
                // Attributes are put after every built-in key, so an attribute with the same name
                // replaces the built-in value.
                for (String key:attributes.keySet()){
                    this.params.put(key,attributes.get(key));
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Returns whatever was built before the failure, which may be null, and clears the
            // field so the next call starts over.
            Map<String, Object> partialParams = this.params;
            this.params = null;
            return partialParams;
        }
        return this.params;
    }
}
