package factory;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;

import adapter.ImageUploadAdapter;
import app.logging.Logger;

/**
 * Builds the picked-image row of an input bar: an ImageUploadAdapter with the given listener, shown
 * as a horizontal list in the layout's rv_img_upload.
 */
public class ImageAdapterFactory {

    public static ImageUploadAdapter createAdapter(LinearLayout layout, String tag, ImageUploadAdapter.UploadActionListener listener) {
        ImageUploadAdapter adapter = new ImageUploadAdapter();
        adapter.setListener(listener);
        RecyclerView list = layout == null ? null : layout.findViewById(R.id.rv_img_upload);
        if (list != null) {
            list.setLayoutManager(new LinearLayoutManager(layout.getContext(), LinearLayoutManager.HORIZONTAL, false));
            list.setAdapter(adapter);
        } else {
            Logger.warn(tag, "image upload list not found");
        }
        return adapter;
    }
}
