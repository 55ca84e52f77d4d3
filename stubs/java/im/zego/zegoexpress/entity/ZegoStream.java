/*
 * Stand-in for the Zego Express video SDK: a stream published in a room.
 */
package im.zego.zegoexpress.entity;

public class ZegoStream {

    public ZegoUser user;

    public String streamID;
}
