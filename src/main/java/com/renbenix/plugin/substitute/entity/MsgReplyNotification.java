package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.Notification;

/**
 * 消息回复通知
 */
public class MsgReplyNotification extends Notification {
}
