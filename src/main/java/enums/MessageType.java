/*
 * Kinds of DeviceMessage: data, authentication, page request and two settings kinds.
 */
package enums;

public enum MessageType {

    DATA, AUTHENTICATION, PAGEREQUEST, TC65SETTINGS, ATMSETTINGS
}
