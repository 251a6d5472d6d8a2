package com.sydenix.ubreath.patient;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydenix.ubreath.patient.actconsule.SystemMessageActivity;
import com.sydenix.ubreath.patient.actknowdage.ThreeFragment_1;
import com.sydenix.ubreath.patient.actknowdage.ThreeFragment_4;
import com.sydenix.ubreath.patient.actknowdage.WebViewActivity;
import com.sydenix.ubreath.patient.actme.MyCollectionActivity;
import com.sydenix.ubreath.patient.actme.MyMoreActivity;
import com.sydenix.ubreath.patient.actme.MyPersoninfoActivity;
import com.sydenix.ubreath.patient.actme.myMessageActivity;
import com.sydenix.ubreath.patient.actme.myMessageDetailActivity;
import com.sydenix.ubreath.patient.actme.myOrderActivity;
import com.sydenix.ubreath.patient.actme.myOrderAllFragment;
import com.sydenix.ubreath.patient.actme.myOrderDetailActivity;
import com.sydenix.ubreath.patient.actme.myOrderNopayFragment;
import com.sydenix.ubreath.patient.actshouye.DoctorDetailPhoneActivity;
import com.sydenix.ubreath.patient.actshouye.orderEditActivity;
import com.sydenix.ubreath.patient.actshouye.payActivity;
import com.sydenix.ubreath.patient.actshouye.payMessageActivity;
import com.sydenix.ubreath.patient.album.ImgFileListActivity;
import com.sydenix.ubreath.patient.widget.PickerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 77-79: screens no current screen opens, started by their intents as Android would. */
public class OrphanScreensTest extends AppTestBase {

