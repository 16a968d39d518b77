/*
 * Starts the agent by building the Spring context from applicationContext.xml on the classpath,
 * keeping it in a public static field for other code to reach, then starting the event receiver
 * bean and after it the event processor bean.
 */
package com.pelsavio.dcs.autoticketing.main;

import com.pelsavio.dcs.autoticketing.event.EventProcessor;
import com.pelsavio.dcs.autoticketing.event.EventReceiver;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AutoTicketingAgent {

    public static ApplicationContext context;

    public static void main(String[] args) {
        context = new ClassPathXmlApplicationContext("applicationContext.xml");
        EventReceiver eventReceiver = (EventReceiver) context.getBean("eventReceiver");
        eventReceiver.start();

        EventProcessor eventProcessor = (EventProcessor) context.getBean("eventProcessor");
        eventProcessor.start();
    }
}
