package com.velneria.accountbook.base;

import java.io.Serializable;

/**
 * Base of the stored and shown beans. Serializable, so a bean (for example a Record or a
 * BalanceChangeNote) can travel in an Intent extra.
 */
public abstract class BaseBean implements Serializable {
    /**
     * A fixed value keeps a bean that was serialized earlier readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;
}
