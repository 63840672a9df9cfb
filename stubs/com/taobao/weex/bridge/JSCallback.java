// Stand-in for the uni-app host's callback into the page.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
