/*
 * Shows a photo preview dialog hosted by an activity or a fragment. A Builder fills one
 * PreviewConfig, build() wraps it, and show() normalizes that config, finds or creates the
 * PreviewDialogFragment for the host, and shows it from a view or a provider once the host's
 * lifecycle has reached CREATED. The static dialogCache is shared by all instances and maps each
 * host's toString() to a weak reference to its dialog. A lifecycle observer removes that entry
 * when the host is destroyed.
 */
package com.torrator.qingyan.core.widget.photoview.preview;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import photopreview.ImageLoader;
import photopreview.OnDismissListener;
import photopreview.OnLongClickListener;
import photopreview.ViewProvider;

public class PhotoPreview {
    public static ImageLoader defaultImageLoader;
    public final Fragment fragment;
    public final FragmentActivity activity;
    public final PreviewConfig config;
    /**
     * Keys are host toString() values. The values are weak references, so an entry alone does not
     * keep a dialog alive, and a lookup can find a cleared reference.
     */
    public static final Map<String, WeakReference<PreviewDialogFragment>> dialogCache = new HashMap<>();

    /**
     * Lookup order: a dialog already added to the fragment's child manager under the fixed tag
     * comes first, then a live cached dialog. Otherwise a new dialog is made and cached when
     * create is true, or null is returned when it is false.
     */
    public static PreviewDialogFragment findDialogForFragment(final Fragment fragment, boolean create) {
        String key = fragment.toString();
        Fragment existing = fragment.getChildFragmentManager().findFragmentByTag("PhotoPreview:59bd2d0f-8474-451d-9bee-3cca00182b31");
        if (existing instanceof PreviewDialogFragment) {
            return (PreviewDialogFragment) existing;
        }
        WeakReference<PreviewDialogFragment> reference = dialogCache.get(key);
        PreviewDialogFragment dialogFragment = reference == null ? null : reference.get();
        if (dialogFragment == null) {
            if (create) {
                dialogFragment = new PreviewDialogFragment();
                dialogCache.put(key, new WeakReference<>(dialogFragment));
                // The observer captures the host and the key, and on ON_DESTROY it unregisters
                // itself and drops the entry, so the cache does not outlive the host.
                fragment.getLifecycle().addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    public void onDestroy() {
                        fragment.getLifecycle().removeObserver(this);
                        dialogCache.remove(key);
                    }
                });
            } else {
                // Removes a key whose reference was cleared or that was never present, so the map
                // keeps no dead entries for this host.
                dialogCache.remove(key);
            }
        }
        return dialogFragment;
    }

    /**
     * Same lookup as findDialogForFragment, but it uses the activity's support fragment manager
     * and the activity's lifecycle.
     */
    public static PreviewDialogFragment findDialogForActivity(final FragmentActivity activity, boolean create) {
        String key = activity.toString();
        Fragment existing = activity.getSupportFragmentManager().findFragmentByTag("PhotoPreview:59bd2d0f-8474-451d-9bee-3cca00182b31");
        if (existing instanceof PreviewDialogFragment) {
            return (PreviewDialogFragment) existing;
        }
        WeakReference<PreviewDialogFragment> reference = dialogCache.get(key);
        PreviewDialogFragment dialogFragment = reference == null ? null : reference.get();
        if (dialogFragment == null) {
            if (create) {
                dialogFragment = new PreviewDialogFragment();
                dialogCache.put(key, new WeakReference<>(dialogFragment));
                activity.getLifecycle().addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    public void onDestroy() {
                        activity.getLifecycle().removeObserver(this);
                        dialogCache.remove(key);
                    }
                });
            } else {
                dialogCache.remove(key);
            }
        }
        return dialogFragment;
    }

    /**
     * A null activity throws NullPointerException here, before any builder exists.
     */
    public static Builder with(FragmentActivity activity) {
        Objects.requireNonNull(activity);
        return new Builder(activity);
    }

    public static class Builder {
        public final FragmentActivity activity;
        public final Fragment fragment;
        public PreviewConfig config;

        /**
         * The list is stored as given, not copied, so later changes to the caller's list are seen
         * through config.items.
         */
        public Builder setList(List<Object> list) {
            Objects.requireNonNull(list);
            config.items = list;
            return this;
        }

        public Builder setItems(Object... items) {
            Objects.requireNonNull(items);
            // Arrays.asList returns a fixed-size list backed by the items array.
            return setList(Arrays.asList(items));
        }

        public Builder(FragmentActivity activity) {
            this.activity = activity;
            // A builder made this way has no fragment, so showInternal takes the activity branch
            // for its dialog, lifecycle and fragment manager.
            fragment = null;
            config = new PreviewConfig();
        }

        /**
         * The PhotoPreview shares this builder's PreviewConfig object, so setter calls made after
         * build() still change the built preview.
         */
        public PhotoPreview build() {
            return new PhotoPreview(this);
        }

        public Builder setName(String name) {
            config.name = name;
            return this;
        }

        public Builder setIndex(int index) {
            config.index = index;
            return this;
        }

        public Builder setImageLoader(ImageLoader imageLoader) {
            config.imageLoader = imageLoader;
            return this;
        }

        public Builder setLimit(int limit) {
            config.limit = limit;
            return this;
        }

        public Builder setShowIndicator(boolean showIndicator) {
            config.showIndicator = showIndicator;
            return this;
        }

        public Builder setShowCloseButton(boolean showCloseButton) {
            config.showCloseButton = showCloseButton;
            return this;
        }

        public Builder setDescription(String description) {
            config.description = description;
            return this;
        }
    }

    public PhotoPreview(Builder builder) {
        Objects.requireNonNull(builder);
        activity = builder.activity;
        fragment = builder.fragment;
        config = builder.config;
    }

    /**
     * Clamps the index to the item range. With 3 items, index 5 becomes 2 and -1 becomes 0; with a
     * null or empty list it becomes 0. A null loader falls back to defaultImageLoader, which may
     * itself be null. A type other than null, 0 or 1 is reset to null.
     */
    public final void normalizeConfig() {
        int count = config.items == null ? 0 : config.items.size();
        if (count == 0) {
            config.index = 0;
        } else {
            PreviewConfig current = config;
            int index = current.index;
            if (index >= count) {
                current.index = count - 1;
            } else if (index < 0) {
                current.index = 0;
            }
        }
        if (config.imageLoader == null) {
            config.imageLoader = PhotoPreview.defaultImageLoader;
        }
        Integer type = config.type;
        if (type != null && type != 0 && type != 1) {
            config.type = null;
        }
    }

    /**
     * The dialog is found or created before the lifecycle check. A host at CREATED or later shows
     * at once, an INITIALIZED host defers the show to ON_CREATE, and a DESTROYED host gets no
     * show.
     */
    public final void showInternal(final View view, ViewProvider callback) {
        normalizeConfig();
        PreviewDialogFragment dialogFragment = fragment == null ? findDialogForActivity(Objects.requireNonNull(activity), true) : findDialogForFragment(fragment, true);
        Lifecycle lifecycle = fragment == null ? activity.getLifecycle() : fragment.getLifecycle();
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            Context context = fragment == null ? activity : fragment.getContext();
            FragmentManager supportFragmentManager = fragment == null ? activity.getSupportFragmentManager() : fragment.getChildFragmentManager();
            supportFragmentManager.l().g(null);
            // A non-null view takes precedence, and the provider is used only when view is null.
            if (view != null) {
                dialogFragment.showFromView(context, supportFragmentManager, config, view);
            } else {
                dialogFragment.showFromProvider(context, supportFragmentManager, config, callback);
            }
        } else if (lifecycle.getCurrentState() != Lifecycle.State.DESTROYED) {
            // Not created yet: show once the host reaches ON_CREATE.
            lifecycle.addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                public void onCreate() {
                    // The observer removes itself first so the deferred show runs a single time.
                    lifecycle.removeObserver(this);
                    Context context = fragment == null ? activity : fragment.getContext();
                    FragmentManager supportFragmentManager = fragment == null ? activity.getSupportFragmentManager() : fragment.getChildFragmentManager();
                    supportFragmentManager.l().g(null);
                    if (view != null) {
                        dialogFragment.showFromView(context, supportFragmentManager, config, view);
                    } else {
                        dialogFragment.showFromProvider(context, supportFragmentManager, config, callback);
                    }
                }
            });
        }
    }

    /**
     * Passes no provider, so a null view reaches showFromProvider with a null callback.
     */
    public void show(View view) {
        showInternal(view, null);
    }

    /**
     * Stored in the shared config that is passed to the dialog on each show.
     */
    public void setOnDismissListener(OnDismissListener listener) {
        config.onDismissListener = listener;
    }

    public void setLongClickListener(OnLongClickListener longClickListener) {
        // The listener is not stored; only the config is checked for null.
        config.getClass();
    }

    /**
     * Stored in the shared config that is passed to the dialog on each show.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        config.onPageChangeListener = onPageChangeListener;
    }
}
