/*
 * Builds the patient home screen: it inflates the layout, finds each tile and the image carousel,
 * attaches click listeners and fills the carousel from ClientManager. The carousel data lives in
 * one list, mCarousels, which CarouselsAdapter reads and setUpView refills in place. First the
 * carousels ClientManager already holds are shown, then a reload is requested and the list is
 * refilled on success. Each tile opens its own activity with a zoom transition, and a carousel tap
 * opens WebViewActivity with that item's url.
 */
package com.sydenix.ubreath.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydenix.ubreath.patient.actknowdage.WebViewActivity;
import com.sydenix.ubreath.patient.actshouye.ActActivity;
import com.sydenix.ubreath.patient.actshouye.CaptureActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorRecommendActivity;
import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.actshouye.MedicineRecordListActivity;
import com.sydenix.ubreath.patient.actshouye.QuestionnairesActivity;
import com.sydenix.ubreath.patient.actshouye.RemindListActivity;
import com.sydenix.ubreath.patient.actshouye.fengliusuActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.CarouselInfo;
import com.sydenix.ubreath.patient.desensitization.StartDesensitizationActivity;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.widget.CircleFlowIndicator;
import com.sydenix.ubreath.patient.widget.MyViewFlow;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by MainActivity, because initView casts the context to MainActivity to reach its
 * mViewPager.
 */
public class OneFragment extends Fragment {

    private View view;
    private MyViewFlow one_viewflow;
    private CircleFlowIndicator one_viewflowindic;
    private FrameLayout one_framelayout;

    /**
     * Created once and never replaced: setUpView copies new data into it, so the adapter and click
     * handlers always read the same list object.
     */
    private List<CarouselInfo> mCarousels = new ArrayList<>();
    private CarouselsAdapter mAdapter;
    private ImageView to_capture_img;

    private RelativeLayout sy_tuwen_lay;
    private RelativeLayout sy_group_recommend_lay;
    private RelativeLayout sy_health_lay;
    private RelativeLayout sy_alter_lay;
    private RelativeLayout sy_xianchuan_lay;
    private RelativeLayout sy_wenjuan_lay;
    private RelativeLayout sy_xiaochuanlow_lay;
    private RelativeLayout sy_fengliusu_lay;

