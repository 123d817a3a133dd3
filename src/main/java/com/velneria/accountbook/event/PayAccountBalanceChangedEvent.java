package com.velneria.accountbook.event;

/**
 * Posted after a change that alters pay-account balances; the pay-account list reloads on it.
 */
public class PayAccountBalanceChangedEvent {
}
