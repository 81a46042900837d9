/*
 * Parses one pipe-delimited stat log line into a string map. The line must have exactly four
 * fields: a "yyyy-MM-dd HH:mm:ss" time read at +0800, a second field that is ignored,
 * comma-separated key=value pairs, and "count,sumRt". Any other field count yields an empty map.
 */
package com.navercorp.pinpoint.profiler.util.senario;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class StatUtils {


    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own strict (non-lenient)
     * instance.
     */
    private static final ThreadLocal<SimpleDateFormat> formatThreadLocal = new ThreadLocal<SimpleDateFormat>() {

        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            format.setLenient(false);
            return format;
        }
    };
    public static Map<String, String> getStatLogValues(String s){

        Map<String, String> map = new HashMap<String,String>();
        String[] datas = s.split("\\|");
        if (datas != null && datas.length ==  4){
            long timestamp = 0L;
            try {
                // A time that cannot be parsed prints a stack trace and leaves timestamp as 0.
                timestamp = formatThreadLocal.get().parse(datas[0] + " +0800").getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            map.put("timestamp", String.valueOf(timestamp));
            String[] bussiness = datas[2].split(",");
            for (String b : bussiness){
                if (b == null || b.isEmpty()){
                    continue;
                }
                String [] keyValue = b.split("=", 2);
                // A pair with no "=" leaves only one element, so reading keyValue[1] throws
                // ArrayIndexOutOfBoundsException.
                map.put(keyValue[0], keyValue[1]);
            }
            String[] nums = datas[3].trim().split(",", 2);
            String metricState = map.get("metricState");
            // Example: "2020-01-01 00:00:00|x|metricState=success|10,250" gives count 10, errCount
            // 0, sumRt 250 and avgRt 25.0. For any other state, errCount equals count.
            if ("success".equals(metricState)){
                map.put("count", nums[0]);
                map.put("errCount", "0");
                map.put("sumRt", nums[1]);
                map.put("avgRt", String.valueOf(divide(Double.parseDouble(nums[1]),Double.parseDouble(nums[0]))));
            }else {
                map.put("count", nums[0]);
                map.put("errCount", nums[0]);
                map.put("sumRt", nums[1]);
                map.put("avgRt", String.valueOf(divide(Double.parseDouble(nums[1]),Double.parseDouble(nums[0]))));
            }
            return map;
        }else {
            return map;
        }
    }

    private static double divide(double value1, double value2) {
        BigDecimal b1 = new BigDecimal(Double.toString(value1));
        BigDecimal b2 = new BigDecimal(Double.toString(value2));
        // Rounds half-up to two decimals, so 10/3 gives 3.33; a count of zero makes
        // BigDecimal.divide throw ArithmeticException.
        return b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

}