    public OneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: initView must create mAdapter and find the views before initOnAction attaches
     * listeners to them, and initData calls setUpView, which uses both mAdapter and one_viewflow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.one, container, false);
        initView();
        initOnAction();
        initData();
        return view;
    }

    private void initView() {
        to_capture_img = (ImageView) this.view.findViewById(R.id.to_capture_img);
        sy_tuwen_lay = (RelativeLayout) this.view.findViewById(R.id.sy_tuwen_lay);
        sy_group_recommend_lay = (RelativeLayout) this.view.findViewById(R.id.sy_group_recommend_lay);
        sy_health_lay = (RelativeLayout) this.view.findViewById(R.id.sy_health_lay);
        sy_alter_lay = (RelativeLayout) this.view.findViewById(R.id.sy_alter_lay);
        sy_xianchuan_lay = (RelativeLayout) this.view.findViewById(R.id.sy_xianchuan_lay);
        sy_wenjuan_lay = (RelativeLayout) this.view.findViewById(R.id.sy_wenjuan_lay);
        sy_xiaochuanlow_lay = (RelativeLayout) this.view.findViewById(R.id.sy_xiaochuanlow_lay);
        sy_fengliusu_lay = (RelativeLayout) this.view.findViewById(R.id.sy_fengliusu_lay);

        one_framelayout = (FrameLayout) view.findViewById(R.id.one_framelayout);
        one_viewflow = (MyViewFlow) view.findViewById(R.id.one_viewflow);
        one_viewflowindic = (CircleFlowIndicator) view.findViewById(R.id.one_viewflowindic);
        // The indicator is linked to the flow before the adapter is set.
        one_viewflow.setFlowIndicator(one_viewflowindic);

        one_framelayout.setVisibility(View.VISIBLE);

        // 初始化Viewflow
        mAdapter = new CarouselsAdapter();
        one_viewflow.setTimeSpan(4000);
        one_viewflow.startAutoFlowTimer();
        // The second argument goes to MyViewFlow as given; getView wraps every position onto the
        // real list with modulo, so a large position still maps to a real carousel item.
        one_viewflow.setAdapter(mAdapter, 1073741823);
        // Throws ClassCastException if the host activity is not MainActivity.
        one_viewflow.setViewPager(((MainActivity)getContext()).mViewPager);

    }
    /**
     * One layListener instance serves the capture icon and all eight tiles, choosing the target by
     * view id.
     */
    private void initOnAction() {
        layListener layListener = new layListener();
        to_capture_img.setOnClickListener(layListener);

        sy_tuwen_lay.setOnClickListener(layListener);
        sy_group_recommend_lay.setOnClickListener(layListener);
        sy_health_lay.setOnClickListener(layListener);
        sy_alter_lay.setOnClickListener(layListener);
        sy_xianchuan_lay.setOnClickListener(layListener);
        sy_wenjuan_lay.setOnClickListener(layListener);
        sy_xiaochuanlow_lay.setOnClickListener(layListener);
        sy_fengliusu_lay.setOnClickListener(layListener);

        // 轮播Item选中时触发事件
        one_viewflow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                intent.putExtra("url", mCarousels.get(position).getUrl());
                startActivity(intent);
            }
        });
        one_viewflow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener only logs, except for ACTION_CANCEL.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e("TAG", "ACTION_DOWN.............");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.e("TAG", "ACTION_MOVE.............");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e("TAG", "ACTION_UP.............");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Log.e("TAG", "ACTION_CANCEL.............");
                        // Rewrites the same event object, so the flow's own touch handling, which
                        // still runs because false is returned, sees an UP instead of a cancel.
                        event.setAction(MotionEvent.ACTION_UP); //重置为UP操作
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs after this listener.
                return false;
            }
        });
    }

    private class layListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.to_capture_img:
                    // Started through the host activity's startActivityForResult with request code
                    // 1, so the result is delivered to the activity, not this fragment;
                    // FLAG_ACTIVITY_NO_HISTORY keeps the capture screen off the back stack once it
                    // is left.
                    Intent i = new Intent(getActivity(), CaptureActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    getActivity().startActivityForResult(i, 1);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                case R.id.sy_tuwen_lay:

                    Intent intent = new Intent(getActivity(), DoctorRecommendActivity.class);
                    // Only this tile passes an extra: "from" set to "tuwen".
                    intent.putExtra("from", "tuwen");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                case R.id.sy_group_recommend_lay:
                    Intent intent1 = new Intent(getContext(), StartDesensitizationActivity.class);
                    startActivity(intent1);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                case R.id.sy_health_lay:
                    Intent i2 = new Intent(getActivity(), HealthRecordActivity.class);
                    startActivity(i2);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                case R.id.sy_alter_lay:
                    Intent i3 = new Intent(getActivity(), RemindListActivity.class);
                    startActivity(i3);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                case R.id.sy_xianchuan_lay:
                    Intent i4 = new Intent(getActivity(), MedicineRecordListActivity.class);
                    startActivity(i4);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                case R.id.sy_wenjuan_lay:
                    Intent i5 = new Intent(getActivity(), QuestionnairesActivity.class);
                    startActivity(i5);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                case R.id.sy_xiaochuanlow_lay:
                    Intent i6 = new Intent(getActivity(), ActActivity.class);
                    startActivity(i6);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                case R.id.sy_fengliusu_lay:
                    Intent i7 = new Intent(getActivity(), fengliusuActivity.class);
                    startActivity(i7);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
            }
        }
    }

    /**
     * Synchronized because it is called both from initData directly and from the loadCarousels
     * callback.
     */
    private synchronized void setUpView(List<CarouselInfo> carousels) {
        // When the given list is mCarousels itself, only a redraw is needed; clearing it first
        // would empty the source before addAll.
        if (mCarousels == carousels) {
            mAdapter.notifyDataSetChanged();
        } else {
            mCarousels.clear();
            mCarousels.addAll(carousels);
            // The side buffer is the real item count, for example 5 after a load that returns five
            // carousels, while getView keeps wrapping positions with modulo.
            one_viewflow.setmSideBuffer(mCarousels.size()); // 实际图片张数
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initData() {
        // Shows whatever carousels ClientManager already holds, so the carousel can fill before
        // the network reload ends.
        setUpView(ClientManager.getIntance().getCarousels());
        ClientManager.getIntance().loadCarousels(new CommonCallback() {
            @Override
            public void onSuccess() {
                setUpView(ClientManager.getIntance().getCarousels());
            }

            @Override
            public void onError(String state) {
            }
        });
    }
    /**
     * Adapter over mCarousels; every row is an image loaded through ImageCacheUtils, and taps are
     * handled by a single shared listener.
     */
    private class CarouselsAdapter extends BaseAdapter {

        private CarouselOnClickListener mOnClickListener = new CarouselOnClickListener();

        private class CarouselOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The tag is the ViewHolder set in getView, whose position is already wrapped into
                // the range of mCarousels.
                ViewHolder holder = (ViewHolder) v.getTag();
                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                intent.putExtra("url", mCarousels.get(holder.position).getUrl());
                startActivity(intent);
            }
        }

        /**
         * Caches the row's ImageView and the wrapped index of the carousel it shows, so recycled
         * views need no new lookup and the click listener knows which item was tapped.
         */
        private final class ViewHolder {
            public ImageView img;
            public int position;
        }

        public CarouselsAdapter() {
        }

        @Override
        public int getCount() {
            // Both branches give the list size, so an empty list yields 0 and no rows are
            // requested.
            return mCarousels.size() == 0 ? 0 : mCarousels.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no view to recycle; otherwise the holder
            // comes from the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.one_viewflow, null);
                holder.img = (ImageView) convertView.findViewById(R.id.fgshouye_lunbo_imgView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Wraps the flow position onto the real list: with 3 carousels, position 7 gives 7 % 3
            // = 1, the second item; it relies on getCount returning 0 for an empty list so no row
            // is asked for.
            holder.position = position % mCarousels.size();

            CarouselInfo carouselInfo = mCarousels.get(holder.position);
            // The photo value serves as both the cache key and the path appended to
            // AirApplication.URL after a slash.
            String key = carouselInfo.getPhoto();
            String url = AirApplication.URL + "/" + key;

            // Loads the image through the application's client into the row, showing image_alt
            // until it arrives.
            ImageCacheUtils.with(getContext())
                .localize()
                .client(AirApplication.getInstance().getclient())
                .holdDefault(R.drawable.image_alt)
                .key(key)
                .url(url)
                .into(holder.img);
            // The listener is reattached to each row, recycled or new, and reads the holder's
            // current position when tapped.
            convertView.setOnClickListener(mOnClickListener);
            return convertView;
        }
    }

}
