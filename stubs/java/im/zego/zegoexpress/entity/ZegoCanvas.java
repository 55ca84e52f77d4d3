/*
 * Stand-in for the Zego Express video SDK: the view a preview or a played stream is shown in.
 */
package im.zego.zegoexpress.entity;

public class ZegoCanvas {

    public Object view;

    public ZegoCanvas(Object view) {
        this.view = view;
    }
}
