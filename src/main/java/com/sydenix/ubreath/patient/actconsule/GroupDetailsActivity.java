/*
 * Shows the details of one chat group, picked by the "huanxin_id" intent extra: its name, public
 * or private type, hospital, up to three doctors, a grid of members, an unread notice count and a
 * silence switch. On create, the views are bound, the share popup is built, the listeners are
 * attached, and then the data is loaded from ClientManager; if the group is not found, the screen
 * closes. Member lists reach the grid through refreshData, which refills mGroupMemberList, the
 * list the adapter reads. Leaving the group returns RESULT_OK with an "exit_group" flag. A Handler
 * re-reads the notice count shortly after each resume.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.ShareManager;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.SharePopupWindowHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 群成员和群信息
 */
public class GroupDetailsActivity extends BaseActivity{

    /**
     * Message id whose obj is cast to a member list and handed to refreshData, so whoever sends it
     * must put a List of GroupMemberInfo in obj.
     */
    private static final int MSG_TYPE_GROUP_MEMBERS_REFRESHED = 1;

    /** 刷新未读通知 */
    private static final int MSG_TYPE_REFRESH_UNREAD_NOTICE = 2;

    /**
     * Set once in initData; the click listeners and refreshUnreadNoticeCount dereference it, so
     * they rely on initData having found the group.
     */
    private GroupInfo mGroupInfo;
    /**
     * The list the grid adapter reads; refreshData clears and refills it in place, so the adapter
     * keeps the same reference.
     */
    private List<GroupInfo.GroupMemberInfo> mGroupMemberList = new ArrayList<GroupInfo.GroupMemberInfo>();
    private GroupMembersAdapter mGroupMemberAdapter;
    private List<String> mNotNotifyGroups = new ArrayList<String>();

    private ImageView backImageView;

    private GridView membersGridView;
    private TextView allMembersTextView;
    private View allMembersView;
    private TextView groupNameTextView;
    private RelativeLayout qrCodeRelativeLayout;
    private ProgressBar waittingProgressBar;

    private PopupWindow qrCodePopupWindow;
    private ImageView groupPortraitPopImageView;
    private TextView groupNamePopTextView;
    private ImageView qrCodeImageView;
    private View maskPopView;

    private Button deleteButton;
    private CheckBox silenceCheckBox;

    private View rootView;

    private TextView publicTextView;
    private TextView doctorsTextView;
    private TextView hospitalTextView;

    /** 关注通知数量 */
    private TextView unreadNoticeTextView;
    /** 关注通知 */
    private View groupNoticeView;

    private SharePopupWindowHolder sharePop;
    private ImageView shareQrCodeImageView;


    /**
     * Built without an explicit Looper, so it is tied to the thread that creates the activity,
     * which is the UI thread here, and handleMessage may touch views.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_TYPE_GROUP_MEMBERS_REFRESHED:
                    refreshData((List<GroupInfo.GroupMemberInfo>) msg.obj);
                    break;
                case MSG_TYPE_REFRESH_UNREAD_NOTICE:
                    refreshUnreadNoticeCount();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);

        init();

    }

    @Override
    public void onResume() {
        super.onResume();

        //刷新未读通知数量
        Message msg = new Message();
        // The refresh is posted 500 ms late rather than called directly; initData already set the
        // count on first start, and this re-reads it on every resume, such as after returning from
        // the notices screen.
        msg.what = MSG_TYPE_REFRESH_UNREAD_NOTICE;
        mHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * The order matters: initOnAction needs the views from initView and the popup views from
     * initPop, and initData runs last, after the silence listener is installed.
     */
    private void init(){
        initView();
        initPop();
        initOnAction();
        initData();
    }

    private void initView(){
        membersGridView = (GridView)findViewById(R.id.gv_group_members);
        allMembersTextView = (TextView) findViewById(R.id.tv_all_members);
        allMembersView = findViewById(R.id.rl_all_members);
        groupNameTextView = (TextView)findViewById(R.id.tv_group_name);
        backImageView = (ImageView)findViewById(R.id.iv_back);
        qrCodeRelativeLayout = (RelativeLayout)findViewById(R.id.rl_group_qrcode);
        deleteButton = (Button)findViewById(R.id.bt_delete_and_exit);
        waittingProgressBar = (ProgressBar)findViewById(R.id.pb_watting);
        silenceCheckBox = (CheckBox)findViewById(R.id.cb_group_silence);
        publicTextView = (TextView)findViewById(R.id.tv_public);
        doctorsTextView = (TextView)findViewById(R.id.tv_doctors);
        hospitalTextView =(TextView)findViewById(R.id.tv_hospital);
        unreadNoticeTextView = (TextView)findViewById(R.id.tv_unread_notice);
        groupNoticeView = findViewById(R.id.rl_group_notice);

        rootView = findViewById(R.id.fl_root);

        // The adapter is attached while the list is still empty, so the grid shows nothing until
        // refreshData runs.
        mGroupMemberAdapter = new GroupMembersAdapter();
        membersGridView.setAdapter(mGroupMemberAdapter);
    }

