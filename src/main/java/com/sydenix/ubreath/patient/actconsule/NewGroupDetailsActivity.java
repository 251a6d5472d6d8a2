/*
 * Shows the detail screen for one chat group the user belongs to, along with the actions available
 * on it. onCreate builds the views, popups and click handlers. initData then looks up the group by
 * the "group_id" intent extra and renders it through setUpView, which splits the members into
 * doctors and patients, sorts them and feeds two grid adapters capped at eight cells. mDoctors and
 * mPatients are shared state: setUpView rewrites them, and the adapters and the doctor-grid click
 * handler read them by position. Rows open other screens keyed by the group id, and the popups
 * clear chat history, share an app link, or quit the group and return a result to the caller.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actshouye.NewDoctorDetailsActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.ShareManager;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo.DoctorMemberInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo.GroupMemberInfo;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.patient.util.FirstLetterUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.MessagePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder.OnPopupSelectedListener;
import com.sydenix.ubreath.patient.widget.SharePopupWindowHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewGroupDetailsActivity extends BaseActivity {
	private TextView titleTextView;
	private ImageView backImageView;
	private View qrcodeLayout;
	private View noticeLayout;
	private View allMembersLayout;
	private View inviteLayout;
	private CheckBox silenceCheckBox;
	private View clearMsgLayout;
    private View deleteAndExitLayout;
    /**
     * Also serves as the in-flight flag for the quit request: exitChatGroup only sends a request
     * while this bar is not visible.
     */
    private ProgressBar waittingProgressBar;
	
    private View doctorsLayout;
    private View patientsLayout;
    
	private TextView nameTextView;
	private TextView noticeTextView;
    private GridView doctorsGridView;
    private GridView patientsGridView;
    private TextView allMembersTextView;
    
    private DoctorsAdapter mDoctorsAdapter;
    private PatientsAdapter mPatientsAdapter;
    
	private SharePopupWindowHolder sharePop;
	private MessagePopupWindowHolder clearMsgPop;
    private MessagePopupWindowHolder quitGroupPop;
    
	/**
	 * Set once in initData; if no group is found the activity finishes. The click handlers read
	 * this field at click time rather than capturing it.
	 */
	private GroupInfo mGroup;
	/**
	 * setUpView clears and refills both lists from mGroup's members. The adapters hold no copy and
	 * index these lists directly, so any change must be followed by notifyDataSetChanged.
	 */
	private List<DoctorMemberInfo> mDoctors = new ArrayList<DoctorMemberInfo>();
	private List<GroupMemberInfo> mPatients = new ArrayList<GroupMemberInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group_details);

		// initView must run first, because initOnAction attaches listeners to the views it finds,
		// and setUpView (called from initData) writes into those views and the adapters it
		// creates.
		initView();
		initPop();
		initOnAction();
		initData();
	}
	
	private void initView() {
		titleTextView = (TextView) findViewById(R.id.tv_title);
		backImageView = (ImageView) findViewById(R.id.iv_back);
		qrcodeLayout = findViewById(R.id.rl_qrcode);
		noticeLayout = findViewById(R.id.rl_notice);
		allMembersLayout = findViewById(R.id.rl_all_members);
		inviteLayout = findViewById(R.id.rl_invite);
        silenceCheckBox = (CheckBox) findViewById(R.id.cb_group_silence);
        clearMsgLayout = findViewById(R.id.rl_clear_msg);
        deleteAndExitLayout = findViewById(R.id.rl_delete_and_exit);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        doctorsLayout = findViewById(R.id.ll_doctors);
        patientsLayout = findViewById(R.id.ll_patients);
        nameTextView = (TextView) findViewById(R.id.tv_name);
        noticeTextView = (TextView) findViewById(R.id.tv_notice);
        doctorsGridView = (GridView) findViewById(R.id.gv_doctors);
        patientsGridView = (GridView) findViewById(R.id.gv_patients);
        allMembersTextView = (TextView) findViewById(R.id.tv_all_members);
        
        mDoctorsAdapter = new DoctorsAdapter();
        mPatientsAdapter = new PatientsAdapter();
        doctorsGridView.setAdapter(mDoctorsAdapter);
        patientsGridView.setAdapter(mPatientsAdapter);
	}
	
	private void initOnAction() {
		backImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		qrcodeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), GroupQrCodeActivity.class);
				// The QR screen takes the id under the key "id", while the notices and members
				// screens below expect "group_id".
				intent.putExtra("id", mGroup.getGroupId());
				startActivity(intent);
				overridePendingTransition(R.anim.zoompopin, R.anim.zoompopout);
			}
		});
		
		noticeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), GroupNoticesActivity.class);
				intent.putExtra("group_id", mGroup.getGroupId());
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		allMembersLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), NewGroupMembersActivity.class);
				intent.putExtra("group_id", mGroup.getGroupId());
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		clearMsgLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearMsgPop.update(getWindow().getDecorView());
			}
		});
		
		doctorsGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mDoctors directly, which matches the grid because the
                // adapter shows the list's first eight entries in order. The 7 is the length of
                // "doctor_", the prefix setUpView used to place the member here, so "doctor_42"
                // yields "42".
                Intent intent = new Intent(getBaseContext(), NewDoctorDetailsActivity.class);
                // strip the "doctor_" prefix from the chat id
                intent.putExtra("doc_id", mDoctors.get(position).getHuanxinId().substring(7));
                startActivity(intent);
            }
        });
		
		silenceCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires for user taps and also when setUpView calls setChecked with a stored value
                // that differs from the current state; in that case it writes the same value
                // straight back.
                ClientManager.getIntance().setGroupSilence(mGroup.getHuanxin_id(), isChecked);
            }
        });
		
		deleteAndExitLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				quitGroupPop.update(getWindow().getDecorView());
			}
		});
		
		inviteLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	sharePop.update(getWindow().getDecorView());
            }
        });
	}
	
	private void initPop() {
		sharePop = new SharePopupWindowHolder(getBaseContext());
		sharePop.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			
			@Override
			public void onSelect(String select) {
				// Any selection other than the four listed leaves type at 0, which is still passed
				// on to share.
				int type = 0;
				switch (select) {
				case "qq":
					type = 2;
					break;
					
				case "zone":
					type = 3;
					break;
					
				case "weixin":
					type = 4;
					break;
					
				case "moments":
					type = 5;
					break;
				}
				
				// The link, title and text are the same whichever target is picked; only type
				// varies between selections.
				String url = (AirApplication.URL + "/" + AirApplication.updateUrl);
		        String title = "优呼吸,关爱小儿呼吸问题";
		        String content = "欢迎下载使用优呼吸";
		        
		        ShareManager.getInstance().share(url, title, content, null, type, NewGroupDetailsActivity.this);
			}
			
			@Override
			public void onCancel() {
			}
		});
		
		clearMsgPop = new MessagePopupWindowHolder(getBaseContext());
		clearMsgPop.setMessage("确定删除群聊天记录吗?");
		clearMsgPop.setCancelFocus();
		clearMsgPop.setOkTitle("清空");
		clearMsgPop.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			
			@Override
			public void onSelect(String select) {
				// Deletes the local conversation keyed by the group's chat id (getHuanxin_id), not
				// by getGroupId. A toast duration of 0 is the value of Toast.LENGTH_SHORT.
				EMChatManager.getInstance().deleteConversation(mGroup.getHuanxin_id());
				Toast.makeText(getBaseContext(), "清除成功", 0).show();
			}
			
			@Override
			public void onCancel() {
			}
		});
		
		quitGroupPop = new MessagePopupWindowHolder(getBaseContext());
		// setMessage returns the holder, so setOkTitle chains onto it.
		quitGroupPop.setMessage("删除退出后, 将不再接收此群聊消息?").setOkTitle("确定");
		quitGroupPop.setCancelFocus();
		quitGroupPop.setOnPopupSelectedListener(new OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
            	// Confirmation goes straight to exitChatGroup, whose own guard ignores repeats
            	// while a request is pending.
            	exitChatGroup();
            }

            @Override
            public void onCancel() {}
        });
	}
	
	private void initData() {
		String groupId = getIntent().getStringExtra("group_id");
		// Looks the id up among the groups ClientManager already holds for this user. A missing or
		// unknown id gives null, and the screen closes without rendering.
		mGroup = ClientManager.getIntance().getMyGroupById(groupId);
		if (mGroup == null) {
			finish();
			return;
		}
		
        // The first render uses cached data so the screen fills immediately. The getGroupMembers
        // callback renders again on success; on error the cached render stays and an alert is
        // shown.
        setUpView();
        ClientManager.getIntance().getGroupMembers(mGroup.getHuanxin_id(),
                new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        setUpView();
                    }

                    @Override
                    public void onError(String state) {
                        StateCode.alertError(state, getBaseContext());
                    }
                });
	}
	
	/**
	 * Can be called repeatedly; each call rebuilds both lists from mGroup's current members. The
	 * counts in the title and the all-members row come from getMemberCount, not from the list
	 * sizes.
	 */
	private synchronized void setUpView() {
		if (mGroup != null) {
			nameTextView.setText(mGroup.getGroupName());
			GroupNoticeInfo notice = ClientManager.getIntance().getLastGroupNotice(
					mGroup.getGroupId());
			if (notice == null) {
				noticeTextView.setText("");
			} else {
				noticeTextView.setText(notice.getTitle());
			}
			
			Log.e("GroupDetails", "group = " + mGroup.getHuanxin_id() 
					+ ", groupId = " + mGroup.getGroupId());
                    
			titleTextView.setText("群组信息(" + mGroup.getMemberCount() + ")");
			allMembersTextView.setText("全部成员(" + mGroup.getMemberCount() + ")");
            List<GroupMemberInfo> members = mGroup.getGroupMembers();
            mDoctors.clear();
            mPatients.clear();
            for (int i = 0; i < members.size(); i++) {
                // The "doctor_" prefix decides which list a member joins. Such members are cast to
                // DoctorMemberInfo, so every member with that prefix must be that subtype, or the
                // cast throws ClassCastException.
                if (members.get(i).getHuanxinId().startsWith("doctor_")) {
                    mDoctors.add((DoctorMemberInfo) members.get(i));
                } else {
                    mPatients.add(members.get(i));
                }
            }
            
            // Orders only by the index of the name's first letter. For example, indexes 3 and 1
            // put the second member first, and equal indexes keep their previous relative order
            // because Collections.sort is stable.
            Collections.sort(mDoctors, new Comparator<GroupMemberInfo>() {
                @Override
                public int compare(GroupMemberInfo lhs, GroupMemberInfo rhs) {
                    int lfirstLetter = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
                    int rfirstLetter = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
                    if (lfirstLetter < rfirstLetter) {
                        return -1;
                    } else if (lfirstLetter > rfirstLetter) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            
            // Patients follow the same first-letter rule, so each grid shows the eight members
            // that sort earliest.
            Collections.sort(mPatients, new Comparator<GroupMemberInfo>() {
                @Override
                public int compare(GroupMemberInfo lhs, GroupMemberInfo rhs) {
                    int lfirstLetter = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
                    int rfirstLetter = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
                    if (lfirstLetter < rfirstLetter) {
                        return -1;
                    } else if (lfirstLetter > rfirstLetter) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            
            // Must come after both sorts, since the adapters read positions from the final order.
            mDoctorsAdapter.notifyDataSetChanged();
            mPatientsAdapter.notifyDataSetChanged();
            
            // A section with no members is hidden entirely; for example, a group with only
            // patients shows no doctor header or grid.
            doctorsLayout.setVisibility((mDoctors.size() > 0) ? View.VISIBLE : View.GONE);
            patientsLayout.setVisibility((mPatients.size() > 0) ? View.VISIBLE : View.GONE);
            
            // Reads the stored silence flag by chat id. This is the setChecked call that can
            // trigger the listener registered in initOnAction.
            silenceCheckBox.setChecked(
                    ClientManager.getIntance().isSilenceGroup(mGroup.getHuanxin_id()));
		}
	}
	
    private synchronized void exitChatGroup() {
            // A visible bar means a request is already in flight, so a second confirmation does
            // nothing. Both callback paths hide the bar again, which allows a later retry.
            if (waittingProgressBar.getVisibility() != View.VISIBLE) {
                waittingProgressBar.setVisibility(View.VISIBLE);
                ClientManager.getIntance().exitChatGroup(mGroup.getGroupId(), 
                        new CommonCallback() {

                            @Override
                            public void onSuccess() {
                                Toast.makeText(getApplicationContext(), "退群成功",
                                        0).show();
                                waittingProgressBar.setVisibility(View.GONE);
                                onExitGroupSuccess();
                            }

                            @Override
                            public void onError(String state) {
                                waittingProgressBar.setVisibility(View.GONE);
                                // A null state shows the network message. "20004" is handled like
                                // success: a toast, then closing with the result. Any other code
                                // goes to StateCode.alertError and the screen stays open.
                                if (state == null) {
                                    Toast.makeText(getApplicationContext(),
                                            "网络不给力", 0).show();
                                } else if ("20004".equals(state)) {
                                    Toast.makeText(getApplicationContext(),
                                            "你不是该群的成员", Toast.LENGTH_SHORT)
                                            .show();
                                    onExitGroupSuccess();
                                } else {
                                    StateCode.alertError(state, getBaseContext());
                                }
                            }
                        });
            }
	}
    
    /**
     * Tells the caller, through RESULT_OK and the extra "exit_group" set to true, that the user
     * has left the group, then closes with the back animation.
     */
    private void onExitGroupSuccess() {
        Intent intent = new Intent();
        intent.putExtra("exit_group", true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }
    
    /**
     * Grid adapter for doctor members. getCount caps the cells at 8, so 12 doctors give 8 cells,
     * and positions 0 to 7 map straight into mDoctors.
     */
    private class DoctorsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (mDoctors.size() < 8) ? mDoctors.size() : 8;
        }

        @Override
        public Object getItem(int position) {
            return mDoctors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the member object's hashCode, so it follows whatever identity
            // GroupMemberInfo defines.
            return getItem(position).hashCode();
        }

        /**
         * Inflates a cell only when there is no recycled view, storing a DoctorViewHolder in its
         * tag; recycled cells reuse the holder from the tag instead of calling findViewById again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DoctorViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.griditem_doctor, null);
            
                viewHolder = new DoctorViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);
                viewHolder.positionTextView = (TextView) convertView.findViewById(R.id.tv_position);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DoctorViewHolder) convertView.getTag();
            }

            DoctorMemberInfo doctor = mDoctors.get(position);
            // Avatar and name are both filled by the ClientManager builder, keyed by the doctor's
            // chat id; only the position text is taken directly from the member object.
            ClientManager.getIntance().
                    with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(doctor.getHuanxinId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            viewHolder.positionTextView.setText(doctor.getPosition());
            
            return convertView;
        }
        
        private class DoctorViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView positionTextView;
        }
    }
    
    /**
     * Patient grid adapter. It mirrors DoctorsAdapter with a two-field cell and no position line.
     * Its getCount uses <=, which gives the same cap of 8 as the doctors' <: 8 patients give 8
     * cells, and 9 also give 8.
     */
    private class PatientsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (mPatients.size() <= 8) ? mPatients.size() : 8;
        }

        @Override
        public Object getItem(int position) {
            return mPatients.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PatientViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.griditem_group_member, null);
            
                viewHolder = new PatientViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PatientViewHolder) convertView.getTag();
            }
            
            // Avatar and name are loaded through the same builder, keyed by the patient's chat id
            // at this position.
            ClientManager.getIntance().
                    with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(mPatients.get(position).getHuanxinId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            
            return convertView;    
        }
        
        private class PatientViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
        }
    }
}
