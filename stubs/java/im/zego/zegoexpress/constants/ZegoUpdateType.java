/*
 * Stand-in for the Zego Express video SDK: whether room streams were added or deleted.
 */
package im.zego.zegoexpress.constants;

public enum ZegoUpdateType {
    ADD,
    DELETE
}
