package app.decode;

/**
 * Pairs switching the torch with querying its current state.
 */
public interface TorchController {

    /**
     *  开启或者关闭闪光灯。
     * @param on  flag
     */
    void enableTorch(boolean on);

    /**
     *  闪光灯是否开启。
     * @return flag
     */
    boolean isTorchOn();
}
