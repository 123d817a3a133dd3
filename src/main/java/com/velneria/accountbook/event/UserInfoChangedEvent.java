package com.velneria.accountbook.event;

/**
 * Posted after the nickname, motto or avatar changed.
 */
public class UserInfoChangedEvent {
}
