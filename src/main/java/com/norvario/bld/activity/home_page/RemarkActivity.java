/*
 * Lets the user type or edit a free-text remark and hands it back to the caller. The input is
 * pre-filled from the incoming "remark" extra. Confirming returns the typed text as the "remark"
 * result extra with RESULT_OK and finishes. The toolbar arrow only calls onBackPressed and sets no
 * result here.
 */
package com.norvario.bld.activity.home_page;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.utils.Utils;

public class RemarkActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark_input);
        findCommonToolbar("备注").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final EditText et_remark = Utils.getTextView(this, R.id.et_remark, DpOrSpConstant._27);
        TextView btn_confirm = Utils.getTextView(this, R.id.btn_confirm, DpOrSpConstant._32);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when confirm is tapped, so an empty field returns an empty
                // string rather than null.
                String remark = et_remark.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("remark", remark);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        String remark = getIntent().getStringExtra("remark");
        // Callers may start this screen without a "remark" extra, so the field is filled only when
        // one is present.
        if(remark != null){
            et_remark.setText(remark);
            // This moves the cursor past the pre-filled text so typing continues at its end.
            et_remark.setSelection(remark.length());
        }
    }

}
