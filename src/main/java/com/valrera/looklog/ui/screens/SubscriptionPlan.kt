package com.valrera.looklog.ui.screens

/**
 * 订阅方案枚举
 * 用于标识用户选择的订阅类型
 */
enum class SubscriptionPlan {
    /**
     * Entry order fixes each ordinal, so reordering changes any ordinal-based comparison or
     * storage.
     */
    Monthly,    // 包月
    Yearly,     // 包年
    Lifetime    // 终身
}
