/*
 * A lazily created singleton whose getters each read one manifest meta-data value through
 * DateUtil.getValue with the AppContext context, so every call asks the package manager again and
 * no value is cached.
 */
package app.common;

import core.AppContext;

/**
 * The app's distribution channel, from its manifest meta-data CHANNEL, CHANNEL_ID, CHANNEL_NAME,
 * CHANNEL_COUNTRY, CHANNEL_SOURCE and CHANNEL_TAG.
 */
public class ChannelInfo {

    private static ChannelInfo instance;

    /**
     * Synchronized so that two threads calling it first at the same time cannot build two
     * instances; the instance keeps no state of its own.
     */
    public static synchronized ChannelInfo getInstance() {
        if (instance == null) {
            instance = new ChannelInfo();
        }
        return instance;
    }

    public String getChannel() {
        return DateUtil.getValue("CHANNEL", AppContext.getContext());
    }

    public String getChannelId() {
        return DateUtil.getValue("CHANNEL_ID", AppContext.getContext());
    }

    public String getChannelName() {
        return DateUtil.getValue("CHANNEL_NAME", AppContext.getContext());
    }

    public String getChannelCountry() {
        return DateUtil.getValue("CHANNEL_COUNTRY", AppContext.getContext());
    }

    public String getChannelSource() {
        return DateUtil.getValue("CHANNEL_SOURCE", AppContext.getContext());
    }

    public String getChannelTag() {
        return DateUtil.getValue("CHANNEL_TAG", AppContext.getContext());
    }
}
