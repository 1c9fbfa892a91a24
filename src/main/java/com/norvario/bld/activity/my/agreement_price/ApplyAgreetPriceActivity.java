/*
 * Collects a discount-agreement application and posts it to the applyDiscount endpoint. The form
 * holds a city and district, text fields, and up to four photos. Each photo slot opens a bottom
 * sheet offering camera or album, after a runtime permission. The chosen file path is stored as a
 * tag on that slot's ImageView. On submit, checked fields go into a parameter map. When photos
 * exist, a single-thread worker compresses them, starts one OSS upload per photo, waits on a
 * latch, adds the object keys to the map, and then posts. The worker future, upload tasks, HTTP
 * call and dialogs are released in onDestroy.
 */
package com.norvario.bld.activity.my.agreement_price;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.util.ArrayMap;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.norvario.bld.activity.common.ChooseCityActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.DiscountApply;
import com.norvario.bld.oss.OSSManager;
import com.norvario.bld.utils.BottomDialog;
import com.norvario.bld.utils.CameraUitl;
import com.norvario.bld.utils.Compressor;
import com.norvario.bld.utils.GlideAPP;
import com.norvario.bld.utils.LoadingDialog;
import com.norvario.bld.utils.MPermission;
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

public class ApplyAgreetPriceActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant
{
    private EditText et_address;
    private EditText et_real_name;
    private EditText et_id_card;
    private EditText et_main_business;
    private EditText et_order_amounts;

    private EditText et_enterprise_name;

    /**
     * Each of the four photo views carries its picked file path as a tag keyed by
     * R.layout.activity_apply_agreement_price, which getImgFile reads back on submit.
     */
    private ImageView iv_keep;
    private ImageView iv_front;
    private ImageView iv_reverse_side;

    private ImageView iv_business_licence;
    private TextView tv_city;

    private ProgressDialog mProgressDialog;

    private BottomSheetDialog mBottomSheetDialog;
    private String photo_path;
    /**
     * Slot number 1 to 4 taken from the tapped btn_get_img tag; onActivityResult uses it to pick
     * the view that receives the returned image.
     */
    private int currentImgView;
    private Call applyDiscountCall;

