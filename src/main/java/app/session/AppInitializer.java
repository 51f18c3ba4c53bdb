package app.session;

import com.selsatec.chat.MyApplication;

/**
 * 接收MyApplication实例的回调接口
 */
public interface AppInitializer {
    /**
     * @param app MyApplication实例
     */
    void onApplicationCreated(MyApplication app);
}
