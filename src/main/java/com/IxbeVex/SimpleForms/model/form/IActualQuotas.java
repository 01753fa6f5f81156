/*
 * Lets an element expose and replace its list of current quotas.
 */
package com.IxbeVex.SimpleForms.model.form;

import com.IxbeVex.SimpleForms.model.db.Quota;

import java.util.List;

public interface IActualQuotas {

    List<Quota> getActualQuotas();

    void setActualQuotas(List<Quota> actualQuotas);

}
