package app.common;

import core.AppContext;

/**
 * The app's distribution channel, from its manifest meta-data CHANNEL.
 */
public class ChannelInfo {

    private static ChannelInfo instance;

    public static synchronized ChannelInfo getInstance() {
        if (instance == null) {
            instance = new ChannelInfo();
        }
        return instance;
    }

    public String getChannel() {
        return DateUtil.getValue("CHANNEL", AppContext.getContext());
    }
}