    /**
     * Created lazily on the first submit that has photos; being single-threaded, a new upload job
     * runs only after the previous one ends or is interrupted.
     */
    private ExecutorService mExe;
    private Future uploadFuture;
    /**
     * Guarded by the activity lock; null means no live batch, either none was started or
     * cancelUploadTask has dropped it.
     */
    private List<OSSAsyncTask> uploadTasks;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_agreement_price);

        findCommonToolbar("申请协议价").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        View ll_city = findViewById(R.id.ll_city);
        Utils.getTextView(ll_city, R.id.fuck_caifan, _28);
        tv_city = Utils.getTextView(ll_city, R.id.tv_city, _28);
        tv_city.setOnClickListener(this);

        et_address = getEditText(R.id.ll_address, "请填写常用地址", "地址", InputType.TYPE_CLASS_TEXT);
        et_real_name = getEditText(R.id.ll_real_name, "请填写身份证一致的名称", "姓名", InputType.TYPE_CLASS_TEXT);
        et_id_card = getEditText(R.id.ll_id_card, "请填写18位有效证件号码", "身份证", InputType.TYPE_CLASS_NUMBER);
        et_main_business = getEditText(R.id.ll_main_business, "请填写您主营的业务", "业务", InputType.TYPE_CLASS_TEXT);
        et_order_amounts = getEditText(R.id.ll_order_amounts, "请填日均发单量", "单量", InputType.TYPE_CLASS_NUMBER);
        // Limits the daily order count to nine characters, e.g. 999999999.
        et_order_amounts.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});

        et_enterprise_name = getEditText(R.id.ll_enterprise_name, "请填写企业的名称，限企业用户", "企业", InputType.TYPE_CLASS_TEXT);

        Utils.getTextView(this, R.id.fuck_caifan_1, _28);

        // The numbers 1 to 4 passed here are the slot ids that onClick stores in currentImgView
        // and onActivityResult switches on.
        iv_keep = getImageView(R.id.ll_keep, "请上传正面手持身份证照", 1);
        iv_front = getImageView(R.id.ll_front, "请上传二代身份证正面照", 2);
        iv_reverse_side = getImageView(R.id.ll_reverse_side, "请上传二代身份证反面照", 3);

        Utils.getTextView(this, R.id.fuck_caifan_2, _28);

        iv_business_licence = getImageView(R.id.ll_business_licence, "请上传公司营业执照\n（限企业用户）", 4);

        TextView submit = Utils.getTextView(this, R.id.btn_submit, _32);
        submit.setOnClickListener(this);
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) interrupts a running upload worker, so its latch.await throws and the
        // worker returns without posting.
        if (uploadFuture != null)
        {
            uploadFuture.cancel(true);
            uploadFuture = null;
        }

        if (mExe != null)
        {
            // shutdown stops new jobs from being queued on the executor.
            mExe.shutdown();
            mExe = null;
        }

        // Cancels any OSS uploads still in flight, so their callbacks stop driving this activity.
        cancelUploadTask();

        HttpUtil.destoryCall(applyDiscountCall);

        if (mProgressDialog != null)
        {
            if (mProgressDialog.isShowing())
                mProgressDialog.cancel();
            mProgressDialog = null;
        }

        // closeDialog's return value replaces the field.
        mBottomSheetDialog = BottomDialog.closeDialog(mBottomSheetDialog);
        super.onDestroy();
    }

    /**
     * Request codes returned by MPermission, kept so onRequestPermissionsResult can tell which
     * request is being answered.
     */
    private int WRITE_EXTERNAL_STORAGE;
    private int CAMERA;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_EXTERNAL_STORAGE)
        {
            // Only the first entry of grantResults is checked; on a grant the flow resumes where
            // the granted-listener path would have gone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showBottomSheetDialog();
            else
                showToast("缺少读写权限，请往系统设置界面授权" + (permissions.length > 0 ? permissions[0] : "") + "权限");
        } else if (CAMERA == requestCode)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                photo_path = CameraUitl.takeFromCamera(this);
            } else
                showToast("缺少拍照权限，请往系统设置界面授权" + (permissions.length > 0 ? permissions[0] : "") + "权限");
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_get_img:
                // The tag is the Integer slot set in getImageView, turned back into an int through
                // its string form.
                currentImgView = Integer.parseInt(v.getTag().toString());
                WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(ApplyAgreetPriceActivity.this, new MPermission.OnGrantedListener() {
                    @Override
                    public void onGranted(int requestCode, String[] permissions)
                    {
                        showBottomSheetDialog();
                    }
                });
                break;
            case R.id.btn_submit:
                submit();
                break;
            case R.id.btn_camera:
                // The sheet is closed before the camera permission request and the camera itself
                // are launched.
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing())
                    mBottomSheetDialog.cancel();

                CAMERA = MPermission.CAMERA(ApplyAgreetPriceActivity.this, new MPermission.OnGrantedListener() {
                    @Override
                    public void onGranted(int requestCode, String[] permissions)
                    {
                        photo_path = CameraUitl.takeFromCamera(ApplyAgreetPriceActivity.this);
                    }
                });
                break;

            case R.id.btn_album:
                BottomDialog.closeDialog(mBottomSheetDialog);
                // 456 is also matched as a literal in onActivityResult, so both places must keep
                // the same value.
                int PIC = 456;
                takeFromAlbum(PIC);
                break;

            case R.id.btn_cancel:
                BottomDialog.closeDialog(mBottomSheetDialog);
                break;

            case R.id.tv_city:
                ChooseCityActivity.startActivity(ApplyAgreetPriceActivity.this);
                break;

            default:
                // Any other clicked view loses its listener, so further taps on it do nothing.
                v.setOnClickListener(null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored, leaving the earlier image and city untouched.
        if (Activity.RESULT_OK != resultCode) return;

        String filePath = null;

        switch (requestCode)
        {
            // No break here: the camera case falls into the album case to share the display code,
            // using the path saved when the camera was launched.
            case CameraUitl.REQ_CAMERA:
                filePath = photo_path;
            case 456:
                // only the album result is read from the intent
                if (requestCode == 456)
                    filePath = picturePath(data);
                // filePath stays null when the album query found no row or no camera path was
                // saved, and then no slot changes.
                if (filePath != null)
                {
                    switch (currentImgView)
                    {
                        case 1:
                            GlideAPP.load(ApplyAgreetPriceActivity.this, filePath, requestOptions(iv_keep), iv_keep);
                            // Storing the path under the same key getImgFile reads is what makes
                            // this photo part of the next submit.
                            iv_keep.setTag(R.layout.activity_apply_agreement_price, filePath);
                            break;

                        case 2:
                            GlideAPP.load(ApplyAgreetPriceActivity.this, filePath, requestOptions(iv_front), iv_front);
                            iv_front.setTag(R.layout.activity_apply_agreement_price, filePath);
                            break;

                        case 3:
                            GlideAPP.load(ApplyAgreetPriceActivity.this, filePath, requestOptions(iv_reverse_side), iv_reverse_side);
                            iv_reverse_side.setTag(R.layout.activity_apply_agreement_price, filePath);
                            break;

                        case 4:
                            GlideAPP.load(ApplyAgreetPriceActivity.this, filePath, requestOptions(iv_business_licence), iv_business_licence);
                            iv_business_licence.setTag(R.layout.activity_apply_agreement_price, filePath);
                            break;
                    }
                }
                break;

            case ChooseCityActivity.REQ_CHOOSE_CITY:
                if (data != null)
                {
                    String city_name = data.getStringExtra("city_name");
                    // Missing codes default to 0 and are still stored as Integer tags. For
                    // example, a result with no city_code leads submit to send cityId "0".
                    int city_code = data.getIntExtra("city_code", 0);
                    String district_name = data.getStringExtra("district_name");
                    int district_code = data.getIntExtra("district_code", 0);

                    tv_city.setTag(city_code);
                    // The district code uses the R.id.tv_city key so that it does not overwrite
                    // the plain tag holding the city code.
                    tv_city.setTag(R.id.tv_city, district_code);

                    // A result with city "A" and district "B" displays as "A   B", with three
                    // spaces; a null part is left out.
                    StringBuilder stringBuilder = new StringBuilder("");
                    if (city_name != null)
                        stringBuilder.append(city_name);
                    if (district_name != null)
                        stringBuilder.append("   ").append(district_name);
                    tv_city.setText(stringBuilder.toString());
                }
                break;
        }
    }

    private void submit()
    {
        // The order count is the only text field that must be filled in. The other fields are sent
        // as typed, possibly empty and untrimmed.
        String order_amount = et_order_amounts.getText().toString().trim();
        if (TextUtils.isEmpty(order_amount))
        {
            et_order_amounts.setError("请填写日均发单量");
            et_order_amounts.requestFocus();
            return;
        }

        final Map<String, String> params = new ArrayMap<>();

        params.put("userId", String.valueOf(UserInfo.getUserId()));

        Object tag = tv_city.getTag();
        // The tag is an Integer only after a city result has arrived. Before that it is null, so
        // the submit stops here with a toast, before any dialog appears.
        if (tag instanceof Integer)
        {
            String city_code = tag.toString();
            params.put("cityId", city_code);
        } else
        {
            showToast("请选择城市");
            return;
        }

        tag = tv_city.getTag(R.id.tv_city);
        if (tag instanceof Integer)
        {
            String district_code = tag.toString();
            params.put("districtId", district_code);
        } else
        {
            showToast("请选择区域");
            return;
        }

        params.put("address", et_address.getText().toString());
        params.put("realName", et_real_name.getText().toString());
        params.put("identityCardNo", et_id_card.getText().toString());
        params.put("business", et_main_business.getText().toString());
        params.put("orderQuantity", order_amount);
        params.put("name", et_enterprise_name.getText().toString());

        // Slots with no tag, or whose file no longer exists, are skipped, so the list holds
        // between zero and four entries.
        final List<Img> path = new ArrayList<>();

        getImgFile(path, iv_keep, "identityCardKeep");
        getImgFile(path, iv_front, "identityCardFront");
        getImgFile(path, iv_reverse_side, "identityCardBack");
        getImgFile(path, iv_business_licence, "businessLicenceUrl");

        // The loading dialog is built once and reused by later submits.
        if (mProgressDialog == null)
            mProgressDialog = LoadingDialog.with(this).title("正在提交申请").build();
        mProgressDialog.show();

        // With no photos, the form is posted straight from the UI thread and no worker is used.
        if (path.size() > 0)
        {
            if (mExe == null)
                mExe = Executors.newSingleThreadExecutor();

            // An earlier unfinished job is interrupted so that two batches do not both post the
            // same form.
            if (uploadFuture != null && !uploadFuture.isCancelled())
                uploadFuture.cancel(true);

            uploadFuture = mExe.submit(new Runnable() {
                @Override
                public void run()
                {
                    // The upload name gets the source file's extension. For example, user 42, key
                    // identityCardKeep and file IMG_1.png give "42-identityCardKeep.png". A file
                    // with no dot, or only a leading dot, gets ".jpg".
                    for (Img img : path)
                    {
                        String name = img.file.getName();
                        int dot = name.lastIndexOf(".");
                        if (dot > 0)
                            img.name = img.name + name.substring(dot);
                        else
                            img.name += ".jpg";

                        // A compressed copy is written to the cache directory under the upload
                        // name. If compress returns null, the original file is uploaded instead.
                        File file = Compressor.file(img.file.getAbsolutePath(), new File(getCacheDir(), img.name).getAbsolutePath()).compress();
                        if (file != null)
                        {
                            img.file = file;
                        }
                    }

                    // Compression can take long enough for the activity to be destroyed, so a dead
                    // activity stops the job before any upload starts.
                    if (destroyed())
                        return;

                    // Any tasks left from an earlier batch are cancelled before a fresh list is
                    // set up for this one.
                    cancelUploadTask();
                    uploadTasks = new ArrayList<>();
                    OSS client = OSSManager.createOSSClient(getApplicationContext());

                    // One count per photo. await returns once every upload has succeeded, or once
                    // a failure has drained the rest.
                    final CountDownLatch latch = new CountDownLatch(path.size());
                    final AtomicBoolean flag = new AtomicBoolean(true);

                    for (Img img : path)
                    {
                        // The form parameter for each photo gets the object key, e.g.
                        // "images/applydiscount/42-identityCardKeep.png", not a URL.
                        img.objectKey = "images/applydiscount/" + img.name;
                        params.put(img.key, img.objectKey);

                        OSSAsyncTask task = OSSManager.upload(client, "yqh-photo-byb", img.objectKey, img.file.getAbsolutePath(), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result)
                            {
                                // A success only counts down; the flag stays true, so the form is
                                // posted once all counts are gone.
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException)
                            {
                                String msg = "";
                                if (clientException != null)
                                    msg += clientException.getMessage();
                                if (serviceException != null)
                                    msg += "\n" + serviceException.getMessage();
                                YLog.e("applydiscount", msg);

                                // Marks the batch as failed before the latch is drained, so the
                                // worker, woken by the drain, shows the failure toast instead of
                                // posting the form.
                                flag.getAndSet(false);

                                //停止上传并且将任务全部完成
                                synchronized (latch)
                                {
                                    // Cancelling first stops the remaining uploads, some of which
                                    // may then never call back and never count down.
                                    cancelUploadTask();
                                    // Draining to zero wakes the worker. For example, with three
                                    // photos and a first failure at count 3, this loop counts down
                                    // three times, the failing photo's own count included.
                                    while (latch.getCount() > 0)
                                    {
                                        latch.countDown();
                                        YLog.e("applydiscount", ">>>>未完成任务=|||");
                                    }
                                }

                                // Only the dialog is closed here; the worker, woken by the drain,
                                // shows the failure toast.
                                if (destroyed())
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (mProgressDialog != null && mProgressDialog.isShowing())
                                            mProgressDialog.cancel();
                                    }
                                });
                            }
                        });

                        // A failure may already have cancelled the batch and dropped the list.
                        synchronized (ApplyAgreetPriceActivity.this)
                        {
                            if (uploadTasks == null)
                                task.cancel();
                            else
                                uploadTasks.add(task);
                        }
                    }

                    try
                    {
                        // An interrupt here comes from uploadFuture.cancel(true), called from
                        // onDestroy or from a newer submit.
                        latch.await();
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        if (!destroyed())
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (mProgressDialog != null && mProgressDialog.isShowing())
                                        mProgressDialog.cancel();
                                }
                            });
                        return;
                    }

                    // The wait can outlast the activity, so it is checked again before posting or
                    // showing a toast.
                    if (destroyed())
                        return;

                    // Both branches run on the worker thread, which is why the failure toast goes
                    // through showToastUI.
                    if (flag.get())
                        submit(params);
                    else
                        showToastUI("图片上传失败");
                }
            });

        } else
        {
            submit(params);
        }
    }

    /**
     * This is called from the UI thread, the upload worker and OSS failure callbacks, so it holds
     * the activity's lock, as the worker's add does. Nulling the list makes repeat calls no-ops.
     */
    private synchronized void cancelUploadTask()
    {
        if (uploadTasks == null) return;

        for (OSSAsyncTask task : uploadTasks)
            task.cancel();
        uploadTasks.clear();
        uploadTasks = null;
    }

    private void submit(Map<String, String> params)
    {
        // Cancelling the earlier call means only the latest request's callbacks act on this
        // screen.
        HttpUtil.cancelCall(applyDiscountCall);
        applyDiscountCall = HttpUtil.sendPost(UrlConstant.applyDiscount, params, new HTTPCallback<BaseModel<DiscountApply>>() {
            @Override
            protected void onError(int code, @NonNull String msg)
            {
                YLog.e("applyDiscount", code + ":" + msg);

                // Each callback returns early once the activity is destroyed, because it may
                // arrive after the screen has gone.
                if (destroyed())
                    return;

                showToast("网络错误");
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.cancel();
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String errorMsg)
            {
                if (destroyed())
                    return;

                showToast(errorMsg);
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.cancel();
            }

            @Override
            protected void onSuccess(BaseModel<DiscountApply> result)
            {
                if (destroyed())
                    return;
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.cancel();

                // The returned DiscountApply object is handed to the success screen. RESULT_OK
                // then tells the caller that an application was made, before this screen closes.
                AgreementPriceApplySuccessActivity.startActivity(ApplyAgreetPriceActivity.this, result.object);

                ApplyAgreetPriceActivity.this.setResult(Activity.RESULT_OK);
                ApplyAgreetPriceActivity.this.finish();
            }
        });
    }

    /**
     * Per-photo upload state. file starts as the picked file and may be replaced by its compressed
     * copy. key is the form parameter name. name is the upload file name. objectKey is the storage
     * path filled in just before the upload starts.
     */
    private static class Img
    {
        private File file;
        private String key;
        private String name;
        private String objectKey;

        private Img(File file)
        {
            this.file = file;
        }
    }

    private void getImgFile(List<Img> list, View iv, String key)
    {
        // For user 42 and key identityCardKeep, a tagged path to an existing file gives an Img
        // named "42-identityCardKeep"; the extension is added later by the worker.
        Object tag = iv.getTag(R.layout.activity_apply_agreement_price);
        if (tag instanceof String)
        {
            File file = new File(tag.toString());
            if (file.exists() && file.isFile())
            {
                Img img = new Img(file);
                img.key = key;
                img.name = UserInfo.getUserId() + "-" + key;
                list.add(img);
            }
        }
    }

    /**
     * 获取图片的uri得到图片的路径
     *
     * @param data Intent
     * @return 文件路径
     */
    private String picturePath(Intent data)
    {
        // Returns null when there is no intent or URI; the caller then leaves the slot unchanged.
        if (data == null) return null;
        Uri originalUri = data.getData();
        if (originalUri == null) return null;
        String[] proj = {MediaStore.Images.Media.DATA};

        Cursor cursor = null;
        try
        {
            // Reads the MediaStore DATA column of the first row. A missing row or a query
            // exception yields null, and the cursor is closed in every case.
            cursor = getContentResolver().query(originalUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                return cursor.getString(0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    private RequestOptions options;

    private RequestOptions requestOptions(View imageView)
    {
        // The options are built once, from the size of the first view passed in, and then reused
        // for all four slots. getImageView gives all four the same square size.
        if (options == null)
        {
            options = new RequestOptions().override(imageView.getWidth(), imageView.getHeight())
                    .centerCrop().error(R.mipmap.img_photo02);
        }

        return options;
    }

    private void takeFromAlbum(int requestCode)
    {
        try
        {
            // ACTION_PICK on external images opens the gallery. If no app can handle it, the
            // exception turns into a toast instead of a crash.
            Uri dataUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Intent intent = new Intent(Intent.ACTION_PICK, dataUri);
            startActivityForResult(intent, requestCode);
        } catch (Exception e)
        {
            e.printStackTrace();
            showToast("无法调起系统相册");
        }
    }

    /**
     * Each row container holds an et_input field and a fuck_caifan label. This sets the field's
     * hint and input type and puts the title on the label.
     */
    private EditText getEditText(int container_id, String msg, String title, int intput_type)
    {
        View container = findViewById(container_id);
        EditText editText = Utils.getTextView(container, R.id.et_input, _28);
        editText.setHint(msg);
        editText.setInputType(intput_type);
        Utils.getTextView(container, R.id.fuck_caifan, _28).setText(title);
        return editText;
    }

    /**
     * Sizes the slot's image to a Utils.pixel(280) square and tags its btn_get_img button with the
     * slot number that onClick reads back.
     */
    private ImageView getImageView(int container_id, String msg, int imageSlot)
    {
        View container = findViewById(container_id);
        ImageView imageView = (ImageView) container.findViewById(R.id.iv);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = layoutParams.height = Utils.pixel(280.0F);
        imageView.setLayoutParams(layoutParams);
        imageView.requestLayout();

        TextView textView = Utils.getTextView(container, R.id.btn_get_img, _32);
        textView.setTag(imageSlot);
        textView.setOnClickListener(this);

        Utils.getTextView(container, R.id.fuck_caifan, _26).setText(msg);

        return imageView;
    }

    private void showBottomSheetDialog()
    {
        // The sheet is created lazily with this activity passed in; its onClick handles the
        // btn_camera, btn_album and btn_cancel ids.
        if (mBottomSheetDialog == null)
            mBottomSheetDialog = BottomDialog.createDialog(this, this);

        mBottomSheetDialog.show();
    }
}
