/*
 * Shows the desensitization plan description as an expandable list of titled sections, each
 * expanding into text items, with an ask-a-doctor link and a start button added as list footers.
 * onCreate builds the views before wiring listeners and loading data, because both use the list,
 * the adapter and the footer views. Descriptions flow from ClientManager into mDescs, which the
 * inner adapter reads directly; a first copy is shown at once and is replaced when a reload
 * succeeds. The start button opens either the first-plan screen or the plan list, and an OK result
 * from it closes this screen with RESULT_OK. The share icon opens a popup whose choice picks the
 * share channel.
 */
package com.sydenix.ubreath.patient.desensitization;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actshouye.DoctorRecommendActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.ShareManager;
import com.sydenix.ubreath.patient.core.data.DescriptionInfo;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.SharePopupWindowHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 脱敏计划说明
 */
public class DesensitizationDescriptionActivity extends BaseActivity {
    /**
     * Request code for the start or list screen; onActivityResult reacts only to this code.
     */
    private static final int REQ_CODE_ADD_DESENSI = 1;

    /**
     * setupDescs refills this list in place and then notifies the adapter, which indexes straight
     * into it; the share listener also reads its first entry.
     */
    private List<DescriptionInfo> mDescs = new ArrayList<DescriptionInfo>();
    private DescsAdapter mAdapter;

    private ImageView backImageView;
    private ExpandableListView contentListView;
    private Button startButton;
    private TextView askDoctorTextView;
    private ImageView shareImageView;
    private ProgressBar waittingProgressBar;