    private <T extends android.app.Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return launch(type, intent);
    }

    private static ListView orders(myOrderActivity screen, Class<? extends Fragment> page) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return ((PullToRefreshListView) f.getView().findViewById(R.id.fg_myoeder_listview)).getRefreshableView();
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private static View row(ListView list, int index) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    private static void tapRow(ListView list, int index) {
        int position = list.getHeaderViewsCount() + index;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** A finger scrolls the list to its end, drags further up and lets go. */
    private static void pullUp(PullToRefreshListView wrapper) {
        ListView list = wrapper.getRefreshableView();
        KnowledgeMeTest.touchMode(list);
        while (list.canScrollList(1)) {
            list.scrollListBy(200);
            idleFor(20);
        }
        long t = SystemClock.uptimeMillis();
        float from = wrapper.getHeight() - 10;
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        for (int i = 1; i <= 6; i++) {
            wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, from - i * 60, 0));
            idleFor(20);
        }
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, from - 360, 0));
        idleFor(1000);
    }

    @Test
    public void job77_phoneConsultation_bookAndPayScreens() {
        loginToMain();
        DoctorDetailPhoneActivity doctor = open(DoctorDetailPhoneActivity.class, "doc_id", "1");
        waitFor("doctor", () -> text(doctor, R.id.doctor_detail_phonezixun_name).equals("李医生"));
        assertEquals("主任医师", text(doctor, R.id.doctor_detail_phonezixun_touxian_text));
        assertEquals("呼吸内科", text(doctor, R.id.doctor_detail_phone_zixun_keshi_text));
        assertEquals("￥30（最多通话15分钟）", text(doctor, R.id.doctor_detail_shanchang_phonezixun_fee));
        assertEquals(View.GONE, doctor.findViewById(R.id.doctor_detail_phonezxun_progress).getVisibility());

        click(doctor, R.id.doctor_detail_phone_seletetime_lay);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        assertEquals(0.7f, doctor.getWindow().getAttributes().alpha, 0.001f);
        PickerView minutes = pop.getContentView().findViewById(R.id.pop_seletetime_time);
        minutes.setSelected("30");
        long t = SystemClock.uptimeMillis();
        minutes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        minutes.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 50, 0));
        assertEquals("选择了 30 分", ShadowToast.getTextOfLatestToast());
        pop.getContentView().findViewById(R.id.pop_seletetime_sure).performClick();
        assertFalse(pop.isShowing());
        assertEquals(1f, doctor.getWindow().getAttributes().alpha, 0.001f);

        click(doctor, R.id.doctor_detail_button);
        orderEditActivity order = follow(orderEditActivity.class);
        click(order, R.id.order_edit_button);
        payActivity pay = follow(payActivity.class);
        click(pay, R.id.pay_back);
        assertTrue(pay.isFinishing());
        assertFalse(order.isFinishing());
    }

    @Test
    public void job78_myOrders_pagesDetailsAndDelete() {
        loginToMain();
        myOrderActivity screen = open(myOrderActivity.class);
        ListView all = orders(screen, myOrderAllFragment.class);
        waitFor("orders", () -> all.getAdapter().getCount() - all.getHeaderViewsCount() - all.getFooterViewsCount() == 10);
        assertEquals("待付款", ((android.widget.TextView) row(all, 0).findViewById(R.id.adapter_fg_myorder_state)).getText().toString());
        assertEquals("赵医生", ((android.widget.TextView) row(all, 0).findViewById(R.id.adapter_fg_myorder_name_text)).getText().toString());
        assertEquals("合计：￥50", ((android.widget.TextView) row(all, 0).findViewById(R.id.adapter_fg_myorder_price_text)).getText().toString());
        assertEquals("已完成", ((android.widget.TextView) row(all, 1).findViewById(R.id.adapter_fg_myorder_state)).getText().toString());

        pullUp((PullToRefreshListView) all.getParent().getParent());
        waitFor("page 2", () -> all.getAdapter().getCount() - all.getHeaderViewsCount() - all.getFooterViewsCount() == 12);

        click(screen, R.id.my_order_tv_tab_2);
        ListView unpaid = orders(screen, myOrderNopayFragment.class);
        waitFor("unpaid", () -> unpaid.getAdapter().getCount() - unpaid.getHeaderViewsCount() - unpaid.getFooterViewsCount() == 2);

        tapRow(all, 0);
        myOrderDetailActivity detail = follow(myOrderDetailActivity.class);
        assertEquals("订单编号：2", text(detail, R.id.my_order_detail_ordernumber_text));
        assertEquals("待付款", text(detail, R.id.my_order_detail_state_text));
        click(detail, R.id.myorder_detail_copy_text);
        assertEquals("复制订单编号成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2", clipboard.getText().toString());

        row(all, 1).findViewById(R.id.adapter_fg_myorder_delete_text).performClick();
        waitFor("deleted", () -> all.getAdapter().getCount() - all.getHeaderViewsCount() - all.getFooterViewsCount() == 11);
        assertTrue(server.dump("orders").matches("(?s).*\"id\":1,[^}]*\"deleted\":1.*"));
    }

    @Test
    public void job79_olderMessageList_andDetail() throws Exception {
        KnowledgeMeTest.seedMore(server, "notices",
                "{\"id\": 50, \"user_id\": 1, \"time\": \"now-2d\", \"content\": \"已隐藏的通知\", \"type\": 1, \"state\": 2}");
        loginToMain();
        myMessageActivity messages = open(myMessageActivity.class);
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.my_message_listview)).getRefreshableView();
        waitFor("notices", () -> KnowledgeMeTest.rows(list, R.id.adapter_my_message_content).size() == 3);
        assertEquals(Arrays.asList("世界哮喘日义诊活动即将开始。", "您的电话咨询订单已完成。", "欢迎使用优呼吸，祝您早日康复。"),
                KnowledgeMeTest.rows(list, R.id.adapter_my_message_content));
        assertEquals(Arrays.asList("今日新闻", "交易消息", "系统消息"), KnowledgeMeTest.rows(list, R.id.adapter_my_message_type));

        tapRow(list, 1);
        myMessageDetailActivity detail = follow(myMessageDetailActivity.class);
        assertEquals("交易消息", text(detail, R.id.mymessage_detail_title));
        assertEquals("您的电话咨询订单已完成。", text(detail, R.id.my_message_detail_content));
        click(detail, R.id.my_message_detail_back);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void screensOpenWithTheirCallersExtras_andOlderPagesInflate() {
        MainActivity main = loginToMain();
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> intents = Arrays.asList(
                new Intent(app, WebViewActivity.class).putExtra("article_id", "1").putExtra("is_banner", true),
                new Intent(app, WebViewActivity.class).putExtra("url", server.url() + "/Home/Index/asthmaplan?share=1"),
                new Intent(app, MyCollectionActivity.class), new Intent(app, MyPersoninfoActivity.class),
                new Intent(app, MyMoreActivity.class), new Intent(app, SystemMessageActivity.class),
                new Intent(app, ImgFileListActivity.class).putExtra("leftnum", 8),
                new Intent(app, DoctorDetailPhoneActivity.class).putExtra("doc_id", "2"),
                new Intent(app, orderEditActivity.class), new Intent(app, payActivity.class),
                new Intent(app, payMessageActivity.class), new Intent(app, myOrderActivity.class),
                new Intent(app, myOrderDetailActivity.class).putExtra("id", "6").putExtra("create_time", "1500000000")
                        .putExtra("state", "0").putExtra("pay_time", "").putExtra("price", "30").putExtra("doc_name", "钱医生"),
                new Intent(app, myMessageActivity.class),
                new Intent(app, myMessageDetailActivity.class).putExtra("id", "1").putExtra("time", "17/07/14")
                        .putExtra("state", "1").putExtra("content", "通知").putExtra("type", "1"));
        for (Intent intent : intents) {
            android.app.Activity screen = launch(activityClass(intent), intent);
            idleFor(1000);
            assertFalse(intent.getComponent().getShortClassName(), screen.isFinishing());
        }
        Fragment[] pages = {new FourFragment(), new ThreeFragment_1(), new ThreeFragment_4()};
        for (Fragment page : pages) {
            main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
            main.getSupportFragmentManager().executePendingTransactions();
            idleFor(1000);
            assertTrue(page.getClass().getSimpleName(), page.isAdded() && page.getView() != null);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<android.app.Activity> activityClass(Intent intent) {
        try {
            return (Class<android.app.Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
