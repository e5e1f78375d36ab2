/*
 * Deprecated empty subclass; all receiver behavior comes from PushReceiverBase.
 */
package com.zenrofen.push.service;

import com.tendcloud.tenddata.game.PushReceiverBase;

@Deprecated
public class PushServiceReceiver extends PushReceiverBase {
}
