/*
 * Connects a Glide file load to an RxJava Single. onResourceReady emits the cached file paired
 * with the name given at construction, and onLoadCleared emits an error. Both check isDisposed
 * first, and after onSuccess the Single emitter reports disposed, so a clear that follows a
 * delivered result sends nothing.
 */
package app.util3;

import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import io.reactivex.rxjava3.core.SingleEmitter;

import java.io.File;

public class OriginImageTarget extends CustomTarget<File> {

  public final SingleEmitter emitter;
  public final String fileName;

  public OriginImageTarget(SingleEmitter emitter, String fileName) {
    this.emitter = emitter;
    this.fileName = fileName;
  }


  @Override
  public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
    File resourceFile = resource;
    if (!emitter.isDisposed()) {
      emitter.onSuccess(new Pair<>(resourceFile, fileName));
    }
  }

  @Override
  public void onLoadCleared(@Nullable Drawable placeholder) {
    if (!emitter.isDisposed()) {
      emitter.onError(new Throwable("DownloadUtil downloadOriginImageWithGlide load cleared"));
    }
  }
}