    private void initOnAction(){
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupDetailsActivity.this.finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        allMembersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), GroupMembersActivity.class);
                // Assumes mGroupInfo is set; when initData found no group, the activity is already
                // finishing.
                intent.putExtra("group_id", mGroupInfo.getGroupId());
                startActivity(intent);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitChatGroup();
            }
        });

        qrCodeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQRPop();
            }
        });

        //群组消息免打扰
        silenceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors the box into ClientManager, keyed by the group's huanxin id. Because
                // this listener is attached before initData calls setChecked, an initial
                // setChecked that changes the box also fires it and writes the same silence value
                // back.
                if (isChecked) {//设为静音群组，并设置群组消息免打扰
                    ClientManager.getIntance().setGroupSilence(mGroupInfo.getHuanxin_id(),true);
                }else {
                    ClientManager.getIntance().setGroupSilence(mGroupInfo.getHuanxin_id(),false);
                }
            }
        });

        groupNoticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), GroupNoticesActivity.class);
                intent.putExtra("group_id", mGroupInfo.getGroupId());
                startActivity(intent);
            }
        });
    }

    private void initData(){
        Intent intent = getIntent();
        String huanxinGroupId = intent.getStringExtra("huanxin_id");
        // A null result means the group is not among the user's own groups; the screen then shows
        // a toast and closes, and the rest of initData is skipped.
        mGroupInfo = ClientManager.getIntance().getMyGroup(huanxinGroupId);
        if (mGroupInfo == null) {
            Toast.makeText(getApplicationContext(), "群信息不存在", Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        } else {
            groupNameTextView.setText(mGroupInfo.getGroupName());
            //获取群成员，刷新
            ClientManager.getIntance().getGroupMembers(huanxinGroupId, new CommonCallback() {
                @Override
                public void onSuccess() {
                    // onSuccess carries no list, so the members are read back from mGroupInfo
                    // after the fetch completes.
                    refreshData(mGroupInfo.getGroupMembers());
                }

                @Override
                public void onError(String state) {
                    StateCode.alertError(state, getBaseContext());
                }
            });
            //静音群组
            if (!ClientManager.getIntance().isSilenceGroup(mGroupInfo.getHuanxin_id())){
                silenceCheckBox.setChecked(false);
            }else {
                silenceCheckBox.setChecked(true);
            }
            //公开,私有
            if (mGroupInfo.getType() == 0){
                // Type 0 is shown as public; any other value is shown as private.
                publicTextView.setText("公开");
            }else {
                publicTextView.setText("私有");
            }
            hospitalTextView.setText(mGroupInfo.getHospital());

            StringBuilder doctorsBuilder = new StringBuilder();
            // Lists at most three doctors, each with two leading spaces; five doctors A to E give
            // "  A  B  C", and zero doctors give an empty string.
            for (int i = 0; i < mGroupInfo.getDoctorCount() && i < 3; i++){
                doctorsBuilder.append("  ").append(mGroupInfo.getDoctor(i));
            }
            doctorsTextView.setText(doctorsBuilder.toString());

            //刷新关注通知未读数量
            refreshUnreadNoticeCount();
        }
    }

    private void refreshUnreadNoticeCount() {
        // The count is clamped for display: 150 shows "99+", 7 shows "7", and 0 or less hides the
        // badge.
        int count = ClientManager.getIntance().getUnreadNoticeCount(mGroupInfo.getGroupId());
        if (count > 99) {
            unreadNoticeTextView.setText("99+");
            unreadNoticeTextView.setVisibility(View.VISIBLE);
        } else if (count > 0) {
            unreadNoticeTextView.setText(String.valueOf(count));
            unreadNoticeTextView.setVisibility(View.VISIBLE);
        } else {
            unreadNoticeTextView.setVisibility(View.GONE);
        }
    }

    private void initPop(){
        // Inflated with a null parent, so the root's layout params are dropped; the window itself
        // is sized to match the parent in both directions.
        View qrCodeContentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.pop_group_qrcode, null);
        qrCodePopupWindow = new PopupWindow();
        qrCodePopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        qrCodePopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        qrCodePopupWindow.setContentView(qrCodeContentView);

        groupPortraitPopImageView = (ImageView)qrCodeContentView.findViewById(R.id.iv_group_portrait);
        groupNamePopTextView = (TextView)qrCodeContentView.findViewById(R.id.tv_group_name);
        qrCodeImageView = (ImageView)qrCodeContentView.findViewById(R.id.iv_qrcode);
        maskPopView = qrCodeContentView.findViewById(R.id.v_mask);
        shareQrCodeImageView = (ImageView)qrCodeContentView.findViewById(R.id.iv_share_qrcode);

        //分享
        sharePop = new SharePopupWindowHolder(getBaseContext());
        sharePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(String select) {
                // The shared item uses the group name as its title and a fixed invitation text,
                // and both the link and the image point to the server's QR code endpoint for this
                // group id.
                String title = mGroupInfo.getGroupName();
                String content = "用优呼吸app扫描可以加入该群组";
                String photo = AirApplication.URL + "/Home/Index/get_erweima?type=0&id=" + mGroupInfo.getGroupId();
                String url = photo;

                // Maps the selected channel name to the numeric type ShareManager expects;
                // "weixin" gives 4, and an unknown name leaves 0.
                int shareType = 0;
                if("qq".equals(select)) {
                    shareType = 2;
                }else if("zone".equals(select)) {
                    shareType = 3;
                }else if("weixin".equals(select)) {
                    shareType = 4;
                }else if("moments".equals(select)) {
                    shareType = 5;
                }else if("message".equals(select)) {
                    shareType = 1;
                }

                ShareManager.getInstance().share(url, title, content, photo, shareType, GroupDetailsActivity.this);
            }
        });

        maskPopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrCodePopupWindow.dismiss();
            }
        });
        shareQrCodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrCodePopupWindow.dismiss();
                // The QR popup is dismissed first, and the share popup is then shown against the
                // window's decor view.
                sharePop.update(getWindow().getDecorView());
            }
        });
    }

    /**
     * Synchronized on the activity. The label counts every member while the grid shows at most
     * twelve, so 20 members give a label of 20 and 12 cells. members must not be null, since both
     * addAll and size need it.
     */
    private synchronized void refreshData(List<GroupInfo.GroupMemberInfo> members){
        mGroupMemberList.clear();
        mGroupMemberList.addAll(members);
        allMembersTextView.setText(getResources().getString(R.string.all_members) + "(" + members.size() + ")");
        mGroupMemberAdapter.notifyDataSetChanged();
    }

    private void exitChatGroup(){
        // The spinner stays visible until one of the callbacks hides it.
        waittingProgressBar.setVisibility(View.VISIBLE);
        ClientManager.getIntance().exitChatGroup(mGroupInfo.getGroupId(), new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);
                onExitGroupSuccess();
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                // A null state is treated as a network failure. "20004" means the server says the
                // user is not a member, so the screen closes as if the exit worked. Any other code
                // only hides the spinner.
                if (state == null) {
                    Toast.makeText(getApplicationContext(),"网络不给力",Toast.LENGTH_SHORT).show();
                } else if ("20004".equals(state)) {
                    Toast.makeText(getApplicationContext(),"你不是该群的成员",Toast.LENGTH_SHORT).show();
                    onExitGroupSuccess();
                }
            }
        });
    }

    /**
     * Tells the caller, through the result intent, that the user left, so it can update its own
     * group list before this screen closes.
     */
    private void onExitGroupSuccess(){
        Intent intent = new Intent();
        intent.putExtra("exit_group", true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }

    /**
     * Opens a separate QR code activity with the group id as the "id" extra, instead of showing
     * qrCodePopupWindow, and uses a zoom transition.
     */
    private void showQRPop(){
        Intent intent = new Intent(getBaseContext(), GroupQrCodeActivity.class);
        intent.putExtra("id",mGroupInfo.getGroupId());
        startActivity(intent);
        overridePendingTransition(R.anim.zoompopin, R.anim.zoompopout);
    }

    /**
     * Looks up the platform dimension by name and returns its pixel size, or 0 when the resource
     * id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private class GroupMembersAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Caps the grid at twelve cells; 30 members give 12, and 5 give 5.
            return (mGroupMemberList == null) ? 0 : ((mGroupMemberList.size() <= 12) ? mGroupMemberList.size() : 12);
        }

        @Override
        public Object getItem(int position) {
            return mGroupMemberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the member object's hashCode, not from its position.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated only when no recycled view is offered; otherwise the cached
            // ViewHolder is reused from the tag, so findViewById runs once per cell view.
            if  (convertView == null){
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.griditem_group_member, null);

                holder = new ViewHolder();
                holder.iv_portrait = (ImageView)convertView.findViewById(R.id.iv_avatar);
                holder.tv_user_name = (TextView)convertView.findViewById(R.id.tv_user_name);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            String huanxinid=mGroupMemberList.get(position).getHuanxinId();
            int default_portrait = R.drawable.default_user_man;
            Log.e("TAG", "MEMBER HUANXIN ID = " + huanxinid);

            // Accounts whose huanxin id starts with "doctor_" get the doctor default portrait, and
            // all others get the male user default; huanxinid must be non-null here.
            if (huanxinid.startsWith("doctor_")){ //医生账号使用医生默认头像
                default_portrait = R.drawable.default_doctor_man;
            }

            ClientManager.getIntance();
            // Builds one request from the member's huanxin id and the chosen default portrait,
            // aimed at both this cell's avatar image and its name text, using the application's
            // shared client.
            ClientManager.with(getBaseContext()).avatar(holder.iv_portrait).client(AirApplication.getInstance().getclient()).holdDefault(default_portrait)
                    .key(huanxinid)
                    .into(holder.tv_user_name);

            return convertView;
        }

        /**
         * Caches a cell's two child views in the convert view's tag, so recycled cells skip the
         * lookups.
         */
        private class ViewHolder{
            public ImageView iv_portrait;
            public TextView tv_user_name;
        }
    }
}
