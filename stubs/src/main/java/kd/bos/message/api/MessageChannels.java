// Stand-in for the host platform: the channels a message goes by.
package kd.bos.message.api;

public enum MessageChannels {
    MC, SMS, EMAIL
}
