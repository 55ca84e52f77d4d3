/*
 * Stand-in for the Zego Express video SDK: told when destroyEngine has finished.
 */
package im.zego.zegoexpress.callback;

public interface IZegoDestroyCompletionCallback {

    void onDestroyCompletion();
}
