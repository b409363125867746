package woyou.aidlservice.jiuiv5;

/**
 * Stand-in for the result callback of the Sunmi (Woyou) device service; the app passes null.
 */
public interface ICallback {
}
