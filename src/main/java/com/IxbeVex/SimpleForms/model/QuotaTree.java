/*
 * Pairs a quota with a string naming its parent quotas.
 */
package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.model.db.Quota;

public class QuotaTree {
    public Quota quota;
    public String parentQuotas;
}
