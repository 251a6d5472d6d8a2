/*
 * Filters one group's members by name as the user types and lists the matches. initData looks for
 * the group among the user's own groups and then among the recommended groups, copies its members
 * into mMembers, and shows all of them. Each edit of the search box calls refreshSearchResult with
 * the trimmed text, which rebuilds mSearchResult from mMembers for SearchResultAdapter to display.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo.GroupMemberInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchMembersActivity extends BaseActivity {

    private EditText searchEditText;
    private TextView cancelButton;
    private ListView resultListView;

    private GroupInfo mGroup;
    private List<GroupMemberInfo> mMembers = new ArrayList<GroupMemberInfo>();
    private List<GroupMemberInfo> mSearchResult = new ArrayList<GroupMemberInfo>();
    private SearchResultAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search_members);
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        searchEditText = (EditText) findViewById(R.id.et_search);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        resultListView = (ListView) findViewById(R.id.lv_search_result);

        mAdapter = new SearchResultAdapter();
        resultListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because the text is trimmed, input made only of spaces counts as empty and shows
                // every member.
                refreshSearchResult(s.toString().trim());
            }
        });
    }

    private void initData() {
        String groupId = getIntent().getStringExtra("group_id");
        mGroup = ClientManager.getIntance().getMyGroupById(groupId);
        if (mGroup == null) {
            // One of the two lookups must find the group, since refreshGroupMembers reads mGroup's
            // members directly.
            mGroup = ClientManager.getIntance().getRecommendGroupById(groupId);
        }

        refreshGroupMembers();
        refreshSearchResult("");
    }

    /**
     * Copies the group's members once, at startup; later searches filter this copy and never read
     * the group again.
     */
    private synchronized void refreshGroupMembers() {
        mMembers.clear();
        mMembers.addAll(mGroup.getGroupMembers());
    }

    /**
     * Matching is a case-insensitive substring test on the member's name: "An" becomes "an" and
     * matches both "Anna" and "Joan". An empty condition skips the loop and lists every member in
     * its original order.
     */
    private synchronized void refreshSearchResult(String searchCondition) {
        // The result list is cleared first so that each call shows matches for the current text
        // only.
        mSearchResult.clear();
        if (searchCondition.length() == 0) {
            mSearchResult.addAll(mMembers);
            mAdapter.notifyDataSetChanged();
        } else {
            searchCondition = searchCondition.toLowerCase();
            for (int i = 0; i < mMembers.size(); i++) {
                if (mMembers.get(i).getName().toLowerCase().contains(searchCondition)) {
                    mSearchResult.add(mMembers.get(i));
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private class SearchResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSearchResult.size();
        }

        @Override
        public Object getItem(int position) {
            return mSearchResult.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is the member object's hashCode.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.listitem_group_member, null);
                viewHolder = new ViewHolder();

                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupMemberInfo member = mSearchResult.get(position);
            ClientManager.getIntance();
            // Name and avatar come from the ClientManager builder, keyed by the member's huanxin
            // id, rather than from GroupMemberInfo fields.
            ClientManager.with(getBaseContext()).avatar(viewHolder.avatarImageView).client(HttpClientManager.getInstance().getClient()).key(member.getHuanxinId()).into(viewHolder.nameTextView);

            return convertView;
        }

        private class ViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
        }
    }

}
