/*
 * Asks for Android runtime permissions from an Activity or a support Fragment and routes the
 * outcome to a listener. A chained builder sets a request code, the permissions and an
 * OnResultListener. request then sorts the permissions: those already held go to onGranted, denied
 * ones that the system says need an explanation go to requestPermissionRationales, and the rest go
 * to the system prompt, whose answer arrives in the host's onRequestPermissionsResult rather than
 * here. The static helpers fix one request code per permission and, on the rationale path, show an
 * explanation dialog whose positive button opens the app's settings page.
 */
package com.norvario.bld.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.norvario.bld.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MPermission {

    /**
     * A host that Utils.isDestroyed reports is skipped before any MPermission is built, yet 0 is
     * still returned, the same value as storage's request code.
     */
    public static int WRITE_EXTERNAL_STORAGE(Activity activity, final OnGrantedListener mListener) {
        if (Utils.isDestroyed(activity)) return 0;
        return WRITE_EXTERNAL_STORAGE(with(activity), mListener);
    }

    /**
     * The fragment form: the system's answer comes to the fragment's onRequestPermissionsResult.
     */
    public static int WRITE_EXTERNAL_STORAGE(Fragment fragment, final OnGrantedListener mListener) {
        return WRITE_EXTERNAL_STORAGE(with(fragment), mListener);
    }

    /**
     * Storage uses request code 0. The caller's OnGrantedListener ignores rationales, so this
     * wrapping listener shows the dialog itself. The dialog's finish flag is true only when no
     * listener was given, and in that case dismissing the dialog by either button also finishes
     * the activity.
     */
    private static int WRITE_EXTERNAL_STORAGE(MPermission host, final OnGrantedListener mListener) {
        final int requestCode = 0;

        host
                .requestCode(requestCode)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .resultResultListener(new OnResultListener() {
                    @Override
                    public void requestPermissionRationales(final MPermission mPermission, final int requestCode, final String[] permissions) {
                        mPermission.tipDialog4SDCard(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive opens the settings page where the user can grant the
                                // permission by hand; either button then cancels the dialog, which
                                // also fires any dismiss listener.
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                    startSeetting(mPermission.getActivity(mPermission.contextW.get()));
                                dialog.cancel();
                            }
                        }, null == mListener).show();
                    }

                    @Override
                    public void onGranted(final int requestCode, final String[] permissions) {
                        if (mListener != null)
                            mListener.onGranted(requestCode, permissions);
                    }
                })
                .request();
        return requestCode;
    }

    /**
     * Location uses request code 2 and has only an Activity form. Like storage, it finishes the
     * activity when its rationale dialog is dismissed and no listener was passed.
     */
    public static int ACCESS_FINE_LOCATION(Activity activity, final OnGrantedListener mListener) {
        final int requestCode = 2;

        with(activity)
                .requestCode(requestCode)
                .permissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .resultResultListener(new OnResultListener() {
                    @Override
                    public void requestPermissionRationales(final MPermission mPermission, final int requestCode, final String[] permissions) {
                        mPermission.tipDialog4Map(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                    startSeetting(mPermission.getActivity(mPermission.contextW.get()));
                                dialog.cancel();
                            }
                        }, null == mListener).show();
                    }

                    @Override
                    public void onGranted(final int requestCode, final String[] permissions) {
                        if (mListener != null)
                            mListener.onGranted(requestCode, permissions);
                    }
                })
                .request();
        return requestCode;
    }

    /**
     * Opens the system app-details settings screen for this package. If no activity can handle the
     * intent, the exception is printed and nothing else happens.
     */
    public static void startSeetting(Activity activity) {
        if (Utils.isDestroyed(activity)) return;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int CAMERA(Activity activity, final OnGrantedListener listener) {
        return CAMERA(with(activity), listener);
    }

    public static int CAMERA(Fragment fragment, final OnGrantedListener listener) {
        return CAMERA(with(fragment), listener);
    }

    /**
     * Camera uses request code 1. Its rationale dialog has no finish option, so dismissing it
     * leaves the activity open whether or not a listener was given.
     */
    private static int CAMERA(MPermission host, final OnGrantedListener listener) {
        final int requestCode = 1;

        host
                .requestCode(requestCode)
                .permissions(Manifest.permission.CAMERA)
                .resultResultListener(new OnResultListener() {
                    @Override
                    public void requestPermissionRationales(final MPermission mPermission, final int requestCode, final String[] permissions) {
                        mPermission.tipDialog4Camera(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                    startSeetting(mPermission.getActivity(mPermission.contextW.get()));
                                dialog.cancel();
                            }
                        }).show();
                    }

                    @Override
                    public void onGranted(final int requestCode, final String[] permissions) {
                        if (listener != null)
                            listener.onGranted(requestCode, permissions);
                    }
                })
                .request();
        return requestCode;
    }

    /**
     * Contacts uses request code 3 and, like camera, never finishes the activity from its
     * rationale dialog.
     */
    public static int READ_CONTACTS(Activity activity, final OnGrantedListener listener) {
        final int requestCode = 3;

        with(activity)
                .requestCode(requestCode)
                .permissions(Manifest.permission.READ_CONTACTS)
                .resultResultListener(new OnResultListener() {
                    @Override
                    public void requestPermissionRationales(final MPermission mPermission, final int requestCode, final String[] permissions) {
                        mPermission.tipDialog4Contacts(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                    startSeetting(mPermission.getActivity(mPermission.contextW.get()));
                                dialog.cancel();
                            }
                        }).show();
                    }

                    @Override
                    public void onGranted(final int requestCode, final String[] permissions) {
                        if (listener != null)
                            listener.onGranted(requestCode, permissions);
                    }
                })
                .request();
        return requestCode;
    }


    /**
     * Held weakly so that a pending request does not keep a finished Activity or Fragment alive;
     * every use reads it again and gives up once it has been cleared.
     */
    private final WeakReference<Object> contextW;
    private int mRequestCode;
    private String[] mPermissions;
    private OnResultListener mOnResultListener;

    private MPermission(Object context) {
        this.contextW = new WeakReference<>(context);
    }

    public static MPermission with(Activity activity) {
        return new MPermission(activity);
    }

    public static MPermission with(Fragment fragment) {
        return new MPermission(fragment);
    }

    public MPermission requestCode(final int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public MPermission permissions(final String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public MPermission resultResultListener(final OnResultListener listener) {
        mOnResultListener = listener;
        return this;
    }

    /**
     * Below API 23 permissions are granted at install time, so the listener is told that every
     * requested permission is granted, with no check.
     */
    public void request() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mOnResultListener != null)
                mOnResultListener.onGranted(mRequestCode, mPermissions);
            return;
        }
        checkSelfPermission();
    }

    /**
     * Returns null when the host activity is gone. The dialog cannot be cancelled by back or
     * outside taps, so it closes only through the given listener on one of its two buttons. With
     * finish true, the host activity is finished once the dialog is dismissed; the host is read
     * again then, since it may be gone by that time.
     */
    public Dialog tipDialog4SDCard(DialogInterface.OnClickListener listener, boolean finish) {
        final Activity activity = getActivity(contextW.get());
        if (activity == null) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("权限")
                .setMessage("请求读写磁盘权限，用于文件压缩等图片预处理")
                .setPositiveButton("设置", listener)
                .setNegativeButton("放弃", listener);
        if (finish)
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    final Activity activity = getActivity(contextW.get());
                    if (activity == null) return;
                    activity.finish();
                }
            });

        return builder.setCancelable(false).create();
    }

    public Dialog tipDialog4Map(DialogInterface.OnClickListener listener, boolean finish) {
        final Activity activity = getActivity(contextW.get());
        if (activity == null) return null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("权限")
                .setMessage("请求定位权限，用于经纬度计算配送距离")
                .setPositiveButton("设置", listener)
                .setNegativeButton("取消", listener);
        if (finish)
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    final Activity activity = getActivity(contextW.get());
                    if (activity == null) return;
                    activity.finish();
                }
            });

        return builder.setCancelable(false).create();
    }

    /**
     * Unlike the storage and location dialogs, this one has no finish option; it returns null when
     * the host activity is gone.
     */
    public Dialog tipDialog4Contacts(DialogInterface.OnClickListener listener) {
        final Activity activity = getActivity(contextW.get());
        if (activity == null) return null;
        return new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("权限")
                .setMessage("请求读取通讯录权限，用于获取您选择的手机号码")
                .setPositiveButton("设置", listener)
                .setNegativeButton("取消", listener).setCancelable(false)
                .create();
    }

    public Dialog tipDialog4Camera(DialogInterface.OnClickListener listener) {
        final Activity activity = getActivity(contextW.get());
        if (activity == null) return null;
        return new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("权限")
                .setMessage("请求拍照权限，用于请求系统相机进行拍照")
                .setPositiveButton("设置", listener)
                .setNegativeButton("取消", listener).setCancelable(false)
                .create();
    }

    /**
     * A null or empty permission list counts as all granted and is passed to onGranted as the same
     * array. Each denied permission then goes to exactly one of two lists: the rationale list when
     * shouldShowRequestPermissionRationale is true, otherwise the request list.
     */
    private void checkSelfPermission() {
        if (mPermissions == null || mPermissions.length == 0) {
            if (mOnResultListener != null) {
                mOnResultListener.onGranted(mRequestCode, mPermissions);
            }
            return;
        }
        Object context = contextW.get();
        // A cleared host, or one with no live activity, ends the call without telling the listener
        // anything.
        if (context == null) return;
        final Activity activity = getActivity(context);
        if (activity == null) return;

        List<String> grantedList = new ArrayList<>();
        final List<String> deniedList = findDeniedPermissions(activity, grantedList);
        // When everything is already held, the full requested array is reported, not the granted
        // copy.
        if (deniedList.isEmpty()) {
            if (mOnResultListener != null)
                mOnResultListener.onGranted(mRequestCode, mPermissions);
            return;
        }
        List<String> requestList = new ArrayList<>();
        List<String> rationaleList = new ArrayList<>();
        for (String permission : deniedList) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                rationaleList.add(permission);
            else
                requestList.add(permission);
        }

        // Granted and rationale callbacks can both fire in one call, and both come before the
        // system prompt below. Example: asking for A and B with A held and B needing an
        // explanation gives onGranted([A]), then requestPermissionRationales([B]), and no system
        // prompt.
        if (mOnResultListener != null) {
            if (grantedList.size() > 0)
                mOnResultListener.onGranted(mRequestCode, grantedList.toArray(new String[grantedList.size()]));
            if (rationaleList.size() > 0)
                mOnResultListener.requestPermissionRationales(
                        this, mRequestCode, rationaleList.toArray(new String[rationaleList.size()]));
        }
        // The result of this system request comes to the fragment's or the activity's own
        // onRequestPermissionsResult with mRequestCode, not to this listener.
        if (requestList.size() > 0) {
            String[] request = requestList.toArray(new String[requestList.size()]);
            if (context instanceof Fragment) ((Fragment) context).requestPermissions(request, mRequestCode);
            else ActivityCompat.requestPermissions(activity, request, mRequestCode);
        }
    }

    /**
     * An Activity host is returned as it is, with no destroyed check. A Fragment yields its
     * FragmentActivity, or null when Utils.isDestroyed reports that activity. Anything else,
     * including a cleared reference, gives null.
     */
    private Activity getActivity(Object context) {
        if (context instanceof Activity) return (Activity) context;
        if (context instanceof Fragment) {
            FragmentActivity activity = ((Fragment) context).getActivity();
            return Utils.isDestroyed(activity) ? null : activity;
        }
        return null;
    }

    /**
     * Fills grantedList as a side effect and returns the other permissions, both in the order of
     * mPermissions. mPermissions must be non-null, which checkSelfPermission ensures before the
     * call.
     */
    private List<String> findDeniedPermissions(Activity activity, List<String> grantedList) {
        List<String> deniedList = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
                grantedList.add(permission);
            else
                deniedList.add(permission);
        }
        return deniedList;
    }

    /**
     * onGranted may receive only the held subset of the requested permissions, so implementations
     * should read the array instead of assuming all were granted.
     */
    public interface OnResultListener {
        void onGranted(int requestCode, String[] permissions);

        void requestPermissionRationales(MPermission mPermission, int requestCode, String[] permissions);
    }

    /**
     * For callers that only care about grants. The rationale method is final and empty, so if such
     * a listener is passed straight to resultResultListener, permissions that need an explanation
     * are dropped without notice. The static helpers avoid this by wrapping it and showing their
     * own dialogs.
     */
    public static abstract class OnGrantedListener implements OnResultListener {
        @Override
        public final void requestPermissionRationales(MPermission mPermission, int requestCode, String[] permissions) {
        }
    }

}
