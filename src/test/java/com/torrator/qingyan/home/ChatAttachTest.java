/*
 * Exercises attaching to a HomeFragment chat page through ChatTestSupport. It covers a
 * knowledge-base file picked in a dialog and sent alone, a document opened by the page in the
 * reader dialog, and a picked photo routed through ReferenceImageActivity and back with a style.
 * It also covers the album permission arriving after that page is recreated, and the tray's add
 * cell opening the album or the camera. Each test follows the path a user's taps take, then checks
 * started intents, fragment fields, upload state, the server's request log or the last script sent
 * to the web view.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.home.quaderio.ReferenceImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.torrator.qingyan.core.webview.AMWebview;
import server.ChatApi;
import server.StandInServer;

/** Chat page jobs: attach a file from the cloud knowledge base and send it; read an attached document; give a picked photo a reference style. */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachTest {

    @Test
    public void cloudFileIsAttached() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000807");
        // The returned URL is what the attached file's onlinePath must equal. The name and type
        // together give the file name "季度报告.pdf".
        String url = ChatApi.addKnowledgeFile(server, server.accounts.userOfPhone("13900000807"), "季度报告", "pdf",
                "%PDF-1.4 report".getBytes());
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-807\"}");
        chat.fileOperateLayout.findViewById(R.id.llCloudKnowledge).performClick();
        // The dialog is added to the chat fragment's child fragment manager under the tag
        // "clouds". It is awaited because it appears after the tap is handled.
        ChatTestSupport.await(() -> chat.getChildFragmentManager().findFragmentByTag("clouds") != null);
        CloudKnowledgeDialogFragment cloud = (CloudKnowledgeDialogFragment) chat.getChildFragmentManager().findFragmentByTag("clouds");
        // The list lives in the dialog's window, not the fragment's view, so it is looked up
        // through getDialog().
        RecyclerView list = cloud.getDialog().findViewById(R.id.rv_cloud_data);
        // The user was just created, so the server's list holds only the file added above.
        ChatTestSupport.await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        // Laying out the list creates its row views. Without this, getChildAt(0) returns null.
        list.layout(0, 0, 1080, 1600);
        list.getChildAt(0).performClick();
        cloud.getDialog().findViewById(R.id.tv_cloud_submit).performClick();
        // Submitting hands the file to the upload manager, and hasUploadedFile() turns true once
        // it is attached.
        ChatTestSupport.await(() -> chat.uploadFileManager.hasUploadedFile());
        List<UpFileBean> files = chat.uploadFileManager.getAllData();
        assertEquals(1, files.size());
        assertEquals(url, files.get(0).onlinePath);
        assertEquals("季度报告.pdf", files.get(0).fileName);
        assertTrue(server.requests().contains("GET knowledge/list"));

        // sent with no text typed, only the file
        View send = chat.getView().findViewById(R.id.tv_send_btn);
        // The send button is awaited because it shows only once the attachment makes the input
        // sendable.
        ChatTestSupport.await(send::isShown);
        assertTrue(send.isShown());
        send.performClick();
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains("searchImg"));
        String js = ChatTestSupport.lastJs(chat);
        // Sending goes to the page as a searchImg call on ChatglmOpenNativeBridge. The file URL
        // must be in its arguments even with no text typed.
        assertTrue(js, js.contains("ChatglmOpenNativeBridge.calljs('searchImg'"));
        assertTrue(js, js.contains(url));
    }

    @Test
    public void attachedDocumentIsShownInTheReader() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000808");
        ChatTestSupport.goOnline();
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-808\"}");
        String url = server.baseUrl() + "files/report.pdf";
        // This plays the page's own filePreview request: a JSON string with the URL, the file name
        // and the type.
        ChatTestSupport.native_(chat, "filePreview", "{\"url\":\"" + url + "\",\"fileName\":\"季度报告.pdf\",\"fileType\":\"pdf\"}");
        ChatTestSupport.await(() -> chat.getChildFragmentManager().findFragmentByTag("docData") != null);
        DocReaderDialogFragment reader = (DocReaderDialogFragment) chat.getChildFragmentManager().findFragmentByTag("docData");
        assertEquals("季度报告.pdf", reader.fileNameView.getText().toString());
        AMWebview doc = reader.getDialog().findViewById(R.id.pdf_doc);
        // AMWebview wraps a WebView, and the reader is expected to have loaded a viewer URL into
        // it.
        String shown = shadowOf(doc.getWebView()).getLastLoadedUrl();
        assertTrue(shown, shown.contains("?file=" + URLEncoder.encode(url, "UTF-8")));
    }

    @Test
    public void pickedPhotoGetsAReferenceStyle() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000809");
        // the drawing agent whose pictures go in with a reference style
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"65a232c082ff90a2ad2f15e2\"}");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cat.jpg");
        // Four bytes are written to a cache file so that the picked Uri points at something
        // readable.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        Uri picked = ChatTestSupport.Docs.install(photo);
        // Calling the static callback directly skips the system picker and gives the chat page the
        // list it would return.
        HomeFragment.onMediaPicked(chat, new ArrayList<>(List.of(picked))); // the photo picker's answer
        Intent next = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertEquals(ReferenceImageActivity.class.getName(), next.getComponent().getClassName());
        // ReferenceImageActivity receives the same Uri that was picked, under the extra
        // "image_uri".
        assertEquals(picked, next.getParcelableExtra("image_uri"));

        // The activity is built from the intent the chat page started, so it gets the same extras.
        ReferenceImageActivity styles = Robolectric.buildActivity(ReferenceImageActivity.class, next).setup().get();
        RecyclerView list = styles.findViewById(R.id.recycler_view);
        // The styles come from the server, which gives three here, so the count is awaited before
        // confirming.
        ChatTestSupport.await(() -> list.getAdapter().getItemCount() == 3);
        // Nothing is tapped in the list before confirming, and the result below expects "sketch"
        // as the preselected style.
        styles.findViewById(R.id.tv_confirm).performClick();
        ChatTestSupport.await(styles::isFinishing);
        Intent chosen = shadowOf(styles).getResultIntent();
        assertEquals("sketch", chosen.getStringExtra("reference_image_key"));
        // Handing the result back to the chat's activity is what sets referenceKey and its label
        // on the fragment.
        shadowOf(chat.getActivity()).receiveResult(next, Activity.RESULT_OK, chosen);
        assertEquals("sketch", chat.referenceKey);
        assertEquals("素描", chat.referenceLabel);
        assertTrue(server.requests().contains("GET feed-api/drawing/config"));
    }

    @Test
    public void albumOpensWhenTheGrantReachesARecreatedPage() throws Exception {
        ChatTestSupport.signIn("13900000811");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ReferenceImageActivity.class);
        // The controller is kept, not just the activity, so the page can be recreated below.
        ActivityController<ReferenceImageActivity> page = Robolectric.buildActivity(ReferenceImageActivity.class, open).setup();
        page.get().findViewById(R.id.llReplace).performClick(); // asks for the album permission
        page.recreate(); // e.g. turned while the system dialog is open
        // page.get() now returns the recreated instance. The grant and the result below therefore
        // reach an activity that did not make the request itself.
        shadowOf(page.get().getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        page.get().onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The album is opened with the system photo picker action, from the recreated page.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(page.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void photoMenuOpensTheAlbumOrTheCamera() throws Exception {
        ChatTestSupport.signIn("13900000810");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-810\"}");
        Activity activity = chat.getActivity();
        // The photo tray sits in attachLayout. It is laid out at 1080 by 300 so that its first
        // cell exists.
        RecyclerView tray = chat.attachLayout.findViewById(R.id.rv_img_upload);
        tray.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        tray.layout(0, 0, 1080, 300);
        View add = tray.getChildAt(0); // the tray's add cell

        add.performClick();
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // The popup's photo row opens the system photo picker for a result.
        menu.getContentView().findViewById(R.id.ll_photo).performClick();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // A camera app is installed, the camera allowed, the storage mounted.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a resolver for ACTION_IMAGE_CAPTURE makes the package manager report an
        // installed camera app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // ChatTestSupport.Gallery.install() is set up before the camera is chosen, together with
        // the mounted storage state below.
        ChatTestSupport.Gallery.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.sleep(600); // taps on the add cell closer than 500 ms are dropped
        add.performClick();
        // A fresh popup is read here, because the tap above opened a new one.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_take_photo).performClick();
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The capture intent must carry EXTRA_OUTPUT, the Uri where the camera is to write the
        // photo.
        assertTrue(shot.hasExtra(MediaStore.EXTRA_OUTPUT));
    }
}
