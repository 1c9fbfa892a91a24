/*
 * Starts Glide image loads into an ImageView from whichever host is at hand (a support Fragment, a
 * framework Fragment, an Activity or the view's own Context), so each request follows that host's
 * lifecycle. The short overloads pass null options and fall through to one of four bodies that
 * share one shape: refuse a missing or destroyed host, build the request, apply the options if
 * there are any, and hand the request to the view. Each returns true once Glide has taken the
 * request and false otherwise. On false, setDefualt paints a fallback image taken from the
 * options.
 */
package com.norvario.bld.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

public class GlideAPP {
    /**
     * 加载url到imageView
     */
    public static boolean load(@NonNull Object url, @NonNull ImageView imageView) {
        return load(url, null, imageView);
    }

    /**
     * 加载url到imageView
     */
    public static boolean load(@NonNull Object url, RequestOptions requestOptions, @NonNull ImageView imageView) {
        // The ImageView's getContext is typed as Context, so this call picks the private Context
        // overload, not the Activity one, even when the view sits in an Activity.
        return load(imageView.getContext(), url, requestOptions, imageView);
    }

    /**
     * 加载url到imageView
     */
    public static boolean load(Fragment context, Object url, @NonNull ImageView imageView) {
        return load(context, url, null, imageView);
    }

    /**
     * 加载url到imageView
     */
    public static boolean load(Fragment fragment, Object url, RequestOptions requestOptions, @NonNull ImageView imageView) {
        // Glide is not asked to load for a host that is gone; instead the view gets the fallback
        // image at once and the caller gets false.
        if (fragment == null || Utils.isDestroyed(fragment.getActivity())) {
            setDefualt(requestOptions, imageView);
            return false;
        }
        try {
            RequestBuilder<Drawable> builder = Glide.with(fragment).load(url);
            if (requestOptions != null) {
                builder.apply(requestOptions);
            }
            builder.into(imageView);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setDefualt(requestOptions, imageView);
            return false;
        }
    }

    /**
     * 加载url到imageView
     */
    public static boolean load(Activity activity, Object url, @NonNull ImageView imageView) {
        return load(activity, url, null, imageView);
    }

    /**
     * 加载url到imageView
     */
    public static boolean load(Activity activity, Object url, RequestOptions requestOptions, @NonNull ImageView imageView) {
        if (Utils.isDestroyed(activity)) {
            setDefualt(requestOptions, imageView);
            return false;
        }
        try {
            RequestBuilder<Drawable> builder = Glide.with(activity).load(url);
            if (requestOptions != null) {
                builder.apply(requestOptions);
            }
            builder.into(imageView);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setDefualt(requestOptions, imageView);
            return false;
        }
    }


    /**
     * 加载url到imageView
     */
    public static boolean load(android.app.Fragment context, Object url, RequestOptions requestOptions, @NonNull ImageView imageView) {

        if (context == null || Utils.isDestroyed(context.getActivity())) {
            setDefualt(requestOptions, imageView);
            return false;
        }

        try {
            RequestBuilder<Drawable> builder = Glide.with(context).load(url);
            if (requestOptions != null) {
                builder.apply(requestOptions);
            }
            builder.into(imageView);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setDefualt(requestOptions, imageView);
            return false;
        }
    }

    /**
     * 加载url到imageView
     */
    private static boolean load(Context context, Object url, RequestOptions requestOptions, @NonNull ImageView imageView) {
        if (context == null) {
            setDefualt(requestOptions, imageView);
            return false;
        }

        // Only an Activity can be checked for being destroyed here; any other Context, such as an
        // application context, goes straight to Glide.
        if (context instanceof Activity && Utils.isDestroyed((Activity) context)) {
            setDefualt(requestOptions, imageView);
            return false;
        }

        try {
            RequestBuilder<Drawable> builder = Glide.with(context).load(url);
            if (requestOptions != null) {
                builder.apply(requestOptions);
            }
            builder.into(imageView);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setDefualt(requestOptions, imageView);
            return false;
        }
    }

    /**
     * Uses the first fallback that is set, in this order: error resource id, error drawable,
     * placeholder resource id, placeholder drawable. A resource id of 0 or less counts as unset.
     * With null options nothing is set, so the view keeps whatever it showed before. Example:
     * options with both a placeholder id and an error drawable show the error drawable.
     */
    private static void setDefualt(RequestOptions requestOptions, ImageView iv) {
        if (requestOptions == null || iv == null) return;

        int resId = requestOptions.getErrorId();
        if (resId > 0) {
            iv.setImageResource(resId);
            return;
        }

        Drawable drawable = requestOptions.getErrorPlaceholder();
        if (drawable != null) {
            iv.setImageDrawable(drawable);
            return;
        }

        resId = requestOptions.getPlaceholderId();
        if (resId > 0) {
            iv.setImageResource(resId);
            return;
        }

        drawable = requestOptions.getPlaceholderDrawable();
        if (drawable != null) {
            iv.setImageDrawable(drawable);
        }
    }
}
