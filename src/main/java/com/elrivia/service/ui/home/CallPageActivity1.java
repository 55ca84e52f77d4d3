package com.elrivia.service.ui.home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivia.service.R;

import org.json.JSONObject;

import java.util.ArrayList;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoUpdateType;
import im.zego.zegoexpress.entity.ZegoCanvas;
import im.zego.zegoexpress.entity.ZegoStream;
import im.zego.zegoexpress.entity.ZegoUser;

/**
 * Video call page. It joins the room named by the "roomID" extra as "userID"/"userName", shows the
 * local camera in the small view and publishes it, and plays the other party's stream in the big
 * view when it appears. It uses the engine ApprovedAppointmentFragment created.
 */
public class CallPageActivity1 extends AppCompatActivity {

    private String userID;
    private String userName;
    private String roomID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_page);

        userID = getIntent().getStringExtra("userID");
        userName = getIntent().getStringExtra("userName");
        roomID = getIntent().getStringExtra("roomID");

        // Ending the call closes the page; onDestroy leaves the room.
        findViewById(R.id.callEndButton).setOnClickListener(v -> finish());

        startListenEvent();
        loginRoom();
    }

    @Override
    protected void onDestroy() {
        stopListenEvent();
        logoutRoom();
        super.onDestroy();
    }

    private void loginRoom() {
        ZegoExpressEngine.getEngine().loginRoom(roomID, new ZegoUser(userID, userName));
        startPreview();
        startPublish();
    }

    private void logoutRoom() {
        ZegoExpressEngine.getEngine().logoutRoom();
    }

    private void startPreview() {
        ZegoExpressEngine.getEngine().startPreview(new ZegoCanvas(findViewById(R.id.preview)));
    }

    private void startPublish() {
        // One stream per user and room, e.g. "1024_482913_call".
        String streamID = roomID + "_" + userID + "_call";
        ZegoExpressEngine.getEngine().startPublishingStream(streamID);
    }

    private void startListenEvent() {
        ZegoExpressEngine.getEngine().setEventHandler(new IZegoEventHandler() {
            @Override
            public void onRoomStreamUpdate(String roomID, ZegoUpdateType updateType, ArrayList<ZegoStream> streamList, JSONObject extendedData) {
                // A one-to-one call: the first stream of the other party fills the big view.
                if (streamList.isEmpty()) {
                    return;
                }
                String streamID = streamList.get(0).streamID;
                if (updateType == ZegoUpdateType.ADD) {
                    ZegoExpressEngine.getEngine().startPlayingStream(streamID, new ZegoCanvas(findViewById(R.id.remoteUserView)));
                } else {
                    ZegoExpressEngine.getEngine().stopPlayingStream(streamID);
                }
            }
        });
    }

    private void stopListenEvent() {
        ZegoExpressEngine.getEngine().setEventHandler(null);
    }
}