    private SharePopupWindowHolder sharePop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desensitization_description);
        initView();
        initOnAction();
        initPop();
        initData();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        shareImageView = (ImageView) findViewById(R.id.iv_share);
        contentListView = (ExpandableListView) findViewById(R.id.lv_content);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        // Both footers are inflated without a parent and added before setAdapter, which older
        // ListView versions require for footer views.
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        View askDoctorView = inflater.inflate(R.layout.listitem_ask_doctor, null);
        contentListView.addFooterView(askDoctorView);
        askDoctorTextView = (TextView) askDoctorView.findViewById(R.id.tv_ask_doctor);

        View buttonView = inflater.inflate(R.layout.listitem_button_only, null);
        startButton = (Button) buttonView.findViewById(R.id.bt_function);
        startButton.setText("开启脱敏计划");
        contentListView.addFooterView(buttonView);

        mAdapter = new DescsAdapter();
        contentListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        contentListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // After a group expands, every other expanded group is collapsed, so opening one
                // section closes the rest.
                if (contentListView.isGroupExpanded(groupPosition)) {
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        if (i != groupPosition && contentListView.isGroupExpanded(i)) {
                            contentListView.collapseGroup(i);
                        }
                    }
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // With no previous plan in ClientManager the user starts a new one; otherwise the
                // list of existing plans opens.
                if (ClientManager.getIntance().getLastDesensitization() == null) {
                    intent = new Intent(getBaseContext(), StartDesensitizationActivity.class);
                } else {
                    intent = new Intent(getBaseContext(), DesensitizationListActivity.class);
                }
                // Setting RESULT_OK before leaving means the caller gets OK whenever this screen
                // finishes, even if the user comes back from the next screen without a result.
                setResult(RESULT_OK);
                startActivityForResult(intent, REQ_CODE_ADD_DESENSI);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        askDoctorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 推荐医生
                Intent intent = new Intent(getBaseContext(), DoctorRecommendActivity.class);
                startActivity(intent);
            }
        });

        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records an analytics event, then hands the window's decor view to the share
                // popup's update.
                MobclickAgent.onEvent(getBaseContext(), "desense_infor_click_share");
                sharePop.update(getWindow().getDecorView());
            }
        });
    }

    /**
     * setupDescs runs first so descriptions ClientManager already holds appear at once;
     * refreshDescs then asks for a reload.
     */
    private void initData() {
        setupDescs();
        refreshDescs();
    }

    private synchronized void refreshDescs() {
        // The progress bar's visibility serves as an in-flight flag: while it is visible a second
        // call does nothing, and both callbacks hide it so the next refresh can run.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getIntance().loadDesensitizationDesc(new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    // On success the list is rebuilt from ClientManager's reloaded data; on error
                    // the old entries stay and StateCode shows the message for the returned state.
                    setupDescs();
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCode.alertError(state, getBaseContext());
                }
            });
        }
    }

    private synchronized void setupDescs() {
        // Clearing and copying keeps the same list instance the adapter reads; an empty result
        // leaves only the footers and expands nothing.
        mDescs.clear();
        mDescs.addAll(ClientManager.getIntance().getDesensitzationDesc());
        mAdapter.notifyDataSetChanged();

        if (mDescs.size() > 0) {
            // The first section opens automatically whenever at least one exists.
            contentListView.expandGroup(0);
        }
    }

    private void initPop() {
        sharePop = new SharePopupWindowHolder(getBaseContext());
        sharePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSelect(String select) {
                String title = "了解脱敏计划";
                // The share text is the first item of the first section, or empty when there is no
                // section or that section has no items.
                String content = "";
                if (mDescs.size() > 0) {
                    if (mDescs.get(0).getItemCount() > 0) {
                        content = mDescs.get(0).getItem(0);
                    }
                }
                String photo = null;
                // Channel mapping: message 1, qq 2, zone 3, weixin 4, moments 5; selecting
                // "weixin" passes 4, and an unrecognised choice leaves 0.
                int shareType = 0;
                if ("qq".equals(select)) {
                    shareType = 2;
                } else if ("zone".equals(select)) {
                    shareType = 3;
                } else if ("weixin".equals(select)) {
                    shareType = 4;
                } else if ("moments".equals(select)) {
                    shareType = 5;
                } else if ("message".equals(select)) {
                    shareType = 1;
                }
                // The link targets the desensitization page under the application's base URL with
                // share=1; photo stays null, so no image is passed.
                String url = AirApplication.URL + "/Home/Index/desensitization?share=1";
                ShareManager.getInstance().share(url, title, content, photo, shareType, DesensitizationDescriptionActivity.this);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from the start or list screen is passed on as RESULT_OK and this screen
        // closes; any other result keeps it open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_ADD_DESENSI:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    //****************************************************************************
    // 内部类
    //****************************************************************************
    private class DescsAdapter extends BaseExpandableListAdapter {
        //****************************************************************************
        // 方法
        //****************************************************************************
        @Override
        public int getGroupCount() {
            // Each DescriptionInfo in mDescs is one group shown by its title, with its items as
            // the children; counts follow mDescs directly, so changes appear once
            // notifyDataSetChanged is called.
            return mDescs.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions past the end of mDescs report no children instead of throwing.
            return groupPosition < mDescs.size()
                    ? mDescs.get(groupPosition).getItemCount() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Past the end of mDescs the adapter itself is returned as the group object, and
            // getGroupType marks such positions as type 1.
            return groupPosition < mDescs.size()
                    ? mDescs.get(groupPosition) : this;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mDescs.get(groupPosition).getItem(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the hashCode of the group object or child string, so they follow content
            // rather than position, matching the stable-id promise below.
            return getGroup(groupPosition).hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getGroupTypeCount() {
            // Two group view types: 0 for positions inside mDescs, 1 for anything beyond.
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) {
            return groupPosition < mDescs.size() ? 0 : 1;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder viewHolder;
            // A row is inflated once and its views are cached in the tag; recycled rows reuse the
            // cached holder instead of searching again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.groupitem_desc, null);

                viewHolder = new GroupViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.expandIconImageView = (ImageView) convertView.findViewById(R.id.iv_expand_icon);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }

            DescriptionInfo desc = mDescs.get(groupPosition);
            viewHolder.titleTextView.setText(desc.getTitle());
            // The arrow icon is reset on every bind so recycled rows show the current expanded
            // state.
            if (isExpanded) {
                viewHolder.expandIconImageView.setImageResource(R.drawable.icon_expanded);
            } else {
                viewHolder.expandIconImageView.setImageResource(R.drawable.icon_unexpand);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            ChildViewHolder viewHolder;
            // Same holder reuse as the group rows; each child row shows one text item of its
            // section.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_desc, null);

                viewHolder = new ChildViewHolder();
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChildViewHolder) convertView.getTag();
            }

            String item = mDescs.get(groupPosition).getItem(childPosition);
            viewHolder.contentTextView.setText(item);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are plain text and cannot be selected.
            return false;
        }

        //****************************************************************************
        // 内部类
        //****************************************************************************
        private class GroupViewHolder {
            public TextView titleTextView;
            public ImageView expandIconImageView;
        }

        private class ChildViewHolder {
            public TextView contentTextView;
        }
    }
}
