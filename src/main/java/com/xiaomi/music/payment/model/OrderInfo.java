package com.xiaomi.music.payment.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * One VIP order of the user and its state.
 */
public class OrderInfo {
    @JSONField(name = "vip_type")
    public int vipType;

    @JSONField(name = "state")
    public int state;

    public static OrderInfo create(int vipType, int state) {
        OrderInfo info = new OrderInfo();
        info.vipType = vipType;
        info.state = state;
        return info;
    }

    /**
     * JSON, so a list of orders prints as a JSON array that can be stored and read back.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
