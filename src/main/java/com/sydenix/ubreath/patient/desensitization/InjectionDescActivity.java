/*
 * Shows the injection notes for either before or after an injection, selected by the "type" extra,
 * which defaults to "before". The type decides the screen title, which description ClientManager
 * supplies, and the share title and link. onCreate sets up the views, listeners and share popup,
 * then starts an asynchronous load with a progress bar. On success setupInjectionDesc rebuilds one
 * text row per description item. A share passes the first item as content, along with a channel
 * code mapped from the popup selection.
 */
package com.sydenix.ubreath.patient.desensitization;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.List;

/**
 * 注意事项界面类
 * Class: InjectionDescActivity
 */
public class InjectionDescActivity extends BaseActivity
{
	
	// 返回图标
	private ImageView backImageView;
	// 分享图标
	private ImageView shareImageView;
	// 提问医生文本
	private TextView askDoctorTextView;
	
	// 主标题文字
	private TextView titleTextView;
	// 描述标题文字
	private TextView descTitleTextView;
	
	// 内容项布局
	private LinearLayout contentLayout;
	
	// 等待进度条
	private ProgressBar waittingProgressBar;
	
	// 分享弹出层
	private SharePopupWindowHolder sharePop;
	
	// 当前界面分享的描述项类型 after/before
	private String mType;
	
	// 当前注意事项描述对象
	private DescriptionInfo mDesc;
	// 缓存已加入到内容项布局中的项布局
	private List<View> mItemViews;
	
	/**
	 * 构造函数
	 */
	public InjectionDescActivity()
	{
		// This default is replaced by any non-null "type" extra. Every value other than "before"
		// is treated as the after-injection notes.
		mType = "before";
		mItemViews = new ArrayList<View>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_injection_desc);
		
		initView();
		initOnAction();
		// The share click listener uses the sharePop created here.
		initPop();
		initData();
	}

	/**
	 * 初始化设置界面元素
	 */
	private void initView()
	{
		backImageView = (ImageView)findViewById(R.id.iv_back);
		titleTextView = (TextView)findViewById(R.id.tv_title);
		descTitleTextView = (TextView)findViewById(R.id.tv_desc_title);
		contentLayout = (LinearLayout)findViewById(R.id.ll_content);
		askDoctorTextView = (TextView)findViewById(R.id.tv_ask_doctor);
		shareImageView = (ImageView)findViewById(R.id.iv_share);
		waittingProgressBar = (ProgressBar)findViewById(R.id.pb_waitting);
	}

	/**
	 * 初始化操作事件
	 */
	private void initOnAction()
	{
		// 返回图标点击事件
		backImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InjectionDescActivity.this.finish();
				overridePendingTransition(R.anim.backin,R.anim.backout);
			}
		});
		
		// 提问医生点击事件
		askDoctorTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getBaseContext(),DoctorRecommendActivity.class);
				startActivity(intent);
			}
		});
		
		// 分享图标点击事件
		shareImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sharePop.update(getWindow().getDecorView());
			}
		});
	}
	
	/**
	 * 获取数据
	 */
	private void initData()
	{
		// 获取打针前或打针后的数据，默认为 打针前数据
		String type = getIntent().getStringExtra("type");
		// A missing extra keeps "before". A value such as "after", or any other string, takes the
		// after-injection branch below.
		if(type != null)
		{
			mType = type;
		}
		
		if("before".equals(mType))
		{
			titleTextView.setText("打针前注意事项");
		}
		else
		{
			titleTextView.setText("打针后注意事项");
		}
		
		// 刷新注意事项
		refreshInjectionDesc();
	}
	
	/**
	 * 初始化分享浮层
	 */
	private void initPop()
	{
		sharePop = new SharePopupWindowHolder(getBaseContext());
		sharePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener()
		{
			
			@Override
			public void onSelect(String select)
			{
				String title;
				// 确定分享出去的标题
				if("before".equals(mType))
				{
					title = "脱敏针: 打针前注意事项";
				}
				else
				{
					title = "脱敏针: 打针后注意事项";
				}
				
				// The content is the first description item, or empty when the description is not
				// loaded yet or has no items.
				String content = "";
				if(mDesc != null && mDesc.getItemCount() > 0)
				{
					content = mDesc.getItem(0);
				}
				
				String photo = null;
				
				// 分享渠道: 1 短信, 2 QQ, 3 QQ空间, 4 微信好友, 5 微信朋友圈
				int shareType = 0;
				
				// A selection that matches none of these keys leaves shareType at 0, which is not
				// one of the listed channels.
				if("qq".equals(select))
				{
					shareType = 2;
				}
				else if("zone".equals(select))
				{
					shareType = 3;
				}
				else if("weixin".equals(select))
				{
					shareType = 4;
				}
				else if("moments".equals(select))
				{
					shareType = 5;
				}
				else if("message".equals(select))
				{
					shareType = 1;
				}
				
				String url;
				// 确定分享出去的链接地址
				if("before".equals(mType))
				{
					// Both links are built from AirApplication.URL plus a fixed path with share=1.
					// The path is chosen by the same mType rule as the title.
					url = AirApplication.URL+"/Home/Index/beforeinjection?share=1";
				}
				else
				{
					url = AirApplication.URL+"/Home/Index/afterinjection?share=1";
				}
				
				// No photo is passed; photo is always null here.
				ShareManager.getInstance().share(url, title, content, photo, shareType, InjectionDescActivity.this);
				
			}
			
			@Override
			public void onCancel()
			{
			}
		});
		
		
	}

	

	/**
	 * 刷新打针注意事项
	 */
	private void refreshInjectionDesc()
	{
		// The progress bar is hidden again in both the success and error callbacks.
		waittingProgressBar.setVisibility(View.VISIBLE);
		
		ClientManager.getIntance().loadInjectionDesc(new CommonCallback()
		{
			@Override
			public void onSuccess()
			{
				waittingProgressBar.setVisibility(View.GONE);
				setupInjectionDesc();
			}
			
			@Override
			public void onError(String state)
			{
				waittingProgressBar.setVisibility(View.GONE);
				StateCode.alertError(state, getBaseContext());
			}
		});
	}
	/**
	 * 设置打针提示内容
	 */
	private synchronized void setupInjectionDesc()
	{
		// 根据类型获取数据
		if("before".equals(mType))
		{
			// The description is read from ClientManager only after the load succeeds. If it is
			// null, the title and rows already shown stay unchanged.
			mDesc = ClientManager.getIntance().getBeforeInjectionDesc();
		}
		else
		{
			mDesc = ClientManager.getIntance().getAfterInjectionDesc();
		}
		
		// 将描述项数据初始化到View上
		if(mDesc != null)
		{
			descTitleTextView.setText(mDesc.getTitle());
			// 移出原先的子View
			for(int i=0; i<mItemViews.size(); i++)
			{
				contentLayout.removeView(mItemViews.get(i));
			}
			mItemViews.clear();
			
			// 重新导入子view
			LayoutInflater inflater = LayoutInflater.from(getBaseContext());
			
			for(int i=0; i<mDesc.getItemCount(); i++)
			{
				// Each item gets its own inflated row, added to the layout in item order.
				View view = inflater.inflate(R.layout.listitem_desc, null);
				TextView itemTextView = (TextView)view.findViewById(R.id.tv_content);
				itemTextView.setText(mDesc.getItem(i));
				mItemViews.add(view);
				contentLayout.addView(view);
			}
		}
	}
}
