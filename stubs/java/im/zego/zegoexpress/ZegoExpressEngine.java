/*
 * Stand-in for the Zego Express video SDK (im.zego.zegoexpress), which is not available here.
 * It keeps the engine singleton and the room, preview, publish and play state the call screen
 * asks for, but sends and draws no audio or video. No other party can join a room here, so the
 * event handler never hears of a remote stream.
 */
package im.zego.zegoexpress;

import im.zego.zegoexpress.callback.IZegoDestroyCompletionCallback;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.entity.ZegoCanvas;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoUser;

import java.util.HashMap;
import java.util.Map;

public class ZegoExpressEngine {

    private static ZegoExpressEngine engine;

    private IZegoEventHandler eventHandler;
    private String roomID;
    private ZegoUser user;
    private ZegoCanvas previewCanvas;
    private String publishingStreamID;
    private final Map<String, ZegoCanvas> playingStreams = new HashMap<>();

    private ZegoExpressEngine(IZegoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /** Like the SDK, a second call without destroyEngine returns the engine already made. */
    public static ZegoExpressEngine createEngine(ZegoEngineProfile profile, IZegoEventHandler eventHandler) {
        if (engine == null) {
            engine = new ZegoExpressEngine(eventHandler);
        }
        return engine;
    }

    public static void destroyEngine(IZegoDestroyCompletionCallback callback) {
        if (engine != null) {
            engine.logoutRoom();
            engine = null;
        }
        if (callback != null) {
            callback.onDestroyCompletion();
        }
    }

    /** Null until createEngine has run, and again after destroyEngine. */
    public static ZegoExpressEngine getEngine() {
        return engine;
    }

    public void setEventHandler(IZegoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void loginRoom(String roomID, ZegoUser user) {
        this.roomID = roomID;
        this.user = user;
    }

    /** Leaves the room and stops everything started in it. */
    public void logoutRoom() {
        stopPublishingStream();
        stopPreview();
        playingStreams.clear();
        roomID = null;
        user = null;
    }

    public void startPreview(ZegoCanvas canvas) {
        previewCanvas = canvas;
    }

    public void stopPreview() {
        previewCanvas = null;
    }

    /** Publishing needs a room, as in the SDK; outside one the call is ignored. */
    public void startPublishingStream(String streamID) {
        if (roomID != null) {
            publishingStreamID = streamID;
        }
    }

    public void stopPublishingStream() {
        publishingStreamID = null;
    }

    public void startPlayingStream(String streamID, ZegoCanvas canvas) {
        playingStreams.put(streamID, canvas);
    }

    public void stopPlayingStream(String streamID) {
        playingStreams.remove(streamID);
    }
}
