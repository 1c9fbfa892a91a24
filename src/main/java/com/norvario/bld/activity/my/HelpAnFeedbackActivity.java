/*
 * Collects a feedback reason, a free-text description, optional photos and a phone number, then
 * posts them to one of two endpoints depending on the order status the screen was opened with.
 * onCreate wires the views and loads the reason list into the radio group. Tapping the last grid
 * cell asks for storage permission and then offers camera or album, whose results reach the photo
 * adapter through onActivityResult. submit validates the form; with photos, a single-thread worker
 * compresses and uploads each to object storage, waits on a latch, then posts the form with the
 * joined object keys.
 */
package com.norvario.bld.activity.my;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.common.PhotoActivity;
import com.norvario.bld.adapter.PhotoAdapter;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.FBReason;
import com.norvario.bld.oss.OSSManager;
import com.norvario.bld.utils.BottomDialog;
import com.norvario.bld.utils.CameraUitl;
import com.norvario.bld.utils.Compressor;
import com.norvario.bld.utils.LoadingDialog;
import com.norvario.bld.utils.MPermission;
import com.norvario.bld.utils.RegUtils;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

/**
 * 帮助与反馈
 */
public class HelpAnFeedbackActivity extends BaseActivity implements DpOrSpConstant{
	/**
	 * Holds the picked photo paths followed by the add-button cell, so getCount() is the photo
	 * count plus one; submit and the click handler both rely on that trailing cell.
	 */
	private PhotoAdapter adapter;
	/**
	 * Created lazily in submit; runs one compress-and-upload batch at a time, and uploadTask is
	 * the Future of the current batch.
	 */
	private ExecutorService mExe;
	private Future uploadTask;
	/**
	 * In-flight uploads of the current batch, guarded by the activity monitor; set to null on
	 * cancellation so tasks created afterwards cancel themselves.
	 */
	private List<OSSAsyncTask> uploadTasks;
	private ProgressDialog progressDialog;
	/**
	 * Request codes returned by MPermission and matched in onRequestPermissionsResult; both stay 0
	 * until a request is made.
	 */
	private int WRITE_EXTERNAL_STORAGE;
	private int CAMERA;
	/**
	 * Set when the camera is launched and read back in onActivityResult, because the camera result
	 * carries no path.
	 */
	private String photo_path;
	private RadioGroup rg_feedback_reson;
	private TextView tv_text_count;
	private EditText et_resion;
	private EditText et_phone;
	private BottomSheetDialog mBottomSheetDialog;
	/**
	 * 1 selects general feedback; any other allowed value selects order feedback with its own
	 * endpoint and fields.
	 */
	private int orderStatus;
	/**
	 * Kept so each request can be cancelled before it is resent and when the activity is
	 * destroyed.
	 */
	private Call listReasonCall;
	private Call submitCall;

	/**
	 * Opens the screen only for order statuses 1, 3, 4, 5 and 6, otherwise shows a toast; the
	 * current user's mobile goes along to prefill the contact field.
	 */
	public static void startActivity(@NonNull final Activity activity,int orderStatus,int orderId){
		if(Utils.isDestroyed(activity))
			return;
		switch (orderStatus){
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:{
				final Intent intent=new Intent(activity, HelpAnFeedbackActivity.class);
				intent.putExtra("orderId",orderId);
				intent.putExtra("orderStatus",orderStatus);
				intent.putExtra("mobile", UserInfo.getMobile());
				activity.startActivity(intent);
				break;
			}
			default:{
				Toast.makeText(activity,"该订单不支持反馈",Toast.LENGTH_SHORT).show();
			}
		}
	}
	public static void startActivity(@NonNull final Activity activity){
		// Status 1 routes submit to general feedback, so the orderId of 0 is never read.
		startActivity(activity,1,0);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_feedback);
		findCommonToolbar("帮助与反馈").setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		rg_feedback_reson = findView(R.id.rg_feedback_reson);
		GridView mGridView = findView(R.id.gv_picture);//图片
		mGridView.setHorizontalSpacing(Utils.pixel(25));
		mGridView.setVerticalSpacing(Utils.pixel(25));

