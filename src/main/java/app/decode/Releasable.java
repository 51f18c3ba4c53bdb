/*
 * Separates halting a component's work from freeing its resources.
 */
package app.decode;

public interface Releasable {

    /**
     *  释放资源。
     */
    void release();

    /**
     *  停止运行。
     */
    void stop();
}
