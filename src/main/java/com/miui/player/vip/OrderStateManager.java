package com.miui.player.vip;

import com.xiaomi.music.payment.model.OrderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The VIP orders of the current account known in this process, as the last permission refresh
 * reported them. It only records them: VIP rights come from the permission check alone.
 */
public class OrderStateManager {
    private static final OrderStateManager sInstance = new OrderStateManager();

    private final List<OrderInfo> mOrderInfos = new ArrayList<OrderInfo>();

    private OrderStateManager() {
    }

    public static OrderStateManager instance() {
        return sInstance;
    }

    public synchronized void reset() {
        mOrderInfos.clear();
    }

    public synchronized void add(OrderInfo info) {
        mOrderInfos.add(info);
    }

    /**
     * A copy, so the caller may keep it while the orders change.
     */
    public synchronized List<OrderInfo> getOrderInfos() {
        return new ArrayList<OrderInfo>(mOrderInfos);
    }
}
