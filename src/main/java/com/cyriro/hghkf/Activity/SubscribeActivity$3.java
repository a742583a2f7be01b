package com.cyriro.hghkf.Activity;

import com.alibaba.fastjson.TypeReference;

import java.util.LinkedHashMap;

/**
 * The TypeReference subclass keeps LinkedHashMap<String, Object> readable at runtime, so fastjson
 * can parse into an order-keeping map.
 */
class SubscribeActivity$3 extends TypeReference < LinkedHashMap < String, Object >> {
    final SubscribeActivity subscribeActivity;

    public SubscribeActivity$3(SubscribeActivity activity) {
        this.subscribeActivity = activity;
    }

}
