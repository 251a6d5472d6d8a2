/*
 * Builds a profile tab that shows the user's name and avatar and opens other screens when its rows
 * and icons are tapped. onCreateView inflates the layout, binds the widgets and wires the click
 * listeners once, while onResume calls initData every time the tab comes back into view. initData
 * renders cached user details at once, then asks ClientManager to reload them. On success it
 * renders again and fetches the health record, whose name replaces the account name. All rendering
 * goes through setUpView, which stores the shown details in mUserDetails so the later
 * health-record callback can update them.
 */
package com.sydenix.ubreath.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.actme.MyCollectionActivity;
import com.sydenix.ubreath.patient.actme.MyPersoninfoActivity;
import com.sydenix.ubreath.patient.actme.SettingActivity;
import com.sydenix.ubreath.patient.actme.myMessageActivity;
import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.core.data.UserDetailsInfo;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;

public class FourFragment extends Fragment {

    private View view;
    private ImageView four_collect_img,four_message_img;
    private RelativeLayout four_shezhi_lay,four_personinfo_lay,four_dingdan_lay,four_jiankangdangan_lay,four_kefu_lay;
    private ImageView four_touxiang_img;
    private TextView four_name_text;
    /**
     * Details last rendered by setUpView; loadHealthRecord's callback edits this object's name and
     * renders it again.
     */
    private UserDetailsInfo mUserDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, since the fragment manager attaches the
        // returned view itself.
        view = inflater.inflate(R.layout.four,container,false);
        // initView must run before initOnAction, which sets listeners on the fields initView
        // fills.
        initView();
        initOnAction();
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreateView, so edits made in the launched
        // profile or health-record screens show when the user returns.
        initData();
    }

    private void initView(){
        four_collect_img = (ImageView) view.findViewById(R.id.four_collect_img);
        four_message_img = (ImageView) view.findViewById(R.id.four_message_img);
        four_shezhi_lay = (RelativeLayout) view.findViewById(R.id.four_shezhi_lay);
        four_personinfo_lay = (RelativeLayout) view.findViewById(R.id.four_personinfo_lay);
        four_touxiang_img = (ImageView) view.findViewById(R.id.four_touxiang_img);
        four_name_text = (TextView) view.findViewById(R.id.four_name_text);

        four_dingdan_lay = (RelativeLayout) view.findViewById(R.id.four_dingdan_lay);
        four_jiankangdangan_lay = (RelativeLayout) view.findViewById(R.id.four_jiankangdangan_lay);
        four_kefu_lay = (RelativeLayout) view.findViewById(R.id.four_kefu_lay);
    }

    private void initOnAction(){
        four_collect_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),MyCollectionActivity.class);
                startActivity(i);
                // Applies the zoom animations to the activity switch just started, so it has to
                // come right after startActivity.
                getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
        four_message_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),myMessageActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
        four_shezhi_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),SettingActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
        four_personinfo_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),MyPersoninfoActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
        four_dingdan_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        four_jiankangdangan_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HealthRecordActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
        four_kefu_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EaseConsuleActivity.class);
                // Opens the consultation screen with a fixed peer id and a boolean extra set to
                // true.
                intent.putExtra("userId", "server_1");
                intent.putExtra("is_server",true);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
    }

    private void initData() {
        // Renders whatever details ClientManager already holds before the network reload, so the
        // tab has content while waiting.
        UserDetailsInfo userDetails = ClientManager.getIntance().getUserDetails();
        userDetails = convertUserDetails(userDetails);
        setUpView(userDetails);
        ClientManager.getIntance().loadUserDetails(new CommonCallback() {
            @Override
            public void onSuccess() {
                UserDetailsInfo userDetails = ClientManager.getIntance().getUserDetails();
                userDetails = convertUserDetails(userDetails);
                setUpView(userDetails);
                // The health record is fetched only after the details reload succeeds, so its name
                // is applied on top of the fresh details.
                loadHealthRecord();
            }
            @Override
            public void onError(String state) {
                // A toast is shown only when the error carries no state; errors with a state
                // string show nothing.
                if(state == null){
                    Toast.makeText(getContext(),"网络不给力",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 健康档案姓名优先
    private UserDetailsInfo convertUserDetails(UserDetailsInfo userDetails) {
        // Sets the cached health record's name on the given object itself and returns that same
        // object. A null input returns null, and with no cached record the name stays as it was.
        // For example, an account name A with a record name B comes back as B.
        if(userDetails != null) {
            HealthRecordInfo recordInfo = ClientManager.getIntance().getHealthRecord();
            if(recordInfo != null) {
                userDetails.setName(recordInfo.getName());
            }
        }
        return userDetails;
    }

    private void loadHealthRecord() {
        ClientManager.getIntance().getHealthRecord(new HealthRecordInfoManager.HealthRecordCallback() {
            @Override
            public void callback(HealthRecordInfo info) {
                // Writes the fetched record's name onto the details rendered last and shows them
                // again.
                mUserDetails.setName(info.getName());
                setUpView(mUserDetails);
            }

            @Override
            public void onFailed(String state) {

            }
        });
    }

    private synchronized void setUpView(UserDetailsInfo userDetails) {
        // Stored before the widgets are updated, so the health-record callback always edits the
        // details currently shown.
        mUserDetails = userDetails;
        four_name_text.setText(userDetails.getName());
        String key = mUserDetails.getPhoto();
        // With no photo key, the avatar ImageView keeps whatever it showed before.
        if(key != null) {
            // The key is joined to the server base URL with a slash and also serves as the cache
            // key. The image is sized 200x200 and shows the default user drawable until it loads.
            String url = AirApplication.URL + "/" + key;
            ImageCacheUtils.with(getContext()).localize().size(200, 200).
                    client(AirApplication.getInstance().getclient())
                    .holdDefault(R.drawable.default_user_man)
                    .key(key)
                    .url(url)
                    .into(four_touxiang_img);
        }
    }

}
