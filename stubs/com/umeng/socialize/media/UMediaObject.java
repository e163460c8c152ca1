// Stand-in for Umeng social: anything that can be set as a service's share media.
package com.umeng.socialize.media;

public interface UMediaObject {
}
