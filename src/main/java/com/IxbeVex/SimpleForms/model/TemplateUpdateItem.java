/*
 * Carries one template update: an order id, a quotas timestamp that may be null, and the raw XML
 * template element.
 */
package com.IxbeVex.SimpleForms.model;

import org.w3c.dom.Element;

public class TemplateUpdateItem {

    public TemplateUpdateItem() { }

    public TemplateUpdateItem(String orderId, Long quotasTimestamp, Element rawTemplate) {
        this.OrderId = orderId;
        this.QuotasTimestamp = quotasTimestamp;
        this.rawTemplate = rawTemplate;
    }

    public String OrderId;
    public Long QuotasTimestamp;
    public Element rawTemplate;
}
