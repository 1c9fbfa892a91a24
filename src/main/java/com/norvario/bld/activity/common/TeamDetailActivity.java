/*
 * Lists the members of one delivery team. StartActivity turns the team's delDetails into an array
 * of names and adds the team name as the title. onCreate groups those names four to a row in a
 * ListView, and each row reuses one inflated layout.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.bean.TeamModel;
import com.norvario.bld.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TeamDetailActivity extends BaseActivity {
    public static void StartActivity(Activity activity, TeamModel teamModel){
        Intent intent = new Intent(activity,TeamDetailActivity.class);
        if(teamModel!=null){
            if(teamModel.delDetails!=null){
                // Null names are dropped, so the array can be shorter than delDetails.
                final List<String> nums = new ArrayList<>(teamModel.delDetails.size());
                for(TeamModel.DelDetails dd:teamModel.delDetails){
                    final String name = dd.name();
                    if(name!=null)nums.add(name);
                }
                intent.putExtra("delDetails",nums.toArray(new String[nums.size()]));
            }
            // With no team, both extras stay unset, and the page shows the default title and no
            // list.
            intent.putExtra("title",teamModel.name);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_detail);
        final Intent intent = getIntent();
        final String title = intent.getStringExtra("title");
        findCommonToolbar(title==null?"配送团队":title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final String[] teams = intent.getStringArrayExtra("delDetails");
        // With no names the list gets no adapter and stays empty.
        if(teams==null||teams.length==0)return;
        ListView team_numbers = findView(R.id.lv_teams);
        team_numbers.setAdapter(new Adapter(Arrays.asList(teams)));
    }
    private static class Adapter extends BaseAdapter{
        /**
         * Row padding of 20 top and bottom and 32 left and right, converted with Utils.pixel.
         */
        private int tb=Utils.pixel(20),lr=Utils.pixel(32);
        private List<List<String>> delDetails = new ArrayList<>();

        // groups the names four per row
        private Adapter(@NonNull List<String> nums){
            // Each row is a subList view of the names. For 10 names this gives rows 0–3, 4–7 and
            // 8–9.
            for(int i=0;i<nums.size();i+=4){
                int size = i+4;
                delDetails.add(nums.subList(i,size>nums.size()?nums.size():size));
            }
        }
        @Override
        public int getCount() {
            return delDetails==null?0:delDetails.size();
        }

        @Override
        public List<String> getItem(int position) {
            return delDetails==null?null:delDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if(convertView==null){
                // Padding is set once, on inflation; recycled rows already carry it.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_team_number,parent,false);
                convertView.setPadding(lr,tb,lr,tb);
            }
            setDate((ViewGroup)convertView,getItem(position));
            return convertView;
        }
        private void setDate(ViewGroup container,List<String> data){
            final int childCount = container.getChildCount();
            // Every slot is hidden first, so a recycled row from a full group shows no stale names
            // when its new group is shorter. INVISIBLE rather than GONE keeps the empty slots'
            // space, so the columns stay lined up.
            for(int i=0;i<childCount;i++){
                container.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            if(data==null||data.isEmpty())return;
            for(int i=0;i<data.size();i++){
                // Slots are found by the tags "0", "1" and so on, matching each name's index in
                // the row. A slot that is missing or is not a TextView stays hidden.
                final View view = container.findViewWithTag(String.valueOf(i));
                if(view instanceof TextView){
                    view.setVisibility(View.VISIBLE);
                    final TextView tv = (TextView) view;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,DpOrSpConstant._28);
                    tv.setText(data.get(i));
                }
            }
        }
    }
}
