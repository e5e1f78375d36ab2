/*
 * Deprecated empty subclass; all push service behavior comes from PushServiceBase.
 */
package com.zenrofen.push.service;

import com.tendcloud.tenddata.game.PushServiceBase;

@Deprecated
public class PushService extends PushServiceBase {
}
