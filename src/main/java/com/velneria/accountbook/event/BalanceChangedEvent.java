package com.velneria.accountbook.event;

/**
 * Posted after a change that can alter a balance or a budget: records, transfers, budgets.
 */
public class BalanceChangedEvent {
}
