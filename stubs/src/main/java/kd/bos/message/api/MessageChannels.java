// Stand-in for the host platform: the channels of the message centre.
package kd.bos.message.api;

public enum MessageChannels {
    MC
}
