/*
 * Launches screens that no screen of the app starts, building their intents with the extras their
 * callers would use. The tests walk the phone-consult booking path, the order list with paging,
 * details, payment and deletion, and the older message list. They also check that each older
 * screen and fragment inflates and stays open. The row readers come from KnowledgeMeTest. row and
 * tap shift indexes past the header rows, so index 0 is always the first data row.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.*;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydenix.ubreath.patient.actconsule.SystemMessageActivity;
import com.sydenix.ubreath.patient.actknowdage.*;
import com.sydenix.ubreath.patient.actme.*;
import com.sydenix.ubreath.patient.actshouye.*;
import com.sydenix.ubreath.patient.album.ImgFileListActivity;
import com.sydenix.ubreath.patient.widget.PickerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.sydenix.ubreath.patient.KnowledgeMeTest.rows;
import static com.sydenix.ubreath.patient.KnowledgeMeTest.txt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 77-79: screens no current screen opens, started by their intents as Android would. */
public class OrphanScreensTest extends AppTestBase {

    private static Intent intent(Class<?> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras come as name and value pairs; an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static PullToRefreshListView orders(myOrderActivity screen, Class<? extends Fragment> page) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                // The page fragment holds a PullToRefreshListView; callers take its inner ListView
                // or drag the wrapper itself.
                return (PullToRefreshListView) f.getView().findViewById(R.id.fg_myoeder_listview);
            }
        }
        throw new AssertionError(page.getSimpleName());
    }

    private static View row(ListView list, int index) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    private static void tap(ListView list, int index) {
        int position = list.getHeaderViewsCount() + index;
        // The header-adjusted position is passed as both position and id, as a real click would
        // pass them.
        list.performItemClick(row(list, index), position, position);
    }

    @Test
    public void job77_phoneConsultation_bookAndPayScreens() {
        loginToMain();
        // Doctor 1's phone fee reads as 30 for at most 15 minutes.
        DoctorDetailPhoneActivity doctor = launch(DoctorDetailPhoneActivity.class, intent(DoctorDetailPhoneActivity.class, "doc_id", "1"));
        waitFor("doctor", () -> text(doctor, R.id.doctor_detail_phonezixun_name).equals("李医生"));
        assertEquals("主任医师", text(doctor, R.id.doctor_detail_phonezixun_touxian_text));
        assertEquals("呼吸内科", text(doctor, R.id.doctor_detail_phone_zixun_keshi_text));
        assertEquals("￥30（最多通话15分钟）", text(doctor, R.id.doctor_detail_shanchang_phonezixun_fee));

        click(doctor, R.id.doctor_detail_phone_seletetime_lay);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        PickerView minutes = pop.getContentView().findViewById(R.id.pop_seletetime_time);
        // The wheel is set to 30 before the tap, so the tap reports that value.
        minutes.setSelected("30");
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 500 ms apart count as a tap on the wheel, which shows the
        // chosen value in a toast.
        minutes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        minutes.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 50, 0));
        assertEquals("选择了 30 分", ShadowToast.getTextOfLatestToast());
        pop.getContentView().findViewById(R.id.pop_seletetime_sure).performClick();
        assertFalse(pop.isShowing());

        click(doctor, R.id.doctor_detail_button);
        orderEditActivity order = follow(orderEditActivity.class);
        click(order, R.id.order_edit_button);
        payActivity pay = follow(payActivity.class);
        click(pay, R.id.pay_back);
        assertTrue(pay.isFinishing());
        // Backing out of payment closes only that screen, so the order screen stays under it.
        assertFalse(order.isFinishing());
    }

    @Test
    public void job78_myOrders_pagesDetailsAndDelete() {
        loginToMain();
        myOrderActivity screen = launch(myOrderActivity.class);
        // The wrapper is kept because paging needs a drag on it rather than on its inner list.
        PullToRefreshListView wrapper = orders(screen, myOrderAllFragment.class);
        ListView all = wrapper.getRefreshableView();
        waitFor("orders", () -> rows(all, R.id.adapter_fg_myorder_name_text).size() == 10);
        assertEquals("赵医生", txt(row(all, 0), R.id.adapter_fg_myorder_name_text));
        // The newest order, row 0, is unpaid and shows a pay button, while the completed row 1
        // hides it.
        assertEquals("待付款", txt(row(all, 0), R.id.adapter_fg_myorder_state));
        assertEquals("合计：￥50", txt(row(all, 0), R.id.adapter_fg_myorder_price_text));
        assertEquals("已完成", txt(row(all, 1), R.id.adapter_fg_myorder_state));
        assertEquals(View.VISIBLE, row(all, 0).findViewById(R.id.adapter_fg_myorder_pay_text).getVisibility());
        assertEquals(View.GONE, row(all, 1).findViewById(R.id.adapter_fg_myorder_pay_text).getVisibility());
        drag(wrapper, all, false);
        waitFor("page 2", () -> rows(all, R.id.adapter_fg_myorder_name_text).size() == 12);

        click(screen, R.id.my_order_tv_tab_2);
        ListView unpaid = orders(screen, myOrderNopayFragment.class).getRefreshableView();
        // The unpaid tab loads its own page fragment with 2 orders.
        waitFor("unpaid", () -> rows(unpaid, R.id.adapter_fg_myorder_time).size() == 2);

        tap(all, 0);
        myOrderDetailActivity detail = follow(myOrderDetailActivity.class);
        assertEquals("订单编号：2", text(detail, R.id.my_order_detail_ordernumber_text));
        assertEquals("待付款", text(detail, R.id.my_order_detail_state_text));
        click(detail, R.id.myorder_detail_copy_text);
        assertEquals("复制订单编号成功", ShadowToast.getTextOfLatestToast());
        // Copying puts only the bare order number on the clipboard, without its label.
        assertEquals("2", ((ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        row(all, 0).findViewById(R.id.adapter_fg_myorder_pay_text).performClick();
        assertEquals(payActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Deleting row 1 (order id 1) drops the list from 12 to 11.
        row(all, 1).findViewById(R.id.adapter_fg_myorder_delete_text).performClick();
        waitFor("deleted", () -> rows(all, R.id.adapter_fg_myorder_name_text).size() == 11);
        // The order is kept and flagged as deleted: the pattern needs "id":1 followed by a comma,
        // so ids 10 to 19 do not match, and then "deleted":1 before the object's closing brace.
        assertTrue(server.dump("orders").matches("(?s).*\"id\":1,[^}]*\"deleted\":1.*"));
    }

    @Test
    public void job79_olderMessageList_andDetail() throws Exception {
        // Notice 50 has state 2 and must not be listed, so only the seed's three notices show.
        KnowledgeMeTest.seedMore(server, "notices",
                "{\"id\": 50, \"user_id\": 1, \"time\": \"now-2d\", \"content\": \"已隐藏的通知\", \"type\": 1, \"state\": 2}");
        loginToMain();
        myMessageActivity messages = launch(myMessageActivity.class);
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.my_message_listview)).getRefreshableView();
        waitFor("notices", () -> rows(list, R.id.adapter_my_message_content).size() == 3);
        assertEquals(Arrays.asList("世界哮喘日义诊活动即将开始。", "您的电话咨询订单已完成。", "欢迎使用优呼吸，祝您早日康复。"),
                rows(list, R.id.adapter_my_message_content));
        // Each type number is shown as its own label.
        assertEquals(Arrays.asList("今日新闻", "交易消息", "系统消息"), rows(list, R.id.adapter_my_message_type));

        tap(list, 1);
        myMessageDetailActivity detail = follow(myMessageDetailActivity.class);
        assertEquals("交易消息", text(detail, R.id.mymessage_detail_title));
        assertEquals("您的电话咨询订单已完成。", text(detail, R.id.my_message_detail_content));
        click(detail, R.id.my_message_detail_back);
        assertTrue(detail.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void screensOpenWithTheirCallersExtras_andOlderPagesInflate() throws Exception {
        MainActivity main = loginToMain();
        Intent[] intents = {
                intent(WebViewActivity.class, "article_id", "1").putExtra("is_banner", true),
                intent(MyCollectionActivity.class), intent(MyPersoninfoActivity.class), intent(MyMoreActivity.class),
                intent(SystemMessageActivity.class), intent(ImgFileListActivity.class).putExtra("leftnum", 8),
                intent(DoctorDetailPhoneActivity.class, "doc_id", "2"), intent(orderEditActivity.class),
                intent(payActivity.class), intent(payMessageActivity.class), intent(myOrderActivity.class),
                intent(myOrderDetailActivity.class, "id", "6", "create_time", "1500000000", "state", "0", "pay_time", "", "price", "30"),
                intent(myMessageActivity.class),
                intent(myMessageDetailActivity.class, "id", "1", "time", "17/07/14", "state", "1", "content", "通知", "type", "1")};
        // Each screen is launched from the class named in its intent, given a second to load, and
        // must not close itself.
        for (Intent intent : intents) {
            Activity screen = launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            idleFor(1000);
            assertFalse(intent.getComponent().getClassName(), screen.isFinishing());
        }
        for (Fragment page : new Fragment[]{new FourFragment(), new ThreeFragment_1(), new ThreeFragment_4()}) {
            // executePendingTransactions commits at once, so getView can be checked straight after
            // the idle.
            main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
            main.getSupportFragmentManager().executePendingTransactions();
            idleFor(1000);
            assertTrue(page.getClass().getSimpleName(), page.getView() != null);
        }
    }

    @Test
    public void job79_olderLayoutScreens_andMedicinePicker() {
        for (Class<? extends Activity> screen : Arrays.asList(addNewPatientActivity.class, payStateActivity.class,
                wenjuandiaochaEndActivity.class, payMessageActivity.class)) {
            assertFalse(screen.getSimpleName(), launch(screen).isFinishing());
        }
        yongyaojikuAddmedListActivity units = launch(yongyaojikuAddmedListActivity.class,
                intent(yongyaojikuAddmedListActivity.class, "from", "danwei"));
        ListView list = units.findViewById(R.id.xiaochuanyongyaojilu_addmed_list_list);
        String first = txt(row(list, 0), R.id.adapter_xiaochuanyongyaojilu_addmed_med);
        tap(list, 0);
        assertTrue(units.isFinishing());
        assertEquals(first, shadowOf(units).getResultIntent().getStringExtra("danwei"));
        yongyaojikuAddmedListActivity medicine = launch(yongyaojikuAddmedListActivity.class,
                intent(yongyaojikuAddmedListActivity.class, "from", "med"));
        ((EditText) medicine.findViewById(R.id.xiaochuanyongyaojilu_addmed_list_edit)).setText("沙丁胺醇");
        // In "med" mode the cancel button returns the typed name under "med".
        click(medicine, R.id.xiaochuanyongyaojilu_addmed_list_cancel);
        assertEquals("沙丁胺醇", shadowOf(medicine).getResultIntent().getStringExtra("med"));
    }
}