		Utils.getTextView(this,R.id.fuck_caifan, _28);//反馈原因
		Utils.getTextView(this,R.id.fuck_caifan_1, _28);//详细描述
		et_resion = Utils.getTextView(this,R.id.et_resion, _22);
		tv_text_count = Utils.getTextView(this,R.id.tv_text_count, _24);
		Utils.getTextView(this,R.id.fuck_caifan_2, _28);//上传图片
		Utils.getTextView(this,R.id.fuck_caifan_3, _24);//最多上传四张
		Utils.getTextView(this,R.id.fuck_caifan_4, _28);//联系方式
		et_phone = Utils.getTextView(this,R.id.et_phone, _28);

		TextView btn_sure = Utils.getTextView(this,R.id.btn_sure, _32);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		final Intent intent = getIntent();
		// A missing extra falls back to 1, the general-feedback path.
		orderStatus = intent.getIntExtra("orderStatus",1);
		String mobile=intent.getStringExtra("mobile");
		if(mobile!=null){
			et_phone.setText(mobile);
			// Puts the cursor after the prefilled number.
			et_phone.setSelection(mobile.length());
		}
		// Called after orderStatus is read because the reason request sends it.
		requestData();
		//显示输入字数
		et_resion.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// For example, 37 typed characters show "37/200".
				int int_length=s.length();
				String str_length="/200";
				tv_text_count.setText(int_length+str_length);
			}
		});

		//图片4个,加一个按钮
		adapter = new PhotoAdapter(212,4, R.mipmap.icon_addimg);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// String items are picked photos: a tap previews one, unless a close button is
				// showing, in which case the tap only hides it. The last position is the add cell.
				Object item = parent.getAdapter().getItem(position);
				if (item instanceof String){
					if(adapter.closeBtnIndex()<0){
						PhotoActivity.startActivity(HelpAnFeedbackActivity.this,item.toString());
					}else
						adapter.resetCloseBtn();
				} else if (parent.getAdapter().getCount() - 1 == position){
					// The returned code lets onRequestPermissionsResult tell this request apart
					// from the camera one; on grant the picker sheet opens.
					WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(HelpAnFeedbackActivity.this, new MPermission.OnGrantedListener() {
						@Override
						public void onGranted(int requestCode, String[] permissions) {
							showBottomSheetDialog();
						}
					});
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Long-pressing an item with a non-null entry reveals its close button and
				// consumes the event; pressing the one already showing it returns false.
				if(adapter.getItem(position)!=null){
					if(adapter.closeBtnIndex()!=position){
						adapter.setCloseBtnIndex(position);
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or album returns early, so nothing is added.
		if (RESULT_OK != resultCode) {
			return;
		}
		String path;
		//10为拍照返回
		if (CameraUitl.REQ_CAMERA == requestCode)
			path = photo_path;
		else
			path = CameraUitl.pickPath(this, data);
		adapter.addPhoto(path);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant opens the picker sheet; a denial shows a toast naming the first permission, if
		// any.
		if (requestCode == WRITE_EXTERNAL_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showBottomSheetDialog();
			} else {
				showToast("缺少读写权限，请往系统设置界面授权" + (permissions.length > 0 ? permissions[0] : "") + "权限");
			}
		} else if(CAMERA==requestCode){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Camera granted through the system dialog starts the capture here and records its
				// target path.
				photo_path=CameraUitl.takeFromCamera(this);
			} else {
				showToast("缺少拍照权限，请往系统设置界面授权" + (permissions.length > 0 ? permissions[0] : "") + "权限");
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Uploads are cancelled first; cancelling the Future with interruption makes the worker's
		// latch.await throw so it returns without submitting.
		cancelUploadTask();
		if(uploadTask!=null){
			if(!uploadTask.isCancelled())
				uploadTask.cancel(true);
			uploadTask=null;
		}
		if (mExe!=null){
			if(!mExe.isShutdown())
				mExe.shutdown();
			mExe=null;
		}
		if(progressDialog!=null){
			if(progressDialog.isShowing())
				progressDialog.cancel();
			progressDialog=null;
		}
		BottomDialog.closeDialog(mBottomSheetDialog);
		HttpUtil.destoryCall(listReasonCall);
		HttpUtil.destoryCall(submitCall);
		super.onDestroy();
	}

	private void submit(){
		//获取反馈原因
		final String reason = getFeedbackReason();
		if(TextUtils.isEmpty(reason)){
			showToast("请选择反馈原因");
			return;
		}
		final Map<String,String> param=new ArrayMap<>(8);
		final String path;
		// General feedback requires a valid phone number; order feedback accepts an empty number
		// but validates one that is entered.
		if(orderStatus==1){
			//获取联系方式
			final String mobile = et_phone.getText().toString();
			if (!RegUtils.isPhoneNo(mobile)){
				et_phone.setError("联系方式为手机号");
				et_phone.requestFocus();
				return;
			}
			param.put("reason",reason);
			param.put("contactType","1");
			param.put("contact",mobile);
			//获取详细描述
			param.put("content",et_resion.getText().toString());
			path="images/feedback/";
		}else{
			final Intent intent = getIntent();
			final int orderId = intent.getIntExtra("orderId",0);
			// Order images are grouped per order, e.g. orderId 57 gives the prefix
			// "images/orderfeedback/57/".
			path="images/orderfeedback/"+orderId+ File.separator;
			param.put("orderId",String.valueOf(orderId));
			param.put("feedbackReason",reason);
			param.put("feedbackOrderStatus",String.valueOf(orderStatus));
			param.put("remark",et_resion.getText().toString());
			param.put("feedbackUserType","1");
			final String mobile=et_phone.getText().toString();
			if(!TextUtils.isEmpty(mobile)){
				if(!RegUtils.isPhoneNo(mobile)){
					et_phone.setError("手机号码不合法");
					et_phone.requestFocus();
					return;
				}
				param.put("mobile",mobile);
			}
		}

		int size=adapter.getCount();
		// A count of 1 means only the add cell is present, so the form is posted directly.
		if(size<=1){//无图片
			if(progressDialog==null)
				progressDialog = LoadingDialog.with(this).title("正在提交反馈").build();
			progressDialog.show();
			submit(param);
		}else{//获取图片并上传
			//上传
			final List<String> paths=new ArrayList<>(size-1);
			for (int i = 0; i < size-1; i++) {
				paths.add(adapter.getItem(i));
			}

			if(progressDialog==null)
				progressDialog = LoadingDialog.with(this).title("正在提交反馈").build();
			progressDialog.show();
			if(mExe==null)
				mExe = Executors.newSingleThreadExecutor();
			// A batch still running from an earlier press is interrupted; the single-thread
			// executor starts the new one only after the old one returns.
			if(uploadTask!=null){
				if(!uploadTask.isCancelled())
					uploadTask.cancel(true);
			}
			uploadTask = mExe.submit(new Runnable() {
				@Override
				public void run() {
					int i=0;
					final List<File> photos=new ArrayList<>();
					for (String path:paths){
						final int userId = UserInfo.getUserId();
						//压缩
						final String timeStr =userId+"-"+System.currentTimeMillis()+"-"+(i++);
						//从原路径中获取文件格式
						final File file=new File(path);
						final String name=file.getName();
						final int index=name.lastIndexOf(".");
						//文件名
						final String fileName;
						if(index>0)
							fileName=timeStr+name.substring(index);
						else
							fileName=timeStr+".jpg";
						File out=new File(getCacheDir(),fileName);

						// Compressed copies go to the cache directory; if compression returns null
						// the original file is uploaded.
						File photo =Compressor.file(path,out.getAbsolutePath()).compress();
						if(photo==null){
							photo=file;
						}
						photos.add(photo);
					}
					// Compression can be slow, so the batch stops here if the activity is already
					// gone.
					if(Utils.isDestroyed(HelpAnFeedbackActivity.this))
						return;
					final OSS client =OSSManager.createOSSClient(getApplicationContext());

					// Drops any task list left from a previous batch before a new one is built.
					cancelUploadTask();

					uploadTasks = new ArrayList<>();
					final StringBuilder builder=new StringBuilder();
					// One count per photo: each success counts down once, and the first failure
					// drains the rest so await returns.
					final CountDownLatch latch =new CountDownLatch(paths.size());
					final AtomicBoolean state=new AtomicBoolean(true);

					for (File file: photos) {
						// Keys are collected comma-joined, e.g. two photos give
						// "images/feedback/a.jpg,images/feedback/b.jpg" once the trailing comma is
						// removed.
						final String imgPath=path+file.getName();
						builder.append(imgPath).append(",");
						OSSAsyncTask uploadTask = OSSManager.upload(client, "yqh-photo-byb", imgPath, file.getAbsolutePath(),new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
							@Override
							public void onSuccess(PutObjectRequest request, PutObjectResult result) {
								latch.countDown();
							}

							@Override
							public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
								String errer="";
								// 请求异常。
								if (clientExcepion != null) {
									errer+=clientExcepion.getMessage();
								}
								if (serviceException != null) {
									errer+="\n"+serviceException.getMessage();
								}
								YLog.e("feedback",errer);

								//上传失败了 (marked before the latch is drained, so the woken worker sees it)
								state.getAndSet(false);
								// Locking the latch keeps concurrent failures from draining it
								// twice; cancelUploadTask nulls the list, so uploads still being
								// created cancel themselves below.
								synchronized (latch){
									//取消所有上传
									cancelUploadTask();
									while (latch.getCount()>0){
										latch.countDown();
										YLog.e("feedback",">>>>未完成任务=|||");
									}
								}
								if(destroyed())
									return;
								// The dialog must be closed on the UI thread; the worker then
								// reports the failure with a toast.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(progressDialog!=null){
											if(progressDialog.isShowing())
												progressDialog.cancel();
										}
									}
								});
							}
						});
						// A failure may already have cancelled the batch and dropped the list.
						synchronized (HelpAnFeedbackActivity.this){
							if(uploadTasks==null)
								uploadTask.cancel();
							else
								uploadTasks.add(uploadTask);
						}
					}

					try {
						// Blocks until every upload succeeds or a failure drains the latch; an
						// interrupt from cancel(true) returns without posting.
						latch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}

					//删除最后一个逗号
					builder.deleteCharAt(builder.length()-1);
					param.put("imageUrl",builder.toString());
					if(destroyed())
						return;

					//上传成功
					if(state.get()){
						submit(param);
					}else{
						showToastUI("图片上传失败");
					}

				}
			});
		}
	}
	/**
	 * Synchronized on the activity, the same monitor as the block that adds tasks, so each task is
	 * either added and then cancelled here or sees null and cancels itself.
	 */
	private synchronized void cancelUploadTask(){
		if(uploadTasks!=null){
			for (OSSAsyncTask task:uploadTasks){
				task.cancel();
			}
			uploadTasks.clear();
			uploadTasks=null;
		}
	}
	/**
	 * Called from the UI thread or from the upload worker; cancels any earlier submission. Success
	 * shows a toast and closes the screen; errors show a toast and dismiss the dialog, leaving the
	 * form for a retry.
	 */
	private void submit(Map<String,String> param){
		if(destroyed())
			return;
		String url = UrlConstant.saveFeedback;
		if(orderStatus!=1)
			url=UrlConstant.receiveDeliverFeedback;
		HttpUtil.cancelCall(submitCall);
		submitCall = HttpUtil.sendPost(url, param, new HTTPCallback<BaseModel>() {
			@Override
			public void onSuccess(BaseModel model) {
				if(destroyed())
					return;
				showToast("反馈成功");
				finish();
			}

			@Override
			protected void onError(int code, @NonNull String msg) {
				YLog.e("submit", code+":"+msg);
				if(destroyed())
					return;
				showToast("网络异常");
				if(progressDialog!=null){
					if(progressDialog.isShowing())
						progressDialog.cancel();
				}
			}
			@Override
			public void onFailure(int errorCode, @NonNull String msg) {
				if(destroyed())
					return;
				showToast(msg);
				if(progressDialog!=null){
					if(progressDialog.isShowing())
						progressDialog.cancel();
				}
			}
		});
	}

	private String getFeedbackReason(){
		// Scans children because the group also holds divider views and its buttons are checked by
		// hand rather than by id; returns the first checked text.
		int chileCount = rg_feedback_reson.getChildCount();
		for (int i = 0; i < chileCount; i++){
			View view = rg_feedback_reson.getChildAt(i);
			if(view instanceof RadioButton){
				final RadioButton rb = (RadioButton) view;
				if (rb.isChecked()){
					return rb.getText().toString();
				}
			}
		}
		return null;
	}

	private void requestData(){
		// The group stays disabled and empty until the reasons arrive.
		rg_feedback_reson.setEnabled(false);
		rg_feedback_reson.removeAllViews();
		Map<String,String> map=new ArrayMap<>(3);
		map.put("type","1");
		map.put("orderStatus",String.valueOf(orderStatus));
		HttpUtil.cancelCall(listReasonCall);
		listReasonCall = HttpUtil.sendGet(UrlConstant.listReason, map, new HTTPCallback<BaseModel<List<FBReason>>>() {
			// Created once per request and shared by every reason button.
			private View.OnClickListener RgBtnClickListener;

			@Override
			protected void onSuccess(BaseModel<List<FBReason>> model) {
				if(destroyed())
					return;
				rg_feedback_reson.setEnabled(true);
				// A null model or an empty list leaves the group empty, so submit will ask the
				// user to choose a reason.
				if(model!=null&&model.object!=null){
					List<FBReason> list = model.object;
					if(!list.isEmpty()){
						Context context = rg_feedback_reson.getContext();
						RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Utils.pixel(1));
						LayoutInflater inflater = getLayoutInflater();
						boolean first=true;
						if(RgBtnClickListener==null){
							RgBtnClickListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Checks only the tapped button and unchecks the rest, keeping
									// a single selection; tapping the third reason leaves only it
									// checked.
									int chileCount = rg_feedback_reson.getChildCount();
									for (int i = 0; i < chileCount; i++){
										View view = rg_feedback_reson.getChildAt(i);
										if(view instanceof RadioButton){
											final RadioButton rb = (RadioButton) view;
											rb.setChecked(rb==v);
										}
									}
								}
							};
						}

						// Each reason adds a button followed by a 1-pixel-high divider; the first
						// reason is preselected, so a reason is set by default.
						for(FBReason reason:list){
							RadioButton rb= (RadioButton) inflater.inflate(R.layout.view_feedback_reson,rg_feedback_reson,false);
							rb.setText(reason.reason);
							if(first){
								rb.setChecked(true);
								first=false;
							}
							rb.setOnClickListener(RgBtnClickListener);

							rg_feedback_reson.addView(rb);
							View view = new View(context);
							view.setLayoutParams(lp);
							view.setBackgroundColor(Color.parseColor("#F5F5F5"));
							rg_feedback_reson.addView(view);
						}
					}
				}
			}

			@Override
			protected void onError(int code, @NonNull String msg) {
				YLog.e("listReason", code+":"+msg);
				if(destroyed())
					return;
				showToast("网络错误");
			}

			@Override
			public void onFailure(int errorCode, @NonNull String msg) {
				if(destroyed())
					return;
				rg_feedback_reson.setEnabled(true);
				showToast(msg);
			}
		});
	}

	/**
	 * The sheet is built once and reused; each button closes it first. Camera asks for camera
	 * permission and stores its request code; album opens the picker. Both results come back
	 * through onActivityResult.
	 */
	private void showBottomSheetDialog(){
		if(mBottomSheetDialog==null)
			mBottomSheetDialog = BottomDialog.createDialog(HelpAnFeedbackActivity.this, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BottomDialog.closeDialog(mBottomSheetDialog);
					switch (view.getId()){
						case R.id.btn_camera:{
							CAMERA = MPermission.CAMERA(HelpAnFeedbackActivity.this, new MPermission.OnGrantedListener() {
								@Override
								public void onGranted(int requestCode, String[] permissions) {
									photo_path=CameraUitl.takeFromCamera(HelpAnFeedbackActivity.this);
								}
							});
							break;
						}
						case R.id.btn_album:{
							CameraUitl.startPickActivity(HelpAnFeedbackActivity.this);
							break;
						}
					}
				}
					});
		mBottomSheetDialog.show();
	}


}
