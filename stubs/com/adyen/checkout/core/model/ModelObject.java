// Stand-in for Adyen Checkout 3.x's ModelObject (Adyen's 3.x AndroidX components are not served): its serializer.
package com.adyen.checkout.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelObject {

    public interface Serializer<T extends ModelObject> {
        T deserialize(JSONObject jsonObject) throws JSONException;
    }
}
