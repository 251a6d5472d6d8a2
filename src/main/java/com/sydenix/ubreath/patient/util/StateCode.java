/*
 * Turns server state codes into Chinese messages for the user and reacts to errors. State "10001"
 * starts an automatic login attempt and falls back to the login screen; any other state shows a
 * toast with its message. A null state, which codemean reports as a network problem, is toasted at
 * most once per 30 seconds.
 */
package com.sydenix.ubreath.patient.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;

public class StateCode {

    /**
     * Time in milliseconds of the last toast for a null state; starting at 0 lets the first one
     * through.
     */
    private static long lastNullStateTime = 0l;
    /**
     * 获取对应字符代码的意义
     */
    public static String codemean(String state) {
        String result;
        if(state == null){
            result = "网络不给力";
        }else {
            int codeInt = 0;
            try {
                // Non-numeric text leaves codeInt at 0, which the int overload maps to the
                // unknown-error message. Example: "abc" follows this path.
                codeInt = Integer.valueOf(state);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            result = codemean(codeInt);
        }

        return result;
    }

    /**
     * Matches exact values only: 9999, 10000 to 10018, 20000 to 20007 and 30000. Anything else,
     * including 0 and negative numbers, gets the unknown-error text.
     */
    public static String codemean(int codeInt) {

        String codemean;

        if(codeInt == 9999){
            codemean = "关联到金钱的严重错误,请马上联系客服查询原因";
        } else if (codeInt == 10000) {

            codemean = "系统错误";
        } else if (codeInt == 10001) {

            codemean = "未登录";
        } else if (codeInt == 10002) {

            codemean = "已经存在手机号";
        } else if (codeInt == 10003) {

            codemean = "验证码申请速度太快";
        } else if (codeInt == 10004) {

            codemean = "验证码验证失败";
        } else if (codeInt == 10005) {

            codemean = "今日验证次数过多";
        } else if (codeInt == 10006) {

            codemean = "不存在手机号";
        } else if (codeInt == 10007) {

            codemean = "密码错误";
        } else if (codeInt == 10008) {

            codemean = "无权限";
        } else if (codeInt == 10009) {

            codemean = "无参数";
        } else if (codeInt == 10010) {

            codemean = "图片上传失败";
        } else if (codeInt == 10011) {

            codemean = "不是你的系统通知";
        } else if (codeInt == 10012) {

            codemean = "参数错误";
        } else if (codeInt == 10013) {

            codemean = "其他错误";
        } else if (codeInt == 10014) {

            codemean = "手机号不合法";
        } else if (codeInt == 10015) {

            codemean = "不存在的文章";
        } else if (codeInt == 10016) {

            codemean = "文章已经收藏了";
        } else if (codeInt == 10017) {

            codemean = "密码不符合格式";
        } else if (codeInt == 10018) {

            codemean = "不存在用户";

        } else if (codeInt == 20000) {

            codemean = "未填写健康档案";
        } else if (codeInt == 20001) {

            codemean = "已经加为好友";
        } else if (codeInt == 20002) {

            codemean = "不能将未加为好友的患者加入群组\n";
        } else if (codeInt == 20003) {

            codemean = "您已经加入该群组";
        } else if (codeInt == 20004) {

            codemean = "您已经删除该群组";
        } else if (codeInt == 20005) {

            codemean = "健康档案已经存在";
        } else if (codeInt == 20006) {

            codemean = "不是你的档案";
        } else if (codeInt == 20007) {

            codemean = "不是你的提醒";

        } else if (codeInt == 30000) {

            codemean = "未认证";

        }else {
            codemean = "未知错误";
        }
        return codemean;

    }

    public static void alertError(String state,Context context){
        if(context != null){

            if("10001".equals(state)){
                // When tryAutoLogin returns false, the login screen opens at once with the
                // caller's context. When it returns true, the callback decides later.
                boolean s = ClientManager.getIntance().tryAutoLogin(new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        //DO NOTHING
                    }

                    @Override
                    public void onError(String state) {
                        // Only state "10007" from the login attempt leads back to the login
                        // screen; other errors are ignored. The application context is used, so
                        // the caller's context plays no part.
                        if ("10007".equals(state)) {
                            Context c = AirApplication.getInstance().getApplicationContext();
                            Toast.makeText(c, "密码被修改,请重新登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(c, LoginActivity.class);
                            // CLEAR_TASK together with NEW_TASK clears the existing task and makes
                            // the login screen its root. NEW_TASK is also what lets a non-activity
                            // context start an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            c.startActivity(intent);
                        }
                    }
                });
                if(!s){
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }else {
                if(state == null){
                    // Example: null states at 0 s, 20 s and 31 s show toasts at 0 s and 31 s only.
                    // The timestamp moves only when a toast is shown.
                    if(System.currentTimeMillis() - lastNullStateTime <= 30l * 1000l){
                        return;
                    }
                    lastNullStateTime = System.currentTimeMillis();
                }
                Toast.makeText(context,codemean(state),Toast.LENGTH_SHORT).show();
            }


        }
    }
}
