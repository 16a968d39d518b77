/*
 * Builds the comment body posted when an event clears: a markup string with a title and a quoted
 * block holding the event's date-time in a new format, wrapped in a RecoveryBean. A time that
 * fails to parse is logged and used as it was.
 */
package com.pelsavio.dcs.autoticketing.transformer;

import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.bean.RecoveryBean;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.TransformException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class EventToRecoveryBeanTransformer implements Transformer<Event, RecoveryBean> {

    private static final Logger logger = Logger.getLogger(EventToRecoveryBeanTransformer.class);

    /**
     * The Java literal evaluates to a space, two backslashes and a space.
     */
    private static final String LINE_BREAK = " \\\\ ";

    private static final String COMMENT_TITLE = "*[ event cleared ]*";

    private static final String INFO_TITLE = "*[ Information ]* ";

    private static final String QUOTE_BLOCK = "{quote}";

    private static final String RECOVERY_FIELD = "_Recovery Time_: ";

    /**
     * "+0000" holds no pattern letters, so it must appear literally and the text is read in the
     * JVM's default time zone; the output uses the same zone, so the clock digits stay unchanged.
     */
    private static final ThreadLocal<SimpleDateFormat> input = ThreadLocal
            .withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS+0000"));

    private static final ThreadLocal<SimpleDateFormat> output = ThreadLocal
            .withInitial(() -> new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"));

    @Override
    public RecoveryBean transformer(Event src) throws TransformException {
        String recoveryTime = src.getEventDateTime();

        StringBuilder sb = new StringBuilder();
        // The append order fixes the layout: break, bold title, two breaks, then one quote block
        // holding the information title, a break and the bold recovery time.
        sb.append(LINE_BREAK).append(COMMENT_TITLE).append(LINE_BREAK).append(LINE_BREAK)
                .append(QUOTE_BLOCK).append(INFO_TITLE).append(LINE_BREAK).append(RECOVERY_FIELD)
                .append("*").append(transformFormat(recoveryTime)).append("*")
                .append(QUOTE_BLOCK);

        RecoveryBean recoveryBean = new RecoveryBean();
        recoveryBean.setBody(sb.toString());
        return recoveryBean;
    }

    private String transformFormat(String dateTime) {
        try {
            // SimpleDateFormat is not thread-safe, so each thread has its own instances.
            Date date = input.get().parse(dateTime);
            return output.get().format(date);
        } catch (ParseException e) {
            logger.error(ErrorCode.DATETIME_CONVERSION_ERROR, e);
            return dateTime;
        }
    }
}
