/*
 * Reports virtual-currency charges and rewards to the dispatcher. A charge has two steps:
 * onChargeRequest dispatches a REQUEST and keeps the order details keyed by order id, and
 * onChargeSuccess removes them and dispatches SUCCESS with the same details. Rewards are
 * dispatched directly with no stored state.
 */
package com.tendcloud.tenddata;

import com.tendcloud.tenddata.game.SdkDispatcher;
import com.tendcloud.tenddata.game.SdkLogger;
import com.tendcloud.tenddata.game.SdkModule;

import java.util.HashMap;

public final class TDGAVirtualCurrency {

    /**
     * index() gives the numeric status code sent with each charge event.
     */
    public static enum ChargeStatus {
        REQUEST(1), SUCCESS(2);

        private final int index;

        ChargeStatus(int status) {
            index = status;
        }

        public int index() {
            return index;
        }
    }

    /**
     * Requested orders awaiting success, keyed by order id. Entries are added and removed under
     * the class lock and are held only in memory.
     */
    private static HashMap<String, ChargeOrder> pendingCharges = new HashMap<String, ChargeOrder>();

    public static void onChargeRequest(String orderId, String iapId, double currencyAmount,
            String currencyType,
            double virtualCurrencyAmount, String paymentType) {
        if (!SdkDispatcher.isReady()) {
            SdkLogger.eForDeveloper("TDGAVirtualCurrency.onChargeRequest()#SDK not initialized. ");
            return;
        }
        SdkLogger.iForDeveloper("TDGAVirtualCurrency.onChargeRequest()#orderid:" + orderId
                + " iapid:"
                + iapId + " currencyAmount:" + currencyAmount + " currencyType:" + currencyType
                + " virtualCurrencyAmount:"
                + virtualCurrencyAmount + " paymentType:" + paymentType);
        // A repeated request for an order already pending is dropped: no second event is sent and
        // the first details are kept.
        if (pendingCharges.containsKey(orderId)) {
            return;
        }
        SdkDispatcher.dispatchCharge(orderId, iapId, currencyAmount, currencyType,
                virtualCurrencyAmount, paymentType,
                ChargeStatus.REQUEST, SdkModule.GAME);
        ChargeOrder order = new ChargeOrder(orderId, iapId, currencyAmount, currencyType,
                virtualCurrencyAmount, paymentType);
        synchronized (TDGAVirtualCurrency.class) {
            pendingCharges.put(orderId, order);
        }
    }

    public static void onChargeSuccess(String orderId) {
        if (!SdkDispatcher.isReady()) {
            SdkLogger.eForDeveloper("TDGAVirtualCurrency.onChargeSuccess()#SDK not initialized. ");
            return;
        }
        SdkLogger.iForDeveloper("TDGAVirtualCurrency.onChargeSuccess()#orderid:" + orderId);
        ChargeOrder pendingOrder = null;
        synchronized (TDGAVirtualCurrency.class) {
            // Removing the entry means each order's details are used once. A second success for
            // the same id, or a success with no request, finds nothing.
            pendingOrder = pendingCharges.remove(orderId);
        }
        if (pendingOrder == null) {
            // With no stored details, SUCCESS is sent with empty strings and 0.0 amounts; only the
            // order id is real.
            SdkDispatcher.dispatchCharge(orderId, "", 0.0, "", 0.0, "", ChargeStatus.SUCCESS,
                    SdkModule.GAME);
        } else {
            SdkDispatcher.dispatchCharge(pendingOrder.getOrderId(), pendingOrder.getIapId(),
                    pendingOrder.getCurrencyAmount(),
                    pendingOrder.getCurrencyType(), pendingOrder.getVirtualCurrencyAmount(),
                    pendingOrder
                            .getPaymentType(), ChargeStatus.SUCCESS, SdkModule.GAME);
        }
    }

    public static void onReward(double virtualCurrencyAmount, String reason) {
        if (!SdkDispatcher.isReady()) {
            SdkLogger.eForDeveloper("TDGAVirtualCurrency.onReward()#SDK not initialized. ");
            return;
        }
        SdkLogger.iForDeveloper("TDGAVirtualCurrency.onReward()#currencyAmount:"
                + virtualCurrencyAmount + " reason:"
                + reason);
        SdkDispatcher.dispatchReward(virtualCurrencyAmount, reason, SdkModule.GAME);
    }

    /**
     * Holds one request's details until success; the fields are set only by the constructor.
     */
    public static class ChargeOrder {
        private String mOrderId = "";
        private String mIapId = "";
        private double mCurrencyAmount = 0;
        private String mCurrencyType = "";
        private double mVirtualCurrencyAmount = 0;
        private String mPaymentType = "";

        public ChargeOrder(String orderId, String iapId, double currencyAmount, String currencyType,
                double virtualCurrencyAmount, String paymentType) {
            mOrderId = orderId;
            mIapId = iapId;
            mCurrencyAmount = currencyAmount;
            mCurrencyType = currencyType;
            mVirtualCurrencyAmount = virtualCurrencyAmount;
            mPaymentType = paymentType;
        }

        private double getCurrencyAmount() {
            return mCurrencyAmount;
        }

        private double getVirtualCurrencyAmount() {
            return mVirtualCurrencyAmount;
        }

        private String getCurrencyType() {
            return mCurrencyType;
        }

        private String getIapId() {
            return mIapId;
        }

        private String getOrderId() {
            return mOrderId;
        }

        private String getPaymentType() {
            return mPaymentType;
        }
    }

}
