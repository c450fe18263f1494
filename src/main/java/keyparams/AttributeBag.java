package keyparams;

import java.util.Enumeration;

import asn1.Encodable;
import asn1.ObjectId;

/**
 * Attributes are read and written by object identifier; keys come back untyped.
 */
public interface AttributeBag {
    Encodable getBagAttribute(ObjectId oid);

    Enumeration getBagAttributeKeys();

    void setBagAttribute(ObjectId oid, Encodable attribute);
}
