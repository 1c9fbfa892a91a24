/*
 * Static helpers that launch the system gallery or camera and resolve where the chosen or captured
 * image lives. Callers match REQ_PICK or REQ_CAMERA, or their own code, in onActivityResult. The
 * camera methods build a timestamped file path under savePath, hand it to the camera through
 * EXTRA_OUTPUT and return it. The caller keeps that path to find the photo later. Every
 * path-producing method returns null when it cannot proceed, for example when the activity is
 * destroyed or storage is not mounted.
 */
package com.norvario.bld.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUitl {
	/**
	 * Computed once when the class loads, from the external storage root.
	 */
	public final static String savePath = Environment.getExternalStorageDirectory() + "/DCIM/yhbs/Camera0";
	public final static int REQ_CAMERA = 10;
	public final static int REQ_PICK = 110;

	/**
	 * @param intent Activity 取出相册中某个图片的返回结果
	 */
	public static String pickPath(Activity activity, Intent intent) {
		// pickPath reads the file path from the MediaStore DATA column of the returned content
		// Uri. It returns null for a missing intent or Uri, a destroyed activity, an empty cursor
		// or any query exception, and the cursor is closed on every path.
		if (intent == null || Utils.isDestroyed(activity)) return null;
		Uri uri = intent.getData();
		if (uri == null) return null;
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * @param activity 启动相册选择图片
	 */
	public static void startPickActivity(Activity activity) {
		if (Utils.isDestroyed(activity)) return;
		try {
			Intent i = new Intent(
					Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(i, REQ_PICK);
		} catch (Exception e) {
			// Failures to start the gallery, such as no app handling ACTION_PICK, become a toast
			// instead of a crash.
			e.printStackTrace();
			Toast.makeText(activity.getApplicationContext(), "无法调起系统相册", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @param fragment 启动相册选择图片
	 */
	public static void startPickActivity(Fragment fragment) {
		try {
			Intent i = new Intent(
					Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			fragment.startActivityForResult(i, REQ_PICK);
		} catch (Exception e) {
			e.printStackTrace();
			// The activity is looked up only on failure, for the toast; a detached fragment gives
			// no activity and the toast is skipped.
			Activity activity = fragment.getActivity();
			if (Utils.isDestroyed(activity)) return;
			Toast.makeText(activity.getApplicationContext(), "无法调起系统相册", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @param activity 调用相机拍照的方法
	 * @return 照片存储路径
	 */
	public static String takeFromCamera(Activity activity) {
		return takeFromCamera(activity, REQ_CAMERA);
	}

	/**
	 * @param activity 调用相机拍照的方法
	 * @return 照片存储路径
	 */
	public static String takeFromCamera(Activity activity, int reqCamera) {
		if (Utils.isDestroyed(activity)) return null;
		String pathResult = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 有SD卡，目录创建失败则使用SD卡根目录
			File pathTemp = new File(savePath);
			// If the folder is missing and cannot be created, the photo goes to the storage root
			// instead, after a toast.
			if (!pathTemp.exists() && !pathTemp.mkdirs()) {
				Toast.makeText(activity.getApplicationContext(), "没有获取sdCard读写权限", Toast.LENGTH_SHORT).show();
				pathTemp = Environment.getExternalStorageDirectory();
			}
			// The file name is a 14-digit timestamp plus .jpg, so two photos taken within the same
			// second get the same path.
			pathResult = pathTemp.getAbsolutePath() + File.separator
					+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(System.currentTimeMillis())) + ".jpg";
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(pathResult)));
			try {
				// The activity is checked again just before launch; if it has been destroyed, the
				// path is still returned but no camera starts.
				if (Utils.isDestroyed(activity)) return pathResult;
				activity.startActivityForResult(i, reqCamera);
			} catch (SecurityException e) {
				e.printStackTrace();
				Toast.makeText(activity.getApplicationContext(), "没有获取拍照权限，无法拍照", Toast.LENGTH_SHORT).show();
			}
		} else {
			// 内存卡没有挂载到手机
			Toast.makeText(activity.getApplicationContext(), "SD卡内存不足", Toast.LENGTH_SHORT).show();
		}
		// The path is returned even when the camera was refused with a SecurityException, so the
		// file at that path may never be written.
		return pathResult;
	}

	/**
	 * @param fragment 调用相机拍照的方法
	 * @return 照片存储路径
	 */
	public static String takeFromCamera(Fragment fragment) {
		return takeFromCamera(fragment, REQ_CAMERA);
	}

	/**
	 * @param fragment 调用相机拍照的方法
	 * @return 照片存储路径
	 */
	public static String takeFromCamera(Fragment fragment, int requestCode) {
		// This is the fragment version of the camera launch. It uses the fragment's activity only
		// for the destroyed check and the toasts, and sends the result back to the fragment.
		if (fragment == null) return null;
		Activity activity = fragment.getActivity();
		if (Utils.isDestroyed(activity)) return null;
		String pathResult = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 有SD卡，目录创建失败则使用SD卡根目录
			File pathTemp = new File(savePath);
			if (!pathTemp.exists() && !pathTemp.mkdirs()) {
				Toast.makeText(activity.getApplicationContext(), "没有获取sdCard读写权限", Toast.LENGTH_SHORT).show();
				pathTemp = Environment.getExternalStorageDirectory();
			}
			pathResult = pathTemp.getAbsolutePath() + File.separator
					+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(System.currentTimeMillis())) + ".jpg";
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(pathResult)));
			try {
				fragment.startActivityForResult(i, requestCode);
			} catch (SecurityException e) {
				e.printStackTrace();
				Toast.makeText(activity.getApplicationContext(), "没有获取拍照权限，无法拍照", Toast.LENGTH_SHORT).show();
			}
		} else {
			// 内存卡没有挂载到手机
			Toast.makeText(activity.getApplicationContext(), "SD卡内存不足", Toast.LENGTH_SHORT).show();
		}
		return pathResult;
	}

}
