/*
 * Lets a logged-in user edit their avatar, nickname and sex, then send the changes to the server.
 * Initial values come from intent extras when a "mobile" extra is present, and otherwise from a
 * getUserInfo request. Tapping the avatar asks for storage permission and then opens a bottom
 * sheet offering camera, album or cancel. The chosen image goes through a square crop, and the
 * cropped file's path is stored as a tag on the avatar view. On submit, a tagged avatar is
 * compressed and uploaded to OSS on a background thread before the updateUser post; without a tag
 * the post is sent at once.
 */
package com.norvario.bld.activity.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bumptech.glide.request.RequestOptions;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.UserInfoResult;
import com.norvario.bld.oss.OSSManager;
import com.norvario.bld.utils.BottomDialog;
import com.norvario.bld.utils.CameraUitl;
import com.norvario.bld.utils.Compressor;
import com.norvario.bld.utils.Crop;
import com.norvario.bld.utils.GlideAPP;
import com.norvario.bld.utils.LoadingDialog;
import com.norvario.bld.utils.MPermission;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.io.File;
import java.util.Map;

import okhttp3.Call;

/**
 * 个人信息
 */
public class PersonalInformationActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
	private ImageView iv_profile_picture;
	private EditText et_nick_name;
	private EditText et_account;
	private RadioGroup rg_sex;
	/**
	 * Holds the camera output path while the camera runs, then the crop destination while the crop
	 * runs, so onActivityResult reads it across two separate results.
	 */
	private String photo_path;
	/**
	 * The running avatar upload; it is cancelled before a new upload starts and in onDestroy.
	 */
	private OSSAsyncTask<?> mOSSAsyncTask;
	private ProgressDialog waitingDialog;
	/**
	 * Request codes returned by MPermission; onRequestPermissionsResult matches against them to
	 * resume the action that needed the permission.
	 */
	private int WRITE_EXTERNAL_STORAGE;
	private int CAMERA;
	private BottomSheetDialog mBottomSheetDialog;
	private Call getUserInfoCall;
	private Call updateUserCall;
	/**
	 * Built lazily by requestOptions and reused for every avatar load.
	 */
	private RequestOptions options;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_information);
		findCommonToolbar("个人信息").setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		Utils.getTextView(this, R.id.fuck_caifan, _28);
		iv_profile_picture = findView(R.id.iv_profile_picture);
		ViewGroup.LayoutParams layoutParams = iv_profile_picture.getLayoutParams();
		// Forces the avatar into a square of Utils.pixel(100) on each side.
		layoutParams.width = layoutParams.height = Utils.pixel(100);
		iv_profile_picture.setLayoutParams(layoutParams);
		iv_profile_picture.requestLayout();
		iv_profile_picture.setOnClickListener(this);
		Utils.getTextView(this, R.id.fuck_caifan_1, _28);
		et_nick_name = Utils.getTextView(this, R.id.et_nick_name, _28);
		Utils.getTextView(this, R.id.fuck_caifan_2, _28);
		et_account = Utils.getTextView(this, R.id.et_account, _28);
		Utils.getTextView(this, R.id.fuck_caifan_3, _28);
		rg_sex = findView(R.id.rg_sex);
		Utils.getTextView(this, R.id.rb_sex_1, _28);
		Utils.getTextView(this, R.id.rb_sex_2, _28);
		Utils.getTextView(this, R.id.rb_sex_3, _28);
		Utils.getTextView(this, R.id.btn_submit, _28).setOnClickListener(this);
		// Must run after the views above are bound, because setTextPhotoUrl writes into them.
		initData();
	}

	@Override
	protected void onDestroy() {
		if (waitingDialog != null) {
			if (waitingDialog.isShowing()) {
				waitingDialog.cancel();
			}
			waitingDialog = null;
		}
		// Cancelling the upload and both calls here stops their callbacks from working on a
		// finished screen; the callbacks also check destroyed().
		OSSManager.cancelOSSAsyncTask(mOSSAsyncTask);
		HttpUtil.destoryCall(getUserInfoCall);
		HttpUtil.destoryCall(updateUserCall);
		BottomDialog.closeDialog(mBottomSheetDialog);
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.iv_profile_picture:
				// The returned value is kept so that, if the user is asked and grants access,
				// onRequestPermissionsResult can still open the bottom sheet.
				WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(this, new MPermission.OnGrantedListener() {
					@Override
					public void onGranted(int permsRequestCode, String[] perms) {
						showBottomSheetDialog();
					}
				});
				break;
			// The camera, album and cancel buttons live in the bottom sheet, which uses this
			// activity as its listener (see showBottomSheetDialog). Each one closes the sheet
			// first.
			case R.id.btn_camera:
				if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
					mBottomSheetDialog.cancel();
				}
				CAMERA = MPermission.CAMERA(this, new MPermission.OnGrantedListener() {
					@Override
					public void onGranted(int permsRequestCode, String[] perms) {
						// The camera writes to this path, and onActivityResult later uses it as
						// the crop source.
						photo_path = CameraUitl.takeFromCamera(PersonalInformationActivity.this);
					}
				});
				break;
			case R.id.btn_album:
				if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
					mBottomSheetDialog.cancel();
				}
				CameraUitl.startPickActivity(this);
				break;
			case R.id.btn_cancel:
				if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
					mBottomSheetDialog.cancel();
				}
				break;
			case R.id.btn_submit:
				preSubmit(v);
				break;
			default:
				// Any other view that reaches here loses its listener, so later taps on it do
				// nothing.
				v.setOnClickListener(null);
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WRITE_EXTERNAL_STORAGE) {
			// Only the first grant result is checked; the toast names the first permission, or
			// nothing when the array is empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showBottomSheetDialog();
			} else {
				showToast("缺少读写权限，请往系统设置界面授权" + (permissions.length > 0 ? permissions[0] : "") + "权限");
			}
		} else if (CAMERA == requestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				photo_path = CameraUitl.takeFromCamera(this);
			} else {
				showToast("缺少拍照权限，请往系统设置界面授权" + (permissions.length > 0 ? permissions[0] : "") + "权限");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 跳转页面返回处理
		if (RESULT_OK != resultCode) {
			return;
		}
		// 裁剪图片返回
		if (requestCode == Crop.REQUEST_CROP) {
			// The avatar is tagged with the path only when GlideAPP.load returns true, and
			// preSubmit uploads only a tagged path.
			if (GlideAPP.load(this, photo_path, requestOptions(iv_profile_picture), iv_profile_picture)) {
				iv_profile_picture.setTag(R.id.iv_profile_picture, photo_path);
			}
			return;
		}
		// 10 is the camera request; anything else is a pick from the album
		String srcPath = CameraUitl.REQ_CAMERA == requestCode ? photo_path : CameraUitl.pickPath(this, data);
		File src = new File(srcPath);
		String fileName = src.getName();
		// The cropped copy gets a unique name made of nanoTime plus the original extension. For
		// example, "IMG_1.jpg" (dot at 5) becomes "<nanos>.jpg". A name with no dot, or with the
		// dot at index 0 such as ".jpg", gets nanoTime prefixed to the whole name.
		final int i = fileName.lastIndexOf(".");
		if (i > 0) {
			fileName = System.nanoTime() + fileName.substring(i);
		} else {
			fileName = System.nanoTime() + fileName;
		}
		File dst = new File(getCacheDir(), fileName);
		Crop.of(Uri.fromFile(src), Uri.fromFile(dst)).asSquare().start(this);
		// This runs after the crop is launched but before its result arrives. The result branch
		// for REQUEST_CROP therefore loads this destination file.
		photo_path = dst.getAbsolutePath();
	}

	/**
	 * Re-enabling the button and closing the waiting dialog happen in every upload and update
	 * callback; only a successful update finishes the activity.
	 */
	private void preSubmit(final View btn) {
		if (!UserInfo.logged()) {
			showToast("未登录，请先登录");
			return;
		}
		if (waitingDialog == null) {
			waitingDialog = LoadingDialog.with(this).title("正在提交...").build();
		}
		waitingDialog.show();
		btn.setEnabled(false);
		Object tag = iv_profile_picture.getTag(R.id.iv_profile_picture);
		// A String tag means a new cropped avatar was picked in this session.
		if (tag instanceof String) {
			final String path = tag.toString();
			// Compression and upload run off the main thread. UI work in both upload callbacks goes
			// through runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					File file = new File(path);
					String fileName = file.getName();
					// The compressed copy goes to the cache dir under the source file's name. A
					// null result falls back to uploading the original.
					File compressed = Compressor.file(path, new File(getCacheDir(), fileName).getAbsolutePath()).compress();
					String compressPath;
					if (compressed == null) {
						// 压缩图片失败，使用原图
						showToastUI("压缩图片失败，将上传原图");
						compressPath = path;
					} else {
						compressPath = compressed.getAbsolutePath();
					}
					OSS client = OSSManager.createOSSClient(getApplicationContext());
					// The object key depends only on the user id, so each upload for the same user
					// targets the same key.
					final String object = "images/senderphotourl/" + UserInfo.getUserId() + "-photoUrl.jpg";
					OSSManager.cancelOSSAsyncTask(mOSSAsyncTask);
					mOSSAsyncTask = OSSManager.upload(client, "yqh-photo-byb", object, compressPath, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
						@Override
						public void onSuccess(PutObjectRequest request, PutObjectResult result) {
							// Skips UI work once the activity is destroyed, since the callback can
							// arrive after onDestroy.
							if (destroyed()) {
								return;
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The object key, not a full URL, is what gets sent as
									// photoUrl.
									submit(btn, object);
								}
							});
						}

						@Override
						public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
							// Joins both exception messages. When only the service exception is
							// present, the text starts with a newline.
							String msg = "";
							if (clientException != null) {
								msg = clientException.getMessage();
							}
							if (serviceException != null) {
								msg += "\n" + serviceException.getMessage();
							}
							YLog.e("userphotourl", msg);
							if (destroyed()) {
								return;
							}
							String finalMsg = msg;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToast(finalMsg);
									btn.setEnabled(true);
									if (waitingDialog != null && waitingDialog.isShowing()) {
										waitingDialog.cancel();
									}
								}
							});
						}
					});
				}
			}.start();

		} else {
			// No new avatar, so the update is sent without a photoUrl.
			submit(btn, null);
		}
	}

	private void submit(final View btn, String photoUrl) {
		String    name           = et_nick_name.getText().toString();
		int       checkedId      = rg_sex.getCheckedRadioButtonId();
		// Maps rb_sex_1 to "1" and rb_sex_2 to "2". Any other id, including -1 for no selection,
		// maps to "3", the reverse of setTextPhotoUrl.
		final String sex            = (checkedId == R.id.rb_sex_1) ? "1" : (checkedId == R.id.rb_sex_2 ? "2" : "3");
		Map<String, String> params = new ArrayMap<>(6);
		params.put("userId", String.valueOf(UserInfo.getUserId()));
		params.put("name", name);
		params.put("sex", sex);
		if (photoUrl != null) {
			params.put("photoUrl", photoUrl);
		}
		// Cancels a previous update still in flight so only the latest request's callbacks run.
		HttpUtil.cancelCall(updateUserCall);
		updateUserCall = HttpUtil.sendPost(UrlConstant.updateUser, params, new HTTPCallback<BaseModel>() {
			@Override
			protected void onError(int code, @NonNull String s) {
				YLog.e("updateUser", code + ":" + s);
				if (destroyed()) {
					return;
				}
				showToast("网络异常");
				btn.setEnabled(true);
				if (waitingDialog != null && waitingDialog.isShowing()) {
					waitingDialog.cancel();
				}
			}

			@Override
			protected void onFailure(int code, @NonNull String s) {
				if (destroyed()) {
					return;
				}
				showToast(s);
				btn.setEnabled(true);
				if (waitingDialog != null && waitingDialog.isShowing()) {
					waitingDialog.cancel();
				}
			}

			@Override
			protected void onSuccess(BaseModel baseModel) {
				if (destroyed()) {
					return;
				}
				showToast("修改成功");
				btn.setEnabled(true);
				if (waitingDialog != null && waitingDialog.isShowing()) {
					waitingDialog.cancel();
				}
				finish();
			}
		});
	}

	/**
	 * Built once. Each side is at least Utils.pixel(100); if the view has not been laid out yet
	 * (width 0), that minimum is used. Later calls ignore the view argument.
	 */
	private RequestOptions requestOptions(View view) {
		if (options == null) {
			int size = Utils.pixel(100);
			int width = Math.max(view.getWidth(), size);
			int height = Math.max(view.getHeight(), size);
			options = new RequestOptions()
					.override(width, height)
					.circleCrop()
					.placeholder(R.mipmap.img_head_portrait)
					.error(R.mipmap.img_head_portrait);
		}
		return options;
	}

	private void initData() {
		Intent intent = getIntent();
		String mobile = intent.getStringExtra("mobile");
		// A "mobile" extra means the caller already has the profile, so no request is made.
		if (mobile != null) {
			setTextPhotoUrl(intent.getStringExtra("photoUrl"),
					intent.getStringExtra("name"),
					intent.getIntExtra("sex", 3),
					mobile);
			return;
		}
		HttpUtil.cancelCall(getUserInfoCall);
		getUserInfoCall = HttpUtil.sendPost(UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
			@Override
			protected void onSuccess(BaseModel<UserInfoResult> model) {
				if (destroyed()) {
					return;
				}
				setTextPhotoUrl(model.object.photoUrl,
						model.object.name,
						model.object.sex,
						model.object.mobile);
			}

			@Override
			protected void onFailure(int code, @NonNull String s) {
				if (destroyed()) {
					return;
				}
				showToast(s);
			}

			@Override
			protected void onError(int code, @NonNull String s) {
				YLog.e("getUserInfo", code + ":" + s);
				if (destroyed()) {
					return;
				}
				showToast("网络异常");
			}
		});
	}

	/**
	 * Null values leave their field unchanged. Text fields get the cursor at the end. Any sex
	 * other than 1 or 2 selects rb_sex_3.
	 */
	private void setTextPhotoUrl(String photoUrl, String name, int sex, String mobile) {
		if (photoUrl != null) {
			GlideAPP.load(this, photoUrl, requestOptions(iv_profile_picture), iv_profile_picture);
		}
		if (name != null) {
			et_nick_name.setText(name);
			et_nick_name.setSelection(name.length());
		}
		if (mobile != null) {
			et_account.setText(mobile);
			et_account.setSelection(mobile.length());
		}
		if (sex == 1) {
			rg_sex.check(R.id.rb_sex_1);
		} else if (sex == 2) {
			rg_sex.check(R.id.rb_sex_2);
		} else {
			rg_sex.check(R.id.rb_sex_3);
		}
	}


	private void showBottomSheetDialog() {
		// The sheet is created once and reused on later taps.
		if (mBottomSheetDialog == null) {
			mBottomSheetDialog = BottomDialog.createDialog(this, this);
		}
		mBottomSheetDialog.show();
	}

}
