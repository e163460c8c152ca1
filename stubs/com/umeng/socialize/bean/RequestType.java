// Stand-in for Umeng social: the kind of service a descriptor is asked for.
package com.umeng.socialize.bean;

public enum RequestType {
    SOCIAL
}
