// Stand-in for the host platform: makes publishers of the message queue.
package kd.bos.mq;

public final class MQFactory {

    private static final MQFactory FACTORY = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }
}
