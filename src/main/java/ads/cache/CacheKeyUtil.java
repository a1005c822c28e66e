package ads.cache;

import com.maticoo.sdk.video.exo.upstream.cache.l_2;
import com.maticoo.sdk.video.exo.upstream.q_2;

/**
 * 缓存 Key 工具类
 */
public final class CacheKeyUtil {

    static {
        // 触发 l_2 的类初始化
        l_2 instance = l_2.a;
    }

    /**
     * 构建缓存 key
     * <p>
     * 优先返回 dataSpec.h，为空时使用 dataSpec.a 的字符串形式
     *
     * @param dataSpec 数据规格
     * @return 缓存 key
     */
    public static String buildCacheKey(q_2 dataSpec) {
        if (dataSpec.h != null) {
            return dataSpec.h;
        } else {
            return dataSpec.a.toString();
        }
    }
}
