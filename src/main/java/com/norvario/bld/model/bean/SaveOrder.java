/*
 * Save-order response whose payload is a JSON string; orderId() reads its orderId field.
 */
package com.norvario.bld.model.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveOrder extends BaseModel<String> {

    private int orderId;

    /**
     * Parses and caches orderId under a lock on first use; a null payload or bad JSON leaves it 0,
     * so each later call tries again.
     */
    public int orderId() {
        if (orderId <= 0) {
            synchronized (this) {
                if (orderId <= 0) {
                    if (null != object) {
                        try {
                            orderId = new JSONObject(object).getInt("orderId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return orderId;
    }
}
