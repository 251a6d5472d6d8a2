/*
 * Static helpers that turn a chat message into a short preview text and a message time into a
 * relative label. The label is a time of day for today, the word for yesterday, a weekday within a
 * week, or otherwise a full date.
 */
package com.sydenix.ubreath.patient.hxim;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 把一条普通的消息进行抽象
 */
public class SimpleMessageUtils {

    public static String format(EMMessage msg) {
        // This default stays in place for types not listed below, such as location.
        String result = "新消息";
        switch (msg.getType()) {
            case TXT:
                TextMessageBody body = (TextMessageBody) msg.getBody();
                result = body.getMessage();
                break;
            case IMAGE:
                result = "[图片]";
                break;
            case VOICE:
                result = "[语音]";
                break;
            case VIDEO:
                result = "[视频]";
                break;
            case FILE:
                result = "[文件]";
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Compares the time against local midnight of the current day. Example: at midnight M, a
     * message at M minus 3 days is 259,200,000 ms earlier. That is not under one day but is under
     * seven, so it shows as a short weekday name.
     */
    public static String formatTime(long time) {
        Calendar curCal = Calendar.getInstance();
        Calendar msgCal = Calendar.getInstance();

        curCal.set(Calendar.HOUR_OF_DAY, 0);
        curCal.set(Calendar.MINUTE, 0);
        curCal.set(Calendar.SECOND, 0);
        curCal.set(Calendar.MILLISECOND, 0);

        long curTime = curCal.getTimeInMillis();
        msgCal.setTimeInMillis(time);

        String text = "";
        // Anything after today's midnight, including times in the future, shows as an AM/PM marker
        // plus 12-hour time in the default locale.
        if (time > curTime) {
            text = new SimpleDateFormat("a hh:mm").format(time);
        } else {
            // A time exactly at midnight has a difference of 0, so it lands here and shows the
            // word for yesterday.
            if (curTime - time < 1000 * 60 * 60 * 24) {
                text = "昨天";
            } else if (curTime - time < 1000l * 60 * 60 * 24 * 7) {
                text = new SimpleDateFormat("EEE").format(time);
            } else {
                text = new SimpleDateFormat("yyyy-MM-dd").format(time);
            }
        }
        return text;
    }

}
