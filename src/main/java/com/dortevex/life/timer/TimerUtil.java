/*
 * Turns a 7-bit weekday repeat mask into either a localized description or a comma-separated list
 * of day indexes. Bit i stands for one day, from bit 0 as Sunday through bit 6 as Saturday. The
 * masks 62 (bits 1–5), 65 (bits 0 and 6) and 127 (all seven bits) get shortcut results, and 0
 * yields null. Any other mask is walked bit by bit.
 */
package com.dortevex.life.timer;

import android.content.Context;

import com.dortevex.life.R;

public class TimerUtil {
    /**
     * 将是是否重复的int值转为string
     */
    public static String convertToRepeatString(Context context, int repeat) {
        String str = null;
        if (repeat == 0) {
            // A mask with no days returns null, so callers must handle a missing label.
            str = null;
        } else if (repeat == 62) {
            str = context.getResources().getString(R.string.weekday);
        } else if (repeat == 65) {
            str = context.getResources().getString(R.string.weekend);
        } else if (repeat == 127) {
            str = context.getResources().getString(R.string.everyday);
        } else {
            // Other masks get the "week" prefix, followed by each set day's name and a "、"
            // separator. The last character is then cut to drop the trailing separator. For
            // example, 10 (bits 1 and 3) builds week+monday+"、"+wednesday+"、" and returns it
            // without the final "、". Only bits 0–6 are read.
            str = context.getResources().getString(R.string.week);
            for (int i = 0; i < 7; i++) {
                // Shifting right by i and masking with 1 tests day i, so 10 >> 3 & 1 = 1 marks
                // Wednesday.
                int flag = (repeat >> i) & 1;
                if (flag == 1) {
                    switch (i) {
                        case 0:
                            str += context.getResources().getString(R.string.sunday);
                            break;
                        case 1:
                            str += context.getResources().getString(R.string.monday);
                            break;
                        case 2:
                            str += context.getResources().getString(R.string.tuesday);
                            break;
                        case 3:
                            str += context.getResources().getString(R.string.wednesday);
                            break;
                        case 4:
                            str += context.getResources().getString(R.string.thursday);
                            break;
                        case 5:
                            str += context.getResources().getString(R.string.friday);
                            break;
                        case 6:
                            str += context.getResources().getString(R.string.saturday);
                            break;
                        default:
                            break;

                    }
                    str += "、";
                }
            }
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * 将是是否重复的int值转为string
     */
    public static String convertToRepeatStringIndex(Context context, int repeat) {
        String str = null;
        if (repeat == 0) {
            str = null;
        } else if (repeat == 62) {
            // These shortcut strings match what the loop below would build for the same masks.
            str = "1,2,3,4,5";
        } else if (repeat == 65) {
            str = "0,6";
        } else if (repeat == 127) {
            str = "0,1,2,3,4,5,6";
        } else {
            // Indexes are appended in ascending bit order, each with a trailing comma that is
            // removed afterwards, so 10 gives "1,3" and 20 gives "2,4". A mask with none of bits
            // 0–6 set, such as 128, gives an empty string rather than null.
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < 7; i++) {
                int flag = (repeat >> i) & 1;
                if (flag == 1) {
                    switch (i) {
                        case 0:
                            buffer.append("0,");
                            break;
                        case 1:
                            buffer.append("1,");
                            break;
                        case 2:
                            buffer.append("2,");
                            break;
                        case 3:
                            buffer.append("3,");
                            break;
                        case 4:
                            buffer.append("4,");
                            break;
                        case 5:
                            buffer.append("5,");
                            break;
                        case 6:
                            buffer.append("6,");
                            break;
                        default:
                            break;

                    }
                }
            }
            if (buffer.length() > 0) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            str = buffer.toString();
        }
        return str;
    }
}
