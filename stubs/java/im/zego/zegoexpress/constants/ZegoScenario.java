/*
 * Stand-in for the Zego Express video SDK: the engine scenario (only the value the app uses).
 */
package im.zego.zegoexpress.constants;

public enum ZegoScenario {
    DEFAULT
}
